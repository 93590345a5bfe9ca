package zeph.http;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Object pool for byte arrays to reduce GC pressure in hot paths.
 *
 * Uses size-class based pooling for efficiency.
 *
 * Thread-safety: Uses lock-free ConcurrentLinkedQueue per size class.
 */
public class ByteArrayPool {

    // Size classes (powers of 2 for efficiency)
    private static final int[] SIZE_CLASSES = {
        4 * 1024,      // 4KB
        8 * 1024,      // 8KB
        16 * 1024,     // 16KB
        32 * 1024,     // 32KB
        64 * 1024,     // 64KB
        256 * 1024,    // 256KB
        1024 * 1024    // 1MB - max pooled size
    };

    // Maximum buffers to keep per size class
    private static final int MAX_POOL_SIZE = 32;

    // Maximum buffer size to pool (larger allocated directly)
    private static final int MAX_POOLED_SIZE = 1024 * 1024;

    // Per-size-class pools
    private final ConcurrentLinkedQueue<byte[]>[] pools;

    // Shared singleton pool
    private static final ByteArrayPool INSTANCE = new ByteArrayPool();

    public static ByteArrayPool getInstance() {
        return INSTANCE;
    }

    @SuppressWarnings("unchecked")
    private ByteArrayPool() {
        // Java cannot create a generic array directly, hence the raw array and the unchecked
        // suppression above.
        pools = new ConcurrentLinkedQueue[SIZE_CLASSES.length];
        for (int i = 0; i < SIZE_CLASSES.length; i++) {
            pools[i] = new ConcurrentLinkedQueue<>();
        }
    }

    /**
     * Acquire a byte array of at least the requested size.
     * May return a larger array than requested.
     *
     * @param minSize minimum size needed
     * @return byte array of at least minSize bytes
     */
    public byte[] acquire(int minSize) {
        // Requests above 1MB are never pooled, and release drops such arrays later.
        if (minSize > MAX_POOLED_SIZE) {
            // Too large to pool, allocate directly
            return new byte[minSize];
        }

        // Rounds up to the next class: 5000 bytes gets an 8KB array and 100KB gets 256KB, while
        // zero or negative sizes get 4KB. Arrays taken from the pool are not cleared and may still
        // hold an earlier user's bytes.
        int classIndex = getSizeClassIndex(minSize);
        byte[] buf = pools[classIndex].poll();

        if (buf != null) {
            return buf;
        }

        // No pooled buffer available, allocate new
        return new byte[SIZE_CLASSES[classIndex]];
    }

    /**
     * Release a byte array back to the pool.
     * The array should have been acquired from this pool.
     *
     * @param buf the buffer to release
     */
    public void release(byte[] buf) {
        if (buf == null || buf.length > MAX_POOLED_SIZE) {
            return; // Don't pool null or oversized buffers
        }

        // Only arrays whose length equals a class size are kept. Any other length is dropped.
        int classIndex = getExactSizeClassIndex(buf.length);
        if (classIndex >= 0) {
            ConcurrentLinkedQueue<byte[]> pool = pools[classIndex];
            // Each class is capped at 32 arrays, so the pool holds at most about 32 x 1404KB =
            // 44,928KB.
            if (pool.size() < MAX_POOL_SIZE) {
                pool.offer(buf);
            }
            // If pool is full, let GC collect the buffer
        }
    }

    /**
     * Get the smallest size class that can hold minSize bytes.
     */
    private int getSizeClassIndex(int minSize) {
        for (int i = 0; i < SIZE_CLASSES.length; i++) {
            if (SIZE_CLASSES[i] >= minSize) {
                return i;
            }
        }
        // Only reached for sizes above 1MB, which acquire already sends elsewhere.
        return SIZE_CLASSES.length - 1;
    }

    /**
     * Get the exact size class index for a given size.
     *
     * @return index if buffer size matches a size class, -1 otherwise
     */
    private int getExactSizeClassIndex(int size) {
        for (int i = 0; i < SIZE_CLASSES.length; i++) {
            if (SIZE_CLASSES[i] == size) {
                return i;
            }
        }
        return -1; // Not a pooled size
    }

    /**
     * Clear all pooled buffers.
     */
    public void clear() {
        for (ConcurrentLinkedQueue<byte[]> pool : pools) {
            pool.clear();
        }
    }

    /**
     * Get statistics about pool usage.
     */
    public String getStats() {
        StringBuilder sb = new StringBuilder("ByteArrayPool stats:\n");
        for (int i = 0; i < SIZE_CLASSES.length; i++) {
            sb.append("  ").append(SIZE_CLASSES[i]).append("B: ")
              .append(pools[i].size()).append(" cached\n");
        }
        return sb.toString();
    }
}
