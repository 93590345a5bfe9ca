package zeph.client;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Response of an HTTP client request: status, headers and a body held as bytes
 * or as a stream, or the error that ended the request.
 */
public class HttpClientResponse {

    private final int status;
    private final String statusMessage;
    private final Map<String, String> headers;
    private final byte[] body;
    private final InputStream bodyStream;
    private final Map<String, Object> opts;
    private final String protocol;
    private final Exception error;

    public HttpClientResponse(int status, String statusMessage, Map<String, String> headers,
                              byte[] body, Map<String, Object> opts, String protocol) {
        this(status, statusMessage, headers, body, null, opts, protocol, null);
    }

    public HttpClientResponse(int status, String statusMessage, Map<String, String> headers,
                              InputStream bodyStream, Map<String, Object> opts, String protocol) {
        this(status, statusMessage, headers, null, bodyStream, opts, protocol, null);
    }

    public HttpClientResponse(Exception error, Map<String, Object> opts) {
        this(0, null, Map.of(), null, null, opts, null, error);
    }

    private HttpClientResponse(int status, String statusMessage, Map<String, String> headers, byte[] body,
                               InputStream bodyStream, Map<String, Object> opts, String protocol, Exception error) {
        this.status = status;
        this.statusMessage = statusMessage;
        this.headers = headers;
        this.body = body;
        this.bodyStream = bodyStream;
        this.opts = opts;
        this.protocol = protocol;
        this.error = error;
    }

    public int getStatus() {
        return status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /** The buffered body; null for a streaming response. */
    public byte[] getBody() {
        return body;
    }

    /** The body as a stream: the streaming body, or the buffered bytes; null when there is none. */
    public InputStream getBodyStream() {
        if (bodyStream != null) {
            return bodyStream;
        }
        return body != null ? new ByteArrayInputStream(body) : null;
    }

    public Map<String, Object> getOpts() {
        return opts;
    }

    public String getProtocol() {
        return protocol;
    }

    public Exception getError() {
        return error;
    }

    /**
     * Print the trace of this response to stderr: the status line with the request id and
     * elapsed time; with detail, the headers and the body (only its size past traceLimit).
     */
    public void printTrace(boolean detail, int requestId, long elapsedMs, long traceLimit) {
        String id = String.format("%02d", requestId);
        if (error != null) {
            System.err.println("<=== [" + id + "] ERROR " + error.getMessage() + " (" + elapsedMs + " ms)");
            return;
        }
        String message = statusMessage != null && !statusMessage.isEmpty() ? " " + statusMessage : "";
        System.err.println("<=== [" + id + "] " + protocol + " " + status + message + " (" + elapsedMs + " ms)");

        if (detail) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                System.err.println(header.getKey() + ": " + header.getValue());
            }
            System.err.println();
            System.err.println();
            if (body != null && body.length > 0) {
                if (body.length > traceLimit && traceLimit > 0) {
                    System.err.println("[Response body: " + body.length + " bytes]");
                } else {
                    System.err.println(new String(body, StandardCharsets.UTF_8));
                }
            } else if (bodyStream != null) {
                System.err.println("[Streaming body]");
            } else {
                System.err.println("--- No body ---");
            }
            System.err.println();
            System.err.println();
        }
    }
}
