;; Serve a Ring handler with zeph.ring and call it with zeph.client.
;; Run from the project root after `mvn -B package`:
;;   java -cp target/zeph.jar clojure.main examples/hello.clj

(require '[zeph.ring :as ring]
         '[zeph.client :as client])
(import '(zeph.http HttpServer))

(defn handler [req]
  {:status 200
   :headers {"Content-Type" "text/plain"}
   :body (str "Hello from zeph: " (name (:request-method req)) " " (:uri req)
              (when-let [q (:query-string req)] (str "?" q)))})

(def server (-> (HttpServer/builder)
                (.host "127.0.0.1")
                (.port 8080)
                (.handler (ring/wrap-ring-handler handler))
                (.build)))

(future (.run server))

(let [{:keys [status headers body error]} @(client/get "http://127.0.0.1:8080/hello"
                                                       {:query-params {:name "zeph"}})]
  (if error
    (println "request failed:" (.getMessage ^Exception error))
    (println status (:content-type headers) "-" body)))

(.stop server)
(shutdown-agents)
