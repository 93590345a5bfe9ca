package zeph;

import clojure.lang.AFunction;
import clojure.lang.IPersistentSet;
import clojure.lang.PersistentHashSet;

/** (http-method? s): true when s names an HTTP method, in any case. */
public final class cli$http_method_QMARK_ extends AFunction {
    public static final IPersistentSet const__0 =
        PersistentHashSet.create("GET", "POST", "PUT", "DELETE", "PATCH", "HEAD", "OPTIONS");

    public Object invoke(Object s) {
        return const__0.contains(((String) s).toUpperCase()) ? Boolean.TRUE : Boolean.FALSE;
    }
}
