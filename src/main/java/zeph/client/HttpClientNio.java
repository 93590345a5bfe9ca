/*
 * Runs an asynchronous HTTP client over non-blocking sockets, with each call handed in turn to one
 * of a fixed set of worker threads. Each worker owns a Selector and moves its connections through
 * connect, an optional TLS handshake, writing and reading. A worker starts queued requests and
 * reuses idle keep-alive connections, which it keeps per host, port, TLS and insecure flag. It
 * parses HTTP/1.1 responses through Http1ClientHandler, or hands frames to Http2ClientHandler when
 * ALPN negotiates h2. Futures are completed by the worker, usually with a response that may carry
 * an error, and redirects are re-queued on the same worker. close stops the workers, waits for
 * them and then closes the shared connection pool object.
 */
package zeph.client;

import clojure.lang.Keyword;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLSession;

import zeph.http2.Http2ClientHandler;
import zeph.http2.Http2Settings;
import zeph.ssl.SslConfig;

/**
 * NIO-based HTTP Client with HTTP/1.1 support.
 *
 * Features:
 * - True non-blocking I/O with Selector
 * - HTTP/1.1 persistent connections and streaming parser
 * - HTTPS/TLS client support with SSLEngine
 * - Connection pooling with keep-alive
 * - Configurable worker threads
 *
 * Example usage:
 *   HttpClientNio client = new HttpClientNio();
 *
 *   // Simple GET
 *   HttpClientResponse resp = client.get("http://api.example.com/data").get();
 *
 *   // Async with callback
 *   client.get("http://api.example.com/data")
 *       .thenAccept(r -> System.out.println(r.getBody()));
 *
 *   client.close();
 */
public class HttpClientNio implements AutoCloseable {

    /**
     * Size of each connection's direct read buffer and also of the array a streaming upload reads
     * into, so one upload chunk holds at most 65536 body bytes.
     */
    private static final int READ_BUFFER_SIZE = 65536;
    /**
     * Caps how many pending bytes handleWrite copies into the direct write buffer per channel
     * write; longer data goes out over several writable events.
     */
    private static final int WRITE_BUFFER_SIZE = 65536;
    /**
     * Bounds each select, so the loop wakes at least this often to start queued work and check
     * timeouts even when no channel is ready.
     */
    private static final int SELECT_TIMEOUT_MS = 100;

    /**
     * Limit measured from beginHandshake, enforced both inside doHandshake and by
     * checkHandshakeTimeouts for handshakes stalled waiting on the network.
     */
    private static final int HANDSHAKE_TIMEOUT_MS = 3000; // 3 seconds for TLS

    /**
     * Shared by all workers: startRequest counts each opened channel into it, and closeConnection
     * counts it back out only while the channel is still open, so a connection closed twice is
     * subtracted once.
     */
    private final HttpClientConnectionPool pool;
    /**
     * Chosen per request in handleConnect: the insecure config for requests flagged insecure, the
     * regular one otherwise.
     */
    private final SslConfig sslConfig;
    private final SslConfig sslConfigInsecure;
    private final NioWorker[] workers;
    private final Thread[] workerThreads;
    /**
     * Round-robin counter for request; it may overflow to negative values, which the index formula
     * in request tolerates.
     */
    private final AtomicInteger workerIndex = new AtomicInteger(0);
    /**
     * Set to false once by close; request calls after that fail immediately.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);

    // Default number of worker threads
    private static final int DEFAULT_WORKERS = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);

    /**
     * Create an NIO client with default options.
     */
    public HttpClientNio() throws Exception {
        this(new HttpClientOptions());
    }

    /**
     * Create an NIO client with custom options.
     */
    public HttpClientNio(HttpClientOptions options) throws Exception {
        // Apart from the worker count, the options are used only here, passed to the pool.
        this.pool = new HttpClientConnectionPool(
            options.getMaxConnectionsPerHost(),
            options.getMaxTotalConnections(),
            options.getIdleTimeout(),
            options.getConnectionTimeout()
        );

        // Both TLS configurations are built up front, so a failure creating either one makes the
        // constructor throw before any worker thread starts.
        this.sslConfig = SslConfig.forClient();
        this.sslConfigInsecure = SslConfig.forClientInsecure();

        int numWorkers = options.getWorkers();
        this.workers = new NioWorker[numWorkers];
        this.workerThreads = new Thread[numWorkers];

        // Threads start inside the constructor, so each worker is already selecting when it
        // returns; as daemon threads they do not keep the JVM alive, and close is what stops them
        // in order.
        for (int i = 0; i < numWorkers; i++) {
            workers[i] = new NioWorker(i);
            workerThreads[i] = new Thread(workers[i], "zeph-nio-client-" + i);
            workerThreads[i].setDaemon(true);
            workerThreads[i].start();
        }
    }

    /**
     * Execute an HTTP request asynchronously.
     */
    public CompletableFuture<HttpClientResponse> request(HttpClientRequest request) {
        // After close the future fails with IllegalStateException instead of being queued to a
        // worker.
        if (!running.get()) {
            CompletableFuture<HttpClientResponse> future = new CompletableFuture<>();
            future.completeExceptionally(new IllegalStateException("Client is closed"));
            return future;
        }

        CompletableFuture<HttpClientResponse> future = new CompletableFuture<>();
        InFlightRequest inFlight = new InFlightRequest(request, future);

        // Round-robin to workers
        int idx = Math.abs(workerIndex.getAndIncrement() % workers.length);
        // The modulo is taken before abs, so the index stays in range after the counter wraps:
        // Integer.MIN_VALUE with 4 workers leaves remainder 0, and -7 leaves -3, which abs turns
        // into 3.
        workers[idx].submit(inFlight);

        // Apply timeout if specified
        if (request.getTimeout() > 0) {
            // orTimeout completes this same future with a TimeoutException when time runs out,
            // after which the worker's own complete call has no effect; checkHandshakeTimeouts
            // sees the exceptional completion and closes the connection.
            future = future.orTimeout(request.getTimeout(), TimeUnit.MILLISECONDS);
        }

        return future;
    }

    /**
     * Convenience method: GET request.
     */
    public CompletableFuture<HttpClientResponse> get(String url) {
        return request(HttpClientRequest.get(url));
    }

    /**
     * Convenience method: POST request.
     */
    public CompletableFuture<HttpClientResponse> post(String url, byte[] body) {
        return request(HttpClientRequest.post(url).body(body));
    }

    /**
     * Convenience method: POST request with string body.
     */
    public CompletableFuture<HttpClientResponse> post(String url, String body) {
        return request(HttpClientRequest.post(url).body(body));
    }

    /**
     * Convenience method: PUT request.
     */
    public CompletableFuture<HttpClientResponse> put(String url, byte[] body) {
        return request(HttpClientRequest.put(url).body(body));
    }

    /**
     * Convenience method: DELETE request.
     */
    public CompletableFuture<HttpClientResponse> delete(String url) {
        return request(HttpClientRequest.delete(url));
    }

    /**
     * Convenience method: HEAD request.
     */
    public CompletableFuture<HttpClientResponse> head(String url) {
        // HEAD responses carry no body; sendRequest tells the parser so through setHeadRequest.
        return request(HttpClientRequest.head(url));
    }

    /**
     * Get connection pool statistics.
     */
    public HttpClientConnectionPool.Stats getPoolStats() {
        return pool.getStats();
    }

    /**
     * Get current connection statistics.
     * Returns: int[] { activeRequests, totalConnections, pendingRequests }
     */
    public int[] getConnectionCounts() {
        // The three sums are read from concurrent collections while workers keep running, so they
        // form a snapshot that need not agree across workers or with each other; idle pooled
        // connections are left out because they are removed from connections.
        int activeReqs = 0;
        int totalConns = 0;
        int pending = 0;
        for (NioWorker w : workers) {
            if (w != null) {
                activeReqs += w.inFlight.size();
                totalConns += w.connections.size();
                pending += w.pendingRequests.size();
            }
        }
        return new int[]{activeReqs, totalConns, pending};
    }

    @Override
    public void close() {
        // Only the first call proceeds; repeated or concurrent calls return at once.
        if (!running.compareAndSet(true, false)) {
            return;
        }

        // Every worker is stopped before any is joined, so they all wind down in parallel.
        for (NioWorker worker : workers) {
            if (worker != null) {
                worker.stop();
            }
        }

        for (Thread thread : workerThreads) {
            if (thread != null) {
                try {
                    // join gives up after five seconds per thread even if the worker is still
                    // running, and an interrupt only skips to the next thread.
                    thread.join(5000);
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }

        pool.close();
    }

    /**
     * Internal: Represents an in-flight request.
     */
    static class InFlightRequest {
        final HttpClientRequest request;
        final CompletableFuture<HttpClientResponse> future;
        /**
         * Set by startRequest to the connection carrying this request and cleared by
         * handleRedirect; completeWithError closes it when set.
         */
        NioConnection connection;
        /**
         * Taken at construction and not reset on redirect, so the traced elapsed time spans the
         * whole chain of redirects.
         */
        long startTime;
        /**
         * Incremented only in handleRedirect and compared with the request's maximum before
         * another redirect is followed.
         */
        int redirectCount;

        InFlightRequest(HttpClientRequest request, CompletableFuture<HttpClientResponse> future) {
            this.request = request;
            this.future = future;
            this.startTime = System.currentTimeMillis();
            this.redirectCount = 0;
        }
    }

    /**
     * Internal: Represents an active NIO connection.
     */
    static class NioConnection {
        /**
         * Drawn from a static counter shared by every NioConnection in the JVM; it keys a worker's
         * connections and inFlight maps and stays the same while the connection passes through the
         * idle pool.
         */
        final long id;
        final String host;
        final int port;
        final boolean secure;
        SocketChannel channel;
        SelectionKey key;
        SSLEngine sslEngine;
        /**
         * Holds network bytes: for TLS it keeps an incomplete record between reads through
         * compact, while for plain HTTP it is cleared before each read.
         */
        ByteBuffer readBuffer;
        ByteBuffer writeBuffer;
        /**
         * Receives decrypted output from unwrap and is doubled whenever unwrap reports an
         * overflow.
         */
        ByteBuffer sslAppBuffer;
        /**
         * Receives encrypted output from wrap and is doubled whenever wrap reports an overflow.
         */
        ByteBuffer sslNetBuffer;
        Http1ClientHandler http1Handler;
        Http2ClientHandler http2Handler;  // Set when ALPN picked "h2"
        /**
         * Stream whose request body nextHttp2Data sends as DATA frames.
         */
        int http2StreamId;
        /**
         * True from construction for plain connections; for TLS, initSsl sets it false and
         * doHandshake sets it true on finishing, and until then handleRead and handleWrite route
         * to doHandshake.
         */
        boolean handshakeComplete;
        /**
         * Zero until beginHandshake runs, so checkHandshakeTimeouts ignores TLS connections that
         * are still connecting.
         */
        long handshakeStartTime;  // Track when handshake started
        /**
         * Bytes ready for the wire, already wrapped by TLS on secure connections; null means
         * nothing is queued, which makes handleWrite fetch the next body piece or switch to
         * reading.
         */
        byte[] pendingWriteData;
        /**
         * Advanced by each channel write, so a partial write resumes where it stopped.
         */
        int pendingWriteOffset;
        // For streaming uploads
        long totalWriteSize;      // Total bytes to write
        /**
         * Counts plaintext body bytes read from the stream, not encrypted or chunk-framed bytes,
         * and it drives the progress percentage.
         */
        long totalBytesWritten;   // Bytes written so far
        /**
         * Together with lastProgressPercent this throttles the progress bar, which redraws when
         * the percentage changes or more than 500 ms have passed; a percent of -1 forces the first
         * draw.
         */
        long lastProgressTime;    // For throttling progress updates
        int lastProgressPercent;  // Last displayed percentage
        InputStream bodyStream;   // Underlying body stream
        /**
         * Selected when the request has no known body length; each stream chunk is then framed
         * with its hex size.
         */
        boolean useChunkedEncoding; // Use chunked encoding for streaming
        byte[] streamBuffer;      // Buffer for reading from stream
        boolean headersSent;      // Whether headers have been sent
        /**
         * Set when the stream ends, so handleWrite can finish the progress line once nothing more
         * is pending.
         */
        boolean bodyComplete;     // Whether entire body has been sent

        private static final AtomicInteger idGenerator = new AtomicInteger(0);

        NioConnection(String host, int port, boolean secure) {
            this.id = idGenerator.incrementAndGet();
            this.host = host;
            this.port = port;
            this.secure = secure;
            // Direct buffers are allocated once per connection and reused across requests on a
            // kept-alive connection.
            this.readBuffer = ByteBuffer.allocateDirect(READ_BUFFER_SIZE);
            this.writeBuffer = ByteBuffer.allocateDirect(WRITE_BUFFER_SIZE);
            this.http1Handler = new Http1ClientHandler();
            this.handshakeComplete = !secure;
        }

        void initSsl(SSLEngine engine) {
            this.sslEngine = engine;
            SSLSession session = engine.getSession();
            // Sizes come from the engine's session, whose application and packet buffer sizes
            // bound one record's plaintext and ciphertext.
            this.sslAppBuffer = ByteBuffer.allocate(session.getApplicationBufferSize());
            this.sslNetBuffer = ByteBuffer.allocate(session.getPacketBufferSize());
            this.handshakeComplete = false;
        }

        /**
         * Prepares a pooled connection for its next request by clearing parser state and pending
         * output; TLS state and any HTTP/2 handler stay as they are.
         */
        void reset() {
            http1Handler.reset();
            pendingWriteData = null;
            pendingWriteOffset = 0;
        }

        /**
         * Cancels the key, closes the socket and then the engine's outbound side; an IOException
         * skips the remaining steps without being reported.
         */
        void close() {
            try {
                if (key != null) key.cancel();
                if (channel != null) channel.close();
                if (sslEngine != null) sslEngine.closeOutbound();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * NIO Worker - handles multiple connections per thread.
     */
    private class NioWorker implements Runnable {
        final int id;
        /**
         * Owned by this worker thread; other threads touch it only through wakeup in submit and
         * stop.
         */
        final Selector selector;
        /**
         * Filled by submit from any thread and by handleRedirect, and drained only on the worker
         * thread at the top of each loop pass.
         */
        final ConcurrentLinkedQueue<InFlightRequest> pendingRequests = new ConcurrentLinkedQueue<>();
        /**
         * Keyed by connection id; an entry exists while its request owns that connection, and the
         * select loop skips keys with no entry here.
         */
        final Map<Long, InFlightRequest> inFlight = new ConcurrentHashMap<>();
        /**
         * Connections currently serving a request; pooled idle ones leave this map but stay
         * registered with no interest ops, and the idle pool below is a plain HashMap because only
         * the worker thread reads or writes it.
         */
        final Map<Long, NioConnection> connections = new ConcurrentHashMap<>();
        // Simple connection pool: host:port:secure -> idle connections
        final Map<String, ArrayDeque<NioConnection>> idlePool = new HashMap<>();
        /**
         * Volatile, so that stop on another thread ends the loop after the current pass.
         */
        volatile boolean running = true;

        NioWorker(int id) throws IOException {
            this.id = id;
            this.selector = Selector.open();
        }

        void submit(InFlightRequest request) {
            pendingRequests.offer(request);
            // wakeup breaks a select in progress, so the request starts without waiting out the
            // select timeout.
            selector.wakeup();
        }

        void stop() {
            running = false;
            selector.wakeup();
        }

        @Override
        public void run() {
            // Each pass starts queued requests, waits for readiness, handles the ready keys and
            // then checks timeouts; exceptions other than a closed selector are logged, and the
            // loop continues.
            while (running) {
                try {
                    // Process pending requests
                    processPendingRequests();

                    // Select with timeout
                    int ready = selector.select(SELECT_TIMEOUT_MS);

                    if (ready > 0) {
                        Set<SelectionKey> selectedKeys = selector.selectedKeys();
                        Iterator<SelectionKey> iter = selectedKeys.iterator();

                        while (iter.hasNext()) {
                            SelectionKey key = iter.next();
                            // Removal is required because the selector never clears its selected
                            // set, and the key would otherwise be handled again on the next pass.
                            iter.remove();

                            if (!key.isValid()) continue;

                            NioConnection conn = (NioConnection) key.attachment();
                            if (conn == null) continue;

                            // Keys whose connection has no in-flight request, such as idle pooled
                            // ones, are skipped.
                            InFlightRequest req = inFlight.get(conn.id);
                            if (req == null) continue;

                            try {
                                // Only one of connect, write or read is handled per selection, in
                                // that priority; any other readiness is picked up on a later pass.
                                if (key.isConnectable()) {
                                    handleConnect(conn, req);
                                } else if (key.isWritable()) {
                                    handleWrite(conn, req);
                                } else if (key.isReadable()) {
                                    handleRead(conn, req);
                                }
                            } catch (Exception e) {
                                // A failure ends this one request and closes its connection
                                // without stopping the worker.
                                completeWithError(req, e);
                            }
                        }
                    }

                    // Check for handshake and request timeouts
                    checkHandshakeTimeouts();

                } catch (ClosedSelectorException e) {
                    // A closed selector cannot be used again, so the loop ends and cleanup runs.
                    break;
                } catch (Exception e) {
                    if (running) {
                        System.err.println("NIO Client Worker " + id + " error: " + e.getMessage());
                    }
                }
            }

            // Runs on the worker thread after running turns false, so the idle pool is still
            // touched from a single thread.
            cleanup();
        }

        private void checkHandshakeTimeouts() {
            long now = System.currentTimeMillis();
            // Iterating the ConcurrentHashMap while closeConnection removes entries is allowed,
            // because its iterators are weakly consistent.
            for (NioConnection conn : connections.values()) {
                InFlightRequest timedOut = inFlight.get(conn.id);
                // Failures from completeWithError complete the future normally and close the
                // connection there, so this branch catches orTimeout expiry and other exceptional
                // completions, such as a caller's cancel.
                if (timedOut != null && timedOut.future.isCompletedExceptionally()) {
                    // The request's timeout ended it (see request): its connection is closed
                    closeConnection(conn);
                    continue;
                }
                // The start time check limits this to handshakes that actually began: a handshake
                // begun at t=1000 and checked at t=4100 has run 3100 ms, which exceeds 3000, so
                // the request fails.
                if (conn.secure && !conn.handshakeComplete && conn.handshakeStartTime > 0) {
                    long elapsed = now - conn.handshakeStartTime;
                    if (elapsed > HANDSHAKE_TIMEOUT_MS) {
                        InFlightRequest req = inFlight.get(conn.id);
                        if (req != null) {
                            // completeWithError closes the connection, which also drops it from
                            // the map being iterated.
                            completeWithError(req, new IOException(
                                "TLS handshake timeout - server may not support HTTPS"));
                        }
                    }
                }
            }
        }

        private void processPendingRequests() {
            InFlightRequest req;
            while ((req = pendingRequests.poll()) != null) {
                try {
                    // A failure to start, such as a connect error, is reported on that request
                    // alone, and the rest of the queue still starts.
                    startRequest(req);
                } catch (Exception e) {
                    completeWithError(req, e);
                }
            }
        }

        private String poolKey(String host, int port, boolean secure, boolean insecure) {
            // For example, host api.example.com on port 443 with TLS and the insecure flag gives
            // api.example.com:443:true:insecure, so connections built with different trust
            // settings sit under different keys.
            return host + ":" + port + ":" + secure + (insecure ? ":insecure" : "");
        }

        private void startRequest(InFlightRequest req) throws Exception {
            HttpClientRequest request = req.request;

            // Check if streaming mode (don't use connection pool for streaming)
            boolean streaming = false;
            Map<String, Object> opts = request.getOpts();
            if (opts != null) {
                // Streaming is requested through a Clojure keyword option, :as set to :stream; any
                // other or missing value means a buffered response.
                Object asValue = opts.get(Keyword.intern("as"));
                streaming = Keyword.intern("stream").equals(asValue);
            }

            // Try to reuse pooled connection first (non-streaming only)
            if (!streaming) {
                // Non-streaming requests look for an idle connection with the same host, port, TLS
                // and insecure flag before opening a new one.
                String key = poolKey(request.getHost(), request.getPort(), request.isSecure(), request.isInsecure());
                ArrayDeque<NioConnection> idle = idlePool.get(key);

                if (idle != null) {
                    NioConnection conn;
                    // Idle connections are taken oldest first, since completeRequest appends them;
                    // dead ones are closed and the scan goes on.
                    while ((conn = idle.pollFirst()) != null) {
                        // isQuiet may consume one byte, but only from a connection that fails the
                        // check and is then discarded.
                        if (conn.channel.isOpen() && conn.channel.isConnected() && isQuiet(conn.channel)) {
                            // Reuse this connection
                            conn.reset();
                            req.connection = conn;
                            // Putting the connection back into connections and inFlight makes the
                            // select loop handle its keys again.
                            connections.put(conn.id, conn);
                            inFlight.put(conn.id, req);

                            // Send request directly
                            sendRequest(conn, req);
                            return;
                        } else {
                            // Connection dead, discard
                            closeConnection(conn);
                        }
                    }
                }
            }

            // No pooled connection available, create a new one
            NioConnection conn = new NioConnection(
                request.getHost(),
                request.getPort(),
                request.isSecure()
            );
            req.connection = conn;
            connections.put(conn.id, conn);
            inFlight.put(conn.id, req);

            // Configure streaming mode if requested
            if (streaming) {
                // Streaming connections skip the pool here, and completeRequest's keep-alive check
                // keeps them out of it afterwards.
                conn.http1Handler.setStreamingMode(true);
            }

            // Open channel and connect
            conn.channel = SocketChannel.open();
            // Counted right after opening, so that any later failure handled through
            // completeWithError and closeConnection subtracts it while the channel is still open.
            pool.incrementActive();
            conn.channel.configureBlocking(false);
            // A non-blocking connect usually returns before it completes; handleConnect finishes
            // it when OP_CONNECT fires.
            conn.channel.connect(new InetSocketAddress(request.getHost(), request.getPort()));

            // Register for connect
            conn.key = conn.channel.register(selector, SelectionKey.OP_CONNECT);
            // The attachment is how the select loop maps a ready key back to its connection.
            conn.key.attach(conn);
        }

        /**
         * An idle connection is alive while reading it gives nothing: end of stream
         * (the server closed it) or bytes that no request asked for end its use.
         */
        private boolean isQuiet(SocketChannel channel) {
            try {
                // A read of 0 means nothing is waiting, so the connection is reused; -1 means the
                // peer closed it and 1 means unsolicited data, and either one rejects it.
                return channel.read(ByteBuffer.allocate(1)) == 0;
            } catch (IOException e) {
                return false;
            }
        }

        private void handleConnect(NioConnection conn, InFlightRequest req) throws Exception {
            // A false result leaves OP_CONNECT registered, so the selector reports readiness
            // again.
            if (!conn.channel.finishConnect()) {
                return; // Not yet connected
            }

            // Disables Nagle's algorithm, so small request writes go out without waiting for
            // acknowledgements.
            conn.channel.socket().setTcpNoDelay(true);

            if (conn.secure) {
                // Setup SSL
                SslConfig config = req.request.isInsecure() ? sslConfigInsecure : sslConfig;
                // The force-HTTP/1 flag goes into engine creation; doHandshake later chooses
                // HTTP/2 only when the negotiated protocol is h2.
                SSLEngine engine = config.createClientEngine(conn.host, conn.port, req.request.isForceHttp1());
                conn.initSsl(engine);

                // Start handshake - track start time for timeout
                conn.sslEngine.beginHandshake();
                // Recorded after beginHandshake; while it is still zero, checkHandshakeTimeouts
                // skips the connection.
                conn.handshakeStartTime = System.currentTimeMillis();
                // The first handshake step runs at once instead of waiting for a selector event;
                // doHandshake sets interest ops itself when it has to wait.
                doHandshake(conn, req);
            } else {
                // Plain HTTP - send request immediately
                sendRequest(conn, req);
            }
        }

        private void doHandshake(NioConnection conn, InFlightRequest req) throws Exception {
            SSLEngine engine = conn.sslEngine;
            // Runs handshake steps until the engine finishes, returning early with interest ops
            // set whenever the socket cannot move data; handleRead and handleWrite call back in
            // while handshakeComplete is false.
            HandshakeStatus status = engine.getHandshakeStatus();

            while (status != HandshakeStatus.FINISHED &&
                   status != HandshakeStatus.NOT_HANDSHAKING) {

                // Check for handshake timeout
                if (System.currentTimeMillis() - conn.handshakeStartTime > HANDSHAKE_TIMEOUT_MS) {
                    // Checked on every step, alongside checkHandshakeTimeouts, which covers
                    // handshakes parked waiting on the selector.
                    throw new IOException("TLS handshake timeout - server may not support HTTPS");
                }

                switch (status) {
                    case NEED_WRAP:
                        conn.sslNetBuffer.clear();
                        // During the handshake, wrap produces handshake records in sslNetBuffer,
                        // and the status it returns decides the next step.
                        SSLEngineResult result = engine.wrap(conn.sslAppBuffer, conn.sslNetBuffer);
                        status = result.getHandshakeStatus();

                        conn.sslNetBuffer.flip();
                        while (conn.sslNetBuffer.hasRemaining()) {
                            int written = conn.channel.write(conn.sslNetBuffer);
                            // A zero-byte write means the socket send buffer is full; interest in
                            // both read and write lets either event resume the handshake.
                            if (written == 0) {
                                // Register for read and write and return
                                conn.key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                                return;
                            }
                        }
                        break;

                    case NEED_UNWRAP:
                        // Read data if we don't have any yet
                        if (conn.readBuffer.position() == 0 || !conn.readBuffer.hasRemaining()) {
                            // Reads only when nothing is buffered or the buffer is full; otherwise
                            // bytes kept by an earlier compact are unwrapped first.
                            int read = conn.channel.read(conn.readBuffer);
                            if (read < 0) {
                                throw new IOException("Connection closed during handshake");
                            }
                            // A zero read with nothing buffered means the server has not answered
                            // yet.
                            if (read == 0 && conn.readBuffer.position() == 0) {
                                // No data yet, register for read and wait
                                conn.key.interestOps(SelectionKey.OP_READ);
                                return;
                            }

                            // Check for non-TLS response (plain HTTP when expecting TLS)
                            if (conn.readBuffer.position() > 0) {
                                // TLS records begin with a content-type byte in this range; any
                                // other first byte means the peer is not speaking TLS, and a
                                // preview of up to 10 bytes tells plain HTTP apart from other
                                // protocols.
                                int firstByte = conn.readBuffer.get(0) & 0xFF;
                                if (firstByte < 0x14 || firstByte > 0x17) {
                                    // Read the response to check if it's HTTP
                                    byte[] preview = new byte[Math.min(conn.readBuffer.position(), 10)];
                                    conn.readBuffer.flip();
                                    conn.readBuffer.get(preview);
                                    conn.readBuffer.compact();

                                    String previewStr = new String(preview, java.nio.charset.StandardCharsets.ISO_8859_1);
                                    if (previewStr.startsWith("HTTP/")) {
                                        throw new IOException("Server responded with HTTP instead of HTTPS");
                                    }
                                    throw new IOException("Server does not support TLS");
                                }
                            }
                        }

                        // readBuffer is flipped for unwrap and compacted right after it, so
                        // unconsumed bytes of a partial record stay at its start for the next
                        // read.
                        conn.readBuffer.flip();
                        conn.sslAppBuffer.clear();
                        result = engine.unwrap(conn.readBuffer, conn.sslAppBuffer);
                        SSLEngineResult.Status unwrapStatus = result.getStatus();
                        conn.readBuffer.compact();

                        // Underflow means the buffered bytes hold only part of a record.
                        if (unwrapStatus == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                            // Need more data (but we already read to check format above)
                            // Try to read more
                            int read = conn.channel.read(conn.readBuffer);
                            if (read < 0) {
                                throw new IOException("Connection closed during handshake");
                            }
                            if (read == 0) {
                                // No more data, register for read
                                conn.key.interestOps(SelectionKey.OP_READ);
                                return;
                            }
                            // Loop around to try unwrap again
                            status = HandshakeStatus.NEED_UNWRAP;
                            // Forcing NEED_UNWRAP retries the unwrap with the added bytes before
                            // the engine's status is consulted again.
                            continue;
                        }

                        if (unwrapStatus == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                            // Expand buffer
                            ByteBuffer newBuffer = ByteBuffer.allocate(conn.sslAppBuffer.capacity() * 2);
                            conn.sslAppBuffer.flip();
                            newBuffer.put(conn.sslAppBuffer);
                            conn.sslAppBuffer = newBuffer;
                            // Loop around to try unwrap again
                            status = HandshakeStatus.NEED_UNWRAP;
                            continue;
                        }

                        // In all other cases the status reported by the engine drives the next
                        // iteration.
                        status = result.getHandshakeStatus();
                        break;

                    case NEED_TASK:
                        Runnable task;
                        // Delegated tasks run inline on the worker thread, so the worker's other
                        // connections wait until they finish.
                        while ((task = engine.getDelegatedTask()) != null) {
                            task.run();
                        }
                        status = engine.getHandshakeStatus();
                        break;

                    default:
                        // Statuses the switch does not handle fail the request through the select
                        // loop's catch.
                        throw new IllegalStateException("Invalid handshake status: " + status);
                }
            }

            // Handshake complete
            conn.handshakeComplete = true;
            // Only h2 from ALPN switches the connection to HTTP/2; any other result, including
            // none, keeps the HTTP/1.1 path.
            if ("h2".equals(engine.getApplicationProtocol())) {
                conn.http2Handler = new Http2ClientHandler();
            }
            sendRequest(conn, req);
        }

        private void sendRequest(NioConnection conn, InFlightRequest req) throws Exception {
            // A connection with an HTTP/2 handler takes a separate path; such a handler exists
            // only on TLS connections, because only doHandshake creates it.
            if (conn.http2Handler != null) {
                sendHttp2Request(conn, req);
                return;
            }
            // Tells the parser that a HEAD response has no body even if it carries a
            // Content-Length.
            conn.http1Handler.getParser().setHeadRequest("HEAD".equals(req.request.getMethod()));
            // Trace request headers
            List<String[]> actualHeaders = req.request.buildHttp1Headers();
            req.request.printTrace("HTTP/1.1", actualHeaders);

            // Check if we have a streaming body
            InputStream bodyStream = req.request.getBodyStream();
            if (bodyStream != null) {
                // Streaming upload mode
                conn.bodyStream = bodyStream;
                // An unknown length selects chunked framing, which prepareNextBodyChunk applies to
                // each piece.
                conn.useChunkedEncoding = !req.request.hasKnownBodyLength();
                // Reused for every chunk read from this stream.
                conn.streamBuffer = new byte[READ_BUFFER_SIZE];
                conn.headersSent = false;
                conn.bodyComplete = false;

                // Set total size for progress tracking
                if (req.request.getBodyFile() != null) {
                    // The file size is used first, then a positive declared content length, and
                    // otherwise 0, which turns the progress bar off.
                    conn.totalWriteSize = req.request.getBodyFile().length();
                } else if (req.request.getTotalContentLength() > 0) {
                    conn.totalWriteSize = req.request.getTotalContentLength();
                } else {
                    conn.totalWriteSize = 0; // Unknown
                }
                conn.totalBytesWritten = 0;
            }

            // Encode request (headers and optional body bytes)
            byte[] requestData = req.request.encode();

            // The whole encoded request is wrapped into sslNetBuffer in one go, producing as many
            // TLS records as the engine needs.
            if (conn.secure) {
                // Wrap through SSL
                ByteBuffer plainBuffer = ByteBuffer.wrap(requestData);
                conn.sslNetBuffer.clear();

                while (plainBuffer.hasRemaining()) {
                    SSLEngineResult result = conn.sslEngine.wrap(plainBuffer, conn.sslNetBuffer);
                    // On overflow the bytes produced so far move into a doubled buffer, and wrap
                    // is called again on the remaining plaintext.
                    if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                        ByteBuffer newBuffer = ByteBuffer.allocate(conn.sslNetBuffer.capacity() * 2);
                        conn.sslNetBuffer.flip();
                        newBuffer.put(conn.sslNetBuffer);
                        conn.sslNetBuffer = newBuffer;
                    }
                }

                conn.sslNetBuffer.flip();
                // Copied out because the next wrap clears sslNetBuffer.
                conn.pendingWriteData = new byte[conn.sslNetBuffer.remaining()];
                conn.sslNetBuffer.get(conn.pendingWriteData);
                conn.pendingWriteOffset = 0;
            } else {
                conn.pendingWriteData = requestData;
                conn.pendingWriteOffset = 0;
            }

            // Set total write size for progress tracking (if not streaming, use known size)
            if (conn.bodyStream == null) {
                // Without a stream the whole request counts as the write size, but progress is
                // still drawn only for streams, because handleWrite checks bodyStream.
                conn.totalWriteSize = conn.pendingWriteData.length;
            }
            conn.lastProgressTime = 0;
            // A percent of -1 makes the first progress check draw, whatever the time.
            conn.lastProgressPercent = -1;

            // Register for write
            conn.key.interestOps(SelectionKey.OP_WRITE);
        }

        private void handleWrite(NioConnection conn, InFlightRequest req) throws Exception {
            // Writable events that arrive during a TLS handshake belong to doHandshake.
            if (conn.secure && !conn.handshakeComplete) {
                // Continue handshake
                doHandshake(conn, req);
                return;
            }

            // If no data pending, check if we have a body stream to write
            if (conn.pendingWriteData == null) {
                // HTTP/2 body data goes out as one DATA frame each time the pending bytes run
                // empty, limited by the send window; an empty frame array means nothing can be
                // sent now.
                if (conn.http2Handler != null) {
                    byte[] frames = nextHttp2Data(conn);
                    conn.pendingWriteData = frames.length > 0 ? wrapSsl(conn, frames) : null;
                } else if (conn.bodyStream != null && !conn.bodyComplete) {
                    // Read next chunk from body stream
                    prepareNextBodyChunk(conn);
                }

                // If still no data, something went wrong or we're waiting
                if (conn.pendingWriteData == null) {
                    // Ends the progress line when an upload has finished; for non-streaming writes
                    // the newline is printed further down instead.
                    if (req.request.isProgress() && conn.totalWriteSize > 0 && conn.bodyComplete) {
                        System.err.println(); // New line after progress
                    }
                    // Read interest replaces write interest, so an idle writable socket stops
                    // producing events.
                    conn.key.interestOps(SelectionKey.OP_READ);
                    return;
                }
            }

            // Write current pending data
            int remaining = conn.pendingWriteData.length - conn.pendingWriteOffset;
            // Example: with 200000 pending bytes at offset 0, 65536 are copied into the buffer; if
            // the socket accepts 40000, the offset becomes 40000 and the next writable event
            // continues from there.
            conn.writeBuffer.clear();
            conn.writeBuffer.put(conn.pendingWriteData, conn.pendingWriteOffset,
                Math.min(remaining, conn.writeBuffer.capacity()));
            conn.writeBuffer.flip();

            int written = conn.channel.write(conn.writeBuffer);
            conn.pendingWriteOffset += written;

            // Update progress
            if (req.request.isProgress() && conn.totalWriteSize > 0 && conn.bodyStream != null) {
                // Uses plaintext bytes read so far: 5 MB of 20 MB gives 25 percent, and a 30-wide
                // bar then has 7 equals signs followed by the arrow, since 25 * 30 / 100 rounds
                // down to 7.
                int percent = (int) (conn.totalBytesWritten * 100 / conn.totalWriteSize);
                long now = System.currentTimeMillis();
                // Redraws when the percentage changes or when more than 500 ms have passed since
                // the last draw.
                if (percent != conn.lastProgressPercent || (now - conn.lastProgressTime) > 500) {
                    // Print progress bar
                    int barWidth = 30;
                    int filled = percent * barWidth / 100;
                    StringBuilder bar = new StringBuilder();
                    bar.append("\r[");
                    for (int i = 0; i < barWidth; i++) {
                        // At 100 percent, filled equals 30, so no arrow is drawn.
                        bar.append(i < filled ? "=" : (i == filled ? ">" : " "));
                    }
                    bar.append(String.format("] %3d%% (%s / %s)",
                        percent,
                        formatBytes(conn.totalBytesWritten),
                        formatBytes(conn.totalWriteSize)));
                    System.err.print(bar);
                    conn.lastProgressPercent = percent;
                    conn.lastProgressTime = now;
                }
            }

            if (conn.pendingWriteOffset >= conn.pendingWriteData.length) {
                // Finished writing current chunk
                conn.pendingWriteData = null;
                // While a stream remains, the interest stays on write, so the next writable event
                // pulls another chunk; without a stream the request is fully sent and read
                // interest takes over.
                conn.pendingWriteOffset = 0;

                // If streaming, don't switch to read mode yet - keep checking for more body data
                if (conn.bodyStream == null) {
                    // Done writing, switch to read
                    if (req.request.isProgress() && conn.totalWriteSize > 0) {
                        System.err.println(); // New line after progress
                    }
                    conn.key.interestOps(SelectionKey.OP_READ);
                }
                // If streaming, stay in OP_WRITE mode - handleWrite will be called again
                // when selector detects channel is still writable
            }
            // If channel not fully writable, stay registered for OP_WRITE
        }

        /**
         * Prefetch next chunk from body stream and encode for transmission.
         * Used for streaming uploads.
         */
        private void prepareNextBodyChunk(NioConnection conn) throws IOException {
            // Each call reads once into streamBuffer, so it takes at most 65536 bytes and possibly
            // fewer.
            int bytesRead = conn.bodyStream.read(conn.streamBuffer);

            // A result of -1 or 0 ends the body here; the stream is closed and released.
            if (bytesRead <= 0) {
                // End of stream
                try {
                    conn.bodyStream.close();
                } catch (Exception e) {
                    // ignore
                }
                conn.bodyStream = null;
                // bodyComplete lets handleWrite finish the progress line once the terminator, if
                // any, has been written.
                conn.bodyComplete = true;

                // Send terminating chunk for chunked encoding
                if (conn.useChunkedEncoding) {
                    // The zero-size chunk followed by an empty trailer ends a chunked body.
                    String terminator = "0\r\n\r\n";
                    byte[] plainData = terminator.getBytes(StandardCharsets.US_ASCII);
                    if (conn.secure) {
                        conn.pendingWriteData = wrapSsl(conn, plainData);
                    } else {
                        conn.pendingWriteData = plainData;
                    }
                    conn.pendingWriteOffset = 0;
                } else {
                    // Content-Length: no terminator needed
                    conn.pendingWriteData = null;
                }
                return;
            }

            // Update progress (counting plaintext bytes)
            conn.totalBytesWritten += bytesRead;

            // Encode data
            byte[] chunkData;
            if (conn.useChunkedEncoding) {
                // Chunked transfer encoding: <size in hex>\r\n<data>\r\n
                String sizeHex = Integer.toHexString(bytesRead) + "\r\n";
                byte[] sizeBytes = sizeHex.getBytes(StandardCharsets.US_ASCII);
                byte[] crlf = "\r\n".getBytes(StandardCharsets.US_ASCII);

                // Example: 65536 bytes read give the header 10000 plus CRLF, so the piece is 7 +
                // 65536 + 2 = 65545 bytes long; 300 bytes give the header 12c.
                chunkData = new byte[sizeBytes.length + bytesRead + crlf.length];
                System.arraycopy(sizeBytes, 0, chunkData, 0, sizeBytes.length);
                System.arraycopy(conn.streamBuffer, 0, chunkData, sizeBytes.length, bytesRead);
                System.arraycopy(crlf, 0, chunkData, sizeBytes.length + bytesRead, crlf.length);
            } else {
                // Raw data for Content-Length encoding
                chunkData = new byte[bytesRead];
                System.arraycopy(conn.streamBuffer, 0, chunkData, 0, bytesRead);
            }

            // Wrap through SSL if needed
            if (conn.secure) {
                // Each chunk is wrapped on its own, so TLS records follow chunk boundaries.
                conn.pendingWriteData = wrapSsl(conn, chunkData);
            } else {
                conn.pendingWriteData = chunkData;
            }
            conn.pendingWriteOffset = 0;
        }

        /**
         * Send a request on an HTTP/2 connection: the connection preface first, then HEADERS; a body goes
         * out as DATA frames as the flow-control windows allow (see nextHttp2Data).
         */
        private void sendHttp2Request(NioConnection conn, InFlightRequest req) throws Exception {
            Http2ClientHandler handler = conn.http2Handler;
            // The listener fires when the stream's response is complete and chooses between
            // following a redirect and completing; its exceptions fail the request instead of
            // escaping into the handler.
            handler.setStreamCompleteListener((stream, response) -> {
                String location = response.getHeaders().get("location");
                try {
                    // status / 100 == 3 covers every 3xx code, for example 307 / 100 = 3, and a
                    // location header is still required.
                    if (location != null && response.getStatus() / 100 == 3 && req.request.isFollowRedirects()
                            && req.redirectCount < req.request.getMaxRedirects()) {
                        handleRedirect(conn, req, response, location);
                    } else {
                        completeRequest(conn, req, response);
                    }
                } catch (Exception e) {
                    completeWithError(req, e);
                }
            });
            // The trace shows headers built by the handler for display, separate from the frames
            // actually sent.
            req.request.printTrace("HTTP/2", handler.buildHttp2Headers(req.request, false, 0));

            // The connection preface goes in front only while the handler is in state INIT, which
            // is the case before its first request.
            byte[] preface = handler.getState() == Http2ClientHandler.State.INIT
                ? handler.getConnectionPreface() : new byte[0];
            int streamId = handler.createStream(req.future, req.request, req.redirectCount);
            byte[] body = req.request.getBody();
            boolean hasBytes = body != null && body.length > 0;
            // A byte-array body is turned into a stream, so nextHttp2Data sends both kinds of body
            // the same way.
            conn.bodyStream = hasBytes ? new ByteArrayInputStream(body) : req.request.getBodyStream();
            conn.http2StreamId = streamId;
            // Without a body the request frames are built whole; with one, only headers go now,
            // declaring the byte array's length or the request's total content length, and DATA
            // frames follow as the window allows.
            byte[] frames = conn.bodyStream == null ? handler.buildRequestFrames(streamId)
                : handler.buildHeadersOnlyFrames(streamId, hasBytes ? body.length : req.request.getTotalContentLength());
            writeHttp2(conn, preface, frames);
        }

        /** Queue bytes for an HTTP/2 connection, wrapped through TLS, and wait for the channel to take them. */
        private void writeHttp2(NioConnection conn, byte[] first, byte[] second) {
            // Concatenation example: a 3-byte first and a 5-byte second give 8 bytes, with second
            // starting at offset 3; either part may be empty.
            byte[] out = Arrays.copyOf(first, first.length + second.length);
            System.arraycopy(second, 0, out, first.length, second.length);
            // Wrapping is unconditional because HTTP/2 exists here only on TLS connections; the
            // result replaces whatever was pending.
            conn.pendingWriteData = wrapSsl(conn, out);
            conn.pendingWriteOffset = 0;
            conn.key.interestOps(SelectionKey.OP_WRITE);
        }

        /**
         * The next DATA frame of an HTTP/2 request body, as much as the send window allows;
         * empty when the body is sent or the window is closed.
         */
        private byte[] nextHttp2Data(NioConnection conn) throws IOException {
            // A frame holds at most the smaller of the stream's available send window and the
            // default maximum frame size.
            int window = Math.min(conn.http2Handler.getAvailableSendWindow(conn.http2StreamId), Http2Settings.DEFAULT_MAX_FRAME_SIZE);
            if (conn.bodyStream == null || window <= 0) {
                return new byte[0];
            }
            // readNBytes blocks on the stream until it has window bytes or reaches the end; a
            // shorter result marks the last frame.
            byte[] chunk = conn.bodyStream.readNBytes(window);
            boolean end = chunk.length < window;
            // If the body length is an exact multiple of the window, the final call reads 0 bytes
            // and produces an empty DATA frame carrying the end flag.
            if (end) {
                conn.bodyStream.close();
                conn.bodyStream = null;
            }
            return conn.http2Handler.buildDataFrame(conn.http2StreamId, chunk, end);
        }

        /**
         * Wrap plaintext data through SSL engine.
         */
        private byte[] wrapSsl(NioConnection conn, byte[] plainData) {
            try {
                ByteBuffer plainBuffer = ByteBuffer.wrap(plainData);
                // sslNetBuffer is reused across calls, so the wrapped bytes are copied into a new
                // array before the next wrap clears it.
                conn.sslNetBuffer.clear();

                while (plainBuffer.hasRemaining()) {
                    SSLEngineResult result = conn.sslEngine.wrap(plainBuffer, conn.sslNetBuffer);
                    if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                        ByteBuffer newBuffer = ByteBuffer.allocate(conn.sslNetBuffer.capacity() * 2);
                        conn.sslNetBuffer.flip();
                        newBuffer.put(conn.sslNetBuffer);
                        conn.sslNetBuffer = newBuffer;
                    }
                }

                conn.sslNetBuffer.flip();
                byte[] wrapped = new byte[conn.sslNetBuffer.remaining()];
                conn.sslNetBuffer.get(wrapped);
                return wrapped;
            } catch (Exception e) {
                // Unchecked, so callers need not declare it; the select loop's catch turns it into
                // a failed request.
                throw new RuntimeException("SSL wrap failed", e);
            }
        }

        /**
         * Format bytes in human-readable form.
         */
        private String formatBytes(long bytes) {
            // Examples: 900 gives 900 B, 1536 gives 1.5 KB and 5242880 gives 5.0 MB; String.format
            // uses the default locale, so the decimal mark may differ.
            if (bytes < 1024) return bytes + " B";
            if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
            return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
        }

        private void handleRead(NioConnection conn, InFlightRequest req) throws Exception {
            // Readable events that arrive during a TLS handshake belong to doHandshake.
            if (conn.secure && !conn.handshakeComplete) {
                doHandshake(conn, req);
                return;
            }

            // Only clear for non-SSL; SSL compacts after unwrap
            if (!conn.secure) {
                // Plain connections start every read at offset 0, because each read hands all of
                // its bytes to the parser.
                conn.readBuffer.clear();
            }

            int read = conn.channel.read(conn.readBuffer);
            // -1 is end of stream from the peer; endOfConnection decides whether that completes a
            // body read until close or fails the request.
            if (read < 0) {
                endOfConnection(conn, "Connection closed by server");
                return;
            }
            // A TLS connection with leftover bytes still goes on to unwrap them after a zero-byte
            // read.
            if (read == 0 && conn.readBuffer.position() == 0) {
                return; // No data yet
            }

            conn.readBuffer.flip();

            byte[] data;
            if (conn.secure) {
                // Unwrap SSL - use loop to handle potentially more data
                conn.sslAppBuffer.clear();
                boolean needMoreData = false;
                boolean sslClosed = false;

                // Unwrap repeats while network bytes remain, so several TLS records from one read
                // are all decrypted into sslAppBuffer before parsing.
                while (conn.readBuffer.hasRemaining()) {
                    SSLEngineResult result = conn.sslEngine.unwrap(conn.readBuffer, conn.sslAppBuffer);

                    if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                        // Expand buffer
                        ByteBuffer newBuffer = ByteBuffer.allocate(conn.sslAppBuffer.capacity() * 2);
                        conn.sslAppBuffer.flip();
                        newBuffer.put(conn.sslAppBuffer);
                        conn.sslAppBuffer = newBuffer;
                        continue;
                    }

                    if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                        // Need more network data
                        needMoreData = true;
                        break;
                    }

                    if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
                        sslClosed = true; // close_notify: what came before it is parsed first
                        break;
                    }
                }

                conn.readBuffer.compact(); // Keep any remaining data for next read
                conn.sslAppBuffer.flip();
                data = new byte[conn.sslAppBuffer.remaining()];
                conn.sslAppBuffer.get(data);

                // If we need more data and got nothing, return early
                if (data.length == 0 && needMoreData) {
                    // A partial record alone yields nothing, and its bytes wait in readBuffer for
                    // the next read.
                    return;
                }
                if (sslClosed) {
                    if (data.length > 0) {
                        parseData(conn, req, data);
                    }
                    // The close_notify ends the connection as a TCP close does; a pooled one is closed
                    if (inFlight.get(conn.id) == req) {
                        // The request is still in flight, so the close_notify ends or fails it
                        // just as a TCP close would.
                        endOfConnection(conn, "SSL connection closed");
                    } else if (conn.channel.isOpen()) {
                        // parseData already finished the request; if it pooled the connection,
                        // closing the connection here makes startRequest later discard the closed
                        // channel when it finds it in the idle deque.
                        closeConnection(conn);
                    }
                    return;
                }
            } else {
                data = new byte[conn.readBuffer.remaining()];
                conn.readBuffer.get(data);
                conn.readBuffer.clear();
            }

            // Skip if no data to parse
            if (data.length == 0) {
                return;
            }
            // Plain bytes and decrypted application data share this one parse path.
            parseData(conn, req, data);
        }

        /** The end of the connection: the end of a body read until close, else an error. */
        private void endOfConnection(NioConnection conn, String message) throws Exception {
            // A body delimited by the close has no other end marker, so end of stream completes
            // it.
            if (conn.http1Handler.getParser().isCloseDelimited()) {
                // Looked up before closeConnection, which removes the inFlight entry.
                InFlightRequest req = inFlight.get(conn.id);
                // Captured before closing, because closeConnection marks a streaming body complete
                // by itself.
                boolean buffered = !conn.http1Handler.isStreamingBody();
                closeConnection(conn);
                if (buffered) {
                    // A buffered body is whole now: the response completes the request
                    conn.http1Handler.markStreamComplete();
                    // Unless a redirect follows, completeRequest then sees the closed channel and
                    // closes the connection instead of pooling it.
                    handleResponseComplete(conn, req);
                }
                return;
            }
            // Any other end of stream fails the request through the caller's catch.
            throw new IOException(message);
        }

        private void parseData(NioConnection conn, InFlightRequest req, byte[] data) throws Exception {
            if (conn.http2Handler != null) {
                // HTTP/2: frames in, answers (SETTINGS ACK, WINDOW_UPDATE...) and further body DATA out
                byte[] answer = conn.http2Handler.processData(data);
                byte[] frames = nextHttp2Data(conn);
                // Queued only while the channel is open and no earlier bytes are waiting, because
                // writeHttp2 replaces pendingWriteData.
                if (conn.channel.isOpen() && answer.length + frames.length > 0 && conn.pendingWriteData == null) {
                    writeHttp2(conn, answer, frames);
                }
                return;
            }

            // Check if we're streaming body
            if (conn.http1Handler.isStreamingBody()) {
                // Streaming mode: feed body data directly to queue
                Http1ClientHandler.ParseResult result = conn.http1Handler.feedBodyData(data, 0, data.length);

                // Streaming connections are never pooled: the end of the body closes them, which
                // also marks the stream complete.
                if (result == Http1ClientHandler.ParseResult.RESPONSE_COMPLETE) {
                    closeConnection(conn);
                } else if (result == Http1ClientHandler.ParseResult.ERROR) {
                    throw new Exception("Stream parse error: " + conn.http1Handler.getErrorMessage());
                }
                return;
            }

            // Normal HTTP/1.1 parsing
            Http1ClientHandler.ParseResult result = conn.http1Handler.parse(data, 0, data.length);

            // Any other result means more bytes are needed, and the connection stays registered
            // for reading.
            if (result == Http1ClientHandler.ParseResult.HEADERS_COMPLETE) {
                // Headers parsed - may have more data to collect
                handleHeadersComplete(conn, req);
            } else if (result == Http1ClientHandler.ParseResult.RESPONSE_COMPLETE) {
                // Full response parsed
                handleResponseComplete(conn, req);
            } else if (result == Http1ClientHandler.ParseResult.ERROR) {
                throw new Exception("Response parse error: " + conn.http1Handler.getErrorMessage());
            }
        }

        private void handleHeadersComplete(NioConnection conn, InFlightRequest req) throws Exception {
            Http1ClientHandler handler = conn.http1Handler;
            // The response is built from the headers alone and handed to the caller now, while
            // body bytes keep arriving through feedBodyData on later reads.
            Http1ClientHandler.ResponseResult responseResult = handler.buildStreamingResponse(req.request.getOpts());
            HttpClientResponse response = responseResult.getResponse();

            // Redirects are not followed for streaming responses

            // Trace response if enabled
            if (req.request.isTrace()) {
                long elapsedMs = System.currentTimeMillis() - req.startTime;
                response.printTrace(req.request.isTraceDetail(), req.request.getTraceRequestId(), elapsedMs, req.request.getTraceLimit());
            }

            // Complete the future - user can now read from stream
            req.future.complete(response);
        }

        private void handleResponseComplete(NioConnection conn, InFlightRequest req) throws Exception {
            Http1ClientHandler handler = conn.http1Handler;

            // Build normal (non-streaming) response
            Http1ClientHandler.ResponseResult responseResult = handler.buildResponse(req.request.getOpts());
            HttpClientResponse response = responseResult.getResponse();

            // Check if this is a redirect that should be followed
            if (responseResult.isRedirect() && req.request.isFollowRedirects() &&
                req.redirectCount < req.request.getMaxRedirects()) {
                // Example: with a maximum of 2, redirects seen at counts 0 and 1 are followed, and
                // a third 3xx response is returned to the caller unchanged.
                String location = responseResult.getRedirectLocation();
                if (location != null) {
                    handleRedirect(conn, req, response, location);
                    return;
                }
            }

            completeRequest(conn, req, response);
        }

        private void handleRedirect(NioConnection conn, InFlightRequest req,
                                     HttpClientResponse response, String location) throws Exception {
            // Close current connection
            closeConnection(conn);

            // Increment redirect count
            req.redirectCount++;

            // Parse new URL
            String newUrl;
            // Absolute locations are used as given, a path starting with a slash keeps the scheme,
            // host and port, and other relative forms fail the request.
            if (location.startsWith("http://") || location.startsWith("https://")) {
                // Absolute URL
                newUrl = location;
            } else if (location.startsWith("/")) {
                // Relative URL - same host
                String scheme = req.request.isSecure() ? "https://" : "http://";
                String host = req.request.getHost();
                int port = req.request.getPort();
                String portStr = (req.request.isSecure() && port == 443) || (!req.request.isSecure() && port == 80)
                    ? "" : ":" + port;
                newUrl = scheme + host + portStr + location;
            } else {
                throw new Exception("Relative redirect not supported: " + location);
            }

            // Update the request URL and retry
            req.request.url(newUrl);
            req.connection = null; // Reset connection since host may have changed
            // Re-queued on this worker, so the next loop pass starts it through startRequest with
            // the new URL; the future stays open until the final response.
            pendingRequests.offer(req); // Re-queue the request
            selector.wakeup();
        }

        private void completeRequest(NioConnection conn, InFlightRequest req, HttpClientResponse response) {
            // Trace response if enabled
            if (req.request.isTrace()) {
                long elapsedMs = System.currentTimeMillis() - req.startTime;
                response.printTrace(req.request.isTraceDetail(), req.request.getTraceRequestId(), elapsedMs, req.request.getTraceLimit());
            }

            // Return connection to pool if keep-alive and not streaming
            Http1ClientHandler handler = conn.http1Handler;
            // A streaming body keeps the connection busy, so only keep-alive responses with
            // buffered bodies return it to the pool.
            boolean keepAlive = handler.isKeepAlive() && !handler.isStreamingBody();

            if (keepAlive && conn.channel.isOpen()) {
                // Remove from in-flight but return to idle pool
                connections.remove(conn.id);
                inFlight.remove(conn.id);
                // Interest 0 keeps the key registered but silent until sendRequest sets OP_WRITE
                // on reuse.
                conn.key.interestOps(0); // Unregister interests

                // Keyed with this request's insecure flag, so startRequest finds the connection
                // only for requests with the same trust setting.
                String key = poolKey(conn.host, conn.port, conn.secure, req.request.isInsecure());
                idlePool.computeIfAbsent(key, k -> new ArrayDeque<>()).addLast(conn);
            } else {
                // Close connection
                closeConnection(conn);
            }

            // Dependent actions attached before this point run on the worker thread, so slow
            // callbacks delay every connection of this worker.
            req.future.complete(response);
        }

        private void completeWithError(InFlightRequest req, Exception e) {
            NioConnection conn = req.connection;
            if (conn != null) {
                // Mark streaming as error if in streaming mode
                if (conn.http1Handler.isStreamingBody()) {
                    // A consumer of the streaming body sees the failure as an IOException carrying
                    // the same message.
                    conn.http1Handler.markStreamError(new java.io.IOException(e.getMessage()));
                }
                closeConnection(conn);
            }

            // Errors are delivered as a normal completion with a response holding the exception,
            // unless a timeout, the headers of a streaming response or an earlier result already
            // completed the future.
            if (!req.future.isDone()) {
                HttpClientResponse response = new HttpClientResponse(e, req.request.getOpts());
                req.future.complete(response);
            }
        }

        private void closeConnection(NioConnection conn) {
            if (conn != null) {
                // Removal from both maps first makes the select loop skip any later events for
                // this connection.
                connections.remove(conn.id);
                inFlight.remove(conn.id);
                // Mark stream complete if in streaming mode
                if (conn.http1Handler.isStreamingBody()) {
                    conn.http1Handler.markStreamComplete();
                }
                if (conn.channel != null && conn.channel.isOpen()) {
                    // Decremented only for an open channel, which pairs with the increment in
                    // startRequest.
                    pool.decrementActive();
                }
                conn.close();
            }
        }

        private void cleanup() {
            // Complete pending requests with error
            InFlightRequest req;
            // Queued and in-flight requests fail exceptionally here, unlike the response-carrying
            // completion in completeWithError.
            while ((req = pendingRequests.poll()) != null) {
                req.future.completeExceptionally(new Exception("Worker shutting down"));
            }

            for (InFlightRequest r : inFlight.values()) {
                r.future.completeExceptionally(new Exception("Worker shutting down"));
            }
            inFlight.clear();

            for (NioConnection conn : connections.values()) {
                conn.close();
            }
            connections.clear();

            // Close all idle pooled connections
            for (ArrayDeque<NioConnection> queue : idlePool.values()) {
                for (NioConnection conn : queue) {
                    conn.close();
                }
            }
            idlePool.clear();

            try {
                // Closing the selector last deregisters whatever keys remain.
                selector.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * NIO Client Options.
     */
    public static class HttpClientOptions {
        /**
         * Defaults used unless a fluent setter changes them; each setter returns this for
         * chaining.
         */
        private int workers = DEFAULT_WORKERS;
        private int maxConnectionsPerHost = 20;
        private int maxTotalConnections = 200;
        private long idleTimeout = 60000;
        private long connectionTimeout = 30000;

        public int getWorkers() { return workers; }
        /**
         * Must be positive: the constructor sizes its arrays with it, and request takes the worker
         * index modulo it.
         */
        public HttpClientOptions workers(int workers) { this.workers = workers; return this; }

        public int getMaxConnectionsPerHost() { return maxConnectionsPerHost; }
        public HttpClientOptions maxConnectionsPerHost(int max) { this.maxConnectionsPerHost = max; return this; }

        public int getMaxTotalConnections() { return maxTotalConnections; }
        public HttpClientOptions maxTotalConnections(int max) { this.maxTotalConnections = max; return this; }

        public long getIdleTimeout() { return idleTimeout; }
        public HttpClientOptions idleTimeout(long timeout) { this.idleTimeout = timeout; return this; }

        public long getConnectionTimeout() { return connectionTimeout; }
        public HttpClientOptions connectionTimeout(long timeout) { this.connectionTimeout = timeout; return this; }
    }

    /**
     * Demo.
     */
    public static void main(String[] args) throws Exception {
        System.out.println("Testing NIO HTTP Client...");

        // try-with-resources calls close, which stops the workers when the demo ends.
        try (HttpClientNio client = new HttpClientNio()) {
            // Test HTTP GET
            System.out.println("\n=== HTTP GET ===");
            // Each call blocks for up to 10 seconds; a TimeoutException or an execution failure
            // ends the demo with that exception.
            HttpClientResponse resp = client.get("http://httpbin.org/get").get(10, TimeUnit.SECONDS);
            System.out.println("Status: " + resp.getStatus());
            System.out.println("Body length: " + (resp.getBody() != null ? resp.getBody().length : 0));

            // Test HTTPS GET
            System.out.println("\n=== HTTPS GET ===");
            resp = client.get("https://httpbin.org/get").get(10, TimeUnit.SECONDS);
            System.out.println("Status: " + resp.getStatus());
            System.out.println("Body length: " + (resp.getBody() != null ? resp.getBody().length : 0));

            // Test redirect
            System.out.println("\n=== Redirect ===");
            resp = client.get("http://httpbin.org/redirect/2").get(10, TimeUnit.SECONDS);
            System.out.println("Status: " + resp.getStatus());

            System.out.println("\nAll tests passed!");
        }
    }
}
