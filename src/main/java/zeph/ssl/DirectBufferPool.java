/*
 * Keeps a static pool of direct ByteBuffers in seven fixed capacity classes. acquire rounds a
 * request up to the smallest class and reuses a queued buffer if there is one; otherwise it
 * allocates a new buffer of that class size. Requests above the largest class get an exact-size
 * buffer that release can never match to a class. release queues a direct buffer again only if its
 * capacity equals a class exactly and that class holds fewer than 64. All state is the per-class
 * queues, which callers share without locks.
 */
package zeph.ssl;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 高性能直接缓冲区池，用于零拷贝网络I/O
 * <p>
 * 设计原则：
 * 1. 按常用大小分级复用直接缓冲区
 * 2. 使用ConcurrentLinkedQueue实现无锁池
 * 3. 避免GC压力，减少内存分配开销
 */
public class DirectBufferPool {
    
    /**
     * Must stay in ascending order, because findSizeClass returns the first entry that is at least
     * the requested size.
     */
    private static final int[] SIZE_CLASSES = {
        16384,   // 16KB
        32768,   // 32KB
        65536,   // 64KB
        131072,  // 128KB
        262144,  // 256KB
        524288,  // 512KB
        1048576  // 1MB
    };
    
    /**
     * POOLS[i] holds idle buffers whose capacity is exactly SIZE_CLASSES[i].
     */
    private static final ConcurrentLinkedQueue<ByteBuffer>[] POOLS;
    
    private static final int MAX_POOLED_PER_CLASS = 64;
    
    static {
        // Java cannot create an array of a generic type, so a raw array is created and assigned
        // unchecked.
        @SuppressWarnings("unchecked")
        ConcurrentLinkedQueue<ByteBuffer>[] pools = new ConcurrentLinkedQueue[SIZE_CLASSES.length];
        POOLS = pools;
        for (int i = 0; i < SIZE_CLASSES.length; i++) {
            POOLS[i] = new ConcurrentLinkedQueue<ByteBuffer>();
        }
    }
    
    /**
     * 获取一个直接缓冲区
     * 
     * @param minSize 最小需要的缓冲区大小
     * @return 直接缓冲区，capacity至少为minSize
     */
    public static ByteBuffer acquire(int minSize) {
        // For example, acquire(20000) maps to class 1 and returns a 32768-byte buffer. A size of
        // zero or below maps to class 0.
        int sizeClass = findSizeClass(minSize);
        
        if (sizeClass >= 0) {
            ByteBuffer buffer = POOLS[sizeClass].poll();
            if (buffer != null) {
                // A reused buffer keeps its old bytes; clear only resets position and limit.
                buffer.clear();
                return buffer;
            }
            // 池中没有可用缓冲区，创建新的
            return ByteBuffer.allocateDirect(SIZE_CLASSES[sizeClass]);
        }
        
        // 超大缓冲区，直接分配
        return ByteBuffer.allocateDirect(minSize);
    }
    
    /**
     * 归还一个直接缓冲区到池中
     * 
     * @param buffer 要归还的缓冲区
     */
    public static void release(ByteBuffer buffer) {
        if (buffer == null || !buffer.isDirect()) {
            return;
        }
        
        int capacity = buffer.capacity();
        // An exact match is required so that an odd-sized or oversized buffer never lands in a
        // class whose capacity acquire assumes.
        int sizeClass = findExactSizeClass(capacity);
        
        if (sizeClass >= 0) {
            ConcurrentLinkedQueue<ByteBuffer> pool = POOLS[sizeClass];
            if (pool.size() < MAX_POOLED_PER_CLASS) {
                buffer.clear();
                pool.offer(buffer);
            }
            // 池已满，让GC回收
        }
        // 非标准大小的缓冲区不入池，让GC回收
    }
    
    /**
     * 查找最适合的尺寸类别（向上取整）
     */
    private static int findSizeClass(int size) {
        for (int i = 0; i < SIZE_CLASSES.length; i++) {
            if (SIZE_CLASSES[i] >= size) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * 查找精确匹配的尺寸类别
     */
    private static int findExactSizeClass(int capacity) {
        for (int i = 0; i < SIZE_CLASSES.length; i++) {
            if (SIZE_CLASSES[i] == capacity) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * 获取池状态（用于调试）
     */
    public static String getStats() {
        // Each line reports a class in KB and how many idle buffers it holds. For example, class 0
        // prints as 16KB.
        StringBuilder sb = new StringBuilder("DirectBufferPool stats:\n");
        for (int i = 0; i < SIZE_CLASSES.length; i++) {
            sb.append(String.format("  %dKB: %d pooled%n", 
                    SIZE_CLASSES[i] / 1024, 
                    POOLS[i].size()));
        }
        return sb.toString();
    }
}
