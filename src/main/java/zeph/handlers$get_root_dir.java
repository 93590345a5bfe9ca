/*
 * Derefs the root-dir atom and returns its current value unchanged: whatever set-root-dir! last
 * stored. resolve-path converts it with io/file on each request.
 */
package zeph;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Var;

/** (get-root-dir []): the current root directory. */
public final class handlers$get_root_dir extends AFunction {
    public static final Var const__0 = RT.var("clojure.core", "deref");
    public static final Var const__1 = RT.var("zeph.handlers", "root-dir");

    public Object invoke() {
        return ((IFn) const__0.getRawRoot()).invoke(const__1.getRawRoot());
    }
}
