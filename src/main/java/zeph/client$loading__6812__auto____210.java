/*
 * Runs the namespace header of zeph.client. With this class's loader bound, it refers clojure.core
 * into the current namespace and imports the three client classes so they resolve by short name.
 * The value returned is whatever the last importClass call returns.
 */
package zeph;

import clojure.lang.AFunction;
import clojure.lang.Compiler;
import clojure.lang.IFn;
import clojure.lang.Namespace;
import clojure.lang.RT;
import clojure.lang.Symbol;
import clojure.lang.Var;

import zeph.client.HttpClientNio;
import zeph.client.HttpClientRequest;
import zeph.client.HttpClientResponse;

/**
 * The ns form of zeph.client: refers clojure.core and imports the Java client classes
 * (HttpClientNio, HttpClientRequest, HttpClientResponse).
 */
public final class client$loading__6812__auto____210 extends AFunction {
    public static final Var referVar = RT.var("clojure.core", "refer");
    public static final Symbol clojureCoreSymbol = Symbol.intern(null, "clojure.core");

    @Override
    public Object invoke() {
        // The binding of Compiler.LOADER lasts only for this body, so loading done by refer goes
        // through this class's loader. Popping it in finally keeps the binding from leaking if
        // refer or an import throws.
        Var.pushThreadBindings(RT.mapUniqueKeys(Compiler.LOADER, getClass().getClassLoader()));
        try {
            ((IFn)referVar.getRawRoot()).invoke(clojureCoreSymbol);
            Namespace ns = (Namespace)RT.CURRENT_NS.deref();
            ns.importClass(HttpClientNio.class);
            ns.importClass(HttpClientRequest.class);
            return ns.importClass(HttpClientResponse.class);
        } finally {
            Var.popThreadBindings();
        }
    }
}
