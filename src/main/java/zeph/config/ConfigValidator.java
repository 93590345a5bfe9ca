package zeph.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Validates configuration parameters to prevent invalid settings.
 * All validation methods throw IllegalArgumentException for invalid values.
 */
public class ConfigValidator {

    // Port ranges
    public static final int MIN_PORT = 1;
    public static final int MAX_PORT = 65535;
    /**
     * Ports below this are still accepted. validatePortWithWarning only returns a warning for them
     * and never throws because of it.
     */
    public static final int MIN_PRIVILEGED_PORT = 1024;

    // Worker limits
    public static final int MIN_WORKERS = 1;
    public static final int MAX_WORKERS = 1024;

    // Buffer sizes
    public static final int MIN_BUFFER_SIZE = 1024;          // 1KB minimum
    public static final int MAX_BUFFER_SIZE = 16 * 1024 * 1024; // 16MB maximum
    public static final int MIN_RING_SIZE = 16;
    public static final int MAX_RING_SIZE = 32768;

    /**
     * Validate a port number.
     *
     * @param port the port to validate
     * @throws IllegalArgumentException if port is invalid
     */
    public static void validatePort(int port) {
        // Both bounds are inclusive, so 0 is rejected and 65535 is allowed.
        if (port < MIN_PORT || port > MAX_PORT) {
            throw new IllegalArgumentException(
                    "Port must be between " + MIN_PORT + " and " + MAX_PORT + ", got: " + port);
        }
    }

    /**
     * Validate a port number with privileged port warning.
     *
     * @param port the port to validate
     * @return warning message if privileged port, null otherwise
     * @throws IllegalArgumentException if port is invalid
     */
    public static String validatePortWithWarning(int port) {
        // The range check runs first, so an out-of-range port throws instead of producing a
        // warning.
        validatePort(port);
        if (port < MIN_PRIVILEGED_PORT) {
            return "Using privileged port " + port + " (requires root/admin privileges)";
        }
        return null;
    }

    /**
     * Validate worker count.
     *
     * @param workers the number of worker processes
     * @throws IllegalArgumentException if worker count is invalid
     */
    public static void validateWorkerCount(int workers) {
        if (workers < MIN_WORKERS) {
            throw new IllegalArgumentException(
                    "Worker count must be at least " + MIN_WORKERS + ", got: " + workers);
        }
        if (workers > MAX_WORKERS) {
            throw new IllegalArgumentException(
                    "Worker count exceeds maximum " + MAX_WORKERS + ", got: " + workers);
        }
    }

    /**
     * Validate worker count with CPU recommendation.
     *
     * @param workers the number of worker processes
     * @return warning if count is unusual, null otherwise
     * @throws IllegalArgumentException if worker count is invalid
     */
    public static String validateWorkerCountWithRecommendation(int workers) {
        validateWorkerCount(workers);

        int cpus = Runtime.getRuntime().availableProcessors();
        // For example, with 8 processors, 16 workers pass silently and 17 return a warning. The
        // result depends on the machine running the check.
        if (workers > cpus * 2) {
            return "Worker count " + workers + " exceeds 2x CPU count (" + cpus +
                    "), may cause excessive context switching";
        }
        return null;
    }

    /**
     * Validate buffer size.
     *
     * @param size the buffer size in bytes
     * @throws IllegalArgumentException if size is invalid
     */
    public static void validateBufferSize(int size) {
        if (size < MIN_BUFFER_SIZE) {
            throw new IllegalArgumentException(
                    "Buffer size must be at least " + MIN_BUFFER_SIZE + " bytes, got: " + size);
        }
        if (size > MAX_BUFFER_SIZE) {
            throw new IllegalArgumentException(
                    "Buffer size exceeds maximum " + MAX_BUFFER_SIZE + " bytes, got: " + size);
        }
    }

    /**
     * Validate ring buffer size.
     *
     * @param size the ring buffer size
     * @throws IllegalArgumentException if size is invalid
     */
    public static void validateRingSize(int size) {
        if (size < MIN_RING_SIZE) {
            throw new IllegalArgumentException(
                    "Ring size must be at least " + MIN_RING_SIZE + ", got: " + size);
        }
        if (size > MAX_RING_SIZE) {
            throw new IllegalArgumentException(
                    "Ring size exceeds maximum " + MAX_RING_SIZE + ", got: " + size);
        }
        // Exactly one set bit means a power of two. With the range checks above, the accepted
        // sizes are 16, 32, 64, up to 32768.
        if (Integer.bitCount(size) != 1) {
            throw new IllegalArgumentException(
                    "Ring size should be a power of 2 for optimal performance, got: " + size);
        }
    }

    /**
     * Validate IP address.
     *
     * @param ip the IP address
     * @throws IllegalArgumentException if invalid
     */
    public static void validateIpAddress(String ip) {
        if (ip == null || ip.isEmpty()) {
            throw new IllegalArgumentException("IP address cannot be null or empty");
        }

        // Allow common special values
        if (ip.equals("0.0.0.0") || ip.equals("::") || ip.equals("localhost")) {
            return;
        }

        // Basic IPv4 validation
        if (ip.matches("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$")) {
            String[] parts = ip.split("\\.");
            for (String part : parts) {
                int num = Integer.parseInt(part);
                if (num < 0 || num > 255) {
                    throw new IllegalArgumentException("Invalid IPv4 address: " + ip);
                }
            }
            return;
        }

        // IPv6 check (basic)
        if (ip.contains(":")) {
            // Accept IPv6 (don't validate in detail)
            return;
        }

        throw new IllegalArgumentException("Invalid IP address format: " + ip);
    }

    /**
     * Validate HTTP/2 initial window size.
     *
     * @param size the window size in bytes
     * @throws IllegalArgumentException if invalid
     */
    public static void validateHttp2InitialWindowSize(int size) {
        // HTTP/2 spec allows 0 to 2^31-1
        if (size < 0) {
            throw new IllegalArgumentException(
                    "HTTP/2 initial window size cannot be negative: " + size);
        }
        // 0 is actually valid (means no data can be sent until window updates)
        // but unusual for a server
        if (size > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(
                    "HTTP/2 initial window size exceeds maximum: " + size);
        }
    }

    /**
     * Validate timeout value.
     *
     * @param timeoutMs timeout in milliseconds
     * @param name      parameter name for error message
     * @throws IllegalArgumentException if invalid
     */
    public static void validateTimeout(long timeoutMs, String name) {
        if (timeoutMs < 0) {
            throw new IllegalArgumentException(
                    name + " timeout cannot be negative: " + timeoutMs);
        }
        // Reject timeouts larger than 24 hours
        if (timeoutMs > 24L * 60 * 60 * 1000) {
            throw new IllegalArgumentException(
                    name + " timeout exceeds 24 hours, likely a mistake: " + timeoutMs);
        }
    }

    /**
     * Validate a complete server configuration and return warnings.
     *
     * @param ip          server IP
     * @param port        server port
     * @param workerCount number of workers
     * @param ringSize    ring buffer size
     * @return array of warning messages (empty if none)
     * @throws IllegalArgumentException if configuration is invalid
     */
    public static String[] validateServerConfig(String ip, int port, int workerCount, int ringSize) {
        // Checks run in the order IP, port, workers, ring size. The first failure throws, and any
        // warnings collected so far are lost. Buffer size and timeouts are not checked here.
        List<String> warnings = new ArrayList<>();

        // Validate and collect warnings
        validateIpAddress(ip);

        String portWarning = validatePortWithWarning(port);
        if (portWarning != null) warnings.add(portWarning);

        String workerWarning = validateWorkerCountWithRecommendation(workerCount);
        if (workerWarning != null) warnings.add(workerWarning);

        validateRingSize(ringSize);

        // Never returns null. With no warnings the result is an empty array.
        return warnings.toArray(new String[0]);
    }
}
