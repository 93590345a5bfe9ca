/*
 * Turns a numeric status into a coloured status line. The colour comes from the code's range, the
 * text from HttpStatus's prebuilt line bytes, and colorize joins the two.
 */
package zeph;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.Keyword;
import clojure.lang.RT;
import clojure.lang.Var;
import zeph.http.HttpStatus;

import java.nio.charset.StandardCharsets;

/** (format-status status): the status line, green for 1xx/2xx, yellow for 3xx, red for errors. */
public final class cli$format_status extends AFunction {
    public static final Var const__0 = RT.var("zeph.cli", "colorize");
    public static final Keyword const__1 = RT.keyword(null, "green");
    public static final Keyword const__2 = RT.keyword(null, "yellow");
    public static final Keyword const__3 = RT.keyword(null, "red");

    public Object invoke(Object status) {
        int code = RT.intCast(status);
        // Codes below 300 are green, 300 to 399 yellow and the rest red. For example, 204 is
        // green, 301 yellow and 404 red.
        Keyword color = code < 300 ? const__1 : code < 400 ? const__2 : const__3;
        // trim strips surrounding whitespace, such as a trailing line break, from the decoded
        // bytes.
        String line = new String(HttpStatus.getStatusLineBytes(code), StandardCharsets.US_ASCII).trim();
        return ((IFn) const__0.getRawRoot()).invoke(color, line);
    }
}
