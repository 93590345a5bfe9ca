/*
 * Decides from the response headers whether a response is a server-sent events stream.
 */
package zeph;

import clojure.lang.AFunction;
import clojure.lang.Keyword;
import clojure.lang.RT;

/** (sse-content-type? headers): true when the response headers say text/event-stream. */
public final class cli$sse_content_type_QMARK_ extends AFunction {
    public static final Keyword const__0 = RT.keyword(null, "content-type");

    public Object invoke(Object headers) {
        Object type = RT.get(headers, const__0);
        // The lookup uses the :content-type keyword, so the headers map must be keyword-keyed. The
        // match is a case-insensitive substring test, so `Text/Event-Stream; charset=utf-8`
        // counts.
        return type != null && type.toString().toLowerCase().contains("text/event-stream") ? Boolean.TRUE : Boolean.FALSE;
    }
}
