package zeph.client;

import clojure.lang.Named;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * HTTP Request builder and encoder.
 * Supports mutable accumulation followed by single encode() call.
 * All state accumulates, encode happens once at the end.
 */
public class HttpClientRequest {

  // --- Core request data ---
  private String method;
  private String url;
  private String host;
  private int port;
  private String path;
  private String queryString;
  private boolean secure;
  private Map<String, String> headers;
  private byte[] body;

  /**
   * Multipart part for streaming uploads.
   */
  public static class MultipartPart {
    /**
     * After multipartStreaming, content is always a File or byte[]. headerBytes holds the boundary
     * line, part headers and blank line; contentLength counts only the content, not headers or the
     * trailing CRLF.
     */
    public final String name;
    public final Object content;  // File, String, bytes, or InputStream
    public final String filename;
    public final String contentType;
    public final byte[] headerBytes;
    public final long contentLength;

    public MultipartPart(String name, Object content, String filename, String contentType,
                         byte[] headerBytes, long contentLength) {
      this.name = name;
      this.content = content;
      this.filename = filename;
      this.contentType = contentType;
      this.headerBytes = headerBytes;
      this.contentLength = contentLength;
    }
  }
  private InputStream bodyStream;  // Streaming body - set via body(InputStream)
  private File bodyFile;           // File body - size known, sent with full Content-Length
  private List<MultipartPart> streamingMultipart;  // Parts for streaming multipart
  private String multipartBoundary;
  /**
   * Also set by body(File) to the file size.
   */
  private long totalContentLength;  // Known total length for streaming multipart
  private List<Map<String, Object>> pendingMultipartParts;  // Parts waiting to be built

  // --- Options ---
  private int timeout;
  private int keepalive;
  private boolean followRedirects;
  private int maxRedirects;
  private boolean insecure;
  private boolean forceHttp1;  // Offer only HTTP/1.1 by ALPN
  private String[] basicAuth;  // [user, password]
  private boolean trace;
  private boolean traceDetail;  // :trace-detail true - show full request/response details
  private long traceLimit = 2000;  // :trace-limit N - bodies longer than this are summarized (0 = unlimited)
  private boolean progress;
  private Map<String, Object> opts;  // Original opts

  // --- Constants ---
  private static final byte[] CRLF = "\r\n".getBytes(StandardCharsets.US_ASCII);
  private static final byte[] HEADER_SEP = ": ".getBytes(StandardCharsets.US_ASCII);
  private static final byte[] SPACE = " ".getBytes(StandardCharsets.US_ASCII);
  private static final byte[] HTTP_11 = " HTTP/1.1\r\n".getBytes(StandardCharsets.US_ASCII);

  public HttpClientRequest() {
    this.headers = new HashMap<>();
    this.method = "GET";
    this.timeout = 30000;
    this.keepalive = 120000;
    this.followRedirects = true;
    this.maxRedirects = 5;
    this.insecure = false;
  }

  // --- Convenience methods for high-level API ---

  public HttpClientRequest url(String url) {
    this.url = url;
    // Parse URL into components using java.net.URI
    try {
      URI uri = URI.create(url);
      // Any scheme other than https, including a missing one, is treated as plain with default
      // port 80.
      this.secure = "https".equalsIgnoreCase(uri.getScheme());
      this.host = uri.getHost();
      this.port = uri.getPort();
      // URI reports -1 when no port is given.
      if (this.port < 0) {
        this.port = this.secure ? 443 : 80;
      }
      // The raw form keeps percent-escapes so the path can go on the request line unchanged; an
      // empty path becomes "/".
      this.path = uri.getRawPath();
      if (this.path == null || this.path.isEmpty()) {
        this.path = "/";
      }
      // This replaces any query set earlier, so queryParams() must be called after url(), not
      // before.
      this.queryString = uri.getRawQuery();
    } catch (Exception e) {
      // URI.create reports syntax errors as IllegalArgumentException; it is rethrown with the URL
      // in the message.
      throw new IllegalArgumentException("Invalid URL: " + url, e);
    }
    return this;
  }

  public HttpClientRequest method(String method) {
    // Stored uppercased, so method("post") sends POST.
    this.method = method.toUpperCase();
    return this;
  }

  public HttpClientRequest header(String name, String value) {
    // Names are stored as given, so "Accept" and "accept" are separate entries.
    this.headers.put(name, value);
    return this;
  }

  public HttpClientRequest headers(Map<?, ?> headers) {
    if (headers != null) {
      for (Map.Entry<?, ?> entry : headers.entrySet()) {
        // Clojure keywords contribute their name without namespace or colon, so :content-type
        // becomes "content-type".
        String key = entry.getKey() instanceof Named ? ((Named)entry.getKey()).getName() : entry.getKey().toString();
        // A null value is sent as an empty header value.
        String value = entry.getValue() != null ? entry.getValue().toString() : "";
        this.headers.put(key, value);
      }
    }
    return this;
  }

  // --- Body methods ---

  public HttpClientRequest body(byte[] body) {
    this.body = body;
    return this;
  }

  public HttpClientRequest body(String body) {
    this.body = body != null ? body.getBytes(StandardCharsets.UTF_8) : null;
    return this;
  }

  /**
   * Set streaming body from InputStream.
   * Content length must be set manually via header() for proper Content-Length mode.
   */
  public HttpClientRequest body(InputStream stream) {
    this.bodyStream = stream;
    return this;
  }

  /**
   * Set file body. Size is automatically used for Content-Length (no chunked).
   */
  public HttpClientRequest body(File file) {
    this.bodyFile = file;
    if (file != null && file.exists()) {
      // Recorded only for an existing file. The encoders read bodyFile.length() again when
      // building headers.
      this.totalContentLength = file.length();
    }
    return this;
  }

  /**
   * Set body from a file path string. Size is automatically used for Content-Length.
   */
  public HttpClientRequest bodyFile(String path) {
    return body(new File(path));
  }

  // --- Options ---

  public HttpClientRequest timeout(int timeout) {
    this.timeout = timeout;
    return this;
  }

  public HttpClientRequest keepalive(int keepalive) {
    this.keepalive = keepalive;
    return this;
  }

  public HttpClientRequest followRedirects(boolean follow) {
    this.followRedirects = follow;
    return this;
  }

  public HttpClientRequest maxRedirects(int max) {
    this.maxRedirects = max;
    return this;
  }

  public HttpClientRequest insecure(boolean insecure) {
    this.insecure = insecure;
    return this;
  }

  public HttpClientRequest forceHttp1(boolean forceHttp1) {
    this.forceHttp1 = forceHttp1;
    return this;
  }

  public HttpClientRequest basicAuth(String user, String password) {
    this.basicAuth = new String[]{user, password};
    return this;
  }

  public HttpClientRequest trace(boolean trace) {
    this.trace = trace;
    return this;
  }

  /**
   * Enable trace-detail mode which shows full request and response details.
   * Also enables basic trace mode.
   */
  public HttpClientRequest traceDetail(boolean traceDetail) {
    this.traceDetail = traceDetail;
    if (traceDetail) {
      // Turning detail off leaves trace on.
      this.trace = true;  // trace-detail implies trace
    }
    return this;
  }

  /**
   * Set the body length above which trace output shows only a size summary.
   * Default is 2000. Use 0 for unlimited.
   */
  public HttpClientRequest traceLimit(long bytes) {
    this.traceLimit = bytes;
    return this;
  }

  public HttpClientRequest progress(boolean progress) {
    this.progress = progress;
    return this;
  }

  // --- Fluent helper methods ---

  /**
   * Add query parameters from a map (merges with existing query string).
   */
  public HttpClientRequest queryParams(Map<?, ?> params) {
    if (params != null && !params.isEmpty()) {
      StringBuilder sb = new StringBuilder();
      // The existing query string is kept verbatim and new pairs are appended, never replacing
      // same-named ones: "a=1" plus {b "x y"} gives "a=1&b=x+y".
      boolean first = (queryString == null || queryString.isEmpty());
      if (!first) {
        sb.append(queryString);
      }
      for (Map.Entry<?, ?> entry : params.entrySet()) {
        if (!first) sb.append("&");
        String key = entry.getKey() instanceof Named ? ((Named)entry.getKey()).getName() : entry.getKey().toString();
        String value = entry.getValue() != null ? entry.getValue().toString() : "";
        sb.append(URLEncoder.encode(key, StandardCharsets.UTF_8))
          .append("=")
          .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
        first = false;
      }
      this.queryString = sb.toString();
    }
    return this;
  }

  /**
   * Set form-urlencoded body from params map and set Content-Type header.
   */
  public HttpClientRequest formParams(Map<?, ?> params) {
    if (params != null && !params.isEmpty()) {
      StringBuilder sb = new StringBuilder();
      boolean first = true;
      for (Map.Entry<?, ?> entry : params.entrySet()) {
        if (!first) sb.append("&");
        String key = entry.getKey() instanceof Named ? ((Named)entry.getKey()).getName() : entry.getKey().toString();
        String value = entry.getValue() != null ? entry.getValue().toString() : "";
        sb.append(URLEncoder.encode(key, StandardCharsets.UTF_8))
          .append("=")
          .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
        first = false;
      }
      // Replaces any previous body and Content-Type.
      this.body = sb.toString().getBytes(StandardCharsets.UTF_8);
      this.headers.put("Content-Type", "application/x-www-form-urlencoded");
    }
    return this;
  }

  // --- Multipart ---

  /** Threshold for using streaming (1MB). Files larger than this are streamed from disk. */
  private static final long STREAMING_THRESHOLD = 1024 * 1024;

  /**
   * Build multipart/form-data body from a list of parts.
   * Each part is a map with :name, :content, and optional :filename, :content-type keys.
   * Non-map parts are skipped.
   * Files larger than 1MB automatically use streaming mode with a precomputed Content-Length.
   */
  public HttpClientRequest multipart(List<?> parts) {
    // A null or empty list leaves body and headers untouched.
    if (parts == null || parts.isEmpty()) {
      return this;
    }

    // Each call draws a fresh random boundary, so every build, including the lazy build of pending
    // parts, yields a new Content-Type value. Content is not scanned for the boundary.
    String boundary = "----ZephBoundary" + UUID.randomUUID().toString().replace("-", "");
    this.multipartBoundary = boundary;

    // Check if any file parts are large enough to warrant streaming
    boolean hasLargeFile = false;
    for (Object partObj : parts) {
      if (!(partObj instanceof Map<?, ?> part)) continue;
      Object content = getMapValue(part, "content");
      if (content instanceof File) {
        File file = (File) content;
        // The test is strictly greater, so a file of exactly 1,048,576 bytes is still buffered. A
        // missing file has length 0 and takes the buffered path, where reading it fails. Only File
        // content counts; large byte arrays or strings never trigger streaming.
        if (file.length() > STREAMING_THRESHOLD) {
          hasLargeFile = true;
          break;
        }
      }
    }

    if (hasLargeFile) {
      return multipartStreaming(parts, boundary);
    } else {
      return multipartBuffered(parts, boundary);
    }
  }

  /**
   * Add a text field to multipart form (alternative to list-based multipart).
   */
  public HttpClientRequest multipart(String name, String value) {
    if (this.pendingMultipartParts == null) {
      this.pendingMultipartParts = new ArrayList<>();
    }
    Map<String, Object> part = new HashMap<>();
    part.put("name", name);
    part.put("content", value);
    this.pendingMultipartParts.add(part);
    return this;
  }

  /**
   * Add a file to multipart form (alternative to list-based multipart).
   * Files larger than 1MB automatically use streaming transfer.
   */
  public HttpClientRequest multipartFile(String name, File file, String contentType) {
    if (this.pendingMultipartParts == null) {
      this.pendingMultipartParts = new ArrayList<>();
    }
    Map<String, Object> part = new HashMap<>();
    part.put("name", name);
    part.put("content", file);
    // file must not be null; its name becomes the default filename.
    part.put("filename", file.getName());
    if (contentType != null) {
      part.put("content-type", contentType);
    }
    this.pendingMultipartParts.add(part);
    return this;
  }

  /**
   * Add a file to multipart form with automatic content-type detection.
   */
  public HttpClientRequest multipartFile(String name, File file) {
    return multipartFile(name, file, null);
  }

  /**
   * Build streaming multipart - file contents are NOT read into memory.
   * Headers are pre-built, file contents are streamed when writing.
   */
  private HttpClientRequest multipartStreaming(List<?> parts, String boundary) {
    this.streamingMultipart = new ArrayList<>();
    long totalLength = 0;

    try {
      for (Object partObj : parts) {
        if (!(partObj instanceof Map<?, ?> part)) continue;

        Object nameObj = getMapValue(part, "name");
        // Parts without a name or content are skipped silently and add nothing to the total
        // length.
        if (nameObj == null) continue;
        String name = nameObj.toString();

        Object content = getMapValue(part, "content");
        if (content == null) continue;

        Object filenameObj = getMapValue(part, "filename");
        String filename = filenameObj != null ? filenameObj.toString() : null;

        Object contentTypeObj = getMapValue(part, "content-type");
        String contentType = contentTypeObj != null ? contentTypeObj.toString() : null;

        // Build header bytes for this part
        ByteArrayOutputStream headerOut = new ByteArrayOutputStream();

        // Boundary line
        headerOut.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));

        // Content-Disposition header
        StringBuilder disposition = new StringBuilder();
        disposition.append("Content-Disposition: form-data; name=\"").append(name).append("\"");

        long contentLength;
        if (content instanceof File) {
          File file = (File) content;
          String fname = filename != null ? filename : file.getName();
          disposition.append("; filename=\"").append(fname).append("\"");
          // The length is sampled now. The file must keep this size until it is streamed, or the
          // declared Content-Length will differ from the bytes sent. A missing file reports 0
          // here.
          contentLength = file.length();
          if (contentType == null) {
            contentType = guessContentType(fname);
          }
        } else if (content instanceof InputStream) {
          if (filename != null) {
            disposition.append("; filename=\"").append(filename).append("\"");
          }
          byte[] bytes = readInputStream((InputStream) content);
          // An InputStream can be read only once and its length is unknown up front, so it is
          // drained into memory here. Only File content is actually streamed from disk. The
          // caller's stream is left open.
          content = bytes;  // Read now: its length is part of the Content-Length
          contentLength = bytes.length;
          if (contentType == null && filename != null) {
            contentType = guessContentType(filename);
          }
        } else if (content instanceof byte[]) {
          if (filename != null) {
            disposition.append("; filename=\"").append(filename).append("\"");
          }
          byte[] bytes = (byte[]) content;
          contentLength = bytes.length;
        } else {
          // String content
          byte[] bytes = content.toString().getBytes(StandardCharsets.UTF_8);
          // Length is counted in UTF-8 bytes, not characters, so "é" is one char but adds 2 to the
          // total.
          content = bytes;  // Convert to bytes for streaming
          contentLength = bytes.length;
          if (contentType == null) {
            contentType = "text/plain; charset=UTF-8";
          }
        }

        disposition.append("\r\n");
        headerOut.write(disposition.toString().getBytes(StandardCharsets.UTF_8));

        // Content-Type header (if present)
        if (contentType != null) {
          headerOut.write(("Content-Type: " + contentType + "\r\n").getBytes(StandardCharsets.UTF_8));
        }

        // Blank line before content
        headerOut.write("\r\n".getBytes(StandardCharsets.UTF_8));

        byte[] headerBytes = headerOut.toByteArray();
        // Each part adds exactly what createMultipartInputStream emits: header bytes, content,
        // then a CRLF. For a 120-byte header and a 2,000,000-byte file this adds 2,000,122. Any
        // change to the emitted bytes must be mirrored here, or the declared Content-Length will
        // not match the body.
        totalLength += headerBytes.length + contentLength + 2;  // +2 for trailing \r\n

        streamingMultipart.add(new MultipartPart(name, content, filename, contentType, headerBytes, contentLength));
      }

      // Final boundary
      byte[] finalBoundary = ("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
      // With the 48-character boundary built in multipart(), the closing line is 2 + 48 + 4 = 54
      // bytes.
      totalLength += finalBoundary.length;
      this.totalContentLength = totalLength;

      // Set Content-Type header
      this.headers.put("Content-Type", "multipart/form-data; boundary=" + boundary);
      // Set Content-Length for streaming (we know the total size)
      this.headers.put("Content-Length", String.valueOf(totalLength));

    } catch (Exception e) {
      throw new RuntimeException("Failed to build streaming multipart", e);
    }

    return this;
  }

  /**
   * Build buffered multipart - small files are read into memory.
   */
  private HttpClientRequest multipartBuffered(List<?> parts, String boundary) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    try {
      for (Object partObj : parts) {
        if (!(partObj instanceof Map<?, ?> part)) continue;

        Object nameObj = getMapValue(part, "name");
        if (nameObj == null) continue;
        String name = nameObj.toString();

        Object content = getMapValue(part, "content");
        if (content == null) continue;

        Object filenameObj = getMapValue(part, "filename");
        String filename = filenameObj != null ? filenameObj.toString() : null;

        Object contentTypeObj = getMapValue(part, "content-type");
        String contentType = contentTypeObj != null ? contentTypeObj.toString() : null;

        // Boundary line
        out.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));

        // Content-Disposition header
        StringBuilder disposition = new StringBuilder();
        disposition.append("Content-Disposition: form-data; name=\"").append(name).append("\"");

        byte[] contentBytes;
        if (content instanceof File) {
          File file = (File) content;
          String fname = filename != null ? filename : file.getName();
          disposition.append("; filename=\"").append(fname).append("\"");
          contentBytes = readFile(file);
          if (contentType == null) {
            contentType = guessContentType(fname);
          }
        } else if (content instanceof InputStream) {
          if (filename != null) {
            disposition.append("; filename=\"").append(filename).append("\"");
          }
          contentBytes = readInputStream((InputStream) content);
          if (contentType == null && filename != null) {
            contentType = guessContentType(filename);
          }
        } else if (content instanceof byte[]) {
          if (filename != null) {
            disposition.append("; filename=\"").append(filename).append("\"");
          }
          contentBytes = (byte[]) content;
        } else {
          // String content
          contentBytes = content.toString().getBytes(StandardCharsets.UTF_8);
          if (contentType == null) {
            contentType = "text/plain; charset=UTF-8";
          }
        }

        disposition.append("\r\n");
        out.write(disposition.toString().getBytes(StandardCharsets.UTF_8));

        // Content-Type header (if present)
        if (contentType != null) {
          out.write(("Content-Type: " + contentType + "\r\n").getBytes(StandardCharsets.UTF_8));
        }

        // Blank line before content
        out.write("\r\n".getBytes(StandardCharsets.UTF_8));

        // Content bytes
        out.write(contentBytes);

        // CRLF after content
        out.write("\r\n".getBytes(StandardCharsets.UTF_8));
      }

      // Final boundary
      out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));

      this.body = out.toByteArray();

      // Set Content-Type header
      this.headers.put("Content-Type", "multipart/form-data; boundary=" + boundary);

    } catch (Exception e) {
      throw new RuntimeException("Failed to build multipart body", e);
    }

    return this;
  }

  private Object getMapValue(Map<?, ?> map, String key) {
    // Try string key
    Object value = map.get(key);
    // A string key mapped to null counts as absent and falls through to the Named search. Named
    // keys match by name alone, so a namespaced :x/content also matches "content".
    if (value != null) return value;
    // Fall back to Named keys (e.g. Clojure keywords) matching by name
    for (Map.Entry<?, ?> entry : map.entrySet()) {
      Object k = entry.getKey();
      if (k instanceof Named && ((Named)k).getName().equals(key)) {
        return entry.getValue();
      }
    }
    return null;
  }

  private byte[] readFile(File file) throws Exception {
    // The whole file is held in memory. This is used only on the buffered path, where no file
    // exceeds the streaming threshold.
    try (java.io.FileInputStream fis = new java.io.FileInputStream(file)) {
      return fis.readAllBytes();
    }
  }

  private byte[] readInputStream(InputStream is) throws Exception {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // Reads to end of stream in 8 KB chunks; the stream is left open.
    byte[] data = new byte[8192];
    int bytesRead;
    while ((bytesRead = is.read(data, 0, data.length)) != -1) {
      buffer.write(data, 0, bytesRead);
    }
    return buffer.toByteArray();
  }

  private String guessContentType(String filename) {
    // Matching is by lower-cased suffix only. Unknown or missing extensions fall back to
    // application/octet-stream.
    if (filename == null) return "application/octet-stream";
    String lower = filename.toLowerCase();
    if (lower.endsWith(".jar")) return "application/java-archive";
    if (lower.endsWith(".zip")) return "application/zip";
    if (lower.endsWith(".json")) return "application/json";
    if (lower.endsWith(".xml")) return "application/xml";
    if (lower.endsWith(".txt")) return "text/plain";
    if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html";
    if (lower.endsWith(".css")) return "text/css";
    if (lower.endsWith(".js")) return "application/javascript";
    if (lower.endsWith(".png")) return "image/png";
    if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
    if (lower.endsWith(".gif")) return "image/gif";
    if (lower.endsWith(".pdf")) return "application/pdf";
    if (lower.endsWith(".raml")) return "application/raml+yaml";
    if (lower.endsWith(".yaml") || lower.endsWith(".yml")) return "application/yaml";
    return "application/octet-stream";
  }

  public HttpClientRequest opts(Map<String, Object> opts) {
    this.opts = opts;
    return this;
  }

  // --- Getters ---

  public String getMethod() {
    return method;
  }

  public String getUrl() {
    return url;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public String getPath() {
    return path;
  }

  public String getQueryString() {
    return queryString;
  }

  public boolean isSecure() {
    return secure;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }

  public byte[] getBody() {
    // Build multipart if parts were added but not yet built
    if (pendingMultipartParts != null && !pendingMultipartParts.isEmpty()) {
      // Pending parts are built once on first access and then cleared, so later getters see the
      // built result instead of a second build with a different boundary.
      multipart(pendingMultipartParts);
      pendingMultipartParts = null;
    }
    return body;
  }

  /**
   * Check if request body is streaming (InputStream, File, or large multipart).
   */
  public boolean hasStreamingBody() {
    if (bodyStream != null || bodyFile != null) return true;
    if (streamingMultipart != null && !streamingMultipart.isEmpty()) return true;
    // Check pending multipart (not yet built) for large files
    if (pendingMultipartParts != null) {
      // Pending parts are not built here. This repeats the size check from multipart(List) so the
      // answer matches what the build will choose. Only the string key "content" is looked up,
      // which is how multipart(String, String) and multipartFile store it.
      for (Map<String, Object> part : pendingMultipartParts) {
        Object content = part.get("content");
        if (content instanceof File) {
          File file = (File) content;
          if (file.length() > STREAMING_THRESHOLD) return true;
        }
      }
    }
    return false;
  }

  /**
   * Get body as InputStream for streaming transfer.
   */
  public InputStream getBodyStream() {
    if (bodyStream != null) return bodyStream;
    if (bodyFile != null) {
      try {
        // A new stream is opened on every call, and the caller owns and must close it. bodyStream,
        // by contrast, is the same instance on every call and can be read only once.
        return new FileInputStream(bodyFile);
      } catch (Exception e) {
        throw new RuntimeException("Failed to open file: " + bodyFile, e);
      }
    }
    // For streaming multipart, build a composite InputStream
    if (streamingMultipart != null && !streamingMultipart.isEmpty()) {
      try {
        return createMultipartInputStream();
      } catch (Exception e) {
        throw new RuntimeException("Failed to create multipart stream", e);
      }
    }
    return null;
  }

  /**
   * Create a composite InputStream for streaming multipart upload.
   * Concatenates headers and file contents without loading files into memory.
   */
  private InputStream createMultipartInputStream() throws Exception {
    List<InputStream> streams = new ArrayList<>();

    for (MultipartPart part : streamingMultipart) {
      // Part header bytes
      streams.add(new ByteArrayInputStream(part.headerBytes));

      // Part content
      if (part.content instanceof File) {
        try {
          streams.add(new FileInputStream((File) part.content));
        } catch (Exception e) {
          // Rethrowing without this would leave the earlier parts' files open.
          for (InputStream opened : streams) {
            opened.close();  // the files of earlier parts
          }
          throw e;
        }
      } else if (part.content instanceof byte[]) {
        streams.add(new ByteArrayInputStream((byte[]) part.content));
      } else if (part.content instanceof InputStream) {
        streams.add((InputStream) part.content);
      } else {
        streams.add(new ByteArrayInputStream(part.content.toString().getBytes(StandardCharsets.UTF_8)));
      }

      // Trailing CRLF
      streams.add(new ByteArrayInputStream("\r\n".getBytes(StandardCharsets.UTF_8)));
    }

    // Final boundary
    String finalBoundary = "--" + multipartBoundary + "--\r\n";
    streams.add(new ByteArrayInputStream(finalBoundary.getBytes(StandardCharsets.UTF_8)));

    // Create composite stream
    return new SequenceInputStream(Collections.enumeration(streams));
  }

  /**
   * Get the File body if set.
   */
  public File getBodyFile() {
    return bodyFile;
  }

  /**
   * Check if body size is known (either byte[], File, or streaming multipart with known length).
   */
  public boolean hasKnownBodyLength() {
    if (bodyFile != null) return true;
    // A stream's length is known only when the caller set it under exactly "Content-Length" or
    // "content-length"; other spellings are not found by this lookup.
    if (bodyStream != null) return headers.containsKey("Content-Length") || headers.containsKey("content-length");
    if (streamingMultipart != null && !streamingMultipart.isEmpty()) return true;
    return body != null;
  }

  /**
   * Get list of streaming multipart parts.
   */
  public List<MultipartPart> getStreamingMultipart() {
    // Build multipart if parts were added but not yet built
    if (pendingMultipartParts != null && !pendingMultipartParts.isEmpty()) {
      multipart(pendingMultipartParts);
      pendingMultipartParts = null;
    }
    return streamingMultipart;
  }

  /**
   * Get multipart boundary for streaming multipart requests.
   */
  public String getMultipartBoundary() {
    if (pendingMultipartParts != null && !pendingMultipartParts.isEmpty()) {
      multipart(pendingMultipartParts);
      pendingMultipartParts = null;
    }
    return multipartBoundary;
  }

  /**
   * Get total content length for streaming multipart.
   */
  public long getTotalContentLength() {
    if (pendingMultipartParts != null && !pendingMultipartParts.isEmpty()) {
      multipart(pendingMultipartParts);
      pendingMultipartParts = null;
    }
    return totalContentLength;
  }

  public int getTimeout() {
    return timeout;
  }

  public int getKeepalive() {
    return keepalive;
  }

  public boolean isFollowRedirects() {
    return followRedirects;
  }

  public int getMaxRedirects() {
    return maxRedirects;
  }

  public boolean isInsecure() {
    return insecure;
  }

  public boolean isForceHttp1() {
    return forceHttp1;
  }

  public String[] getBasicAuth() {
    return basicAuth;
  }

  public boolean isTrace() {
    return trace;
  }

  public boolean isTraceDetail() {
    return traceDetail;
  }

  public long getTraceLimit() {
    return traceLimit;
  }

  public boolean isProgress() {
    return progress;
  }

  public Map<String, Object> getOpts() {
    return opts;
  }

  // --- Request building ---

  /**
   * Create a pool key for connection reuse.
   */
  public String getPoolKey() {
    // TLS and plain connections to the same host and port get distinct keys, e.g. "h:443:s" versus
    // "h:443".
    return host + ":" + port + (secure ? ":s" : "");
  }

  /**
   * Build HTTP/1.1 headers as List<String[]> of name/value pairs.
   */
  public List<String[]> buildHttp1Headers() {
    // Build multipart if parts were added but not yet built
    if (pendingMultipartParts != null && !pendingMultipartParts.isEmpty()) {
      multipart(pendingMultipartParts);
      pendingMultipartParts = null;
    }

    List<String[]> headerList = new ArrayList<>();

    // Host header
    headerList.add(new String[]{"Host", getHostHeader()});

    // Content-Length for body, File, or InputStream with known length
    if (bodyFile != null) {
      // File body - use file size as Content-Length
      headerList.add(new String[]{"Content-Length", String.valueOf(bodyFile.length())});
    } else if (bodyStream != null) {
      // InputStream - check for Content-Length header first
      String streamContentLength = headers.get("Content-Length");
      if (streamContentLength == null) {
        streamContentLength = headers.get("content-length");
      }
      if (streamContentLength != null) {
        headerList.add(new String[]{"Content-Length", streamContentLength});
      } else {
        // No Content-Length set - use chunked transfer
        headerList.add(new String[]{"Transfer-Encoding", "chunked"});
      }
    } else if (hasStreamingBody()) {
      // Streaming multipart with known total length
      headerList.add(new String[]{"Content-Length", String.valueOf(totalContentLength)});
    } else if (body != null && body.length > 0) {
      headerList.add(new String[]{"Content-Length", String.valueOf(body.length)});
    }

    // Default headers (if not already set by user)
    if (!headers.containsKey("User-Agent") && !headers.containsKey("user-agent")) {
      headerList.add(new String[]{"User-Agent", "Zeph/1.0"});
    }

    // Connection: keep-alive for pooling, or close for one-off
    if (keepalive > 0) {
      headerList.add(new String[]{"Connection", "keep-alive"});
    } else {
      headerList.add(new String[]{"Connection", "close"});
    }

    // Basic auth
    if (basicAuth != null) {
      // The credentials are user:password, encoded as Base64 of their UTF-8 bytes; user "u" and
      // password "p" give "Basic dTpw".
      String credentials = basicAuth[0] + ":" + basicAuth[1];
      String encoded = Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
      headerList.add(new String[]{"Authorization", "Basic " + encoded});
    }

    // User-provided headers
    for (Map.Entry<String, String> entry : headers.entrySet()) {
      // Keys are compared lowercased, so a user-set Host, Content-Length, Transfer-Encoding or
      // Connection in any case never duplicates the generated one. A user Authorization is kept
      // only when basicAuth is not set.
      String key = entry.getKey().toLowerCase();
      // Skip headers we've already handled
      if (key.equals("host") || key.equals("content-length") ||
          key.equals("transfer-encoding") || key.equals("connection") ||
          (key.equals("authorization") && basicAuth != null)) {
        continue;
      }
      headerList.add(new String[]{entry.getKey(), entry.getValue()});
    }

    // Accept header
    if (!headers.containsKey("Accept") && !headers.containsKey("accept")) {
      headerList.add(new String[]{"Accept", "*/*"});
    }

    return headerList;
  }

  /**
   * Encode the complete HTTP/1.1 request as bytes.
   * Headers are written directly to ByteArrayOutputStream - no intermediate strings.
   */
  public byte[] encode() {
    // Build multipart if parts were added but not yet built
    if (pendingMultipartParts != null && !pendingMultipartParts.isEmpty()) {
      multipart(pendingMultipartParts);
      pendingMultipartParts = null;
    }

    ByteArrayOutputStream out = new ByteArrayOutputStream(512);

    try {
      // Request line: METHOD /path?query HTTP/1.1
      out.write(method.getBytes(StandardCharsets.US_ASCII));
      out.write(SPACE);
      // Any non-ASCII character left in path or query is written as '?'.
      out.write(path.getBytes(StandardCharsets.US_ASCII));
      if (queryString != null && !queryString.isEmpty()) {
        out.write('?');
        out.write(queryString.getBytes(StandardCharsets.US_ASCII));
      }
      out.write(HTTP_11);

      // Host header
      writeHeader(out, "Host", getHostHeader());

      // Content-Length for body, File, or InputStream with known length
      if (bodyFile != null) {
        // File body - use file size as Content-Length
        writeHeader(out, "Content-Length", String.valueOf(bodyFile.length()));
      } else if (bodyStream != null) {
        // InputStream - check for Content-Length header first
        String streamContentLength = headers.get("Content-Length");
        if (streamContentLength == null) {
          streamContentLength = headers.get("content-length");
        }
        if (streamContentLength != null) {
          writeHeader(out, "Content-Length", streamContentLength);
        } else {
          // No Content-Length set - use chunked transfer
          writeHeader(out, "Transfer-Encoding", "chunked");
        }
      } else if (hasStreamingBody()) {
        // Streaming multipart with known total length
        writeHeader(out, "Content-Length", String.valueOf(totalContentLength));
      } else if (body != null && body.length > 0) {
        writeHeader(out, "Content-Length", String.valueOf(body.length));
      }

      // Default headers (if not already set by user)
      if (!headers.containsKey("User-Agent") && !headers.containsKey("user-agent")) {
        writeHeader(out, "User-Agent", "Zeph/1.0");
      }

      // Connection: keep-alive for pooling, or close for non-pooled
      if (keepalive > 0) {
        writeHeader(out, "Connection", "keep-alive");
      } else {
        writeHeader(out, "Connection", "close");
      }

      // Basic auth
      if (basicAuth != null) {
        String credentials = basicAuth[0] + ":" + basicAuth[1];
        String encoded = Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        writeHeader(out, "Authorization", "Basic " + encoded);
      }

      // User-provided headers
      for (Map.Entry<String, String> entry : headers.entrySet()) {
        String key = entry.getKey().toLowerCase();
        // Skip headers we've already handled
        if (key.equals("host") || key.equals("content-length") ||
            key.equals("transfer-encoding") || key.equals("connection") ||
            (key.equals("authorization") && basicAuth != null)) {
          continue;
        }
        writeHeader(out, entry.getKey(), entry.getValue());
      }

      // Finish headers
      if (!headers.containsKey("Accept") && !headers.containsKey("accept")) {
        writeHeader(out, "Accept", "*/*");
      }
      // The blank line ends the header block. Accept is written last, after the user headers.
      out.write(CRLF);

      // Body (only for small in-memory bodies, not streaming/file)
      if (!hasStreamingBody() && body != null && body.length > 0) {
        out.write(body);
      }

      return out.toByteArray();
    } catch (Exception e) {
      throw new RuntimeException("Failed to encode request", e);
    }
  }

  private void writeHeader(ByteArrayOutputStream out, String name, String value) throws Exception {
    out.write(name.getBytes(StandardCharsets.US_ASCII));
    out.write(HEADER_SEP);
    // US_ASCII encoding turns any non-ASCII character into '?', so header names and values must
    // already be ASCII.
    out.write(value.getBytes(StandardCharsets.US_ASCII));
    out.write(CRLF);
  }

  private String getHostHeader() {
    // Include port if non-standard
    if ((secure && port == 443) || (!secure && port == 80)) {
      return host;
    }
    return host + ":" + port;
  }

  // --- Object overrides ---

  @Override
  public String toString() {
    return method + " " + url;
  }

  // --- Trace support ---

  // Request ID counter for trace output
  private static final java.util.concurrent.atomic.AtomicInteger requestIdCounter = new java.util.concurrent.atomic.AtomicInteger(1);
  /**
   * Stays 0 until printTrace runs with trace on.
   */
  private int traceRequestId;  // Set during trace output

  /**
   * Print trace opening line with request ID.
   * Format: "===> [01] HTTP/1.1 GET https://..."
   */
  public void printTrace(String protocol, List<String[]> actualHeaders) {
    if (!trace) return;

    // The counter is shared by all requests and never reset, so each printTrace call, even on the
    // same request, takes a new ID. %02d pads 7 to "07", and IDs of 100 and up print in full.
    this.traceRequestId = requestIdCounter.getAndIncrement();

    // Print opening line with ID
    System.err.println("===> [" + String.format("%02d", traceRequestId) + "] " + protocol + " " + method + " " + url);

    // If trace-detail, show full headers and body
    if (traceDetail) {
      // Print all request headers, skipping pseudo-headers
      if (actualHeaders != null) {
        for (String[] header : actualHeaders) {
          // Names starting with ':' are HTTP/2 pseudo-headers and are skipped.
          if (header.length >= 2 && !header[0].startsWith(":")) {
            System.err.println(header[0] + ": " + header[1]);
          }
        }
      }

      // Blank line then body
      System.err.println();
      System.err.println();

      if (body != null && body.length > 0) {
        String bodyStr = new String(body, StandardCharsets.UTF_8);
        // The limit is checked against the decoded character count, but the summary prints the
        // byte count. A limit of 0 disables summarizing.
        if (bodyStr.length() > traceLimit && traceLimit > 0) {
          System.err.println("[Request body: " + body.length + " bytes]");
        } else {
          System.err.println(bodyStr);
        }
      } else if (streamingMultipart != null && !streamingMultipart.isEmpty()) {
        // Show multipart summary for streaming uploads
        System.err.println("[Multipart streaming: " + streamingMultipart.size() + " parts, " + totalContentLength + " bytes total]");
        for (MultipartPart part : streamingMultipart) {
          String info = "  - " + part.name;
          if (part.filename != null) {
            info += " (file: " + part.filename + ")";
          }
          info += ": " + part.contentLength + " bytes";
          if (part.contentType != null) {
            info += " [" + part.contentType + "]";
          }
          System.err.println(info);
        }
      } else {
        System.err.println("--- No body ---");
      }
      System.err.println();
      System.err.println();
    }
  }

  /**
   * Print trace opening line (simple version without headers).
   * @deprecated Use printTrace(protocol, headers) for full functionality
   */
  @Deprecated
  public void printTrace(String protocol) {
    printTrace(protocol, null);
  }

  /**
   * Get the trace request ID (set after printTrace).
   */
  public int getTraceRequestId() {
    return traceRequestId;
  }

  /**
   * Get path with query string for HTTP request line.
   */
  public String getRequestUri() {
    if (queryString != null && !queryString.isEmpty()) {
      return path + "?" + queryString;
    }
    return path;
  }

  // --- Static factory methods ---

  public static HttpClientRequest get(String url) {
    return new HttpClientRequest().method("GET").url(url);
  }

  public static HttpClientRequest post(String url) {
    return new HttpClientRequest().method("POST").url(url);
  }

  public static HttpClientRequest put(String url) {
    return new HttpClientRequest().method("PUT").url(url);
  }

  public static HttpClientRequest delete(String url) {
    return new HttpClientRequest().method("DELETE").url(url);
  }

  public static HttpClientRequest head(String url) {
    return new HttpClientRequest().method("HEAD").url(url);
  }
}
