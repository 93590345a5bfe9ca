package zeph.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import zeph.http2.Http2FrameReader;
import zeph.http2.Http2ServerHandler;
import zeph.logging.Logger;

/**
 * Non-blocking HTTP/1.1 server using Java NIO Selector.
 *
 * <h2>Architecture</h2>
 * <p>A single acceptor thread handles incoming connections and distributes them
 * round-robin to worker threads. Each worker runs a Selector loop handling read/write
 * events. In streaming mode, request handlers run on a separate handler thread pool.
 *
 * <h2>Key Benefits over Blocking I/O Server</h2>
 * <ul>
 *   <li>No thread-per-connection overhead</li>
 *   <li>Efficient handling of thousands of connections</li>
 *   <li>Better CPU cache utilization through event-driven design</li>
 * </ul>
 *
 * <h2>Threading Model</h2>
 * <pre>
 *   Acceptor Thread              Worker Threads (N)           Handler Threads (pool)
 *   ┌───────────────┐            ┌───────────────┐            ┌───────────────┐
 *   │ ServerSocket  │──accept()──│   Selector    │──process──►│   Handler     │
 *   │   Channel     │   round-   │  read/write   │            │  Function     │
 *   │  (backlog)    │   robin    │   events      │            │               │
 *   └───────────────┘            └───────────────┘            └───────────────┘
 * </pre>
 */
public class HttpServerNio implements HttpServer {
    /**
     * Each worker holds a direct read buffer, a direct write buffer and a heap array of this size,
     * which comes to 768 KiB per worker.
     */
    private static final int READ_BUFFER_SIZE = 256 * 1024;
    private static final int WRITE_BUFFER_SIZE = 256 * 1024;
    /**
     * This bounds how long a worker or the acceptor takes to notice stop, a finished handler or
     * queued body data when nothing wakes its selector.
     */
    private static final int SELECT_TIMEOUT_MS = 100;
    private static final int DEFAULT_IDLE_TIMEOUT_MS = 30_000;
    /** Maximum content-length handled inline instead of by a background handler in streaming mode. */
    private static final long FAST_PATH_MAX_BODY_SIZE = 65536L;
    /** Queued by a response body reader whose stream failed: the response is cut off, not ended. */
    private static final byte[] READ_FAILED = new byte[0];
    private static final Logger log = new Logger(HttpServerNio.class);

    private final String host;
    private final int port;
    private final int numWorkers;
    private final Function<HttpRequest, HttpResponse> handler;
    private final boolean streamingMode;
    private final long maxBodySize;
    private final int idleTimeoutMs;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicBoolean draining = new AtomicBoolean(false);
    private final AtomicInteger nextWorker = new AtomicInteger(0);
    private final AtomicLong connectionIdGenerator = new AtomicLong(0);

    private ServerSocketChannel serverChannel;
    private Selector acceptorSelector;
    private Thread acceptorThread;
    private NioWorker[] workers;

    /** Executor for background handler processing (streaming mode) and response body streaming */
    private final ExecutorService handlerExecutor;

    /**
     * Worker thread that handles a subset of connections.
     */
    private class NioWorker implements Runnable {
        /**
         * New connection to be added to worker's selector
         */
        record NewConnection(SocketChannel channel, long id) {}
        final int id;
        final Selector selector;
        final ConcurrentHashMap<SelectableChannel, NioConnection> connections = new ConcurrentHashMap<>();
        final Queue<NewConnection> pendingConnections = new ConcurrentLinkedQueue<>();
        final ByteBuffer readBuffer;
        final ByteBuffer writeBuffer;
        final Thread thread;
        final byte[] readArray;
        private long loopTimestamp;
        private int idleCheckCounter;

        NioWorker(int id) throws IOException {
            this.id = id;
            this.selector = Selector.open();
            this.readBuffer = ByteBuffer.allocateDirect(READ_BUFFER_SIZE);
            this.writeBuffer = ByteBuffer.allocateDirect(WRITE_BUFFER_SIZE);
            this.readArray = new byte[READ_BUFFER_SIZE];
            this.thread = new Thread(this, "zeph-nio-worker-" + id);
        }

        void start() {
            thread.start();
        }

        void addConnection(SocketChannel channel, long connId) {
            pendingConnections.offer(new NewConnection(channel, connId));
            // Registration happens on the worker thread, because registering from the acceptor
            // while this selector sits in select() can block. New channels are therefore queued
            // and the selector is woken.
            selector.wakeup();
        }

        private void processPendingConnections() {
            NewConnection nc;
            while ((nc = pendingConnections.poll()) != null) {
                try {
                    // The channel must be non-blocking before register, or register throws.
                    nc.channel().configureBlocking(false);
                    nc.channel().setOption(StandardSocketOptions.TCP_NODELAY, true);

                    SelectionKey key = nc.channel().register(selector, SelectionKey.OP_READ);
                    NioConnection conn = new NioConnection(nc.channel(), nc.id(), key);
                    key.attach(conn);
                    connections.put(nc.channel(), conn);
                } catch (IOException e) {
                    // A channel that fails setup is closed and never enters connections.
                    try { nc.channel().close(); } catch (IOException ignored) {}
                }
            }
        }

        @Override
        public void run() {
            while (running.get()) {
                try {
                    processPendingConnections();

                    int ready = selector.select(SELECT_TIMEOUT_MS);
                    // One timestamp per loop serves all activity updates in this pass, so there is
                    // no clock read per event.
                    loopTimestamp = System.currentTimeMillis();

                    if (ready > 0) {
                        Set<SelectionKey> selectedKeys = selector.selectedKeys();
                        Iterator<SelectionKey> iter = selectedKeys.iterator();

                        while (iter.hasNext()) {
                            SelectionKey key = iter.next();
                            // The selector never removes keys from the selected set by itself.
                            // Without this, the same key would be handled again after the next
                            // select.
                            iter.remove();

                            if (!key.isValid()) continue;

                            NioConnection conn = (NioConnection) key.attachment();
                            if (conn == null) continue;

                            try {
                                if (key.isReadable() ) {
                                    handleRead(conn);
                                }
                                // handleRead may have closed the connection and cancelled the key,
                                // and isWritable on a cancelled key throws CancelledKeyException.
                                if (key.isValid() && key.isWritable() ) {
                                    handleWrite(conn);
                                }
                            } catch (IOException e) {
                                // Connection error - close it
                                closeConnection(conn);
                            }
                        }
                    }

                    // Check completed streaming handlers and response bodies waiting for data
                    checkCompletedStreamingHandlers();

                    // Periodic idle connection timeout check (~every 10 loop iterations)
                    if (++idleCheckCounter >= 10) {
                        // With the 100 ms select timeout, an idle worker checks about once a
                        // second. A connection may therefore stay open up to about a second past
                        // idleTimeoutMs. Busy loops check more often.
                        idleCheckCounter = 0;
                        checkIdleTimeouts();
                    }

                } catch (ClosedSelectorException e) {
                    break;
                } catch (Exception e) {
                    // Any other failure is logged and the loop continues, so one bad connection
                    // does not stop the worker and all its other connections.
                    if (running.get()) log.error("NIO Worker " + id + " error: " + e.getMessage(), e);                }
            }
        }

        private void handleRead(NioConnection conn) throws IOException {
            readBuffer.clear();
            int bytesRead = conn.channel.read(readBuffer);

            if (bytesRead < 0) {
                // Connection closed by client
                closeConnection(conn);
                return;
            }

            if (bytesRead == 0) {
                // No data available
                return;
            }
            conn.lastActivity = loopTimestamp;
            readBuffer.flip();
            byte[] data;

            // Once a request has been handled on this connection, HTTP/1 reads reuse the worker's
            // shared readArray. That array is longer than the read and is overwritten by the next
            // read of any connection on this worker, so anything parse keeps past the call has to
            // be copied. The first read and HTTP/2 reads get an array of exactly bytesRead bytes,
            // because the protocol checks and processData take the array without a length.
            if (conn.isHttp2 || conn.http1Handler.getRequestCount() == 0) {
                data = new byte[bytesRead];
            } else {
                data = readArray;
            }
            // readBuffer and readArray have the same capacity, so bytesRead always fits.
            readBuffer.get(data, 0, bytesRead);

            if (conn.isHttp2) {
                handleHttp2Read(conn, data);
                return;
            }

            if (conn.http1Handler.getRequestCount() == 0) {
                // Check HTTP/2 prior knowledge preface
                if (ProtocolDetector.isHttp2Preface(data)) {
                    handleHttp2PriorKnowledge(conn, data);
                    return;
                }

                // Check TLS record
                if (ProtocolDetector.isTlsRecord(data)) {
                    sendTlsErrorResponse(conn);
                    return;
                }
            }
            handleHttp1(conn, data, bytesRead);
        }

        private void handleHttp1(NioConnection conn, byte[] data, int bytesRead) {
            Http1Handler.ParseResult result = conn.http1Handler.parse(data, 0, bytesRead);

            if (result == Http1Handler.ParseResult.REQUEST_COMPLETE) {
                // Body of a streaming request has been fully received
                if (conn.streamingRequest) {
                    conn.requestBodyComplete = true;
                    conn.streamingRequest = false;
                    if (conn.h2cUpgradePending) {
                        conn.isHttp2 = true;
                        conn.h2cUpgradePending = false;
                    }
                    // There are three cases. If the handler finished before the body did, its
                    // answer goes out now. If its answer was already sent while the body streamed
                    // in, only the parser is reset. If the handler is still running, reading
                    // pauses until processHandlerResult runs.
                    if (conn.handlerFuture != null && conn.handlerFuture.isDone()) {
                        processHandlerResult(conn);
                    } else if (conn.handlerFuture == null) {
                        // Handler result was already processed - reset for next request.
                        conn.http1Handler.reset();
                    } else {
                        // Remove OP_READ — no more body data expected
                        try { conn.key.interestOps(conn.key.interestOps() & ~SelectionKey.OP_READ); }
                        catch (CancelledKeyException ignored) {}
                    }
                    return;
                }

                // Request complete
                HttpRequest request = conn.http1Handler.getRequest();

                // Check for h2c upgrade
                if (conn.http1Handler.isH2cUpgradeRequest(request)) {
                    if (request.getBody() != null || request.getContentLength() > 0) {
                        handleH2cUpgradeWithBodyComplete(conn, request);
                    } else {
                        handleH2cUpgrade(conn, request);
                    }
                    return;
                }

                if (streamingMode && handlerExecutor != null) {
                    // Streaming mode: whole request already received, handle it inline
                    HttpResponse response = conn.http1Handler.handleRequest(request);
                    if (!conn.http1Handler.isKeepAlive()) {
                        conn.closeAfterWrite = true;
                    }
                    prepareResponse(conn, response);
                    conn.http1Handler.reset();
                } else {
                    // Inline mode (default): call handler on worker thread
                    HttpResponse response = conn.http1Handler.handleRequest(request);

                    if (!conn.http1Handler.isKeepAlive()) {
                        conn.closeAfterWrite = true;
                    }

                    prepareResponse(conn, response);
                    conn.http1Handler.reset();
                }
            }
            else if (result == Http1Handler.ParseResult.HEADERS_COMPLETE && streamingMode) {
                HttpRequest request = conn.http1Handler.getRequest();

                // Check for h2c upgrade — accumulate body before handling upgrade
                if (conn.http1Handler.isH2cUpgradeRequest(request)) {
                    // There is no return here. With h2cUpgradePending set, the request below
                    // always takes the handler executor path, and processHandlerResult answers it
                    // as the upgrade once the handler finishes.
                    handleH2cUpgradeWithBody(conn, request);
                }

                // Headers complete — decide streaming vs fast-path
                long contentLength = request.getContentLength();
                // Parsing zero new bytes lets the parser consume body bytes that arrived in the
                // same read as the headers. bodyResult then shows whether the whole body is
                // already here.
                Http1Handler.ParseResult bodyResult = conn.http1Handler.parse(new byte[0], 0, 0);

                // Only a known length of at most 64 KiB that has fully arrived runs inline. A
                // negative length or a body still in flight goes to the handler executor, so the
                // worker never waits on body data.
                if (contentLength >= 0 && contentLength <= FAST_PATH_MAX_BODY_SIZE
                        && bodyResult == Http1Handler.ParseResult.REQUEST_COMPLETE && !conn.h2cUpgradePending) {
                    // Fast-path: body fully received, use inline mode (an h2c upgrade is answered by processHandlerResult)
                    HttpResponse response = conn.http1Handler.handleRequest(request);
                    if (!conn.http1Handler.isKeepAlive()) {
                        conn.closeAfterWrite = true;
                    }
                    prepareResponse(conn, response);
                    conn.http1Handler.reset();
                } else {
                    // Run handler on the handler executor while the body streams in
                    conn.streamingRequest = true;
                    // The body can already be complete here, for example a body over 64 KiB that
                    // arrived whole with the headers, or an h2c upgrade request.
                    conn.requestBodyComplete = bodyResult == Http1Handler.ParseResult.REQUEST_COMPLETE;

                    NioWorker worker = this;
                    // The handler runs while this worker keeps reading the body. Waking the
                    // selector on both outcomes lets checkCompletedStreamingHandlers pick up the
                    // result on the next loop rather than after up to SELECT_TIMEOUT_MS. A thrown
                    // exception becomes a 500 response.
                    conn.handlerFuture = handlerExecutor.submit(() -> {
                        try {
                            HttpResponse resp = conn.http1Handler.handleRequest(request);
                            worker.selector.wakeup();
                            return resp;
                        } catch (Exception e) {
                            worker.selector.wakeup();
                            return HttpResponse.serverError();
                        }
                    });
                }
            }
            else if (result == Http1Handler.ParseResult.ERROR) {
                log.error("Parse error: " + conn.http1Handler.getParser().getErrorMessage());
                if (conn.handlerFuture != null) {
                    return;  // the handler reading this body gets the error and answers; processHandlerResult then closes
                }
                HttpResponse response = HttpResponse.badRequest();
                response.setHeader("Connection", "close");
                conn.closeAfterWrite = true;
                prepareResponse(conn, response);
            }
        }

        private void prepareResponse(NioConnection conn, HttpResponse response) {
            if (conn.http1Handler.getRequest().getMethod() == HttpMethod.HEAD) {
                // HEAD: the headers (Content-Length included), no body; the handler's own body stream is closed unread
                if (response.isStreaming() && !response.hasFileBody() && !response.hasBodyWriter()) {
                    try { response.getBodyStream().close(); } catch (IOException ignored) {}
                }
                // No streamingBody is set, so the response ends once the headers are written.
                conn.pendingWrite = ByteBuffer.wrap(response.isStreaming() ? response.encodeStreamingHeaders() : response.encodeHeaders());
            } else if (response.isStreaming()) {
                // Streaming response (InputStream, File or BodyWriter) - prepare for gradual body writing
                conn.streamingBody = response.getBodyStream();
                // Without a known length the body is sent chunked.
                conn.useChunkedEncoding = response.getContentLength() < 0;
                conn.streamingBuffer = new byte[READ_BUFFER_SIZE];

                // Write headers only initially
                byte[] headers = response.encodeStreamingHeaders();
                conn.pendingWrite = ByteBuffer.wrap(headers);
            } else {
                conn.pendingWrite = ByteBuffer.wrap(response.encode());
            }

            // Register for write (streaming requests need OP_READ for body data)
            try {
                // A handler that answered before its body finished still needs OP_READ to receive
                // the rest.
                if (conn.streamingRequest) {
                    conn.key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                } else {
                    conn.key.interestOps(SelectionKey.OP_WRITE);
                }
            } catch (CancelledKeyException ignored) {}
        }

        private void handleWrite(NioConnection conn) throws IOException {
            // Flush any pending write first
            if (conn.pendingWrite == null) {
                // No data buffered - but check if there's HTTP/2 processing to do
                if (conn.waitingForStreamingData) {
                    // Still waiting for streaming data - don't do anything
                    return;
                }

                // Check for pending HTTP/2 data to process
                if (conn.isHttp2 && conn.http2Handler != null && conn.http2Handler.hasAccumulatedData()) {
                    try {
                        byte[] response = conn.http2Handler.processData(new byte[0]);
                        if (response != null && response.length > 0) {
                            conn.pendingWrite = ByteBuffer.wrap(response);
                            return;  // keep write interest: it goes out on the next write event
                        }
                    } catch (Exception e) {
                        closeConnection(conn);
                        return;
                    }
                }

                // Check if we were streaming and might have more data
                if (conn.streamingBody != null) {
                    // This returns true while more data is queued or the reader is still awaited,
                    // and false only at the end of a body with a known length.
                    if (continueStreamingResponse(conn)) {
                        // More data to write
                        return;
                    }
                    // Streaming complete
                    conn.streamingBody = null;
                    conn.streamingBuffer = null;
                    conn.streamingQueue = null;
                }

                // Keep write interest only for streaming requests
                if (conn.streamingRequest) {
                    conn.key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                } else {
                    conn.key.interestOps(SelectionKey.OP_READ);
                }

                // If no streaming and no pending write, handle connection lifecycle
                if (conn.streamingBody == null && conn.pendingWrite == null) {
                    if (conn.closeAfterWrite) {
                        closeConnection(conn);
                        return;
                    }
                    if (!conn.isKeepAlive()) {
                        closeConnection(conn);
                        return;
                    }
                    // As in the write path below, this runs after the interest change so that a
                    // response it prepares keeps OP_WRITE.
                    if (!conn.isHttp2) handleHttp1(conn, new byte[0], 0); // next pipelined request, if already read
                }
                return;
            }

            // A non-blocking write may send only part of the buffer. The rest stays in
            // pendingWrite with OP_WRITE still set, and the next write event continues it.
            int written = conn.channel.write(conn.pendingWrite);
            if (written > 0) conn.lastActivity = loopTimestamp;

            if (!conn.pendingWrite.hasRemaining()) {
                conn.pendingWrite = null;

                    // Check for pending HTTP/2 streaming first
                if (conn.isHttp2 && conn.http2Handler != null && conn.http2Handler.hasPendingStreaming()) {
                    byte[] nextChunk = conn.http2Handler.continueStreaming();
                    if (nextChunk != null && nextChunk.length > 0) {
                        conn.pendingWrite = ByteBuffer.wrap(nextChunk);
                        return;
                    } else if (conn.http2Handler.isWaitingForWindow()) {
                        // Keep write interest to continue streaming when window update is received
                        conn.key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                        return;
                    } else if (conn.http2Handler.isClosed()) {
                        // Handler signaled connection should be closed
                        closeConnection(conn);
                        return;
                    }
                    // Otherwise fall through
                }

                // Check for pending HTTP/2 responses (queued by completed streaming handlers)
                // This handles the case where a handler finished while we were writing other data
                if (conn.isHttp2 && conn.http2Handler != null && (conn.http2Handler.hasPendingResponses() || conn.http2Handler.hasAccumulatedData())) {
                    try {
                        byte[] response = conn.http2Handler.processData(new byte[0]);
                        if (response != null && response.length > 0) {
                            conn.pendingWrite = ByteBuffer.wrap(response);
                            // Keep OP_WRITE, don't change interest
                            return;
                        }
                    } catch (Exception e) {
                        closeConnection(conn);
                        return;
                    }
                }

                // All HTTP/2 data written - switch back to read-only
                if (conn.isHttp2) {
                    // Close if the HTTP/2 handler signaled the connection is closed
                    if (conn.http2Handler != null &&
                            (conn.http2Handler.isClosed())) {
                        closeConnection(conn);
                    } else {
                        conn.key.interestOps(SelectionKey.OP_READ);
                    }
                    return;
                }

                // Check if we need to continue streaming response
                if (conn.streamingBody != null) {
                    if (continueStreamingResponse(conn)) {
                        return;  // Still have more to write
                    }
                    // Streaming complete
                    conn.streamingBody = null;
                    conn.streamingBuffer = null;
                }

                // All data written
                if (conn.closeAfterWrite) {
                    closeConnection(conn);
                } else if (conn.isKeepAlive()) {
                    // Remove write interest, keep read
                    conn.key.interestOps(SelectionKey.OP_READ);
                    // Interest is set to OP_READ first because a pipelined response prepared by
                    // this call sets OP_WRITE again. In the other order that response would never
                    // be sent.
                    handleHttp1(conn, new byte[0], 0); // next pipelined request, if already read
                } else {
                    closeConnection(conn);
                }
            }
        }

        private boolean continueStreamingResponse(NioConnection conn) {
            if (conn.streamingBody == null) {
                return false;
            }

            // Initialize streaming queue and background reader on first call
            if (conn.streamingQueue == null) {
                // With the reader's 1 MiB buffer, 64 queued chunks bound the data held per
                // response at about 64 MiB, plus the one chunk the reader is still offering. A
                // full queue makes the reader wait, so a slow client slows the body stream instead
                // of growing memory.
                conn.streamingQueue = new LinkedBlockingQueue<>(64);  // Buffer up to 64 chunks

                // Capture variables for lambda
                final InputStream stream = conn.streamingBody;
                final BlockingQueue<byte[]> queue = conn.streamingQueue;
                final byte[] EMPTY = new byte[0];
                final Selector workerSelector = selector;
                final NioConnection connRef = conn;

                // Start background reader
                handlerExecutor.submit(() -> {
                    byte[] buffer = new byte[1024 * 1024];  // 1MB buffer
                    try {
                        while (true) {
                            int n = stream.read(buffer);
                            if (n > 0) {
                                byte[] chunk = Arrays.copyOf(buffer, n);
                                // The offer is retried every 100 ms, so the reader keeps waiting
                                // on a slow client while the connection lives. It stops waiting
                                // once closing the connection has cancelled the key.
                                while (!queue.offer(chunk, 100, TimeUnit.MILLISECONDS)){
                                    // Only give up if the connection has been cleaned up
                                    if (connRef.key == null || !connRef.key.isValid()) break;
                                }
                                // The worker is woken only when it has parked the response with no
                                // write interest. Otherwise it takes the chunk on its next write
                                // event.
                                if (connRef.waitingForStreamingData) workerSelector.wakeup();
                            } else {
                                while (!queue.offer(EMPTY, 100, TimeUnit.MILLISECONDS)) {
                                    if (connRef.key == null || !connRef.key.isValid()) break;
                                }
                                workerSelector.wakeup();
                                break;
                            }
                        }
                    } catch (Exception e) {
                        log.error("Zeph reader error: " + e.getMessage());
                        // The queue holds at most 64 chunks, so offering the marker into a full
                        // queue could fail and the worker would never see the failure. The dropped
                        // chunks belong to a response that is cut off anyway.
                        queue.clear();  // the response is aborted: make room for the marker
                        queue.offer(READ_FAILED);
                    } finally {
                        conn.streamingReaderDone = true;
                        try {
                            stream.close();
                        } catch (Exception ignored) {
                        }
                    }

                });
            }


            // Try to get data from queue (non-blocking)
            byte[] data = conn.streamingQueue.poll();
            if (data == null) {
                conn.lastActivity = loopTimestamp;
                // reader might be blocked between read/write to queue so
                // wait for a new chunk before terminating the stream
                conn.waitingForStreamingData = true;
                // The flag is set before this second poll because the reader checks it only after
                // queueing a chunk. Either this poll sees that chunk, or the reader sees the flag
                // and wakes the selector. Polling once and setting the flag afterwards could leave
                // a queued chunk unnoticed until some unrelated wakeup.
                data = conn.streamingQueue.poll();
                if (data != null){
                    conn.waitingForStreamingData = false;
                }else {
                    // Write interest is dropped so a writable socket does not wake the selector on
                    // every loop while nothing is queued. checkCompletedStreamingHandlers restores
                    // it once the queue holds data. OP_READ stays only while request body bytes
                    // are still arriving.
                    try {
                        if (conn.streamingRequest) {
                            conn.key.interestOps(SelectionKey.OP_READ);
                        } else {
                            conn.key.interestOps(0);
                        }
                    } catch (CancelledKeyException ignored) {
                    }
                    return true;
                }
            }
            conn.waitingForStreamingData = false;
            // READ_FAILED and the end-of-stream marker both have length 0, so a failure is told
            // apart by identity and must be tested before the length check below. In the other
            // order a failed body would end like a complete one.
            if (data == READ_FAILED) {
                // The body stream failed: close without the end of the body, so the response does not look complete
                closeConnection(conn);
                return true;
            }
            if (data.length == 0) {
                // EOF marker
                if (conn.useChunkedEncoding) {
                    // Write final 0-chunk; streaming is done once it has been written
                    conn.streamingBody = null;
                    conn.streamingQueue = null;
                    // streamingBody is already null, so once this last chunk is written the
                    // response ends through the normal path.
                    conn.pendingWrite = ByteBuffer.wrap("0\r\n\r\n".getBytes());
                    return true;
                }
                // No more body data - streaming complete
                conn.streamingBody = null;
                conn.streamingQueue = null;
                return false;
            }

            // Write data with optional chunked encoding
            if (conn.useChunkedEncoding) {
                // The chunk header is the length in hex. A full 1 MiB read of 1048576 bytes
                // becomes 100000 followed by CRLF, so the chunk is 8 + 1048576 + 2 bytes.
                String header = Integer.toHexString(data.length) + "\r\n";
                byte[] headerBytes = header.getBytes();
                byte[] footer = "\r\n".getBytes();
                ByteBuffer chunk = ByteBuffer.allocate(headerBytes.length + data.length + footer.length);
                chunk.put(headerBytes);
                chunk.put(data);
                chunk.put(footer);
                chunk.flip();
                conn.pendingWrite = chunk;
            } else {
                conn.pendingWrite = ByteBuffer.wrap(data);
            }

            // Keep both read and write interest for streaming requests
            try {
                int ops = conn.streamingRequest ? (SelectionKey.OP_READ | SelectionKey.OP_WRITE) : SelectionKey.OP_WRITE;
                conn.key.interestOps(ops);
            } catch (CancelledKeyException ignored) {}
            return true;
        }

        private void checkCompletedStreamingHandlers() {
            // Check HTTP/2 connections for completed handlers
            for (NioConnection conn : connections.values()) {
                // This runs on every loop, so finished HTTP/2 handlers are picked up at least
                // every SELECT_TIMEOUT_MS even without a wakeup.
                if (conn.isHttp2 && conn.http2Handler != null) conn.http2Handler.checkCompletedStreamingHandlers();
                if (conn.isHttp2 && conn.http2Handler != null &&
                    conn.http2Handler.hasPendingResponses()) {
                    try {
                        byte[] response = conn.http2Handler.processData(new byte[0]);
                        if (response != null && response.length > 0) {
                            // The data is appended, not replaced, so the unsent rest of an earlier
                            // write stays ahead of these frames.
                            appendPendingWrite(conn, response);
                            try {
                                conn.key.interestOps(SelectionKey.OP_WRITE);
                            } catch (CancelledKeyException ignored) {}
                        }
                    } catch (Exception e) {
                        closeConnection(conn);
                    }
                }
            }

            // Check for completed streaming handlers (background tasks)
            for (NioConnection conn : connections.values()) {
                if (conn.handlerFuture != null && conn.handlerFuture.isDone()) {
                    processHandlerResult(conn);
                }
            }

            // Check for streaming connections where reader thread has queued new data
            // If any such connection has data, switch to write interest
            for (NioConnection conn : connections.values()) {
                // This re-arms write interest for a response parked in continueStreamingResponse
                // once the reader has queued a chunk.
                if (conn.waitingForStreamingData &&
                    conn.streamingQueue != null &&
                    !conn.streamingQueue.isEmpty()) {
                    conn.waitingForStreamingData = false;
                    try {
                        if (conn.streamingRequest) {
                            conn.key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                        } else {
                            conn.key.interestOps(SelectionKey.OP_WRITE);
                        }
                    } catch (CancelledKeyException ignored) {}
                }
            }
        }

        private void processHandlerResult(NioConnection conn) {
            try {
                // Callers check isDone first, so get does not block the worker; a failed handler
                // lands in the catch below.
                HttpResponse response = conn.handlerFuture.get();
                conn.handlerFuture = null;

                // Body reading continues only when the body is unfinished and the response is
                // streamed alongside it.
                if (conn.requestBodyComplete || !response.isStreaming()) {
                    conn.streamingRequest = false;
                }

                // Handle h2c upgrade response
                if (conn.http2Handler != null) {
                    conn.isHttp2 = true;
                    conn.h2cUpgradePending = false;
                    conn.http2Handler.queueUpgradeResponse(response);
                    byte[] http2Response;
                    try {
                        http2Response = conn.http2Handler.processData(new byte[0]);
                        if (http2Response == null) http2Response = new byte[0];
                    } catch (Exception e) {
                        http2Response = new byte[0];
                    }
                    byte[] combined = H2cUpgradeHelper.buildUpgradeResponseWithData(conn.http2Handler, http2Response);
                    conn.pendingWrite = ByteBuffer.wrap(combined);
                    conn.http1Handler.reset();
                    try { conn.key.interestOps(SelectionKey.OP_WRITE); } catch (CancelledKeyException ignored) {}
                    return;
                }

                // A parse error during the body always ends the connection after this response,
                // even when the request asked for keep-alive.
                if (conn.isKeepAlive() && !conn.http1Handler.getParser().isError()) {
                    response.setHeader("Connection", "keep-alive");
                } else {
                    response.setHeader("Connection", "close");
                    conn.closeAfterWrite = true;
                }

                prepareResponse(conn, response);

                // While body bytes are still arriving the parser keeps its state; it is reset when
                // the body completes.
                if (conn.requestBodyComplete) {
                    conn.http1Handler.reset();
                }
            } catch (Exception e) {
                log.error("Error processing handler result: " + e.getMessage(), e);
                conn.handlerFuture = null;
                conn.streamingRequest = false;
                HttpResponse response = HttpResponse.serverError();
                response.setHeader("Connection", "close");
                conn.closeAfterWrite = true;
                prepareResponse(conn, response);
                conn.http1Handler.reset();
            }
        }

        private void closeConnection(NioConnection conn) {
            // The connection is removed from the map first, so the loops over connections and the
            // active count no longer see it.
            connections.remove(conn.channel);
            conn.close();
        }

        private void checkIdleTimeouts() {
            // A timeout of zero or less turns idle closing off.
            if (idleTimeoutMs <= 0) return;
            long now = System.currentTimeMillis();
            for (NioConnection conn : connections.values()) {
                if (now - conn.lastActivity > idleTimeoutMs) {
                    // Don't close connections that are in the middle of processing
                    if ((conn.handlerFuture == null || conn.handlerFuture.isDone())
                            && conn.streamingBody == null
                            && !conn.waitingForStreamingData
                            && !conn.streamingRequest
                            && (!conn.isHttp2 || conn.http2Handler == null
                                || (!conn.http2Handler.hasPendingStreaming()
                                    && !conn.http2Handler.hasPendingStreamingHandlers()))) {
                        log.debug("Closing idle connection " + conn.id + " after timeout");
                        closeConnection(conn);
                    }
                }
            }
        }

        private void sendTlsErrorResponse(NioConnection conn) {
            String body = "This server does not support HTTPS on this port. Use HTTP instead.\n";
            // Content-Length uses body.length(), which equals the byte count because the body is
            // ASCII.
            String response = "HTTP/1.1 400 Bad Request\r\n" +
                    "Content-Type: text/plain\r\n" +
                    "Content-Length: " + body.length() + "\r\n" +
                    "Connection: close\r\n" +
                    "\r\n" +
                    body;
            conn.pendingWrite = ByteBuffer.wrap(response.getBytes(StandardCharsets.UTF_8));
            conn.closeAfterWrite = true;
            try { conn.key.interestOps(SelectionKey.OP_WRITE); } catch (CancelledKeyException ignored) {}
        }

        private void handleHttp2PriorKnowledge(NioConnection conn, byte[] data) {
            conn.http2Handler = new Http2ServerHandler(handler, port, false, streamingMode);
            conn.http2Handler.setHandlerCompletionCallback(() -> selector.wakeup());
            conn.isHttp2 = true;
            conn.http1Handler.reset();

            try {
                byte[] response = conn.http2Handler.processData(data);
                if (response != null && response.length > 0) {
                    conn.pendingWrite = ByteBuffer.wrap(response);
                    // Register for write so the response is actually sent
                    try { conn.key.interestOps(SelectionKey.OP_WRITE); } catch (CancelledKeyException ignored) {}
                }
            } catch (Http2FrameReader.Http2Exception e) {
                closeConnection(conn);
            }
        }

        private void handleH2cUpgrade(NioConnection conn, HttpRequest request) {
            conn.http2Handler = new Http2ServerHandler(handler, port, false, streamingMode);
            conn.http2Handler.setHandlerCompletionCallback(() -> selector.wakeup());
            conn.isHttp2 = true;
            conn.http2Handler.setupUpgradeStream(request);
            conn.http1Handler.reset();
            conn.pendingWrite = ByteBuffer.wrap(H2cUpgradeHelper.buildUpgradeResponse(conn.http2Handler));
            try { conn.key.interestOps(SelectionKey.OP_WRITE); } catch (CancelledKeyException ignored) {}
        }

        private void handleH2cUpgradeWithBodyComplete(NioConnection conn, HttpRequest request) {
            conn.http2Handler = new Http2ServerHandler(handler, port, false, streamingMode);
            conn.http2Handler.setHandlerCompletionCallback(() -> selector.wakeup());
            conn.http2Handler.setUpgradeBodyAlreadyHandled();
            conn.isHttp2 = true;
            conn.http2Handler.setupUpgradeStream(request);
            HttpResponse response;
            try {
                // The handler runs inline on the worker thread here, even in streaming mode, since
                // the whole body is already in. A thrown exception becomes a 500 on the upgraded
                // stream.
                response = handler.apply(request);
            } catch (Exception e) {
                response = HttpResponse.serverError();
            }
            conn.http2Handler.queueUpgradeResponse(response);
            byte[] http2Response;
            try {
                http2Response = conn.http2Handler.processData(new byte[0]);
            } catch (Exception e) {
                closeConnection(conn);
                return;
            }
            conn.http1Handler.reset();
            conn.pendingWrite = ByteBuffer.wrap(H2cUpgradeHelper.buildUpgradeResponseWithData(conn.http2Handler,
                    http2Response != null ? http2Response : new byte[0]));
            try { conn.key.interestOps(SelectionKey.OP_WRITE); } catch (CancelledKeyException ignored) {}
        }

        private void handleH2cUpgradeWithBody(NioConnection conn, HttpRequest request) {
            conn.http2Handler = new Http2ServerHandler(handler, port, false, streamingMode);
            conn.http2Handler.setHandlerCompletionCallback(() -> selector.wakeup());
            conn.http2Handler.setUpgradeBodyAlreadyHandled();
            conn.h2cUpgradePending = true;
            conn.http2Handler.setupUpgradeStream(request);
            // Continue reading more body data from the connection
        }

        private void handleHttp2Read(NioConnection conn, byte[] data) {
            try {
                byte[] response = conn.http2Handler.processData(data);
                if (response != null && response.length > 0) {
                    appendPendingWrite(conn, response);
                    // Register for write so the response is actually sent
                    try { conn.key.interestOps(SelectionKey.OP_WRITE); } catch (CancelledKeyException ignored) {}
                } else if (conn.http2Handler.isClosed()) {
                    closeConnection(conn);
                    return;
                }

                if (conn.http2Handler.hasPendingStreaming()) {
                    byte[] streamingData = conn.http2Handler.continueStreaming();
                    if (streamingData != null && streamingData.length > 0) {
                        appendPendingWrite(conn, streamingData);
                        try { conn.key.interestOps(SelectionKey.OP_WRITE); } catch (CancelledKeyException ignored) {}
                    } else if (conn.http2Handler.isWaitingForWindow()) {
                        // Keep write interest to continue streaming when window update is received
                        try { conn.key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE); } catch (CancelledKeyException ignored) {}
                    }
                }
            } catch (Http2FrameReader.Http2Exception e) {
                closeConnection(conn);
            }
        }

        /** Queues data to write, after the unsent rest of the pending write if there is one. */
        private void appendPendingWrite(NioConnection conn, byte[] data) {
            // The unsent bytes are copied from the buffer's position, so bytes already written are
            // not sent again.
            if (conn.pendingWrite != null && conn.pendingWrite.hasRemaining()) {
                ByteBuffer combined = ByteBuffer.allocate(
                    conn.pendingWrite.remaining() + data.length);
                combined.put(conn.pendingWrite);
                combined.put(data);
                combined.flip();
                conn.pendingWrite = combined;
            } else {
                conn.pendingWrite = ByteBuffer.wrap(data);
            }
        }

        void stop() {
            selector.wakeup();
        }

        void close() {
            for (NioConnection conn : connections.values()) {
                conn.close();
            }
            connections.clear();
            try {
                selector.close();
            } catch (IOException ignored) {}
        }
    }

    /**
     * State for a single NIO connection.
     */
    private class NioConnection {
        final SocketChannel channel;
        final long id;
        final SelectionKey key;
        final Http1Handler http1Handler;


        // Write state
        ByteBuffer pendingWrite;
        boolean closeAfterWrite = false;

        // Idle timeout tracking
        volatile long lastActivity = System.currentTimeMillis();

        // Streaming response state
        InputStream streamingBody;
        boolean useChunkedEncoding;
        byte[] streamingBuffer;
        Future<byte[]> streamingReadFuture;
        BlockingQueue<byte[]> streamingQueue;
        volatile boolean streamingReaderDone = false;
        volatile boolean waitingForStreamingData = false;
        // Future from handler executor (for non-blocking handler mode)
        Future<HttpResponse> handlerFuture;


        // Streaming request state
        boolean streamingRequest = false;
        boolean requestBodyComplete = false;
        // HTTP/2 h2c upgrade pending (waiting for body before completing upgrade)
        boolean h2cUpgradePending = false;

        // Protocol detection
        boolean isHttp2 = false;
        Http2ServerHandler http2Handler;
        byte[] pendingHttp2Data;

        NioConnection(SocketChannel channel, long id, SelectionKey key) {
            this.channel = channel;
            this.id = id;
            this.key = key;
            this.http1Handler = new Http1Handler(handler, port, streamingMode, maxBodySize);
        }

        void updateActivity() {
            lastActivity = System.currentTimeMillis();
        }

        boolean isTimedOut() {
            return idleTimeoutMs > 0 && (System.currentTimeMillis() - lastActivity) > idleTimeoutMs;
        }

        boolean isKeepAlive() {
            return http1Handler.isKeepAlive();
        }

        void close() {
            try {
                // Cancelling the key makes isValid false, which the background body reader checks
                // to stop waiting on a full queue.
                key.cancel();
                channel.close();
            } catch (IOException ignored) {}

            // The stream is closed here as well as in the reader's finally, since the reader may
            // still be running.
            if (streamingBody != null) {
                try { streamingBody.close(); } catch (IOException ignored) {}
            }
            if (http2Handler != null) http2Handler.close();
            http1Handler.close();
        }
    }

    /**
     * Create NIO HTTP server (default mode).
     *
     * @param host       Host address to bind
     * @param port       Port to bind (use 0 for ephemeral)
     * @param numWorkers Number of worker threads
     * @param handler    Request handler function
     */
    public HttpServerNio(String host, int port, int numWorkers,
                        Function<HttpRequest, HttpResponse> handler) throws IOException {
        this(host, port, numWorkers, handler, false, false, -1, DEFAULT_IDLE_TIMEOUT_MS);
    }

    /**
     * Create NIO HTTP server with optional streaming mode.
     *
     * @param host          Host address to bind
     * @param port          Port to bind (use 0 for ephemeral)
     * @param numWorkers    Number of worker threads
     * @param handler       Request handler function
     * @param streamingMode If true, use separate handler executor for streaming responses
     */
    public HttpServerNio(String host, int port, int numWorkers,
                        Function<HttpRequest, HttpResponse> handler, boolean streamingMode) throws IOException {
        this(host, port, numWorkers, handler, streamingMode, false, -1, DEFAULT_IDLE_TIMEOUT_MS);
    }

    /**
     * Create NIO HTTP server with SO_REUSEPORT support.
     *
     * @param host          Host address to bind
     * @param port          Port to bind (use 0 for ephemeral)
     * @param numWorkers    Number of worker threads
     * @param handler       Request handler function
     * @param streamingMode If true, use separate handler executor for streaming responses
     * @param reusePort     If true, set SO_REUSEPORT (must be set before bind)
     */
    public HttpServerNio(String host, int port, int numWorkers,
                        Function<HttpRequest, HttpResponse> handler, boolean streamingMode,
                        boolean reusePort) throws IOException {
        this(host, port, numWorkers, handler, streamingMode, reusePort, -1, DEFAULT_IDLE_TIMEOUT_MS);
    }

    public HttpServerNio(String host, int port, int numWorkers,
                        Function<HttpRequest, HttpResponse> handler, boolean streamingMode,
                        boolean reusePort, long maxBodySize) throws IOException {
        this(host, port, numWorkers, handler, streamingMode, reusePort, maxBodySize, DEFAULT_IDLE_TIMEOUT_MS);
    }

    public HttpServerNio(String host, int port, int numWorkers,
                        Function<HttpRequest, HttpResponse> handler, boolean streamingMode,
                        boolean reusePort, long maxBodySize, int idleTimeoutMs) throws IOException {
        this.host = host;
        this.port = port;
        this.numWorkers = numWorkers;
        this.handler = handler;
        this.streamingMode = streamingMode;
        this.maxBodySize = maxBodySize;
        this.idleTimeoutMs = idleTimeoutMs;

        // Create handler thread pool: runs handlers in streaming mode and streams response bodies in both modes
        // In default mode, handlers are called inline on worker threads
        this.handlerExecutor = Executors.newFixedThreadPool(numWorkers * 2, r -> {
            Thread t = new Thread(r, "zeph-nio-handler");
            t.setDaemon(true);
            return t;
        });

        // Create worker threads
        this.workers = new NioWorker[numWorkers];
        for (int i = 0; i < numWorkers; i++) {
            workers[i] = new NioWorker(i);
        }

        // Create server socket channel with protocol family matching bind address
        InetAddress bindAddr = InetAddress.getByName(host);
        // The channel family must match the bind address; an INET channel cannot bind an IPv6
        // address.
        StandardProtocolFamily family = (bindAddr instanceof Inet6Address)
                ? StandardProtocolFamily.INET6 : StandardProtocolFamily.INET;
        this.serverChannel = ServerSocketChannel.open(family);
        serverChannel.configureBlocking(false);
        serverChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
        if (reusePort) {
            try {
                // SO_REUSEPORT only takes effect when set before bind. Platforms without it just
                // run without it.
                serverChannel.setOption(java.net.StandardSocketOptions.SO_REUSEPORT, true);
            } catch (UnsupportedOperationException ignored) {
                // Platform doesn't support SO_REUSEPORT
            }
        }
        try {
            serverChannel.bind(new InetSocketAddress(host, port));
        } catch (IOException e) {
            // Port in use, for one: release what was opened for this server
            serverChannel.close();
            // The worker threads were never started, so closing their selectors is enough.
            for (NioWorker worker : workers) worker.close();
            handlerExecutor.shutdown();
            throw e;
        }

        // Create acceptor selector
        this.acceptorSelector = Selector.open();
        // Registering needs the channel in non-blocking mode, which was set above.
        serverChannel.register(acceptorSelector, SelectionKey.OP_ACCEPT);

        this.acceptorThread = new Thread(this::acceptLoop, "zeph-nio-acceptor");

        log.info("HTTP Server (NIO) listening on " + host + ":" + port +
                          " with " + numWorkers + " workers" + (streamingMode ? " (streaming mode)" : ""));
    }

    private void acceptLoop() {
        while (running.get()) {
            try {
                int ready = acceptorSelector.select(SELECT_TIMEOUT_MS);

                if (ready > 0) {
                    Set<SelectionKey> selectedKeys = acceptorSelector.selectedKeys();
                    Iterator<SelectionKey> iter = selectedKeys.iterator();

                    while (iter.hasNext()) {
                        SelectionKey key = iter.next();
                        iter.remove();

                        if (key.isAcceptable()) {
                            // A non-blocking accept returns null when no connection is pending.
                            SocketChannel clientChannel = serverChannel.accept();
                            if (clientChannel != null) {
                                long connId = connectionIdGenerator.incrementAndGet();

                                // Math.abs of the remainder keeps the index in range after the
                                // counter wraps past Integer.MAX_VALUE. With 3 workers,
                                // Integer.MIN_VALUE % 3 is -2, which picks worker 2.
                                int workerIdx = Math.abs(nextWorker.getAndIncrement() % numWorkers);
                                workers[workerIdx].addConnection(clientChannel, connId);
                            }
                        }
                    }
                }


            } catch (ClosedSelectorException e) {
                break;
            } catch (Exception e) {
                if (running.get()) {
                    log.error("NIO Acceptor error: " + e.getMessage(), e);
                }
            }
        }
    }

    @Override
    public void run() {
        // running is set before the threads start, because their loops exit at once while it is
        // false.
        running.set(true);

        // Start worker threads
        for (NioWorker worker : workers) {
            worker.start();
        }

        // Start acceptor thread
        acceptorThread.start();

        log.info("HTTP Server (NIO) started with " + numWorkers + " workers");

        // Wait for acceptor thread
        try {
            // run blocks until stop ends the acceptor loop.
            acceptorThread.join();
        } catch (InterruptedException ignored) {}
    }

    @Override
    public void stop() {
        running.set(false);
        // The wakeups make the selects return now instead of after up to SELECT_TIMEOUT_MS. Open
        // connections are not closed here; close does that.
        acceptorSelector.wakeup();

        // Wake up all workers
        for (NioWorker worker : workers) {
            worker.stop();
        }

        try {
            serverChannel.close();
        } catch (IOException ignored) {}
    }

    @Override
    public boolean gracefulShutdown(long timeoutMs) {
        log.info("Initiating graceful shutdown (timeout: " + timeoutMs + "ms)");
        draining.set(true);

        try {
            // Closing the listening channel stops new connections while existing ones finish.
            serverChannel.close();
        } catch (IOException ignored) {}

        long deadline = System.currentTimeMillis() + timeoutMs;
        int lastCount = -1;

        while (System.currentTimeMillis() < deadline) {
            int activeCount = getActiveConnectionCount();
            if (activeCount == 0) {
                log.info("Graceful shutdown complete - all connections drained");
                stop();
                return true;
            }

            if (activeCount != lastCount) {
                log.info("Graceful shutdown: " + activeCount + " connections remaining");
                lastCount = activeCount;
            }

            // Waking the workers runs their idle and completion checks, so connections can end
            // during the wait.
            for (NioWorker worker : workers) worker.selector.wakeup();
            try { Thread.sleep(100); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
        }

        int remaining = getActiveConnectionCount();
        log.warn("Graceful shutdown timeout - " + remaining + " connections forcibly closed");
        stop();
        return false;
    }

    @Override
    public int getActiveConnectionCount() {
        int count = 0;
        for (NioWorker worker : workers) {
            count += worker.connections.size();
        }
        return count;
    }

    @Override
    public boolean isDraining() {
        return draining.get();
    }

    @Override
    public void close() {
        stop();
        try {
            acceptorThread.join(2000);
            for (NioWorker worker : workers) {
                // Interrupting a thread blocked in select makes the select return at once.
                worker.thread.interrupt();
                worker.thread.join(1000);
            }
        } catch (InterruptedException ignored) {}

        // Close all workers
        for (NioWorker worker : workers) {
            worker.close();
        }

        try {
            acceptorSelector.close();
        } catch (IOException ignored) {}

        if (handlerExecutor != null) {
            handlerExecutor.shutdown();
            try {
                // Handlers and body readers get 5 seconds to finish before they are interrupted.
                if (!handlerExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                    handlerExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                handlerExecutor.shutdownNow();
            }
        }
    }

    @Override
    public int getPort() {
        // This is the port as given. With 0 it returns 0, not the ephemeral port the channel
        // bound.
        return port;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public boolean isRunning() {
        return running.get();
    }

    /**
     * Main method for testing.
     */
    public static void main(String[] args) {
        int port = 8080;
        int workers = Runtime.getRuntime().availableProcessors();

        if (args.length > 0) port = Integer.parseInt(args[0]);
        if (args.length > 1) workers = Integer.parseInt(args[1]);

        log.info("Starting NIO HTTP Server");
        log.info("Port: " + port + ", Workers: " + workers);

        try {
            HttpServerNio server = new HttpServerNio("0.0.0.0", port, workers, request -> {
                String path = request.getPath();
                return switch (path) {
                    case "/", "/hello" -> HttpResponse.ok("Hello from Zeph NIO!");
                    case "/json" -> HttpResponse.json("{\"message\": \"Hello!\"}");
                    default -> HttpResponse.notFound();
                };
            });

            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                log.info("Shutting down...");
                server.stop();
                server.close();
            }));

            server.run();

        } catch (Exception e) {
            log.error("Error: " + e.getMessage(), e);
        }
    }
}
