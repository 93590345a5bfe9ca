/*
 * Sets up the zeph.cli namespace. With Compiler.LOADER bound, it refers clojure.core and requires
 * tools.cli, string, io and the zeph client, handlers and ring namespaces, each under a short
 * alias.
 */
package zeph;

import clojure.lang.AFunction;
import clojure.lang.Compiler;
import clojure.lang.IFn;
import clojure.lang.Keyword;
import clojure.lang.RT;
import clojure.lang.Symbol;
import clojure.lang.Tuple;
import clojure.lang.Var;

/** The ns form of zeph.cli: refers clojure.core and requires what the namespace's functions use. */
public final class cli$loading__6812__auto____138 extends AFunction {
    public static final Var const__0 = RT.var("clojure.core", "refer");
    public static final Symbol const__1 = Symbol.intern(null, "clojure.core");
    public static final Var const__2 = RT.var("clojure.core", "require");
    public static final Keyword const__3 = RT.keyword(null, "as");
    public static final Object const__4 = Tuple.create(Symbol.intern(null, "clojure.tools.cli"), const__3, Symbol.intern(null, "cli"));
    public static final Object const__5 = Tuple.create(Symbol.intern(null, "clojure.string"), const__3, Symbol.intern(null, "str"));
    public static final Object const__6 = Tuple.create(Symbol.intern(null, "clojure.java.io"), const__3, Symbol.intern(null, "io"));
    public static final Object const__7 = Tuple.create(Symbol.intern(null, "zeph.client"), const__3, Symbol.intern(null, "client"));
    public static final Object const__8 = Tuple.create(Symbol.intern(null, "zeph.handlers"), const__3, Symbol.intern(null, "handlers"));
    public static final Object const__9 = Tuple.create(Symbol.intern(null, "zeph.ring"), const__3, Symbol.intern(null, "ring"));

    @Override
    public Object invoke() {
        // Binding Compiler.LOADER to the class loader of this class makes the requires below load
        // namespaces through the loader that loaded zeph.cli. The binding is thread-local and must
        // be popped.
        Var.pushThreadBindings(RT.mapUniqueKeys(Compiler.LOADER, getClass().getClassLoader()));
        try {
            ((IFn) const__0.getRawRoot()).invoke(const__1);
            // Each tuple is a [namespace :as alias] libspec; for example, [clojure.string :as str]
            // lets str/join resolve inside zeph.cli. The value of require is returned.
            return ((IFn) const__2.getRawRoot()).invoke(const__4, const__5, const__6, const__7, const__8, const__9);
        } finally {
            // Popped in finally, so a failing require does not leave the loader binding on this
            // thread.
            Var.popThreadBindings();
        }
    }
}
