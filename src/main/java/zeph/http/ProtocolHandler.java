package zeph.http;

/**
 * Interface for protocol-specific connection handling.
 */
public interface ProtocolHandler {
    
    /**
     * Process incoming data and produce response data.
     * 
     * @param data received data
     * @param offset offset into data
     * @param length number of bytes to process
     * @return response data to send, or null
     */
    byte[] processData(byte[] data, int offset, int length);
    
    /**
     * Check if connection should stay open for more requests.
     * 
     * @return true if connection should remain open
     */
    boolean isKeepAlive();
    
    /**
     * Check if connection is in valid state.
     * 
     * @return true if connection is open
     */
    boolean isOpen();
    
    /**
     * Get the protocol name for logging/debugging.
     */
    String getProtocol();
    
    /**
     * Check if there's more data to write (streaming response).
     * @return true if pending streaming data exists
     */
    boolean hasPendingStreaming();
    
    /**
     * Continue streaming data after socket was writable.
     * @return next data chunk, or null if done
     */
    byte[] continueStreaming();
    
    /**
     * Check if there is pending write data to send.
     * @return true if there is data to send
     */
    boolean hasPendingWrite();
    
    /**
     * Get pending write data.
     * @return data to send, or null
     */
    byte[] getPendingWrite();
    
    /**
     * Set the completion callback, invoked when data is ready to be sent.
     * @param callback Callback to invoke when data is ready
     */
    void setCompletionCallback(Runnable callback);
    
    /**
     * Called when connection is closing.
     * @return final data to send, or null
     */
    byte[] close();
}
