/*
 * Resets the root-dir atom to dir and returns dir. The value is stored as given, and resolve-path
 * converts it with io/file on each request, so both a string and a File work.
 */
package zeph;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Var;

/** (set-root-dir! [dir]): sets the root directory for file operations. */
public final class handlers$set_root_dir_BANG_ extends AFunction {
    public static final Var const__0 = RT.var("clojure.core", "reset!");
    public static final Var const__1 = RT.var("zeph.handlers", "root-dir");

    public Object invoke(Object dir) {
        return ((IFn) const__0.getRawRoot()).invoke(const__1.getRawRoot(), dir);
    }
}
