/*
 * Sets up the zeph.ring namespace. It refers clojure.core into the current namespace and imports
 * six classes so they resolve by short name. It acts on whatever namespace RT.CURRENT_NS holds, so
 * it only affects zeph.ring when that is the current namespace.
 */
package zeph;

import clojure.lang.AFn;
import clojure.lang.AFunction;
import clojure.lang.Compiler;
import clojure.lang.IFn;
import clojure.lang.Namespace;
import clojure.lang.RT;
import clojure.lang.Symbol;
import clojure.lang.Var;

/** The ns form of zeph.ring: refers clojure.core and imports the classes its functions use. */
public final class ring$loading__6812__auto____142 extends AFunction {
    public static final Var const__0 = RT.var("clojure.core", "refer");
    public static final AFn const__1 = Symbol.intern(null, "clojure.core");

    public Object invoke() {
        // Binds Compiler.LOADER to this class's loader while the body runs. The finally block pops
        // the binding even if refer or an import throws.
        Var.pushThreadBindings(RT.mapUniqueKeys(new Object[]{Compiler.LOADER, getClass().getClassLoader()}));
        try {
            ((IFn) const__0.getRawRoot()).invoke(const__1);
            Namespace ns = (Namespace) RT.CURRENT_NS.deref();
            // classForNameNonLoading looks up the class without running its static initializer.
            ns.importClass(RT.classForNameNonLoading("zeph.http.HttpRequest"));
            ns.importClass(RT.classForNameNonLoading("zeph.http.HttpResponse"));
            ns.importClass(RT.classForNameNonLoading("zeph.http.HttpMethod"));
            ns.importClass(RT.classForNameNonLoading("java.io.File"));
            ns.importClass(RT.classForNameNonLoading("java.io.InputStream"));
            // The result of the last import becomes the return value of invoke.
            return ns.importClass(RT.classForNameNonLoading("java.util.function.Function"));
        } finally {
            Var.popThreadBindings();
        }
    }
}
