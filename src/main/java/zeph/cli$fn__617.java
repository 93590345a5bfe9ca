package zeph;

import clojure.lang.AFunction;

/** :parse-fn of -p: the port text as a number. */
public final class cli$fn__617 extends AFunction {
    @Override
    public Object invoke(Object s) {
        return Integer.parseInt((String) s);
    }
}
