/*
 * Loads the zeph.ring namespace when this class is initialized, using the same sequence of
 * __init0, pushed bindings, load and an always-run pop. load enters the namespace and sets its
 * doc. It then binds a private map from the seven HttpMethod enum constants to Ring method
 * keywords, and function objects for request conversion, response conversion, a 500 response and
 * handler wrapping. Each var carries metadata with doc, arglists and source position.
 * wrap-ring-handler is the only var without the private flag.
 */
package zeph;

import clojure.lang.AFn;
import clojure.lang.IFn;
import clojure.lang.IObj;
import clojure.lang.IPersistentMap;
import clojure.lang.Keyword;
import clojure.lang.LockingTransaction;
import clojure.lang.Namespace;
import clojure.lang.PersistentList;
import clojure.lang.RT;
import clojure.lang.Symbol;
import clojure.lang.Tuple;
import clojure.lang.Util;
import clojure.lang.Var;

import java.util.Arrays;

import zeph.http.HttpMethod;

/**
 * The Keyword fields const__13 to const__19 are the seven lowercase method keywords used as values
 * of the method-keywords map.
 */
public class ring__init {
    public static Var const__0;
    public static AFn const__1;
    public static AFn const__3;
    public static AFn const__4;
    public static Var const__5;
    public static AFn const__12;
    public static Keyword const__13;
    public static Keyword const__14;
    public static Keyword const__15;
    public static Keyword const__16;
    public static Keyword const__17;
    public static Keyword const__18;
    public static Keyword const__19;
    public static Var const__20;
    public static AFn const__24;
    public static Var const__25;
    public static AFn const__28;
    public static Var const__29;
    public static AFn const__32;
    public static Var const__33;
    public static AFn const__36;

    static {
        __init0();
        // Pushes this thread's namespace and loader bindings so in-ns inside load does not alter
        // the global namespace root.
        clojure.lang.Compiler.pushNSandLoader(RT.classForName("zeph.ring__init").getClassLoader());
        try {
            load();
        } finally {
            // Always pops what pushNSandLoader pushed, even when load throws.
            Var.popThreadBindings();
        }
    }

    public static void load() {
        // Ring adapter for Zeph HTTP server.
        ((IFn) const__0.getRawRoot()).invoke(const__1);
        Namespace.find((Symbol) const__1).resetMeta((IPersistentMap) const__3);
        new ring$loading__6812__auto____142().invoke();
        // Compares symbols by name only, so the transaction is skipped only if the symbol is
        // clojure.core and never for zeph.ring.
        if (!((Symbol) const__1).equals(const__4)) {
            try {
                LockingTransaction.runInTransaction(new ring$fn__144());
            } catch (Exception e) {
                throw Util.sneakyThrow(e);
            }
        }

        // Mapping from HttpMethod enum to Ring method keyword
        {
            final Var v = const__5;
            v.setMeta((IPersistentMap) const__12);
            // Fourteen alternating arguments give seven entries, so looking up HttpMethod.POST
            // yields :post and HttpMethod.OPTIONS yields :options; any enum constant not listed
            // here gets nil from a plain lookup.
            v.bindRoot(RT.map(new Object[]{HttpMethod.GET, const__13, HttpMethod.POST, const__14, HttpMethod.PUT,
                    const__15, HttpMethod.DELETE, const__16, HttpMethod.PATCH, const__17, HttpMethod.HEAD, const__18,
                    HttpMethod.OPTIONS, const__19}));
        }

        // Convert HttpRequest to Ring request map.
        {
            final Var v = const__20;
            v.setMeta((IPersistentMap) const__24);
            // const__24 makes this var private and tags its single parameter req with HttpRequest.
            v.bindRoot(new ring$build_request_map());
        }

        // Convert Ring response map to HttpResponse.
        {
            final Var v = const__25;
            v.setMeta((IPersistentMap) const__28);
            // Private, with one parameter named ring-resp.
            v.bindRoot(new ring$build_response());
        }

        // Create a 500 Internal Server Error response.
        {
            final Var v = const__29;
            v.setMeta((IPersistentMap) const__32);
            // Private and, by its empty arglist, takes no arguments.
            v.bindRoot(new ring$error_response());
        }

        // Wrap a Ring handler for use with Zeph HttpServer.
        //   Returns a java.util.function.Function.
        //
        //   Handlers can return:
        //   - Ring response map {:status :headers :body}
        //   - Pre-built HttpResponse (for zero-overhead static responses)
        {
            final Var v = const__33;
            v.setMeta((IPersistentMap) const__36);
            // Lacking the private key in const__36, this var can be referred from other
            // namespaces.
            v.bindRoot(new ring$wrap_ring_handler());
        }
    }

    public static void __init0() {
        const__0 = RT.var("clojure.core", "in-ns");
        const__1 = (AFn) ((IObj) Symbol.intern(null, "zeph.ring"))
                .withMeta((IPersistentMap) RT.map(new Object[]{RT.keyword(null, "doc"),
                "Ring adapter for Zeph HTTP server."}));
        const__3 = (AFn) RT.map(new Object[]{RT.keyword(null, "doc"), "Ring adapter for Zeph HTTP server."});
        const__4 = Symbol.intern(null, "clojure.core");
        const__5 = RT.var("zeph.ring", "method-keywords");
        const__12 = (AFn) RT.map(new Object[]{RT.keyword(null, "private"), Boolean.TRUE,
                RT.keyword(null, "line"), 7, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "zeph/ring.clj"});
        // Interned with no namespace, so these are plain :get, :post and so on, one per map entry.
        const__13 = RT.keyword(null, "get");
        const__14 = RT.keyword(null, "post");
        const__15 = RT.keyword(null, "put");
        const__16 = RT.keyword(null, "delete");
        const__17 = RT.keyword(null, "patch");
        const__18 = RT.keyword(null, "head");
        const__19 = RT.keyword(null, "options");
        const__20 = RT.var("zeph.ring", "build-request-map");
        const__24 = (AFn) RT.map(new Object[]{RT.keyword(null, "private"), Boolean.TRUE,
                RT.keyword(null, "arglists"),
                PersistentList.create(Arrays.asList(new Object[]{Tuple.create(((IObj) Symbol.intern(null, "req"))
                .withMeta((IPersistentMap) RT.map(new Object[]{RT.keyword(null, "tag"),
                Symbol.intern(null, "HttpRequest")})))})), RT.keyword(null, "doc"),
                "Convert HttpRequest to Ring request map.", RT.keyword(null, "line"), 16, RT.keyword(null, "column"), 1,
                RT.keyword(null, "file"), "zeph/ring.clj"});
        const__25 = RT.var("zeph.ring", "build-response");
        const__28 = (AFn) RT.map(new Object[]{RT.keyword(null, "private"), Boolean.TRUE,
                RT.keyword(null, "arglists"),
                PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "ring-resp"))})),
                RT.keyword(null, "doc"), "Convert Ring response map to HttpResponse.", RT.keyword(null, "line"), 36,
                RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "zeph/ring.clj"});
        const__29 = RT.var("zeph.ring", "error-response");
        const__32 = (AFn) RT.map(new Object[]{RT.keyword(null, "private"), Boolean.TRUE,
                RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create()})),
                RT.keyword(null, "doc"), "Create a 500 Internal Server Error response.", RT.keyword(null, "line"), 76,
                RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "zeph/ring.clj"});
        const__33 = RT.var("zeph.ring", "wrap-ring-handler");
        // Its doc string documents both accepted return shapes, and the arglist names a single
        // handler parameter.
        const__36 = (AFn) RT.map(new Object[]{RT.keyword(null, "arglists"),
                PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "handler"))})),
                RT.keyword(null, "doc"),
                "Wrap a Ring handler for use with Zeph HttpServer.\n   Returns a java.util.function.Function.\n\n   Handlers can return:\n   - Ring response map {:status :headers :body}\n   - Pre-built HttpResponse (for zero-overhead static responses)",
                RT.keyword(null, "line"), 84, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "zeph/ring.clj"});
    }
}
