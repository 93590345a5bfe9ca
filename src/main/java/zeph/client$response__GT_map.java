/*
 * Turns an HttpClientResponse into the map delivered by send-request. An error response
 * short-circuits to {:opts :error}. Otherwise the headers are copied into a transient map with
 * lower-cased keyword keys. The body is shaped by the :as option in opts, falling back to a UTF-8
 * string.
 */
package zeph;

import clojure.lang.AFunction;
import clojure.lang.ITransientMap;
import clojure.lang.Keyword;
import clojure.lang.PersistentArrayMap;
import clojure.lang.RT;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import zeph.client.HttpClientResponse;

/**
 * (response->map [^HttpClientResponse response]): {:status :headers :body :opts}, headers with
 * lower-case keyword keys, the body as :as says (:text, :byte-array or :stream); {:opts :error} on failure.
 */
public final class client$response__GT_map extends AFunction {
    public static final Keyword statusKey = RT.keyword(null, "status");
    public static final Keyword headersKey = RT.keyword(null, "headers");
    public static final Keyword bodyKey = RT.keyword(null, "body");
    public static final Keyword optsKey = RT.keyword(null, "opts");
    public static final Keyword errorKey = RT.keyword(null, "error");
    public static final Keyword asKey = RT.keyword(null, "as");
    public static final Keyword byteArrayKey = RT.keyword(null, "byte-array");
    public static final Keyword streamKey = RT.keyword(null, "stream");

    @Override
    public Object invoke(Object response) {
        HttpClientResponse resp = (HttpClientResponse)response;
        Object opts = resp.getOpts();
        if (resp.getError() != null) {
            return RT.mapUniqueKeys(optsKey, opts, errorKey, resp.getError());
        }
        // Headers that differ only in case map to the same keyword; the entry seen later in the
        // map's iteration order wins.
        ITransientMap headers = PersistentArrayMap.EMPTY.asTransient();
        for (Map.Entry<String, String> header : resp.getHeaders().entrySet()) {
            headers = headers.assoc(RT.keyword(null, header.getKey().toLowerCase()), header.getValue());
        }
        // RT.get on nil opts returns nil, so a response without opts gets the text body.
        Object as = RT.get(opts, asKey);
        Object body;
        // :stream goes through getBodyStream, which wraps buffered bytes in a fresh stream when
        // the response was not streamed. :byte-array hands back the raw array, which is null for a
        // streaming response.
        if (streamKey.equals(as)) {
            body = resp.getBodyStream();
        } else if (byteArrayKey.equals(as)) {
            body = resp.getBody();
        } else {
            // Any other :as value, including none, decodes the buffered bytes as UTF-8. A
            // streaming response has no buffered bytes, so :body ends up nil here.
            body = resp.getBody() != null ? new String(resp.getBody(), StandardCharsets.UTF_8) : null;
        }
        return RT.mapUniqueKeys(statusKey, resp.getStatus(), headersKey, headers.persistent(),
                bodyKey, body, optsKey, opts);
    }
}
