/*
 * Gives the default-client var its metadata and, only when the var has no root yet, a root value
 * of an atom holding nil.
 */
package zeph;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.RT;
import clojure.lang.Var;

/** (defonce ^:private default-client (atom nil)): the holder that get-client fills once. */
public final class client$fn__214 extends AFunction {
    public static final Var defaultClientVar = RT.var("zeph.client", "default-client");
    public static final Var atomVar = RT.var("clojure.core", "atom");
    public static final IPersistentMap defaultClientMeta = RT.map(RT.keyword(null, "private"), Boolean.TRUE,
            RT.keyword(null, "line"), Integer.valueOf(14), RT.keyword(null, "column"), Integer.valueOf(1),
            RT.keyword(null, "file"), "zeph/client.clj");

    @Override
    public Object invoke() {
        Var v = defaultClientVar;
        // The metadata is replaced on every call, before the root check, so it is refreshed even
        // when the var is already bound.
        v.setMeta(defaultClientMeta);
        // An existing root, such as an atom already filled with a client, is kept across reloads.
        // In that case the function returns nil; after a fresh binding it returns the var.
        if (v.hasRoot()) {
            return null;
        }
        v.bindRoot(((IFn)atomVar.getRawRoot()).invoke(null));
        return v;
    }
}
