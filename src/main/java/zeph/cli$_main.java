/*
 * Runs the zeph command line by treating the first argument as a subcommand word and passing the
 * remaining arguments to that function as a seq. Each function is looked up through its Var when
 * the call happens. With no argument or a help flag it prints the command overview. An
 * unrecognised word prints an error to stderr, then the overview, then ends the process with
 * status 1.
 */
package zeph;

import clojure.lang.IFn;
import clojure.lang.ISeq;
import clojure.lang.RT;
import clojure.lang.RestFn;
import clojure.lang.Var;

import java.io.PrintWriter;

/** (-main & args): runs the command named by the first argument. */
public final class cli$_main extends RestFn {
    public static final Var const__0 = RT.var("zeph.cli", "run-server-cmd");
    public static final Var const__1 = RT.var("zeph.cli", "run-client-cmd");
    public static final Var const__2 = RT.var("zeph.cli", "run-bench-cmd");
    public static final Var const__3 = RT.var("zeph.cli", "print-help");
    public static final Var const__4 = RT.var("clojure.core", "println");
    public static final Var const__5 = RT.var("zeph.cli", "version");

    /**
     * No argument is required, so every argument, including the command word, reaches doInvoke as
     * one rest seq, which is nil when there are none.
     */
    @Override
    public int getRequiredArity() {
        return 0;
    }

    @Override
    protected Object doInvoke(Object args) {
        Object cmd = RT.first(args);
        // RT.next gives nil when only the command word was given, so a subcommand then receives
        // nil rather than an empty seq.
        ISeq rest = RT.next(args);
        if ("server".equals(cmd)) {
            return ((IFn) const__0.getRawRoot()).invoke(rest);
        } else if ("client".equals(cmd)) {
            return ((IFn) const__1.getRawRoot()).invoke(rest);
        } else if ("bench".equals(cmd)) {
            return ((IFn) const__2.getRawRoot()).invoke(rest);
        } else if (cmd == null || "help".equals(cmd) || "-h".equals(cmd) || "--help".equals(cmd)) {
            return ((IFn) const__3.getRawRoot()).invoke();
        } else if ("version".equals(cmd)) {
            // Prints "zeph " followed by the root value of the version Var.
            return ((IFn) const__4.getRawRoot()).invoke("zeph " + const__5.getRawRoot());
        }
        ((PrintWriter) RT.ERR.deref()).println("Unknown command: " + cmd);
        ((IFn) const__3.getRawRoot()).invoke();
        // System.exit does not return normally, so the null below only satisfies the method
        // signature.
        System.exit(1);
        return null;
    }
}
