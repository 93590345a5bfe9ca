package zeph;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Var;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/** (resolve-path [uri]): the File under the root dir for a percent-encoded URI path, nil when unsafe. */
public final class handlers$resolve_path extends AFunction {
    public static final Var const__0 = RT.var("zeph.handlers", "safe-path?");
    public static final Var const__1 = RT.var("clojure.java.io", "file");
    public static final Var const__2 = RT.var("zeph.handlers", "get-root-dir");

    public Object invoke(Object uri) {
        String path;
        try {
            // URLDecoder reads '+' as a space: keep it a plus, as in a URI path
            path = URLDecoder.decode(((String) uri).replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (!RT.booleanCast(((IFn) const__0.getRawRoot()).invoke(path))) {
            return null;
        }
        // File(parent, child) keeps an absolute child under the parent
        return new File((File) ((IFn) const__1.getRawRoot()).invoke(((IFn) const__2.getRawRoot()).invoke()), path);
    }
}
