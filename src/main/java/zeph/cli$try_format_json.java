package zeph;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Var;

/** (try-format-json body): body pretty-printed in colour by json-indent when it is a JSON object or array, else body. */
public final class cli$try_format_json extends AFunction {
    public static final Var const__0 = RT.var("zeph.cli", "json-indent");

    public Object invoke(Object body) {
        if (!(body instanceof String)) {
            return body;
        }
        String t = ((String) body).trim();
        if ((t.startsWith("{") && t.endsWith("}")) || (t.startsWith("[") && t.endsWith("]"))) {
            try {
                return ((IFn) const__0.getRawRoot()).invoke(t, 2L);
            } catch (Exception e) {
                return body;
            }
        }
        return body;
    }
}
