package zeph.http2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import zeph.http.StreamingBodyInputStream;

/**
 * Represents an HTTP/2 stream
 * 
 * Reference: RFC 7540 Section 5 - Streams and Multiplexing
 */
public class Http2Stream {

    /**
     * Stream states per RFC 7540 Section 5.1
     */
    public enum State {
        IDLE,
        RESERVED_LOCAL,
        RESERVED_REMOTE,
        OPEN,
        HALF_CLOSED_LOCAL,
        HALF_CLOSED_REMOTE,
        CLOSED
    }

    private final int streamId;
    private State state;
    /**
     * Both windows start at the initial window size and change only through the update and consume
     * methods. Nothing bounds them, so they may go negative, and addAndGet wraps past
     * Integer.MAX_VALUE.
     */
    private final AtomicInteger sendWindow = new AtomicInteger();
    private final AtomicInteger recvWindow = new AtomicInteger();
    /**
     * Counts bytes consumed since the last WINDOW_UPDATE. It is kept apart from recvWindow so
     * updates can be batched against a threshold without touching the real window.
     */
    private final AtomicInteger consumedRecvWindow = new AtomicInteger(0);

    // Request data
    private List<String[]> requestHeaders;
    private ByteArrayOutputStream requestBody;
    private boolean requestComplete;

    // Streaming mode - feed the body to an input stream instead of buffering it
    private boolean streamingMode = false;
    /**
     * Created only by setStreamingMode, and kept even if streaming is later turned off.
     */
    private StreamingBodyInputStream streamingBody;

    // Response data
    private List<String[]> responseHeaders;
    private ByteArrayOutputStream responseBody;
    private boolean responseComplete;

    // Error code if stream was reset
    private int errorCode;

    /**
     * Create a new stream
     */
    public Http2Stream(int streamId, int initialWindowSize) {
        this.streamId = streamId;
        this.state = State.IDLE;
        this.sendWindow.set(initialWindowSize);
        this.recvWindow.set(initialWindowSize);
        this.requestHeaders = new ArrayList<>();
        this.requestBody = new ByteArrayOutputStream();
        this.responseHeaders = new ArrayList<>();
        this.responseBody = new ByteArrayOutputStream();
    }

    public int getStreamId() {
        return streamId;
    }

    public State getState() {
        return state;
    }

    public boolean isOpen() {
        return state == State.OPEN ||
               state == State.HALF_CLOSED_LOCAL ||
               state == State.HALF_CLOSED_REMOTE;
    }

    public boolean isClosed() {
        return state == State.CLOSED;
    }

    /**
     * Transition to state based on sending HEADERS frame
     */
    public void sendHeaders(boolean endStream) throws Http2FrameReader.Http2Exception {
        switch (state) {
            case IDLE:
                state = endStream ? State.HALF_CLOSED_LOCAL : State.OPEN;
                break;
            case RESERVED_LOCAL:
                // Sending HEADERS on a locally reserved stream starts that response; the peer
                // sends nothing on it, so the stream becomes half-closed remote at once.
                state = endStream ? State.CLOSED : State.HALF_CLOSED_REMOTE;
                break;
            case OPEN:
                if (endStream) state = State.HALF_CLOSED_LOCAL;
                break;
            case HALF_CLOSED_REMOTE:
                if (endStream) state = State.CLOSED;
                break;
            default:
                throw new Http2FrameReader.Http2Exception(
                    1, streamId,
                    "Cannot send HEADERS in state " + state);
        }
    }

    /**
     * Transition to state based on receiving HEADERS frame
     */
    public void recvHeaders(boolean endStream) throws Http2FrameReader.Http2Exception {
        switch (state) {
            case IDLE:
                state = endStream ? State.HALF_CLOSED_REMOTE : State.OPEN;
                break;
            case RESERVED_REMOTE:
                state = endStream ? State.CLOSED : State.HALF_CLOSED_LOCAL;
                break;
            case OPEN:
                // Trailers, which must end the stream
                if (!endStream) {
                    throw new Http2FrameReader.Http2Exception(
                        1, streamId,
                        "Cannot receive HEADERS without END_STREAM in state " + state);
                }
                state = State.HALF_CLOSED_REMOTE;
                break;
            case HALF_CLOSED_LOCAL:
                // Without END_STREAM, further headers leave the state unchanged.
                if (endStream) state = State.CLOSED;
                break;
            default:
                throw new Http2FrameReader.Http2Exception(
                    1, streamId,
                    "Cannot receive HEADERS in state " + state);
        }
    }

    /**
     * Transition to state based on sending DATA frame
     */
    public void sendData(boolean endStream) throws Http2FrameReader.Http2Exception {
        switch (state) {
            case OPEN:
                if (endStream) state = State.HALF_CLOSED_LOCAL;
                break;
            case HALF_CLOSED_REMOTE:
                if (endStream) state = State.CLOSED;
                break;
            default:
                throw new Http2FrameReader.Http2Exception(
                    1, streamId,
                    "Cannot send DATA in state " + state);
        }
    }

    /**
     * Transition to state based on receiving DATA frame
     */
    public void recvData(boolean endStream) throws Http2FrameReader.Http2Exception {
        switch (state) {
            case OPEN:
                if (endStream) state = State.HALF_CLOSED_REMOTE;
                break;
            case HALF_CLOSED_LOCAL:
                if (endStream) state = State.CLOSED;
                break;
            default:
                throw new Http2FrameReader.Http2Exception(
                    5, streamId,
                    "Cannot receive DATA in state " + state);
        }
    }

    /**
     * Reset the stream
     */
    public void reset(int errorCode) {
        // Allowed from any state, including CLOSED. A later call overwrites the earlier error
        // code, and getErrorCode stays 0 until reset is called.
        this.state = State.CLOSED;
        this.errorCode = errorCode;
    }

    // Flow control

    public int getSendWindow() {
        return sendWindow.get();
    }

    public int getRecvWindow() {
        return recvWindow.get();
    }

    public void updateSendWindow(int delta) {
        sendWindow.addAndGet(delta);
    }

    public void updateRecvWindow(int delta) {
        recvWindow.addAndGet(delta);
    }

    public void consumeSendWindow(int bytes) {
        sendWindow.addAndGet(-bytes);
    }

    public void consumeRecvWindow(int bytes) {
        recvWindow.addAndGet(-bytes);
    }

    /**
     * Accumulate consumed bytes for window update threshold checking.
     * Does NOT change the actual recvWindow - just tracks consumption.
     */
    public void addConsumedRecvWindow(int bytes) {
        consumedRecvWindow.addAndGet(bytes);
    }

    /**
     * Get the number of bytes consumed since last window update.
     */
    public int getConsumedRecvWindow() {
        return consumedRecvWindow.get();
    }

    /**
     * Reset the consumed bytes counter after sending a WINDOW_UPDATE.
     */
    public void resetConsumedRecvWindow() {
        consumedRecvWindow.set(0);
    }

    // Request handling

    public void addRequestHeader(String name, String value) {
        requestHeaders.add(new String[]{name, value});
    }

    public void addRequestHeaders(List<String[]> headers) {
        requestHeaders.addAll(headers);
    }

    public List<String[]> getRequestHeaders() {
        return requestHeaders;
    }

    public void appendRequestBody(byte[] data) {
        // Both checks are needed: after streaming is turned off the body object still exists, but
        // data goes to the in-memory buffer again.
        if (streamingMode && streamingBody != null) {
            streamingBody.feedData(data);
        } else {
            requestBody.writeBytes(data);
        }
    }

    public void appendRequestBody(byte[] data, int offset, int length) {
        if (streamingMode && streamingBody != null) {
            // feedData takes a whole array, so the slice is copied into an array of exactly length
            // bytes.
            byte[] chunk = new byte[length];
            System.arraycopy(data, offset, chunk, 0, length);
            streamingBody.feedData(chunk);
        } else {
            requestBody.write(data, offset, length);
        }
    }

    public byte[] getRequestBody() {
        // Returns a copy. Data that went to the streaming body never appears here.
        return requestBody.toByteArray();
    }

    /**
     * Enable or disable streaming mode for this stream.
     * When enabled, DATA frames are fed to a StreamingBodyInputStream
     * instead of being buffered in memory.
     */
    public void setStreamingMode(boolean streaming) {
        this.streamingMode = streaming;
        // Only the first enabling call creates the stream, so a later call keeps the first content
        // length.
        if (streaming && streamingBody == null) {
            this.streamingBody = new StreamingBodyInputStream(-1L);
        }
    }

    /**
     * Enable streaming mode with known content length.
     */
    public void setStreamingMode(boolean streaming, long contentLength) {
        this.streamingMode = streaming;
        if (streaming && streamingBody == null) {
            this.streamingBody = new StreamingBodyInputStream(contentLength);
        }
    }

    public boolean isStreamingMode() {
        return streamingMode;
    }

    /**
     * Get the streaming body input stream for this request.
     * Returns null if streaming mode was never enabled.
     */
    public InputStream getStreamingBodyInputStream() {
        // Non-null once streaming has been enabled, even if it was turned off again.
        return streamingBody;
    }

    /**
     * Mark the streaming body as complete (all DATA frames received).
     */
    public void markBodyComplete() {
        // Does nothing in buffered mode or before streaming was ever enabled.
        if (streamingMode && streamingBody != null) {
            streamingBody.complete();
        }
    }

    public void setRequestComplete(boolean complete) {
        this.requestComplete = complete;
    }

    public boolean isRequestComplete() {
        return requestComplete;
    }

    // Response handling

    public void addResponseHeader(String name, String value) {
        responseHeaders.add(new String[]{name, value});
    }

    public List<String[]> getResponseHeaders() {
        return responseHeaders;
    }

    public void appendResponseBody(byte[] data) {
        responseBody.writeBytes(data);
    }

    public byte[] getResponseBody() {
        return responseBody.toByteArray();
    }

    public void setResponseComplete(boolean complete) {
        this.responseComplete = complete;
    }

    public boolean isResponseComplete() {
        return responseComplete;
    }

    /**
     * Get the request method from pseudo-headers
     */
    public String getMethod() {
        // Returns the value of the first match, or null if absent; the other pseudo-header getters
        // follow the same rule.
        for (String[] h : requestHeaders) {
            if (":method".equals(h[0])) {
                return h[1];
            }
        }
        return null;
    }

    /**
     * Get the request path from pseudo-headers
     */
    public String getPath() {
        for (String[] h : requestHeaders) {
            if (":path".equals(h[0])) {
                return h[1];
            }
        }
        return null;
    }

    /**
     * Get the request scheme from pseudo-headers
     */
    public String getScheme() {
        for (String[] h : requestHeaders) {
            if (":scheme".equals(h[0])) {
                return h[1];
            }
        }
        return null;
    }

    /**
     * Get the request authority (host) from pseudo-headers
     */
    public String getAuthority() {
        for (String[] h : requestHeaders) {
            if (":authority".equals(h[0])) {
                return h[1];
            }
        }
        return null;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "Http2Stream{id=" + streamId + ", state=" + state + "}";
    }
}
