/*
 * Answers every request with one response built once in the constructor from a status, a
 * Content-Type header and a UTF-8 string body; the request itself is ignored.
 */
package zeph.http;

import java.util.function.Function;

/**
 * Lightweight handler that returns the same pre-built response for every request.
 */
public class PreEncodedHandler implements Function<HttpRequest, HttpResponse> {

    private final HttpResponse response;

    public PreEncodedHandler(int status, String contentType, String body) {
        this.response = new HttpResponse();
        this.response.setStatus(status);
        this.response.setHeader("Content-Type", contentType);
        this.response.setBody(body);
        this.response.encode();
    }

    @Override
    public HttpResponse apply(HttpRequest request) {
        // The same instance goes to every caller on every thread, so a change one caller makes to
        // it shows in every later reply.
        return response;
    }

    public static PreEncodedHandler hello() {
        return new PreEncodedHandler(200, "text/plain", "Hello");
    }
}
