package zeph;

import clojure.lang.AFunction;
import clojure.lang.Keyword;
import clojure.lang.RT;
import clojure.lang.Var;

/** (colorize color text): text between the ANSI code of color (a key of colors) and the reset code. */
public final class cli$colorize extends AFunction {
    public static final Var const__0 = RT.var("zeph.cli", "colors");
    public static final Keyword const__1 = RT.keyword(null, "reset");

    public Object invoke(Object color, Object text) {
        Object colors = const__0.getRawRoot();
        Object code = RT.get(colors, color);
        return (code == null ? "" : code) + String.valueOf(text) + RT.get(colors, const__1);
    }
}
