/*
 * Loads the zeph.client namespace from Java in two phases that share the public static fields.
 * Static initialization first fills those fields with interned Vars, symbols and metadata maps. It
 * then pushes a namespace-and-loader binding, runs load and pops the binding. load switches into
 * zeph.client, attaches the namespace doc and runs setup functions. It then gives each Var its
 * metadata and a root, either a function object or a default value, in a fixed sequence.
 * initConstants must run before load, because load reads every field it sets.
 */
package zeph;

import clojure.lang.AFn;
import clojure.lang.IFn;
import clojure.lang.IObj;
import clojure.lang.IPersistentMap;
import clojure.lang.LockingTransaction;
import clojure.lang.Namespace;
import clojure.lang.PersistentList;
import clojure.lang.RT;
import clojure.lang.Symbol;
import clojure.lang.Tuple;
import clojure.lang.Util;
import clojure.lang.Var;

import java.util.Arrays;

/**
 * Holds no instance state; all work happens in the static initializer when the class is first
 * initialized.
 */
public class client__init {
    /**
     * Each field below is public, static and non-final, assigned once in initConstants and read in
     * load. A Var field holds an interned Var, and the matching Meta field holds that Var's
     * metadata map.
     */
    public static Var inNsVar;
    /**
     * The zeph.client symbol carries the namespace doc string as its own metadata. An equal map is
     * kept separately in nsMeta for resetMeta.
     */
    public static AFn nsSymbol;
    public static AFn nsMeta;
    /**
     * Compared with nsSymbol in load to decide whether the transaction step runs.
     */
    public static AFn clojureCoreSymbol;
    public static Var forceHttp1Var;
    public static AFn forceHttp1Meta;
    public static Var traceVar;
    public static AFn traceMeta;
    public static Var traceDetailVar;
    public static AFn traceDetailMeta;
    public static Var traceLimitVar;
    public static AFn traceLimitMeta;
    /**
     * Root value for *trace-limit*, set to a Long of 2000 in initConstants.
     */
    public static Object traceLimitDefault;
    public static Var getClientVar;
    public static AFn getClientMeta;
    public static Var responseToMapVar;
    public static AFn responseToMapMeta;
    public static Var buildRequestVar;
    public static AFn buildRequestMeta;
    public static Var requestVar;
    public static AFn requestMeta;
    public static Var getVar;
    public static AFn getMeta;
    public static Var postVar;
    public static AFn postMeta;
    public static Var putVar;
    public static AFn putMeta;
    public static Var deleteVar;
    public static AFn deleteMeta;
    public static Var patchVar;
    public static AFn patchMeta;
    public static Var headVar;
    public static AFn headMeta;
    public static Var executeVar;
    public static AFn executeMeta;
    public static Var createClientVar;
    public static AFn createClientMeta;
    public static Var closeClientVar;
    public static AFn closeClientMeta;
    public static Var poolStatsVar;
    public static AFn poolStatsMeta;
    /**
     * Resolved to clojure.core/deref and applied at the end of load to the root of
     * shutdownHookRegisteredVar.
     */
    public static Var derefVar;
    public static Var shutdownHookRegisteredVar;
    
    static {
        // Must come first, because load dereferences these static fields and any still null would
        // throw a NullPointerException.
        initConstants();
        // Pushes thread bindings for the current namespace and the loader that defined this class,
        // so code run during load resolves classes through that loader.
        clojure.lang.Compiler.pushNSandLoader(RT.classForName("zeph.client__init").getClassLoader());
        try {
            load();
        } finally {
            // Popping in finally keeps the pushed bindings from leaking into the caller's thread,
            // even when load throws.
            Var.popThreadBindings();
        }
    }

    /**
     * Runs the namespace body in a fixed sequence; a Var becomes callable through its name only
     * once its bindRoot step has run.
     */
    public static void load() {
        ((IFn)inNsVar.getRawRoot()).invoke(nsSymbol);
        // in-ns has just switched to, or created, zeph.client, so Namespace.find can locate it
        // here. Its metadata is then replaced with the doc map.
        Namespace.find((Symbol)nsSymbol).resetMeta((IPersistentMap)nsMeta);

        // Invokes the loading function object before any other part of the namespace body.
        new client$loading__6812__auto____210().invoke();
        // nsSymbol is zeph.client and clojureCoreSymbol is clojure.core, so this test is true and
        // the transaction step always runs here.
        if (!((Symbol)nsSymbol).equals(clojureCoreSymbol)) {
            try {
                // runInTransaction executes client$fn__212 as an STM transaction, which may rerun
                // its body if it conflicts with another transaction.
                LockingTransaction.runInTransaction(new client$fn__212());
            } catch (Exception e) {
                // Exceptions from the transaction, checked ones included, are rethrown unchanged
                // through Util.sneakyThrow instead of being wrapped.
                throw Util.sneakyThrow(e);
            }
        }

        // Runs client$fn__214 once, before any of the Vars below receive roots.
        new client$fn__214().invoke();

        // setDynamic(true) returns the same Var, so the local refers to the static field's Var.
        // The qualified name is needed because the local shadows the field. Being dynamic, the Var
        // can be rebound per thread with binding, and its root false applies wherever no binding
        // is in effect.
        Var forceHttp1Var = client__init.forceHttp1Var.setDynamic(true);
        forceHttp1Var.setMeta((IPersistentMap)forceHttp1Meta);
        forceHttp1Var.bindRoot(Boolean.FALSE);

        // *trace* follows the same pattern with a root of false, so tracing stays off unless a
        // caller binds or passes it.
        Var traceVar = client__init.traceVar.setDynamic(true);
        traceVar.setMeta((IPersistentMap)traceMeta);
        traceVar.bindRoot(Boolean.FALSE);

        // *trace-detail* also defaults to false at the root.
        Var traceDetailVar = client__init.traceDetailVar.setDynamic(true);
        traceDetailVar.setMeta((IPersistentMap)traceDetailMeta);
        traceDetailVar.bindRoot(Boolean.FALSE);

        Var traceLimitVar = client__init.traceLimitVar.setDynamic(true);
        traceLimitVar.setMeta((IPersistentMap)traceLimitMeta);
        // The root is the Long 2000 built in initConstants, not an int, matching how Clojure
        // represents integer literals.
        traceLimitVar.bindRoot(traceLimitDefault);

        // get-client, response->map and build-request carry :private true in their metadata, so
        // other namespaces cannot resolve them by name. Their function objects are still bound as
        // roots.
        Var getClientVar = client__init.getClientVar;
        getClientVar.setMeta((IPersistentMap)getClientMeta);
        // The root is a new instance of the function class; calling the Var invokes that instance.
        getClientVar.bindRoot(new client$get_client());

        Var responseToMapVar = client__init.responseToMapVar;
        responseToMapVar.setMeta((IPersistentMap)responseToMapMeta);
        responseToMapVar.bindRoot(new client$response__GT_map());

        // Runs client$fn__222 between response->map and build-request, so build-request and every
        // later Var receive roots only after it returns.
        new client$fn__222().invoke();

        Var buildRequestVar = client__init.buildRequestVar;
        buildRequestVar.setMeta((IPersistentMap)buildRequestMeta);
        // build-request's metadata records a map-destructuring arglist with defaults, documented
        // in initConstants.
        buildRequestVar.bindRoot(new client$build_request());

        Var requestVar = client__init.requestVar;
        requestVar.setMeta((IPersistentMap)requestMeta);
        // request is public and, per its arglists, has two arities: opts, and opts with a
        // callback.
        requestVar.bindRoot(new client$request());

        Var getVar = client__init.getVar;
        getVar.setMeta((IPersistentMap)getMeta);
        // get, post, put, delete, patch and head share three arities in their metadata: url, url
        // with opts-or-callback, and url with opts and callback.
        getVar.bindRoot(new client$get());

        Var postVar = client__init.postVar;
        postVar.setMeta((IPersistentMap)postMeta);
        postVar.bindRoot(new client$post());

        Var putVar = client__init.putVar;
        putVar.setMeta((IPersistentMap)putMeta);
        putVar.bindRoot(new client$put());

        Var deleteVar = client__init.deleteVar;
        deleteVar.setMeta((IPersistentMap)deleteMeta);
        deleteVar.bindRoot(new client$delete());

        Var patchVar = client__init.patchVar;
        patchVar.setMeta((IPersistentMap)patchMeta);
        patchVar.bindRoot(new client$patch());

        Var headVar = client__init.headVar;
        headVar.setMeta((IPersistentMap)headMeta);
        headVar.bindRoot(new client$head());

        Var executeVar = client__init.executeVar;
        executeVar.setMeta((IPersistentMap)executeMeta);
        // execute takes a prepared request object, optionally followed by opts, instead of an
        // options map.
        executeVar.bindRoot(new client$execute());

        Var createClientVar = client__init.createClientVar;
        createClientVar.setMeta((IPersistentMap)createClientMeta);
        // Per its arglists, create-client accepts either no argument or one options map.
        createClientVar.bindRoot(new client$create_client());

        Var closeClientVar = client__init.closeClientVar;
        closeClientVar.setMeta((IPersistentMap)closeClientMeta);
        // close-client takes the client to close as its single argument.
        closeClientVar.bindRoot(new client$close_client());

        Var poolStatsVar = client__init.poolStatsVar;
        poolStatsVar.setMeta((IPersistentMap)poolStatsMeta);
        // pool-stats takes no arguments and, per its doc, reports on the default client.
        poolStatsVar.bindRoot(new client$pool_stats());

        // Runs client$fn__259 after every Var above has its root. The last statement of load then
        // passes the root value of shutdown-hook-registered to clojure.core/deref and discards the
        // result.
        new client$fn__259().invoke();

        ((IFn)derefVar.getRawRoot()).invoke(shutdownHookRegisteredVar.getRawRoot());
    }

    /**
     * Builds every constant that load uses. RT.var interns each Var, creating the namespace if it
     * does not exist, without giving it a root.
     */
    public static void initConstants() {
        inNsVar = RT.var("clojure.core", "in-ns");
        // The namespace symbol and nsMeta are built from equal doc maps, as two separate map
        // instances.
        nsSymbol = (AFn)((IObj)Symbol.intern(null, "zeph.client")).withMeta((IPersistentMap)RT.map(new Object[]{RT.keyword(null, "doc"), "Cross-platform HTTP client using Java NIO.\n   API compatible with http-kit client."}));
        nsMeta = (AFn)RT.map(new Object[]{RT.keyword(null, "doc"), "Cross-platform HTTP client using Java NIO.\n   API compatible with http-kit client."});
        clojureCoreSymbol = Symbol.intern(null, "clojure.core");
        // Each Meta map below records :line, :column and :file so tools can locate the definition.
        // The four dynamic Vars also carry :dynamic true, matching the setDynamic calls in load.
        forceHttp1Var = RT.var("zeph.client", "*force-http1*");
        forceHttp1Meta = (AFn)RT.map(new Object[]{RT.keyword(null, "dynamic"), Boolean.TRUE, RT.keyword(null, "line"), Integer.valueOf(16), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/client.clj"});
        traceVar = RT.var("zeph.client", "*trace*");
        traceMeta = (AFn)RT.map(new Object[]{RT.keyword(null, "dynamic"), Boolean.TRUE, RT.keyword(null, "line"), Integer.valueOf(17), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/client.clj"});
        traceDetailVar = RT.var("zeph.client", "*trace-detail*");
        traceDetailMeta = (AFn)RT.map(new Object[]{RT.keyword(null, "dynamic"), Boolean.TRUE, RT.keyword(null, "line"), Integer.valueOf(18), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/client.clj"});
        traceLimitVar = RT.var("zeph.client", "*trace-limit*");
        traceLimitMeta = (AFn)RT.map(new Object[]{RT.keyword(null, "dynamic"), Boolean.TRUE, RT.keyword(null, "line"), Integer.valueOf(19), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/client.clj"});
        // Boxed as a Long; this becomes the root value of *trace-limit*.
        traceLimitDefault = Long.valueOf(2000L);
        getClientVar = RT.var("zeph.client", "get-client");
        // An arglists list holding one empty tuple means the function takes no arguments.
        getClientMeta = (AFn)RT.map(new Object[]{RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create()})), RT.keyword(null, "line"), Integer.valueOf(21), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/client.clj"});
        responseToMapVar = RT.var("zeph.client", "response->map");
        // The response parameter symbol carries a :tag of HttpClientResponse as a type hint. The
        // docstring names the :as modes :text, :byte-array and :stream.
        responseToMapMeta = (AFn)RT.map(new Object[]{RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(((IObj)Symbol.intern(null, "response")).withMeta((IPersistentMap)RT.map(new Object[]{RT.keyword(null, "tag"), Symbol.intern(null, "HttpClientResponse")})))})), RT.keyword(null, "doc"), "Convert HttpClientResponse to Clojure map.\n   Supports :as option for body coercion:\n   - :text (default) - return body as String\n   - :byte-array - return body as byte[]\n   - :stream - return body as InputStream (streaming from server)", RT.keyword(null, "line"), Integer.valueOf(28), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/client.clj"});
        buildRequestVar = RT.var("zeph.client", "build-request");
        // The single arglist is a map-destructuring form. :keys names the options, :or supplies
        // defaults (method :get, timeout 30000, keepalive 120000, follow-redirects true,
        // max-redirects 5, insecure? false, progress false), and :as binds the whole map to opts.
        // For example, a form with these defaults given only a :url would bind method to :get and
        // timeout to 30000. The form's own :tag records the return type hint. This map is only
        // metadata and applies nothing at runtime.
        buildRequestMeta = (AFn)RT.map(new Object[]{RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{((IObj)Tuple.create(RT.map(new Object[]{RT.keyword(null, "keys"), RT.vector(new Object[]{Symbol.intern(null, "url"), Symbol.intern(null, "method"), Symbol.intern(null, "headers"), Symbol.intern(null, "body"), Symbol.intern(null, "query-params"), Symbol.intern(null, "form-params"), Symbol.intern(null, "multipart"), Symbol.intern(null, "timeout"), Symbol.intern(null, "keepalive"), Symbol.intern(null, "follow-redirects"), Symbol.intern(null, "max-redirects"), Symbol.intern(null, "insecure?"), Symbol.intern(null, "basic-auth"), Symbol.intern(null, "trace"), Symbol.intern(null, "trace-detail"), Symbol.intern(null, "trace-limit"), Symbol.intern(null, "progress"), Symbol.intern(null, "as")}), RT.keyword(null, "or"), RT.map(new Object[]{Symbol.intern(null, "method"), RT.keyword(null, "get"), Symbol.intern(null, "timeout"), Long.valueOf(30000L), Symbol.intern(null, "keepalive"), Long.valueOf(120000L), Symbol.intern(null, "follow-redirects"), Boolean.TRUE, Symbol.intern(null, "max-redirects"), Long.valueOf(5L), Symbol.intern(null, "insecure?"), Boolean.FALSE, Symbol.intern(null, "progress"), Boolean.FALSE}), RT.keyword(null, "as"), Symbol.intern(null, "opts")}))).withMeta((IPersistentMap)RT.map(new Object[]{RT.keyword(null, "tag"), Symbol.intern(null, "zeph.client.HttpClientRequest")}))})), RT.keyword(null, "doc"), "Build HttpClientRequest from options map.", RT.keyword(null, "line"), Integer.valueOf(105), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/client.clj"});
        requestVar = RT.var("zeph.client", "request");
        // Two arities, (opts) and (opts callback). The long docstring here is what doc shows for
        // request, including option defaults and usage examples.
        requestMeta = (AFn)RT.map(new Object[]{RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "opts")), Tuple.create(Symbol.intern(null, "opts"), Symbol.intern(null, "callback"))})), RT.keyword(null, "doc"), "Send an HTTP request.\n\n   Options:\n     :url              - Request URL (required)\n     :method           - HTTP method (:get, :post, :put, :delete, :head)\n     :headers          - Request headers map\n     :body             - Request body (string or bytes)\n     :query-params     - Query parameters map\n     :form-params      - Form parameters map (sets Content-Type)\n     :multipart        - Multipart form data as vector of maps:\n                         [{:name \"field\" :content \"value\"}\n                          {:name \"file\" :content (io/file \"path\") :filename \"name.txt\"}]\n                         Each map supports :name, :content, :filename, :content-type\n     :timeout          - Request timeout in ms (default: 30000)\n     :keepalive        - Keep-alive time in ms (default: 120000, -1 to disable)\n     :follow-redirects - Follow redirects (default: true)\n     :max-redirects    - Maximum redirects to follow (default: 5)\n     :insecure?        - Skip SSL certificate validation (default: false)\n     :basic-auth       - Basic auth as [user password]\n     :trace            - Print request/response flow to stderr (default: false)\n     :trace-detail     - Print headers and body details to stderr (default: false)\n     :as               - Response body coercion (:text, :stream, :byte-array)\n\n   Returns a promise that can be:\n     - Dereferenced with @ for synchronous access\n     - Used with deref with timeout\n     - Called as a function with callback\n\n   Examples:\n     ;; Synchronous\n     @(request {:url \"https://example.com\" :method :get})\n\n     ;; With timeout\n     (deref (request {:url \"https://example.com\"}) 5000 :timeout)\n\n     ;; With callback\n     (request {:url \"https://example.com\"}\n              (fn [{:keys [status body error]}]\n                (println status body)))\n\n     ;; With trace\n     @(request {:url \"https://example.com\" :trace true})\n\n     ;; With detailed trace\n     @(request {:url \"https://example.com\" :trace-detail true})", RT.keyword(null, "line"), Integer.valueOf(155), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/client.clj"});
        getVar = RT.var("zeph.client", "get");
        // Three arities, the middle one taking either an options map or a callback in the same
        // position.
        getMeta = (AFn)RT.map(new Object[]{RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "url")), Tuple.create(Symbol.intern(null, "url"), Symbol.intern(null, "opts-or-callback")), Tuple.create(Symbol.intern(null, "url"), Symbol.intern(null, "opts"), Symbol.intern(null, "callback"))})), RT.keyword(null, "doc"), "Send a GET request. Returns promise (http-kit compatible).\n\n   Usage:\n     @(get \"https://example.com\")\n     @(get \"https://example.com\" {:timeout 5000})\n     (get \"https://example.com\" {:timeout 5000} callback)", RT.keyword(null, "line"), Integer.valueOf(215), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/client.clj"});
        postVar = RT.var("zeph.client", "post");
        postMeta = (AFn)RT.map(new Object[]{RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "url")), Tuple.create(Symbol.intern(null, "url"), Symbol.intern(null, "opts-or-callback")), Tuple.create(Symbol.intern(null, "url"), Symbol.intern(null, "opts"), Symbol.intern(null, "callback"))})), RT.keyword(null, "doc"), "Send a POST request. Returns promise (http-kit compatible).\n\n   Usage:\n     @(post \"https://example.com\" {:body \"data\"})\n     (post \"https://example.com\" {:body \"data\"} callback)", RT.keyword(null, "line"), Integer.valueOf(231), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/client.clj"});
        putVar = RT.var("zeph.client", "put");
        putMeta = (AFn)RT.map(new Object[]{RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "url")), Tuple.create(Symbol.intern(null, "url"), Symbol.intern(null, "opts-or-callback")), Tuple.create(Symbol.intern(null, "url"), Symbol.intern(null, "opts"), Symbol.intern(null, "callback"))})), RT.keyword(null, "doc"), "Send a PUT request. Returns promise (http-kit compatible).", RT.keyword(null, "line"), Integer.valueOf(246), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/client.clj"});
        deleteVar = RT.var("zeph.client", "delete");
        deleteMeta = (AFn)RT.map(new Object[]{RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "url")), Tuple.create(Symbol.intern(null, "url"), Symbol.intern(null, "opts-or-callback")), Tuple.create(Symbol.intern(null, "url"), Symbol.intern(null, "opts"), Symbol.intern(null, "callback"))})), RT.keyword(null, "doc"), "Send a DELETE request. Returns promise (http-kit compatible).", RT.keyword(null, "line"), Integer.valueOf(257), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/client.clj"});
        patchVar = RT.var("zeph.client", "patch");
        patchMeta = (AFn)RT.map(new Object[]{RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "url")), Tuple.create(Symbol.intern(null, "url"), Symbol.intern(null, "opts-or-callback")), Tuple.create(Symbol.intern(null, "url"), Symbol.intern(null, "opts"), Symbol.intern(null, "callback"))})), RT.keyword(null, "doc"), "Send a PATCH request. Returns promise (http-kit compatible).", RT.keyword(null, "line"), Integer.valueOf(268), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/client.clj"});
        headVar = RT.var("zeph.client", "head");
        headMeta = (AFn)RT.map(new Object[]{RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "url")), Tuple.create(Symbol.intern(null, "url"), Symbol.intern(null, "opts-or-callback")), Tuple.create(Symbol.intern(null, "url"), Symbol.intern(null, "opts"), Symbol.intern(null, "callback"))})), RT.keyword(null, "doc"), "Send a HEAD request. Returns promise (http-kit compatible).", RT.keyword(null, "line"), Integer.valueOf(279), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/client.clj"});
        executeVar = RT.var("zeph.client", "execute");
        // Both arities tag req with HttpClientRequest as a type hint, and the second adds opts.
        executeMeta = (AFn)RT.map(new Object[]{RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(((IObj)Symbol.intern(null, "req")).withMeta((IPersistentMap)RT.map(new Object[]{RT.keyword(null, "tag"), Symbol.intern(null, "zeph.client.HttpClientRequest")}))), Tuple.create(((IObj)Symbol.intern(null, "req")).withMeta((IPersistentMap)RT.map(new Object[]{RT.keyword(null, "tag"), Symbol.intern(null, "zeph.client.HttpClientRequest")})), Symbol.intern(null, "opts"))})), RT.keyword(null, "doc"), "Execute a raw HttpClientRequest object.\n\n   Usage:\n     @(execute req)\n     @(execute req {:timeout 30000})\n\n   The request object can be created via Java interop:\n     (-> (HttpClientRequest/post \"https://example.com/\")\n         (.multipart \"field\" \"value\")\n         (.multipartFile \"file\" (io/file \"path\") \"application/octet-stream\"))", RT.keyword(null, "line"), Integer.valueOf(290), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/client.clj"});
        createClientVar = RT.var("zeph.client", "create-client");
        // The arglists hold an empty tuple and (opts), so the function can be called with no
        // arguments or with an options map.
        createClientMeta = (AFn)RT.map(new Object[]{RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(), Tuple.create(Symbol.intern(null, "opts"))})), RT.keyword(null, "doc"), "Create a new HTTP client with custom options.\n\n   Options:\n     :backend                - Backend to use (:auto, :io-uring, :nio)\n                               :auto selects io_uring on Linux, NIO on Windows/macOS\n     :workers                - Number of worker threads (default: CPU/2)\n     :ring-size              - io_uring ring size (default: 256, io_uring only)\n     :max-connections-per-host - Max connections per host (default: 20)\n     :max-total-connections  - Max total connections (default: 200)\n     :idle-timeout           - Idle connection timeout in ms (default: 60000)\n     :connection-timeout     - Connection timeout in ms (default: 30000)\n\n   Returns: HttpClientNio instance (call .close when done)", RT.keyword(null, "line"), Integer.valueOf(313), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/client.clj"});
        closeClientVar = RT.var("zeph.client", "close-client");
        closeClientMeta = (AFn)RT.map(new Object[]{RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "client"))})), RT.keyword(null, "doc"), "Close an HTTP client.", RT.keyword(null, "line"), Integer.valueOf(343), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/client.clj"});
        poolStatsVar = RT.var("zeph.client", "pool-stats");
        poolStatsMeta = (AFn)RT.map(new Object[]{RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create()})), RT.keyword(null, "doc"), "Get connection pool statistics for the default client.", RT.keyword(null, "line"), Integer.valueOf(348), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/client.clj"});
        // deref comes from clojure.core, while shutdown-hook-registered is interned in
        // zeph.client. load calls the first on the root of the second.
        derefVar = RT.var("clojure.core", "deref");
        shutdownHookRegisteredVar = RT.var("zeph.client", "shutdown-hook-registered");
    }
}
