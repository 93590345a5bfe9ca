/*
 * Runs the namespace header of zeph.handlers. With this class's loader bound, it refers
 * clojure.core, requires clojure.java.io under the alias io, and imports java.io.File into the
 * current namespace.
 */
package zeph;

import clojure.lang.AFn;
import clojure.lang.AFunction;
import clojure.lang.Compiler;
import clojure.lang.IFn;
import clojure.lang.Namespace;
import clojure.lang.RT;
import clojure.lang.Symbol;
import clojure.lang.Tuple;
import clojure.lang.Var;

/** The ns form of zeph.handlers: refers clojure.core, requires clojure.java.io as io, imports File. */
public final class handlers$loading__6812__auto____266 extends AFunction {
    public static final Var const__0 = RT.var("clojure.core", "refer");
    public static final AFn const__1 = Symbol.intern(null, "clojure.core");
    public static final Var const__2 = RT.var("clojure.core", "require");
    public static final AFn const__3 = (AFn) Tuple.create(Symbol.intern(null, "clojure.java.io"),
            RT.keyword(null, "as"), Symbol.intern(null, "io"));

    public Object invoke() {
        // Binding Compiler.LOADER lets require load clojure.java.io through this class's loader.
        // The binding is popped in finally even if require fails.
        Var.pushThreadBindings(RT.mapUniqueKeys(new Object[]{Compiler.LOADER, getClass().getClassLoader()}));
        try {
            ((IFn) const__0.getRawRoot()).invoke(const__1);
            ((IFn) const__2.getRawRoot()).invoke(const__3);
            // classForNameNonLoading looks up File without running its static initialisation; the
            // imported class is returned.
            return ((Namespace) RT.CURRENT_NS.deref()).importClass(RT.classForNameNonLoading("java.io.File"));
        } finally {
            Var.popThreadBindings();
        }
    }
}
