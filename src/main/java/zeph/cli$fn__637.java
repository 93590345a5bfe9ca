package zeph;

import clojure.lang.AFunction;

/** The :parse-fn of -L/--trace-limit: the option text as a number. */
public final class cli$fn__637 extends AFunction {
    public Object invoke(Object s) {
        return Long.valueOf(Long.parseLong((String) s));
    }
}
