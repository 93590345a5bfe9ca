package zeph;

import clojure.lang.AFunction;

/** (safe-path? [^String path]): false when a segment of the path is "..". */
public final class handlers$safe_path_QMARK_ extends AFunction {
    public Object invoke(Object path) {
        for (String segment : ((String) path).split("[/\\\\]")) {
            if (segment.equals("..")) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }
}
