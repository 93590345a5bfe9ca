/*
 * Answers every request with a response built from a status, a Content-Type header and a UTF-8
 * string body, keeping one instance per thread and ignoring the request.
 */
package zeph.http;

import java.util.function.Function;

/**
 * Pre-built handler that keeps one response per thread.
 */
public class StaticHandler implements Function<HttpRequest, HttpResponse> {
    
    private final ThreadLocal<HttpResponse> responsePool;
    
    public StaticHandler(int status, String contentType, String body) {
        // The initializer runs lazily, on the first get() in each thread, so threads never share
        // an instance; the constructor arguments are captured for those later builds.
        responsePool = ThreadLocal.withInitial(() -> {
            HttpResponse resp = new HttpResponse();
            resp.setStatus(status);
            resp.setHeader("Content-Type", contentType);
            resp.setBody(body);
            return resp;
        });
    }
    
    @Override
    public HttpResponse apply(HttpRequest request) {
        // Returns this thread's instance every time, so a change a caller makes to it persists
        // into later replies on the same thread.
        return responsePool.get();
    }
    
    public static StaticHandler hello() {
        return new StaticHandler(200, "text/plain", "Hello");
    }
}
