package zeph;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.IPersistentVector;
import clojure.lang.ISeq;
import clojure.lang.PersistentArrayMap;
import clojure.lang.PersistentVector;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;

/**
 * (assoc-in-path data path value): value put at path in data, creating what is missing on the way:
 * an integer segment makes (or pads) a vector, a string segment makes a map.
 */
public final class cli$assoc_in_path extends AFunction {
    public static final Var const__0 = RT.var("zeph.cli", "ensure-array-size");
    public static final Var const__1 = RT.var("zeph.cli", "assoc-in-path");

    public Object invoke(Object data, Object path, Object value) {
        ISeq p = RT.seq(path);
        if (p == null) {
            return value;
        }
        Object k = p.first();
        Object inner;
        if (Util.isInteger(k)) {
            inner = ((IFn) const__0.getRawRoot()).invoke(data instanceof IPersistentVector ? data : PersistentVector.EMPTY, k);
        } else {
            inner = data instanceof IPersistentMap ? data : PersistentArrayMap.EMPTY;
        }
        return RT.assoc(inner, k, ((IFn) const__1.getRawRoot()).invoke(RT.get(inner, k), p.next(), value));
    }
}
