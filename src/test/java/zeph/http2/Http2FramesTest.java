package zeph.http2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import zeph.client.HttpClientRequest;
import zeph.client.HttpClientResponse;
import zeph.http.HttpResponse;
import zeph.http2.Http2FrameReader.Http2Exception;
import zeph.http2.hpack.HpackDecoder;
import zeph.http2.hpack.HpackEncoder;

/** Http2Connection and Http2ServerHandler (server side) and Http2ClientHandler fed the frames a peer sends. */
class Http2FramesTest {

    /**
     * Flag bits of HEADERS and DATA frames.
     */
    static final int END_STREAM = 1, END_HEADERS = 4;

    static Http2Frame frame(int type, int flags, int stream, byte[] payload) {
        return new Http2Frame(type, flags, stream, payload);
    }

    /**
     * Takes name, value pairs; an odd count throws. An HPACK encoder keeps state, so blocks for
     * one connection must come from one encoder in the order they are fed.
     */
    static byte[] block(HpackEncoder encoder, String... nameValues) {
        List<String[]> headers = new ArrayList<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            headers.add(new String[]{nameValues[i], nameValues[i + 1]});
        }
        return encoder.encode(headers);
    }

    /**
     * Each setting is 6 bytes: a 2-byte id, then a 4-byte value. For example, "0004000003e8" is id
     * 4 with value 1000. An empty string gives a SETTINGS frame with no entries.
     */
    static byte[] settings(String hex) {
        return frame(4, 0, 0, HexFormat.of().parseHex(hex)).encode();
    }

    /** A server connection past the preface and the client's first SETTINGS; complete requests go to the list. */
    static Http2Connection server(Http2Settings local, List<Http2Stream> requests) throws Exception {
        Http2Connection c = new Http2Connection(local);
        c.setStreamHandler(requests::add);
        c.processPreface(ByteBuffer.wrap(Http2FrameType.CONNECTION_PREFACE));
        // The first frame after the preface must be SETTINGS, and an empty one keeps every
        // default.
        c.processFrame(frame(4, 0, 0, new byte[0]));
        return c;
    }

    @Test
    void requestTrailersEndTheBody() throws Exception {
        List<Http2Stream> requests = new ArrayList<>();
        Http2Connection c = server(new Http2Settings(), requests);
        HpackEncoder encoder = new HpackEncoder();
        // With only END_HEADERS set, the request stays open for its DATA.
        c.processFrame(frame(1, END_HEADERS, 1, block(encoder, ":method", "POST", ":path", "/")));
        c.processFrame(frame(0, 0, 1, "abc".getBytes()));
        // A second HEADERS after DATA is a trailer block. Its END_STREAM ends the body and leaves
        // the stream half closed on the remote side, so the response can still be sent.
        c.processFrame(frame(1, END_HEADERS | END_STREAM, 1, block(encoder, "x-sum", "1")));
        assertEquals("abc", new String(requests.get(0).getRequestBody()));
        assertEquals(Http2Stream.State.HALF_CLOSED_REMOTE, requests.get(0).getState());
    }

    @Test
    void laterSettingsKeepWhatTheyOmit() throws Exception {
        // INITIAL_WINDOW_SIZE 1024 and MAX_FRAME_SIZE 32768, then MAX_CONCURRENT_STREAMS 100 alone;
        // a stream then sends by the client's 1024, not by the server's own 16 MB
        Http2Settings local = new Http2Settings();
        local.setInitialWindowSize(1 << 24);
        Http2Connection c = server(local, new ArrayList<>());
        // Entries: id 4 (INITIAL_WINDOW_SIZE) = 0x400 = 1024 and id 5 (MAX_FRAME_SIZE) = 0x8000 =
        // 32768. The next frame sets id 3 = 0x64 = 100.
        c.processFrame(frame(4, 0, 0, HexFormat.of().parseHex("000400000400000500008000")));
        c.processFrame(frame(4, 0, 0, HexFormat.of().parseHex("000300000064")));
        assertEquals(32768, c.getRemoteSettings().getMaxFrameSize());
        c.processFrame(frame(1, END_HEADERS | END_STREAM, 1, block(new HpackEncoder(), ":method", "GET", ":path", "/")));
        assertEquals(1024, c.getAvailableSendWindow(1));

        Http2ClientHandler client = new Http2ClientHandler();
        client.getConnectionPreface();
        client.processData(settings("000400000400"));
        client.processData(settings("000300000064"));
        int id = client.createStream(new CompletableFuture<>(), new HttpClientRequest().url("http://127.0.0.1:9/"));
        assertEquals(1024, client.getAvailableSendWindow(id));
    }

    @Test
    void refusedStreamStillDecodesItsHeaderBlock() throws Exception {
        Http2Settings local = new Http2Settings();
        local.setMaxConcurrentStreams(1);
        List<Http2Stream> requests = new ArrayList<>();
        Http2Connection c = server(local, requests);
        HpackEncoder encoder = new HpackEncoder();
        c.processFrame(frame(1, END_HEADERS, 1, block(encoder, ":method", "POST", ":path", "/")));
        byte[] second = block(encoder, ":method", "GET", ":path", "/", "x-id", "7");
        // Stream 3 is one past the limit of 1 open stream, and 7 is REFUSED_STREAM. The connection
        // must still decode this block, or the dynamic table entries it adds would be missing when
        // stream 5 refers to them.
        Http2Exception refused = assertThrows(Http2Exception.class,
                () -> c.processFrame(frame(1, END_HEADERS | END_STREAM, 3, second)));
        assertEquals(7, refused.getErrorCode());
        // The four zero bytes are error code 0 (NO_ERROR).
        c.processFrame(frame(3, 0, 1, new byte[4]));  // RST_STREAM frees the slot
        c.processFrame(frame(1, END_HEADERS | END_STREAM, 5, block(encoder, ":method", "GET", ":path", "/", "x-id", "7")));
        // Stream 1 never ended, so the first complete request is stream 5. Index 2 is x-id, after
        // the two pseudo-headers.
        assertArrayEquals(new String[]{"x-id", "7"}, requests.get(0).getRequestHeaders().get(2));
    }

    @Test
    void headerBlockAcrossContinuation() throws Exception {
        List<Http2Stream> requests = new ArrayList<>();
        Http2Connection c = server(new Http2Settings(), requests);
        byte[] b = block(new HpackEncoder(), ":method", "GET", ":path", "/", "x-big", "y".repeat(40_000));
        // Cut at 16,384, the default MAX_FRAME_SIZE. END_STREAM rides on HEADERS, while
        // END_HEADERS waits for the last CONTINUATION (type 9).
        c.processFrame(frame(1, END_STREAM, 1, Arrays.copyOf(b, 16_384)));
        c.processFrame(frame(9, 0, 1, Arrays.copyOfRange(b, 16_384, 32_768)));
        c.processFrame(frame(9, END_HEADERS, 1, Arrays.copyOfRange(b, 32_768, b.length)));
        assertEquals("y".repeat(40_000), requests.get(0).getRequestHeaders().get(2)[1]);
        // a first fragment past the max header list size is refused as a whole block past it is
        Http2Settings small = new Http2Settings();
        small.setMaxHeaderListSize(100);
        Http2Connection s = server(small, requests);
        // The 200 bytes already exceed the 100-byte limit, so the error comes before any
        // CONTINUATION. 11 is ENHANCE_YOUR_CALM.
        assertEquals(11, assertThrows(Http2Exception.class,
                () -> s.processFrame(frame(1, END_STREAM, 1, Arrays.copyOf(b, 200)))).getErrorCode());
        // the client alike
        Http2ClientHandler client = new Http2ClientHandler(small);
        client.getConnectionPreface();
        int id = client.createStream(new CompletableFuture<>(), new HttpClientRequest().url("http://127.0.0.1:9/"));
        assertEquals(11, assertThrows(Http2Exception.class,
                () -> client.processData(frame(1, END_STREAM, id, Arrays.copyOf(b, 200)).encode())).getErrorCode());
    }

    @Test
    void clientStreamsEndedByTheServerOrCancelledHere() throws Exception {
        HpackEncoder serverEncoder = new HpackEncoder();
        Http2ClientHandler client = new Http2ClientHandler();
        client.getConnectionPreface();
        HttpClientRequest put = new HttpClientRequest().method("PUT").url("http://127.0.0.1:9/").body(new byte[10]);
        // the response ends while the body waits for window: the request is answered
        CompletableFuture<HttpClientResponse> answered = new CompletableFuture<>();
        int id = client.createStream(answered, put);
        client.buildHeadersOnlyFrames(id, 10);
        client.processData(frame(1, END_HEADERS | END_STREAM, id, block(serverEncoder, ":status", "413")).encode());
        // getNow(null) shows the future was completed inside processData; otherwise getStatus
        // would be called on null.
        assertEquals(413, answered.getNow(null).getStatus());
        // frames in flight for a cancelled stream are read past, and the frames after them too
        int cancelled = client.createStream(new CompletableFuture<>(), put);
        client.buildHeadersOnlyFrames(cancelled, 10);
        client.cancelStream(cancelled);
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        in.writeBytes(frame(1, END_HEADERS, cancelled, block(serverEncoder, ":status", "200", "x-a", "1")).encode());
        in.writeBytes(frame(0, END_STREAM, cancelled, "abc".getBytes()).encode());
        in.writeBytes(frame(6, 0, 0, new byte[8]).encode());
        // 17 bytes is a 9-byte frame header plus the 8-byte PING payload, so nothing is written
        // for the cancelled stream.
        assertEquals(17, client.processData(in.toByteArray()).length);  // the PING's ACK
    }

    @Test
    void closingTheServerConnectionClosesUnsentBodies() throws Exception {
        // An array, so the anonymous subclass can set it.
        boolean[] closed = {false};
        ByteArrayInputStream body = new ByteArrayInputStream(new byte[100_000]) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        Http2ServerHandler handler = new Http2ServerHandler(req -> new HttpResponse().setBody(body), 0, false, false);
        handler.processData(Http2FrameType.CONNECTION_PREFACE);
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        in.writeBytes(settings(""));
        in.writeBytes(frame(1, END_HEADERS | END_STREAM, 1, block(new HpackEncoder(), ":method", "GET", ":path", "/")).encode());
        handler.processData(in.toByteArray());
        assertTrue(handler.hasPendingStreaming());  // 100,000 bytes wait for the 65,535-byte window
        handler.close();
        assertTrue(closed[0]);
        // and so is the body of a streaming-mode handler's response that is ready but not yet queued
        closed[0] = false;
        Http2ServerHandler streaming = new Http2ServerHandler(req -> new HttpResponse().setBody(body), 0, false, true);
        streaming.processData(Http2FrameType.CONNECTION_PREFACE);
        in.reset();
        in.writeBytes(settings(""));
        // There is no END_STREAM here, so the request stays open.
        in.writeBytes(frame(1, END_HEADERS, 1, block(new HpackEncoder(), ":method", "POST", ":path", "/")).encode());
        streaming.processData(in.toByteArray());
        streaming.close();
        assertTrue(closed[0]);
    }

    @Test
    void streamedResponseFillsAWindowSmallerThanAFrame() throws Exception {
        // 50,000 bytes meet a 1,000-byte window, well below the 16,384-byte frame size. The frame
        // is cut to fit the window rather than waiting for room for a full frame.
        Http2ServerHandler handler = new Http2ServerHandler(
                req -> new HttpResponse().setBody(new ByteArrayInputStream(new byte[50_000])), 0, false, false);
        handler.processData(Http2FrameType.CONNECTION_PREFACE);
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        in.writeBytes(settings("0004000003e8"));  // INITIAL_WINDOW_SIZE 1000
        in.writeBytes(frame(1, END_HEADERS | END_STREAM, 1, block(new HpackEncoder(), ":method", "GET", ":path", "/")).encode());
        handler.processData(in.toByteArray());
        assertEquals(9 + 1000, handler.continueStreaming().length);  // one DATA frame of the 1000 bytes the window allows
    }

    @Test
    void responseDataGoesOutInFramesAsLargeAsTheClientAllows() throws Exception {
        Http2ServerHandler handler = new Http2ServerHandler(req -> new HttpResponse().setBody(new byte[20_000]), 0, false, false);
        handler.processData(Http2FrameType.CONNECTION_PREFACE);
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        in.writeBytes(settings("000500008000"));  // MAX_FRAME_SIZE 32768
        in.writeBytes(frame(1, END_HEADERS | END_STREAM, 1, block(new HpackEncoder(), ":method", "GET", ":path", "/")).encode());
        // 20,000 bytes fit in one frame only because MAX_FRAME_SIZE was raised to 32768; at the
        // default 16,384 the body would take two. The expected 9 bytes are length 0x004e20 =
        // 20,000, type 0, flag END_STREAM and stream 1.
        byte[] out = handler.processData(in.toByteArray());
        // the body ends the output as one DATA frame with END_STREAM
        assertArrayEquals(HexFormat.of().parseHex("004e20000100000001"), Arrays.copyOfRange(out, out.length - 20_009, out.length - 20_000));
    }

    @Test
    void aContentLengthSetByTheHandlerGoesOutOnceWithAStreamedBody() throws Exception {
        // Content-Length is given both as a header and as setBody's length of 6, yet the output
        // must carry it only once.
        Http2ServerHandler handler = new Http2ServerHandler(req -> new HttpResponse().setHeader("Content-Length", "6")
                .setBody(new ByteArrayInputStream("hello\n".getBytes()), 6), 0, false, false);
        handler.processData(Http2FrameType.CONNECTION_PREFACE);
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        in.writeBytes(settings(""));
        in.writeBytes(frame(1, END_HEADERS | END_STREAM, 1, block(new HpackEncoder(), ":method", "GET", ":path", "/")).encode());
        ByteBuffer out = ByteBuffer.wrap(handler.processData(in.toByteArray()));
        // Byte 3 of a frame header is its type (1 = HEADERS). The first int shifted right by 8 is
        // the 24-bit payload length, so each step skips 9 header bytes plus the payload.
        while (out.get(out.position() + 3) != 1) {  // past the frames before HEADERS
            out.position(out.position() + 9 + (out.getInt(out.position()) >>> 8));
        }
        byte[] headers = Arrays.copyOfRange(out.array(), out.position() + 9, out.position() + 9 + (out.getInt(out.position()) >>> 8));
        // A fresh decoder works here only because this is the first header block the server
        // encoded, so it refers to no dynamic table entries. HPACK names are lowercase.
        assertEquals(1, new HpackDecoder().decode(headers).stream().filter(h -> h[0].equals("content-length")).count());
    }
}
