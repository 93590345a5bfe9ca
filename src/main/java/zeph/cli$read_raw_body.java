package zeph;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Tuple;
import clojure.lang.Var;

/**
 * (read-raw-body data): the body of -d, from the text itself, a file (@filename) or stdin (-).
 * Returns [body content-type-hint]: application/json when the body looks like JSON, else text/plain.
 */
public final class cli$read_raw_body extends AFunction {
    public static final Var const__0 = RT.var("clojure.core", "slurp");
    public static final Var const__1 = RT.var("clojure.core", "*in*");
    public static final Var const__2 = RT.var("clojure.java.io", "file");

    public Object invoke(Object data) {
        String s = (String) data;
        String body;
        if (s.equals("-")) {
            body = (String) ((IFn) const__0.getRawRoot()).invoke(const__1.get());
        } else if (s.startsWith("@")) {
            body = (String) ((IFn) const__0.getRawRoot()).invoke(((IFn) const__2.getRawRoot()).invoke(s.substring(1)));
        } else {
            body = s;
        }
        String t = body.trim();
        return Tuple.create(body, t.startsWith("{") || t.startsWith("[") ? "application/json" : "text/plain");
    }
}
