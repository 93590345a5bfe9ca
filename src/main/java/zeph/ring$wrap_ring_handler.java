/*
 * Adapts a Ring handler to java.util.function.Function. Each request is built into a Ring map and
 * passed to the handler, and the result is converted with build-response. The three helper vars
 * are read through getRawRoot on every request.
 */
package zeph;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Var;

import java.util.function.Function;

import zeph.http.HttpRequest;
import zeph.http.HttpResponse;

/** (wrap-ring-handler [handler]): the handler as a Function&lt;HttpRequest, HttpResponse&gt; for HttpServer. */
public final class ring$wrap_ring_handler extends AFunction {
    public static final Var const__0 = RT.var("zeph.ring", "build-request-map");
    public static final Var const__1 = RT.var("zeph.ring", "build-response");
    public static final Var const__2 = RT.var("zeph.ring", "error-response");

    public Object invoke(Object handler) {
        return new Function<HttpRequest, HttpResponse>() {
            public HttpResponse apply(HttpRequest req) {
                try {
                    // handler is cast to IFn on each request, so a non-function argument fails
                    // only at first use, and the catch below then handles it.
                    Object resp = ((IFn) handler).invoke(((IFn) const__0.getRawRoot()).invoke(req));
                    // A handler may return an HttpResponse directly, which skips build-response.
                    return (HttpResponse) (resp instanceof HttpResponse ? resp
                            : ((IFn) const__1.getRawRoot()).invoke(resp));
                } catch (Exception e) {
                    // Any Exception from building the map, running the handler or converting the
                    // result yields the 500 response. Errors are not caught and propagate.
                    return (HttpResponse) ((IFn) const__2.getRawRoot()).invoke();
                }
            }
        };
    }
}
