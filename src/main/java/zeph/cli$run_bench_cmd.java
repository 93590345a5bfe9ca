/*
 * Runs the bench subcommand. It parses the arguments with tools.cli against server-cli-opts and
 * handles help and parse errors first. It then builds an HttpServer on the chosen host, port and
 * worker count, with PreEncodedHandler.hello() as its handler, and runs it on the calling thread.
 */
package zeph;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.ISeq;
import clojure.lang.Keyword;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;
import zeph.http.HttpServer;
import zeph.http.PreEncodedHandler;

import java.io.PrintWriter;

/** (run-bench-cmd args): "Start a plaintext benchmark server." The same options as the server command. */
public final class cli$run_bench_cmd extends AFunction {
    public static final Var const__0 = RT.var("clojure.tools.cli", "parse-opts");
    public static final Var const__1 = RT.var("zeph.cli", "server-cli-opts");
    public static final Keyword const__2 = RT.keyword(null, "options");
    public static final Keyword const__3 = RT.keyword(null, "errors");
    public static final Keyword const__4 = RT.keyword(null, "summary");
    public static final Keyword const__5 = RT.keyword(null, "help");
    public static final Var const__6 = RT.var("clojure.core", "println");
    public static final Keyword const__7 = RT.keyword(null, "port");
    public static final Keyword const__8 = RT.keyword(null, "host");
    public static final Keyword const__9 = RT.keyword(null, "thread");

    @Override
    public Object invoke(Object args) {
        // parse-opts returns a map holding :options, :errors and :summary. Help is checked before
        // errors, so -h works even alongside a bad option.
        Object parsed = ((IFn) const__0.getRawRoot()).invoke(args, const__1.getRawRoot());
        Object options = RT.get(parsed, const__2);
        IFn println = (IFn) const__6.getRawRoot();
        if (RT.booleanCast(RT.get(options, const__5))) {
            return println.invoke("Usage: zeph bench [options]\n\nOptions:\n" + RT.get(parsed, const__4));
        }
        // Each parse error goes to stderr on its own line before the process exits with status 1.
        // For example, a non-numeric -p value makes the port parse function throw, and tools.cli
        // reports that as an error.
        if (RT.get(parsed, const__3) != null) {
            PrintWriter err = (PrintWriter) RT.ERR.deref();
            for (ISeq s = RT.seq(RT.get(parsed, const__3)); s != null; s = s.next()) {
                err.println("Error: " + s.first());
            }
            System.exit(1);
        }
        // RT.intCast needs numbers for port and thread, as the -p and -t parse functions produce.
        String host = (String) RT.get(options, const__8);
        int port = RT.intCast(RT.get(options, const__7));
        int threads = RT.intCast(RT.get(options, const__9));
        try {
            HttpServer server = HttpServer.builder().host(host).port(port).workers(threads)
                    .handler(PreEncodedHandler.hello()).build();
            println.invoke("Zeph bench server (plaintext) listening on http://" + host + ":" + port
                    + " with " + threads + " workers");
            // The listening message is printed before run is called. Exceptions from building or
            // running the server are rethrown unchecked through sneakyThrow.
            server.run();
        } catch (Exception e) {
            throw Util.sneakyThrow(e);
        }
        return null;
    }
}
