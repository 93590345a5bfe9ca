package zeph;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.ISeq;
import clojure.lang.Keyword;
import clojure.lang.LazilyPersistentVector;
import clojure.lang.RT;
import clojure.lang.Var;

/**
 * (parse-client-positional positional): {:method :url :items} from [METHOD] URL [ITEM...].
 * :method is a keyword, or nil when the first argument is not a method (http-method?); :url is nil when the URL
 * argument is missing or not url?; :PORT/path means http://localhost:PORT/path, no scheme means http://.
 */
public final class cli$parse_client_positional extends AFunction {
    public static final Var const__0 = RT.var("zeph.cli", "http-method?");
    public static final Var const__1 = RT.var("zeph.cli", "url?");
    public static final Keyword const__2 = RT.keyword(null, "method");
    public static final Keyword const__3 = RT.keyword(null, "url");
    public static final Keyword const__4 = RT.keyword(null, "items");

    public Object invoke(Object positional) {
        ISeq args = RT.seq(positional);
        Object method = null;
        if (args != null && RT.booleanCast(((IFn) const__0.getRawRoot()).invoke(args.first()))) {
            method = RT.keyword(null, ((String) args.first()).toLowerCase());
            args = args.next();
        }
        String url = null;
        if (args != null && RT.booleanCast(((IFn) const__1.getRawRoot()).invoke(args.first()))) {
            url = (String) args.first();
            url = url.startsWith(":") ? "http://localhost" + url : url.contains("://") ? url : "http://" + url;
        }
        ISeq items = args == null ? null : args.next();
        return RT.mapUniqueKeys(const__2, method, const__3, url, const__4,
                                LazilyPersistentVector.create(items == null ? RT.vector() : items));
    }
}
