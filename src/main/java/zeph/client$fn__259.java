/*
 * Defines shutdown-hook-registered once, in the manner of defonce. If the var already has a root,
 * it returns null and keeps the existing value; otherwise it binds the var to a Delay. Forcing
 * that Delay adds a JVM shutdown hook whose thread closes the default client, if one exists, and
 * yields true. Because a Delay caches its result, repeated derefs register only one hook.
 */
package zeph;

import clojure.lang.AFunction;
import clojure.lang.Delay;
import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.RT;
import clojure.lang.Var;

import zeph.client.HttpClientNio;

/**
 * (defonce ^:private shutdown-hook-registered (delay ...)): a delay that, when the loader derefs it,
 * registers one JVM shutdown hook closing the default client.
 */
public final class client$fn__259 extends AFunction {
    public static final Var shutdownHookRegisteredVar = RT.var("zeph.client", "shutdown-hook-registered");
    public static final Var defaultClientVar = RT.var("zeph.client", "default-client");
    public static final Var derefVar = RT.var("clojure.core", "deref");
    public static final IPersistentMap shutdownHookRegisteredMeta = RT.map(RT.keyword(null, "private"), Boolean.TRUE,
            RT.keyword(null, "line"), Integer.valueOf(353), RT.keyword(null, "column"), Integer.valueOf(1),
            RT.keyword(null, "file"), "zeph/client.clj");

    @Override
    public Object invoke() {
        Var v = shutdownHookRegisteredVar;
        v.setMeta(shutdownHookRegisteredMeta);
        // Reloading the namespace keeps the existing delay, so a hook that is already registered
        // is not added a second time; the metadata above is still updated.
        if (v.hasRoot()) {
            return null;
        }
        IFn closeDefaultClient = new AFunction() {
            @Override
            public Object invoke() {
                // The client is read at shutdown rather than at registration, so a client created
                // after the delay was forced is still closed. A nil value means get-client was
                // never called.
                Object client = ((IFn)derefVar.getRawRoot()).invoke(defaultClientVar.getRawRoot());
                if (client != null) {
                    ((HttpClientNio)client).close();
                }
                return null;
            }
        };
        v.bindRoot(new Delay(new AFunction() {
            @Override
            public Object invoke() {
                Runtime.getRuntime().addShutdownHook(new Thread(closeDefaultClient));
                return Boolean.TRUE;
            }
        }));
        return v;
    }
}
