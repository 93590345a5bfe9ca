package zeph;

import clojure.lang.AFunction;

import java.util.regex.Pattern;

/**
 * (url? s): true for http:// and https:// URLs, the :PORT/path shorthand for localhost, and
 * host[:port][/path] without scheme; false for request items such as name=value or Header:Value.
 */
public final class cli$url_QMARK_ extends AFunction {
    public static final Pattern const__0 =
        Pattern.compile("^(https?://.+|:\\d*([/?].*)?|(\\[[0-9A-Fa-f:.]+\\]|[\\w.-]+)(:\\d+)?([/?].*)?)$");

    public Object invoke(Object s) {
        return const__0.matcher((String) s).find() ? Boolean.TRUE : Boolean.FALSE;
    }
}
