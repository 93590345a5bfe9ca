package zeph.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zeph.client.HttpClientNio;
import zeph.client.HttpClientResponse;
import zeph.http2.Http2Frame;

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
    void answersH2cUpgrade() throws Exception {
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

    static byte[] frame(int type, int flags, int stream, String payload) {
        return new Http2Frame(type, flags, stream, payload.getBytes(StandardCharsets.ISO_8859_1)).encode();
    }

    /** Reads one HTTP/2 frame: {type, flags, stream, length}; the payload is skipped. */
    static int[] readFrame(DataInputStream in) throws IOException {
        int length = in.readUnsignedByte() << 16 | in.readUnsignedShort();
        int[] frame = {in.readUnsignedByte(), in.readUnsignedByte(), in.readInt(), length};
        in.skipNBytes(length);
        return frame;
    }

    /** h2c, streaming mode: while a large response is only partly written, a PING's ACK and a finished handler's answer queue behind it. */
    @Test
    void h2cFramesMadeDuringALargeWriteFollowIt() throws Exception {
        int window = 8 << 20;
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        try (HttpServer h2 = HttpServer.builder().host("127.0.0.1").port(port).workers(1).streamingMode(true).handler(req -> {
                 if (req.getPath().equals("/big")) return HttpResponse.ok().setBody(new byte[window + 1]);
                 try {
                     Thread.sleep(300);
                 } catch (InterruptedException ignored) {}
                 return HttpResponse.ok();  // headers only: the connection's window is used up
             }).build();
             Socket socket = new Socket()) {
            Thread t = new Thread(h2::run);
            t.setDaemon(true);
            t.start();
            socket.setReceiveBufferSize(65536);
            socket.connect(new InetSocketAddress("127.0.0.1", port));
            socket.setSoTimeout(5000);
            OutputStream out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out.write("PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.write(frame(4, 0, 0, "\0\4\0\u0080\0\0"));  // SETTINGS: initial window 8 MB
            out.write(frame(8, 0, 0, "\0\u007f\0\1"));  // WINDOW_UPDATE: the connection's window to 8 MB
            for (int[] f = readFrame(in); f[0] != 4 || f[1] != 1; f = readFrame(in)) {}  // until our SETTINGS are acknowledged
            out.write(frame(1, 5, 1, "\u0082\u0086\u0004\u0004/big"));  // GET /big: window + 1 bytes, the last waits for window
            Thread.sleep(300);
            out.write(frame(1, 4, 3, "\u0083\u0086\u0004\u0005/slow"));  // POST /slow, answered by a handler thread
            out.write(frame(0, 1, 3, ""));  // its empty body
            out.write(frame(6, 0, 0, "12345678"));  // PING
            Thread.sleep(600);
            int big = 0;
            boolean slowDone = false, pingAck = false;
            while (!slowDone || !pingAck) {
                int[] f = readFrame(in);
                if (f[0] == 0 && f[2] == 1) big += f[3];
                slowDone |= f[2] == 3 && (f[1] & 1) == 1;
                pingAck |= f[0] == 6 && f[1] == 1;
            }
            assertEquals(window, big);
        }
    }
}
