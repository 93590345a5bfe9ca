/*
 * Prints the top-level help: a fixed list of lines headed by the root value of the version Var,
 * joined with newlines by clojure.string/join and written by println to the current *out*.
 */
package zeph;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Var;

/** (print-help): the overview of the zeph commands. */
public final class cli$print_help extends AFunction {
    public static final Var const__0 = RT.var("clojure.core", "println");
    public static final Var const__1 = RT.var("zeph.cli", "version");
    public static final Var const__2 = RT.var("clojure.string", "join");

    @Override
    public Object invoke() {
        // The Vars are read through getRawRoot on each call, so a redefined root of println, join
        // or version takes effect. The listed commands are the same words that cli$_main
        // dispatches on: server, client, bench, help and version.
        return ((IFn) const__0.getRawRoot()).invoke(((IFn) const__2.getRawRoot()).invoke("\n", RT.vector(
                "Zeph " + const__1.getRawRoot() + " - Cross-platform HTTP server & client",
                "",
                "Usage: zeph <command> [options]",
                "",
                "Commands:",
                "  server    Start an HTTP file server",
                "  client    Send an HTTP request (HTTPie style)",
                "  bench     Start a plaintext benchmark server",
                "  help      Show this help",
                "  version   Show the version",
                "",
                "Run 'zeph <command> -h' for the options of a command.",
                "",
                "Examples:",
                "  zeph server -p 8080 -r ./files",
                "  zeph client :8080/health",
                "  zeph client POST :8080/api name=zeph count:=3",
                "  zeph bench -p 8080")));
    }
}
