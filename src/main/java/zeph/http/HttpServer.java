package zeph.http;

import java.util.function.Function;

/**
 * A server built by Builder; run() blocks, so stop() or close() is normally called from another
 * thread.
 */
public interface HttpServer extends AutoCloseable {
    
    /**
     * Start the server (blocks until stopped)
     */
    void run();
    
    /**
     * Stop the server
     */
    void stop();
    
    /**
     * Close and release resources
     */
    @Override
    void close();
    
    /**
     * Get the port the server is listening on
     */
    int getPort();
    
    /**
     * Get the host the server is bound to
     */
    String getHost();
    
    /**
     * Check if server is running
     */
    boolean isRunning();
    
    /**
     * Perform graceful shutdown with timeout.
     * Stops accepting new connections and waits for in-flight requests to complete.
     * 
     * @param timeoutMs maximum time to wait for in-flight requests
     * @return true if all requests completed, false if timeout occurred
     */
    default boolean gracefulShutdown(long timeoutMs) {
        // The default stops at once, ignores the timeout and always returns true.
        stop();
        return true;
    }
    
    /**
     * Get the number of active connections.
     * Useful for monitoring and graceful shutdown decisions.
     */
    default int getActiveConnectionCount() {
        // The default always reports 0, whatever connections are open.
        return 0;
    }
    
    /**
     * Check if server is draining (not accepting new connections but processing existing).
     */
    default boolean isDraining() {
        return false;
    }
    
    /**
     * Builder for creating HTTP servers with various options
     */
    class Builder {
        private String host = "0.0.0.0";
        private int port = 8080;
        /**
         * Read once, when the Builder is created.
         */
        private int workers = Runtime.getRuntime().availableProcessors();
        private Function<HttpRequest, HttpResponse> handler;
        private boolean streamingMode = false;
        private long maxBodySize = -1;
        private int idleTimeoutMs = 30000;  // 30 seconds default
        
        public Builder host(String host) {
            this.host = host;
            return this;
        }
        
        public Builder port(int port) {
            this.port = port;
            return this;
        }
        
        public Builder workers(int workers) {
            this.workers = workers;
            return this;
        }
        
        public Builder handler(Function<HttpRequest, HttpResponse> handler) {
            this.handler = handler;
            return this;
        }
        
        public Builder streamingMode(boolean streamingMode) {
            this.streamingMode = streamingMode;
            return this;
        }
        
        /**
         * Set maximum request body size in bytes.
         */
        public Builder maxBodySize(long maxBodySize) {
            this.maxBodySize = maxBodySize;
            return this;
        }
        
        /**
         * Set idle connection timeout in milliseconds.
         * Connections with no activity for this duration will be closed.
         * Default is 30000ms (30 seconds).
         */
        public Builder idleTimeout(int idleTimeoutMs) {
            this.idleTimeoutMs = idleTimeoutMs;
            return this;
        }
        
        /**
         * Only the handler is checked; host, port, workers, body size and timeout are passed on as
         * given.
         */
        public HttpServer build() throws Exception {
            if (handler == null) {
                throw new IllegalStateException("Handler must be set");
            }
            return new HttpServerNio(host, port, workers, handler, streamingMode, false, maxBodySize, idleTimeoutMs);
        }
    }
    
    static Builder builder() {
        return new Builder();
    }
    
    /**
     * Quick factory method for simple servers
     */
    static HttpServer create(int port, Function<HttpRequest, HttpResponse> handler) throws Exception {
        // Uses the Builder defaults for everything except port and handler.
        return builder().port(port).handler(handler).build();
    }
}
