/*
 * Java entry class whose equals, toString, hashCode, clone and main each look up a private Var in
 * zeph.cli and call the function bound there. When that Var is unbound, the four Object methods
 * fall back to Object's behavior and main throws instead. The static initializer loads the
 * zeph.cli namespace first, so those Vars can be bound before any method runs.
 */
package zeph;

import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;

@SuppressWarnings("all")
public class cli {
    /**
     * These Vars are interned as private in zeph.cli and stay unbound until loading the namespace
     * defines the matching function.
     */
    private static final Var mainVar = Var.internPrivate("zeph.cli", "-main");

    private static final Var equalsVar = Var.internPrivate("zeph.cli", "-equals");

    private static final Var toStringVar = Var.internPrivate("zeph.cli", "-toString");

    private static final Var hashCodeVar = Var.internPrivate("zeph.cli", "-hashCode");

    private static final Var cloneVar = Var.internPrivate("zeph.cli", "-clone");

    static {
        try {
            // A failure here is rethrown unwrapped, so class initialization fails with the
            // original throwable.
            Util.loadWithClass("/zeph/cli", cli.class);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public boolean equals(Object obj) {
        IFn f = equalsVar.isBound() ? (IFn)equalsVar.get() : null;
        if (f == null) return super.equals(obj);
        return (boolean)f.invoke(this, obj);
    }

    public String toString() {
        IFn f = toStringVar.isBound() ? (IFn)toStringVar.get() : null;
        if (f == null) return super.toString();
        return (String)f.invoke(this);
    }

    public int hashCode() {
        IFn f = hashCodeVar.isBound() ? (IFn)hashCodeVar.get() : null;
        if (f == null) return super.hashCode();
        return ((Number)f.invoke(this)).intValue();
    }

    public Object clone() {
        try {
            IFn f = cloneVar.isBound() ? (IFn)cloneVar.get() : null;
            if (f == null) return super.clone();
            return f.invoke(this);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static void main(String[] args) {
        IFn f = mainVar.isBound() ? (IFn)mainVar.get() : null;
        if (f == null) throw new UnsupportedOperationException("zeph.cli/-main not defined");
        // Each command-line string becomes one argument. An empty array seqs to null, so -main
        // receives no arguments.
        f.applyTo(RT.seq(args));
    }

    // Rethrows any throwable, including checked ones, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
