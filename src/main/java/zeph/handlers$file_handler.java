/*
 * A Ring handler that dispatches on method and URI. GET /health answers a plain OK. Any method
 * other than GET, POST or PUT gets 405. Every other URI is mapped to a File through resolve-path.
 * GET serves the file with the type from content-type, while POST and PUT create parent
 * directories, overwrite the file with the request body and report the byte count with 201.
 */
package zeph;

import clojure.lang.AFunction;
import clojure.lang.IFn;
import clojure.lang.Keyword;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** (file-handler [req]): the file server's Ring handler (GET /health, GET, POST and PUT /path). */
public final class handlers$file_handler extends AFunction {
    public static final Keyword const__0 = RT.keyword(null, "request-method");
    public static final Keyword const__1 = RT.keyword(null, "uri");
    public static final Keyword const__2 = RT.keyword(null, "body");
    public static final Keyword const__3 = RT.keyword(null, "get");
    public static final Keyword const__4 = RT.keyword(null, "post");
    public static final Keyword const__5 = RT.keyword(null, "put");
    public static final Keyword const__6 = RT.keyword(null, "status");
    public static final Keyword const__7 = RT.keyword(null, "headers");
    public static final Var const__8 = RT.var("zeph.handlers", "resolve-path");
    public static final Var const__9 = RT.var("zeph.handlers", "content-type");
    public static final Var const__10 = RT.var("clojure.java.io", "make-parents");

    private static Object text(int status, String body) {
        return RT.mapUniqueKeys(new Object[]{const__6, status,
                const__7, RT.map(new Object[]{"Content-Type", "text/plain; charset=utf-8"}), const__2, body});
    }

    public Object invoke(Object req) {
        Object method = RT.get(req, const__0);
        Object uri = RT.get(req, const__1);
        // Identity comparison works because keywords are interned. This check precedes path
        // resolution, so GET /health never reaches a file named health under the root.
        if (method == const__3 && "/health".equals(uri)) {
            return text(200, "OK\n");
        }
        if (method != const__3 && method != const__4 && method != const__5) {
            return text(405, "Method Not Allowed\n");
        }
        // A nil result means resolve-path rejected the URI, which gives 403 for every method.
        File file = (File) ((IFn) const__8.getRawRoot()).invoke(uri);
        if (file == null) {
            return text(403, "Forbidden\n");
        }
        if (method == const__3) {
            // isFile is false both for directories and for missing paths, so either case gives
            // 404.
            if (!file.isFile()) {
                return text(404, "Not Found\n");
            }
            // The body is the File itself, so reading and sending its bytes is left to whatever
            // serves the Ring response.
            return RT.mapUniqueKeys(new Object[]{const__6, 200,
                    const__7, RT.map(new Object[]{"Content-Type", ((IFn) const__9.getRawRoot()).invoke(file)}),
                    const__2, file});
        }
        ((IFn) const__10.getRawRoot()).invoke(file);
        // Stays 0 when the request has no body; the target file is still created or truncated to
        // empty.
        long stored = 0;
        // FileOutputStream truncates an existing file, so POST and PUT both replace the contents.
        // The resources close in reverse order, out before in.
        try (InputStream in = (InputStream) RT.get(req, const__2); OutputStream out = new FileOutputStream(file)) {
            if (in != null) {
                stored = in.transferTo(out);
            }
        } catch (IOException e) {
            // An I/O failure propagates out of the handler unchecked instead of being turned into
            // a response here.
            throw Util.sneakyThrow(e);
        }
        return text(201, "Stored " + stored + " bytes\n");
    }
}
