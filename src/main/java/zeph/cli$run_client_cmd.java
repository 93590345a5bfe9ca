/*
 * Parses the `zeph client` arguments with tools.cli, turns each positional request item into a
 * header, a query parameter or a body field, builds the options map for zeph.client/request, and
 * prints the response through print-response. The checks run in a fixed order: help, option
 * errors, no arguments, no URL, then each item. Every check after help ends in fail, which exits
 * the JVM with status 1. The body comes either from --data through read-raw-body or from the
 * collected data and JSON items through build-json-body. The trace vars are thread-bound only
 * around the request call, so the verbose preview from build-request sees their outer values.
 */
package zeph;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.ISeq;
import clojure.lang.Keyword;
import clojure.lang.PersistentArrayMap;
import clojure.lang.PersistentVector;
import clojure.lang.RT;
import clojure.lang.Var;
import zeph.client.HttpClientRequest;

/**
 * (run-client-cmd args): zeph client [METHOD] URL [ITEM...], HTTPie style: sends the request through
 * zeph.client with the trace vars bound from -V/-X/-L/-1 and prints the response. A bad option, URL
 * or item, or a failed request, prints a message and exits with status 1.
 */
public final class cli$run_client_cmd extends AFunction {
    /**
     * Each Var and keyword is resolved once, when the class loads. getRawRoot reads a Var's root
     * value and ignores any thread binding.
     */
    public static final Var const__0 = RT.var("clojure.tools.cli", "parse-opts");
    public static final Var const__1 = RT.var("zeph.cli", "client-cli-opts");
    public static final Keyword const__2 = RT.keyword(null, "options");
    public static final Keyword const__3 = RT.keyword(null, "arguments");
    public static final Keyword const__4 = RT.keyword(null, "errors");
    public static final Keyword const__5 = RT.keyword(null, "summary");
    public static final Keyword const__6 = RT.keyword(null, "help");
    public static final Var const__7 = RT.var("clojure.core", "println");
    public static final Var const__8 = RT.var("zeph.cli", "client-usage");
    public static final Var const__9 = RT.var("zeph.cli", "parse-client-positional");
    public static final Keyword const__10 = RT.keyword(null, "method");
    public static final Keyword const__11 = RT.keyword(null, "url");
    public static final Keyword const__12 = RT.keyword(null, "items");
    public static final Var const__13 = RT.var("zeph.cli", "parse-request-item");
    public static final Keyword const__14 = RT.keyword(null, "type");
    public static final Keyword const__15 = RT.keyword(null, "key");
    public static final Keyword const__16 = RT.keyword(null, "value");
    public static final Keyword const__17 = RT.keyword(null, "index");
    public static final Keyword const__18 = RT.keyword(null, "header");
    public static final Keyword const__19 = RT.keyword(null, "query");
    public static final Keyword const__20 = RT.keyword(null, "data");
    public static final Keyword const__21 = RT.keyword(null, "json");
    public static final Var const__22 = RT.var("zeph.cli", "read-raw-body");
    public static final Var const__23 = RT.var("zeph.cli", "build-json-body");
    public static final Keyword const__24 = RT.keyword(null, "post");
    public static final Keyword const__25 = RT.keyword(null, "get");
    public static final Keyword const__26 = RT.keyword(null, "headers");
    public static final Keyword const__27 = RT.keyword(null, "timeout");
    public static final Keyword const__28 = RT.keyword(null, "insecure?");
    public static final Keyword const__29 = RT.keyword(null, "insecure");
    public static final Keyword const__30 = RT.keyword(null, "follow-redirects");
    public static final Keyword const__31 = RT.keyword(null, "follow");
    public static final Keyword const__32 = RT.keyword(null, "as");
    public static final Keyword const__33 = RT.keyword(null, "text");
    public static final Keyword const__34 = RT.keyword(null, "stream");
    public static final Keyword const__35 = RT.keyword(null, "query-params");
    public static final Keyword const__36 = RT.keyword(null, "body");
    public static final Keyword const__37 = RT.keyword(null, "verbose");
    public static final Var const__38 = RT.var("zeph.cli", "colorize");
    public static final Keyword const__39 = RT.keyword(null, "bold");
    public static final Var const__40 = RT.var("zeph.cli", "format-header");
    public static final Var const__41 = RT.var("zeph.client", "*trace*");
    public static final Keyword const__42 = RT.keyword(null, "http-trace");
    public static final Var const__43 = RT.var("zeph.client", "*trace-detail*");
    public static final Keyword const__44 = RT.keyword(null, "http-trace-detail");
    public static final Var const__45 = RT.var("zeph.client", "*trace-limit*");
    public static final Keyword const__46 = RT.keyword(null, "trace-limit");
    public static final Var const__47 = RT.var("zeph.client", "*force-http1*");
    public static final Keyword const__48 = RT.keyword(null, "http1");
    public static final Var const__49 = RT.var("clojure.core", "deref");
    public static final Var const__50 = RT.var("zeph.client", "request");
    public static final Var const__51 = RT.var("zeph.cli", "print-response");
    public static final Keyword const__52 = RT.keyword(null, "body-only");
    public static final Keyword const__53 = RT.keyword(null, "headers-only");
    public static final Keyword const__54 = RT.keyword(null, "error");
    public static final Var const__55 = RT.var("zeph.client", "build-request");

    public Object invoke(Object args) {
        // parse-opts returns a map whose :options, :arguments, :errors and :summary entries drive
        // every branch below.
        Object parsed = ((IFn) const__0.getRawRoot()).invoke(args, const__1.getRawRoot());
        Object options = RT.get(parsed, const__2);
        Object arguments = RT.get(parsed, const__3);
        Object errors = RT.get(parsed, const__4);
        IFn println = (IFn) const__7.getRawRoot();
        // Help is checked before errors, so -h prints the usage and returns nil without exiting,
        // even when other options were invalid.
        if (RT.booleanCast(RT.get(options, const__6))) {
            println.invoke(((IFn) const__8.getRawRoot()).invoke(RT.get(parsed, const__5)));
            return null;
        }
        if (errors != null) {
            // parse-opts' errors are joined with newlines into a single message, so all of them
            // are reported at once before the exit.
            return fail(String.join("\n", (Iterable<String>) errors));
        }
        // With no positional arguments at all, the usage text itself becomes the failure message,
        // printed to stderr with exit status 1.
        if (RT.seq(arguments) == null) {
            return fail(((IFn) const__8.getRawRoot()).invoke(RT.get(parsed, const__5)));
        }
        // parse-client-positional splits the arguments into :method, :url and :items. A missing
        // URL is caught just below.
        Object positional = ((IFn) const__9.getRawRoot()).invoke(arguments);
        Object url = RT.get(positional, const__11);
        if (url == null) {
            return fail("Error: a URL is required: zeph client [METHOD] URL [ITEM...] (see zeph client -h)");
        }
        // Headers and query parameters are maps, so a repeated name keeps its last value. Data and
        // JSON items are vectors, so every occurrence is kept in order.
        IPersistentMap headers = PersistentArrayMap.EMPTY;
        IPersistentMap query = PersistentArrayMap.EMPTY;
        PersistentVector dataItems = PersistentVector.EMPTY;
        PersistentVector jsonItems = PersistentVector.EMPTY;
        // index counts every item, headers and query items included, so data and JSON items carry
        // their position on the whole command line. For example, with `X-A:1 a=1 b:=2`, a gets
        // index 1 and b gets index 2, which keeps the order across both vectors recoverable.
        long index = 0;
        for (ISeq s = RT.seq(RT.get(positional, const__12)); s != null; s = s.next(), index++) {
            Object item = ((IFn) const__13.getRawRoot()).invoke(s.first());
            // parse-request-item returns nil for an item it cannot parse. The first such item
            // aborts the whole command, echoing the raw text.
            if (item == null) {
                return fail("Error: invalid request item '" + s.first()
                            + "': use Header:Value, name==value, field=value or field:=json");
            }
            Object type = RT.get(item, const__14);
            // Keywords are interned, so an identity comparison is enough. Any type other than
            // header, query or data falls through to the JSON branch.
            if (type == const__18) {
                headers = headers.assoc(RT.get(item, const__15), RT.get(item, const__16));
            } else if (type == const__19) {
                query = query.assoc(RT.get(item, const__15), RT.get(item, const__16));
            } else if (type == const__20) {
                // cons on a PersistentVector appends at the end, which keeps the items in
                // command-line order.
                dataItems = dataItems.cons(RT.assoc(item, const__17, index));
            } else {
                jsonItems = jsonItems.cons(RT.assoc(item, const__17, index));
            }
        }
        // Everything from body building to printing runs under this try, so any Exception becomes
        // an "Error: ..." message and exit status 1.
        try {
            Object body;
            Object contentType;
            // --data takes precedence: when it is set, the data and JSON items are still collected
            // but are not used for the body. read-raw-body returns a pair of body and content
            // type.
            if (RT.get(options, const__20) != null) {
                Object raw = ((IFn) const__22.getRawRoot()).invoke(RT.get(options, const__20));
                body = RT.nth(raw, 0);
                contentType = RT.nth(raw, 1);
            } else {
                body = ((IFn) const__23.getRawRoot()).invoke(dataItems, jsonItems);
                // When build-json-body returns nil there is no body, and therefore no Content-Type
                // header is added.
                contentType = body == null ? null : "application/json";
            }
            boolean typeGiven = false;
            // Header names are compared case-insensitively, so a user item such as
            // `content-type:text/plain` suppresses the automatic Content-Type.
            for (ISeq s = RT.keys(headers); s != null; s = s.next()) {
                typeGiven |= "content-type".equalsIgnoreCase((String) s.first());
            }
            if (contentType != null && !typeGiven) {
                headers = headers.assoc("Content-Type", contentType);
            }
            Object method = RT.get(positional, const__10);
            // The method comes from the positional arguments when given. Otherwise it is :post
            // when there is a body and :get when there is none.
            method = method != null ? method : body != null ? const__24 : const__25;
            // --follow sets two things: redirects are followed and the response is read as :text.
            // Without it, redirects are not followed and the response is read as :stream.
            boolean follow = RT.booleanCast(RT.get(options, const__31));
            Object opts = RT.mapUniqueKeys(const__11, url, const__10, method, const__26, headers,
                const__27, RT.get(options, const__27), const__28, RT.booleanCast(RT.get(options, const__29)),
                const__30, follow, const__32, follow ? const__33 : const__34);
            // :query-params and :body are added only when present, so build-request finds no key
            // rather than an empty value.
            if (query.count() > 0) {
                opts = RT.assoc(opts, const__35, query);
            }
            if (body != null) {
                opts = RT.assoc(opts, const__36, body);
            }
            // In verbose mode, build-request is called here only to render the request line and
            // the HTTP/1.1-style headers. The request that is actually sent is built again inside
            // request.
            if (RT.booleanCast(RT.get(options, const__37))) {
                HttpClientRequest shown = (HttpClientRequest) ((IFn) const__55.getRawRoot()).invoke(opts);
                println.invoke(((IFn) const__38.getRawRoot()).invoke(const__39,
                    shown.getMethod() + " " + shown.getRequestUri() + " HTTP/1.1"));
                for (String[] header : shown.buildHttp1Headers()) {
                    println.invoke(((IFn) const__40.getRawRoot()).invoke(header[0], header[1]));
                }
                println.invoke();
                if (body != null) {
                    println.invoke(body);
                    println.invoke();
                }
            }
            Object response;
            // The trace bindings are pushed just before the request and popped in finally, so an
            // exception never leaves them bound on this thread.
            Var.pushThreadBindings(RT.mapUniqueKeys(
                const__41, RT.booleanCast(RT.get(options, const__42)),
                const__43, RT.booleanCast(RT.get(options, const__44)),
                const__45, RT.get(options, const__46),
                const__47, RT.booleanCast(RT.get(options, const__48))));
            try {
                // request returns a derefable value, and deref waits for the response before
                // printing.
                response = ((IFn) const__49.getRawRoot()).invoke(((IFn) const__50.getRawRoot()).invoke(opts));
            } finally {
                Var.popThreadBindings();
            }
            ((IFn) const__51.getRawRoot()).invoke(response, RT.mapUniqueKeys(
                const__52, RT.get(options, const__36), const__53, RT.get(options, const__53), const__11, url));
            // print-response has already shown the response, so an error response is displayed
            // before the process exits with status 1.
            if (RT.get(response, const__54) != null) {
                System.exit(1);
            }
        } catch (Exception e) {
            // When the exception has no message, as with a bare NullPointerException, toString
            // supplies at least the exception's class name.
            return fail("Error: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
        }
        return null;
    }

    /** Prints the message to stderr and exits with status 1. */
    private static Object fail(Object message) {
        // *out* is rebound to the current *err* so that println writes to stderr. The binding is
        // popped in finally, even if printing throws.
        Var.pushThreadBindings(RT.map(RT.OUT, RT.ERR.deref()));
        try {
            ((IFn) const__7.getRawRoot()).invoke(message);
        } finally {
            Var.popThreadBindings();
        }
        // System.exit does not return normally; the return exists only to satisfy the Object
        // return type.
        System.exit(1);
        return null;
    }
}
