package zeph;

import clojure.lang.AFunction;
import clojure.lang.Keyword;
import clojure.lang.RT;

/**
 * (parse-request-item item): an HTTPie request item as {:type :key :value}, the type by the first
 * separator in the item: Header:Value (:header), name==value (:query), field=value (:data, a JSON
 * string field) or field:=json (:json, a raw JSON field). nil when the item has none of these forms.
 */
public final class cli$parse_request_item extends AFunction {
    public static final Keyword const__0 = RT.keyword(null, "type");
    public static final Keyword const__1 = RT.keyword(null, "key");
    public static final Keyword const__2 = RT.keyword(null, "value");
    public static final Keyword const__3 = RT.keyword(null, "header");
    public static final Keyword const__4 = RT.keyword(null, "json");
    public static final Keyword const__5 = RT.keyword(null, "query");
    public static final Keyword const__6 = RT.keyword(null, "data");

    public Object invoke(Object item) {
        String s = (String) item;
        for (int i = 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != ':' && c != '=') {
                continue;
            }
            boolean twoChars = i + 1 < s.length() && s.charAt(i + 1) == '=';
            Keyword type = c == ':' ? (twoChars ? const__4 : const__3) : (twoChars ? const__5 : const__6);
            String value = s.substring(twoChars ? i + 2 : i + 1);
            return RT.mapUniqueKeys(const__0, type, const__1, s.substring(0, i),
                                    const__2, type == const__3 ? value.trim() : value);
        }
        return null;
    }
}
