/*
 * Converts a Ring response map into an HttpResponse in three steps: status, then headers, then
 * body. Header names go through clojure.core/name and values through str. The body is dispatched
 * on its runtime type to the matching setBody overload.
 */
package zeph;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.ISeq;
import clojure.lang.Keyword;
import clojure.lang.RT;
import clojure.lang.Sequential;
import clojure.lang.Var;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

import zeph.http.HttpResponse;

/** (build-response [ring-resp]): a Ring response map as an HttpResponse. */
public final class ring$build_response extends AFunction {
    public static final Keyword const__0 = RT.keyword(null, "status");
    public static final Keyword const__1 = RT.keyword(null, "headers");
    public static final Keyword const__2 = RT.keyword(null, "body");
    public static final Var const__3 = RT.var("clojure.core", "name");
    public static final Var const__4 = RT.var("clojure.core", "str");
    public static final Var const__5 = RT.var("clojure.core", "apply");

    public Object invoke(Object ringResp) {
        Object status = RT.get(ringResp, const__0);
        Object body = RT.get(ringResp, const__2);
        // A missing :status gives 200; a non-numeric status throws ClassCastException.
        HttpResponse resp = new HttpResponse().setStatus(status != null ? ((Number) status).intValue() : 200);
        // RT.seq of a nil :headers is null, so a response with no headers skips the loop.
        for (ISeq s = RT.seq(RT.get(ringResp, const__1)); s != null; s = s.next()) {
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) s.first();
            // Vectors and lists are Sequential, so {"Set-Cookie" ["a=1" "b=2"]} adds two header
            // lines. A string value is neither and takes the single-value path below.
            if (e.getValue() instanceof ISeq || e.getValue() instanceof Sequential) {
                // A seq of values: one header line for each
                for (ISeq v = RT.seq(e.getValue()); v != null; v = v.next()) {
                    resp.addHeader((String) ((IFn) const__3.getRawRoot()).invoke(e.getKey()),
                            (String) ((IFn) const__4.getRawRoot()).invoke(v.first()));
                }
                continue;
            }
            // name turns a keyword key such as :content-type into "content-type", and a string key
            // passes through unchanged.
            resp.setHeader((String) ((IFn) const__3.getRawRoot()).invoke(e.getKey()),
                    (String) ((IFn) const__4.getRawRoot()).invoke(e.getValue()));
        }
        // With no body, only the status and headers are set.
        if (body == null) {
            return resp;
        } else if (body instanceof String) {
            resp.setBody((String) body);
        } else if (body instanceof byte[]) {
            resp.setBody((byte[]) body);
        } else if (body instanceof File) {
            resp.setBody((File) body);
        } else if (body instanceof InputStream) {
            resp.setBody((InputStream) body);
        } else if (body instanceof ISeq || body instanceof Sequential) {
            // A seq body such as ["a" 1 "b"] is joined with apply str into "a1b".
            resp.setBody((String) ((IFn) const__5.getRawRoot()).invoke(const__4.getRawRoot(), body));
        } else {
            // Any other value is sent in its str form; for example, the number 42 becomes "42".
            resp.setBody((String) ((IFn) const__4.getRawRoot()).invoke(body));
        }
        return resp;
    }
}
