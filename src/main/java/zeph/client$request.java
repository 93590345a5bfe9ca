package zeph;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Var;

/**
 * (request [opts] [opts callback]): builds the request from opts and sends it through the default client;
 * a promise delivered with the response map (or {:opts :error}), also handed to the callback when given.
 */
public final class client$request extends AFunction {
    public static final Var sendRequestVar = RT.var("zeph.client", "send-request");
    public static final Var buildRequestVar = RT.var("zeph.client", "build-request");

    @Override
    public Object invoke(Object opts) {
        return invoke(opts, null);
    }

    @Override
    public Object invoke(Object opts, Object callback) {
        IFn makeRequest = new AFunction() {
            @Override
            public Object invoke() {
                return ((IFn)buildRequestVar.getRawRoot()).invoke(opts);
            }
        };
        return ((IFn)sendRequestVar.getRawRoot()).invoke(makeRequest, opts, callback);
    }
}
