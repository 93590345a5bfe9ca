package zeph;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.Keyword;
import clojure.lang.Named;
import clojure.lang.RT;
import clojure.lang.Var;

/** (format-header k v): "name: value" with the name in cyan; k is a keyword or a string. */
public final class cli$format_header extends AFunction {
    public static final Var const__0 = RT.var("zeph.cli", "colorize");
    public static final Keyword const__1 = RT.keyword(null, "cyan");

    public Object invoke(Object k, Object v) {
        String name = k instanceof Named ? ((Named) k).getName() : String.valueOf(k);
        return ((IFn) const__0.getRawRoot()).invoke(const__1, name) + ": " + v;
    }
}
