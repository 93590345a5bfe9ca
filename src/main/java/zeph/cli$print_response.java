/*
 * Renders one client response on the terminal. An :error takes priority: its message goes to
 * stderr and nothing else prints. Otherwise the status line and headers print unless :body-only is
 * set, followed by a blank separator. The body prints unless :headers-only is set. An InputStream
 * body whose headers pass sse-content-type? is streamed line by line. Any other body is read
 * whole, decoded, passed through try-format-json and printed.
 */
package zeph;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.Keyword;
import clojure.lang.RT;
import clojure.lang.Var;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * (print-response response opts): HTTPie style: the status line, the headers, a blank line and the
 * body (JSON pretty-printed, an event stream line by line as it arrives); :body-only prints only the
 * body, :headers-only only the status and headers. An :error is printed to stderr with its URL, and
 * with a hint about -k when it is an SSL error.
 */
public final class cli$print_response extends AFunction {
    public static final Keyword const__0 = RT.keyword(null, "status");
    public static final Keyword const__1 = RT.keyword(null, "headers");
    public static final Keyword const__2 = RT.keyword(null, "body");
    public static final Keyword const__3 = RT.keyword(null, "error");
    public static final Keyword const__4 = RT.keyword(null, "body-only");
    public static final Keyword const__5 = RT.keyword(null, "headers-only");
    public static final Keyword const__6 = RT.keyword(null, "url");
    public static final Var const__7 = RT.var("clojure.core", "println");
    public static final Var const__8 = RT.var("zeph.cli", "colorize");
    public static final Keyword const__9 = RT.keyword(null, "red");
    public static final Keyword const__10 = RT.keyword(null, "yellow");
    public static final Var const__11 = RT.var("zeph.cli", "ssl-error?");
    public static final Var const__12 = RT.var("zeph.cli", "format-status");
    public static final Var const__13 = RT.var("zeph.cli", "format-header");
    public static final Var const__14 = RT.var("zeph.cli", "sse-content-type?");
    public static final Var const__15 = RT.var("zeph.cli", "print-sse-stream");
    public static final Var const__16 = RT.var("clojure.core", "slurp");
    public static final Var const__17 = RT.var("zeph.cli", "try-format-json");
    public static final Var const__18 = RT.var("clojure.core", "print");
    public static final Var const__19 = RT.var("clojure.core", "flush");

    public Object invoke(Object response, Object opts) {
        Object headers = RT.get(response, const__1);
        Object body = RT.get(response, const__2);
        Object error = RT.get(response, const__3);
        IFn println = (IFn) const__7.getRawRoot();
        IFn colorize = (IFn) const__8.getRawRoot();
        if (error != null) {
            // Binding *out* to the current *err* writer sends the println calls here to stderr,
            // leaving stdout for response data alone. The binding is popped in finally.
            Var.pushThreadBindings(RT.map(RT.OUT, RT.ERR.deref()));
            try {
                // The message falls back to the exception's simple class name when getMessage is
                // null, and a non-Throwable error is shown as it is. For example, an exception
                // without a message prints only its class name.
                Object message = error instanceof Throwable && ((Throwable) error).getMessage() != null
                    ? ((Throwable) error).getMessage()
                    : error instanceof Throwable ? error.getClass().getSimpleName() : error;
                println.invoke(colorize.invoke(const__9, "Error: request to " + RT.get(opts, const__6) + " failed: " + message));
                if (RT.booleanCast(((IFn) const__11.getRawRoot()).invoke(error))) {
                    println.invoke(colorize.invoke(const__10, "Hint: use -k (--insecure) to skip SSL certificate verification"));
                }
            } finally {
                Var.popThreadBindings();
            }
            return null;
        }
        // With both :body-only and :headers-only set, neither block runs, so nothing is printed.
        boolean headersOnly = RT.booleanCast(RT.get(opts, const__5));
        if (!RT.booleanCast(RT.get(opts, const__4))) {
            println.invoke(((IFn) const__12.getRawRoot()).invoke(RT.get(response, const__0)));
            // A nil header map prints no header lines. Otherwise the headers must be a
            // java.util.Map, which Clojure persistent maps are.
            for (Map.Entry<?, ?> header : (headers == null ? Map.of() : (Map<?, ?>) headers).entrySet()) {
                println.invoke(((IFn) const__13.getRawRoot()).invoke(header.getKey(), header.getValue()));
            }
            // The blank line between headers and body is left out when only headers are wanted.
            if (!headersOnly) {
                println.invoke();
            }
        }
        if (!headersOnly) {
            // Only a stream body is printed as an event stream; a byte array or string with the
            // same header is printed whole.
            if (body instanceof InputStream && RT.booleanCast(((IFn) const__14.getRawRoot()).invoke(headers))) {
                ((IFn) const__15.getRawRoot()).invoke(body);
            } else {
                // A stream is slurped to text, a byte array decoded as UTF-8, and anything else
                // used as it is. A nil or empty result prints nothing.
                Object text = body instanceof InputStream ? ((IFn) const__16.getRawRoot()).invoke(body)
                    : body instanceof byte[] ? new String((byte[]) body, StandardCharsets.UTF_8) : body;
                if (text != null && !text.toString().isEmpty()) {
                    // print is used when the shown text already ends in a newline, so no blank
                    // line is added; println is used otherwise. flush then pushes the text out at
                    // once.
                    Object shown = ((IFn) const__17.getRawRoot()).invoke(text);
                    ((IFn) (shown.toString().endsWith("\n") ? const__18 : const__7).getRawRoot()).invoke(shown);
                    ((IFn) const__19.getRawRoot()).invoke();
                }
            }
        }
        return null;
    }
}
