package zeph.client;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * HTTP client connection pool settings and active connection counter.
 *
 * <h3>Usage</h3>
 * <pre>{@code
 * // Create pool
 * HttpClientConnectionPool pool = new HttpClientConnectionPool();
 *
 * // Or with custom settings
 * HttpClientConnectionPool pool = new HttpClientConnectionPool(
 *     20,    // max connections per host
 *     200,   // max total connections
 *     60000, // idle timeout ms
 *     30000  // connection timeout ms
 * );
 * }</pre>
 */
public class HttpClientConnectionPool implements AutoCloseable
{

    /** Maximum connections per host */
    private final int                  maxConnectionsPerHost;

    /** Maximum total connections across all hosts */
    private final int                  maxTotalConnections;

    /** Idle timeout in milliseconds */
    private final long                 idleTimeout;

    /** Connection timeout in milliseconds */
    private final long                 connectionTimeout;

    /** Number of active connections in use */
    private final AtomicInteger        activeConnections = new AtomicInteger(0);

    /**
     * Create a connection pool with default settings.
     */
    public HttpClientConnectionPool()
    {
        // Defaults: 20 per host, 200 in total, 60 s idle timeout and 30 s connection timeout.
        this(20, 200, 60000, 30000);
    }

    /**
     * Create a connection pool with custom settings.
     *
     * @param maxConnectionsPerHost max connections per host
     * @param maxTotalConnections max total connections
     * @param idleTimeout idle timeout in milliseconds
     * @param connectionTimeout connection timeout in milliseconds
     */
    public HttpClientConnectionPool(int maxConnectionsPerHost, int maxTotalConnections,
            long idleTimeout, long connectionTimeout)
    {
        // Values are stored as given, without range checks. This class only keeps them; it does
        // not enforce them.
        this.maxConnectionsPerHost = maxConnectionsPerHost;
        this.maxTotalConnections = maxTotalConnections;
        this.idleTimeout = idleTimeout;
        this.connectionTimeout = connectionTimeout;
    }

    /**
     * Get pool statistics.
     *
     * @return statistics object
     */
    public Stats getStats()
    {
        int active = activeConnections.get();
        // Only the active count is tracked. hosts and idle are always 0, and inUse and total both
        // equal the active count.
        return new Stats(0, 0, active, active);
    }

    /**
     * Register an active connection.
     */
    public void incrementActive()
    {
        // Atomic, so connections on different threads may register concurrently.
        activeConnections.incrementAndGet();
    }

    /**
     * Unregister an active connection.
     */
    public void decrementActive()
    {
        // The counter has no floor. Each call here should pair with one incrementActive.
        activeConnections.decrementAndGet();
    }

    /**
     * Get the maximum connections per host.
     *
     * @return max connections per host
     */
    public int getMaxConnectionsPerHost()
    {
        return maxConnectionsPerHost;
    }

    /**
     * Get the maximum total connections.
     *
     * @return max total connections
     */
    public int getMaxTotalConnections()
    {
        return maxTotalConnections;
    }

    /**
     * Get the idle timeout in milliseconds.
     *
     * @return idle timeout
     */
    public long getIdleTimeout()
    {
        return idleTimeout;
    }

    /**
     * Get the connection timeout in milliseconds.
     *
     * @return connection timeout
     */
    public long getConnectionTimeout()
    {
        return connectionTimeout;
    }

    /**
     * Close the connection pool, resetting the active connection count.
     */
    @Override
    public void close()
    {
        // Only zeroes the counter. The limits stay, and the instance keeps counting if used
        // afterwards.
        activeConnections.set(0);
    }

    /**
     * Connection pool statistics.
     */
    public record Stats(int hosts, int idle, int inUse, long total) {
        @Override
        public String toString()
        {
            // total is a long; %d formats both int and long.
            return String.format("HttpClientConnectionPool[hosts=%d, idle=%d, inUse=%d, total=%d]",
                    hosts, idle, inUse, total);
        }
    }
}
