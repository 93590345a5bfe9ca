package zeph.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.Function;

import zeph.logging.Logger;

/**
 * Stateful HTTP/1.1 handler for a single connection.
 * Handles parsing, keep-alive, and response generation.
 */
public class Http1Handler implements ProtocolHandler {

    private static final Logger log = new Logger(Http1Handler.class);

    // Maximum requests per connection before forcing close
    private static final int MAX_REQUESTS_PER_CONNECTION = 1000;

    private final HttpParser parser;

    private final Function<HttpRequest, HttpResponse> handler;

    private final int serverPort;

    private final boolean streamingMode;

    private boolean keepAlive = true;

    private boolean closed = false;

    private Runnable completionCallback;

    private int requestCount = 0;

    // Streaming state
    private InputStream streamingBody;

    private boolean useChunkedEncoding;

    private byte[] streamingBuffer;

    private static final int STREAMING_BUFFER_SIZE = 16 * 1024;

    /**
     * Pending response to send.
     */
    private HttpResponse pendingResponse;

    private byte[] pendingWrite;

    /**
     * The last response handled by the Http1Handler.
     */
    private HttpResponse lastResponse;

    /**
     * Get the number of requests handled in this connection.
     */
    public int getRequestCount() {
        return requestCount;
    }

    /**
     * Constructor without a body size limit.
     */
    public Http1Handler(Function<HttpRequest, HttpResponse> handler, int serverPort, boolean streamingMode) {
        // Passes -1 as the body size limit, which this constructor's description calls no limit.
        this(handler, serverPort, streamingMode, -1);
    }

    public Http1Handler(Function<HttpRequest, HttpResponse> handler, int serverPort, boolean streamingMode, long maxBodySize) {
        this.parser = new HttpParser();
        this.parser.setStreamingMode(streamingMode);
        this.parser.setMaxBodySize(maxBodySize);
        this.handler = handler;
        this.serverPort = serverPort;
        this.streamingMode = streamingMode;
    }

    /**
     * Leaves handler null and sets no body size limit. handleRequest(request) and processData
     * dereference handler, so with this constructor use handleRequest(request, externalHandler).
     */
    public Http1Handler(int serverPort, boolean streamingMode) {
        this.parser = new HttpParser();
        this.parser.setStreamingMode(streamingMode);
        this.handler = null;
        this.serverPort = serverPort;
        this.streamingMode = streamingMode;
    }

    /**
     * Result of parsing.
     */
    public enum ParseResult {
        NEED_MORE_DATA,
        HEADERS_COMPLETE,
        REQUEST_COMPLETE,
        UPGRADE_H2C,
        ERROR
    }

    /**
     * Parse data into the internal HttpRequest object.
     * Call getRequest() after REQUEST_COMPLETE to retrieve the parsed request.
     *
     * @param data   input buffer
     * @param offset start offset
     * @param length number of bytes
     * @return parse result
     */
    public ParseResult parse(byte[] data, int offset, int length) {
        HttpParser.Result result = parser.parse(data, offset, length);
        // UPGRADE_H2C is never returned here; callers check isH2cUpgradeRequest on the parsed
        // request. Any parser result not listed is treated as needing more data.
        switch (result) {
            case NEED_MORE_DATA:
                return ParseResult.NEED_MORE_DATA;
            case HEADERS_COMPLETE:
                return ParseResult.HEADERS_COMPLETE;
            case COMPLETE:
                return ParseResult.REQUEST_COMPLETE;
            case ERROR:
                return ParseResult.ERROR;
            default:
                return ParseResult.NEED_MORE_DATA;
        }
    }

    /**
     * Get the parsed request from the internal parser.
     * Only valid after parse() returns REQUEST_COMPLETE.
     *
     * @return the parsed HttpRequest
     */
    public HttpRequest getRequest() {
        HttpRequest request = parser.getRequest();
        // The port is set on every call, so the request always reports the port this handler was
        // created with.
        if (request != null) {
            request.setServerPort(serverPort);
        }
        return request;
    }

    /**
     * Check if request has h2c upgrade header.
     *
     * @param request the parsed request
     * @return true if upgrade to h2c is requested
     */
    public boolean isH2cUpgradeRequest(HttpRequest request) {
        String upgrade = request.getHeader("upgrade");
        String http2Settings = request.getHeader("http2-settings");
        String connection = request.getHeader("connection");

        // All three headers are required. Upgrade is matched case-insensitively, and Connection
        // only has to contain "upgrade", so "keep-alive, Upgrade" qualifies.
        return "h2c".equalsIgnoreCase(upgrade) &&
                http2Settings != null &&
                connection != null &&
                connection.toLowerCase().contains("upgrade");
    }

    /**
     * Handle a complete request and return response.
     *
     * @param request the parsed request
     * @return response to send
     */
    public HttpResponse handleRequest(HttpRequest request) {
        requestCount++;

        // Check keep-alive
        keepAlive = request.isKeepAlive();
        // The count is incremented first, so the 1000th request on a connection is answered with
        // Connection: close.
        if (requestCount >= MAX_REQUESTS_PER_CONNECTION) {
            // Force close after max requests
            keepAlive = false;
        }

        HttpResponse response;
        try {
            // Any exception from the handler becomes a 500 response, so the client still gets a
            // reply and the Connection header below is still set.
            response = handler.apply(request);
        } catch (Exception e) {
            log.error("Handler exception for " + request.getMethod() + " " + request.getUri(), e);
            response = HttpResponse.serverError();
        }

        // Set Connection header based on keep-alive
        if (keepAlive) {
            response.setHeader("Connection", "keep-alive");
        } else {
            response.setHeader("Connection", "close");
        }

        // Remember the last response
        this.lastResponse = response;

        return response;
    }

    /**
     * Handle a complete request using a handler function and return response.
     * Used where the handler is passed externally.
     *
     * @param request         the parsed request
     * @param externalHandler the handler to use for this request
     * @return response to send
     */
    public HttpResponse handleRequest(HttpRequest request, Function<HttpRequest, HttpResponse> externalHandler) {
        requestCount++;

        // Check keep-alive
        keepAlive = request.isKeepAlive();
        if (requestCount >= MAX_REQUESTS_PER_CONNECTION) {
            // Force close after max requests
            keepAlive = false;
        }

        HttpResponse response;
        try {
            response = externalHandler.apply(request);
        } catch (Exception e) {
            log.error("Handler exception for " + request.getMethod() + " " + request.getUri(), e);
            response = HttpResponse.serverError();
        }

        // Set Connection header based on keep-alive
        if (keepAlive) {
            response.setHeader("Connection", "keep-alive");
        } else {
            response.setHeader("Connection", "close");
        }

        // Remember the last response
        this.lastResponse = response;

        return response;
    }

    /**
     * Get the last response handled by this handler.
     */
    public HttpResponse getLastResponse() {
        return lastResponse;
    }

    /**
     * Start streaming response body.
     */
    public void startStreaming(HttpResponse response) {
        this.streamingBody = response.getBodyStream();
        // A negative content length means the size is unknown, so the body is sent with chunked
        // encoding.
        this.useChunkedEncoding = response.getContentLength() < 0;
        this.streamingBuffer = new byte[STREAMING_BUFFER_SIZE];
    }

    /**
     * Reset for next request (keep-alive).
     */
    public void reset() {
        parser.reset();
        pendingResponse = null;
        pendingWrite = null;
        lastResponse = null;
    }

    /**
     * Enable or disable streaming mode for large/chunked uploads.
     *
     * @param enabled true to enable streaming mode
     */
    public void setStreamingMode(boolean enabled) {
        parser.setStreamingMode(enabled);
    }

    // ==================== ProtocolHandler Interface Implementations ====================

    @Override
    public byte[] processData(byte[] data, int offset, int length) {
        ParseResult result = parse(data, offset, length);
        if (result == ParseResult.REQUEST_COMPLETE) {
            HttpRequest request = getRequest();
            HttpResponse response = handleRequest(request);
            // Clears parser state so the next request on a keep-alive connection starts fresh.
            reset();
            lastResponse = response;  // reset() clears it; the caller may still ask for it
            // Streaming responses send only their headers here. The body comes later from
            // continueStreaming.
            return response.isStreaming() ? response.encodeStreamingHeaders() : response.encode();
        }
        return null;  // Need more data
    }

    @Override
    public boolean hasPendingWrite() {
        return pendingWrite != null;
    }

    @Override
    public byte[] getPendingWrite() {
        // The pending bytes are handed out once, and a second call returns null.
        byte[] write = pendingWrite;
        pendingWrite = null;
        return write;
    }

    @Override
    public boolean hasPendingStreaming() {
        return streamingBody != null;
    }

    @Override
    public byte[] continueStreaming() {
        if (streamingBody == null) {
            return null;
        }

        try {
            // read returns -1 at end of stream, and 0 is also treated as the end.
            int n = streamingBody.read(streamingBuffer);
            if (n <= 0) {
                // End of stream
                streamingBody.close();
                streamingBody = null;

                // The zero-length chunk with an empty trailer ends a chunked body; without it the
                // client keeps waiting. Fixed-length bodies need no terminator.
                if (useChunkedEncoding) {
                    // Send final chunk (0-length)
                    return "0\r\n\r\n".getBytes();
                }
                return null;
            }

            if (useChunkedEncoding) {
                // Encode as chunk
                String header = Integer.toHexString(n) + "\r\n";
                byte[] headerBytes = header.getBytes();
                byte[] footer = "\r\n".getBytes();
                byte[] chunk = new byte[headerBytes.length + n + footer.length];
                System.arraycopy(headerBytes, 0, chunk, 0, headerBytes.length);
                System.arraycopy(streamingBuffer, 0, chunk, headerBytes.length, n);
                System.arraycopy(footer, 0, chunk, headerBytes.length + n, footer.length);
                return chunk;
            }

            // Copy data
            byte[] chunk = new byte[n];
            // Copied because streamingBuffer is reused on the next read.
            System.arraycopy(streamingBuffer, 0, chunk, 0, n);
            return chunk;
        } catch (Exception e) {
            // The body is cut short: no final chunk, and the connection must not be reused
            log.error("Response body stream failed", e);
            keepAlive = false;
            try {
                streamingBody.close();
            } catch (Exception ignored) {
            }
            streamingBody = null;
            return null;
        }
    }

    @Override
    public boolean isKeepAlive() {
        return keepAlive;
    }

    @Override
    public boolean isOpen() {
        return !closed;
    }

    @Override
    public String getProtocol() {
        return "HTTP/1.1";
    }

    @Override
    public byte[] close() {
        // Marked closed first. An upload still being received is failed with an IOException so a
        // reader of that body does not wait for bytes that will never arrive.
        closed = true;
        if (parser.getStreamingBody() != null && !parser.isComplete()) {
            parser.getStreamingBody().signalError(new IOException("Connection closed"));
        }
        if (streamingBody != null) {
            try {
                // Close errors are ignored because the stream is dropped either way.
                streamingBody.close();
            } catch (Exception ignored) {
            }
            streamingBody = null;
        }
        return null;
    }

    @Override
    public void setCompletionCallback(Runnable callback) {
        this.completionCallback = callback;
    }

    public HttpParser getParser() {
        return parser;
    }

    public boolean isStreamingMode() {
        return streamingMode;
    }
}
