/*
 * Accepts TLS connections on one acceptor thread and hands each accepted channel, in turn, to one
 * of a fixed set of worker threads, each with its own selector. A worker registers the channel,
 * drives the TLS handshake through an SslHandler, then decrypts application bytes and routes them
 * to an HTTP/2 handler when ALPN chose "h2", or to an HTTP/1 parser otherwise. Responses are
 * encrypted into the connection's pendingWrite buffer and flushed whenever the selector reports
 * the socket writable; a streamed body is read one 16 KiB piece per finished write. In streaming
 * mode, HTTP/1 handlers run on a separate pool once headers arrive, and each worker polls their
 * futures on every loop pass. The constructor binds the port, run() starts the workers and then
 * blocks accepting, and stop() and close() shut everything down.
 */
package zeph.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import javax.net.ssl.SSLException;

import zeph.http2.Http2FrameReader;
import zeph.http2.Http2ServerHandler;
import zeph.logging.Logger;
import zeph.ssl.DirectBufferPool;
import zeph.ssl.SslConfig;
import zeph.ssl.SslHandler;

public class HttpsServerNio implements HttpServer {
    private static final Logger log = new Logger(HttpsServerNio.class);

    private final String host;
    private final int port;
    private final int workerCount;
    private final Function<HttpRequest, HttpResponse> handler;
    private final SslConfig sslConfig;
    /**
     * Shared by the acceptor and every worker loop; it starts true, so the loops run as soon as
     * run() is called, and stop() clears it.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);
    private final NioWorker[] workers;
    /**
     * Round-robin counter for choosing a worker; it keeps growing and may wrap past
     * Integer.MAX_VALUE, which the index calculation in run() handles.
     */
    private final AtomicInteger nextWorker = new AtomicInteger(0);
    private final AtomicLong connectionIdGenerator = new AtomicLong(0);
    private final boolean streamingMode;

    /**
     * Non-null only in streaming mode, where HTTP/1 handlers run off the worker threads once
     * request headers are parsed.
     */
    private final ExecutorService handlerExecutor;

    private ServerSocketChannel serverChannel;
    private Selector acceptorSelector;
    /**
     * Set by run() to the thread that calls it, so close() can join that thread.
     */
    private Thread acceptorThread;

    /**
     * Each readable event triggers a single read, so one event hands at most 64 KiB of encrypted
     * bytes to the TLS layer.
     */
    private static final int READ_BUFFER_SIZE = 64 * 1024;

    /**
     * Moves only forward: HANDSHAKING to CONNECTED when the handshake finishes, and to CLOSING
     * once a TLS close_notify has been queued for the final write.
     */
    private enum ConnectionState {
        HANDSHAKING,    // Performing TLS handshake
        CONNECTED,      // TLS tunnel established, ready for HTTP
        CLOSING         // Connection is closing
    }

    /**
     * Binds the port before returning, so a taken port surfaces here as an IOException; workers
     * are created with their selectors open but their threads are not started until run().
     */
    public HttpsServerNio(String host, int port, int workerCount, Function<HttpRequest, HttpResponse> handler,
            SslConfig sslConfig, boolean streamingMode) throws IOException {
        this.host = host;
        this.port = port;
        this.workerCount = workerCount;
        this.handler = handler;
        this.sslConfig = sslConfig;
        this.streamingMode = streamingMode;

        if (streamingMode) {
            // Pool size is the processor count but never below 4, so a small machine still runs
            // several blocking handlers at once.
            this.handlerExecutor = Executors.newFixedThreadPool(
                Math.max(4, Runtime.getRuntime().availableProcessors()),
                r -> {
                    Thread t = new Thread(r, "zeph-ssl-nio-handler");
                    t.setDaemon(true);
                    return t;
                });
        } else {
            this.handlerExecutor = null;
        }

        this.workers = new NioWorker[workerCount];
        for (int i = 0; i < workerCount; i++) {
            workers[i] = new NioWorker(i);
        }

        // The protocol family follows the resolved address, so an IPv6 host binds an INET6 channel
        // and an IPv4 host binds an INET one.
        InetAddress bindAddr = InetAddress.getByName(host);
        StandardProtocolFamily family = (bindAddr instanceof Inet6Address)
                ? StandardProtocolFamily.INET6
                : StandardProtocolFamily.INET;

        this.serverChannel = ServerSocketChannel.open(family);
        this.serverChannel.configureBlocking(false);
        this.serverChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
        try {
            // The 4096 backlog lets many connections queue in the kernel while the acceptor is
            // busy.
            this.serverChannel.bind(new InetSocketAddress(host, port), 4096);
        } catch (IOException e) {
            // Port in use, for one: release what was opened for this server
            this.serverChannel.close();
            for (NioWorker worker : workers) worker.close();
            if (handlerExecutor != null) handlerExecutor.shutdown();
            throw e;
        }

        this.acceptorSelector = Selector.open();
        // This selector watches only OP_ACCEPT; reads and writes live on the workers' selectors.
        this.serverChannel.register(acceptorSelector, SelectionKey.OP_ACCEPT);

        log.info("HTTPS Server (NIO) listening on " + host + ":" + port +
                " with " + workerCount + " workers" +
                (streamingMode ? " (streaming mode)" : ""));
    }

    @Override
    public void run() {
        // Workers start before the accept loop, so no connection is queued for a worker whose
        // thread is not yet running.
        for (NioWorker worker : workers) {
            worker.start();
        }

        // run() blocks the calling thread in the accept loop until stop() clears the running flag.
        acceptorThread = Thread.currentThread();
        log.info("HTTPS Server (NIO) started with " + workerCount + " workers");

        while (running.get()) {
            try {
                // The one-second timeout makes the loop recheck the running flag even if no wakeup
                // arrives.
                acceptorSelector.select(1000);
                Set<SelectionKey> selectedKeys = acceptorSelector.selectedKeys();
                Iterator<SelectionKey> iter = selectedKeys.iterator();

                while (iter.hasNext()) {
                    SelectionKey key = iter.next();
                    // Selected keys stay in the set until removed, so without this the same key
                    // would be handled again after the next select.
                    iter.remove();

                    if (key.isAcceptable()) {
                        // A non-blocking accept returns null when no connection is pending, hence
                        // the null check.
                        SocketChannel clientChannel = serverChannel.accept();
                        if (clientChannel != null) {
                            clientChannel.configureBlocking(false);
                            clientChannel.setOption(StandardSocketOptions.TCP_NODELAY, true);

                            long connId = connectionIdGenerator.incrementAndGet();
                            // Once the counter wraps, % returns a negative remainder; for example
                            // counter -7 with 4 workers gives -7 % 4 = -3, and Math.abs turns it
                            // into index 3.
                            int workerIdx = Math.abs(nextWorker.getAndIncrement() % workerCount);
                            // The channel is only queued here; registration happens on the
                            // worker's own thread, since the worker's selector may be blocked in
                            // select.
                            workers[workerIdx].addConnection(clientChannel, connId);
                        }
                    }
                }
            } catch (IOException e) {
                if (running.get()) {
                    log.error("HTTPS NIO Acceptor error: " + e.getMessage(), e);
                }
            }
        }
    }

    @Override
    public void stop() {
        running.set(false);
        acceptorSelector.wakeup();
        for (NioWorker worker : workers) {
            worker.stop();
        }
    }

    @Override
    public boolean isRunning() {
        return running.get();
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public void close() {
        // Order: stop the loops, drain the handler pool (waiting up to 5 seconds before forcing
        // it), join the acceptor and the workers, and only then close connections, selectors and
        // the listening channel.
        stop();

        if (handlerExecutor != null) {
            handlerExecutor.shutdown();
            try {
                if (!handlerExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                    handlerExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                handlerExecutor.shutdownNow();
            }
        }

        try {
            if (acceptorThread != null) {
                acceptorThread.join(2000);
            }
            for (NioWorker worker : workers) {
                // Interrupting before each 1-second join lets a worker blocked in a handler or
                // select return sooner.
                worker.thread.interrupt();
                worker.thread.join(1000);
            }
        } catch (InterruptedException e) {
        }

        for (NioWorker worker : workers) {
            worker.close();
        }

        try {
            serverChannel.close();
            acceptorSelector.close();
        } catch (IOException e) {
        }
    }

    /**
     * Owns one selector and one thread; except for enqueueing new channels and waking the
     * selector, all connection state is read and changed on that thread.
     */
    private class NioWorker implements Runnable {
        final int id;
        final Selector selector;
        final Thread thread;
        /**
         * Keyed by channel; the concurrent map lets close() iterate from another thread.
         */
        final ConcurrentHashMap<SocketChannel, NioConnection> connections = new ConcurrentHashMap<>();
        /**
         * Hand-off queue from the acceptor thread, drained by processPendingConnections on the
         * worker thread.
         */
        final ConcurrentLinkedQueue<NewConnection> pendingConnections = new ConcurrentLinkedQueue<>();
        /**
         * One direct read buffer shared by all connections of this worker, which works because
         * only this worker's thread calls handleRead and the bytes are copied out before the next
         * read.
         */
        final ByteBuffer readBuffer = ByteBuffer.allocateDirect(READ_BUFFER_SIZE);

        record NewConnection(SocketChannel channel, long id) {}

        NioWorker(int id) throws IOException {
            this.id = id;
            this.selector = Selector.open();
            this.thread = new Thread(this, "zeph-ssl-nio-worker-" + id);
        }

        void start() {
            thread.start();
        }

        /**
         * Called from the acceptor thread.
         */
        void addConnection(SocketChannel channel, long connId) {
            pendingConnections.offer(new NewConnection(channel, connId));
            // Wakes a select that could otherwise wait up to 100 ms before the new channel is
            // registered.
            selector.wakeup();
        }

        /**
         * Registers each queued channel for reads, creates an SslHandler from an ALPN-enabled
         * engine, starts the handshake, and attaches the new NioConnection to the key so selector
         * events can find it; any failure closes that channel and drops it.
         */
        private void processPendingConnections() {
            NewConnection nc;
            while ((nc = pendingConnections.poll()) != null) {
                try {
                    SelectionKey key = nc.channel.register(selector, SelectionKey.OP_READ);
                    SslHandler sslHandler = new SslHandler(sslConfig.createEngineWithAlpn());
                    sslHandler.beginHandshake();
                    NioConnection conn = new NioConnection(nc.channel, nc.id, key, sslHandler, handler, port, streamingMode);
                    // The attachment is what the select loop uses to map a ready key back to its
                    // connection.
                    key.attach(conn);
                    connections.put(nc.channel, conn);
                } catch (Exception e) {
                    try {
                        nc.channel.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        @Override
        public void run() {
            while (running.get()) {
                try {
                    boolean hasPendingWork = false;
                    // Looks for any connection whose encrypted output is not fully written, to
                    // pick a short select timeout.
                    for (NioConnection conn : connections.values()) {
                        if (conn.pendingWrite != null && conn.pendingWrite.hasRemaining()) {
                            hasPendingWork = true;
                            break;
                        }
                    }

                    // 1 ms while some output is unfinished, 100 ms otherwise; the timeout also
                    // bounds how long a finished streaming handler waits for
                    // checkCompletedStreamingHandlers if no wakeup comes.
                    selector.select(hasPendingWork ? 1 : 100);
                    // Runs after select returns, so channels queued during the wait get registered
                    // in the same pass.
                    processPendingConnections();

                    Set<SelectionKey> selectedKeys = selector.selectedKeys();
                    Iterator<SelectionKey> iter = selectedKeys.iterator();

                    while (iter.hasNext()) {
                        SelectionKey key = iter.next();
                        iter.remove();

                        // A key becomes invalid once its connection was closed, for example by an
                        // earlier event in this same pass.
                        if (!key.isValid()) {
                            continue;
                        }

                        NioConnection conn = (NioConnection) key.attachment();
                        if (conn == null) continue;

                        try {
                            if (key.isReadable()) {
                                handleRead(conn);
                            }
                            // handleRead may have closed the connection and cancelled the key, so
                            // validity is checked again before writing.
                            if (key.isValid() && key.isWritable()) {
                                handleWrite(conn);
                            }
                        } catch (IOException e) {
                            // An I/O failure on one connection closes only that connection; the
                            // loop continues with the others.
                            closeConnection(conn);
                        }
                    }

                    for (NioConnection conn : connections.values()) {
                        // Restores write interest for any connection that still has unsent bytes,
                        // whichever path filled its buffer, so the next select reports it
                        // writable.
                        if (conn.key.isValid() && conn.pendingWrite != null && conn.pendingWrite.hasRemaining()) {
                            int ops = conn.key.interestOps();
                            if ((ops & SelectionKey.OP_WRITE) == 0) {
                                conn.key.interestOps(ops | SelectionKey.OP_WRITE);
                            }
                        }
                    }

                    if (streamingMode) {
                        checkCompletedStreamingHandlers();
                    }
                } catch (IOException e) {
                    if (running.get()) {
                        log.error("HTTPS NIO Worker " + id + " error: " + e.getMessage(), e);
                    }
                }
            }
        }

        /**
         * Reads once into the shared buffer and copies the bytes out; end of stream (-1) closes
         * the connection, zero bytes does nothing, and the bytes go to the handshake or
         * application path by state.
         */
        private void handleRead(NioConnection conn) throws IOException, SSLException {
            readBuffer.clear();
            int bytesRead = conn.channel.read(readBuffer);

            if (bytesRead < 0) {
                closeConnection(conn);
                return;
            }

            if (bytesRead == 0) {
                return;
            }

            readBuffer.flip();
            // The copy is needed because readBuffer is reused for the next connection's read.
            byte[] data = new byte[bytesRead];
            readBuffer.get(data);

            // In CLOSING state incoming bytes are read and discarded.
            if (conn.state == ConnectionState.HANDSHAKING) {
                // Perform TLS handshake
                handleHandshakeRead(conn, data);
            } else if (conn.state == ConnectionState.CONNECTED) {
                // Decrypt and process HTTP
                handleApplicationRead(conn, data);
            }
        }

        /**
         * Feeds raw bytes to the TLS handshake; when it finishes, the connection switches to
         * CONNECTED, picks HTTP/2 or HTTP/1 from ALPN, and deals with any application bytes that
         * came in the same read, making sure handshake output is sent before any response.
         */
        private void handleHandshakeRead(NioConnection conn, byte[] data) throws IOException, SSLException {
            byte[] handshakeResponse = conn.sslHandler.processHandshake(data);

            if (conn.sslHandler.isHandshakeComplete()) {
                conn.state = ConnectionState.CONNECTED;

                String protocol = conn.sslHandler.getApplicationProtocol();
                // Only the ALPN value "h2" selects HTTP/2; any other value, including null, leaves
                // the connection on HTTP/1.
                if ("h2".equals(protocol)) {
                    conn.isHttp2 = true;
                    conn.http2Handler = new Http2ServerHandler(handler, port, true, streamingMode);
                    // Set completion callback to wake up selector when async handlers complete
                    conn.http2Handler.setHandlerCompletionCallback(() -> selector.wakeup());
                }

                // Check if remaining data after handshake needs processing
                byte[] remaining = conn.sslHandler.getRemainingData();
                if (remaining != null && remaining.length > 0) {
                    // Handshake bytes must reach the client before the reply to the early request,
                    // so the leftover data is held in pendingAppData and processed by handleWrite
                    // after the flush.
                    if (handshakeResponse != null && handshakeResponse.length > 0) {
                        // Send the handshake response first, process the remaining data after that write
                        conn.pendingWrite = ByteBuffer.wrap(handshakeResponse);
                        conn.pendingAppData = remaining;
                        conn.readAfterWrite = false;
                        // Interest is write-only here, so no new reads are taken before the
                        // handshake bytes are flushed.
                        conn.key.interestOps(SelectionKey.OP_WRITE);
                    } else {
                        // No handshake response to send, process now
                        handleApplicationRead(conn, remaining);
                    }
                } else if (handshakeResponse != null && handshakeResponse.length > 0) {
                    conn.pendingWrite = ByteBuffer.wrap(handshakeResponse);
                    // readAfterWrite true means that, after this flush, handleWrite returns to
                    // reading instead of treating the connection as finished.
                    conn.readAfterWrite = true;
                    conn.key.interestOps(SelectionKey.OP_WRITE);
                }
            } else if (handshakeResponse != null && handshakeResponse.length > 0) {
                // Send handshake response
                conn.pendingWrite = ByteBuffer.wrap(handshakeResponse);
                conn.readAfterWrite = true;
                conn.key.interestOps(SelectionKey.OP_WRITE);
            }
        }

        /**
         * Decrypts the bytes, queues any TLS output the engine needs to send, then passes the
         * plaintext to the HTTP/2 or HTTP/1 path; when no plaintext comes out it stops after
         * arming write interest if output is waiting.
         */
        private void handleApplicationRead(NioConnection conn, byte[] encryptedData) throws IOException, SSLException {
            // Decrypt the data
            byte[] decrypted = conn.sslHandler.decrypt(encryptedData);

            // Queue any TLS data the engine produced while unwrapping
            if (conn.sslHandler.hasPendingWrap()) {
                byte[] wrapData = conn.sslHandler.processPendingWrap();
                if (wrapData != null && wrapData.length > 0) {
                    if (conn.pendingWrite == null) {
                        conn.pendingWrite = ByteBuffer.wrap(wrapData);
                        conn.readAfterWrite = true;
                        conn.key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                    } else {
                        // Appends to unsent output: a buffer sized for both holds the old
                        // remaining bytes followed by the new ones, so with 100 bytes left and 50
                        // new the combined buffer has 150.
                        ByteBuffer combined = ByteBuffer.allocate(conn.pendingWrite.remaining() + wrapData.length);
                        combined.put(conn.pendingWrite);
                        combined.put(wrapData);
                        combined.flip();
                        conn.pendingWrite = combined;
                    }
                }
            }

            if (decrypted.length == 0) {
                if (conn.pendingWrite != null) {
                    conn.key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                }
                return;
            }

            if (conn.isHttp2) {
                handleHttp2Read(conn, decrypted);
            } else {
                handleHttp1Read(conn, decrypted);
            }
        }

        /**
         * Passes plaintext to the HTTP/2 handler and queues whatever frames it returns, encrypted,
         * behind any output already waiting.
         */
        private void handleHttp2Read(NioConnection conn, byte[] decrypted) throws IOException, SSLException {
            try {
                byte[] response = conn.http2Handler.processData(decrypted);
                if (response == null && conn.http2Handler.hasPendingStreaming()) {
                    response = conn.http2Handler.continueStreaming();  // a WINDOW_UPDATE may let more DATA go
                }

                if (response != null && response.length > 0) {
                    ByteBuffer encrypted = conn.sslHandler.encryptToDirectBuffer(response);
                    if (conn.pendingWrite == null) {
                        conn.pendingWrite = encrypted;
                    } else {
                        int totalSize = conn.pendingWrite.remaining() + encrypted.remaining();
                        // The combined buffer comes from the pool and both source buffers go back
                        // to it, so each queued byte is copied once and only the combined buffer
                        // stays held.
                        ByteBuffer combined = DirectBufferPool.acquire(totalSize);
                        combined.put(conn.pendingWrite);
                        combined.put(encrypted);
                        combined.flip();
                        DirectBufferPool.release(conn.pendingWrite);
                        DirectBufferPool.release(encrypted);
                        conn.pendingWrite = combined;
                    }
                    conn.key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                }
            } catch (Http2FrameReader.Http2Exception e) {
                // A protocol error from the HTTP/2 frame reader closes the whole connection.
                closeConnection(conn);
            }
        }

        /**
         * Drives the HTTP/1 parser: a complete request is handled right here on the worker thread;
         * in streaming mode, completed headers start the handler on the pool while the body keeps
         * arriving; a parse error without a running handler yields a 400 and a close.
         */
        private void handleHttp1Read(NioConnection conn, byte[] decrypted) throws IOException, SSLException {
            Http1Handler.ParseResult result = conn.http1Handler.parse(decrypted, 0, decrypted.length);

            if (result == Http1Handler.ParseResult.REQUEST_COMPLETE) {
                // The handler for this request is already running on the pool and the new body
                // bytes went to the parser above, so the request must not be handled a second
                // time.
                if (conn.streamingRequest && conn.handlerFuture != null) {
                    return;
                }

                HttpRequest request = conn.http1Handler.getRequest();
                request.setSecure(true);
                HttpResponse response = conn.http1Handler.handleRequest(request);

                // Keep-alive is decided by the parsed request; without it the connection closes
                // once this response is written.
                if (!conn.isKeepAlive()) {
                    conn.closeAfterWrite = true;
                }

                prepareResponse(conn, response);
                // The parser is reset after prepareResponse because prepareResponse still reads
                // the request's method.
                conn.http1Handler.reset();
            } else if (result == Http1Handler.ParseResult.HEADERS_COMPLETE) {
                HttpRequest request = conn.http1Handler.getRequest();
                request.setSecure(true);

                conn.streamingRequest = true;

                NioWorker worker = this;
                conn.handlerFuture = handlerExecutor.submit(() -> {
                    try {
                        HttpResponse resp = conn.http1Handler.handleRequest(request);
                        // Wakes the selector so checkCompletedStreamingHandlers picks up the
                        // finished future on the next pass.
                        worker.selector.wakeup();
                        return resp;
                    } catch (Exception e) {
                        worker.selector.wakeup();
                        // A handler exception becomes a 500 response instead of a failed future.
                        return HttpResponse.serverError();
                    }
                });

                conn.http1Handler.parse(new byte[]{}, 0, 0);
            } else if (result == Http1Handler.ParseResult.ERROR) {
                if (conn.handlerFuture != null) {
                    return;  // the handler reading this body gets the error and answers; then the connection closes
                }
                // Write-only interest and closeAfterWrite stop any further reading; the connection
                // closes after the 400 is sent.
                HttpResponse response = HttpResponse.badRequest();
                response.setHeader("Connection", "close");
                conn.pendingWrite = conn.sslHandler.encryptToDirectBuffer(response.encode());
                conn.closeAfterWrite = true;
                conn.readAfterWrite = false;
                conn.key.interestOps(SelectionKey.OP_WRITE);
            }
        }

        /**
         * For HEAD only the headers are sent, taken from the streaming form when the response has
         * a body stream; every other method goes through startStreamingResponse.
         */
        private void prepareResponse(NioConnection conn, HttpResponse response) throws SSLException {
            if (conn.http1Handler.getRequest().getMethod() == HttpMethod.HEAD) {
                // HEAD: the headers (Content-Length included), no body; the handler's own body stream is closed unread
                if (response.isStreaming() && !response.hasFileBody() && !response.hasBodyWriter()) {
                    try { response.getBodyStream().close(); } catch (IOException ignored) {}
                }
                conn.pendingWrite = conn.sslHandler.encryptToDirectBuffer(response.isStreaming() ? response.encodeStreamingHeaders() : response.encodeHeaders());
                conn.readAfterWrite = false;
                conn.key.interestOps(SelectionKey.OP_WRITE);
            } else {
                startStreamingResponse(conn, response);  // a body that is no stream goes out whole there
            }
        }

        /**
         * With no body stream the full encoded response is queued at once; otherwise the stream is
         * kept on the connection, the headers are sent first, and handleWrite pulls the body one
         * piece per finished write.
         */
        private void startStreamingResponse(NioConnection conn, HttpResponse response) throws SSLException {
            InputStream stream = response.getBodyStream();
            if (stream == null) {
                conn.pendingWrite = conn.sslHandler.encryptToDirectBuffer(response.encode());
                conn.readAfterWrite = false;
                conn.key.interestOps(SelectionKey.OP_WRITE);
                return;
            }

            conn.streamingBody = stream;
            // A negative content length means the size is unknown, so the body is sent with
            // chunked transfer encoding.
            conn.useChunkedEncoding = response.getContentLength() < 0;
            conn.streamingBuffer = new byte[16384];

            byte[] headers = response.encodeStreamingHeaders();
            conn.pendingWrite = conn.sslHandler.encryptToDirectBuffer(headers);
            conn.readAfterWrite = false;
            conn.key.interestOps(SelectionKey.OP_WRITE);
        }

        /**
         * Reads the next piece of the body, at most 16384 bytes, and queues it encrypted; returns
         * true when it queued something, false when there is nothing more to send.
         */
        private boolean continueStreamingResponse(NioConnection conn) throws SSLException {
            if (conn.streamingBody == null) {
                return false;
            }

            try {
                int n = conn.streamingBody.read(conn.streamingBuffer);
                // Read returns -1 at the end of the stream; 0 is treated the same way and ends the
                // body.
                if (n <= 0) {
                    byte[] finalChunk = null;
                    if (conn.useChunkedEncoding) {
                        // Chunked bodies end with a zero-length chunk; fixed-length bodies need
                        // nothing more once the stream is done.
                        finalChunk = "0\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
                    }
                    conn.streamingBody.close();
                    conn.streamingBody = null;
                    conn.streamingBuffer = null;

                    if (finalChunk != null) {
                        conn.pendingWrite = conn.sslHandler.encryptToDirectBuffer(finalChunk);
                        return true;
                    }
                    return false;
                }

                byte[] chunk;
                if (conn.useChunkedEncoding) {
                    // Chunk framing is the hex size, CRLF, the data and CRLF; for 300 bytes that
                    // is "12c\r\n" (5 bytes) plus 300 plus 2, giving 307 bytes.
                    String sizeHex = Integer.toHexString(n);
                    byte[] header = (sizeHex + "\r\n").getBytes(StandardCharsets.US_ASCII);
                    byte[] footer = "\r\n".getBytes(StandardCharsets.US_ASCII);
                    chunk = new byte[header.length + n + footer.length];
                    System.arraycopy(header, 0, chunk, 0, header.length);
                    System.arraycopy(conn.streamingBuffer, 0, chunk, header.length, n);
                    System.arraycopy(footer, 0, chunk, header.length + n, footer.length);
                } else {
                    chunk = new byte[n];
                    System.arraycopy(conn.streamingBuffer, 0, chunk, 0, n);
                }

                conn.pendingWrite = conn.sslHandler.encryptToDirectBuffer(chunk);
                return true;
            } catch (Exception e) {
                try {
                    conn.streamingBody.close();
                } catch (Exception ignored) {
                }
                conn.streamingBody = null;
                conn.streamingBuffer = null;
                conn.closeAfterWrite = true;  // no end of the body: the connection closes, so the response does not look complete
                return false;
            }
        }

        /**
         * Flushes pending output, then decides what comes next: the next body piece, more HTTP/2
         * output, data held back during the handshake, a TLS close, closing the connection, or
         * going back to reading, in that order.
         */
        private void handleWrite(NioConnection conn) throws IOException, SSLException {
            if (conn.pendingWrite == null) {
                // With nothing queued, an HTTP/2 connection may still have frames built up in its
                // handler, so those are turned into output first.
                if (conn.isHttp2 && conn.http2Handler != null && conn.http2Handler.hasAccumulatedData()) {
                    try {
                        byte[] response = conn.http2Handler.processData(new byte[0]);
                        if (response != null && response.length > 0) {
                            conn.pendingWrite = conn.sslHandler.encryptToDirectBuffer(response);
                        }
                    } catch (Exception e) {
                        closeConnection(conn);
                        return;
                    }
                }

                if (conn.pendingWrite == null) {
                    // With nothing to write, write interest is dropped; a writable socket is
                    // almost always ready and would otherwise wake the selector again and again.
                    conn.key.interestOps(SelectionKey.OP_READ);
                    return;
                }
            }

            // The write may be partial; leftover bytes stay in pendingWrite and the method
            // returns, to carry on at the next write readiness.
            conn.channel.write(conn.pendingWrite);

            if (!conn.pendingWrite.hasRemaining()) {
                DirectBufferPool.release(conn.pendingWrite);
                conn.pendingWrite = null;

                // Each completed write pulls exactly one more piece from the body stream, so no
                // more than one encrypted piece is buffered per connection.
                if (conn.streamingBody != null) {
                    if (continueStreamingResponse(conn)) {
                        if (conn.isHttp2) {
                            conn.key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                        }
                        return;
                    }
                    conn.streamingBody = null;
                    conn.streamingBuffer = null;
                }

                // After each flush, an HTTP/2 stream that is still sending gets its next chunk; a
                // handler that has closed and has nothing more ends the connection.
                if (conn.isHttp2 && conn.http2Handler != null && conn.http2Handler.hasPendingStreaming()) {
                    byte[] nextChunk = conn.http2Handler.continueStreaming();
                    if (nextChunk != null && nextChunk.length > 0) {
                        conn.pendingWrite = conn.sslHandler.encryptToDirectBuffer(nextChunk);
                        conn.key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                        return;
                    } else if (conn.http2Handler.isClosed()) {
                        closeConnection(conn);
                        return;
                    }
                }

                if (conn.isHttp2 && conn.http2Handler != null &&
                        (conn.http2Handler.hasPendingResponses() || conn.http2Handler.hasAccumulatedData())) {
                    try {
                        byte[] response = conn.http2Handler.processData(new byte[0]);
                        if (response != null && response.length > 0) {
                            conn.pendingWrite = conn.sslHandler.encryptToDirectBuffer(response);
                            conn.key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                            return;
                        }
                    } catch (Exception e) {
                        closeConnection(conn);
                        return;
                    }
                }

                // Check for pending app data that needs processing after handshake write
                if (conn.pendingAppData != null) {
                    byte[] appData = conn.pendingAppData;
                    conn.pendingAppData = null;
                    handleApplicationRead(conn, appData);
                    return;
                }

                // HTTP/2 connections return here, so the HTTP/1 keep-alive and close rules below
                // apply only to HTTP/1.
                if (conn.isHttp2) {
                    if (conn.http2Handler != null && conn.http2Handler.isClosed()) {
                        closeConnection(conn);
                    } else {
                        conn.key.interestOps(SelectionKey.OP_READ);
                    }
                    return;
                }

                // close_notify is queued as one last write and the state becomes CLOSING, so the
                // flush after it takes the CLOSING branch and closes the connection.
                if (conn.closeAfterWrite) {
                    // Send TLS close_notify before closing
                    try {
                        byte[] closeData = conn.sslHandler.close();
                        if (closeData != null && closeData.length > 0) {
                            conn.pendingWrite = ByteBuffer.wrap(closeData);
                            conn.closeAfterWrite = false;
                            conn.state = ConnectionState.CLOSING;
                            // Keep connection for final write
                        } else {
                            closeConnection(conn);
                        }
                    } catch (SSLException e) {
                        closeConnection(conn);
                    }
                } else if (conn.state == ConnectionState.CLOSING) {
                    closeConnection(conn);
                } else if (!conn.readAfterWrite && !conn.isKeepAlive()) {
                    closeConnection(conn);
                } else {
                    conn.key.interestOps(SelectionKey.OP_READ);
                    // Parsing an empty array lets the parser finish a pipelined request whose
                    // bytes arrived with an earlier read.
                    handleHttp1Read(conn, new byte[0]); // next pipelined request, if already read
                }
            }
        }

        /**
         * Runs on each streaming-mode loop pass: HTTP/2 connections collect finished handlers and
         * pending responses; HTTP/1 connections whose handler future is done get their response
         * queued.
         */
        private void checkCompletedStreamingHandlers() {
            for (NioConnection conn : connections.values()) {
                if (conn.isHttp2 && conn.http2Handler != null) {
                    if (conn.http2Handler.hasPendingStreamingHandlers()) {
                        conn.http2Handler.checkCompletedStreamingHandlers();
                    }

                    if (conn.http2Handler.hasPendingResponses() || conn.http2Handler.hasPendingStreamingHandlers()) {
                        // New HTTP/2 output is produced only when no unsent bytes remain, so
                        // pendingWrite is never replaced while it still holds data.
                        if (conn.pendingWrite == null || !conn.pendingWrite.hasRemaining()) {
                            try {
                                byte[] response = conn.http2Handler.processData(new byte[0]);
                                if (response != null && response.length > 0) {
                                    conn.pendingWrite = conn.sslHandler.encryptToDirectBuffer(response);
                                    conn.key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                                }
                            } catch (Exception e) {
                                closeConnection(conn);
                            }
                        }
                    }
                    continue;
                }

                // Skips HTTP/1 connections with no streaming request or a handler still running;
                // get() below therefore never blocks.
                if (!conn.streamingRequest || conn.handlerFuture == null || !conn.handlerFuture.isDone()) {
                    continue;
                }

                try {
                    HttpResponse response = conn.handlerFuture.get();
                    conn.handlerFuture = null;
                    conn.streamingRequest = false;

                    // Keep-alive is kept only if the request asked for it and the parser saw no
                    // error in the body that streamed in.
                    if (conn.isKeepAlive() && !conn.http1Handler.getParser().isError()) {
                        response.setHeader("Connection", "keep-alive");
                    } else {
                        response.setHeader("Connection", "close");
                        conn.closeAfterWrite = true;
                    }

                    prepareResponse(conn, response);
                    conn.http1Handler.reset();
                } catch (Exception e) {
                    // A failed handler is answered with a 500 and Connection: close, and the
                    // connection is marked to close after that write.
                    conn.handlerFuture = null;
                    conn.streamingRequest = false;
                    try {
                        HttpResponse response = HttpResponse.serverError();
                        response.setHeader("Connection", "close");
                        conn.pendingWrite = conn.sslHandler.encryptToDirectBuffer(response.encode());
                        conn.closeAfterWrite = true;
                        conn.readAfterWrite = false;
                        conn.key.interestOps(SelectionKey.OP_WRITE);
                    } catch (SSLException sslEx) {
                        closeConnection(conn);
                    }
                    conn.http1Handler.reset();
                }
            }
        }

        /**
         * Removing the connection from the map first keeps the pending-write scan and streaming
         * checks from visiting it again.
         */
        private void closeConnection(NioConnection conn) {
            connections.remove(conn.channel);
            conn.close();
        }

        /**
         * Does not close anything; it only wakes the selector so the loop can see the cleared
         * running flag.
         */
        void stop() {
            selector.wakeup();
        }

        /**
         * Closes every connection still in the map and then the selector; close() on the server
         * calls this after joining the worker thread.
         */
        void close() {
            for (NioConnection conn : connections.values()) {
                conn.close();
            }
            connections.clear();
            try {
                selector.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * All state for one client connection, read and changed on its worker's thread; only
     * handlerFuture's result is produced on the handler pool.
     */
    private class NioConnection {
        final SocketChannel channel;
        final long id;
        final SelectionKey key;
        final Http1Handler http1Handler;
        final SslHandler sslHandler;

        ConnectionState state = ConnectionState.HANDSHAKING;
        /**
         * Encrypted bytes not yet written to the socket; new output is appended to this single
         * buffer, or set directly when it is empty.
         */
        ByteBuffer pendingWrite;
        /**
         * Set when the connection must end after the current response; handleWrite turns it into a
         * TLS close_notify before closing.
         */
        boolean closeAfterWrite = false;
        /**
         * When true, finishing a write goes back to reading even if the request was not
         * keep-alive.
         */
        boolean readAfterWrite = false;
        byte[] pendingAppData;  // App data received during handshake, to process after write

        boolean isHttp2 = false;
        Http2ServerHandler http2Handler;

        InputStream streamingBody;
        boolean useChunkedEncoding;
        byte[] streamingBuffer;
        /**
         * Result of an HTTP/1 handler running on the pool; it is non-null while a streaming
         * request is in progress.
         */
        Future<HttpResponse> handlerFuture;
        boolean streamingRequest = false;

        NioConnection(SocketChannel channel, long id, SelectionKey key, SslHandler sslHandler,
                Function<HttpRequest, HttpResponse> handler, int serverPort, boolean streamingMode) {
            this.channel = channel;
            this.id = id;
            this.key = key;
            this.http1Handler = new Http1Handler(handler, serverPort, streamingMode);
            this.sslHandler = sslHandler;
        }

        boolean isKeepAlive() {
            return http1Handler.isKeepAlive();
        }

        /**
         * Cancels the key and closes the socket before releasing the pending buffer, the body
         * stream and the protocol handlers; exceptions from closing are ignored so every step
         * runs.
         */
        void close() {
            try {
                key.cancel();
                channel.close();
            } catch (IOException e) {
            }
            if (pendingWrite != null) {
                DirectBufferPool.release(pendingWrite);
                pendingWrite = null;
            }
            if (streamingBody != null) {
                try {
                    streamingBody.close();
                } catch (Exception ignored) {
                }
                streamingBody = null;
            }
            if (http2Handler != null) {
                http2Handler.close();
            }
            http1Handler.close();
        }
    }
}
