package zeph;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import clojure.java.api.Clojure;
import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.Keyword;
import clojure.lang.RT;
import clojure.lang.Var;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zeph.client.HttpClientNio;
import zeph.client.HttpClientRequest;
import zeph.client.HttpClientResponse;
import zeph.http.HttpResponse;
import zeph.http.HttpServer;
import zeph.http.StaticHandler;

/** zeph.client through a local zeph server: the response map, failures as :error, HEAD, ends of connections. */
class ClientTest {
    static HttpServer server;
    static String url;

    @BeforeAll
    static void start() throws Exception {
        Clojure.var("clojure.core", "require").invoke(Clojure.read("zeph.client"));
        // zeph.client must be loaded before the Clojure.var lookups in call and pool-stats resolve
        // to its functions.
        server = HttpServer.builder().host("127.0.0.1").port(freePort()).workers(2).handler(req -> {
            if (req.getPath().equals("/slow")) {
                try { Thread.sleep(1000); } catch (InterruptedException e) { }
            }
            String body = req.getBody() == null ? "" : new String(req.getBody(), StandardCharsets.UTF_8);
            // The echo puts method, URI with query, x-test, authorization and body on one line, so
            // one assertion checks how the client built the request.
            return HttpResponse.ok(req.getMethod() + " " + req.getUri() + " " + req.getHeader("x-test")
                    + " " + req.getHeader("authorization") + " " + body);
        }).build();
        url = "http://127.0.0.1:" + server.getPort();
        // A daemon thread, so a run loop still going cannot keep the JVM alive.
        Thread t = new Thread(server::run);
        t.setDaemon(true);
        t.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static int freePort() throws Exception {
        // Port 0 makes the OS pick a free port, which is released again for the caller to bind.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static Object call(String fn, Object... args) throws Exception {
        Object p = Clojure.var("zeph.client", fn).applyTo(RT.seq(args));
        // Waits at most 5000 ms. On timeout, deref yields the string "timeout", which fails the
        // Map check with a message naming the function.
        Object result = Clojure.var("clojure.core", "deref").invoke(p, 5000L, "timeout");
        assertTrue(result instanceof Map, "no answer in 5s from " + fn);
        return result;
    }

    static Object get(Object map, String key) {
        return RT.get(map, Keyword.intern(key));
    }

    @Test
    void requestGivesResponseMapAndCallback() throws Exception {
        AtomicReference<Object> seen = new AtomicReference<>();
        IFn callback = new AFunction() {
            @Override
            public Object invoke(Object m) {
                seen.set(m);
                return null;
            }
        };
        // {:q "a b"} must reach the server as ?q=a+b. For basic-auth ["u" "p"], Base64 of "u:p" is
        // dTpw.
        Object opts = Clojure.read("{:query-params {:q \"a b\"} :headers {\"X-Test\" \"1\"}"
                + " :basic-auth [\"u\" \"p\"] :body \"hi\"}");
        Object resp = call("post", url + "/echo", opts, callback);
        assertEquals(200, ((Number)get(resp, "status")).intValue());
        assertEquals("POST /echo?q=a+b 1 Basic dTpw hi", get(resp, "body"));
        assertEquals("text/plain; charset=utf-8", get(get(resp, "headers"), "content-type"));
        assertEquals(url + "/echo", get(get(resp, "opts"), "url"));
        // The callback gets the same map the promise delivers.
        assertSame(resp, seen.get());
        Object stats = Clojure.var("zeph.client", "pool-stats").invoke();
        assertTrue(((Number)get(stats, "in-use")).intValue() > 0, "pool-stats counts no connection: " + stats);
    }

    @Test
    void multipartPastOneMegabyteSendsStreamPart() throws Exception {
        File big = File.createTempFile("big", ".bin");
        big.deleteOnExit();
        // 1100 * 1024 = 1,126,400 bytes, past the 1,048,576 of one megabyte.
        Files.write(big.toPath(), new byte[1100 * 1024]);
        Object parts = RT.vector(RT.map(Keyword.intern("name"), "f", Keyword.intern("content"), big),
                RT.map(Keyword.intern("name"), "s", Keyword.intern("content"),
                        new ByteArrayInputStream("stream part".getBytes())));
        Object resp = call("post", url + "/up", RT.map(Keyword.intern("multipart"), parts));
        // The stream part's content must sit between its part head's blank line and the next
        // boundary.
        assertTrue(((String)get(resp, "body")).contains("\r\n\r\nstream part\r\n--"));
    }

    @Test
    void failuresArriveAsError() throws Exception {
        // Nothing listens on the released port, so the connect is refused. The refusal arrives as
        // :error, not as a thrown exception.
        Object refused = call("get", "http://127.0.0.1:" + freePort() + "/");
        assertInstanceOf(java.net.ConnectException.class, get(refused, "error"));
        // 200 ms against the handler's 1000 ms sleep. A timed-out response carries :error and no
        // :status.
        Object slow = call("get", url + "/slow", Clojure.read("{:timeout 200}"));
        assertInstanceOf(TimeoutException.class, get(slow, "error"));
        assertNull(get(slow, "status"));
        Var toMap = (Var)Clojure.var("zeph.client", "response->map");
        Object was = toMap.getRawRoot();
        // bindRoot swaps the var for every thread. A throwing response->map must still end as
        // :error, and finally restores the root for later tests.
        toMap.bindRoot(new AFunction() {
            @Override
            public Object invoke(Object response) {
                throw new IllegalStateException("no map");
            }
        });
        try {
            assertInstanceOf(IllegalStateException.class, get(call("get", url + "/"), "error"));
        } finally {
            toMap.bindRoot(was);
        }
    }

    /** A one-connection server: reads the request head, writes answer, keeps the socket open holdMs, closes. */
    static ServerSocket answerOnce(String answer, long holdMs) throws Exception {
        return answerOnce(new ServerSocket(0, 1, InetAddress.getLoopbackAddress()), answer, holdMs);
    }

    static ServerSocket answerOnce(ServerSocket ss, String answer, long holdMs) {
        Thread t = new Thread(() -> {
            try (Socket s = ss.accept()) {
                InputStream in = s.getInputStream();
                StringBuilder head = new StringBuilder();
                // Reads one byte at a time up to the blank line that ends the head. Any request
                // body is left unread.
                while (!head.toString().endsWith("\r\n\r\n")) {
                    head.append((char)in.read());
                }
                s.getOutputStream().write(answer.getBytes());
                // Holding the socket open stops the client from taking end of stream as end of
                // body.
                Thread.sleep(holdMs);
            } catch (Exception e) { }
        });
        t.setDaemon(true);
        t.start();
        return ss;
    }

    @Test
    void headAnd204CompleteWithoutBody() throws Exception {
        // Content-Length 42, no body bytes, and the socket held 3000 ms: HEAD must finish from the
        // headers alone.
        try (ServerSocket ss = answerOnce("HTTP/1.1 200 OK\r\nContent-Length: 42\r\n\r\n", 3000)) {
            Object resp = call("head", "http://127.0.0.1:" + ss.getLocalPort() + "/");
            assertEquals(200, ((Number)get(resp, "status")).intValue());
            assertEquals("42", get(get(resp, "headers"), "content-length"));
            assertEquals("", get(resp, "body"));
        }
        try (ServerSocket ss = answerOnce("HTTP/1.1 204 No Content\r\n\r\n", 3000)) {
            Object resp = call("get", "http://127.0.0.1:" + ss.getLocalPort() + "/", Clojure.read("{:as :stream}"));
            assertEquals(204, ((Number)get(resp, "status")).intValue());
            // A 204 has no body. The stream must end at once, and the 2 s preemptive timeout fails
            // the test if it waits on the held socket.
            assertEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(2),
                    () -> ((InputStream)get(resp, "body")).readAllBytes()).length);
        }
    }

    @Test
    void bodyEndsWithTheConnection() throws Exception {
        // No Content-Length, no chunked coding and holdMs 0: the body is whatever arrives before
        // the server closes.
        try (ServerSocket ss = answerOnce("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nConnection: close\r\n\r\n"
                + "close-delimited body\n", 0)) {
            Object resp = call("get", "http://127.0.0.1:" + ss.getLocalPort() + "/x", Clojure.read("{:as :stream}"));
            assertEquals(200, ((Number)get(resp, "status")).intValue());
            assertEquals("close-delimited body\n", new String(((InputStream)get(resp, "body")).readAllBytes()));
        }
        try (ServerSocket ss = answerOnce("HTTP/1.1 200 OK\r\n\r\nclose-delimited body\n", 0)) {
            assertEquals("close-delimited body\n", get(call("get", "http://127.0.0.1:" + ss.getLocalPort() + "/x"), "body"));
        }
    }

    /** TLS with the test certificate, HTTP/1.1 by ALPN; closing an accepted socket sends close_notify. */
    static ServerSocket tlsServerSocket() throws Exception {
        Certificate cert;
        try (InputStream in = ClientTest.class.getResourceAsStream("/zeph/ssl/localhost-cert.pem")) {
            cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        // The key PEM is PKCS#8. Dropping the armour lines leaves Base64 that the MIME decoder
        // reads across line breaks.
        String pem = new String(ClientTest.class.getResourceAsStream("/zeph/ssl/localhost-key.pem").readAllBytes());
        PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""))));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        // The empty entry password must match the one given to the key manager factory.
        keys.setKeyEntry("localhost", key, new char[0], new Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, new char[0]);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        SSLServerSocket ss = (SSLServerSocket)context.getServerSocketFactory().createServerSocket(0, 1,
                InetAddress.getLoopbackAddress());
        SSLParameters params = ss.getSSLParameters();
        // Offering only http/1.1 by ALPN keeps the exchange on HTTP/1.1, which matches the
        // plain-text answer answerOnce writes.
        params.setApplicationProtocols(new String[]{"http/1.1"});
        ss.setSSLParameters(params);
        return ss;
    }

    @Test
    void closeNotifyEndsTheConnectionAfterTheResponse() throws Exception {
        try (ServerSocket ss = answerOnce(tlsServerSocket(), "HTTP/1.1 200 OK\r\nContent-Length: 12\r\n"
                + "Connection: close\r\n\r\nlength body\n", 0)) {
            // :insecure? true lets the client accept the self-signed test certificate.
            Object resp = call("get", "https://127.0.0.1:" + ss.getLocalPort() + "/x", Clojure.read("{:insecure? true}"));
            assertNull(get(resp, "error"));
            assertEquals("length body\n", get(resp, "body"));
        }
        // Close-delimited over TLS: the body ends with the close_notify sent when answerOnce
        // closes the socket.
        try (ServerSocket ss = answerOnce(tlsServerSocket(), "HTTP/1.1 200 OK\r\nConnection: close\r\n\r\n"
                + "close-delimited body\n", 0)) {
            Object resp = call("get", "https://127.0.0.1:" + ss.getLocalPort() + "/x",
                    Clojure.read("{:insecure? true :as :stream}"));
            assertEquals(200, ((Number)get(resp, "status")).intValue());
            assertEquals("close-delimited body\n", new String(((InputStream)get(resp, "body")).readAllBytes()));
        }
    }

    @Test
    void timedOutRequestClosesItsConnection() throws Exception {
        // The peer sends nothing and holds the socket 3000 ms, so only the 200 ms timeout can end
        // the request.
        try (ServerSocket ss = answerOnce("", 3000);
             HttpClientNio client = new HttpClientNio(new HttpClientNio.HttpClientOptions().workers(1))) {
            CompletableFuture<HttpClientResponse> f = client.request(
                    HttpClientRequest.get("http://127.0.0.1:" + ss.getLocalPort() + "/").timeout(200));
            assertThrows(ExecutionException.class, () -> f.get(5, TimeUnit.SECONDS));
            // Gives the client time to close the timed-out connection before all three counts must
            // read zero.
            Thread.sleep(300);
            assertArrayEquals(new int[]{0, 0, 0}, client.getConnectionCounts());
        }
    }

    @Test
    void idleConnectionClosedByServerIsNotReused() throws Exception {
        // idleTimeout 200 and the 1500 ms pause below make the server close the pooled connection
        // between the two requests.
        HttpServer idle = HttpServer.builder().host("127.0.0.1").port(freePort()).idleTimeout(200)
                .handler(StaticHandler.hello()).build();
        Thread t = new Thread(idle::run);
        t.setDaemon(true);
        t.start();
        try (HttpClientNio client = new HttpClientNio(new HttpClientNio.HttpClientOptions().workers(1))) {
            String hello = "http://127.0.0.1:" + idle.getPort() + "/hello";
            assertEquals(200, client.get(hello).get(5, TimeUnit.SECONDS).getStatus());
            Thread.sleep(1500);
            HttpClientResponse again = client.get(hello).get(5, TimeUnit.SECONDS);
            // The second request must not fail on the connection the server closed.
            assertNull(again.getError());
            assertEquals("Hello", new String(again.getBody()));
        } finally {
            idle.stop();
        }
    }
}
