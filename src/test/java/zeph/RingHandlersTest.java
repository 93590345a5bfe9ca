package zeph;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import clojure.java.api.Clojure;
import clojure.lang.IFn;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zeph.http.HttpServer;

/** zeph.ring/wrap-ring-handler and zeph.handlers/file-handler behind a real server in streaming mode. */
class RingHandlersTest {

    /**
     * Pinned to HTTP/1.1 so every request goes through the server's HTTP/1 path.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    /**
     * Chosen once for the class. Each serve call binds and closes its own server on it.
     */
    private static final int PORT = freePort();

    private static int freePort() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object eval(String form) {
        // require loads a namespace only the first time, so calling it on every eval costs little.
        Clojure.var("clojure.core", "require").invoke(Clojure.read("zeph.ring"), Clojure.read("zeph.handlers"));
        return Clojure.var("clojure.core", "eval").invoke(Clojure.var("clojure.core", "read-string").invoke(form));
    }

    /** Serves the Ring handler through wrap-ring-handler; returns [status, content-type, body] of each request. */
    @SuppressWarnings("unchecked")
    private static String[][] serve(Object ringHandler, java.net.http.HttpRequest.Builder... requests) throws Exception {
        Function<zeph.http.HttpRequest, zeph.http.HttpResponse> fn = (Function<zeph.http.HttpRequest, zeph.http.HttpResponse>)
                ((IFn) eval("zeph.ring/wrap-ring-handler")).invoke(ringHandler);
        // Closing the server after the requests frees PORT for the next serve.
        try (HttpServer server = HttpServer.builder().host("127.0.0.1").port(PORT).workers(1).streamingMode(true)
                .handler(fn).build()) {
            new Thread(server::run).start();
            String[][] out = new String[requests.length][];
            // Requests go one after another, so r[i] answers requests[i].
            for (int i = 0; i < requests.length; i++) {
                var r = CLIENT.send(requests[i].build(), BodyHandlers.ofString());
                out[i] = new String[]{"" + r.statusCode(), r.headers().firstValue("content-type").orElse(null), r.body()};
            }
            return out;
        }
    }

    private static java.net.http.HttpRequest.Builder req(String path) {
        return java.net.http.HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + PORT + path));
    }

    @Test
    void adapterPassesRequestMapAndSendsEachBodyKind(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("f.txt"), "file");
        // One Ring handler covers each body kind: string, bytes, File, InputStream, seq of
        // strings, and a zeph HttpResponse returned as is. Any other URI throws.
        Object handler = eval("(fn [req] (case (:uri req)"
                + " \"/echo\" {:status 201 :headers {:x-echo \"yes\"} :body (pr-str ((juxt :request-method :uri"
                + "   :query-string :scheme :protocol #(get-in % [:headers \"x-test\"]) (comp slurp :body)) req))}"
                + " \"/bytes\" {:body (.getBytes \"bytes\")}"
                + " \"/file\" {:headers {\"Content-Type\" \"text/plain\"} :body (java.io.File. \"" + file + "\")}"
                + " \"/stream\" {:body (java.io.ByteArrayInputStream. (.getBytes \"stream\"))}"
                + " \"/seq\" {:headers {\"Content-Type\" [\"text/plain\"]} :body (list \"s\" \"e\" \"q\")}"
                + " \"/raw\" (zeph.http.HttpResponse/ok \"raw\")"
                + " (throw (RuntimeException. \"boom\"))))");
        String[][] r = serve(handler,
                req("/echo?a=1").header("X-Test", "t").POST(BodyPublishers.ofString("hello")),
                req("/bytes"), req("/file"), req("/stream"), req("/seq"), req("/raw"), req("/boom"));
        // The echo reads the request map back: method keyword, URI, query string, scheme,
        // protocol, a header by lower-case name, and the slurped body. No Content-Type is added
        // when none is given.
        assertArrayEquals(new String[]{"201", null, "[:post \"/echo\" \"a=1\" :http \"HTTP/1.1\" \"t\" \"hello\"]"}, r[0]);
        assertArrayEquals(new String[]{"200", null, "bytes"}, r[1]);
        assertArrayEquals(new String[]{"200", "text/plain", "file"}, r[2]);
        assertArrayEquals(new String[]{"200", null, "stream"}, r[3]);
        // A header value given as a vector still arrives as one Content-Type.
        assertArrayEquals(new String[]{"200", "text/plain", "seq"}, r[4]);
        assertArrayEquals(new String[]{"200", "text/plain; charset=utf-8", "raw"}, r[5]);
        // An exception in the Ring handler becomes a 500.
        assertEquals("500", r[6][0]);
    }

    @Test
    void fileHandlerStoresServesAndRefuses(@TempDir Path dir) throws Exception {
        // 1 << 20 = 1,048,576 bytes, the count in "Stored 1048576 bytes". Seed 5 gives the same
        // data each run.
        byte[] big = new byte[1 << 20];
        new Random(5).nextBytes(big);
        Files.writeString(Files.createDirectory(dir.resolve("root")).resolve("page.html"), "<p>");
        // secret.txt lies beside root, outside it.
        Files.writeString(dir.resolve("secret.txt"), "secret");
        ((IFn) eval("zeph.handlers/set-root-dir!")).invoke(dir.resolve("root").toString());
        // The root dir is global, so it is set back to "." whatever happens.
        try {
            String[][] r = serve(eval("zeph.handlers/file-handler"),
                    req("/health"),
                    req("/sub/a.bin").PUT(BodyPublishers.ofByteArray(big)),
                    req("/page.html"),
                    req("/nothing.txt"),
                    req("/sub/%2e%2e/%2E%2E/secret.txt"),
                    req("/page.html").DELETE());
            assertEquals("200", r[0][0]);
            assertArrayEquals(new String[]{"201", "text/plain; charset=utf-8", "Stored 1048576 bytes\n"}, r[1]);
            assertArrayEquals(big, Files.readAllBytes(dir.resolve("root/sub/a.bin")));
            assertArrayEquals(new String[]{"200", "text/html; charset=utf-8", "<p>"}, r[2]);
            assertEquals("404", r[3][0]);
            // The percent-encoded ".." pair, in either letter case, climbs from /sub past root to
            // secret.txt and must be refused.
            assertEquals("403", r[4][0]);
            // DELETE is refused with 405.
            assertEquals("405", r[5][0]);
        } finally {
            ((IFn) eval("zeph.handlers/set-root-dir!")).invoke(".");
        }
    }
}
