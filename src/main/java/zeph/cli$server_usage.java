/*
 * Builds the help text for `zeph server` by joining fixed lines and the tools.cli options summary
 * with newlines into a single string.
 */
package zeph;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Var;

/** (server-usage summary): the usage text of `zeph server` around tools.cli's options summary. */
public final class cli$server_usage extends AFunction {
    public static final Var const__0 = RT.var("clojure.string", "join");

    @Override
    public Object invoke(Object summary) {
        // summary goes in as one element, so its multi-line text sits between "Options:" and the
        // endpoints list. The joined string ends without a trailing newline.
        return ((IFn) const__0.getRawRoot()).invoke("\n", RT.vector(
                "Usage: zeph server [options]",
                "",
                "Start an HTTP file server (HTTP/1.1 and HTTP/2).",
                "",
                "Options:",
                summary,
                "",
                "Endpoints:",
                "  GET  /health   Health check",
                "  GET  /<path>   Download a file",
                "  POST /<path>   Upload a file (PUT works too)",
                "",
                "Examples:",
                "  zeph server -p 8080 -r ./files",
                "  zeph server -p 8443 --ssl --cert cert.pem --key key.pem"));
    }
}
