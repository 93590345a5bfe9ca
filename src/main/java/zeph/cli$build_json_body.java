package zeph;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.IPersistentVector;
import clojure.lang.ISeq;
import clojure.lang.Keyword;
import clojure.lang.PersistentArrayMap;
import clojure.lang.RT;
import clojure.lang.Symbol;
import clojure.lang.TaggedLiteral;
import clojure.lang.Util;
import clojure.lang.Var;

import java.util.ArrayList;
import java.util.List;

/**
 * (build-json-body data-items json-items): the JSON object text of the field=value items (strings)
 * and the field:=json items (raw JSON), each put at the key path of its key; fields keep the order
 * of their :index (their place on the command line) when the items carry one. nil without items.
 */
public final class cli$build_json_body extends AFunction {
    public static final Var const__0 = RT.var("zeph.cli", "parse-key-path");
    public static final Var const__1 = RT.var("zeph.cli", "assoc-in-path");
    public static final Var const__2 = RT.var("zeph.cli", "to-json");
    public static final Keyword const__3 = RT.keyword(null, "key");
    public static final Keyword const__4 = RT.keyword(null, "value");
    public static final Keyword const__5 = RT.keyword(null, "index");
    public static final Symbol const__6 = Symbol.intern(null, "json");

    public Object invoke(Object dataItems, Object jsonItems) {
        List<Object[]> fields = new ArrayList<>();
        for (ISeq s = RT.seq(dataItems); s != null; s = s.next()) {
            fields.add(new Object[]{s.first(), RT.get(s.first(), const__4)});
        }
        for (ISeq s = RT.seq(jsonItems); s != null; s = s.next()) {
            fields.add(new Object[]{s.first(), TaggedLiteral.create(const__6, RT.get(s.first(), const__4))});
        }
        if (fields.isEmpty()) {
            return null;
        }
        fields.sort((a, b) -> Util.compare(RT.get(a[0], const__5), RT.get(b[0], const__5)));
        Object body = PersistentArrayMap.EMPTY;
        for (Object[] field : fields) {
            IPersistentVector path = (IPersistentVector) ((IFn) const__0.getRawRoot()).invoke(RT.get(field[0], const__3));
            // The body is a JSON object: its first key is a name even when it is all digits.
            path = path.assocN(0, String.valueOf(path.nth(0)));
            body = ((IFn) const__1.getRawRoot()).invoke(body, path, field[1]);
        }
        return ((IFn) const__2.getRawRoot()).invoke(body);
    }
}
