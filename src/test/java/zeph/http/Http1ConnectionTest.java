/*
 * Drives an HttpServer over a raw socket: requests are written as ASCII text and each response is
 * parsed by hand, so framing can be checked byte by byte (chunked encoding, Content-Length,
 * Connection: close, end of stream). start finds a free port, builds a one-worker server in
 * default or streaming mode and runs it on a daemon thread. connect opens a plain or TLS socket
 * with a read timeout, and send and read then alternate on that one socket, so responses must be
 * read in the order their requests were sent. TLS cases borrow the certificate helpers, the server
 * starter and the echo handler from HttpsHttp2Test.
 */
package zeph.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import zeph.ssl.SslConfig;

/** HTTP/1.1 over a raw socket against HttpServer.builder() and HttpsServerNio: streamed bodies, keep-alive, HEAD, pipelining. */
class Http1ConnectionTest {

    /**
     * One parsed response: the status line as sent, headers keyed by lower-cased name (a name sent
     * twice keeps only its last value in the HashMap), and the body bytes after any chunk framing
     * is removed.
     */
    record Response(String status, Map<String, String> headers, byte[] body) {
        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /**
     * Binds port 0 only to learn a free port number, then closes that socket so the server can
     * bind the same number. The daemon thread keeps a test that fails before close from holding
     * the JVM open.
     */
    static HttpServer start(boolean streaming, Function<HttpRequest, HttpResponse> handler) throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        HttpServer server = HttpServer.builder().host("127.0.0.1").port(port).workers(1)
                .streamingMode(streaming).handler(handler).build();
        Thread t = new Thread(server::run);
        t.setDaemon(true);
        t.start();
        return server;
    }

    static Socket connect(HttpServer server) throws IOException {
        Socket socket = new Socket("127.0.0.1", server.getPort());
        // The five-second read timeout makes a missing or short response fail the test with a
        // timeout instead of blocking forever.
        socket.setSoTimeout(5000);
        return socket;
    }

    /** Over TLS, trusting the test certificate, or plain. */
    static Socket connect(HttpServer server, boolean tls) throws Exception {
        if (!tls) return connect(server);
        // The socket comes from a context that trusts only the test certificate; the TLS handshake
        // runs on the first read or write.
        Socket socket = HttpsHttp2Test.trustingTestCert().getSocketFactory().createSocket("127.0.0.1", server.getPort());
        socket.setSoTimeout(5000);
        return socket;
    }

    static void send(Socket socket, String request) throws IOException {
        socket.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Reads one byte at a time up to LF, dropping every CR, so it never consumes bytes past the
     * line and a body read can start right after the header block. End of stream throws
     * IOException with the message "connection closed", which the last test checks.
     */
    static String line(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) throw new IOException("connection closed");
            if (b != '\r') out.write(b);
        }
        return out.toString(StandardCharsets.US_ASCII);
    }

    /** Reads one response; a HEAD response has no body whatever its headers say. */
    static Response read(InputStream in, boolean head) throws IOException {
        String status = line(in);
        Map<String, String> headers = new HashMap<>();
        // Header lines are read until the empty line; each is split at its first colon, the name
        // lower-cased and the value trimmed. A line without a colon makes substring throw.
        for (String h = line(in); !h.isEmpty(); h = line(in)) {
            headers.put(h.substring(0, h.indexOf(':')).toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Returning before any body read leaves the stream at the next response's status line,
        // even when a Content-Length is present.
        if (head) return new Response(status, headers, new byte[0]);
        // Chunk sizes are hex lines; each chunk's trailing CRLF is consumed by line(in), and the
        // zero-size chunk ends the loop, after which one more line(in) eats the final empty line.
        // For "5\r\nhello\r\n0\r\n\r\n" it reads 5, "hello", the CRLF, then 0, then the empty
        // line.
        if ("chunked".equals(headers.get("transfer-encoding"))) {
            for (int n = Integer.parseInt(line(in), 16); n > 0; n = Integer.parseInt(line(in), 16)) {
                body.write(in.readNBytes(n));
                line(in);
            }
            line(in);
        } else {
            // Without chunked encoding a content-length header is required: a missing one makes
            // parseInt fail on null.
            body.write(in.readNBytes(Integer.parseInt(headers.get("content-length"))));
        }
        return new Response(status, headers, body.toByteArray());
    }

    /**
     * No Connection header, so under HTTP/1.1 the connection stays open for the next request.
     */
    static String get(String path) {
        return "GET " + path + " HTTP/1.1\r\nHost: x\r\n\r\n";
    }

    @Test
    void defaultModeSendsFileInputStreamAndWriterBodiesWhole(@TempDir Path dir) throws Exception {
        byte[] data = new byte[300_000];
        // A fixed seed gives the same 300,000 bytes on every run.
        new Random(4).nextBytes(data);
        File file = Files.write(dir.resolve("f.bin"), data).toFile();
        // /file answers with the File, /w with echo's body writer, and any other path with an
        // InputStream over the same bytes.
        HttpServer server = start(false, req -> req.getPath().equals("/file")
                ? HttpResponse.ok().setBody(file)
                : req.getPath().equals("/w") ? HttpsHttp2Test.echo(req)
                : HttpResponse.ok().setBody(new ByteArrayInputStream(data)));
        try (Socket socket = connect(server)) {
            send(socket, get("/file"));
            Response fromFile = read(socket.getInputStream(), false);
            // A file body is sent with its exact length, not chunked.
            assertEquals("300000", fromFile.headers().get("content-length"));
            assertArrayEquals(data, fromFile.body());
            // Both later requests reuse the connection, so each earlier response must have been
            // consumed to its last byte.
            send(socket, get("/stream"));
            assertArrayEquals(data, read(socket.getInputStream(), false).body());
            send(socket, get("/w"));
            assertEquals("written body", read(socket.getInputStream(), false).text());
        } finally {
            server.close();
        }
    }

    /** Chunked body already complete in the headers' read: the handler runs off the worker, the body result must count. */
    @Test
    void streamingModeKeepsEachRequestItsOwnAnswerAfterACompleteUploadAndHonoursClose() throws Exception {
        // The answer names the method and path and, when there is a body stream, the number of
        // bytes read from it.
        HttpServer server = start(true, req -> {
            try {
                InputStream body = req.getBodyStream();
                return HttpResponse.ok(req.getMethod() + " " + req.getPath()
                        + (body == null ? "" : " " + body.readAllBytes().length));
            } catch (IOException e) {
                return HttpResponse.serverError();
            }
        });
        // The header block is left open so each send can add its own headers before the blank
        // line.
        String upload = "POST /first HTTP/1.1\r\nHost: x\r\nTransfer-Encoding: chunked\r\n";
        try (Socket socket = connect(server)) {
            // Headers, blank line and the whole chunked body go out in one write, so the server
            // can see the complete upload in its first read.
            send(socket, upload + "\r\n5\r\nhello\r\n0\r\n\r\n");
            assertEquals("POST /first 5", read(socket.getInputStream(), false).text());
            // Answering "GET /second" shows the server did not hand back the upload's answer
            // again.
            send(socket, get("/second"));
            assertEquals("GET /second", read(socket.getInputStream(), false).text());
            send(socket, upload + "Connection: close\r\n\r\n3\r\nbye\r\n0\r\n\r\n");
            Response closing = read(socket.getInputStream(), false);
            assertEquals("close", closing.headers().get("connection"));
            // After the Connection: close answer the server ends the connection, so the next read
            // sees end of stream.
            assertEquals(-1, socket.getInputStream().read());
        } finally {
            server.close();
        }
    }

    @Test
    void requestBodyStreamKeepsReturningEndOfStream() throws Exception {
        HttpServer server = start(true, req -> {
            try {
                InputStream body = req.getBodyStream();
                // After readAllBytes, two more reads must each return -1: with "abc" the text is
                // "3 -1 -1".
                return HttpResponse.ok(body.readAllBytes().length + " " + body.read() + " " + body.read());
            } catch (IOException e) {
                return HttpResponse.serverError();
            }
        });
        try (Socket socket = connect(server)) {
            send(socket, "POST /p HTTP/1.1\r\nHost: x\r\nContent-Length: 3\r\n\r\nabc");
            assertEquals("3 -1 -1", read(socket.getInputStream(), false).text());
        } finally {
            server.close();
        }
    }

    @Test
    void headAnswersHeadersWithContentLengthAndNoBody() throws Exception {
        // For /h the body is "body of /h", ten characters, hence a content-length of 10.
        HttpServer server = start(false, req -> HttpResponse.ok("body of " + req.getPath()));
        try (Socket socket = connect(server)) {
            send(socket, "HEAD /h HTTP/1.1\r\nHost: x\r\n\r\n");
            // The GET that follows must parse straight after the HEAD headers, which shows no body
            // bytes were sent for HEAD.
            Response head = read(socket.getInputStream(), true);
            assertEquals("HTTP/1.1 200 OK", head.status());
            assertEquals("10", head.headers().get("content-length"));
            send(socket, get("/next"));
            Response next = read(socket.getInputStream(), false);
            assertEquals("HTTP/1.1 200 OK", next.status());
            assertEquals("body of /next", next.text());
        } finally {
            server.close();
        }
    }

    @Test
    void pipelinedRequestsAreAllAnsweredInOrder() throws Exception {
        HttpServer server = start(false, req -> HttpResponse.ok(req.getPath()));
        try (Socket socket = connect(server)) {
            // All three requests go out in one write; the answers are read back in the same order.
            send(socket, get("/one") + get("/two") + get("/three"));
            for (String path : new String[] {"/one", "/two", "/three"}) {
                assertEquals(path, read(socket.getInputStream(), false).text());
            }
        } finally {
            server.close();
        }
    }

    /** An upload that breaks off (bad chunk size, chunk without its CRLF, the client gone) fails the handler's body read instead of leaving it waiting. */
    @ParameterizedTest(name = "tls={0}")
    @ValueSource(booleans = {false, true})
    void streamingModeBrokenChunkedUploadFailsTheBodyReader(boolean tls) throws Exception {
        // Hands the handler's result from the server thread to the test; poll with a timeout
        // returns null if the handler never finishes.
        BlockingQueue<String> outcome = new LinkedBlockingQueue<>();
        Function<HttpRequest, HttpResponse> handler = req -> {
            try {
                outcome.add("end after " + req.getBodyStream().readAllBytes().length);
            } catch (IOException e) {
                outcome.add(e.getMessage());
            }
            return HttpResponse.ok();
        };
        // The TLS case runs HttpsServerNio in streaming mode (last argument true), matching the
        // plain server started with streaming on.
        HttpServer server = tls ? HttpsHttp2Test.start(new HttpsServerNio("127.0.0.1", HttpsHttp2Test.freePort(), 1,
                handler, SslConfig.fromPem(HttpsHttp2Test.pem("cert"), HttpsHttp2Test.pem("key")), true)) : start(true, handler);
        try {
            // Each tail follows a valid "hello" chunk: "zz" is not a hex size, and "helloXY" has
            // XY where the CRLF after the chunk data belongs.
            for (String broken : new String[] {"zz\r\n", "5\r\nhelloXY"}) {
                try (Socket socket = connect(server, tls)) {
                    send(socket, "PUT /u HTTP/1.1\r\nHost: x\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n" + broken);
                    assertEquals(broken.startsWith("zz") ? "Invalid chunk size: zz" : "Missing CRLF after chunk data",
                            outcome.poll(5, TimeUnit.SECONDS));
                    // Even after the failed body read the handler's answer arrives, marked close,
                    // and the connection then ends.
                    assertEquals("close", read(socket.getInputStream(), false).headers().get("connection"));  // one answer, then the end
                    assertEquals(-1, socket.getInputStream().read());
                }
            }
            try (Socket socket = connect(server, tls)) {
                // Content-Length promises 100,000 bytes but only three are sent before
                // try-with-resources closes the socket.
                send(socket, "PUT /u HTTP/1.1\r\nHost: x\r\nContent-Length: 100000\r\n\r\nabc");
            }
            assertEquals("Connection closed", outcome.poll(5, TimeUnit.SECONDS));  // the client went away mid-upload
        } finally {
            server.close();
        }
    }

    /** Default mode keeps a body in one array: one too big for that is refused, not a worker exception and no answer. */
    @Test
    void defaultModeRefusesABodyTooBigForAnArray() throws Exception {
        HttpServer server = start(false, req -> HttpResponse.ok());
        try (Socket socket = connect(server)) {
            // 3,000,000,000 is above Integer.MAX_VALUE (2,147,483,647), so that body cannot fit in
            // one byte array; the first line back must be 400.
            send(socket, "POST /big HTTP/1.1\r\nHost: x\r\nContent-Length: 3000000000\r\n\r\n");
            assertEquals("HTTP/1.1 400 Bad Request", line(socket.getInputStream()));
        } finally {
            server.close();
        }
    }

    /** The header limit counts all of one request's headers, also when they come in reads of fewer than the limit each. */
    @Test
    void defaultModeRefusesTooManyHeadersSentInPieces() throws Exception {
        HttpServer server = start(false, req -> HttpResponse.ok());
        try (Socket socket = connect(server)) {
            // The first write holds 61 header lines with no blank line; the sleep gives the server
            // time to read it before the other 60 and the blank line arrive, for 121 in all.
            send(socket, "GET / HTTP/1.1\r\nHost: x\r\n" + "X-Many: v\r\n".repeat(60));
            Thread.sleep(200);
            send(socket, "X-Many: v\r\n".repeat(60) + "\r\n");
            assertEquals("HTTP/1.1 400 Bad Request", line(socket.getInputStream()));
        } finally {
            server.close();
        }
    }

    @Test
    void streamingModeUpgradesAnH2cRequestWhoseBodyCameWithTheHeaders() throws Exception {
        HttpServer server = start(true, HttpsHttp2Test::echo);
        try (Socket socket = connect(server)) {
            // The request asks for h2c with a body already present in the same write; only the 101
            // status line is checked.
            send(socket, "POST /up HTTP/1.1\r\nHost: x\r\nConnection: Upgrade, HTTP2-Settings\r\nUpgrade: h2c\r\n"
                    + "HTTP2-Settings: AAMAAABkAARAAAAAAAIAAAAA\r\nContent-Length: 3\r\n\r\nabc");
            assertEquals("HTTP/1.1 101 Switching Protocols", line(socket.getInputStream()));
        } finally {
            server.close();
        }
    }

    /** Http1Handler on its own: processData keeps the answer for getLastResponse and heads a stream as one;
     *  a body writer that fails partway ends without the final chunk and the connection is not kept alive. */
    @Test
    void http1HandlerStreamsTheLastResponseAndCutsAFailedWriterShort() {
        // The writer flushes "part" through an auto-flushing PrintStream, then throws, so the
        // output stream has data before the failure.
        HttpResponse answer = HttpResponse.ok().setBodyWriter(out -> {
            new PrintStream(out, true).print("part");
            throw new IllegalStateException("writer failed");
        });
        Http1Handler handler = new Http1Handler(req -> answer, 0, false);
        byte[] request = get("/").getBytes(StandardCharsets.US_ASCII);
        // processData takes the raw request bytes and returns the response head, which must equal
        // both header encodings of the same response.
        byte[] head = handler.processData(request, 0, request.length);
        assertArrayEquals(answer.encodeStreamingHeaders(), head);
        assertArrayEquals(head, answer.encodeHeaders());
        assertSame(answer, handler.getLastResponse());
        handler.startStreaming(handler.getLastResponse());
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // continueStreaming is called until it returns null; each non-null result is a piece of
        // the chunked body.
        for (byte[] chunk = handler.continueStreaming(); chunk != null; chunk = handler.continueStreaming()) {
            sent.writeBytes(chunk);
        }
        // Only the "part" chunk (hex size 4) is sent; no terminating zero-size chunk follows the
        // writer's exception.
        assertEquals("4\r\npart\r\n", sent.toString(StandardCharsets.US_ASCII));
        assertFalse(handler.isKeepAlive());
    }

    /** Over TLS, in one write: HEAD, a writer body, then an upload with Connection: close. */
    @ParameterizedTest(name = "streamingMode={0}")
    @ValueSource(booleans = {false, true})
    void httpsAnswersPipelinedHeadWriterBodyAndClose(boolean streaming) throws Exception {
        try (HttpsServerNio server = HttpsHttp2Test.start(new HttpsServerNio("127.0.0.1", HttpsHttp2Test.freePort(), 1,
                HttpsHttp2Test::echo, SslConfig.fromPem(HttpsHttp2Test.pem("cert"), HttpsHttp2Test.pem("key")), streaming));
             Socket socket = HttpsHttp2Test.trustingTestCert().getSocketFactory().createSocket("127.0.0.1", server.getPort())) {
            socket.setSoTimeout(5000);
            // Three requests in one write: HEAD /h, GET /w, then a PUT with a three-byte body that
            // asks to close.
            send(socket, "HEAD /h HTTP/1.1\r\nHost: x\r\n\r\n" + get("/w")
                    + "PUT /c HTTP/1.1\r\nHost: x\r\nContent-Length: 3\r\nConnection: close\r\n\r\nabc");
            InputStream in = socket.getInputStream();
            // echo's HEAD answer would be "HEAD 0 x", eight characters, so content-length is 8
            // while no body is read.
            assertEquals("8", read(in, true).headers().get("content-length"));
            assertEquals("written body", read(in, false).text());
            Response closing = read(in, false);
            // echo reports the method, the three bytes read and the Host header "x".
            assertEquals("PUT 3 x", closing.text());
            assertEquals("close", closing.headers().get("connection"));
            assertEquals(-1, in.read());
        }
    }

    /** A body stream that gives three bytes and then fails: HEAD closes it unread, GET cuts the response off. */
    @ParameterizedTest(name = "tls={0}")
    @ValueSource(booleans = {false, true})
    void headClosesTheBodyStreamAndAFailingBodyIsNotEndedCleanly(boolean tls) throws Exception {
        AtomicInteger closed = new AtomicInteger();
        // A stream that yields 'a' for reads one to three and throws on the fourth (n goes 0, 1,
        // 2, then 3 fails); close calls are counted.
        Function<HttpRequest, HttpResponse> handler = req -> HttpResponse.ok().setBody(new InputStream() {
            int n;

            @Override
            public int read() throws IOException {
                if (n++ >= 3) throw new IOException("device gone");
                return 'a';
            }

            @Override
            public void close() {
                closed.incrementAndGet();
            }
        });
        try (HttpServer server = tls ? HttpsHttp2Test.start(new HttpsServerNio("127.0.0.1", HttpsHttp2Test.freePort(), 1,
                handler, SslConfig.fromPem(HttpsHttp2Test.pem("cert"), HttpsHttp2Test.pem("key")), false)) : start(false, handler);
             Socket socket = connect(server, tls)) {
            send(socket, "HEAD /h HTTP/1.1\r\nHost: x\r\n\r\n");
            assertEquals("HTTP/1.1 200 OK", read(socket.getInputStream(), true).status());
            // HEAD closes the body stream exactly once without reading it.
            assertEquals(1, closed.get());
            send(socket, get("/g"));
            // The GET response is cut off when the fourth read fails, so parsing it reaches end of
            // stream in line() and throws "connection closed".
            assertEquals("connection closed", assertThrows(IOException.class, () -> read(socket.getInputStream(), false)).getMessage());
        }
    }
}
