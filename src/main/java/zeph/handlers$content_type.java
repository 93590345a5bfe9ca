/*
 * Picks a MIME type from the text after the file name's last dot, compared in lower case. Anything
 * unlisted falls back to application/octet-stream. Text-like types carry charset=utf-8.
 */
package zeph;

import clojure.lang.AFunction;

import java.io.File;

/** (content-type [^File file]): the MIME type for the file's extension. */
public final class handlers$content_type extends AFunction {
    public Object invoke(Object file) {
        String name = ((File) file).getName();
        int dot = name.lastIndexOf('.');
        // Only the last extension counts: "a.tar.gz" gives "gz", so application/gzip. "README" has
        // no dot and gives "", ".bashrc" gives "bashrc", and "x." gives "". All three of those
        // fall to the default.
        String ext = dot >= 0 ? name.substring(dot + 1).toLowerCase() : "";
        return switch (ext) {
            case "html", "htm" -> "text/html; charset=utf-8";
            case "css" -> "text/css; charset=utf-8";
            case "js", "mjs" -> "text/javascript; charset=utf-8";
            case "json" -> "application/json";
            case "txt", "md", "log" -> "text/plain; charset=utf-8";
            case "csv" -> "text/csv; charset=utf-8";
            case "xml" -> "application/xml";
            case "png" -> "image/png";
            case "jpg", "jpeg" -> "image/jpeg";
            case "gif" -> "image/gif";
            case "svg" -> "image/svg+xml";
            case "webp" -> "image/webp";
            case "ico" -> "image/x-icon";
            case "pdf" -> "application/pdf";
            case "zip" -> "application/zip";
            case "gz" -> "application/gzip";
            case "tar" -> "application/x-tar";
            case "wasm" -> "application/wasm";
            case "woff" -> "font/woff";
            case "woff2" -> "font/woff2";
            case "mp3" -> "audio/mpeg";
            case "mp4" -> "video/mp4";
            default -> "application/octet-stream";
        };
    }
}
