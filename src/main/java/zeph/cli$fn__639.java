package zeph;

import clojure.lang.AFunction;

/** The :parse-fn of --timeout: the option text as a number. */
public final class cli$fn__639 extends AFunction {
    public Object invoke(Object s) {
        return Long.valueOf(Long.parseLong((String) s));
    }
}
