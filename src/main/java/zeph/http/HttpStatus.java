/*
 * Builds "HTTP/1.1 code reason\r\n" status lines as US-ASCII bytes and caches them. Reasons come
 * from a fixed table, and a code not in it gets "Unknown". Each code's bytes are computed once
 * into a concurrent map, and the same array is returned afterwards, so callers must not modify it.
 * The protocol in the line is always HTTP/1.1.
 */
package zeph.http;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * HTTP status lines, encoded once per code.
 */
public final class HttpStatus {

    private static final Map<Integer, String> REASONS = Map.ofEntries(
            Map.entry(100, "Continue"), Map.entry(101, "Switching Protocols"),
            Map.entry(200, "OK"), Map.entry(201, "Created"), Map.entry(202, "Accepted"),
            Map.entry(204, "No Content"), Map.entry(206, "Partial Content"),
            Map.entry(301, "Moved Permanently"), Map.entry(302, "Found"), Map.entry(303, "See Other"),
            Map.entry(304, "Not Modified"), Map.entry(307, "Temporary Redirect"), Map.entry(308, "Permanent Redirect"),
            Map.entry(400, "Bad Request"), Map.entry(401, "Unauthorized"), Map.entry(403, "Forbidden"),
            Map.entry(404, "Not Found"), Map.entry(405, "Method Not Allowed"), Map.entry(408, "Request Timeout"),
            Map.entry(409, "Conflict"), Map.entry(411, "Length Required"), Map.entry(413, "Payload Too Large"),
            Map.entry(415, "Unsupported Media Type"), Map.entry(429, "Too Many Requests"),
            Map.entry(500, "Internal Server Error"), Map.entry(501, "Not Implemented"), Map.entry(502, "Bad Gateway"),
            Map.entry(503, "Service Unavailable"), Map.entry(504, "Gateway Timeout"));

    /**
     * Grows by one entry for each distinct code ever requested; entries are never removed.
     */
    private static final Map<Integer, byte[]> STATUS_LINES = new ConcurrentHashMap<>();

    private HttpStatus() {
    }

    /** The whole status line with its CRLF, e.g. "HTTP/1.1 200 OK\r\n". */
    public static byte[] getStatusLineBytes(int status) {
        // Example: 418 is not in the table, so it yields "HTTP/1.1 418 Unknown\r\n".
        // computeIfAbsent makes concurrent first calls for a code store only one array.
        return STATUS_LINES.computeIfAbsent(status, code -> ("HTTP/1.1 " + code + " "
                + REASONS.getOrDefault(code, "Unknown") + "\r\n").getBytes(StandardCharsets.US_ASCII));
    }
}
