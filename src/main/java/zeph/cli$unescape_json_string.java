/*
 * Replaces the backslash escapes of a JSON string's content with the characters they denote, for
 * display.
 */
package zeph;

import clojure.lang.AFunction;

/** (unescape-json-string s): a JSON string's content for display, its escapes (\" \n, unicode escapes...) as the characters. */
public final class cli$unescape_json_string extends AFunction {
    public Object invoke(Object s0) {
        String s = (String) s0;
        // A string without a backslash is returned as the same instance, with no copy made.
        if (s.indexOf('\\') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash that is the last character has nothing to escape and is kept literally.
            if (c != '\\' || i + 1 == s.length()) {
                sb.append(c);
                continue;
            }
            char e = s.charAt(++i);
            switch (e) {
                case 'n': sb.append('\n'); break;
                case 't': sb.append('\t'); break;
                case 'r': sb.append('\r'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u':
                    if (i + 4 < s.length() && s.substring(i + 1, i + 5).matches("[0-9A-Fa-f]{4}")) {
                        sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                        i += 4;
                    } else {
                        sb.append("\\u");
                    }
                    break;
                // Any other escaped character is kept without its backslash, so `\"` becomes `"`
                // and an unknown `\x` becomes `x`.
                default: sb.append(e);  // \" \\ \/
            }
        }
        return sb.toString();
    }
}
