/*
 * Normalises the three arities into (url opts callback), adds :url and :method :put to opts, and
 * hands them with the callback to request, returning request's promise.
 */
package zeph;

import clojure.lang.AFunction;
import clojure.lang.Fn;
import clojure.lang.IFn;
import clojure.lang.Keyword;
import clojure.lang.RT;
import clojure.lang.Var;

/** (put [url] [url opts-or-callback] [url opts callback]): a PUT request through request; returns its promise. */
public final class client$put extends AFunction {
    public static final Var requestVar = RT.var("zeph.client", "request");
    public static final Var assocVar = RT.var("clojure.core", "assoc");
    public static final Keyword urlKey = RT.keyword(null, "url");
    public static final Keyword methodKey = RT.keyword(null, "method");
    public static final Keyword putKey = RT.keyword(null, "put");

    @Override
    public Object invoke(Object url) {
        return invoke(url, null, null);
    }

    @Override
    public Object invoke(Object url, Object optsOrCallback) {
        // The test is for Fn rather than IFn, because maps and keywords are also IFn. So (put u f)
        // becomes (put u nil f), while (put u {:as :text}) treats the map as opts.
        if (optsOrCallback instanceof Fn) {
            return invoke(url, null, optsOrCallback);
        }
        return invoke(url, optsOrCallback, null);
    }

    @Override
    public Object invoke(Object url, Object opts, Object callback) {
        // assoc on nil opts yields a new map. The given url and :put overwrite any :url or :method
        // already present in opts.
        Object requestOpts = ((IFn)assocVar.getRawRoot()).invoke(opts, urlKey, url, methodKey, putKey);
        return ((IFn)requestVar.getRawRoot()).invoke(requestOpts, callback);
    }
}
