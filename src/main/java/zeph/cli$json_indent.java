/*
 * Lays out JSON text with one left-to-right scan, not a parser. Each character class either copies
 * a token coloured through colorize or emits punctuation followed by a newline and depth*indent
 * spaces. The only state is the nesting depth and the scan position. Whitespace from the input is
 * dropped and rebuilt. String contents pass through unescape-json-string for display, so the
 * output is meant for reading, not for parsing again.
 */
package zeph;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.Keyword;
import clojure.lang.RT;
import clojure.lang.Var;

/**
 * (json-indent s indent): the JSON text s laid out one value per line, indent spaces a level,
 * in colour: keys blue, strings green (shown unescaped), numbers cyan, true/false/null magenta.
 */
public final class cli$json_indent extends AFunction {
    public static final Var const__0 = RT.var("zeph.cli", "colorize");
    public static final Var const__1 = RT.var("zeph.cli", "unescape-json-string");
    public static final Keyword const__2 = RT.keyword(null, "blue");
    public static final Keyword const__3 = RT.keyword(null, "green");
    public static final Keyword const__4 = RT.keyword(null, "cyan");
    public static final Keyword const__5 = RT.keyword(null, "magenta");

    public Object invoke(Object s0, Object indent) {
        String s = (String) s0;
        int unit = RT.intCast(indent);
        IFn colorize = (IFn) const__0.getRawRoot();
        StringBuilder out = new StringBuilder();
        int depth = 0;
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            // Finds the closing quote by jumping two characters past each backslash, so an escaped
            // quote does not end the string. For example, in "a\"b" the scan steps over \" and
            // stops at the final quote.
            if (c == '"') {
                int end = i + 1;
                while (end < s.length() && s.charAt(end) != '"') {
                    end += s.charAt(end) == '\\' ? 2 : 1;
                }
                String text = s.substring(i + 1, Math.min(end, s.length()));
                int next = skipSpace(s, end + 1);
                // A string counts as a key when the next non-space character after it is a colon.
                // Keys are blue and other strings green.
                boolean key = next < s.length() && s.charAt(next) == ':';
                String shown = "\"" + ((IFn) const__1.getRawRoot()).invoke(text) + "\"";
                out.append(colorize.invoke(key ? const__2 : const__3, shown));
                i = end + 1;
            } else if (c == '{' || c == '[') {
                char close = c == '{' ? '}' : ']';
                int next = skipSpace(s, i + 1);
                // Empty containers such as {} or [ ] are written compactly as {} or [] and do not
                // raise the depth.
                if (next < s.length() && s.charAt(next) == close) {
                    out.append(c).append(close);
                    i = next + 1;
                } else {
                    depth++;
                    out.append(c).append('\n').append(" ".repeat(depth * unit));
                    i++;
                }
            } else if (c == '}' || c == ']') {
                // Clamped at zero so that extra closing brackets cannot produce a negative repeat
                // count, which String.repeat rejects.
                depth = Math.max(0, depth - 1);
                out.append('\n').append(" ".repeat(depth * unit)).append(c);
                i++;
            } else if (c == ',') {
                out.append(",\n").append(" ".repeat(depth * unit));
                i++;
            } else if (c == ':') {
                out.append(": ");
                i++;
            } else if (Character.isWhitespace(c)) {
                i++;
            } else {
                // Any other run up to a delimiter, quote or whitespace is a bare token. true,
                // false and null are magenta, and anything else, numbers included, is cyan.
                int end = i;
                while (end < s.length() && ",:{}[]\"".indexOf(s.charAt(end)) < 0 && !Character.isWhitespace(s.charAt(end))) {
                    end++;
                }
                String token = s.substring(i, end);
                boolean literal = token.equals("true") || token.equals("false") || token.equals("null");
                out.append(colorize.invoke(literal ? const__5 : const__4, token));
                i = end;
            }
        }
        return out.toString();
    }

    private static int skipSpace(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return i;
    }
}
