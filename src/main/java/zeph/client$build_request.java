/*
 * Translates a Clojure options map into an HttpClientRequest through its fluent setters. The URL
 * and method are set first. Headers, body, query parameters, form parameters, multipart parts and
 * basic auth are applied only when their keys are present. Numeric and boolean settings fall back
 * to fixed defaults. The trace settings prefer the map's own keys and otherwise read the current
 * thread value of the zeph.client dynamic vars, while force-HTTP/1 comes only from its var.
 * Finally the whole map is attached through opts.
 */
package zeph;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.Keyword;
import clojure.lang.RT;
import clojure.lang.Var;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import zeph.client.HttpClientRequest;

/**
 * (build-request [{:keys [url method headers body ...] :or {method :get timeout 30000 ...} :as opts}]):
 * the HttpClientRequest for an options map; trace options fall back to *trace*, *trace-detail*, *trace-limit*.
 */
public final class client$build_request extends AFunction {
    public static final Var nameVar = RT.var("clojure.core", "name");
    public static final Var traceVar = RT.var("zeph.client", "*trace*");
    public static final Var traceDetailVar = RT.var("zeph.client", "*trace-detail*");
    public static final Var traceLimitVar = RT.var("zeph.client", "*trace-limit*");
    public static final Var forceHttp1Var = RT.var("zeph.client", "*force-http1*");
    public static final Keyword urlKey = RT.keyword(null, "url");
    public static final Keyword methodKey = RT.keyword(null, "method");
    public static final Keyword headersKey = RT.keyword(null, "headers");
    public static final Keyword bodyKey = RT.keyword(null, "body");
    public static final Keyword queryParamsKey = RT.keyword(null, "query-params");
    public static final Keyword formParamsKey = RT.keyword(null, "form-params");
    public static final Keyword multipartKey = RT.keyword(null, "multipart");
    public static final Keyword timeoutKey = RT.keyword(null, "timeout");
    public static final Keyword keepaliveKey = RT.keyword(null, "keepalive");
    public static final Keyword followRedirectsKey = RT.keyword(null, "follow-redirects");
    public static final Keyword maxRedirectsKey = RT.keyword(null, "max-redirects");
    public static final Keyword insecureKey = RT.keyword(null, "insecure?");
    public static final Keyword basicAuthKey = RT.keyword(null, "basic-auth");
    public static final Keyword traceKey = RT.keyword(null, "trace");
    public static final Keyword traceDetailKey = RT.keyword(null, "trace-detail");
    public static final Keyword traceLimitKey = RT.keyword(null, "trace-limit");
    public static final Keyword progressKey = RT.keyword(null, "progress");
    public static final Keyword getKey = RT.keyword(null, "get");

    @Override
    public Object invoke(Object opts) {
        HttpClientRequest req = new HttpClientRequest()
                .url((String)RT.get(opts, urlKey))
                .method((String)((IFn)nameVar.getRawRoot()).invoke(RT.get(opts, methodKey, getKey)));
        Object headers = RT.get(opts, headersKey);
        if (headers != null) {
            req.headers((Map<?, ?>)headers);
        }
        Object body = RT.get(opts, bodyKey);
        // The body is dispatched on its runtime type: String, byte[], File or InputStream. A body
        // of any other type is never passed to the request.
        if (body instanceof String) {
            req.body((String)body);
        } else if (body instanceof byte[]) {
            req.body((byte[])body);
        } else if (body instanceof File) {
            req.body((File)body);
        } else if (body instanceof InputStream) {
            req.body((InputStream)body);
        }
        Object queryParams = RT.get(opts, queryParamsKey);
        if (queryParams != null) {
            req.queryParams((Map<?, ?>)queryParams);
        }
        Object formParams = RT.get(opts, formParamsKey);
        if (formParams != null) {
            req.formParams((Map<?, ?>)formParams);
        }
        Object multipart = RT.get(opts, multipartKey);
        if (multipart != null) {
            req.multipart((List<?>)multipart);
        }
        Object basicAuth = RT.get(opts, basicAuthKey);
        if (basicAuth != null) {
            // :basic-auth is read positionally as a two-element sequence of user and password,
            // both of which must be Strings.
            req.basicAuth((String)RT.nth(basicAuth, 0), (String)RT.nth(basicAuth, 1));
        }
        Object trace = RT.get(opts, traceKey);
        Object traceDetail = RT.get(opts, traceDetailKey);
        Object traceLimit = RT.get(opts, traceLimitKey);
        // Defaults are 30000 for the timeout, 120000 for keepalive, 5 for max redirects, true for
        // following redirects, and false for insecure and progress. intCast throws when a value
        // exceeds the int range. For trace, an explicit false in the map is not nil, so it
        // overrides a var bound to true. The trace limit must be a Number, whichever source
        // supplies it.
        return req.timeout(RT.intCast(RT.get(opts, timeoutKey, 30000L)))
                .keepalive(RT.intCast(RT.get(opts, keepaliveKey, 120000L)))
                .followRedirects(RT.booleanCast(RT.get(opts, followRedirectsKey, Boolean.TRUE)))
                .maxRedirects(RT.intCast(RT.get(opts, maxRedirectsKey, 5L)))
                .insecure(RT.booleanCast(RT.get(opts, insecureKey, Boolean.FALSE)))
                .forceHttp1(RT.booleanCast(forceHttp1Var.deref()))
                .trace(RT.booleanCast(trace != null ? trace : traceVar.deref()))
                .traceDetail(RT.booleanCast(traceDetail != null ? traceDetail : traceDetailVar.deref()))
                .traceLimit(((Number)(traceLimit != null ? traceLimit : traceLimitVar.deref())).longValue())
                .progress(RT.booleanCast(RT.get(opts, progressKey, Boolean.FALSE)))
                .opts((Map<String, Object>)opts);
    }
}
