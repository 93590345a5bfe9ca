/*
 * Checks HttpsServerNio with the test certificate, where HTTP/2 is chosen by ALPN, and h2c on a
 * plain HttpServer, using both the JDK HttpClient and HttpClientNio, with bodies larger than a
 * 65,535-byte flow-control window. It also supplies helpers that Http1ConnectionTest uses: the
 * echo handler, freePort, pem, start and trustingTestCert. The JDK client's window sizes are set
 * as system properties before the tests and cleared after them. Requests go through send, which
 * bounds every wait at twenty seconds.
 */
package zeph.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import zeph.client.HttpClientNio;
import zeph.client.HttpClientRequest;
import zeph.client.HttpClientResponse;
import zeph.ssl.SslConfig;

/** HttpsServerNio with the self-signed test certificate (h2 by ALPN, large and writer bodies, HEAD), h2c request bodies, HttpClientNio over TLS. */
class HttpsHttp2Test {

    /**
     * 150,000 bytes is more than twice 65,535, so a body this size needs several window updates to
     * finish.
     */
    static final int BIG = 150_000;

    @BeforeAll
    static void smallWindows() {
        // The JDK client otherwise opens 16 MB windows and a body never meets the 65,535-byte default
        System.setProperty("jdk.httpclient.windowsize", "65535");
        // The connection-level window is limited too, so both stream and connection flow control
        // are exercised.
        System.setProperty("jdk.httpclient.connectionWindowSize", "65535");
    }

    @AfterAll
    static void defaultWindows() {
        // Clearing both properties keeps later test classes in the same JVM from seeing the small
        // windows.
        System.clearProperty("jdk.httpclient.windowsize");
        System.clearProperty("jdk.httpclient.connectionWindowSize");
    }

    /**
     * /w answers through a body writer; any other path reads the whole request body and answers
     * BIG 'z' characters for /big, or else "METHOD byteCount host", for example "PUT 3 x". Two
     * x-part headers test repeated header names. IOException is wrapped unchecked because the
     * handler is a Function, which cannot throw checked exceptions.
     */
    static HttpResponse echo(HttpRequest req) {
        if (req.getPath().equals("/w")) {
            return new HttpResponse().setStatus(200).setBodyWriter(out -> {
                try {
                    out.write("written body".getBytes());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }
        // A null body stream is allowed in try-with-resources (close is skipped) and counts as
        // zero bytes.
        try (InputStream in = req.getBodyStream()) {
            int n = in == null ? 0 : in.readAllBytes().length;
            return HttpResponse.ok(req.getPath().equals("/big") ? "z".repeat(BIG)
                    : req.getMethod() + " " + n + " " + req.getHeader("host")).addHeader("x-part", "a").addHeader("x-part", "b");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static String pem(String name) throws Exception {
        // Path.of(URI) needs the resource on the file system; a resource inside a jar would fail
        // here.
        return Path.of(HttpsHttp2Test.class.getResource("/zeph/ssl/localhost-" + name + ".pem").toURI()).toString();
    }

    /**
     * Returns the same server so callers can start it inside a try-with-resources header.
     */
    static <S extends HttpServer> S start(S server) {
        Thread t = new Thread(server::run);
        t.setDaemon(true);
        t.start();
        return server;
    }

    /** A TLS context that trusts the self-signed test certificate. */
    static SSLContext trustingTestCert() throws Exception {
        // An empty PKCS12 store (loaded from a null stream) gets the one test certificate as its
        // only trust entry.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        try (InputStream cert = HttpsHttp2Test.class.getResourceAsStream("/zeph/ssl/localhost-cert.pem")) {
            trust.setCertificateEntry("localhost", CertificateFactory.getInstance("X.509").generateCertificate(cert));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers, since the client presents no certificate; the null random source
        // selects the default.
        context.init(null, tmf.getTrustManagers(), null);
        return context;
    }

    static java.net.http.HttpResponse<String> send(HttpClient client, java.net.http.HttpRequest request) throws Exception {
        // The bounded get makes a stalled stream fail with TimeoutException instead of blocking
        // the test.
        return client.sendAsync(request, BodyHandlers.ofString()).get(20, TimeUnit.SECONDS);
    }

    @ParameterizedTest(name = "streamingMode={0}")
    @ValueSource(booleans = {false, true})
    void h2OverTlsCarriesBodiesPastTheFlowControlWindow(boolean streaming) throws Exception {
        int port = freePort();
        try (HttpsServerNio server = start(new HttpsServerNio("127.0.0.1", port, 1, HttpsHttp2Test::echo,
                SslConfig.fromPem(pem("cert"), pem("key")), streaming))) {
            HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).sslContext(trustingTestCert()).build();
            String base = "https://localhost:" + port;

            var big = send(client, java.net.http.HttpRequest.newBuilder(URI.create(base + "/big")).build());
            assertEquals(HttpClient.Version.HTTP_2, big.version());
            assertEquals("z".repeat(BIG), big.body());
            var put = send(client, java.net.http.HttpRequest.newBuilder(URI.create(base + "/put"))
                    .PUT(BodyPublishers.ofByteArray(new byte[120_000])).build());
            // The 120,000-byte upload also crosses the 65,535-byte window; echo reports its byte
            // count and the Host header.
            assertEquals("PUT 120000 localhost:" + port, put.body());
            var written = send(client, java.net.http.HttpRequest.newBuilder(URI.create(base + "/w")).build());
            assertEquals(HttpClient.Version.HTTP_2, written.version());
            assertEquals("written body", written.body());
        }
    }

    @Test
    void headOverH2HasHeadersOnlyAndTheConnectionGoesOn() throws Exception {
        int port = freePort();
        try (HttpsServerNio server = start(new HttpsServerNio("127.0.0.1", port, 1, HttpsHttp2Test::echo,
                SslConfig.fromPem(pem("cert"), pem("key")), false))) {
            HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).sslContext(trustingTestCert()).build();
            URI uri = URI.create("https://localhost:" + port + "/big");
            // HEAD on /big must report content-length 150,000 and both x-part values with an empty
            // body, and the connection must then still serve a full GET.
            var head = send(client, java.net.http.HttpRequest.newBuilder(uri).method("HEAD", BodyPublishers.noBody()).build());
            assertEquals(HttpClient.Version.HTTP_2, head.version());
            assertEquals(String.valueOf(BIG), head.headers().firstValue("content-length").orElse(null));
            assertEquals(List.of("a", "b"), head.headers().allValues("x-part"));
            assertEquals(0, head.body().length());
            assertEquals("z".repeat(BIG), send(client, java.net.http.HttpRequest.newBuilder(uri).build()).body());
        }
    }

    @Test
    void h2cRequestBodyIsAnsweredInStreamingMode() throws Exception {
        int port = freePort();
        try (HttpServer server = start(HttpServer.builder().host("127.0.0.1").port(port).workers(1)
                .streamingMode(true).handler(HttpsHttp2Test::echo).build())) {
            HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).build();
            URI uri = URI.create("http://localhost:" + port + "/up");
            // The first request carries the h2c upgrade; the PUT then goes over HTTP/2 with a body
            // larger than the window.
            send(client, java.net.http.HttpRequest.newBuilder(uri).build());  // h2c upgrade
            var put = send(client, java.net.http.HttpRequest.newBuilder(uri)
                    .PUT(BodyPublishers.ofByteArray(new byte[120_000])).build());
            assertEquals(HttpClient.Version.HTTP_2, put.version());
            assertEquals("PUT 120000 localhost:" + port, put.body());
        }
    }

    @Test
    void httpClientNioSpeaksH2ByAlpnUnlessHttp1IsForced() throws Exception {
        int port = freePort();
        try (HttpsServerNio server = start(new HttpsServerNio("127.0.0.1", port, 1, HttpsHttp2Test::echo,
                SslConfig.fromPem(pem("cert"), pem("key")), false));
             HttpClientNio client = new HttpClientNio()) {
            String url = "https://localhost:" + port;
            // insecure(true) lets HttpClientNio accept the self-signed certificate; without
            // forceHttp1, ALPN is expected to pick HTTP/2.
            HttpClientResponse big = client.request(new HttpClientRequest().url(url + "/big").insecure(true))
                    .get(20, TimeUnit.SECONDS);
            assertEquals("HTTP/2", big.getProtocol());
            assertEquals(BIG, big.getBody().length);
            HttpClientResponse put = client.request(new HttpClientRequest().method("PUT").url(url + "/x")
                    .body(new byte[BIG]).insecure(true)).get(20, TimeUnit.SECONDS);
            assertEquals("PUT " + BIG + " localhost:" + port, new String(put.getBody()));
            HttpClientResponse http1 = client.request(new HttpClientRequest().url(url + "/x").insecure(true)
                    .forceHttp1(true)).get(20, TimeUnit.SECONDS);
            assertEquals("HTTP/1.1", http1.getProtocol());
        }
    }

    @Test
    void httpClientNioOverTlsVerifiesUnlessInsecure() throws Exception {
        int port = freePort();
        try (HttpsServerNio server = start(new HttpsServerNio("127.0.0.1", port, 1, HttpsHttp2Test::echo,
                SslConfig.fromPem(pem("cert"), pem("key")), false));
             HttpClientNio client = new HttpClientNio(new HttpClientNio.HttpClientOptions().workers(1))) {
            String url = "https://localhost:" + port + "/x";
            HttpClientResponse insecure = client.request(new HttpClientRequest().url(url).insecure(true))
                    .get(20, TimeUnit.SECONDS);
            assertEquals(200, insecure.getStatus());
            assertEquals("GET 0 localhost:" + port, new String(insecure.getBody()));
            // The insecure connection is pooled; a verified request must not reuse it
            HttpClientResponse verified = client.request(new HttpClientRequest().url(url)).get(20, TimeUnit.SECONDS);
            // The certificate failure is reported through getError on the response.
            assertInstanceOf(SSLException.class, verified.getError());
        }
    }
}
