/*
 * A mutable holder that a parser fills field by field and handlers read. setUri keeps the URI and
 * its path and query parts consistent. setPath and setQueryString write the parts alone, and
 * getUri rebuilds the target from them when no raw URI was set. All headers live in one map keyed
 * by lower-case name, which is why getContentLength, isKeepAlive and getServerName read fixed
 * lower-case keys. reset() restores every field to its initial value.
 */
package zeph.http;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A parsed HTTP request (HTTP/1.1 or HTTP/2).
 * Header names are kept in lower case; lookups ignore case.
 * One instance is reused per connection by the parser, see reset().
 */
public class HttpRequest {

    private HttpMethod method;
    private String uri;
    private String path;
    private String queryString;
    /**
     * The same default is restored by reset, so a reused instance reports HTTP/1.1 until
     * setProtocol or setVersion changes it.
     */
    private String protocol = "HTTP/1.1";
    /**
     * Final, so reset clears this map in place; a reference obtained from getHeaders stays the
     * live map across reuse.
     */
    private final Map<String, String> headers = new HashMap<>();
    private byte[] body;
    private InputStream bodyStream;
    private String serverName;
    private int serverPort;
    private boolean secure;

    public HttpMethod getMethod() {
        return method;
    }

    public void setMethod(HttpMethod method) {
        this.method = method;
    }

    public void setMethod(String method) {
        this.method = HttpMethod.parse(method);
    }

    /** The request target as sent: path and query string. */
    public String getUri() {
        // With no raw URI, after setPath("/a") and setQueryString("x=1") this returns "/a?x=1".
        // With only a path it returns the path, and with nothing set it returns null.
        return uri != null ? uri : (queryString != null ? path + "?" + queryString : path);
    }

    public void setUri(String uri) {
        this.uri = uri;
        // Splits on the first '?': "/f?x=1" gives path "/f" and query "x=1", "/f?" gives query "",
        // and no '?' gives a null query. The uri must not be null.
        int q = uri.indexOf('?');
        this.path = q >= 0 ? uri.substring(0, q) : uri;
        this.queryString = q >= 0 ? uri.substring(q + 1) : null;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    /**
     * Writes the same field as setProtocol; the two setters are interchangeable.
     */
    public void setVersion(String version) {
        this.protocol = version;
    }

    public String getHeader(String name) {
        return headers.get(name.toLowerCase());
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void addHeader(String name, String value) {
        // A repeated header name replaces the earlier value; repeated values are not joined.
        headers.put(name.toLowerCase(), value);
    }

    /** Stores a header whose name is already lower case. */
    public void setHeaderDirect(String name, String value) {
        // The name must already be lower case, because getHeader lower-cases its argument and
        // would not find a mixed-case key stored here.
        headers.put(name, value);
    }

    /** The Content-Length header, or -1 when absent. */
    public long getContentLength() {
        String value = headers.get("content-length");
        // Surrounding whitespace is trimmed, but a non-numeric value throws NumberFormatException
        // from Long.parseLong.
        return value != null ? Long.parseLong(value.trim()) : -1;
    }

    public boolean isKeepAlive() {
        String connection = headers.get("connection");
        // For HTTP/1.0 the connection persists only with an explicit Connection: keep-alive. Any
        // other protocol persists unless the header is "close". The whole header value is
        // compared, ignoring case.
        if ("HTTP/1.0".equals(protocol)) {
            return connection != null && connection.equalsIgnoreCase("keep-alive");
        }
        return connection == null || !connection.equalsIgnoreCase("close");
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public void setBody(InputStream body) {
        // Same effect as setBodyStream; the byte body is left as it is, and getBodyStream prefers
        // the stream.
        this.bodyStream = body;
    }

    public void setBodyStream(InputStream bodyStream) {
        this.bodyStream = bodyStream;
    }

    /** The body as a stream: the streaming body, or the buffered bytes; null when there is none. */
    public InputStream getBodyStream() {
        if (bodyStream != null) {
            return bodyStream;
        }
        // Each call wraps the bytes in a new stream that starts at the first byte. A streaming
        // body, by contrast, is the same object on every call.
        return body != null ? new ByteArrayInputStream(body) : null;
    }

    /** The server name; over HTTP/1.1 the Host header without its port. */
    public String getServerName() {
        String host = headers.get("host");
        if (serverName == null && host != null) {
            // An explicitly set serverName wins. Otherwise "example.com:8080" gives "example.com"
            // and "[::1]:8080" gives "[::1]" with the brackets kept. Without a Host header the
            // result is null.
            return host.startsWith("[") ? host.substring(0, host.indexOf(']') + 1) : host.split(":")[0];
        }
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public void reset() {
        method = null;
        uri = null;
        path = null;
        queryString = null;
        protocol = "HTTP/1.1";
        headers.clear();
        body = null;
        bodyStream = null;
        serverName = null;
        serverPort = 0;
        secure = false;
    }
}
