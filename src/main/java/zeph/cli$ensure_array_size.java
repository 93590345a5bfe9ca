package zeph;

import clojure.lang.AFunction;
import clojure.lang.IPersistentVector;
import clojure.lang.PersistentVector;
import clojure.lang.RT;

/** (ensure-array-size v n): v with at least n+1 elements, padded with nil. */
public final class cli$ensure_array_size extends AFunction {
    public Object invoke(Object v, Object n) {
        IPersistentVector vec = v == null ? PersistentVector.EMPTY : (IPersistentVector) v;
        while (vec.count() < RT.intCast(n) + 1) {
            vec = vec.cons(null);
        }
        return vec;
    }
}
