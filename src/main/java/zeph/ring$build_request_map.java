/*
 * Implements a one-argument Clojure function that turns an HttpRequest into a Ring request map.
 * The keywords and vars are resolved once into static fields. invoke then reads each request
 * property and pairs it with its keyword in a single map.
 */
package zeph;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.Keyword;
import clojure.lang.PersistentArrayMap;
import clojure.lang.RT;
import clojure.lang.Var;

import zeph.http.HttpRequest;

/** (build-request-map [^HttpRequest req]): the Ring request map of a request. */
public final class ring$build_request_map extends AFunction {
    /**
     * Read through getRawRoot on every call, so a redefinition of method-keywords in zeph.ring
     * takes effect. RT.get on it maps the request method to a keyword, and gives nil for a method
     * it lacks.
     */
    public static final Var const__0 = RT.var("zeph.ring", "method-keywords");
    public static final Var const__1 = RT.var("clojure.core", "into");
    public static final Keyword const__2 = RT.keyword(null, "server-port");
    public static final Keyword const__3 = RT.keyword(null, "server-name");
    public static final Keyword const__4 = RT.keyword(null, "uri");
    public static final Keyword const__5 = RT.keyword(null, "query-string");
    public static final Keyword const__6 = RT.keyword(null, "scheme");
    public static final Keyword const__7 = RT.keyword(null, "https");
    public static final Keyword const__8 = RT.keyword(null, "http");
    public static final Keyword const__9 = RT.keyword(null, "request-method");
    public static final Keyword const__10 = RT.keyword(null, "protocol");
    public static final Keyword const__11 = RT.keyword(null, "headers");
    public static final Keyword const__12 = RT.keyword(null, "body");

    public Object invoke(Object req) {
        // An argument that is not an HttpRequest fails here with ClassCastException.
        HttpRequest r = (HttpRequest) req;
        // mapUniqueKeys relies on distinct keys, and the nine keywords here differ. :scheme is
        // :https only when isSecure is true. Headers are poured into an empty Clojure map with
        // clojure.core/into.
        return RT.mapUniqueKeys(new Object[]{
                const__2, r.getServerPort(),
                const__3, r.getServerName(),
                const__4, r.getPath(),
                const__5, r.getQueryString(),
                const__6, r.isSecure() ? const__7 : const__8,
                const__9, RT.get(const__0.getRawRoot(), r.getMethod()),
                const__10, r.getProtocol(),
                const__11, ((IFn) const__1.getRawRoot()).invoke(PersistentArrayMap.EMPTY, r.getHeaders()),
                const__12, r.getBodyStream()});
    }
}
