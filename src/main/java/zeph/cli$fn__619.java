package zeph;

import clojure.lang.AFunction;

/** :parse-fn of -t: the thread count text as a number. */
public final class cli$fn__619 extends AFunction {
    @Override
    public Object invoke(Object s) {
        return Integer.parseInt((String) s);
    }
}
