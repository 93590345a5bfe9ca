package zeph.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import zeph.buffer.DynamicBytes;

/**
 * Mutable response holding exactly one body source at a time (byte array, stream, file or writer);
 * each body setter clears the other three. Encoding goes through a per-thread buffer, so encoded
 * bytes are built on the calling thread.
 */
public class HttpResponse {

    private int status = 200;
    // Zero-allocation headers: flat array [name, value, name, value, ...]
    private String[] headers = new String[16];
    /**
     * Counts name/value pairs, not slots: pair k sits at headers[2k] and headers[2k+1], so 3
     * headers use slots 0 to 5 and the initial 16 slots hold 8 headers.
     */
    private int headerCount = 0;
    private byte[] body;
    private InputStream bodyStream;
    private File bodyFile;
    private Consumer<OutputStream> bodyWriter;
    /**
     * -1 means unknown. Only the stream and file setters store a length; getContentLength falls
     * back to the byte body or the file.
     */
    private long contentLength = -1;
    /**
     * Set only by cache() and cleared only by reset(), so later setters do not change what
     * encode() or encodeToByteBuffer() return.
     */
    private byte[] cachedEncoded;
    private byte[] cachedStreamingHeaders;

    // Thread-local encoder for zero-allocation encoding
    private static final ThreadLocal<DynamicBytes> ENCODER = ThreadLocal.withInitial(() -> new DynamicBytes(512));

    /**
     * getBytes() uses the platform charset; these literals are ASCII, so the bytes match any
     * ASCII-compatible default.
     */
    private static final byte[] SERVER_HEADER = "Server: Zeph/0.1\r\n".getBytes();
    private static final byte[] CONTENT_LENGTH = "Content-Length: ".getBytes();
    private static final byte[] CONTENT_TYPE = "Content-Type: ".getBytes();
    private static final byte[] CONNECTION = "Connection: ".getBytes();
    private static final byte[] CRLF = "\r\n".getBytes();

    public int getStatus() {
        return status;
    }

    public HttpResponse setStatus(int status) {
        this.status = status;
        return this;
    }

    /**
     * Case-insensitive; returns the first matching line's value, or null if there is none.
     */
    public String getHeader(String name) {
        for (int i = 0; i < headerCount * 2; i += 2) {
            if (name.equalsIgnoreCase(headers[i])) {
                return headers[i + 1];
            }
        }
        return null;
    }

    /**
     * Keys keep the case they were added with. A repeated name keeps its last value, and names
     * differing only in case become separate entries.
     */
    public Map<String, String> getHeaders() {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < headerCount * 2; i += 2) {
            map.put(headers[i], headers[i + 1]);
        }
        return map;
    }

    /**
     * Get the header lines in order as {name, value}, a name added more than once (see addHeader) once per value.
     */
    public List<String[]> getHeaderLines() {
        List<String[]> lines = new ArrayList<>();
        for (int i = 0; i < headerCount * 2; i += 2) {
            lines.add(new String[] { headers[i], headers[i + 1] });
        }
        return lines;
    }

    /**
     * Get body as byte array without encoding to string.
     * Returns null for streaming/file responses.
     */
    public byte[] getBodyBytes() {
        return body;
    }

    /**
     * Replaces only the first line with a matching name (case-insensitive); further lines of that
     * name added by addHeader stay.
     */
    public HttpResponse setHeader(String name, String value) {
        // Sanitize value to prevent header injection (CR and LF)
        String sanitizedValue = sanitizeHeaderValue(value);

        // Check if header exists - update it
        for (int i = 0; i < headerCount * 2; i += 2) {
            if (name.equalsIgnoreCase(headers[i])) {
                headers[i + 1] = sanitizedValue;
                return this;
            }
        }
        // The value is already stripped; addHeader strips again, which leaves it unchanged.
        return addHeader(name, sanitizedValue);
    }

    /**
     * Add a header line even if one of that name is set (one line per value, as for Set-Cookie)
     */
    public HttpResponse addHeader(String name, String value) {
        // Add new header - grow array if needed
        int idx = headerCount * 2;
        // The slot count stays even and idx steps by 2, so idx + 1 always fits after growing. With
        // 8 headers, adding the 9th doubles 16 slots to 32.
        if (idx >= headers.length) {
            String[] newHeaders = new String[headers.length * 2];
            System.arraycopy(headers, 0, newHeaders, 0, headers.length);
            headers = newHeaders;
        }
        headers[idx] = name;
        headers[idx + 1] = sanitizeHeaderValue(value);
        headerCount++;
        return this;
    }

    /**
     * Sanitize header value by removing CR and LF characters
     * to prevent header injection attacks (HTTP response splitting)
     */
    private static String sanitizeHeaderValue(String value) {
        // Null passes through unchanged and is stored as the value.
        if (value == null) {
            return null;
        }
        // Fast path: check if sanitization is needed
        if (value.indexOf('\r') < 0 && value.indexOf('\n') < 0) {
            return value;
        }
        // Remove dangerous characters
        return value.replace("\r", "").replace("\n", "");
    }

    public byte[] getBody() {
        return body;
    }

    /**
     * Stores the caller's array itself, so later changes to it show in the encoded body. Null is
     * accepted and encodes as Content-Length: 0.
     */
    public HttpResponse setBody(byte[] body) {
        this.body = body;
        this.bodyStream = null;
        this.bodyFile = null;
        this.bodyWriter = null;
        this.contentLength = -1;
        return this;
    }

    public HttpResponse setBody(String body) {
        // Encoded as UTF-8. A null string throws NullPointerException.
        this.body = body.getBytes(StandardCharsets.UTF_8);
        this.bodyStream = null;
        this.bodyFile = null;
        this.bodyWriter = null;
        this.contentLength = -1;
        return this;
    }

    public HttpResponse setBody(InputStream stream) {
        this.bodyStream = stream;
        this.contentLength = -1;
        this.body = null;
        this.bodyFile = null;
        this.bodyWriter = null;
        return this;
    }

    /**
     * A negative length leaves the length unknown, so streaming headers use chunked encoding.
     */
    public HttpResponse setBody(InputStream stream, long contentLength) {
        this.bodyStream = stream;
        this.contentLength = contentLength;
        this.body = null;
        this.bodyFile = null;
        this.bodyWriter = null;
        return this;
    }

    public HttpResponse setBody(File file) {
        this.bodyFile = file;
        // The length is taken now; File.length() gives 0 for a missing file, and a file that grows
        // later is still announced at this length.
        this.contentLength = file.length();
        this.body = null;
        this.bodyStream = null;
        this.bodyWriter = null;
        return this;
    }

    /**
     * Set a body writer for chunked transfer encoding.
     * The writer receives an OutputStream to write chunk data to.
     */
    public HttpResponse setBodyWriter(Consumer<OutputStream> writer) {
        this.bodyWriter = writer;
        this.body = null;
        this.bodyStream = null;
        this.bodyFile = null;
        this.contentLength = -1;
        return this;
    }

    /**
     * Get the body writer if set
     */
    public Consumer<OutputStream> getBodyWriter() {
        return bodyWriter;
    }

    /**
     * Check if this response uses a body writer (chunked transfer encoding)
     */
    public boolean hasBodyWriter() {
        return bodyWriter != null;
    }

    /**
     * Check if this response has a byte array body
     */
    public boolean hasByteArrayBody() {
        // An empty array counts as no body.
        return body != null && body.length > 0;
    }

    /**
     * Check if this response has a streaming body (InputStream, File, or BodyWriter)
     */
    public boolean isStreaming() {
        return bodyStream != null || bodyFile != null || bodyWriter != null;
    }

    /**
     * Check if this response has a file body
     */
    public boolean hasFileBody() {
        return bodyFile != null;
    }

    /**
     * Get the file body if set
     */
    public File getBodyFile() {
        return bodyFile;
    }

    /**
     * Get the body stream if set (opens FileInputStream if file was set, and runs the
     * body writer on a thread of its own into a pipe if a writer was set)
     */
    public InputStream getBodyStream() {
        // Priority is stream, then file, then writer. A file body opens a new FileInputStream on
        // each call, which the caller must close. A missing file yields null.
        if (bodyStream != null) {
            return bodyStream;
        }
        if (bodyFile != null) {
            try {
                return new FileInputStream(bodyFile);
            } catch (FileNotFoundException e) {
                return null;
            }
        }
        // Each call starts a new thread and runs the writer again, so call this once per send.
        if (bodyWriter != null) {
            try {
                PipedOutputStream out = new PipedOutputStream();
                // The writer thread records its exception here; the read override below turns the
                // pipe's EOF into an IOException carrying it, so a failed body is not taken for a
                // complete one.
                Exception[] failure = new Exception[1];
                // The 64 KiB pipe buffer bounds memory: the writer blocks when it is full until
                // the reader drains it.
                PipedInputStream in = new PipedInputStream(out, 64 * 1024) {
                    @Override
                    public synchronized int read(byte[] b, int off, int len) throws IOException {
                        int n = super.read(b, off, len);
                        if (n < 0 && failure[0] != null) throw new IOException("Body writer failed", failure[0]);
                        return n;
                    }
                };
                Thread writer = new Thread(() -> {
                    try {
                        bodyWriter.accept(out);
                    } catch (Exception e) {
                        // Closing the pipe ends the reader's data; it then gets this failure instead of EOF
                        failure[0] = e;
                    } finally {
                        // Closing in finally gives the reader its end of data even when the writer
                        // throws; otherwise the reader would keep waiting for more bytes.
                        try { out.close(); } catch (IOException ignored) {}
                    }
                }, "zeph-body-writer");
                // Daemon, so a writer stuck on a full pipe does not keep the JVM alive.
                writer.setDaemon(true);
                writer.start();
                return in;
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Get the content length for streaming responses
     */
    public long getContentLength() {
        // Order: explicit stream or file length, then byte body, then file. -1 tells the streaming
        // encoder to use chunked transfer encoding.
        if (contentLength >= 0) {
            return contentLength;
        }
        if (body != null) {
            return body.length;
        }
        if (bodyFile != null) {
            return bodyFile.length();
        }
        return -1; // Unknown - use chunked encoding
    }

    public HttpResponse setContentType(String contentType) {
        return setHeader("Content-Type", contentType);
    }

    /**
     * Encode response to a new byte array.
     * For maximum performance, use encodeToByteBuffer() instead.
     */
    public byte[] encode() {
        // Returns the cached array itself; callers must not modify it.
        if (cachedEncoded != null) {
            return cachedEncoded;
        }

        DynamicBytes buf = encodeInto();
        return buf.toByteArray();
    }

    /**
     * Zero-copy encoding - encodes into thread-local DynamicBytes buffer.
     * Returns the buffer without copying to byte[].
     */
    private DynamicBytes encodeInto() {
        // One buffer per thread, reused by every encode on that thread; its contents are valid
        // only until the next encode call on the same thread.
        DynamicBytes buf = ENCODER.get();
        buf.reset();

        // Status line
        buf.append(HttpStatus.getStatusLineBytes(status));

        // Server header
        buf.append(SERVER_HEADER);

        // Content-Length
        int bodyLen = body != null ? body.length : 0;
        // Always taken from the byte body, and 0 when it is null, even if a stream, file or writer
        // was set; only encodeStreamingHeaders uses the streaming length.
        buf.append(CONTENT_LENGTH).appendInt(bodyLen).crlf();

        // Other headers from flat array (a Content-Length or Transfer-Encoding set by hand is skipped: the body gives the length)
        for (int i = 0; i < headerCount * 2; i += 2) {
            String key = headers[i];
            String value = headers[i + 1];
            if ("Content-Length".equalsIgnoreCase(key) || "Transfer-Encoding".equalsIgnoreCase(key)) {
                continue;
            }
            // Content-Type and Connection use the prefixes from the byte constants above; every
            // other name goes through appendHeader.
            if ("Content-Type".equalsIgnoreCase(key)) {
                buf.append(CONTENT_TYPE).append(value).crlf();
            } else if ("Connection".equalsIgnoreCase(key)) {
                buf.append(CONNECTION).append(value).crlf();
            } else {
                buf.appendHeader(key, value);
            }
        }

        // The blank line ends the header block; the body follows directly.
        buf.crlf(); // End of headers

        // Body
        if (body != null && body.length > 0) {
            buf.append(body);
        }

        return buf;
    }

    /**
     * Zero-copy encoding returning ByteBuffer ready for socket write.
     */
    public ByteBuffer encodeToByteBuffer() {
        if (cachedEncoded != null) {
            return ByteBuffer.wrap(cachedEncoded);
        }
        DynamicBytes buf = encodeInto();
        // Wraps the thread-local buffer without copying, limited to its used length. The bytes
        // must be written out before this thread encodes another response.
        return ByteBuffer.wrap(buf.get(), 0, buf.length());
    }

    /**
     * Freezes the current status, headers and body into bytes; later changes are not encoded until
     * reset().
     */
    public HttpResponse cache() {
        this.cachedEncoded = encode();
        return this;
    }

    /**
     * Cache the streaming headers for reuse with streaming body.
     * This allows pre-encoding headers once and reusing them for multiple streaming sends.
     */
    public HttpResponse cacheStreamingHeaders() {
        // Nulling first is needed because encodeStreamingHeaders returns the cached array when one
        // is present; without this the old headers would be cached again.
        cachedStreamingHeaders = null; // Force re-encode
        cachedStreamingHeaders = encodeStreamingHeaders();
        return this;
    }

    /**
     * Check if streaming headers are cached
     */
    public boolean hasStreamingHeadersCache() {
        return cachedStreamingHeaders != null;
    }

    /**
     * Encode only HTTP headers (without body) for streaming responses.
     * Returns headers with Content-Length (Transfer-Encoding: chunked for a stream of unknown length) and empty line.
     * Zero-copy implementation using thread-local buffer.
     */
    public byte[] encodeHeaders() {
        // Streaming bodies go to encodeStreamingHeaders, which returns cached streaming headers if
        // they are present.
        if (isStreaming()) {
            return encodeStreamingHeaders(); // the length of a stream or file, or chunked
        }
        DynamicBytes buf = ENCODER.get();
        buf.reset();

        // Status line
        buf.append(HttpStatus.getStatusLineBytes(status));

        // Server header
        buf.append(SERVER_HEADER);

        // Content-Length
        int bodyLen = body != null ? body.length : 0;
        buf.append(CONTENT_LENGTH).appendInt(bodyLen).crlf();

        // Other headers (a Content-Length or Transfer-Encoding set by hand is skipped: the body gives the length)
        for (int i = 0; i < headerCount * 2; i += 2) {
            String key = headers[i];
            String value = headers[i + 1];
            if ("Content-Length".equalsIgnoreCase(key) || "Transfer-Encoding".equalsIgnoreCase(key)) {
                continue;
            }
            if ("Content-Type".equalsIgnoreCase(key)) {
                buf.append(CONTENT_TYPE).append(value).crlf();
            } else if ("Connection".equalsIgnoreCase(key)) {
                buf.append(CONNECTION).append(value).crlf();
            } else {
                buf.appendHeader(key, value);
            }
        }

        buf.crlf(); // End of headers

        // Return a copy since buffer will be reused
        return buf.toByteArray();
    }

    /** Transfer-Encoding: chunked header (fixed bytes) */
    private static final byte[] TRANSFER_ENCODING_CHUNKED = "Transfer-Encoding: chunked\r\n".getBytes();

    /**
     * Encode only HTTP headers for streaming responses.
     * For known content length, includes Content-Length header.
     * For unknown content length (streaming with InputStream/Writer), includes
     * Transfer-Encoding: chunked.
     * Note: Content-Length and Transfer-Encoding are mutually exclusive per
     * RFC 7230.
     */
    public byte[] encodeStreamingHeaders() {
        // The same cached array is returned on every call.
        if (cachedStreamingHeaders != null) {
            return cachedStreamingHeaders;
        }

        DynamicBytes buf = ENCODER.get();
        buf.reset();

        // Status line
        buf.append(HttpStatus.getStatusLineBytes(status));

        // Server header
        buf.append(SERVER_HEADER);

        // Content-Length or Transfer-Encoding (mutually exclusive per RFC 7230)
        long length = getContentLength();
        if (length >= 0) {
            // Known length - use Content-Length
            buf.append(CONTENT_LENGTH).appendLong(length).crlf();
        } else {
            // Unknown length (streaming) - use chunked transfer encoding
            buf.append(TRANSFER_ENCODING_CHUNKED);
        }

        // Other headers (skip Content-Length and Transfer-Encoding if user set them - we
        // manage length)
        for (int i = 0; i < headerCount * 2; i += 2) {
            String key = headers[i];
            String value = headers[i + 1];
            if ("Content-Length".equalsIgnoreCase(key) || "Transfer-Encoding".equalsIgnoreCase(key)) {
                // Skip - we set length header automatically
                continue;
            }
            if ("Content-Type".equalsIgnoreCase(key)) {
                buf.append(CONTENT_TYPE).append(value).crlf();
            } else if ("Connection".equalsIgnoreCase(key)) {
                buf.append(CONNECTION).append(value).crlf();
            } else {
                buf.appendHeader(key, value);
            }
        }

        buf.crlf(); // End of headers

        // Return a copy since buffer will be reused
        return buf.toByteArray();
    }

    /**
     * Reset response for pooling
     */
    public void reset() {
        // The headers array and its old strings are kept for reuse. headerCount 0 hides them from
        // every loop, and addHeader overwrites them.
        status = 200;
        headerCount = 0;
        body = null;
        bodyStream = null;
        bodyFile = null;
        bodyWriter = null;
        contentLength = -1;
        cachedEncoded = null;
        cachedStreamingHeaders = null;
    }

    // Common responses
    public static HttpResponse ok() {
        return new HttpResponse().setStatus(200);
    }

    /**
     * setBody(String) throws on a null body.
     */
    public static HttpResponse ok(String body) {
        return new HttpResponse()
                .setStatus(200)
                .setContentType("text/plain; charset=utf-8")
                .setBody(body);
    }

    public static HttpResponse json(String json) {
        return new HttpResponse()
                .setStatus(200)
                .setContentType("application/json; charset=utf-8")
                .setBody(json);
    }

    public static HttpResponse html(String html) {
        return new HttpResponse()
                .setStatus(200)
                .setContentType("text/html; charset=utf-8")
                .setBody(html);
    }

    public static HttpResponse notFound() {
        return new HttpResponse()
                .setStatus(404)
                .setContentType("text/plain; charset=utf-8")
                .setBody("Not Found");
    }

    public static HttpResponse badRequest() {
        return new HttpResponse()
                .setStatus(400)
                .setContentType("text/plain; charset=utf-8")
                .setBody("Bad Request");
    }

    public static HttpResponse serverError() {
        return new HttpResponse()
                .setStatus(500)
                .setContentType("text/plain; charset=utf-8")
                .setBody("Internal Server Error");
    }

    /**
     * Shows only the number of headers and the byte-body length, not their contents.
     */
    @Override
    public String toString() {
        return "HttpResponse{" +
                "status=" + status +
                ", headers=" + headerCount +
                ", bodyLen=" + (body != null ? body.length : 0) +
                '}';
    }
}
