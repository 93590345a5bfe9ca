/*
 * Parses the `zeph server` options, validates the port, the host address and the worker count, and
 * requires that --ssl comes with both --cert and --key. Any failure prints an error to stderr and
 * exits with status 1. After validation it sets the root directory in zeph.handlers and adapts
 * file-handler through wrap-ring-handler into a request-to-response function. It then starts
 * either an HttpsServerNio built from the PEM files or a plain HttpServer in streaming mode. The
 * banner lines are printed before server.run() is called.
 */
package zeph;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.ISeq;
import clojure.lang.Keyword;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;
import zeph.config.ConfigValidator;
import zeph.http.HttpRequest;
import zeph.http.HttpResponse;
import zeph.http.HttpServer;
import zeph.http.HttpsServerNio;
import zeph.ssl.SslConfig;

import java.io.File;
import java.io.PrintWriter;
import java.util.function.Function;

/** (run-server-cmd args): "Run the server command." The file server of zeph.handlers, over HTTP or HTTPS. */
public final class cli$run_server_cmd extends AFunction {
    public static final Var const__0 = RT.var("clojure.tools.cli", "parse-opts");
    public static final Var const__1 = RT.var("zeph.cli", "server-cli-opts");
    public static final Keyword const__2 = RT.keyword(null, "options");
    public static final Keyword const__3 = RT.keyword(null, "errors");
    public static final Keyword const__4 = RT.keyword(null, "summary");
    public static final Keyword const__5 = RT.keyword(null, "help");
    public static final Var const__6 = RT.var("clojure.core", "println");
    public static final Var const__7 = RT.var("zeph.cli", "server-usage");
    public static final Keyword const__8 = RT.keyword(null, "port");
    public static final Keyword const__9 = RT.keyword(null, "host");
    public static final Keyword const__10 = RT.keyword(null, "thread");
    public static final Keyword const__11 = RT.keyword(null, "root");
    public static final Keyword const__12 = RT.keyword(null, "ssl");
    public static final Keyword const__13 = RT.keyword(null, "cert");
    public static final Keyword const__14 = RT.keyword(null, "key");
    public static final Var const__15 = RT.var("zeph.handlers", "set-root-dir!");
    public static final Var const__16 = RT.var("zeph.ring", "wrap-ring-handler");
    public static final Var const__17 = RT.var("zeph.handlers", "file-handler");

    @Override
    @SuppressWarnings("unchecked")
    public Object invoke(Object args) {
        Object parsed = ((IFn) const__0.getRawRoot()).invoke(args, const__1.getRawRoot());
        Object options = RT.get(parsed, const__2);
        IFn println = (IFn) const__6.getRawRoot();
        // *err* is read once, at call time. Error lines go straight to that writer rather than
        // through println.
        PrintWriter err = (PrintWriter) RT.ERR.deref();
        if (RT.booleanCast(RT.get(options, const__5))) {
            // Help returns println's result, skipping validation and never starting a server.
            return println.invoke(((IFn) const__7.getRawRoot()).invoke(RT.get(parsed, const__4)));
        }
        // Every parse error is printed on its own line before the single exit.
        if (RT.get(parsed, const__3) != null) {
            for (ISeq s = RT.seq(RT.get(parsed, const__3)); s != null; s = s.next()) {
                err.println("Error: " + s.first());
            }
            System.exit(1);
        }
        String host = (String) RT.get(options, const__9);
        int port = RT.intCast(RT.get(options, const__8));
        int threads = RT.intCast(RT.get(options, const__10));
        try {
            // The validators signal an invalid value with IllegalArgumentException, whose message
            // is printed as is.
            ConfigValidator.validatePort(port);
            ConfigValidator.validateIpAddress(host);
            ConfigValidator.validateWorkerCount(threads);
        } catch (IllegalArgumentException e) {
            err.println("Error: " + e.getMessage());
            System.exit(1);
        }
        boolean ssl = RT.booleanCast(RT.get(options, const__12));
        String cert = (String) RT.get(options, const__13);
        String key = (String) RT.get(options, const__14);
        // --cert and --key are checked only when --ssl is set. Without --ssl, whatever is given
        // for them is never used.
        if (ssl && (cert == null || key == null)) {
            err.println("Error: --ssl needs --cert FILE and --key FILE");
            System.exit(1);
        }
        // The root directory is set in zeph.handlers before the handler is wrapped and before the
        // server starts.
        Object root = RT.get(options, const__11);
        ((IFn) const__15.getRawRoot()).invoke(root);
        Function<HttpRequest, HttpResponse> handler =
                (Function<HttpRequest, HttpResponse>) ((IFn) const__16.getRawRoot()).invoke(const__17.getRawRoot());
        try {
            HttpServer server = ssl
                    ? new HttpsServerNio(host, port, threads, handler, SslConfig.fromPem(cert, key), true)
                    : HttpServer.builder().host(host).port(port).workers(threads).handler(handler)
                            .streamingMode(true).build();
            println.invoke("Zeph server listening on " + (ssl ? "https" : "http") + "://" + host + ":" + port);
            // The canonical path resolves relative paths such as ./files. The root option must
            // therefore be a String, and the IOException that getCanonicalPath can raise is
            // handled by the catch below.
            println.invoke("Serving files from " + new File((String) root).getCanonicalPath());
            println.invoke("Press Ctrl+C to stop");
            server.run();
        } catch (Exception e) {
            // sneakyThrow rethrows checked exceptions from SslConfig.fromPem, getCanonicalPath or
            // run unchanged, without wrapping them.
            throw Util.sneakyThrow(e);
        }
        return null;
    }
}
