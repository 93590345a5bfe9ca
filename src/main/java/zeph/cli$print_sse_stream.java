/*
 * Copies a server-sent event stream to *out* one line at a time, decoding it as UTF-8. Each line
 * is coloured by where its first colon falls, and output is flushed after every line so events
 * show as they arrive. The method returns only when the stream ends, and try-with-resources closes
 * the reader then or on an error.
 */
package zeph;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.Keyword;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** (print-sse-stream body-stream): prints each line of an event stream as soon as it arrives, field names in cyan. */
public final class cli$print_sse_stream extends AFunction {
    public static final Var const__0 = RT.var("clojure.core", "println");
    public static final Var const__1 = RT.var("clojure.core", "flush");
    public static final Var const__2 = RT.var("zeph.cli", "colorize");
    public static final Keyword const__3 = RT.keyword(null, "cyan");
    public static final Keyword const__4 = RT.keyword(null, "gray");

    public Object invoke(Object bodyStream) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader((InputStream) bodyStream, StandardCharsets.UTF_8))) {
            IFn colorize = (IFn) const__2.getRawRoot();
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                int colon = line.indexOf(':');
                // A line with no colon prints plain, and a colon at position 0 turns the whole
                // line gray. Otherwise the part before the colon is cyan and the rest is
                // unchanged; for example, "data" in "data: hi".
                Object shown = colon < 0 ? line
                    : colon == 0 ? colorize.invoke(const__4, line)
                    : colorize.invoke(const__3, line.substring(0, colon)) + line.substring(colon);
                ((IFn) const__0.getRawRoot()).invoke(shown);
                ((IFn) const__1.getRawRoot()).invoke();
            }
        } catch (Exception e) {
            // sneakyThrow rethrows the IOException unchecked, since invoke cannot declare it.
            throw Util.sneakyThrow(e);
        }
        return null;
    }
}
