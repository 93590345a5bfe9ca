package zeph.http2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import zeph.http.HttpRequest;
import zeph.http.HttpResponse;
import zeph.http.ProtocolHandler;
import zeph.logging.Logger;

/**
 * Server-side connection handler that processes HTTP/2 frames and dispatches requests.
 * <p>
 * Supports both buffered responses (headers plus body bytes) and streamed responses
 * (headers then InputStream data sent in flow-controlled chunks).
 */
public class Http2ServerHandler implements Http2Connection.StreamHandler, ProtocolHandler {
    private static final Logger log = new Logger(Http2ServerHandler.class);

    private final Http2Connection connection;
    private final Function<HttpRequest, HttpResponse> handler;
    private final int serverPort;
    private final boolean secure;
    private final boolean streamingMode;
    private final ExecutorService handlerExecutor;
    /**
     * Bytes not yet consumed, either a partial preface or a partial frame. It is kept flipped and
     * ready to read; null or empty means nothing is held.
     */
    private ByteBuffer accumulationBuffer;

    // For streaming mode: track streams with pending handlers
    private final Map<Integer, Future<HttpResponse>> streamingHandlers = new ConcurrentHashMap<>();
    /**
     * Buffered responses waiting for the next writePendingResponses() call. Every access
     * synchronizes on the list.
     */
    private final List<PendingResponse> pendingResponses = new ArrayList<>();

    // Callback to trigger write when a streaming handler completes
    private Runnable handlerCompletionCallback;

    /**
     * body is null for HEAD responses, so only the HEADERS frame goes out.
     */
    private record PendingResponse(int streamId, List<String[]> headers, byte[] body) {}

    // HTTP/2 streaming: track InputStream-backed responses to stream in chunks
    private static class StreamingResponse {
        /**
         * Per-stream state for a body sent from an InputStream. buffer holds the chunk to send
         * next and nextBuffer is filled one read ahead. A read that returns 0 or less before a
         * chunk goes out marks that chunk as the one that carries END_STREAM. Both arrays are
         * sized to the peer's max frame size, so each chunk fits in one DATA frame.
         */
        final int streamId;
        final InputStream stream;
        byte[] buffer;          // Current buffer being written
        byte[] nextBuffer;      // Next buffer being read
        int currentRead = 0;    // Bytes read into current buffer
        boolean headersSent = false;
        List<String[]> headers;
        /**
         * Holds a chunk, or its unsent tail, that the send window could not take yet. When the
         * chunk filled the whole buffer, this is the same array that nextBuffer refers to after
         * the swap.
         */
        byte[] pendingData = null;
        boolean isLast = false;
        boolean waitingForWindow = false;
        boolean closed = false;  // Guard against double-close

        StreamingResponse(int streamId, List<String[]> headers, InputStream stream, int bufferSize) {
            this.streamId = streamId;
            this.headers = headers;
            this.stream = stream;
            this.buffer = new byte[bufferSize];
            this.nextBuffer = new byte[bufferSize];
        }

        /**
         * Idempotent: the stream is closed at most once, and any exception from its close is
         * swallowed.
         */
        void close() {
            if (!closed) {
                closed = true;
                try {
                    stream.close();
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Responses whose HEADERS are not written yet. Every access synchronizes on the list.
     */
    private final List<StreamingResponse> pendingStreamingResponses =
        new ArrayList<>();
    /**
     * Responses whose HEADERS are out but which still have DATA to send. continueStreaming()
     * drains this map.
     */
    private final Map<Integer, StreamingResponse> activeStreamingResponses =
        new ConcurrentHashMap<>();

    public Http2ServerHandler(Function<HttpRequest, HttpResponse> handler, int serverPort, boolean secure) {
        this(handler, serverPort, secure, true);  // Default to streaming mode
    }

    public Http2ServerHandler(Function<HttpRequest, HttpResponse> handler, int serverPort, boolean secure, boolean streamingMode) {
        // Server advertises a large (16MB) initial window so the remote sender can send large bodies
        // without waiting for WINDOW_UPDATE round-trips.
        Http2Settings settings = new Http2Settings();
        settings.setInitialWindowSize(16 * 1024 * 1024);
        this.connection = new Http2Connection(settings);
        this.connection.setStreamHandler(this);
        this.handler = handler;
        this.serverPort = serverPort;
        this.secure = secure;
        this.streamingMode = streamingMode;

        if (streamingMode) {
            // At least 4 handler threads, more on machines with more cores. Only streaming mode
            // gets an executor.
            this.handlerExecutor = Executors.newFixedThreadPool(
                Math.max(4, Runtime.getRuntime().availableProcessors()),
                r -> {
                    Thread t = new Thread(r, "zeph-h2-handler");
                    // Daemon threads, so handlers that are still running do not keep the JVM
                    // alive.
                    t.setDaemon(true);
                    return t;
                }
            );
        } else {
            // A null executor is what onHeadersComplete() and processUpgradeStream() test to fall
            // back to non-streaming dispatch.
            this.handlerExecutor = null;
        }
    }

    public Http2Connection getConnection() {
        return connection;
    }

    public void setHandlerCompletionCallback(Runnable callback) {
        this.handlerCompletionCallback = callback;
    }

    private boolean upgradeRequestHasBody = false;
    private boolean upgradeBodyAlreadyHandled = false;

    /**
     * Mark that the upgrade request body was already handled elsewhere.
     * This prevents processUpgradeStream() from dispatching the upgrade stream again.
     */
    public void setUpgradeBodyAlreadyHandled() {
        this.upgradeBodyAlreadyHandled = true;
    }

    /**
     * Setup the upgrade stream from an HTTP/1.1 request.
     * Call this BEFORE processing the connection preface, since preface handling
     * checks whether an upgrade stream exists.
     */
    public void setupUpgradeStream(HttpRequest http1Request) {
        // Convert HTTP/1.1 request to HTTP/2 pseudo-headers
        List<String[]> headers = new ArrayList<>();
        // Pseudo-headers are added before all regular headers, as HTTP/2 requires.
        headers.add(new String[] { ":method", http1Request.getMethod().name() });
        headers.add(new String[] { ":path", http1Request.getPath() +
            (http1Request.getQueryString() != null ? "?" + http1Request.getQueryString() : "") });
        headers.add(new String[] { ":scheme", secure ? "https" : "http" });

        // Add authority from Host header
        String host = http1Request.getHeader("host");
        if (host != null) {
            headers.add(new String[] { ":authority", host });
        }

        // Check if request has body (Content-Length > 0)
        String contentLength = http1Request.getHeader("content-length");
        // Any Content-Length other than exactly "0" counts as a body.
        upgradeRequestHasBody = contentLength != null && !contentLength.equals("0");

        // Convert all headers, skipping some HTTP/1.1 specific ones
        for (Map.Entry<String, String> entry : http1Request.getHeaders().entrySet()) {
            // HTTP/2 field names must be lowercase.
            String name = entry.getKey().toLowerCase();
            // Connection-specific headers are not allowed in HTTP/2. Host is carried as :authority
            // instead.
            if (!name.equals("connection") && !name.equals("upgrade") &&
                !name.equals("http2-settings") && !name.equals("host") &&
                !name.equals("keep-alive") && !name.equals("transfer-encoding")) {
                headers.add(new String[] { name, entry.getValue() });
            }
        }

        // Create upgrade stream on the connection
        connection.createUpgradeStream(headers, upgradeRequestHasBody);
    }

    /**
     * Process the upgrade stream once the SETTINGS exchange has completed.
     */
    private void processUpgradeStream() {
        Http2Stream upgradeStream = connection.getUpgradeStream();
        if (upgradeStream == null || streamHandler == null) {
            return;
        }

        // If the body was already handled, don't dispatch the request again
        if (upgradeBodyAlreadyHandled) {
            return;
        }

        // A request with a body is only dispatched here in streaming mode, where the handler can
        // read the body while DATA frames arrive.
        if (upgradeRequestHasBody) {
            // Request has body - in streaming mode, start handler in background
            // so pending responses can be written even if body isn't complete yet
            if (streamingMode && handlerExecutor != null) {
                onHeadersComplete(upgradeStream);
            }
            // In non-streaming mode, body will arrive via DATA frames
        } else {
            // No body - request is complete
            if (upgradeStream.isRequestComplete()) {
                // A bodyless request is dispatched only once the stream reports itself complete.
                onRequest(upgradeStream);
            }
        }
    }

    private final Http2Connection.StreamHandler streamHandler = this;

    /**
     * Process incoming raw bytes from the socket, handling connection preface.
     */
    public byte[] processData(byte[] data) throws Http2FrameReader.Http2Exception {
        ByteBuffer input;
        // Leftover bytes from the previous call come first, so a frame split across reads is
        // parsed in order.
        if (accumulationBuffer != null && accumulationBuffer.hasRemaining()) {
            int remaining = accumulationBuffer.remaining();
            ByteBuffer combined = ByteBuffer.allocate(remaining + data.length);
            combined.put(accumulationBuffer);
            combined.put(data);
            combined.flip();
            input = combined;
            accumulationBuffer = null;
        } else {
            input = ByteBuffer.wrap(data);
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(64 * 1024);

        // Try to consume connection preface if we're waiting for it
        boolean wasAwaitingPreface = connection.getState() == Http2Connection.State.AWAITING_PREFACE;
        boolean isPriorKnowledge = false;
        if (wasAwaitingPreface) {
            if (!connection.processPreface(input)) {
                // Not enough data yet, accumulate
                if (input.hasRemaining()) {
                    accumulationBuffer = ByteBuffer.allocate(input.remaining());
                    accumulationBuffer.put(input);
                    accumulationBuffer.flip();
                }
                // null means nothing to write yet. The partial preface is kept and combined with
                // the next call's data.
                return null; // Waiting for more data
            }
            // Only send the server preface here for prior-knowledge connections.
            // For h2c upgrades (upgrade stream exists), it is not written here.
            boolean isH2cUpgrade = connection.getUpgradeStream() != null;
            if (!isH2cUpgrade) {
                isPriorKnowledge = true;
                // 128 bytes is enough for the server preface SETTINGS frame written here.
                ByteBuffer settingsBuffer = ByteBuffer.allocate(128);
                connection.writeServerPreface(settingsBuffer);
                settingsBuffer.flip();
                byte[] settingsData = new byte[settingsBuffer.remaining()];
                settingsBuffer.get(settingsData);
                outputStream.write(settingsData, 0, settingsData.length);
                // Keep any data after the preface for the next call
                if (input.hasRemaining()) {
                    accumulationBuffer = ByteBuffer.allocate(input.remaining());
                    accumulationBuffer.put(input);
                    accumulationBuffer.flip();
                }
                // Returns before any frames are parsed. Bytes after the preface stay in
                // accumulationBuffer until the next processData call; hasAccumulatedData() reports
                // them, and a call with an empty array will consume them.
                return settingsData;
            }
        }

        // Process HTTP/2 frames
        Http2FrameReader reader = connection.getFrameReader();
        while (input.hasRemaining()) {
            Http2Frame frame = reader.readFrame(input);
            // null means the rest of the input is an incomplete frame. It is saved below for the
            // next call.
            if (frame == null) {
                break;
            }
            // The state is captured before each frame, so processUpgradeStream() runs only on the
            // single frame that moves the connection from AWAITING_SETTINGS to OPEN.
            Http2Connection.State wasState = connection.getState();
            List<Http2Frame> responses = connection.processFrame(frame);
            for (Http2Frame response : responses) {
                byte[] responseData = response.encode();
                outputStream.write(responseData, 0, responseData.length);
            }
            // Process upgrade stream after SETTINGS exchange completes
            // Check state transition from AWAITING_SETTINGS to OPEN when SETTINGS is received
            if (wasState == Http2Connection.State.AWAITING_SETTINGS &&
                connection.getState() == Http2Connection.State.OPEN) {
                processUpgradeStream();
            }
        }

        // Save remaining data
        if (input.hasRemaining()) {
            accumulationBuffer = ByteBuffer.allocate(input.remaining());
            accumulationBuffer.put(input);
            accumulationBuffer.flip();
        }

        // Write any pending responses
        writePendingResponses(outputStream);

        // An empty result is returned as null, not as a zero-length array.
        byte[] result = outputStream.toByteArray();
        return result.length > 0 ? result : null;
    }

    @Override
    public void onRequest(Http2Stream stream) {
        // Convert to HttpRequest and handle
        HttpRequest request = streamToRequest(stream);

        HttpResponse response;
        try {
            // Any exception from the application handler becomes a 500 response instead of failing
            // the connection.
            response = handler.apply(request);
        } catch (Exception e) {
            response = HttpResponse.serverError();
        }
        queueResponse(stream.getStreamId(), response);
    }

    @Override
    public boolean onHeadersComplete(Http2Stream stream) {
        // false means no handler was started here. Without an executor the request is dispatched
        // through onRequest().
        if (!streamingMode || handlerExecutor == null) {
            return false;
        }

        // Mark this stream for streaming mode so its body is exposed as an InputStream
        stream.setStreamingMode(true);

        // In streaming mode, start the handler in a background thread
        int streamId = stream.getStreamId();

        // Use CompletableFuture with callback to trigger write when handler completes
        CompletableFuture<HttpResponse> future = CompletableFuture.supplyAsync(() -> {
            // Runs on a handler thread. The body InputStream can still be filling while the
            // handler reads it.
            HttpRequest request = streamToRequest(stream);
            try {
                return handler.apply(request);
            } catch (Exception e) {
                return HttpResponse.serverError();
            }
        }, handlerExecutor).whenComplete((response, ex) -> {
            // Trigger write when handler completes
            if (handlerCompletionCallback != null) {
                // The callback only signals that a write is due. The response itself is queued by
                // checkCompletedStreamingHandlers().
                handlerCompletionCallback.run();
            }
        });

        // The map entry is what keeps hasPendingWrite() true until the result is collected.
        streamingHandlers.put(streamId, future);
        return true;
    }

    @Override
    public void onBodyComplete(Http2Stream stream) {
        // Nothing to do: the handler is started from onHeadersComplete() or onRequest()
    }

    public void checkCompletedStreamingHandlers() {
        // Check for completed streaming handlers and queue their responses
        var iter = streamingHandlers.entrySet().iterator();
        while (iter.hasNext()) {
            var entry = iter.next();
            int streamId = entry.getKey();
            Future<HttpResponse> future = entry.getValue();

            // Unfinished handlers stay in the map. A failed future is answered with a 500.
            if (future.isDone()) {
                iter.remove();
                try {
                    HttpResponse response = future.get();
                    queueResponse(streamId, response);
                } catch (Exception e) {
                    queueResponse(streamId, HttpResponse.serverError());
                }
            }
        }
    }

    /**
     * Manually queue an upgrade response for writing.
     * The upgrade stream uses stream ID 1.
     */
    public void queueUpgradeResponse(HttpResponse response) {
        // An h2c upgrade request always becomes stream 1.
        queueResponse(1, response);
    }

    /** A response to HEAD gets its headers, content-length included, and no body (RFC 9113 section 8.1). */
    private void queueResponse(int streamId, HttpResponse response) {
        // HEAD responses keep their headers, content-length included, but never a body.
        boolean head = "HEAD".equals(connection.getStream(streamId).getMethod());
        List<String[]> responseHeaders = new ArrayList<>();
        responseHeaders.add(new String[] { ":status", String.valueOf(response.getStatus()) });

        Map<String, String> respHeaders = response.getHeaders();
        for (String[] header : response.getHeaderLines()) {
            String name = header[0].toLowerCase();
            // Connection-specific response headers are dropped because HTTP/2 forbids them.
            if (!name.equals("connection") && !name.equals("transfer-encoding") && !name.equals("keep-alive")) {
                responseHeaders.add(new String[] { name, header[1] });
            }
        }

        if (response.isStreaming()) {
            InputStream bodyStream = response.getBodyStream();
            if (bodyStream != null) {
                long contentLength = response.getContentLength();
                // content-length is only added when the length is known (0 or more) and the
                // handler did not already set it.
                if (contentLength >= 0 && respHeaders.keySet().stream().noneMatch(k -> k.equalsIgnoreCase("content-length"))) {
                    responseHeaders.add(new String[] { "content-length", String.valueOf(contentLength) });
                }
                if (head) {
                    try {
                        // For HEAD the stream is closed unread. The code then falls through to the
                        // buffered path, so HEADERS are still sent.
                        bodyStream.close();
                    } catch (Exception ignored) {}
                } else {
                    // Chunks are sized to the peer's max frame size, so each one fits in one DATA
                    // frame.
                    int bufferSize = connection.getRemoteSettings().getMaxFrameSize();
                    synchronized (pendingStreamingResponses) {
                        pendingStreamingResponses.add(new StreamingResponse(streamId, responseHeaders, bodyStream, bufferSize));
                    }
                    return;
                }
            }
        }

        byte[] body = response.getBodyBytes();
        if (body != null && body.length > 0) {
            boolean hasContentLength = respHeaders.keySet().stream()
                .anyMatch(k -> k.equalsIgnoreCase("content-length"));
            if (!hasContentLength) {
                responseHeaders.add(new String[] { "content-length", String.valueOf(body.length) });
            }
        }

        synchronized (pendingResponses) {
            // Buffered responses keep content-length even for HEAD. Only the body is dropped.
            pendingResponses.add(new PendingResponse(streamId, responseHeaders, head ? null : body));
        }
    }

    public boolean hasPendingStreamingHandlers() {
        return !streamingHandlers.isEmpty();
    }

    public boolean hasPendingResponses() {
        synchronized (pendingResponses) {
            if (!pendingResponses.isEmpty()) return true;
        }
        synchronized (pendingStreamingResponses) {
            if (!pendingStreamingResponses.isEmpty()) return true;
        }
        // Also check active streaming responses (waiting for window or more data to stream)
        return !activeStreamingResponses.isEmpty();
    }

    public boolean hasAccumulatedData() {
        return accumulationBuffer != null && accumulationBuffer.hasRemaining();
    }

    private void writePendingResponses(ByteArrayOutputStream outputStream) {
        synchronized (pendingResponses) {
            for (PendingResponse pr : pendingResponses) {
                try {
                    // A null or empty body ends the stream on the HEADERS frame itself.
                    boolean hasBody = pr.body != null && pr.body.length > 0;
                    ByteBuffer headerBuffer = ByteBuffer.allocate(16384);
                    connection.writeResponseHeaders(headerBuffer, pr.streamId, pr.headers, !hasBody);
                    headerBuffer.flip();
                    outputStream.write(headerBuffer.array(), 0, headerBuffer.limit());

                    if (hasBody) {
                        writeDataFrames(outputStream, pr.streamId, pr.body, true);
                    }
                } catch (Http2FrameReader.Http2Exception e) {
                    // A failure fails only this stream with RST_STREAM. The other queued responses
                    // are still written.
                    writeRstStreamToOutput(outputStream, pr.streamId, e.getErrorCode());
                }
            }
            // Cleared only after all entries have been written or reset, while the lock is held,
            // so nothing queued meanwhile is lost.
            pendingResponses.clear();
        }

        // HTTP/2 streaming: send headers and the first chunk, queue the rest for continueStreaming()
        synchronized (pendingStreamingResponses) {
            while (!pendingStreamingResponses.isEmpty()) {
                StreamingResponse sr = pendingStreamingResponses.remove(0);
                log.trace("H2 streaming: starting stream " + sr.streamId + ", buffer size=" + sr.buffer.length);
                try {
                    // Send HEADERS immediately
                    ByteBuffer headerBuffer = ByteBuffer.allocate(16384);
                    connection.writeResponseHeaders(headerBuffer, sr.streamId, sr.headers, false);
                    headerBuffer.flip();
                    outputStream.write(headerBuffer.array(), 0, headerBuffer.limit());
                    sr.headersSent = true;
                    log.trace("H2 streaming: headers sent for stream " + sr.streamId);

                    // Read first chunk to check if we need to wait for window
                    sr.currentRead = sr.stream.read(sr.buffer);
                    log.trace("H2 streaming: first read=" + sr.currentRead);
                    // A first read of 0 or less is treated as an empty body.
                    if (sr.currentRead <= 0) {
                        // Empty body - send END_STREAM immediately
                        ByteBuffer dataBuffer = ByteBuffer.allocate(9);
                        connection.writeResponseData(dataBuffer, sr.streamId, new byte[0], true);
                        dataBuffer.flip();
                        outputStream.write(dataBuffer.array(), 0, dataBuffer.limit());
                        sr.close();
                    } else {
                        // Read next chunk to determine if current is last
                        int nextRead = sr.stream.read(sr.nextBuffer);
                        // Reading ahead lets the current chunk carry END_STREAM. Example: 40000
                        // bytes with a 16384 frame size reads 16384, 16384, 7232 and then -1, so
                        // the third frame ends the stream.
                        sr.isLast = nextRead <= 0;

                        // Check if we can send immediately
                        byte[] chunk = (sr.currentRead == sr.buffer.length) ? sr.buffer : Arrays.copyOf(sr.buffer, sr.currentRead);
                        int available = connection.getAvailableSendWindow(sr.streamId);
                        log.trace("H2 streaming: chunk.length=" + chunk.length + ", available window=" + available);
                        // A chunk is sent now only if the whole of it fits the send window.
                        // Otherwise all of it is held as pendingData.
                        if (available >= chunk.length) {
                            // Send immediately
                            ByteBuffer dataBuffer = ByteBuffer.allocate(chunk.length + 9);
                            connection.writeResponseData(dataBuffer, sr.streamId, chunk, sr.isLast);
                            dataBuffer.flip();
                            outputStream.write(dataBuffer.array(), 0, dataBuffer.limit());
                            log.trace("H2 streaming: DATA frame written, " + dataBuffer.limit() + " bytes, isLast=" + sr.isLast);

                            if (sr.isLast) {
                                sr.close();
                                log.trace("H2 streaming: stream " + sr.streamId + " complete");
                            } else {
                                // Swap buffers and queue for more
                                byte[] temp = sr.buffer;
                                sr.buffer = sr.nextBuffer;
                                sr.nextBuffer = temp;
                                sr.currentRead = nextRead;
                                activeStreamingResponses.put(sr.streamId, sr);
                                log.trace("H2 streaming: stream " + sr.streamId + " added to active, currentRead=" + sr.currentRead);
                            }
                        } else {
                            // Need to wait for window - store pending chunk
                            sr.pendingData = chunk;
                            sr.waitingForWindow = true;
                            // Swap buffers and queue for continueStreaming
                            byte[] temp = sr.buffer;
                            sr.buffer = sr.nextBuffer;
                            sr.nextBuffer = temp;
                            sr.currentRead = nextRead;
                            activeStreamingResponses.put(sr.streamId, sr);
                        }
                    }
                } catch (Exception e) {
                    log.error("HTTP/2 streaming error: " + e.getMessage(), e);
                    writeRstStreamToOutput(outputStream, sr.streamId, 2); // INTERNAL_ERROR
                    sr.close();
                }
            }
        }
    }

    @Override
    public boolean hasPendingStreaming() {
        return !activeStreamingResponses.isEmpty();
    }

    public boolean isWaitingForWindow() {
        for (StreamingResponse sr : activeStreamingResponses.values()) {
            if (sr.waitingForWindow) {
                return true;
            }
        }
        return false;
    }

    @Override
    public byte[] continueStreaming() {
        if (activeStreamingResponses.isEmpty()) {
            return null;
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(64 * 1024);
        List<Integer> completedStreams = new ArrayList<>();

        // Each stream sends at most its pending data plus one new chunk per call. Completed
        // streams are removed after the loop.
        for (StreamingResponse sr : activeStreamingResponses.values()) {
            try {
                // Check available window
                int available = connection.getAvailableSendWindow(sr.streamId);

                // If we have pending data waiting for window
                if (sr.pendingData != null) {
                    // No window yet, skip this stream
                    if (available <= 0) {
                        // The stream stays in the active map and hasPendingResponses() keeps
                        // reporting it.
                        continue;
                    }
                    // Send the pending data, as much of it as the window takes
                    ByteBuffer dataBuffer = ByteBuffer.allocate(sr.pendingData.length + 9);
                    // writeResponseData returns how many bytes the window took, which can be fewer
                    // than offered.
                    int sent = connection.writeResponseData(dataBuffer, sr.streamId, sr.pendingData, sr.isLast);
                    dataBuffer.flip();
                    outputStream.write(dataBuffer.array(), 0, dataBuffer.limit());
                    // The unsent tail is kept as a fresh copy. The stream is revisited on a later
                    // call.
                    if (sent < sr.pendingData.length) {
                        sr.pendingData = Arrays.copyOfRange(sr.pendingData, sent, sr.pendingData.length);
                        continue;
                    }
                    // pendingData must be fully sent before the read below. When the chunk filled
                    // the whole buffer, pendingData and nextBuffer are the same array, and the
                    // read would overwrite it.
                    sr.pendingData = null;
                    sr.waitingForWindow = false;

                    // When this was the final chunk, END_STREAM went out with it and no further
                    // read is made.
                    if (sr.isLast) {
                        sr.close();
                        completedStreams.add(sr.streamId);
                        continue;
                    }
                }
                // Still waiting for window, skip this stream
                if (sr.waitingForWindow) {
                    continue;
                }

                // Read next chunk
                int nextRead = sr.stream.read(sr.nextBuffer);
                sr.isLast = nextRead <= 0;

                // Short reads are trimmed so only real bytes are sent.
                byte[] chunk = (sr.currentRead == sr.buffer.length) ? sr.buffer : Arrays.copyOf(sr.buffer, sr.currentRead);

                available = connection.getAvailableSendWindow(sr.streamId);
                // A window that only partly fits the chunk sends nothing now, and the whole chunk
                // becomes pendingData.
                if (available >= chunk.length) {
                    // Send immediately
                    ByteBuffer dataBuffer = ByteBuffer.allocate(chunk.length + 9);
                    connection.writeResponseData(dataBuffer, sr.streamId, chunk, sr.isLast);
                    dataBuffer.flip();
                    outputStream.write(dataBuffer.array(), 0, dataBuffer.limit());

                    if (sr.isLast) {
                        sr.close();
                        completedStreams.add(sr.streamId);
                    } else {
                        // Swap buffers
                        byte[] temp = sr.buffer;
                        sr.buffer = sr.nextBuffer;
                        sr.nextBuffer = temp;
                        sr.currentRead = nextRead;
                    }
                } else {
                    // Need to wait for window - store pending chunk
                    sr.pendingData = chunk;
                    sr.waitingForWindow = true;
                    // Swap buffers for next read
                    byte[] temp = sr.buffer;
                    sr.buffer = sr.nextBuffer;
                    sr.nextBuffer = temp;
                    sr.currentRead = nextRead;
                }
            } catch (Exception e) {
                log.error("HTTP/2 streaming error on stream " + sr.streamId + ": " + e.getMessage(), e);
                sr.close();
                completedStreams.add(sr.streamId);
                writeRstStreamToOutput(outputStream, sr.streamId, 2); // INTERNAL_ERROR
            }
        }

        // Removal happens after iterating, so streams are not taken out of the map mid-loop.
        for (Integer streamId : completedStreams) {
            activeStreamingResponses.remove(streamId);
        }

        byte[] result = outputStream.toByteArray();
        return result.length > 0 ? result : null;
    }

    private void startStreamingResponse(ByteArrayOutputStream outputStream, StreamingResponse sr) {
        try {
            // Send HEADERS immediately
            ByteBuffer headerBuffer = ByteBuffer.allocate(16384);
            connection.writeResponseHeaders(headerBuffer, sr.streamId, sr.headers, false);
            headerBuffer.flip();
            outputStream.write(headerBuffer.array(), 0, headerBuffer.limit());
            sr.headersSent = true;

            // Read first chunk
            sr.currentRead = sr.stream.read(sr.buffer);
            if (sr.currentRead <= 0) {
                // Empty body - send END_STREAM immediately
                ByteBuffer dataBuffer = ByteBuffer.allocate(9);
                connection.writeResponseData(dataBuffer, sr.streamId, new byte[0], true);
                dataBuffer.flip();
                outputStream.write(dataBuffer.array(), 0, dataBuffer.limit());
                sr.close();
            } else {
                // Read next chunk to determine if current is last
                int nextRead = sr.stream.read(sr.nextBuffer);
                sr.isLast = nextRead <= 0;

                // Swap buffers: nextBuffer becomes current for writing
                byte[] temp = sr.buffer;
                sr.buffer = sr.nextBuffer;
                sr.nextBuffer = temp;
                sr.currentRead = nextRead;

                // Re-add to active responses for continued streaming
                activeStreamingResponses.put(sr.streamId, sr);
            }
        } catch (Exception e) {
            log.error("HTTP/2 streaming error: " + e.getMessage(), e);
            writeRstStreamToOutput(outputStream, sr.streamId, 2); // INTERNAL_ERROR
            sr.close();
        }
    }

    @Override
    public void onWindowAvailable(int streamId) {
        // Clearing the flag is all that happens here. The data is sent on the next
        // continueStreaming() call.
        StreamingResponse sr = activeStreamingResponses.get(streamId);
        if (sr != null && sr.waitingForWindow) {
            sr.waitingForWindow = false;
            log.trace("Window available for stream " + streamId + ", cleared waitingForWindow flag");
        }
    }

    public boolean hasStreamingWaitingForWindow() {
        for (StreamingResponse sr : activeStreamingResponses.values()) {
            if (sr.waitingForWindow) {
                return true;
            }
        }
        return false;
    }

    private void writeRstStreamToOutput(ByteArrayOutputStream outputStream, int streamId, int errorCode) {
        // 32 bytes holds the 13-byte RST_STREAM frame.
        ByteBuffer rstBuffer = ByteBuffer.allocate(32);
        connection.writeRstStream(rstBuffer, streamId, errorCode);
        rstBuffer.flip();
        outputStream.write(rstBuffer.array(), 0, rstBuffer.limit());
    }

    /**
     * Splits a buffered body into DATA frames no larger than the peer's max frame size. Example:
     * 40000 bytes with 16384 gives 16384, 16384 and 7232.
     */
    private void writeDataFrames(ByteArrayOutputStream outputStream, int streamId, byte[] body, boolean endStream)
            throws Http2FrameReader.Http2Exception {
        // Write data respecting max frame size
        int maxFrameSize = connection.getRemoteSettings().getMaxFrameSize();
        int offset = 0;

        while (offset < body.length) {
            int chunkSize = Math.min(maxFrameSize, body.length - offset);
            // Only the last piece may carry END_STREAM, and only when endStream is true.
            boolean isLast = (offset + chunkSize >= body.length);

            // Avoid unnecessary copy when data fits in one chunk
            byte[] chunk;
            // A body that fits in one frame is passed as is. Otherwise each piece is copied.
            if (offset == 0 && chunkSize == body.length) {
                chunk = body;  // Just pass the array directly
            } else {
                chunk = new byte[chunkSize];
                System.arraycopy(body, offset, chunk, 0, chunkSize);
            }

            ByteBuffer dataBuffer = ByteBuffer.allocate(chunkSize + 9);
            int sent = connection.writeResponseData(dataBuffer, streamId, chunk, isLast && endStream);
            dataBuffer.flip();
            outputStream.write(dataBuffer.array(), 0, dataBuffer.limit());

            // offset advances by what the window took, not by chunkSize.
            offset += sent;
            if (sent < chunkSize) {
                // Send window used up: continueStreaming() sends the rest as WINDOW_UPDATEs arrive
                ByteArrayInputStream rest = new ByteArrayInputStream(body, offset, body.length - offset);
                // The tail is read from the same body array without copying. headers is null
                // because HEADERS were already written.
                StreamingResponse sr = new StreamingResponse(streamId, null, rest, maxFrameSize);
                // Loads the first remaining piece into buffer, as continueStreaming() expects
                // before it reads ahead.
                sr.currentRead = rest.read(sr.buffer, 0, maxFrameSize);
                activeStreamingResponses.put(streamId, sr);
                return;
            }
        }
    }

    private HttpRequest streamToRequest(Http2Stream stream) {
        HttpRequest request = new HttpRequest();

        String method = null;
        String path = null;
        String scheme = null;
        String authority = null;
        Map<String, String> headers = new HashMap<>();

        // Pseudo-headers other than the four known ones are ignored.
        for (String[] header : stream.getRequestHeaders()) {
            String name = header[0];
            String value = header[1];

            if (name.startsWith(":")) {
                switch (name) {
                    case ":method" -> method = value;
                    case ":path" -> path = value;
                    case ":scheme" -> scheme = value;
                    case ":authority" -> authority = value;
                }
            } else {
                // A repeated header name keeps only its last value.
                headers.put(name, value);
            }
        }

        if (method != null) {
            request.setMethod(method);
        }
        if (path != null) {
            // Split path and query string
            int queryIdx = path.indexOf('?');
            // The path is split at the first '?'. Everything after it becomes the query string.
            if (queryIdx >= 0) {
                request.setPath(path.substring(0, queryIdx));
                request.setQueryString(path.substring(queryIdx + 1));
            } else {
                request.setPath(path);
            }
        }
        for (var entry : headers.entrySet()) {
            request.addHeader(entry.getKey(), entry.getValue());
        }
        // :authority wins over a host header and is also added as host.
        if (authority != null) {
            request.setServerName(authority);
            // Also add as Host header
            request.addHeader("host", authority);
        } else if (headers.containsKey("host")) {
            // Set serverName from Host header if no :authority pseudo-header
            request.setServerName(headers.get("host"));
        }

        // A request counts as secure when the connection is TLS or the client sent scheme https.
        request.setSecure(secure || "https".equals(scheme));
        request.setServerPort(serverPort);

        // Add body - use streaming InputStream in streaming mode, byte[] otherwise
        if (stream.isStreamingMode()) {
            var bodyStream = stream.getStreamingBodyInputStream();
            if (bodyStream != null) {
                request.setBodyStream(bodyStream);
            }
        } else {
            byte[] requestBody = stream.getRequestBody();
            if (requestBody != null && requestBody.length > 0) {
                request.setBody(new ByteArrayInputStream(requestBody));
            }
        }

        // Set protocol version
        request.setProtocol("HTTP/2.0");

        return request;
    }

    @Override
    public boolean isOpen() {
        return connection.isOpen();
    }

    public boolean isClosed() {
        return connection.getState() == Http2Connection.State.GOAWAY_SENT
            || connection.getState() == Http2Connection.State.CLOSED;
    }

    @Override
    public byte[] close() {
        if (handlerExecutor != null) {
            handlerExecutor.shutdown();
            try {
                // Handlers get up to 5 seconds to finish before they are interrupted.
                if (!handlerExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                    handlerExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                handlerExecutor.shutdownNow();
            }
        }

        // Close the body streams of responses not sent in full, those of handlers finished by now included
        checkCompletedStreamingHandlers();
        synchronized (pendingStreamingResponses) {
            pendingStreamingResponses.forEach(StreamingResponse::close);
        }
        activeStreamingResponses.values().forEach(StreamingResponse::close);

        // Return GOAWAY frame for graceful shutdown
        ByteBuffer buffer = ByteBuffer.allocate(128);
        // GOAWAY with last stream id 0 and no debug data.
        connection.writeGoaway(buffer, 0, null);
        buffer.flip();
        byte[] result = new byte[buffer.remaining()];
        buffer.get(result);
        return result;
    }

    // ProtocolHandler interface implementation
    @Override
    public byte[] processData(byte[] data, int offset, int length) {
        try {
            byte[] actualData;
            // The caller's array is reused when the slice covers all of it. Otherwise it is
            // copied.
            if (offset == 0 && length == data.length) {
                actualData = data;
            } else {
                actualData = new byte[length];
                System.arraycopy(data, offset, actualData, 0, length);
            }
            return processData(actualData);
        } catch (Http2FrameReader.Http2Exception e) {
            // A protocol error closes the handler and returns the GOAWAY bytes as the reply.
            return close();
        }
    }

    @Override
    public boolean hasPendingWrite() {
        return hasPendingResponses() || hasPendingStreamingHandlers();
    }

    @Override
    public byte[] getPendingWrite() {
        // Queues the results of finished handlers so the next processData or continueStreaming
        // call writes them. Nothing is returned here.
        checkCompletedStreamingHandlers();
        // The actual output is written during processData via writePendingResponses
        return null;
    }

    @Override
    public boolean isKeepAlive() {
        return true; // HTTP/2 connections are persistent
    }

    @Override
    public String getProtocol() {
        return "HTTP/2";
    }

    @Override
    public void setCompletionCallback(Runnable callback) {
        setHandlerCompletionCallback(callback);
    }

    /**
     * Send a PING frame to check if connection is still alive.
     */
    public byte[] ping() {
        ByteBuffer buffer = ByteBuffer.allocate(32);
        byte[] opaqueData = new byte[8];
        long timestamp = System.currentTimeMillis();
        long nanos = System.nanoTime();
        for (int i = 0; i < 8; i++) {
            // The 8 opaque bytes are nanoTime, least significant byte first. The peer echoes them
            // back in its PING ACK.
            opaqueData[i] = (byte) (nanos >> (i * 8));
        }
        connection.getFrameWriter().writePing(buffer, opaqueData);
        buffer.flip();
        byte[] result = new byte[buffer.remaining()];
        buffer.get(result);
        return result;
    }
}
