/*
 * Loads the zeph.handlers Clojure namespace the first time this class is initialized. The static
 * block first fills every constant through __init0, then runs load with the namespace and class
 * loader pushed as thread bindings, and pops them even if loading throws. load enters the
 * namespace and sets its doc metadata. It then gives each var its metadata (doc string, arglists,
 * source position, private flag) and binds its root to either a new atom or a function object.
 * load reads the const fields, so it depends on __init0 having run first.
 */
package zeph;

import clojure.lang.AFn;
import clojure.lang.IFn;
import clojure.lang.IObj;
import clojure.lang.IPersistentMap;
import clojure.lang.LockingTransaction;
import clojure.lang.Namespace;
import clojure.lang.PersistentList;
import clojure.lang.RT;
import clojure.lang.Symbol;
import clojure.lang.Tuple;
import clojure.lang.Util;
import clojure.lang.Var;

import java.util.Arrays;

/**
 * Static slots filled once by __init0 and read by load; most Var fields are paired with the AFn
 * map after them, which becomes that var's metadata, while const__13 is the clojure.core atom var
 * used to build a value.
 */
public class handlers__init {
    public static Var const__0;
    public static AFn const__1;
    public static AFn const__3;
    public static AFn const__4;
    public static Var const__5;
    public static AFn const__12;
    public static Var const__13;
    public static Var const__14;
    public static AFn const__18;
    public static Var const__19;
    public static AFn const__22;
    public static Var const__23;
    public static AFn const__26;
    public static Var const__27;
    public static AFn const__30;
    public static Var const__31;
    public static AFn const__34;
    public static Var const__35;
    public static AFn const__38;

    static {
        // Must run before load, because every const field is null until __init0 assigns it.
        __init0();
        // Binds the current namespace and this class's loader for this thread only, so the in-ns
        // call inside load changes a thread binding rather than a global root.
        clojure.lang.Compiler.pushNSandLoader(RT.classForName("zeph.handlers__init").getClassLoader());
        try {
            load();
        } finally {
            // Restores the caller's namespace binding whether load completes or throws.
            Var.popThreadBindings();
        }
    }

    public static void load() {
        // Built-in handlers for zeph server.
        ((IFn) const__0.getRawRoot()).invoke(const__1);
        // resetMeta replaces the namespace's metadata wholesale, so it ends up holding only the
        // doc map, whatever it held before.
        Namespace.find((Symbol) const__1).resetMeta((IPersistentMap) const__3);
        new handlers$loading__6812__auto____266().invoke();
        // Symbol equality compares name and namespace and ignores metadata, so this test is false
        // only for clojure.core and the transaction always runs for zeph.handlers.
        if (!((Symbol) const__1).equals(const__4)) {
            try {
                LockingTransaction.runInTransaction(new handlers$fn__268());
            } catch (Exception e) {
                // sneakyThrow rethrows checked exceptions from the transaction unwrapped, so class
                // initialization fails with the original exception.
                throw Util.sneakyThrow(e);
            }
        }

        // Root directory for file operations, an atom starting at ".".
        {
            final Var v = const__5;
            // Metadata is set before the root is bound, so the var already carries its private
            // flag and source position when it first holds a value.
            v.setMeta((IPersistentMap) const__12);
            // Each load calls atom again, so reloading the namespace replaces the atom and the
            // stored root falls back to ".".
            v.bindRoot(((IFn) const__13.getRawRoot()).invoke("."));
        }

        // Set the root directory for file operations.
        {
            final Var v = const__14;
            v.setMeta((IPersistentMap) const__18);
            // The metadata map const__18 gives this var a single arglist with one parameter, dir.
            v.bindRoot(new handlers$set_root_dir_BANG_());
        }

        // Get the current root directory.
        {
            final Var v = const__19;
            v.setMeta((IPersistentMap) const__22);
            v.bindRoot(new handlers$get_root_dir());
        }

        // Check if path is safe (no directory traversal).
        {
            final Var v = const__23;
            v.setMeta((IPersistentMap) const__26);
            // const__26 marks this var private and tags its path parameter as String, a type hint
            // on the argument.
            v.bindRoot(new handlers$safe_path_QMARK_());
        }

        // Resolve file path relative to root directory.
        {
            final Var v = const__27;
            v.setMeta((IPersistentMap) const__30);
            v.bindRoot(new handlers$resolve_path());
        }

        // Guess content type from file extension.
        {
            final Var v = const__31;
            v.setMeta((IPersistentMap) const__34);
            // The file parameter of this private var is tagged File in const__34.
            v.bindRoot(new handlers$content_type());
        }

        // File server handler.
        //
        //   Routes:
        //     GET /health     -> Health check
        //     GET /<path>     -> Download file (streaming)
        //     POST /<path>    -> Upload file (streaming)
        //     PUT /<path>     -> Upload file (streaming)
        {
            final Var v = const__35;
            v.setMeta((IPersistentMap) const__38);
            // file-handler is the only var in this namespace without the private flag that takes a
            // request; its metadata lists one parameter, req.
            v.bindRoot(new handlers$file_handler());
        }
    }

    public static void __init0() {
        const__0 = RT.var("clojure.core", "in-ns");
        // The doc metadata rides on the symbol itself, but it does not affect the equality test
        // against const__4.
        const__1 = (AFn) ((IObj) Symbol.intern(null, "zeph.handlers"))
                .withMeta((IPersistentMap) RT.map(new Object[]{RT.keyword(null, "doc"),
                "Built-in handlers for zeph server."}));
        const__3 = (AFn) RT.map(new Object[]{RT.keyword(null, "doc"), "Built-in handlers for zeph server."});
        const__4 = Symbol.intern(null, "clojure.core");
        const__5 = RT.var("zeph.handlers", "root-dir");
        const__12 = (AFn) RT.map(new Object[]{RT.keyword(null, "private"), Boolean.TRUE,
                RT.keyword(null, "line"), 5, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
                "zeph/handlers.clj"});
        // Looked up by name, so load calls whatever clojure.core/atom is bound to at load time.
        const__13 = RT.var("clojure.core", "atom");
        const__14 = RT.var("zeph.handlers", "set-root-dir!");
        const__18 = (AFn) RT.map(new Object[]{RT.keyword(null, "arglists"),
                PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "dir"))})),
                RT.keyword(null, "doc"), "Set the root directory for file operations.", RT.keyword(null, "line"), 7,
                RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "zeph/handlers.clj"});
        const__19 = RT.var("zeph.handlers", "get-root-dir");
        // An arglists list holding one empty vector records that get-root-dir takes no arguments.
        const__22 = (AFn) RT.map(new Object[]{RT.keyword(null, "arglists"),
                PersistentList.create(Arrays.asList(new Object[]{Tuple.create()})), RT.keyword(null, "line"), 12,
                RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "zeph/handlers.clj"});
        const__23 = RT.var("zeph.handlers", "safe-path?");
        const__26 = (AFn) RT.map(new Object[]{RT.keyword(null, "private"), Boolean.TRUE,
                RT.keyword(null, "arglists"),
                PersistentList.create(Arrays.asList(new Object[]{Tuple.create(((IObj) Symbol.intern(null, "path"))
                .withMeta((IPersistentMap) RT.map(new Object[]{RT.keyword(null, "tag"), Symbol.intern(null, "String")})))})),
                RT.keyword(null, "doc"), "Check if path is safe (no directory traversal).", RT.keyword(null, "line"),
                15, RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "zeph/handlers.clj"});
        const__27 = RT.var("zeph.handlers", "resolve-path");
        const__30 = (AFn) RT.map(new Object[]{RT.keyword(null, "private"), Boolean.TRUE,
                RT.keyword(null, "arglists"),
                PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "uri"))})),
                RT.keyword(null, "doc"), "Resolve file path relative to root directory.", RT.keyword(null, "line"), 22,
                RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "zeph/handlers.clj"});
        const__31 = RT.var("zeph.handlers", "content-type");
        const__34 = (AFn) RT.map(new Object[]{RT.keyword(null, "private"), Boolean.TRUE,
                RT.keyword(null, "arglists"),
                PersistentList.create(Arrays.asList(new Object[]{Tuple.create(((IObj) Symbol.intern(null, "file"))
                .withMeta((IPersistentMap) RT.map(new Object[]{RT.keyword(null, "tag"), Symbol.intern(null, "File")})))})),
                RT.keyword(null, "doc"), "Guess content type from file extension.", RT.keyword(null, "line"), 31,
                RT.keyword(null, "column"), 1, RT.keyword(null, "file"), "zeph/handlers.clj"});
        const__35 = RT.var("zeph.handlers", "file-handler");
        const__38 = (AFn) RT.map(new Object[]{RT.keyword(null, "arglists"),
                PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "req"))})),
                RT.keyword(null, "doc"),
                "File server handler.\n\n   Routes:\n     GET /health     -> Health check\n     GET /<path>     -> Download file (streaming)\n     POST /<path>    -> Upload file (streaming)\n     PUT /<path>     -> Upload file (streaming)",
                RT.keyword(null, "line"), 60, RT.keyword(null, "column"), 1, RT.keyword(null, "file"),
                "zeph/handlers.clj"});
    }
}
