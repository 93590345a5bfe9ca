/*
 * Returns the HttpClientNio held in the default-client atom, creating it lazily with
 * double-checked locking. A lock-free deref handles the common case. A second deref under a lock
 * on the atom makes concurrent first callers build only one client. reset! returns the new value,
 * which is what gets returned.
 */
package zeph;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;

import zeph.client.HttpClientNio;

/** (get-client []): the default HttpClientNio, created once and kept in default-client. */
public final class client$get_client extends AFunction {
    public static final Var defaultClientVar = RT.var("zeph.client", "default-client");
    public static final Var derefVar = RT.var("clojure.core", "deref");
    public static final Var resetVar = RT.var("clojure.core", "reset!");

    @Override
    public Object invoke() {
        Object holder = defaultClientVar.getRawRoot();
        Object client = ((IFn)derefVar.getRawRoot()).invoke(holder);
        if (client != null) {
            return client;
        }
        // The lock is the atom object itself; any other code that creates a client must lock the
        // same object for the single-instance rule to hold.
        synchronized (holder) {
            client = ((IFn)derefVar.getRawRoot()).invoke(holder);
            if (client == null) {
                try {
                    client = ((IFn)resetVar.getRawRoot()).invoke(holder, new HttpClientNio());
                } catch (Exception e) {
                    // Checked exceptions from the client constructor are rethrown unwrapped rather
                    // than declared.
                    throw Util.sneakyThrow(e);
                }
            }
            return client;
        }
    }
}
