package zeph.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import zeph.http.StreamingBodyInputStream;

/**
 * Streaming HTTP/1.1 response parser for the client.
 *
 * <p>This parser handles incremental parsing of HTTP responses from servers.
 *
 * <h3>State Machine</h3>
 * <pre>
 * STATUS_LINE -> HEADERS -> BODY -> COMPLETE
 *                  |           |
 *                  v           v
 *            (chunked) -> CHUNKED -> COMPLETE
 * </pre>
 */
public class HttpResponseParser
{

    // Parser states
    private static final int STATE_STATUS_LINE    = 0;
    /**
     * States 5 and 6 are entered only in streaming mode. From then on parse() returns
     * NEED_MORE_DATA and body bytes arrive through feedStreamData.
     */
    private static final int STATE_HEADERS        = 1;
    private static final int STATE_BODY           = 2;
    private static final int STATE_CHUNKED        = 3;
    private static final int STATE_COMPLETE       = 4;
    private static final int STATE_STREAMING_BODY = 5; // Streaming body mode
    private static final int STATE_STREAMING_CHUNKED = 6; // Streaming chunked mode
    private static final int STATE_ERROR          = -1;

    // Limits to prevent abuse
    private static final int MAX_STATUS_LINE      = 8192;
    /**
     * MAX_STATUS_LINE and MAX_HEADER_SIZE limit unconsumed bytes still lacking a CRLF, not the
     * whole header block. MAX_HEADERS counts lines across reads. MAX_BODY_SIZE applies only to
     * buffered Content-Length and chunked bodies.
     */
    private static final int MAX_HEADER_SIZE      = 8192;
    private static final int MAX_HEADERS          = 100;
    private static final int MAX_BODY_SIZE        = 100 * 1024 * 1024; // 100MB

    private int             state                 = STATE_STATUS_LINE;
    private String          httpVersion;
    private int             statusCode;
    private String          statusMessage;
    private Map<String,String> headers       = new HashMap<>();
    private int             headerCount      = 0; // header lines so far, over all reads
    private byte[]          body;
    /**
     * Unconsumed input always starts at index 0. compact() shifts leftover bytes down after each
     * consumed piece.
     */
    private byte[]          buffer           = new byte[MAX_STATUS_LINE];
    private int             bufferPos        = 0;
    /**
     * -1 means no Content-Length header was seen.
     */
    private int             contentLength    = -1;
    private int             bodyBytesRead    = 0;
    private byte[]          bodyBuffer;

    // Chunked encoding
    private boolean         chunked          = false;
    /**
     * -1 means a size line is expected next. A positive value is the data still owed in the
     * current chunk. 0 after data means the chunk's CRLF is still pending.
     */
    private int             currentChunkSize = -1;
    private ByteArrayOutputStream chunkedBody;
    
    // Streaming mode
    private boolean         streamingMode    = false;
    private StreamingBodyInputStream bodyStream;
    private long            streamContentLength = -1;
    private long            streamBytesRead = 0;
    private boolean         headRequest      = false; // HEAD: the response has no body

    private String          errorMessage;

    /**
     * Parse result.
     */
    public enum Result {
        NEED_MORE_DATA,
        HEADERS_COMPLETE,  // Headers parsed, body streaming in progress (for streaming mode)
        COMPLETE,         // Full response parsed (body fully read for non-streaming mode)
        ERROR
    }

    /**
     * Parse HTTP response data.
     *
     * @param data the data buffer
     * @param offset start offset
     * @param length number of bytes
     * @return parse result
     */
    public Result parse(byte[] data, int offset, int length)
    {
        // Append data to buffer
        ensureCapacity(bufferPos + length);
        // Everything is appended first, so a line split across reads is found once its CRLF
        // arrives.
        System.arraycopy(data, offset, buffer, bufferPos, length);
        bufferPos += length;

        // Try to advance through states
        while (true)
        {
            // Each case either returns or changes state and breaks. One call can therefore advance
            // through several states with the bytes already buffered.
            switch (state)
            {
                case STATE_STATUS_LINE:
                    {
                        Result r = parseStatusLine();
                        if (r != Result.COMPLETE)
                        {
                            return r;
                        }
                        state = STATE_HEADERS;
                        break;
                    }

                case STATE_HEADERS:
                    {
                        Result r = parseHeaders();
                        if (r != Result.COMPLETE)
                        {
                            return r;
                        }
                        // HEAD, 204 and 304 have no body, whatever the headers say. This check
                        // runs before Transfer-Encoding and Content-Length are read.
                        if (headRequest || statusCode == 204 || statusCode == 304)
                        {
                            body = new byte[0];
                            state = STATE_COMPLETE;
                            return Result.COMPLETE;
                        }
                        // Determine body handling strategy
                        String transferEncoding = headers.get("transfer-encoding");
                        // Substring match, so "gzip, chunked" also counts as chunked.
                        chunked = transferEncoding != null && transferEncoding.toLowerCase().contains("chunked");

                        String clHeader = headers.get("content-length");
                        if (clHeader != null)
                        {
                            try
                            {
                                // A value beyond Integer.MAX_VALUE, or one that is not numeric,
                                // fails to parse and is reported as an error.
                                contentLength = Integer.parseInt(clHeader.trim());
                            }
                            catch (NumberFormatException e)
                            {
                                errorMessage = "Invalid Content-Length";
                                state = STATE_ERROR;
                                return Result.ERROR;
                            }
                        }

                        // Handle streaming mode
                        if (streamingMode && (chunked || contentLength > 0 || contentLength == -1))
                        {
                            // Initialize streaming body
                            streamContentLength = contentLength;
                            // Content-Length 0 is excluded by the condition above. It falls to the
                            // buffered branch, completes with an empty body, and leaves the stream
                            // null.
                            bodyStream = new StreamingBodyInputStream(streamContentLength);
                            
                            if (chunked)
                            {
                                state = STATE_STREAMING_CHUNKED;
                            }
                            else if (contentLength > 0)
                            {
                                state = STATE_STREAMING_BODY;
                            }
                            else
                            {
                                // contentLength == -1, read until connection close
                                state = STATE_STREAMING_BODY;
                            }
                            
                            // Process any remaining buffered data as initial body content
                            if (bufferPos > 0)
                            {
                                // Bytes read past the header block are body bytes. bufferPos is
                                // zeroed first because the chunked feed appends to this same
                                // buffer, and the bytes would otherwise be counted twice.
                                byte[] initialData = Arrays.copyOf(buffer, bufferPos);
                                bufferPos = 0;
                                feedStreamData(initialData);
                            }
                            
                            // Return HEADERS_COMPLETE to signal headers are available
                            return Result.HEADERS_COMPLETE;
                        }

                        // Non-streaming mode: buffer entire body
                        if (chunked)
                        {
                            chunkedBody = new ByteArrayOutputStream();
                            state = STATE_CHUNKED;
                        }
                        else if (contentLength > 0)
                        {
                            // Checked before allocating, because the array is sized from the
                            // header value alone.
                            if (contentLength > MAX_BODY_SIZE)
                            {
                                errorMessage = "Response body too large";
                                state = STATE_ERROR;
                                return Result.ERROR;
                            }
                            bodyBuffer = new byte[contentLength];
                            state = STATE_BODY;
                        }
                        else
                        {
                            // No body (content-length: 0)
                            if (contentLength == 0)
                            {
                                body = new byte[0];
                                state = STATE_COMPLETE;
                                return Result.COMPLETE;
                            }
                            // Neither length nor chunking: the body is read until the connection closes
                            chunkedBody = new ByteArrayOutputStream();
                            // A close-delimited body reuses chunkedBody as its accumulator under
                            // STATE_BODY. parseBody tells the two cases apart by contentLength <
                            // 0.
                            state = STATE_BODY;
                        }
                        // Loops back, so body bytes already buffered are consumed in this same
                        // call.
                        break;
                    }

                case STATE_BODY:
                    {
                        Result r = parseBody();
                        if (r != Result.COMPLETE)
                        {
                            return r;
                        }
                        state = STATE_COMPLETE;
                        return Result.COMPLETE;
                    }

                case STATE_CHUNKED:
                    {
                        Result r = parseChunked();
                        if (r != Result.COMPLETE)
                        {
                            return r;
                        }
                        body = chunkedBody.toByteArray();
                        state = STATE_COMPLETE;
                        return Result.COMPLETE;
                    }

                case STATE_COMPLETE:
                    // Repeated calls keep returning COMPLETE. New input is appended to the buffer
                    // and kept until reset().
                    return Result.COMPLETE;

                case STATE_STREAMING_BODY:
                case STATE_STREAMING_CHUNKED:
                    // Streaming mode is handled by feedStreamData()
                    return Result.NEED_MORE_DATA;

                default:
                    break;
            }
        }
    }

    /**
     * Parse the status line: HTTP/1.1 200 OK
     */
    private Result parseStatusLine()
    {
        // The status line must start at buffer index 0; leading bytes are not skipped.
        int lineEnd = findCRLF(0);
        if (lineEnd < 0)
        {
            // Check if buffer is getting too large
            if (bufferPos > MAX_STATUS_LINE)
            {
                errorMessage = "Status line too long";
                state = STATE_ERROR;
                return Result.ERROR;
            }
            return Result.NEED_MORE_DATA;
        }

        String line = new String(buffer, 0, lineEnd, StandardCharsets.US_ASCII);

        // Parse: HTTP/1.1 200 OK
        int firstSpace = line.indexOf(' ');
        if (firstSpace < 0)
        {
            errorMessage = "Invalid status line";
            state = STATE_ERROR;
            return Result.ERROR;
        }

        httpVersion = line.substring(0, firstSpace);
        int secondSpace = line.indexOf(' ', firstSpace + 1);
        String statusCodeStr;
        // A line without a reason phrase, such as "HTTP/1.1 200", yields an empty message.
        if (secondSpace < 0)
        {
            statusCodeStr = line.substring(firstSpace + 1);
            statusMessage = "";
        }
        else
        {
            statusCodeStr = line.substring(firstSpace + 1, secondSpace);
            statusMessage = line.substring(secondSpace + 1);
        }

        try
        {
            statusCode = Integer.parseInt(statusCodeStr);
        }
        catch (NumberFormatException e)
        {
            errorMessage = "Invalid status code: " + statusCodeStr;
            state = STATE_ERROR;
            return Result.ERROR;
        }

        // Compact buffer
        compact(lineEnd + 2);
        return Result.COMPLETE;
    }

    /**
     * Parse headers until empty line.
     */
    private Result parseHeaders()
    {
        while (true)
        {
            int lineEnd = findCRLF(0);
            if (lineEnd < 0)
            {
                // Check if buffer is getting too large
                if (bufferPos > MAX_HEADER_SIZE)
                {
                    errorMessage = "Headers too large";
                    state = STATE_ERROR;
                    return Result.ERROR;
                }
                return Result.NEED_MORE_DATA;
            }

            // Empty line signals end of headers
            if (lineEnd == 0)
            {
                compact(2);
                return Result.COMPLETE;
            }

            String line = new String(buffer, 0, lineEnd, StandardCharsets.US_ASCII);
            int colonIdx = line.indexOf(':');
            if (colonIdx < 0)
            {
                errorMessage = "Invalid header line";
                state = STATE_ERROR;
                return Result.ERROR;
            }

            // Names are lower-cased, so every lookup uses lower-case keys. A repeated header keeps
            // only its last value.
            String name = line.substring(0, colonIdx).trim().toLowerCase();
            String value = line.substring(colonIdx + 1).trim();
            headers.put(name, value);

            // Counted after the put, so the line that exceeds the limit is already stored when the
            // error is raised.
            if (++headerCount > MAX_HEADERS)
            {
                errorMessage = "Too many headers";
                state = STATE_ERROR;
                return Result.ERROR;
            }

            compact(lineEnd + 2);
        }
    }

    /**
     * Parse body with Content-Length.
     */
    private Result parseBody()
    {
        if (contentLength < 0)
        {
            // Read until close: all that comes is body, ended by markStreamComplete
            chunkedBody.write(buffer, 0, bufferPos);
            // Consumes the whole buffer every time. This path never returns COMPLETE; only
            // markStreamComplete ends it.
            compact(bufferPos);
            return Result.NEED_MORE_DATA;
        }
        int remaining = contentLength - bodyBytesRead;
        int available = bufferPos;
        // Bytes beyond Content-Length stay in the buffer.
        int toCopy = Math.min(remaining, available);

        if (toCopy > 0)
        {
            System.arraycopy(buffer, 0, bodyBuffer, bodyBytesRead, toCopy);
            bodyBytesRead += toCopy;
            compact(toCopy);
        }

        if (bodyBytesRead >= contentLength)
        {
            body = bodyBuffer;
            return Result.COMPLETE;
        }
        return Result.NEED_MORE_DATA;
    }

    /**
     * Parse chunked body.
     */
    private Result parseChunked()
    {
        while (true)
        {
            // Need chunk size line
            if (currentChunkSize < 0)
            {
                int lineEnd = findCRLF(0);
                if (lineEnd < 0)
                {
                    return Result.NEED_MORE_DATA;
                }

                String sizeLine = new String(buffer, 0, lineEnd, StandardCharsets.US_ASCII);
                // Chunk extensions are separated by semicolon
                int semicolon = sizeLine.indexOf(';');
                if (semicolon >= 0)
                {
                    sizeLine = sizeLine.substring(0, semicolon);
                }

                try
                {
                    // Hexadecimal. Sizes above 7fffffff fail to parse and become errors.
                    currentChunkSize = Integer.parseInt(sizeLine.trim(), 16);
                }
                catch (NumberFormatException e)
                {
                    errorMessage = "Invalid chunk size: " + sizeLine;
                    state = STATE_ERROR;
                    return Result.ERROR;
                }

                // parseInt accepts a leading '-', so negative sizes are rejected here.
                if (currentChunkSize < 0)
                {
                    errorMessage = "Invalid chunk size: " + sizeLine;
                    state = STATE_ERROR;
                    return Result.ERROR;
                }
                // Summed as a long so that the addition cannot overflow.
                if ((long) chunkedBody.size() + currentChunkSize > MAX_BODY_SIZE)
                {
                    errorMessage = "Response body too large";
                    state = STATE_ERROR;
                    return Result.ERROR;
                }

                compact(lineEnd + 2);

                // Last chunk (size 0)
                if (currentChunkSize == 0)
                {
                    // Read optional trailer and final CRLF
                    if (bufferPos >= 2)
                    {
                        // Consumes two bytes only if at least two are already buffered. Otherwise
                        // it completes without waiting. Trailer fields are not parsed.
                        compact(2); // Final CRLF
                    }
                    return Result.COMPLETE;
                }
            }

            // Read chunk data
            int available = bufferPos;
            // Never reads past the end of the current chunk.
            int toRead = Math.min(currentChunkSize, available);
            if (toRead > 0)
            {
                chunkedBody.write(buffer, 0, toRead);
                currentChunkSize -= toRead;
                compact(toRead);
            }

            if (currentChunkSize == 0)
            {
                // Need trailing CRLF after chunk data
                if (bufferPos < 2)
                {
                    // Keeps currentChunkSize at 0, so the next call resumes by waiting for these
                    // two bytes.
                    return Result.NEED_MORE_DATA;
                }
                compact(2);
                currentChunkSize = -1;
            }
            else
            {
                return Result.NEED_MORE_DATA;
            }
        }
    }

    /**
     * Returns the index of the '\r' of the first CRLF at or after start, or -1. The bound keeps i
     * + 1 inside the buffered bytes.
     */
    private int findCRLF(int start)
    {
        for (int i = start; i < bufferPos - 1; i++)
        {
            if (buffer[i] == '\r' && buffer[i + 1] == '\n')
            {
                return i;
            }
        }
        return -1;
    }

    private void compact(int consumed)
    {
        // Validate consumed doesn't exceed bufferPos
        if (consumed <= 0 || consumed > bufferPos)
        {
            // Out-of-range values, including 0, are ignored silently.
            return;
        }
        
        // Moves the remaining bytes to index 0. This costs time in proportion to what is left.
        System.arraycopy(buffer, consumed, buffer, 0, bufferPos - consumed);
        bufferPos -= consumed;
    }

    private void ensureCapacity(int required)
    {
        if (required > buffer.length)
        {
            // Doubles, or jumps straight to required if that is larger. For example, 8192 with
            // 10000 required gives 16384. reset() does not shrink the buffer.
            int newSize = Math.max(buffer.length * 2, required);
            buffer = Arrays.copyOf(buffer, newSize);
        }
    }
    
    /**
     * Enable or disable streaming mode.
     * 
     * <p>In streaming mode, the response body is not fully buffered in memory.
     * Instead, body data is available through the InputStream from 
     * {@link #getBodyStream()}. This allows processing large responses
     * without buffering the entire body in memory.
     * 
     * @param streaming true to enable streaming mode
     */
    public void setStreamingMode(boolean streaming)
    {
        // Read only when the header block ends.
        this.streamingMode = streaming;
    }
    
    /**
     * Check if streaming mode is enabled.
     * 
     * @return true if streaming mode is enabled
     */
    public boolean isStreamingMode()
    {
        return streamingMode;
    }

    /**
     * Tell the parser the request was HEAD, so the response carries no body.
     *
     * @param head true for a HEAD request
     */
    public void setHeadRequest(boolean head)
    {
        this.headRequest = head;
    }
    
    /**
     * Get the body input stream for streaming mode.
     * 
     * <p>This should be called after parsing headers are complete (via 
     * {@link #parse} returning HEADERS_COMPLETE or after reading headers).
     * 
     * @return the streaming body input stream, or null if not in streaming mode
     */
    public InputStream getBodyStream()
    {
        return bodyStream;
    }
    
    /**
     * Check if the parser is currently in streaming body state.
     * 
     * @return true if streaming body
     */
    public boolean isStreamingBody()
    {
        return state == STATE_STREAMING_BODY || state == STATE_STREAMING_CHUNKED;
    }

    /**
     * Check if the body, streamed or buffered, has neither Content-Length nor chunked coding,
     * so that the end of the connection ends it.
     *
     * @return true if the body is read until connection close
     */
    public boolean isCloseDelimited()
    {
        // True only while the body is still being read. Once the state is COMPLETE it returns
        // false.
        return state == STATE_STREAMING_BODY && streamContentLength == -1
            || state == STATE_BODY && contentLength == -1;
    }
    
    /**
     * Feed data to the streaming body stream.
     * 
     * <p>This method feeds body data to the stream. The consumer can then
     * read from the InputStream asynchronously.
     * 
     * @param data the data buffer
     * @return parse result (NEED_MORE_DATA or COMPLETE)
     */
    public Result feedStreamData(byte[] data)
    {
        return feedStreamData(data, 0, data.length);
    }
    
    /**
     * Feed data to the streaming body stream.
     * 
     * @param data the data buffer
     * @param offset start offset
     * @param length number of bytes
     * @return parse result
     */
    public Result feedStreamData(byte[] data, int offset, int length)
    {
        if (bodyStream == null)
        {
            // Null when not streaming, or when the response has no streamed body.
            return Result.ERROR;
        }
        
        if (state == STATE_STREAMING_BODY)
        {
            return feedStreamBodyData(data, offset, length);
        }
        else if (state == STATE_STREAMING_CHUNKED)
        {
            return feedStreamChunkedData(data, offset, length);
        }
        
        // Once the state is COMPLETE or ERROR, further data is an error.
        return Result.ERROR;
    }
    
    /**
     * Feed streaming body data (Content-Length).
     */
    private Result feedStreamBodyData(byte[] data, int offset, int length)
    {
        if (length > 0)
        {
            // Copy data to a new array for the stream
            byte[] copy = new byte[length];
            // Copied so the caller may reuse its array after this returns.
            System.arraycopy(data, offset, copy, 0, length);
            bodyStream.feedData(copy);
            streamBytesRead += length;
        }
        
        // Check if we've read enough
        if (streamContentLength > 0 && streamBytesRead >= streamContentLength)
        {
            bodyStream.complete();
            state = STATE_COMPLETE;
            return Result.COMPLETE;
        }
        
        return Result.NEED_MORE_DATA;
    }
    
    /**
     * Feed streaming chunked data.
     */
    private Result feedStreamChunkedData(byte[] data, int offset, int length)
    {
        // Append to buffer for chunk parsing
        ensureCapacity(bufferPos + length);
        System.arraycopy(data, offset, buffer, bufferPos, length);
        bufferPos += length;
        
        return parseStreamChunked();
    }
    
    /**
     * Parse streaming chunked body.
     */
    private Result parseStreamChunked()
    {
        while (true)
        {
            // Need chunk size line
            if (currentChunkSize < 0)
            {
                int lineEnd = findCRLF(0);
                if (lineEnd < 0)
                {
                    return Result.NEED_MORE_DATA;
                }

                String sizeLine = new String(buffer, 0, lineEnd, StandardCharsets.US_ASCII);
                // Chunk extensions are separated by semicolon
                int semicolon = sizeLine.indexOf(';');
                if (semicolon >= 0)
                {
                    sizeLine = sizeLine.substring(0, semicolon);
                }

                try
                {
                    currentChunkSize = Integer.parseInt(sizeLine.trim(), 16);
                }
                catch (NumberFormatException e)
                {
                    errorMessage = "Invalid chunk size: " + sizeLine;
                    state = STATE_ERROR;
                    if (bodyStream != null)
                    {
                        bodyStream.signalError(new IOException(errorMessage));
                    }
                    return Result.ERROR;
                }

                if (currentChunkSize < 0)
                {
                    errorMessage = "Invalid chunk size: " + sizeLine;
                    state = STATE_ERROR;
                    bodyStream.signalError(new IOException(errorMessage));
                    return Result.ERROR;
                }

                compact(lineEnd + 2);

                // Last chunk (size 0)
                if (currentChunkSize == 0)
                {
                    // Read optional trailer and final CRLF
                    if (bufferPos >= 2)
                    {
                        compact(2); // Final CRLF
                    }
                    bodyStream.complete();
                    state = STATE_COMPLETE;
                    return Result.COMPLETE;
                }
            }

            // Read chunk data
            int available = bufferPos;
            int toRead = Math.min(currentChunkSize, available);
            if (toRead > 0)
            {
                // Each piece gets its own array, because the buffer is compacted and reused right
                // after.
                byte[] chunkData = new byte[toRead];
                System.arraycopy(buffer, 0, chunkData, 0, toRead);
                bodyStream.feedData(chunkData);
                currentChunkSize -= toRead;
                compact(toRead);
            }

            if (currentChunkSize == 0)
            {
                // Need trailing CRLF after chunk data
                if (bufferPos < 2)
                {
                    return Result.NEED_MORE_DATA;
                }
                compact(2);
                currentChunkSize = -1;
            }
            else
            {
                return Result.NEED_MORE_DATA;
            }
        }
    }
    
    /**
     * Mark the streaming body, or a buffered body read until close, as complete.
     * 
     * <p>Call this when all streaming data has been fed to the parser.
     */
    public void markStreamComplete()
    {
        if (bodyStream != null)
        {
            bodyStream.complete();
        }
        else if (isCloseDelimited())
        {
            // chunkedBody was created for a close-delimited buffered body, so it is non-null here.
            body = chunkedBody.toByteArray();
        }
        // Sets COMPLETE unconditionally, even if a Content-Length body is still short.
        state = STATE_COMPLETE;
    }
    
    /**
     * Signal an error during streaming.
     * 
     * @param e the error
     */
    public void markStreamError(IOException e)
    {
        if (bodyStream != null)
        {
            bodyStream.signalError(e);
        }
        state = STATE_ERROR;
        // The error message comes from the exception and may be null.
        errorMessage = e.getMessage();
    }

    // Getters
    public String getHttpVersion() { return httpVersion; }
    public int getStatusCode() { return statusCode; }
    public String getStatusMessage() { return statusMessage; }
    public Map<String,String> getHeaders() { return headers; }
    /**
     * The name is lower-cased to match the stored keys.
     */
    public String getHeader(String name) { return headers.get(name.toLowerCase()); }
    public byte[] getBody() { return body; }
    public String getBodyAsString()
    {
        if (body == null) return null;
        // Always decoded as UTF-8, whatever the Content-Type says.
        return new String(body, StandardCharsets.UTF_8);
    }
    public String getErrorMessage() { return errorMessage; }
    public boolean isComplete() { return state == STATE_COMPLETE; }
    public boolean isError() { return state == STATE_ERROR; }

    /**
     * Returns true if the connection should be kept alive.
     */
    public boolean isKeepAlive()
    {
        String connection = headers.get("connection");
        if (connection != null)
        {
            // "close" is checked first, so a header naming both values means close.
            if (connection.toLowerCase().contains("close"))
            {
                return false;
            }
            if (connection.toLowerCase().contains("keep-alive"))
            {
                return true;
            }
        }
        // HTTP/1.1 defaults to keep-alive
        return httpVersion != null && httpVersion.contains("1.1");
    }

    /**
     * Returns true if this is a redirect response (3xx status).
     */
    public boolean isRedirect()
    {
        // 300 and 304 are not treated as redirects.
        return statusCode == 301 || statusCode == 302 || statusCode == 303 ||
               statusCode == 307 || statusCode == 308;
    }

    /**
     * Returns the redirect location if this is a redirect response.
     */
    public String getRedirectLocation()
    {
        return headers.get("location");
    }

    /**
     * Reset parser for reuse (keep-alive connections).
     */
    public void reset()
    {
        // Unconsumed bytes are dropped, but the buffer array is kept. Streaming mode is turned
        // off, while headRequest is left as it was.
        state = STATE_STATUS_LINE;
        bufferPos = 0;
        httpVersion = null;
        statusCode = 0;
        statusMessage = null;
        headers.clear();
        headerCount = 0;
        body = null;
        contentLength = -1;
        bodyBytesRead = 0;
        bodyBuffer = null;
        chunked = false;
        currentChunkSize = -1;
        chunkedBody = null;
        errorMessage = null;
        streamingMode = false;
        bodyStream = null;
        streamContentLength = -1;
        streamBytesRead = 0;
    }
}
