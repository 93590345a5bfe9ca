package zeph.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * InputStream that reads from a queue fed by the IO thread.
 * Used in streaming mode to allow handlers to read data as it arrives.
 * 
 * The IO thread feeds data via feedData(). When complete, complete() signals EOF.
 * If an error occurs, signalError() propagates the error to readers.
 */
public class StreamingBodyInputStream extends InputStream {
    
    // Pooled chunk wrapper to track lifecycle
    private static class PooledChunk {
        /**
         * pooled decides whether release() returns data to ByteArrayPool; arrays from the
         * non-pooled feedData are never returned.
         */
        final byte[] data;
        final int length;
        final boolean pooled;
        
        PooledChunk(byte[] data, int length, boolean pooled) {
            this.data = data;
            this.length = length;
            this.pooled = pooled;
        }
        
        void release() {
            if (pooled && data != null) {
                ByteArrayPool.getInstance().release(data);
            }
        }
    }
    
    // Sentinel values for stream state
    private static final PooledChunk END_MARKER = new PooledChunk(null, 0, false);
    private static final PooledChunk ERROR_MARKER = new PooledChunk(null, 0, false);
    
    /**
     * Unbounded, so put() in feedData never waits for space; a slow reader lets buffered chunks
     * grow without limit.
     */
    private final BlockingQueue<PooledChunk> dataQueue = new LinkedBlockingQueue<>();
    /**
     * Stored for getContentLength only; read() does not stop at this length.
     */
    private final long contentLength;
    /**
     * Plain fields, unlike the flags below, so updates to them are not guaranteed visible across
     * threads.
     */
    private PooledChunk currentChunk;
    private int currentOffset;
    private long totalRead;
    private volatile boolean closed;
    private volatile boolean completed;
    private volatile IOException error;
    
    /**
     * Create a streaming body input stream with the given content length.
     * 
     * @param contentLength The expected content length
     */
    public StreamingBodyInputStream(long contentLength) {
        this.contentLength = contentLength;
        this.totalRead = 0;
        this.closed = false;
        this.completed = false;
    }
    
    /**
     * Feed a data chunk that is not pooled.
     * The array is queued as is; the caller must not reuse it.
     */
    public void feedData(byte[] data) {
        // The whole array is used as the chunk.
        feedData(data, data.length, false);
    }
    
    /**
     * Feed a pooled data chunk.
     * The buffer is returned to the pool once it has been read or discarded.
     */
    public void feedData(byte[] data, int length) {
        feedData(data, length, true);
    }
    
    /**
     * Internal feedData that queues the chunk.
     * 
     * @param data The source data
     * @param length The length of data to use
     * @param usePool If true, data is a pooled buffer that is released after use.
     */
    private void feedData(byte[] data, int length, boolean usePool) {
        // Data arriving after close or complete is dropped; a pooled buffer is returned now so it
        // is not lost.
        if (closed || completed) {
            if (usePool) {
                ByteArrayPool.getInstance().release(data);
            }
            return;
        }
        try {
            dataQueue.put(new PooledChunk(data, length, usePool));
        } catch (InterruptedException e) {
            // On interrupt the chunk is dropped, its buffer released and the interrupt flag
            // restored.
            if (usePool) {
                ByteArrayPool.getInstance().release(data);
            }
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Signal that all data has been received.
     */
    public void complete() {
        // Repeat calls do nothing, so at most one END_MARKER is queued.
        if (completed) return;
        completed = true;
        try {
            dataQueue.put(END_MARKER);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Signal an error to readers.
     */
    public void signalError(IOException e) {
        // The error is set before the marker is queued, so a reader that takes the marker finds
        // it. Chunks still queued are never returned, because read() checks error first.
        this.error = e;
        try {
            dataQueue.put(ERROR_MARKER);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
    
    @Override
    public int read() throws IOException {
        byte[] buf = new byte[1];
        int n = read(buf, 0, 1);
        // read() returns 0 only for len 0, so here n <= 0 means end of stream.
        return n <= 0 ? -1 : buf[0] & 0xFF;
    }
    
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (closed) {
            throw new IOException("Stream closed");
        }
        if (error != null) {
            throw error;
        }
        
        // Use remaining data from current chunk
        if (currentChunk != null && currentOffset < currentChunk.length) {
            int available = currentChunk.length - currentOffset;
            int toRead = Math.min(available, len);
            System.arraycopy(currentChunk.data, currentOffset, b, off, toRead);
            currentOffset += toRead;
            totalRead += toRead;
            
            // Release chunk back to pool when fully read
            if (currentOffset >= currentChunk.length) {
                currentChunk.release();
                currentChunk = null;
            }
            return toRead;
        }
        
        // Wait for next chunk
        try {
            PooledChunk chunk;
            while (true) {
                // The 100 ms poll lets the loop notice close(), which queues no marker, and error
                // or completion set from another thread.
                chunk = dataQueue.poll(100, TimeUnit.MILLISECONDS);
                
                // Poll with timeout to allow checking closed/error status
                while (chunk == null && !closed && error == null && !completed) {
                    chunk = dataQueue.poll(100, TimeUnit.MILLISECONDS);
                }
                
                if (error != null) {
                    throw error;
                }
                if (closed) {
                    return -1;
                }
                // A null chunk means a flag ended the wait; completion with an empty queue counts
                // as EOF.
                if (chunk == END_MARKER || chunk == null) {
                    return -1;  // EOF
                }
                if (chunk == ERROR_MARKER) {
                    throw error != null ? error : new IOException("Stream error");
                }
                // Zero-length chunks are skipped so a read with len > 0 never returns 0.
                if (chunk.length != 0) {
                    break;
                }
                // Skip empty chunks and release them
                chunk.release();
            }
            
            currentChunk = chunk;
            currentOffset = 0;
            
            int available = chunk.length;
            int toRead = Math.min(available, len);
            System.arraycopy(chunk.data, 0, b, off, toRead);
            // A chunk larger than len stays as currentChunk; the next call serves its remainder.
            currentOffset = toRead;
            totalRead += toRead;
            
            // Release chunk back to pool when fully read
            if (currentOffset >= currentChunk.length) {
                currentChunk.release();
                currentChunk = null;
            }
            return toRead;
            
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Read interrupted", e);
        }
    }
    
    @Override
    public int available() throws IOException {
        // Counts only the current chunk, or else the first queued chunk, not the whole queue.
        if (currentChunk != null) {
            return currentChunk.length - currentOffset;
        }
        // Check if there's data in queue
        PooledChunk peeked = dataQueue.peek();
        if (peeked != null && peeked != END_MARKER && peeked != ERROR_MARKER) {
            return peeked.length;
        }
        return 0;
    }
    
    @Override
    public void close() throws IOException {
        // Set first so feedData drops new data and a waiting reader returns -1.
        closed = true;
        // Release any pending chunks
        if (currentChunk != null) {
            currentChunk.release();
            currentChunk = null;
        }
        PooledChunk chunk;
        while ((chunk = dataQueue.poll()) != null) {
            if (chunk != END_MARKER && chunk != ERROR_MARKER) {
                chunk.release();
            }
        }
    }
    
    /**
     * Get the total bytes read so far.
     */
    public long getTotalRead() {
        return totalRead;
    }
    
    /**
     * Get the expected content length.
     */
    public long getContentLength() {
        return contentLength;
    }
    
    /**
     * Drain all data currently buffered (up to the end or error marker)
     * without waiting, and return it as a byte array.
     * 
     * @return All buffered bytes, or empty array if nothing is buffered
     */
    public byte[] drainAllData() {
        // Stops at, and removes, the first marker; a later read() then relies on the completed or
        // error flags instead of the marker.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        // First, drain current chunk if any
        if (currentChunk != null && currentOffset < currentChunk.length) {
            baos.write(currentChunk.data, currentOffset, currentChunk.length - currentOffset);
            currentChunk.release();
            currentChunk = null;
            // Drained bytes are not added to totalRead.
            currentOffset = 0;
        }
        
        // Then drain all remaining chunks from queue
        PooledChunk chunk;
        while ((chunk = dataQueue.poll()) != null) {
            if (chunk == END_MARKER || chunk == ERROR_MARKER) {
                break;
            }
            baos.write(chunk.data, 0, chunk.length);
            chunk.release();
        }
        
        return baos.toByteArray();
    }
}
