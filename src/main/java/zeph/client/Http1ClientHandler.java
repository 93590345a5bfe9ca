package zeph.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles HTTP/1.1 response parsing for the client.
 *
 * <p>This handler wraps HttpResponseParser and provides a clean interface
 * for the client connection manager to parse responses.
 */
public class Http1ClientHandler
{

    /**
     * Result of parsing operation.
     */
    public enum ParseResult {
        /** Need more data to complete parsing */
        NEED_MORE_DATA,
        /** Headers are complete, body parsing in progress (streaming mode) */
        HEADERS_COMPLETE,
        /** Response is complete (body fully read for non-streaming) */
        RESPONSE_COMPLETE,
        /** Parsing error occurred */
        ERROR
    }

    /**
     * Result holder for response parsing.
     */
    public static class ResponseResult {
        private final HttpClientResponse response;
        private final boolean            isRedirect;
        private final String             redirectLocation;
        private final boolean            keepAlive;

        /**
         * redirectLocation is null whenever isRedirect is false.
         */
        public ResponseResult(HttpClientResponse response, boolean isRedirect,
                String redirectLocation, boolean keepAlive)
        {
            this.response = response;
            this.isRedirect = isRedirect;
            this.redirectLocation = redirectLocation;
            this.keepAlive = keepAlive;
        }

        public HttpClientResponse getResponse()
        {
            return response;
        }

        public boolean isRedirect()
        {
            return isRedirect;
        }

        public String getRedirectLocation()
        {
            return redirectLocation;
        }

        public boolean isKeepAlive()
        {
            return keepAlive;
        }
    }

    private final HttpResponseParser parser;

    public Http1ClientHandler()
    {
        this.parser = new HttpResponseParser();
    }

    /**
     * Parse incoming data from the server.
     *
     * <p>This method feeds data to the parser and returns the result.
     * When NEED_MORE_DATA is returned, the caller should continue feeding data.
     * When RESPONSE_COMPLETE is returned, the caller can call {@link #buildResponse}
     * to build the final response object.
     *
     * <p>Note: For streaming mode, use {@link #getParser()} to access the parser
     * directly and call {@link HttpResponseParser#feedStreamData(byte[])} for body data.
     *
     * @param data the data buffer
     * @param offset start offset
     * @param length number of bytes
     * @return parse result
     */
    public ParseResult parse(byte[] data, int offset, int length)
    {
        // Maps each parser result one to one. Any value not listed falls through to ERROR.
        HttpResponseParser.Result result = parser.parse(data, offset, length);

        switch (result)
        {
            case COMPLETE:
                return ParseResult.RESPONSE_COMPLETE;
            case HEADERS_COMPLETE:
                return ParseResult.HEADERS_COMPLETE;
            case NEED_MORE_DATA:
                return ParseResult.NEED_MORE_DATA;
            case ERROR:
            default:
                return ParseResult.ERROR;
        }
    }

    /**
     * Feed streaming body data.
     *
     * <p>This is a convenience method for streaming mode that forwards data
     * to the underlying parser.
     *
     * @param data the data buffer
     * @param offset start offset
     * @param length number of bytes
     * @return parse result (NEED_MORE_DATA, RESPONSE_COMPLETE, or ERROR)
     */
    public ParseResult feedBodyData(byte[] data, int offset, int length)
    {
        // The parser's streaming feed yields only COMPLETE, NEED_MORE_DATA or ERROR, so
        // HEADERS_COMPLETE has no case here.
        HttpResponseParser.Result result = parser.feedStreamData(data, offset, length);
        switch (result)
        {
            case COMPLETE:
                return ParseResult.RESPONSE_COMPLETE;
            case NEED_MORE_DATA:
                return ParseResult.NEED_MORE_DATA;
            case ERROR:
            default:
                return ParseResult.ERROR;
        }
    }

    /**
     * Build the final response object from parsed data.
     *
     * @param opts client options for response construction
     * @return result containing the response and redirect info
     */
    public ResponseResult buildResponse(java.util.Map<String, Object> opts)
    {
        // Headers are copied into a new map so the response keeps them after reset() clears the
        // parser's map.
        HttpClientResponse response = new HttpClientResponse(
                parser.getStatusCode(),
                parser.getStatusMessage(),
                new HashMap<>(parser.getHeaders()),
                parser.getBody(),
                opts,
                parser.getHttpVersion());

        boolean isRedirect = parser.isRedirect();
        // Location is read only for the redirect statuses. It is null otherwise, even if a
        // Location header was sent.
        String redirectLocation = isRedirect ? parser.getRedirectLocation() : null;
        boolean keepAlive = parser.isKeepAlive();

        return new ResponseResult(response, isRedirect, redirectLocation, keepAlive);
    }

    public int getStatusCode()
    {
        return parser.getStatusCode();
    }

    public String getStatusMessage()
    {
        return parser.getStatusMessage();
    }

    public Map<String, String> getHeaders()
    {
        // Returns the parser's live map, which reset() clears. buildResponse hands out a copy
        // instead.
        return parser.getHeaders();
    }

    public String getHeader(String name)
    {
        return parser.getHeader(name);
    }

    public byte[] getBody()
    {
        // Null until a buffered body completes. A streamed body is never stored here.
        return parser.getBody();
    }

    public boolean isRedirect()
    {
        return parser.isRedirect();
    }

    public String getRedirectLocation()
    {
        return parser.getRedirectLocation();
    }

    public boolean isKeepAlive()
    {
        return parser.isKeepAlive();
    }

    public String getErrorMessage()
    {
        return parser.getErrorMessage();
    }

    /**
     * Reset the handler for reuse with keep-alive connections.
     */
    public void reset()
    {
        // Also turns streaming mode off and drops the body stream, so streaming must be enabled
        // again for each response.
        parser.reset();
    }

    /**
     * Get the underlying response parser for advanced usage.
     *
     * @return the response parser
     */
    public HttpResponseParser getParser()
    {
        return parser;
    }

    /**
     * Enable streaming mode for large response bodies.
     *
     * <p>In streaming mode, the body is not buffered in memory but streamed
     * directly via {@link #getBodyStream()} for constant memory usage.
     *
     * @param streaming true to enable streaming mode
     */
    public void setStreamingMode(boolean streaming)
    {
        // Takes effect only if set before the header block ends, because that is when the parser
        // chooses between streaming and buffering.
        parser.setStreamingMode(streaming);
    }

    /**
     * Check if streaming mode is enabled.
     *
     * @return true if streaming mode is enabled
     */
    public boolean isStreamingMode()
    {
        return parser.isStreamingMode();
    }

    /**
     * Check if currently parsing a streaming body.
     *
     * @return true if streaming the body
     */
    public boolean isStreamingBody()
    {
        return parser.isStreamingBody();
    }

    /**
     * Get the input stream for streaming body data.
     *
     * <p>Call this after parsing headers are complete (HEADERS_COMPLETE result).
     * The stream can be read asynchronously while feeding more data.
     *
     * @return the body input stream, or null if not in streaming mode
     */
    public InputStream getBodyStream()
    {
        // Null unless streaming mode was on when the headers ended and the response has a body. It
        // stays null for HEAD, 204, 304 and Content-Length 0.
        return parser.getBodyStream();
    }

    /**
     * Mark the streaming body as complete.
     *
     * <p>Call this when all streaming data has been fed to the parser.
     */
    public void markStreamComplete()
    {
        parser.markStreamComplete();
    }

    /**
     * Signal an error during streaming.
     *
     * @param e the error
     */
    public void markStreamError(IOException e)
    {
        parser.markStreamError(e);
    }

    /**
     * Build a response object for streaming mode.
     *
     * <p>Unlike {@link #buildResponse}, this method does not include the
     * buffered body but instead marks the response as streaming.
     *
     * @param opts client options
     * @return result containing the streaming response and redirect info
     */
    public ResponseResult buildStreamingResponse(java.util.Map<String, Object> opts)
    {
        // Passes the body stream where buildResponse passes the byte array. It is null when the
        // response had no body.
        HttpClientResponse response = new HttpClientResponse(
                parser.getStatusCode(),
                parser.getStatusMessage(),
                new HashMap<>(parser.getHeaders()),
                parser.getBodyStream(),
                opts,
                parser.getHttpVersion());

        boolean isRedirect = parser.isRedirect();
        // Same redirect and keep-alive rules as buildResponse.
        String redirectLocation = isRedirect ? parser.getRedirectLocation() : null;
        boolean keepAlive = parser.isKeepAlive();

        return new ResponseResult(response, isRedirect, redirectLocation, keepAlive);
    }

}
