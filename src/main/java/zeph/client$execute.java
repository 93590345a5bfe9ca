package zeph;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.Keyword;
import clojure.lang.RT;
import clojure.lang.Var;

import java.util.Map;

import zeph.client.HttpClientRequest;

/**
 * (execute [^HttpClientRequest req] [req opts]): sends a ready request through the default client;
 * opts are handed to the request (:as, and :timeout when given). The same promise as request.
 */
public final class client$execute extends AFunction {
    public static final Var sendRequestVar = RT.var("zeph.client", "send-request");
    public static final Keyword timeoutKey = RT.keyword(null, "timeout");

    @Override
    public Object invoke(Object req) {
        return invoke(req, null);
    }

    @Override
    public Object invoke(Object req, Object opts) {
        HttpClientRequest request = (HttpClientRequest)req;
        if (opts != null) {
            request.opts((Map<String, Object>)opts);
            Object timeout = RT.get(opts, timeoutKey);
            if (timeout != null) {
                request.timeout(RT.intCast(timeout));
            }
        }
        IFn makeRequest = new AFunction() {
            @Override
            public Object invoke() {
                return request;
            }
        };
        return ((IFn)sendRequestVar.getRawRoot()).invoke(makeRequest, request.getOpts(), null);
    }
}
