/*
 * Defines the zeph.cli namespace on the JVM. The static initializer fills every constant field
 * through __init0 and __init1, then runs load with a namespace and class loader bound to the
 * current thread. load enters the namespace, attaches its doc metadata and runs the loading and
 * registration steps. It then works through the Vars one by one, setting each one's metadata
 * before binding its root value: a version string, option spec vectors, a colour map or a function
 * object. The static fields are shared state written once during class initialization and read by
 * load, so both init methods must finish before load is called.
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

public class cli__init
{
   /**
    * Var for clojure.core/in-ns; load invokes it first so that the namespace exists before any Var
    * in it is given metadata or a root.
    */
   public static Var const__0;
   /**
    * Namespace symbol carrying a doc string as metadata; load passes it to in-ns and also compares
    * it with const__4.
    */
   public static AFn const__1;
   /**
    * Plain doc map that load installs with resetMeta, replacing whatever metadata the namespace
    * held before.
    */
   public static AFn const__3;
   /**
    * Symbol compared against const__1 in load to decide whether the registration transaction runs.
    */
   public static AFn const__4;
   /**
    * The version Var; its metadata map below has no :private entry, so it stays visible outside
    * the namespace.
    */
   public static Var const__5;
   public static AFn const__11;
   public static Var const__12;
   public static AFn const__15;
   /**
    * Key that introduces the default value inside the port, thread, trace-limit and timeout option
    * vectors built in load.
    */
   public static Keyword const__16;
   /**
    * Default port as a boxed Long (8080), placed right after the :default key in the port option
    * vector.
    */
   public static Object const__17;
   /**
    * Key that introduces the parse function inside the same four option vectors; each is followed
    * by a separate function object.
    */
   public static Keyword const__18;
   /**
    * Server options that need no parse function are prebuilt as constant tuples; a null first
    * element means the option has no short flag, as with --host.
    */
   public static AFn const__19;
   public static AFn const__20;
   public static AFn const__21;
   public static AFn const__22;
   public static AFn const__23;
   public static AFn const__24;
   public static Var const__25;
   /**
    * The server-usage and run-server-cmd Vars each pair with the metadata map declared next to
    * them, and load applies them in that pairing.
    */
   public static AFn const__29;
   public static Var const__30;
   public static AFn const__33;
   public static Var const__34;
   public static AFn const__36;
   public static AFn const__37;
   public static AFn const__38;
   public static AFn const__39;
   /**
    * Default for --trace-limit (2000); the option text says 0 means no limit.
    */
   public static Object const__40;
   public static AFn const__41;
   public static AFn const__42;
   public static AFn const__43;
   public static AFn const__44;
   public static AFn const__45;
   public static AFn const__46;
   /**
    * Default for --timeout (30000 milliseconds).
    */
   public static Object const__47;
   public static AFn const__48;
   /**
    * From here on each Var field is followed by its metadata map; load calls setMeta with the map
    * and then bindRoot with the function object for that Var.
    */
   public static Var const__49;
   public static AFn const__52;
   public static Var const__53;
   public static AFn const__56;
   public static Var const__57;
   public static AFn const__60;
   public static Var const__61;
   public static AFn const__64;
   public static Var const__65;
   public static AFn const__68;
   public static Var const__69;
   public static AFn const__72;
   public static Var const__73;
   public static AFn const__76;
   public static Var const__77;
   public static AFn const__80;
   public static Var const__81;
   public static AFn const__84;
   public static Var const__85;
   public static AFn const__88;
   /**
    * Var for the colour map; unlike its neighbours its root is bound to a constant map
    * (const__102), not to a function object.
    */
   public static Var const__89;
   public static AFn const__91;
   public static AFn const__102;
   public static Var const__103;
   public static AFn const__106;
   public static Var const__107;
   public static AFn const__110;
   public static Var const__111;
   public static AFn const__114;
   public static Var const__115;
   public static AFn const__118;
   public static Var const__119;
   public static AFn const__122;
   public static Var const__123;
   public static AFn const__126;
   public static Var const__127;
   public static AFn const__130;
   public static Var const__131;
   public static AFn const__134;
   public static Var const__135;
   public static AFn const__138;
   public static Var const__139;
   public static AFn const__142;
   public static Var const__143;
   public static AFn const__146;
   public static Var const__147;
   public static AFn const__150;
   public static Var const__151;
   public static AFn const__154;
   public static Var const__155;
   public static AFn const__158;
   /**
    * The -main Var; its metadata, unlike almost every other map here, lacks :private, so along
    * with version it is the namespace's public entry.
    */
   public static Var const__159;
   public static AFn const__162;

   // Builds the constants, then loads the namespace with this class's loader bound.
   static
   {
      // Both init methods must run before load, because load reads fields from each; they don't
      // depend on one another.
      __init0();
      __init1();
      // Binds the current namespace and this class's loader for the thread, so code run during
      // load resolves classes through the loader that loaded this init class.
      clojure.lang.Compiler.pushNSandLoader(RT.classForName("zeph.cli__init").getClassLoader());
      try
      {
         // Any exception from load propagates out of the static initializer, which fails class
         // initialization.
         load();
      }
      finally
      {
         // Pops the bindings pushed above even when load throws; without this they would leak into
         // the calling thread.
         Var.popThreadBindings();
      }
   }

   /**
    * Runs the namespace body in order: enter namespace, set doc, load step, registration, then
    * define each Var. Each Var's metadata is set before its root is bound, so the :private and
    * :arglists entries are present once a value is in place.
    */
   public static void load()
   {
      ((IFn)const__0.getRawRoot()).invoke(const__1);
      // find cannot return null here because the in-ns call just above creates the namespace if it
      // didn't exist.
      Namespace.find((Symbol)const__1).resetMeta((IPersistentMap)const__3);
      new cli$loading__6812__auto____138().invoke();
      // const__1 is zeph.cli and const__4 is clojure.core, so the two symbols differ and the
      // transaction always runs for this namespace.
      if (!((Symbol)const__1).equals(const__4))
      {
         try
         {
            // The registration function runs inside a ref transaction, so a conflicting concurrent
            // transaction causes a retry instead of a partial update.
            LockingTransaction.runInTransaction(new cli$fn__613());
         }
         catch (Exception e)
         {
            // Checked exceptions from the transaction are rethrown unchanged and without wrapping,
            // even though load declares none.
            throw Util.sneakyThrow(e);
         }
      }
      const__5.setMeta((IPersistentMap)const__11);
      // The version root is a literal string, so reading the Var needs no function call.
      const__5.bindRoot("0.2.1");
      const__12.setMeta((IPersistentMap)const__15);
      // Server option specs: each entry is short flag, long flag with an argument placeholder,
      // description, then keyword and value pairs. The thread default is read from
      // availableProcessors once, when the namespace loads, so on an 8-core machine it is fixed at
      // 8 for the life of the process.
      const__12.bindRoot(RT.vector(new Object[]{RT.vector(new Object[]{"-p", "--port PORT", "Port to listen on", const__16, const__17, const__18, new cli$fn__617()}), const__19, RT.vector(new Object[]{"-t", "--thread N", "Number of worker threads", const__16, Runtime.getRuntime().availableProcessors(), const__18, new cli$fn__619()}), const__20, const__21, const__22, const__23, const__24}));
      const__25.setMeta((IPersistentMap)const__29);
      const__25.bindRoot(new cli$server_usage());
      const__30.setMeta((IPersistentMap)const__33);
      const__30.bindRoot(new cli$run_server_cmd());
      const__34.setMeta((IPersistentMap)const__36);
      // Client option specs, mixing prebuilt tuples with vectors built here because they carry
      // parse function objects. --timeout has a null short flag, so it can only be given in long
      // form.
      const__34.bindRoot(RT.vector(new Object[]{const__37, const__38, const__39, RT.vector(new Object[]{"-L", "--trace-limit BYTES", "Max body size to show in trace (0=unlimited, default 2000)", const__16, const__40, const__18, new cli$fn__637()}), const__41, const__42, const__43, const__44, const__45, const__46, RT.vector(new Object[]{null, "--timeout MS", "Request timeout in ms", const__16, const__47, const__18, new cli$fn__639()}), const__48}));
      const__49.setMeta((IPersistentMap)const__52);
      const__49.bindRoot(new cli$read_raw_body());
      const__53.setMeta((IPersistentMap)const__56);
      const__53.bindRoot(new cli$http_method_QMARK_());
      const__57.setMeta((IPersistentMap)const__60);
      const__57.bindRoot(new cli$url_QMARK_());
      const__61.setMeta((IPersistentMap)const__64);
      const__61.bindRoot(new cli$parse_request_item());
      const__65.setMeta((IPersistentMap)const__68);
      const__65.bindRoot(new cli$parse_client_positional());
      const__69.setMeta((IPersistentMap)const__72);
      const__69.bindRoot(new cli$parse_key_path());
      const__73.setMeta((IPersistentMap)const__76);
      const__73.bindRoot(new cli$ensure_array_size());
      const__77.setMeta((IPersistentMap)const__80);
      const__77.bindRoot(new cli$assoc_in_path());
      const__81.setMeta((IPersistentMap)const__84);
      const__81.bindRoot(new cli$to_json());
      const__85.setMeta((IPersistentMap)const__88);
      const__85.bindRoot(new cli$build_json_body());
      const__89.setMeta((IPersistentMap)const__91);
      // Binds the colour map directly; callers read it as data rather than invoking it.
      const__89.bindRoot(const__102);
      const__103.setMeta((IPersistentMap)const__106);
      const__103.bindRoot(new cli$colorize());
      const__107.setMeta((IPersistentMap)const__110);
      const__107.bindRoot(new cli$format_status());
      const__111.setMeta((IPersistentMap)const__114);
      const__111.bindRoot(new cli$format_header());
      const__115.setMeta((IPersistentMap)const__118);
      const__115.bindRoot(new cli$unescape_json_string());
      const__119.setMeta((IPersistentMap)const__122);
      const__119.bindRoot(new cli$json_indent());
      const__123.setMeta((IPersistentMap)const__126);
      const__123.bindRoot(new cli$try_format_json());
      const__127.setMeta((IPersistentMap)const__130);
      const__127.bindRoot(new cli$ssl_error_QMARK_());
      const__131.setMeta((IPersistentMap)const__134);
      const__131.bindRoot(new cli$sse_content_type_QMARK_());
      const__135.setMeta((IPersistentMap)const__138);
      const__135.bindRoot(new cli$print_sse_stream());
      const__139.setMeta((IPersistentMap)const__142);
      const__139.bindRoot(new cli$print_response());
      const__143.setMeta((IPersistentMap)const__146);
      const__143.bindRoot(new cli$client_usage());
      const__147.setMeta((IPersistentMap)const__150);
      const__147.bindRoot(new cli$run_client_cmd());
      const__151.setMeta((IPersistentMap)const__154);
      const__151.bindRoot(new cli$print_help());
      const__155.setMeta((IPersistentMap)const__158);
      const__155.bindRoot(new cli$run_bench_cmd());
      const__159.setMeta((IPersistentMap)const__162);
      // The entry function is bound last, after every Var it could refer to has its root.
      const__159.bindRoot(new cli$_main());
   }

   /**
    * Creates the namespace symbols, Vars, keywords, defaults, option tuples and the metadata maps
    * for the first group of Vars. RT.var interns each Var in zeph.cli if it isn't there yet, so
    * the Vars exist before load binds them.
    */
   public static void __init0()
   {
      const__0 = RT.var("clojure.core", "in-ns");
      // The symbol gets the same doc string as const__3, so both the symbol and the namespace
      // describe the CLI.
      const__1 = (AFn)((IObj)Symbol.intern(null, "zeph.cli")).withMeta((IPersistentMap)RT.map(new Object[]{RT.keyword(null, "doc"), "Zeph CLI - Cross-platform HTTP server & client."}));
      const__3 = (AFn)RT.map(new Object[]{RT.keyword(null, "doc"), "Zeph CLI - Cross-platform HTTP server & client."});
      const__4 = Symbol.intern(null, "clojure.core");
      const__5 = RT.var("zeph.cli", "version");
      // Metadata maps hold source-location entries (file, line, column) that are used for
      // documentation and error reporting.
      const__11 = (AFn)RT.map(new Object[]{RT.keyword(null, "line"), Integer.valueOf(10), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/cli.clj"});
      const__12 = RT.var("zeph.cli", "server-cli-opts");
      // :private true keeps the Var from being referred to from other namespaces without explicit
      // Var access.
      const__15 = (AFn)RT.map(new Object[]{RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "line"), Integer.valueOf(16), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/cli.clj"});
      const__16 = RT.keyword(null, "default");
      const__17 = Long.valueOf(8080L);
      // Keyword interned once and reused in every vector that has a parse function.
      const__18 = RT.keyword(null, "parse-fn");
      const__19 = 
      (AFn)Tuple.create(null, "--host HOST", "Host/IP to bind", RT.keyword(null, "default"), "0.0.0.0");
      // Root defaults to ".", meaning the process working directory.
      const__20 = 
      (AFn)Tuple.create("-r", "--root DIR", "Root directory for files (default: current dir)", RT.keyword(null, "default"), ".");
      const__21 = (AFn)Tuple.create(null, "--ssl", "Enable HTTPS");
      const__22 = (AFn)Tuple.create(null, "--cert FILE", "SSL certificate PEM file");
      const__23 = (AFn)Tuple.create(null, "--key FILE", "SSL private key PEM file");
      const__24 = (AFn)Tuple.create("-h", "--help", "Show this help");
      const__25 = RT.var("zeph.cli", "server-usage");
      // :arglists records parameter names for tooling; here one argument, summary.
      const__29 = 
      (AFn)RT.map(new Object[]{RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "summary"))})), RT.keyword(null, "line"), Integer.valueOf(32), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/cli.clj"});
      const__30 = RT.var("zeph.cli", "run-server-cmd");
      const__33 = (AFn)RT.map(new Object[]{RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "args"))})), RT.keyword(null, "doc"), "Run the server command.", RT.keyword(null, "line"), Integer.valueOf(53), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/cli.clj"});
      const__34 = RT.var("zeph.cli", "client-cli-opts");
      const__36 = (AFn)RT.map(new Object[]{RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "line"), Integer.valueOf(97), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/cli.clj"});
      const__37 = (AFn)Tuple.create("-v", "--verbose", "Show request headers");
      const__38 = 
      (AFn)Tuple.create("-V", "--http-trace", "Show HTTP request/response flow");
      const__39 = 
      (AFn)Tuple.create("-X", "--http-trace-detail", "Show HTTP request/response with headers and body");
      const__40 = Long.valueOf(2000L);
      const__41 = (AFn)Tuple.create("-b", "--body", "Only show response body");
      const__42 = 
      (AFn)Tuple.create("-H", "--headers-only", "Only show response headers");
      const__43 = 
      (AFn)Tuple.create("-d", "--data DATA", "Raw request body (JSON, text, or @file)");
      const__44 = (AFn)Tuple.create("-k", "--insecure", "Skip SSL certificate verification");
      const__45 = (AFn)Tuple.create("-F", "--follow", "Follow redirects");
      const__46 = (AFn)Tuple.create("-1", "--http1", "Force HTTP/1.1 (disable HTTP/2)");
      const__47 = Long.valueOf(30000L);
      const__48 = (AFn)Tuple.create("-h", "--help", "Show this help");
      const__49 = RT.var("zeph.cli", "read-raw-body");
      // Arglists with :tag String metadata on a parameter give a type hint; the doc string says
      // the function returns a body plus content-type hint pair.
      const__52 = 
      (AFn)RT.map(new Object[]{RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(((IObj)Symbol.intern(null, "data")).withMeta((IPersistentMap)RT.map(new Object[]{RT.keyword(null, "tag"), Symbol.intern(null, "String")})))})), RT.keyword(null, "doc"), "Read raw body from string, file (@filename), or stdin (-).\n   Returns [body content-type-hint].", RT.keyword(null, "line"), Integer.valueOf(115), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/cli.clj"});
      const__53 = RT.var("zeph.cli", "http-method?");
      const__56 = (AFn)RT.map(new Object[]{RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "s"))})), RT.keyword(null, "line"), Integer.valueOf(145), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/cli.clj"});
      const__57 = RT.var("zeph.cli", "url?");
      const__60 = (AFn)RT.map(new Object[]{RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "s"))})), RT.keyword(null, "line"), Integer.valueOf(148), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/cli.clj"});
      const__61 = RT.var("zeph.cli", "parse-request-item");
      const__64 = 
      (AFn)RT.map(new Object[]{RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(((IObj)Symbol.intern(null, "item")).withMeta((IPersistentMap)RT.map(new Object[]{RT.keyword(null, "tag"), Symbol.intern(null, "String")})))})), RT.keyword(null, "doc"), "Parse HTTPie-style request item.", RT.keyword(null, "line"), Integer.valueOf(158), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/cli.clj"});
      const__65 = RT.var("zeph.cli", "parse-client-positional");
      const__68 = 
      (AFn)RT.map(new Object[]{RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "positional"))})), RT.keyword(null, "doc"), "Parse positional arguments for client command.", RT.keyword(null, "line"), Integer.valueOf(197), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/cli.clj"});
      const__69 = RT.var("zeph.cli", "parse-key-path");
      // Documentation says numeric path segments become integers and a backslash keeps a dot
      // inside a key, so 'a.b.0.c' splits into four segments.
      const__72 = 
      (AFn)RT.map(new Object[]{RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(((IObj)Symbol.intern(null, "key")).withMeta((IPersistentMap)RT.map(new Object[]{RT.keyword(null, "tag"), Symbol.intern(null, "String")})))})), RT.keyword(null, "doc"), "Parse a key path like 'a.b.0.c' into path segments.\n   Supports escape with backslash: 'a\\.b' keeps dot as part of key.\n   Numeric segments become integers (for array indexing).", RT.keyword(null, "line"), Integer.valueOf(226), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/cli.clj"});
      const__73 = RT.var("zeph.cli", "ensure-array-size");
      // Per its doc, padding makes a vector of n+1 elements at least: with n = 3 and an empty
      // vector the result has four nil slots.
      const__76 = 
      (AFn)RT.map(new Object[]{RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "v"), Symbol.intern(null, "n"))})), RT.keyword(null, "doc"), "Ensure vector has at least n+1 elements, padding with nil.", RT.keyword(null, "line"), Integer.valueOf(260), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/cli.clj"});
      const__77 = RT.var("zeph.cli", "assoc-in-path");
      // Its doc states that integer segments create vectors and string segments create maps while
      // the nested structure is built.
      const__80 = 
      (AFn)RT.map(new Object[]{RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "data"), Symbol.intern(null, "path"), Symbol.intern(null, "value"))})), RT.keyword(null, "doc"), "Associate a value at a nested path, creating intermediate structures.\n   Integer path segments create vectors, string segments create maps.", RT.keyword(null, "line"), Integer.valueOf(267), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/cli.clj"});
      const__81 = RT.var("zeph.cli", "to-json");
      const__84 = 
      (AFn)RT.map(new Object[]{RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "data"))})), RT.keyword(null, "doc"), "Convert Clojure data to JSON string.", RT.keyword(null, "line"), Integer.valueOf(286), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/cli.clj"});
      const__85 = RT.var("zeph.cli", "build-json-body");
      const__88 = 
      (AFn)RT.map(new Object[]{RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "data-items"), Symbol.intern(null, "json-items"))})), RT.keyword(null, "doc"), "Build JSON body from data items with nested path support.\n   Supports: a.b=value, a.0=value, a\\.b=value (escaped dot)", RT.keyword(null, "line"), Integer.valueOf(307), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/cli.clj"});
      const__89 = RT.var("zeph.cli", "colors");
      const__91 = 
      (AFn)RT.map(new Object[]{RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "line"), Integer.valueOf(334), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/cli.clj"});
   }

   /**
    * Creates the colour map and the metadata maps for the display, response, usage and command
    * Vars. It only reads constants it builds itself, so it can run independently of __init0 as
    * long as both come before load.
    */
   public static void __init1()
   {
      // Ten entries map colour or style keywords to terminal escape sequences; the :reset sequence
      // ends any style applied before it.
      const__102 = 
      (AFn)RT.map(new Object[]{RT.keyword(null, "bold"), "\033[1m", RT.keyword(null, "gray"), "\033[90m", RT.keyword(null, "white"), "\033[37m", RT.keyword(null, "reset"), "\033[0m", RT.keyword(null, "yellow"), "\033[33m", RT.keyword(null, "green"), "\033[32m", RT.keyword(null, "cyan"), "\033[36m", RT.keyword(null, "red"), "\033[31m", RT.keyword(null, "blue"), "\033[34m", RT.keyword(null, "magenta"), "\033[35m"});
      const__103 = RT.var("zeph.cli", "colorize");
      // Arglists show two parameters, the colour key and the text to wrap.
      const__106 = 
      (AFn)RT.map(new Object[]{RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "color"), Symbol.intern(null, "text"))})), RT.keyword(null, "line"), Integer.valueOf(346), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/cli.clj"});
      const__107 = RT.var("zeph.cli", "format-status");
      const__110 = 
      (AFn)RT.map(new Object[]{RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "status"))})), RT.keyword(null, "line"), Integer.valueOf(349), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/cli.clj"});
      const__111 = RT.var("zeph.cli", "format-header");
      const__114 = 
      (AFn)RT.map(new Object[]{RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "k"), Symbol.intern(null, "v"))})), RT.keyword(null, "line"), Integer.valueOf(360), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/cli.clj"});
      const__115 = RT.var("zeph.cli", "unescape-json-string");
      // The doc string's escaped quotes describe turning backslash-quote back into a plain quote
      // for display.
      const__118 = 
      (AFn)RT.map(new Object[]{RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(((IObj)Symbol.intern(null, "s")).withMeta((IPersistentMap)RT.map(new Object[]{RT.keyword(null, "tag"), Symbol.intern(null, "String")})))})), RT.keyword(null, "doc"), "Unescape JSON string for display (convert \\\" to \" etc).", RT.keyword(null, "line"), Integer.valueOf(363), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/cli.clj"});
      const__119 = RT.var("zeph.cli", "json-indent");
      const__122 = 
      (AFn)RT.map(new Object[]{RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(((IObj)Symbol.intern(null, "s")).withMeta((IPersistentMap)RT.map(new Object[]{RT.keyword(null, "tag"), Symbol.intern(null, "String")})), Symbol.intern(null, "indent"))})), RT.keyword(null, "doc"), "Indent JSON string properly with syntax highlighting.", RT.keyword(null, "line"), Integer.valueOf(374), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/cli.clj"});
      const__123 = RT.var("zeph.cli", "try-format-json");
      const__126 = 
      (AFn)RT.map(new Object[]{RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "body"))})), RT.keyword(null, "doc"), "Try to pretty-print JSON body with syntax highlighting.", RT.keyword(null, "line"), Integer.valueOf(476), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/cli.clj"});
      const__127 = RT.var("zeph.cli", "ssl-error?");
      const__130 = (AFn)RT.map(new Object[]{RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "error"))})), RT.keyword(null, "line"), Integer.valueOf(488), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/cli.clj"});
      const__131 = RT.var("zeph.cli", "sse-content-type?");
      const__134 = 
      (AFn)RT.map(new Object[]{RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "headers"))})), RT.keyword(null, "line"), Integer.valueOf(499), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/cli.clj"});
      const__135 = RT.var("zeph.cli", "print-sse-stream");
      // The stream parameter is type-hinted as java.io.InputStream, and the doc says lines are
      // printed as they arrive rather than after the whole body is read.
      const__138 = 
      (AFn)RT.map(new Object[]{RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(((IObj)Symbol.intern(null, "body-stream")).withMeta((IPersistentMap)RT.map(new Object[]{RT.keyword(null, "tag"), Symbol.intern(null, "java.io.InputStream")})))})), RT.keyword(null, "doc"), "Read SSE stream line by line and print incrementally.", RT.keyword(null, "line"), Integer.valueOf(503), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/cli.clj"});
      const__139 = RT.var("zeph.cli", "print-response");
      // Arglists destructure two maps: the response (status, headers, body, error) and the display
      // options (body-only, headers-only, url).
      const__142 = 
      (AFn)RT.map(new Object[]{RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(RT.map(new Object[]{RT.keyword(null, "keys"), Tuple.create(Symbol.intern(null, "status"), Symbol.intern(null, "headers"), Symbol.intern(null, "body"), Symbol.intern(null, "error"))}), RT.map(new Object[]{RT.keyword(null, "keys"), Tuple.create(Symbol.intern(null, "body-only"), Symbol.intern(null, "headers-only"), Symbol.intern(null, "url"))}))})), RT.keyword(null, "doc"), "Print HTTP response in HTTPie style.", RT.keyword(null, "line"), Integer.valueOf(513), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/cli.clj"});
      const__143 = RT.var("zeph.cli", "client-usage");
      const__146 = (AFn)RT.map(new Object[]{RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "summary"))})), RT.keyword(null, "line"), Integer.valueOf(537), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/cli.clj"});
      const__147 = RT.var("zeph.cli", "run-client-cmd");
      const__150 = 
      (AFn)RT.map(new Object[]{RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "args"))})), RT.keyword(null, "doc"), "Run the client command (HTTPie-style).", RT.keyword(null, "line"), Integer.valueOf(572), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/cli.clj"});
      const__151 = RT.var("zeph.cli", "print-help");
      // An empty tuple in arglists records that print-help takes no arguments.
      const__154 = 
      (AFn)RT.map(new Object[]{RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create()})), RT.keyword(null, "line"), Integer.valueOf(638), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/cli.clj"});
      const__155 = RT.var("zeph.cli", "run-bench-cmd");
      const__158 = 
      (AFn)RT.map(new Object[]{RT.keyword(null, "private"), Boolean.TRUE, RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "args"))})), RT.keyword(null, "doc"), "Start a plaintext benchmark server.", RT.keyword(null, "line"), Integer.valueOf(665), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/cli.clj"});
      const__159 = RT.var("zeph.cli", "-main");
      // Variadic arglists (& args) let -main accept any number of command-line strings.
      const__162 = 
      (AFn)RT.map(new Object[]{RT.keyword(null, "arglists"), PersistentList.create(Arrays.asList(new Object[]{Tuple.create(Symbol.intern(null, "&"), Symbol.intern(null, "args"))})), RT.keyword(null, "line"), Integer.valueOf(679), RT.keyword(null, "column"), Integer.valueOf(1), RT.keyword(null, "file"), "zeph/cli.clj"});
   }
}
