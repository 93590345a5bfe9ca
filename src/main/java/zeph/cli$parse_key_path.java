/*
 * Splits a dotted field key into a path vector in one pass, collecting characters in a segment
 * buffer and turning all-digit segments into Long indexes.
 */
package zeph;

import clojure.lang.AFunction;
import clojure.lang.PersistentVector;

import java.util.ArrayList;
import java.util.List;

/**
 * (parse-key-path key): "a.b.0.c" as ["a" "b" 0 "c"]; "a\.b" keeps the dot in the key ["a.b"];
 * numeric segments become integers (array indexes).
 */
public final class cli$parse_key_path extends AFunction {
    public Object invoke(Object key) {
        String s = (String) key;
        List<Object> path = new ArrayList<>();
        StringBuilder segment = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash escapes only a following dot; any other backslash is kept as it is, so
            // a\b stays one segment.
            if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == '.') {
                segment.append('.');
                i++;
            } else if (c == '.') {
                path.add(segment(segment));
                segment.setLength(0);
            } else {
                segment.append(c);
            }
        }
        // The last segment is added after the loop, so "a." gives ["a" ""] and an empty key gives
        // [""].
        path.add(segment(segment));
        return PersistentVector.create(path);
    }

    private static Object segment(StringBuilder segment) {
        String s = segment.toString();
        // Only all-digit segments become numbers: "0" becomes 0, while "-1" and "1a" stay strings.
        return s.matches("\\d+") ? Long.valueOf(s) : s;
    }
}
