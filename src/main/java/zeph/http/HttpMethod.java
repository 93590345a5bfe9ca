/*
 * Names nine HTTP request methods and maps text to them in two ways: parse takes a String, ignores
 * case and throws on an unknown name, while parseBytes matches raw request bytes in place, exact
 * upper-case ASCII only, and returns null when nothing matches.
 */
package zeph.http;

public enum HttpMethod {
    GET,
    POST,
    PUT,
    DELETE,
    PATCH,
    HEAD,
    OPTIONS,
    TRACE,
    CONNECT;

    /**
     * Upper-casing first lets "get" or "Get" map to GET; a null argument fails with
     * NullPointerException at the toUpperCase call.
     */
    public static HttpMethod parse(String method) {
        return switch (method.toUpperCase()) {
            case "GET" -> GET;
            case "POST" -> POST;
            case "PUT" -> PUT;
            case "DELETE" -> DELETE;
            case "PATCH" -> PATCH;
            case "HEAD" -> HEAD;
            case "OPTIONS" -> OPTIONS;
            case "TRACE" -> TRACE;
            case "CONNECT" -> CONNECT;
            default -> throw new IllegalArgumentException("Unknown HTTP method: " + method);
        };
    }

    /**
     * Reads buf from offset up to but not including end, without building a String; end must stay
     * within buf, or the byte reads throw ArrayIndexOutOfBoundsException.
     */
    public static HttpMethod parseBytes(byte[] buf, int offset, int end) {
        // Length picks the candidate group first, so only same-size names are compared; for
        // example offset 0 and end 4 gives 4, testing only POST and HEAD.
        int len = end - offset;
        // Match method name by length, then by ASCII bytes
        if (len == 3) {
            if (buf[offset] == 'G' && buf[offset + 1] == 'E' && buf[offset + 2] == 'T')
                return GET;
            if (buf[offset] == 'P' && buf[offset + 1] == 'U' && buf[offset + 2] == 'T')
                return PUT;
        } else if (len == 4) {
            if (buf[offset] == 'P' && buf[offset + 1] == 'O' && buf[offset + 2] == 'S' && buf[offset + 3] == 'T')
                return POST;
            if (buf[offset] == 'H' && buf[offset + 1] == 'E' && buf[offset + 2] == 'A' && buf[offset + 3] == 'D')
                return HEAD;
        } else if (len == 5) {
            if (buf[offset] == 'P' && buf[offset + 1] == 'A' && buf[offset + 2] == 'T' && buf[offset + 3] == 'C'
                    && buf[offset + 4] == 'H')
                return PATCH;
            if (buf[offset] == 'T' && buf[offset + 1] == 'R' && buf[offset + 2] == 'A' && buf[offset + 3] == 'C'
                    && buf[offset + 4] == 'E')
                return TRACE;
        } else if (len == 6) {
            if (buf[offset] == 'D' && buf[offset + 1] == 'E' && buf[offset + 2] == 'L' && buf[offset + 3] == 'E'
                    && buf[offset + 4] == 'T' && buf[offset + 5] == 'E')
                return DELETE;
        } else if (len == 7) {
            if (buf[offset] == 'O' && buf[offset + 1] == 'P' && buf[offset + 2] == 'T' && buf[offset + 3] == 'I'
                    && buf[offset + 4] == 'O' && buf[offset + 5] == 'N' && buf[offset + 6] == 'S')
                return OPTIONS;
            if (buf[offset] == 'C' && buf[offset + 1] == 'O' && buf[offset + 2] == 'N' && buf[offset + 3] == 'N'
                    && buf[offset + 4] == 'E' && buf[offset + 5] == 'C' && buf[offset + 6] == 'T')
                return CONNECT;
        }
        // Reached for unknown names, lower-case names such as "get", and empty or negative ranges.
        return null;
    }
}
