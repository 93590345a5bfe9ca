/*
 * Parses an HTTP/1.x request incrementally from byte slices passed to parse. Unconsumed bytes are
 * kept in a growing buffer, and the parser moves from the request line to the headers and then to
 * a fixed-length or chunked body. Each stage reads from index 0 and calls compact to drop what it
 * used, so the next stage finds its data at the front. The body is either collected into a byte
 * array set on the shared HttpRequest or, in streaming mode, fed piece by piece into a
 * StreamingBodyInputStream, with parse returning HEADERS_COMPLETE as soon as the headers are done.
 * All progress lives in fields between calls, and reset prepares for the next request without
 * discarding buffered bytes.
 */
package zeph.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Incremental HTTP request parser.
 * Supports streaming input.
 */
public class HttpParser {
    
    /**
     * Outcome of one parse call. NEED_MORE_DATA means the buffered bytes end partway through an
     * element and a later call must supply more. ERROR persists because STATE_ERROR makes every
     * later parse return ERROR until reset.
     */
    public enum Result {
        NEED_MORE_DATA,
        HEADERS_COMPLETE,  // Headers done, body streaming available
        COMPLETE,
        ERROR
    }
    
    /**
     * States driven by the switch in parse, in the order request line, headers, then body or
     * chunked body, then complete; STATE_ERROR is a separate terminal value.
     */
    private static final int STATE_REQUEST_LINE = 0;
    private static final int STATE_HEADERS = 1;
    private static final int STATE_BODY = 2;
    private static final int STATE_BODY_CHUNKED = 3;
    private static final int STATE_COMPLETE = 4;
    private static final int STATE_ERROR = -1;
    
    /**
     * The two size limits are compared with bufferPos only while no CRLF has been found, so they
     * bound pending unterminated data rather than each finished line; MAX_HEADERS counts header
     * lines per request.
     */
    private static final int MAX_REQUEST_LINE = 8192;
    private static final int MAX_HEADER_SIZE = 8192;
    private static final int MAX_HEADERS = 100;
    /**
     * 10 * 1024 * 1024 = 10485760 bytes.
     */
    private static final long DEFAULT_MAX_BODY_SIZE = 10 * 1024 * 1024; // 10MB default

    /**
     * Both body checks test maxBodySize > 0, so zero or a negative value disables the
     * Content-Length check and the chunked running-total check alike.
     */
    private long maxBodySize = DEFAULT_MAX_BODY_SIZE;
    
    private int state = STATE_REQUEST_LINE;
    private final HttpRequest request = new HttpRequest();
    /**
     * Valid pending data is buffer[0, bufferPos); the array starts at 8192 bytes, grows through
     * ensureCapacity and is never shrunk.
     */
    private byte[] buffer = new byte[MAX_REQUEST_LINE];
    private int bufferPos = 0;
    private int headerCount = 0;
    /**
     * Stays -1 for chunked requests because it is only assigned on the non-chunked path.
     */
    private long contentLength = -1;
    /**
     * Serves as the write offset into bodyBuffer and as the running total compared with
     * maxBodySize for chunked bodies.
     */
    private long bodyBytesRead = 0;
    private byte[] bodyBuffer;
    private boolean isChunked = false;
    private int chunkState = 0; // 0=reading size, 1=reading data, 2=reading trailer
    private int currentChunkSize = 0;
    private int chunkBytesRead = 0;
    /**
     * Collects decoded chunk payloads in non-streaming mode only; its bytes become the request
     * body after the trailers end.
     */
    private ByteArrayOutputStream chunkedBodyBuffer;
    private String errorMessage;
    
    // Streaming support
    private boolean streamingMode = false;
    /**
     * Created when the headers finish in streaming mode and cleared by reset; null otherwise.
     */
    private StreamingBodyInputStream streamingBody;
    
    /**
     * Appends data[offset, offset + length) and then loops, advancing the state while each stage
     * returns COMPLETE, so one call can parse headers and body from the same slice. After
     * HEADERS_COMPLETE, body bytes that arrived together with the headers stay buffered until the
     * next call. A length of 0 is accepted and simply reruns the current stage on the buffered
     * bytes.
     */
    public Result parse(byte[] data, int offset, int length) {
        // Append to buffer
        ensureCapacity(bufferPos + length);
        System.arraycopy(data, offset, buffer, bufferPos, length);
        bufferPos += length;
        
        while (true) {
            switch (state) {
                case STATE_REQUEST_LINE:
                    Result r = parseRequestLine();
                    if (r != Result.COMPLETE) return r;
                    state = STATE_HEADERS;
                    break;
                    
                case STATE_HEADERS:
                    r = parseHeaders();
                    if (r != Result.COMPLETE) return r;
                    
                    // Check for Transfer-Encoding (chunked) vs Content-Length
                    String transferEncoding = request.getHeader("Transfer-Encoding");
                    // Lowercased substring match, so a value such as "gzip, chunked" also selects
                    // chunked decoding.
                    isChunked = transferEncoding != null && transferEncoding.toLowerCase().contains("chunked");
                    String contentLengthHeader = request.getHeader("Content-Length");
                    
                    // Content-Length must not be present with Transfer-Encoding
                    if (isChunked && contentLengthHeader != null) {
                        errorMessage = "Request contains both Content-Length and Transfer-Encoding";
                        state = STATE_ERROR;
                        return Result.ERROR;
                    }
                    
                    if (isChunked) {
                        // A chunked stream has no known length, hence -1; the parser returns early
                        // so the caller can hand the stream to a reader before body data is fed.
                        if (streamingMode) {
                            streamingBody = new StreamingBodyInputStream(-1); // Unknown length
                            request.setBodyStream(streamingBody);
                            state = STATE_BODY_CHUNKED;
                            return Result.HEADERS_COMPLETE;
                        }
                        chunkedBodyBuffer = new ByteArrayOutputStream();
                        state = STATE_BODY_CHUNKED;
                        continue;
                    }
                    
                    // Only a positive length leads into body reading; any other value returned
                    // here falls through and completes the request with no body.
                    contentLength = request.getContentLength();
                    if (contentLength > 0) {
                        // Security: Check against maximum body size
                        if (maxBodySize > 0 && contentLength > maxBodySize) {
                            errorMessage = "Request body too large: " + contentLength + " > " + maxBodySize;
                            state = STATE_ERROR;
                            return Result.ERROR;
                        }
                        
                        if (streamingMode) {
                            streamingBody = new StreamingBodyInputStream(contentLength);
                            request.setBodyStream(streamingBody);
                            state = STATE_BODY;
                            return Result.HEADERS_COMPLETE;
                        }
                        // The non-streaming body is held in a single array, so its length must fit
                        // an int; this only matters when maxBodySize is disabled or set above that
                        // bound.
                        if (contentLength > Integer.MAX_VALUE - 8) {
                            errorMessage = "Request body too large: " + contentLength;
                            state = STATE_ERROR;
                            return Result.ERROR;
                        }
                        // The whole body array is allocated up front, and parseBody fills it at
                        // offset bodyBytesRead.
                        bodyBuffer = new byte[(int) contentLength];
                        state = STATE_BODY;
                        continue;
                    }
                    // No body expected, so the request is complete as soon as its headers are
                    // done.
                    state = STATE_COMPLETE;
                    return Result.COMPLETE;
                    
                // In streaming mode, calls made after HEADERS_COMPLETE continue here.
                case STATE_BODY:
                    if (streamingMode) {
                        r = parseBodyStreaming();
                    } else {
                        r = parseBody();
                    }
                    if (r != Result.COMPLETE) return r;
                    state = STATE_COMPLETE;
                    return Result.COMPLETE;
                    
                case STATE_BODY_CHUNKED:
                    if (streamingMode) {
                        r = parseBodyChunkedStreaming();
                    } else {
                        r = parseBodyChunked();
                    }
                    if (r != Result.COMPLETE) return r;
                    state = STATE_COMPLETE;
                    return Result.COMPLETE;
                    
                // Once complete, further calls return COMPLETE without consuming the buffered
                // bytes; those wait for reset.
                case STATE_COMPLETE:
                    return Result.COMPLETE;
                    
                case STATE_ERROR:
                    return Result.ERROR;
            }
        }
    }
    
    /**
     * Splits the first CRLF-terminated line at its first two spaces. For "GET /a HTTP/1.1\r\n",
     * firstSpace = 3, secondSpace = 6, lineEnd = 15; the URI is "/a", the version is "HTTP/1.1",
     * and compact(17) removes the line. Any further spaces end up inside the version.
     */
    private Result parseRequestLine() {
        int lineEnd = findCRLF(0);
        if (lineEnd < 0) {
            // Tested only when no CRLF is present, and bufferPos can exceed the limit by a whole
            // appended slice before this check runs.
            if (bufferPos > MAX_REQUEST_LINE) {
                errorMessage = "Request line too long";
                state = STATE_ERROR;
                return Result.ERROR;
            }
            return Result.NEED_MORE_DATA;
        }
        
        // Find spaces
        int firstSpace = -1, secondSpace = -1;
        for (int i = 0; i < lineEnd; i++) {
            if (buffer[i] == ' ') {
                if (firstSpace < 0) {
                    firstSpace = i;
                } else {
                    secondSpace = i;
                    break;
                }
            }
        }
        
        if (firstSpace < 0 || secondSpace < 0) {
            errorMessage = "Invalid request line";
            state = STATE_ERROR;
            return Result.ERROR;
        }
        
        // Parse method
        HttpMethod method = HttpMethod.parseBytes(buffer, 0, firstSpace);
        if (method == null) {
            String methodStr = new String(buffer, 0, firstSpace, StandardCharsets.US_ASCII);
            errorMessage = "Unknown HTTP method: " + methodStr;
            state = STATE_ERROR;
            return Result.ERROR;
        }
        String uri = new String(buffer, firstSpace + 1, secondSpace - firstSpace - 1, StandardCharsets.US_ASCII);
        String version = new String(buffer, secondSpace + 1, lineEnd - secondSpace - 1, StandardCharsets.US_ASCII);
        
        request.setMethod(method);
        request.setUri(uri);
        request.setVersion(version);
        
        // Consume line
        compact(lineEnd + 2);
        return Result.COMPLETE;
    }
    
    /**
     * Each iteration reads the line at index 0 and compacts it away; a CRLF at index 0 marks the
     * blank line that ends the headers.
     */
    private Result parseHeaders() {
        while (true) {
            int lineEnd = findCRLF(0);
            if (lineEnd < 0) {
                // bufferPos counts every pending byte, not only the current header line.
                if (bufferPos > MAX_HEADER_SIZE) {
                    errorMessage = "Headers too large";
                    state = STATE_ERROR;
                    return Result.ERROR;
                }
                return Result.NEED_MORE_DATA;
            }
            
            if (lineEnd == 0) {
                // Empty line, headers complete
                compact(2);
                return Result.COMPLETE;
            }
            
            // Parse header: key: value
            int colonIdx = -1;
            // The split happens at the first colon, so values may contain colons: "Host: a:80"
            // gives name "host" and value "a:80".
            for (int i = 0; i < lineEnd; i++) {
                if (buffer[i] == ':') {
                    colonIdx = i;
                    break;
                }
            }
            
            if (colonIdx < 0) {
                errorMessage = "Invalid header line";
                state = STATE_ERROR;
                return Result.ERROR;
            }
            
            // Fast lowercase using ASCII check
            String name = asciiLowerCase(buffer, 0, colonIdx);
            int valueStart = colonIdx + 1;
            while (valueStart < lineEnd && buffer[valueStart] == ' ') valueStart++;
            int valueEnd = lineEnd;
            while (valueEnd > valueStart && buffer[valueEnd - 1] == ' ') valueEnd--;
            String value = new String(buffer, valueStart, valueEnd - valueStart, StandardCharsets.US_ASCII);
            
            request.setHeaderDirect(name, value);
            
            // The count is checked after the header has been stored, so ERROR is returned while
            // processing the 101st line.
            if (++headerCount > MAX_HEADERS) {
                errorMessage = "Too many headers";
                state = STATE_ERROR;
                return Result.ERROR;
            }
            
            compact(lineEnd + 2);
        }
    }
    
    /**
     * Fast ASCII-only lowercase - HTTP headers are always ASCII
     */
    private static String asciiLowerCase(byte[] buf, int offset, int length) {
        // Adding 32 maps 'A' (65) to 'a' (97); bytes outside A to Z are cast to char unchanged.
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            byte b = buf[offset + i];
            // Convert uppercase A-Z to lowercase a-z
            chars[i] = (b >= 'A' && b <= 'Z') ? (char)(b + 32) : (char)b;
        }
        return new String(chars);
    }
    
    private Result parseBody() {
        // Copies min(remaining, buffered) bytes. With contentLength 100 and 60 bytes buffered, it
        // copies 60 and returns NEED_MORE_DATA; if the next call brings 50 more, it copies 40 and
        // leaves 10 buffered for the next request.
        long remaining = contentLength - bodyBytesRead;
        int available = bufferPos;
        int toCopy = (int) Math.min(remaining, available);
        
        if (toCopy > 0) {
            System.arraycopy(buffer, 0, bodyBuffer, (int) bodyBytesRead, toCopy);
            bodyBytesRead += toCopy;
            compact(toCopy);
        }
        
        if (bodyBytesRead >= contentLength) {
            request.setBody(bodyBuffer);
            return Result.COMPLETE;
        }
        return Result.NEED_MORE_DATA;
    }
    
    /**
     * Streaming body parser - feeds data to StreamingBodyInputStream
     */
    private Result parseBodyStreaming() {
        // Uses the same arithmetic as parseBody, but each slice is copied into an array obtained
        // from ByteArrayPool and passed to feedData together with toCopy as its length.
        long remaining = contentLength - bodyBytesRead;
        int available = bufferPos;
        int toCopy = (int) Math.min(remaining, available);
        
        if (toCopy > 0) {
            // Acquire buffer from pool and copy data
            byte[] chunk = ByteArrayPool.getInstance().acquire(toCopy);
            System.arraycopy(buffer, 0, chunk, 0, toCopy);
            
            // Feed to streaming body
            streamingBody.feedData(chunk, toCopy);
            
            bodyBytesRead += toCopy;
            compact(toCopy);
        }
        
        // complete() tells the stream that no further data will arrive.
        if (bodyBytesRead >= contentLength) {
            streamingBody.complete();
            return Result.COMPLETE;
        }
        return Result.NEED_MORE_DATA;
    }
    
    /**
     * Walks chunkState through size line (0), data (1) and trailers (2), looping while progress is
     * possible. For "5\r\nhello\r\n0\r\n\r\n": size 5, copy "hello", consume the CRLF, size 0,
     * move to trailers, reach the empty line, and set the body to "hello".
     */
    private Result parseBodyChunked() {
        while (true) {
            if (chunkState == 0) {
                // Reading chunk size line
                int lineEnd = findCRLF(0);
                if (lineEnd < 0) return Result.NEED_MORE_DATA;
                
                // Parse hex chunk size
                String sizeLine = new String(buffer, 0, lineEnd, StandardCharsets.US_ASCII);
                // Handle chunk extensions (ignore them for now)
                int semicolon = sizeLine.indexOf(';');
                // Any extension after ';' is discarded before parsing, so "1a;name=x" yields 26.
                String hexSize = semicolon >= 0 ? sizeLine.substring(0, semicolon) : sizeLine;
                
                try {
                    // Whitespace around the hex digits is tolerated; any other non-hex text raises
                    // NumberFormatException and ends in ERROR.
                    currentChunkSize = Integer.parseInt(hexSize.trim(), 16);
                } catch (NumberFormatException e) {
                    errorMessage = "Invalid chunk size: " + hexSize;
                    state = STATE_ERROR;
                    return Result.ERROR;
                }
                compact(lineEnd + 2);
                
                // A zero-size chunk ends the data, and only trailer lines remain to be read.
                if (currentChunkSize == 0) {
                    // Last chunk - read trailers and finish
                    chunkState = 2;
                    continue;
                }
                chunkBytesRead = 0;
                chunkState = 1;
            }
            
            if (chunkState == 1) {
                // Reading chunk data
                int remaining = currentChunkSize - chunkBytesRead;
                int available = bufferPos;
                int toCopy = Math.min(remaining, available);
                
                if (toCopy > 0) {
                    // Security: Check total body size limit
                    if (maxBodySize > 0 && bodyBytesRead + toCopy > maxBodySize) {
                        errorMessage = "Chunked request body too large: exceeds " + maxBodySize;
                        state = STATE_ERROR;
                        return Result.ERROR;
                    }
                    
                    chunkedBodyBuffer.write(buffer, 0, toCopy);
                    chunkBytesRead += toCopy;
                    bodyBytesRead += toCopy;
                    compact(toCopy);
                }
                
                // chunkBytesRead stays equal to currentChunkSize while waiting, so a later call
                // resumes directly at this CRLF check.
                if (chunkBytesRead >= currentChunkSize) {
                    // Consume trailing CRLF
                    if (bufferPos < 2) return Result.NEED_MORE_DATA;
                    if (buffer[0] == '\r' && buffer[1] == '\n') {
                        compact(2);
                    } else {
                        errorMessage = "Missing CRLF after chunk data";
                        state = STATE_ERROR;
                        return Result.ERROR;
                    }
                    chunkState = 0;
                    continue;
                }
                return Result.NEED_MORE_DATA;
            }
            
            // Trailer lines are consumed and discarded; only the empty line finishes the body.
            if (chunkState == 2) {
                // Reading trailers (until empty line)
                int lineEnd = findCRLF(0);
                if (lineEnd < 0) return Result.NEED_MORE_DATA;
                
                if (lineEnd == 0) {
                    // Empty line - end of trailers
                    compact(2);
                    request.setBody(chunkedBodyBuffer.toByteArray());
                    return Result.COMPLETE;
                }
                
                // Skip trailer header (we could parse and add to headers)
                compact(lineEnd + 2);
            }
        }
    }
    
    /**
     * Streaming chunked body parser - feeds data to StreamingBodyInputStream
     */
    private Result parseBodyChunkedStreaming() {
        // Mirrors parseBodyChunked, but data goes to streamingBody. Each ERROR path first calls
        // signalError so that a reader of the stream sees the failure instead of waiting for more
        // data.
        while (true) {
            if (chunkState == 0) {
                // Reading chunk size line
                int lineEnd = findCRLF(0);
                if (lineEnd < 0) return Result.NEED_MORE_DATA;
                
                // Parse hex chunk size
                String sizeLine = new String(buffer, 0, lineEnd, StandardCharsets.US_ASCII);
                int semicolon = sizeLine.indexOf(';');
                String hexSize = semicolon >= 0 ? sizeLine.substring(0, semicolon) : sizeLine;
                
                try {
                    currentChunkSize = Integer.parseInt(hexSize.trim(), 16);
                } catch (NumberFormatException e) {
                    errorMessage = "Invalid chunk size: " + hexSize;
                    state = STATE_ERROR;
                    streamingBody.signalError(new IOException(errorMessage));
                    return Result.ERROR;
                }
                compact(lineEnd + 2);
                
                if (currentChunkSize == 0) {
                    // Last chunk - read trailers and finish
                    chunkState = 2;
                    continue;
                }
                chunkBytesRead = 0;
                chunkState = 1;
            }
            
            if (chunkState == 1) {
                // Reading chunk data
                int remaining = currentChunkSize - chunkBytesRead;
                int available = bufferPos;
                int toCopy = Math.min(remaining, available);
                
                if (toCopy > 0) {
                    // Security: Check total body size limit
                    if (maxBodySize > 0 && bodyBytesRead + toCopy > maxBodySize) {
                        errorMessage = "Chunked request body too large: exceeds " + maxBodySize;
                        state = STATE_ERROR;
                        streamingBody.signalError(new IOException(errorMessage));
                        return Result.ERROR;
                    }
                    
                    // Feed data to streaming body
                    byte[] chunk = ByteArrayPool.getInstance().acquire(toCopy);
                    System.arraycopy(buffer, 0, chunk, 0, toCopy);
                    streamingBody.feedData(chunk, toCopy);
                    
                    chunkBytesRead += toCopy;
                    bodyBytesRead += toCopy;
                    compact(toCopy);
                }
                
                if (chunkBytesRead >= currentChunkSize) {
                    // Consume trailing CRLF
                    if (bufferPos < 2) return Result.NEED_MORE_DATA;
                    if (buffer[0] == '\r' && buffer[1] == '\n') {
                        compact(2);
                    } else {
                        errorMessage = "Missing CRLF after chunk data";
                        state = STATE_ERROR;
                        streamingBody.signalError(new IOException(errorMessage));
                        return Result.ERROR;
                    }
                    chunkState = 0;
                    continue;
                }
                return Result.NEED_MORE_DATA;
            }
            
            if (chunkState == 2) {
                // Reading trailers (until empty line)
                int lineEnd = findCRLF(0);
                if (lineEnd < 0) return Result.NEED_MORE_DATA;
                
                if (lineEnd == 0) {
                    // Empty line - end of trailers
                    compact(2);
                    // Completes the stream only after the trailers have ended, not at the
                    // zero-size chunk.
                    streamingBody.complete();
                    return Result.COMPLETE;
                }
                
                // Skip trailer header
                compact(lineEnd + 2);
            }
        }
    }
    
    /**
     * Returns the index of the '\r' in the first "\r\n" found; a bare "\n" does not end a line.
     * The bound bufferPos - 1 keeps i + 1 inside the valid data.
     */
    private int findCRLF(int start) {
        for (int i = start; i < bufferPos - 1; i++) {
            if (buffer[i] == '\r' && buffer[i + 1] == '\n') {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Shifts the remaining bytes to the front so every stage can read from index 0; a consumed
     * value of zero or less, or greater than bufferPos, is ignored.
     */
    private void compact(int consumed) {
        if (consumed <= 0 || consumed > bufferPos) return;
        System.arraycopy(buffer, consumed, buffer, 0, bufferPos - consumed);
        bufferPos -= consumed;
    }
    
    private void ensureCapacity(int required) {
        if (required > buffer.length) {
            // Doubles the buffer or grows it to exactly the required size if that is larger: 8192
            // with 9000 required gives 16384, while 40000 required gives 40000.
            int newSize = Math.max(buffer.length * 2, required);
            buffer = Arrays.copyOf(buffer, newSize);
        }
    }
    
    public HttpRequest getRequest() {
        // Always the same HttpRequest instance, which reset clears in place for the next request.
        return request;
    }
    
    public String getErrorMessage() {
        return errorMessage;
    }
    
    public boolean isComplete() {
        return state == STATE_COMPLETE;
    }
    
    public boolean isError() {
        return state == STATE_ERROR;
    }
    
    /**
     * Enable streaming mode - body will be provided as InputStream instead of byte[]
     */
    public void setStreamingMode(boolean enabled) {
        // Read when the headers complete and again on every body step.
        this.streamingMode = enabled;
    }
    
    /**
     * Check if streaming mode is enabled
     */
    public boolean isStreamingMode() {
        return streamingMode;
    }
    
    /**
     * Get the streaming body input stream (only available in streaming mode)
     */
    public StreamingBodyInputStream getStreamingBody() {
        // Non-null only after streaming-mode headers have completed, up until reset.
        return streamingBody;
    }
    
    /**
     * Check if parsing is paused waiting for body data
     */
    public boolean isParsingBody() {
        // True only for a Content-Length body; a chunked body is in STATE_BODY_CHUNKED and returns
        // false.
        return state == STATE_BODY;
    }
    
    /**
     * Get expected content length (-1 if unknown)
     */
    public long getExpectedContentLength() {
        return contentLength;
    }
    
    /**
     * Get bytes read so far for body
     */
    public long getBodyBytesRead() {
        return bodyBytesRead;
    }
    
    public void reset() {
        // Clears every per-request field but keeps the buffer contents and the configuration
        // fields streamingMode and maxBodySize.
        state = STATE_REQUEST_LINE;
        // Keep bufferPos: bytes already read belong to the next (pipelined) request
        contentLength = -1;
        bodyBytesRead = 0;
        bodyBuffer = null;
        errorMessage = null;
        headerCount = 0;
        streamingBody = null;
        isChunked = false;
        chunkState = 0;
        currentChunkSize = 0;
        chunkBytesRead = 0;
        chunkedBodyBuffer = null;
        request.reset();
        // Don't reset streamingMode - it's a configuration setting
    }
    
    /**
     * Check if current request uses chunked transfer encoding
     */
    public boolean isChunked() {
        return isChunked;
    }
    
    /**
     * Set maximum allowed body size in bytes
     * @param maxSize Maximum body size (0 = unlimited, not recommended for production)
     */
    public void setMaxBodySize(long maxSize) {
        // Read when the headers complete for Content-Length bodies and for each slice of chunked
        // data, so a new value applies from the next such check onward.
        this.maxBodySize = maxSize;
    }
    
    /**
     * Get the configured maximum body size
     */
    public long getMaxBodySize() {
        return maxBodySize;
    }
}
