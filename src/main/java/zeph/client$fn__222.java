/*
 * Installs the function behind send-request when invoked. It first sets the private metadata on
 * the var, then binds the var's root to a three-argument function. That function creates a
 * promise, builds the request through makeRequest, fetches the default client through get-client
 * and sends the request. On completion it either converts the response with response->map or wraps
 * the error, and respond then calls the user's callback and delivers the promise. Callers of
 * send-request only work after this has been invoked.
 */
package zeph;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.Keyword;
import clojure.lang.PersistentList;
import clojure.lang.RT;
import clojure.lang.Symbol;
import clojure.lang.Tuple;
import clojure.lang.Var;

import java.util.Arrays;

import zeph.client.HttpClientNio;
import zeph.client.HttpClientRequest;

/**
 * (defn- send-request [make-request opts callback]): what request and execute share. Calls make-request
 * for the HttpClientRequest, sends it through the default client and returns a promise delivered with the
 * response map; the callback, when given, is called with the same map first. A failure (building the
 * request, connecting, TLS, the timeout) arrives as {:opts opts :error e}, never as a thrown exception.
 */
public final class client$fn__222 extends AFunction {
    /**
     * Only the Vars are captured here; their roots are read again on each call, so rebinding
     * get-client or response->map takes effect without touching this class.
     */
    public static final Var sendRequestVar = RT.var("zeph.client", "send-request");
    public static final Var getClientVar = RT.var("zeph.client", "get-client");
    public static final Var responseToMapVar = RT.var("zeph.client", "response->map");
    public static final Var promiseVar = RT.var("clojure.core", "promise");
    public static final Var deliverVar = RT.var("clojure.core", "deliver");
    public static final Keyword optsKey = RT.keyword(null, "opts");
    public static final Keyword errorKey = RT.keyword(null, "error");
    /**
     * Mirrors the defn's metadata (private flag, arglists, source position); it is set before
     * bindRoot so the var carries it once the function is installed.
     */
    public static final IPersistentMap sendRequestMeta = RT.map(RT.keyword(null, "private"), Boolean.TRUE,
            RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(Tuple.create(
                    Symbol.intern(null, "make-request"), Symbol.intern(null, "opts"), Symbol.intern(null, "callback")))),
            RT.keyword(null, "line"), Integer.valueOf(80), RT.keyword(null, "column"), Integer.valueOf(1),
            RT.keyword(null, "file"), "zeph/client.clj");

    @Override
    public Object invoke() {
        Var v = sendRequestVar;
        v.setMeta(sendRequestMeta);
        v.bindRoot(new AFunction() {
            @Override
            public Object invoke(Object makeRequest, Object opts, Object callback) {
                // The promise is created before anything can fail, so the synchronous failure path
                // and the asynchronous completion both deliver the same object that is returned.
                Object p = ((IFn)promiseVar.getRawRoot()).invoke();
                try {
                    HttpClientRequest req = (HttpClientRequest)((IFn)makeRequest).invoke();
                    HttpClientNio client = (HttpClientNio)((IFn)getClientVar.getRawRoot()).invoke();
                    // The completion action runs on whichever thread completes the stage. When
                    // error is non-null, the response is not used.
                    client.request(req).whenComplete((response, error) -> {
                        Object m;
                        try {
                            m = error == null ? ((IFn)responseToMapVar.getRawRoot()).invoke(response)
                                    : RT.mapUniqueKeys(optsKey, opts, errorKey, error);
                        } catch (Exception e) {
                            m = RT.mapUniqueKeys(optsKey, opts, errorKey, e);
                        }
                        respond(p, callback, m);
                    });
                } catch (Exception e) {
                    respond(p, callback, RT.mapUniqueKeys(optsKey, opts, errorKey, e));
                }
                return p;
            }
        });
        return v;
    }

    /**
     * Calls the callback first and delivers in finally, so an exception from the callback still
     * delivers the promise and then propagates. A nil callback is skipped.
     */
    private static void respond(Object p, Object callback, Object m) {
        try {
            if (callback != null) {
                ((IFn)callback).invoke(m);
            }
        } finally {
            ((IFn)deliverVar.getRawRoot()).invoke(p, m);
        }
    }
}
