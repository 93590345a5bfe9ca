package zeph.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zeph.client.HttpClientNio;
import zeph.client.HttpClientResponse;

/** A handler served by HttpServer.builder(): HTTP/1.1, h2c prior knowledge, and HttpClientNio against it. */
class HttpServerTest {

    static HttpServer server;
    static String base;

    @BeforeAll
    static void start() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server = HttpServer.builder().host("127.0.0.1").port(port).workers(1).handler(req -> {
            byte[] body = req.getBody();
            String text = req.getMethod() + " " + req.getPath() + " q=" + req.getQueryString()
                    + " h=" + req.getHeader("X-Test") + " " + (body == null ? "" : new String(body, StandardCharsets.UTF_8));
            return req.getPath().equals("/missing") ? HttpResponse.notFound() : HttpResponse.ok(text);
        }).build();
        Thread t = new Thread(server::run);
        t.setDaemon(true);
        t.start();
        base = "http://127.0.0.1:" + port;
        Thread.sleep(200);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void answersHttp11() throws Exception {
        var client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
        var ok = client.send(java.net.http.HttpRequest.newBuilder(URI.create(base + "/a?x=1"))
                .header("X-Test", "yes").build(), java.net.http.HttpResponse.BodyHandlers.ofString());
        assertEquals(200, ok.statusCode());
        assertEquals("GET /a q=x=1 h=yes ", ok.body());
        assertEquals(HttpClient.Version.HTTP_1_1, ok.version());
        var missing = client.send(java.net.http.HttpRequest.newBuilder(URI.create(base + "/missing")).build(),
                java.net.http.HttpResponse.BodyHandlers.ofString());
        assertEquals(404, missing.statusCode());
    }

    @Test
    void answersH2cPriorKnowledge() throws Exception {
        var client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).build();
        var request = java.net.http.HttpRequest.newBuilder(URI.create(base + "/h2"))
                .setHeader("X-Test", "h2").build();
        // The JDK client upgrades with h2c on the first request; later ones go over the same HTTP/2 connection
        client.send(request, java.net.http.HttpResponse.BodyHandlers.ofString());
        var response = client.send(request, java.net.http.HttpResponse.BodyHandlers.ofString());
        assertEquals(HttpClient.Version.HTTP_2, response.version());
        assertEquals("GET /h2 q=null h=h2 ", response.body());
    }

    @Test
    void httpClientNioGetAndPost() throws Exception {
        try (HttpClientNio client = new HttpClientNio()) {
            HttpClientResponse get = client.get(base + "/g?k=v").get(5, TimeUnit.SECONDS);
            assertEquals(200, get.getStatus());
            assertEquals("GET /g q=k=v h=null ", new String(get.getBody(), StandardCharsets.UTF_8));
            HttpClientResponse post = client.post(base + "/p", "payload").get(5, TimeUnit.SECONDS);
            assertEquals("POST /p q=null h=null payload", new String(post.getBody(), StandardCharsets.UTF_8));
        }
    }
}
