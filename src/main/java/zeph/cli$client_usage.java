/*
 * Builds the help text for the client subcommand by joining fixed lines with newlines, placing the
 * options summary it receives under "Options:". It keeps no state and prints nothing itself.
 */
package zeph;

import clojure.lang.AFunction;

/** (client-usage summary): the usage text of zeph client around the options summary. */
public final class cli$client_usage extends AFunction {
    public Object invoke(Object summary) {
        // The summary goes through String.valueOf, so a nil summary shows as the word "null"
        // instead of failing. The request-item rows mirror the separators that parse-request-item
        // tells apart: ":", "==", "=" and ":=".
        return String.join("\n",
            "Usage: zeph client [OPTIONS] [METHOD] URL [ITEM...]",
            "",
            "HTTPie-style HTTP client. METHOD defaults to GET, or POST when there is a body.",
            "URL: http://host:port/path, https://..., host:port/path (http:// is added) or :port/path (localhost).",
            "",
            "Options:",
            String.valueOf(summary),
            "",
            "Request items:",
            "  Header:Value    Request header             X-Token:abc",
            "  name==value     Query parameter            q==search",
            "  field=value     JSON string field          name=zeph  a.b.0=x (nested, \\. escapes a dot)",
            "  field:=json     Raw JSON field             age:=3  tags:='[\"a\",\"b\"]'",
            "",
            "Examples:",
            "  zeph client :8080/health",
            "  zeph client POST :8080/api name=zeph age:=3 X-Token:abc q==1",
            "  zeph client PUT localhost:8080/doc -d @doc.json",
            "  echo hello | zeph client POST :8080/echo -d -",
            "  zeph client -v -F http://localhost:8080/old",
            "  zeph client -k https://localhost:8443/");
    }
}
