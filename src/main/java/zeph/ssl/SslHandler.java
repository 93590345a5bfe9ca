/*
 * Drives an SSLEngine through a TLS handshake and then encrypts and decrypts application data,
 * either as byte arrays or directly in ByteBuffers. The caller starts with beginHandshake, then
 * passes received bytes to processHandshake and sends whatever it returns until
 * isHandshakeComplete is true. Every encrypt and decrypt method throws before that point. During
 * the handshake, input builds up in netInBuffer and output in netOutBuffer. Afterwards, a partial
 * record left over by decrypt or decryptTo stays in pendingCiphertext and is put in front of the
 * next input. A renegotiation seen while decrypting sets pendingWrap, which the caller drains with
 * processPendingWrap; only processHandshake takes a lock.
 */
package zeph.ssl;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

/**
 * SSL/TLS 处理器 - 处理加密通信
 * 支持非阻塞的握手和数据加密/解密
 */
public class SslHandler {
    
    private final SSLEngine engine;
    private ByteBuffer netInBuffer;   // 网络接收缓冲区（加密数据）
    private ByteBuffer netOutBuffer;  // 网络发送缓冲区（加密数据）
    private ByteBuffer appInBuffer;   // 应用数据接收缓冲区（解密数据）
    private final ByteBuffer appOutBuffer;  // 应用数据发送缓冲区（明文数据）
    /**
     * Holds the leftover bytes ready to read, with position at the start. Null or no remaining
     * bytes both mean nothing is pending.
     */
    private ByteBuffer pendingCiphertext;   // 待解密的密文积累缓冲区
    
    /**
     * Only processHandshake holds this lock; the encrypt, decrypt and close methods use the engine
     * without it.
     */
    private final ReentrantLock handshakeLock = new ReentrantLock();
    /**
     * Set once by doHandshake when the engine reports FINISHED or NOT_HANDSHAKING, and never
     * reset.
     */
    private volatile boolean handshakeComplete = false;
    private volatile boolean closed = false;
    
    /**
     * Both sizes are read from the session once, at construction, and size every one-record output
     * buffer here.
     */
    private final int netBufferSize;
    private final int appBufferSize;
    
    // 直接缓冲区，用于零拷贝IO
    private ByteBuffer encryptOutBuffer;
    private ByteBuffer decryptOutBuffer;
    /**
     * Starting capacity of the two direct buffers; they are replaced by larger ones when output
     * outgrows them.
     */
    private static final int LARGE_BUFFER_SIZE = 65536;
    
    public SslHandler(SSLEngine engine) {
        this.engine = engine;
        SSLSession session = engine.getSession();
        this.netBufferSize = session.getPacketBufferSize();
        this.appBufferSize = session.getApplicationBufferSize();
        
        // 堆缓冲区
        this.netInBuffer = ByteBuffer.allocate(netBufferSize);
        this.netOutBuffer = ByteBuffer.allocate(netBufferSize);
        this.appInBuffer = ByteBuffer.allocate(appBufferSize);
        this.appOutBuffer = ByteBuffer.allocate(appBufferSize);
        
        // 直接缓冲区（零拷贝）
        this.encryptOutBuffer = ByteBuffer.allocateDirect(LARGE_BUFFER_SIZE);
        this.decryptOutBuffer = ByteBuffer.allocateDirect(LARGE_BUFFER_SIZE);
    }
    
    /**
     * 开始握手
     */
    public void beginHandshake() throws SSLException {
        engine.beginHandshake();
    }
    
    /**
     * 检查握手是否完成
     */
    public boolean isHandshakeComplete() {
        return handshakeComplete;
    }
    
    /**
     * 检查是否有累积数据（粘包处理）
     */
    public boolean hasAccumulatedData() {
        // netInBuffer is left in write mode between calls, so its position is the count of
        // received bytes the handshake has not yet consumed.
        return netInBuffer.position() > 0;
    }
    
    /**
     * 处理接收到的网络数据进行握手
     * 
     * @param data 从网络读取的原始数据
     * @return 需要发送到网络的数据 (null 表示不需要发送)
     */
    public byte[] processHandshake(byte[] data) throws SSLException {
        handshakeLock.lock();
        try {
            // After completion, further handshake input is ignored and nothing is returned.
            if (handshakeComplete) {
                return null;
            }
            
            // 准备发送缓冲区
            netOutBuffer.clear();
            
            // 将接收到的数据放入网络缓冲区
            if (data != null && data.length > 0) {
                // The buffer grows to hold the bytes already held, the new data and one extra
                // packet. For example, with 1000 bytes held, 20000 arriving and a packet size of
                // 18000, the new capacity is 39000.
                if (netInBuffer.remaining() < data.length) {
                    ByteBuffer newBuffer = ByteBuffer.allocate(
                            netInBuffer.position() + data.length + netBufferSize);
                    // flip then put copies the held bytes to the front of the new buffer, leaving
                    // it in write mode right after them.
                    netInBuffer.flip();
                    newBuffer.put(netInBuffer);
                    netInBuffer = newBuffer;
                }
                netInBuffer.put(data);
            }
            
            // 执行握手状态机
            return doHandshake();
            
        } finally {
            handshakeLock.unlock();
        }
    }
    
    /**
     * 执行 SSL 握手状态机
     */
    private byte[] doHandshake() throws SSLException {
        // Loops on the engine's handshake status. It returns when more peer data is needed, when a
        // wrap is followed by a need to unwrap, when the handshake finishes, or when the engine
        // closes. Any returned bytes are all the records wrapped since processHandshake cleared
        // netOutBuffer.
        SSLEngineResult.HandshakeStatus handshakeStatus = engine.getHandshakeStatus();
        
        while (true) {
            switch (handshakeStatus) {
                case NEED_UNWRAP:
                    // 需要读取更多数据
                    netInBuffer.flip();
                    appInBuffer.clear();
                    
                    // unwrap reads netInBuffer in read mode. compact then moves the unread bytes
                    // to the front and restores write mode, so a partial record survives until the
                    // next processHandshake call.
                    SSLEngineResult unwrapResult = engine.unwrap(netInBuffer, appInBuffer);
                    netInBuffer.compact();
                    
                    handshakeStatus = unwrapResult.getHandshakeStatus();
                    
                    // On underflow the records wrapped so far are still returned, so the peer gets
                    // our flight while we wait for its data.
                    if (unwrapResult.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                        // 需要更多数据，返回需要发送的数据
                        return getNetOutData();
                    } else if (unwrapResult.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                        // 扩大缓冲区
                        appInBuffer = ByteBuffer.allocate(appInBuffer.capacity() * 2);
                    } else if (unwrapResult.getStatus() == SSLEngineResult.Status.CLOSED) {
                        closed = true;
                        return null;
                    }
                    break;
                    
                // appOutBuffer is cleared to empty, so wrap produces only handshake records. Each
                // record goes into a fresh one-packet buffer and is then appended to netOutBuffer,
                // so several records in a row go out in one reply.
                case NEED_WRAP:
                    // 需要发送握手数据
                    appOutBuffer.clear();
                    ByteBuffer wrapBuffer = ByteBuffer.allocate(netBufferSize);
                    
                    SSLEngineResult wrapResult = engine.wrap(appOutBuffer, wrapBuffer);
                    
                    if (wrapResult.bytesProduced() > 0) {
                        wrapBuffer.flip();
                        // 将加密数据加入发送缓冲区
                        if (netOutBuffer.remaining() < wrapBuffer.remaining()) {
                            ByteBuffer newBuffer = ByteBuffer.allocate(
                                    netOutBuffer.position() + wrapBuffer.remaining() + netBufferSize);
                            netOutBuffer.flip();
                            newBuffer.put(netOutBuffer);
                            netOutBuffer = newBuffer;
                        }
                        netOutBuffer.put(wrapBuffer);
                    }
                    
                    handshakeStatus = wrapResult.getHandshakeStatus();
                    
                    // Returning here sends the finished flight before waiting for the peer;
                    // otherwise the loop keeps wrapping or moves on to the next status.
                    if (wrapResult.getStatus() == SSLEngineResult.Status.OK) {
                        if (handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_UNWRAP) {
                            return getNetOutData();
                        }
                    } else if (wrapResult.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                        // wrapBuffer is one packet in size, so an overflow here is treated as
                        // fatal rather than retried.
                        throw new SSLException("Buffer overflow during handshake wrap");
                    }
                    break;
                    
                // Delegated tasks run inline on the calling thread. The status is read again
                // afterwards because running them changes it.
                case NEED_TASK:
                    // 执行委托任务
                    Runnable task;
                    while ((task = engine.getDelegatedTask()) != null) {
                        task.run();
                    }
                    handshakeStatus = engine.getHandshakeStatus();
                    break;
                    
                // Any records wrapped just before completion are still returned for sending.
                case FINISHED:
                case NOT_HANDSHAKING:
                    handshakeComplete = true;
                    return getNetOutData();
            }
        }
    }
    
    /**
     * 加密应用数据
     * 
     * @param plainData 明文数据
     * @return 加密后的数据
     */
    public byte[] encrypt(byte[] plainData) throws SSLException {
        if (!handshakeComplete) {
            throw new SSLException("Handshake not complete");
        }
        
        ByteBuffer plainBuffer = ByteBuffer.wrap(plainData);
        
        // 使用直接缓冲区进行加密
        int requiredSize = plainData.length + netBufferSize;
        // The output buffer is sized at plaintext length plus one packet, and doubled when it
        // grows. For example, 100000 plaintext bytes with a 65536 capacity give a new capacity of
        // 2 × (100000 + netBufferSize).
        if (encryptOutBuffer.capacity() < requiredSize) {
            encryptOutBuffer = ByteBuffer.allocateDirect(requiredSize * 2);
        }
        // Clearing discards the last output, which also invalidates a buffer returned earlier by
        // encryptDirect.
        encryptOutBuffer.clear();
        
        // 分块加密
        while (plainBuffer.hasRemaining()) {
            // One wrap call seals at most one record, so the loop repeats it and each new record
            // is appended to encryptOutBuffer.
            SSLEngineResult result = engine.wrap(plainBuffer, encryptOutBuffer);
            
            // Nothing is consumed on overflow, so the same plaintext is retried after the bytes
            // written so far are copied into a buffer twice as large.
            if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                // 输出缓冲区不足，扩展
                int newSize = encryptOutBuffer.capacity() * 2;
                ByteBuffer newBuffer = ByteBuffer.allocateDirect(newSize);
                encryptOutBuffer.flip();
                newBuffer.put(encryptOutBuffer);
                encryptOutBuffer = newBuffer;
            } else if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
                closed = true;
                break;
            }
            
            // 处理委托任务
            if (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                Runnable task;
                while ((task = engine.getDelegatedTask()) != null) {
                    task.run();
                }
            }
        }
        
        // 返回加密数据
        encryptOutBuffer.flip();
        byte[] encrypted = new byte[encryptOutBuffer.remaining()];
        encryptOutBuffer.get(encrypted);
        return encrypted;
    }
    
    /**
     * 解密应用数据
     */
    public byte[] decrypt(byte[] encryptedData) throws SSLException {
        if (!handshakeComplete) {
            throw new SSLException("Handshake not complete");
        }
        
        // 处理待解密的密文积累
        ByteBuffer inputBuffer;
        // Leftover ciphertext goes first. For example, a 300-byte leftover and 1200 new bytes form
        // one 1500-byte input, and the leftover is then dropped.
        if (pendingCiphertext != null && pendingCiphertext.hasRemaining()) {
            // 合并之前积累的密文和新数据
            int totalSize = pendingCiphertext.remaining() + encryptedData.length;
            inputBuffer = ByteBuffer.allocate(totalSize);
            inputBuffer.put(pendingCiphertext);
            inputBuffer.put(encryptedData);
            inputBuffer.flip();
            pendingCiphertext = null;
        } else {
            inputBuffer = ByteBuffer.wrap(encryptedData);
        }
        
        // 使用直接缓冲区进行解密
        int requiredSize = appBufferSize + inputBuffer.remaining();
        // Room is reserved for one record of plaintext plus the full input length, and doubled
        // when the buffer is replaced.
        if (decryptOutBuffer.capacity() < requiredSize) {
            decryptOutBuffer = ByteBuffer.allocateDirect(requiredSize * 2);
        }
        decryptOutBuffer.clear();
        
        // 分块解密
        while (inputBuffer.hasRemaining()) {
            // Each unwrap opens at most one record, so the loop repeats until the input is used up
            // or a partial record stops it.
            SSLEngineResult result = engine.unwrap(inputBuffer, decryptOutBuffer);
            
            if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                // 输出缓冲区不足，扩展
                int newSize = decryptOutBuffer.capacity() * 2;
                ByteBuffer newBuffer = ByteBuffer.allocateDirect(newSize);
                decryptOutBuffer.flip();
                newBuffer.put(decryptOutBuffer);
                decryptOutBuffer = newBuffer;
            } else if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                // 需要更多数据，保存剩余的未解密数据
                if (inputBuffer.hasRemaining()) {
                    // The partial record is copied aside and joined to the front of the next
                    // decrypt or decryptTo input.
                    pendingCiphertext = ByteBuffer.allocate(inputBuffer.remaining());
                    pendingCiphertext.put(inputBuffer);
                    pendingCiphertext.flip();
                }
                break;
            } else if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
                closed = true;
                break;
            }
            
            // Delegated tasks run until the status changes. If the engine then wants to wrap (a
            // renegotiation), only pendingWrap is set; decrypt itself sends nothing.
            SSLEngineResult.HandshakeStatus hsStatus = result.getHandshakeStatus();
            
            // 处理委托任务
            while (hsStatus == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                Runnable task;
                while ((task = engine.getDelegatedTask()) != null) {
                    task.run();
                }
                hsStatus = engine.getHandshakeStatus();
            }
            
            // 检测到重新握手请求
            if (hsStatus == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                // 标记需要重新协商
                pendingWrap = true;
            }
        }
        
        // 返回解密数据
        decryptOutBuffer.flip();
        // The plaintext is copied out, so the returned array is independent of decryptOutBuffer.
        byte[] decrypted = new byte[decryptOutBuffer.remaining()];
        decryptOutBuffer.get(decrypted);
        return decrypted;
    }
    
    /**
     * 加密数据到指定的目标ByteBuffer（零拷贝）
     * @param plainData 明文数据
     * @param dst 目标缓冲区
     * @return 写入的字节数，-1表示需要更大的缓冲区
     */
    public int encryptTo(byte[] plainData, ByteBuffer dst) throws SSLException {
        if (!handshakeComplete) {
            throw new SSLException("Handshake not complete");
        }
        
        ByteBuffer plainBuffer = ByteBuffer.wrap(plainData);
        // Only the bytes appended after startPos are counted; earlier content of dst is left in
        // place.
        int startPos = dst.position();
        
        // 每条记录最多 16384 字节明文、netBufferSize 字节密文：放不下全部时先返回，不写出一部分
        if (dst.remaining() < (plainData.length + 16383) / 16384 * netBufferSize) {
            // When this check fails, dst is untouched and no plaintext has been consumed.
            return -1; // 缓冲区不足
        }
        
        while (plainBuffer.hasRemaining()) {
            // Records are written straight into the caller's dst, with no internal buffer in
            // between.
            SSLEngineResult result = engine.wrap(plainBuffer, dst);
            
            if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                return -1; // 缓冲区不足
            }
            
            if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
                closed = true;
                break;
            }
            
            // 处理委托任务
            if (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                Runnable task;
                while ((task = engine.getDelegatedTask()) != null) {
                    task.run();
                }
            }
        }
        
        // The count is ciphertext bytes, not plaintext bytes.
        return dst.position() - startPos;
    }
    
    /**
     * 从源ByteBuffer解密数据到目标（零拷贝）
     * @param src 源缓冲区（密文）
     * @param dst 目标缓冲区
     * @return 写入的字节数，-1表示需要更大的缓冲区，0表示需要更多数据
     */
    public int decryptTo(ByteBuffer src, ByteBuffer dst) throws SSLException {
        if (!handshakeComplete) {
            throw new SSLException("Handshake not complete");
        }
        
        // 处理待解密的密文积累
        ByteBuffer inputBuffer;
        // Merging copies all of src into the new buffer, so src ends with no remaining bytes
        // either way.
        if (pendingCiphertext != null && pendingCiphertext.hasRemaining()) {
            int totalSize = pendingCiphertext.remaining() + src.remaining();
            inputBuffer = ByteBuffer.allocate(totalSize);
            inputBuffer.put(pendingCiphertext);
            inputBuffer.put(src);
            inputBuffer.flip();
            pendingCiphertext = null;
        } else {
            // Without a leftover, src is unwrapped in place and its position advances past each
            // record consumed.
            inputBuffer = src;
        }
        
        int startPos = dst.position();
        
        while (inputBuffer.hasRemaining()) {
            SSLEngineResult result = engine.unwrap(inputBuffer, dst);
            
            // If the input was merged, src is already drained into it, so the merged buffer is
            // kept whole as pendingCiphertext for the retry. Otherwise the unread records are
            // still in src for the caller.
            if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                if (inputBuffer != src) {
                    pendingCiphertext = inputBuffer; // 合并的密文留待重试
                }
                return -1; // 目标缓冲区不足
            }
            
            // A partial record is copied aside, so the method can return 0 when the input held
            // less than one full record.
            if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                // 需要更多数据
                if (inputBuffer.hasRemaining()) {
                    pendingCiphertext = ByteBuffer.allocate(inputBuffer.remaining());
                    pendingCiphertext.put(inputBuffer);
                    pendingCiphertext.flip();
                }
                break;
            }
            
            if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
                closed = true;
                break;
            }
            
            SSLEngineResult.HandshakeStatus hsStatus = result.getHandshakeStatus();
            
            // 处理委托任务
            while (hsStatus == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                Runnable task;
                while ((task = engine.getDelegatedTask()) != null) {
                    task.run();
                }
                hsStatus = engine.getHandshakeStatus();
            }
            
            // 检测到重新握手请求
            if (hsStatus == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                // Same rule as in decrypt: a wrap the engine asks for is left to
                // processPendingWrap.
                pendingWrap = true;
            }
        }
        
        return dst.position() - startPos;
    }
    
    /**
     * 获取加密输出缓冲区（用于零拷贝发送）
     * @return 直接缓冲区
     */
    public ByteBuffer getEncryptBuffer() {
        // The field is replaced whenever encrypt or encryptDirect grows it, so a reference taken
        // earlier may no longer be the live buffer.
        return encryptOutBuffer;
    }
    
    /**
     * 加密并返回内部直接缓冲区引用（避免数据拷贝）
     * @param plainData 明文数据
     * @return 加密后的直接缓冲区（已flip，可直接读取）
     */
    public ByteBuffer encryptDirect(byte[] plainData) throws SSLException {
        // Same growth and wrap loop as encrypt, but it returns encryptOutBuffer itself. Its
        // contents stay valid only until the next encrypt, encryptDirect or encryptToDirectBuffer
        // call clears it.
        if (!handshakeComplete) {
            throw new SSLException("Handshake not complete");
        }
        
        ByteBuffer plainBuffer = ByteBuffer.wrap(plainData);
        
        // 使用直接缓冲区进行加密
        int requiredSize = plainData.length + netBufferSize;
        if (encryptOutBuffer.capacity() < requiredSize) {
            encryptOutBuffer = ByteBuffer.allocateDirect(requiredSize * 2);
        }
        encryptOutBuffer.clear();
        
        // 分块加密
        while (plainBuffer.hasRemaining()) {
            SSLEngineResult result = engine.wrap(plainBuffer, encryptOutBuffer);
            
            if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                // 输出缓冲区不足，扩展
                int newSize = encryptOutBuffer.capacity() * 2;
                ByteBuffer newBuffer = ByteBuffer.allocateDirect(newSize);
                encryptOutBuffer.flip();
                newBuffer.put(encryptOutBuffer);
                encryptOutBuffer = newBuffer;
            } else if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
                closed = true;
                break;
            }
            
            // 处理委托任务
            if (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                Runnable task;
                while ((task = engine.getDelegatedTask()) != null) {
                    task.run();
                }
            }
        }
        
        // 准备返回加密数据
        encryptOutBuffer.flip();
        return encryptOutBuffer;
    }
    
    /**
     * 加密并将结果写入新的池化直接缓冲区
     * @param plainData 明文数据
     * @return 池化的直接缓冲区，调用者必须在使用后调用 DirectBufferPool.release()
     */
    public ByteBuffer encryptToDirectBuffer(byte[] plainData) throws SSLException {
        // The internal output is copied into a pooled buffer of the class size. For example, 20000
        // bytes of ciphertext give a 32768-byte buffer with limit 20000 after the flip.
        ByteBuffer internalBuffer = encryptDirect(plainData);
        int size = internalBuffer.remaining();
        
        // 从池中获取直接缓冲区
        ByteBuffer pooledBuffer = DirectBufferPool.acquire(size);
        pooledBuffer.put(internalBuffer);
        pooledBuffer.flip();
        
        return pooledBuffer;
    }
    
    // ========== 重新握手支持 ==========
    
    private volatile boolean pendingWrap = false;
    
    /**
     * 检查是否需要发送重新握手数据
     * @return true如果需要发送数据
     */
    public boolean hasPendingWrap() {
        // Set by decrypt or decryptTo when the engine asks to wrap, and cleared by
        // processPendingWrap.
        return pendingWrap;
    }
    
    /**
     * 处理待发送的握手数据（重新握手场景）
     * @return 需要发送的网络数据
     */
    public byte[] processPendingWrap() throws SSLException {
        if (!pendingWrap) {
            return null;
        }
        
        // Wrapping an empty source produces only handshake records, and at most one packet's worth
        // per call.
        ByteBuffer outBuffer = ByteBuffer.allocate(netBufferSize);
        ByteBuffer emptyApp = ByteBuffer.allocate(0);
        
        SSLEngineResult result = engine.wrap(emptyApp, outBuffer);
        // The flag is cleared first and set again below if the engine still needs to wrap. The
        // caller therefore repeats hasPendingWrap and processPendingWrap until it is false.
        pendingWrap = false;
        
        SSLEngineResult.HandshakeStatus hsStatus = result.getHandshakeStatus();
        
        // 处理委托任务
        while (hsStatus == SSLEngineResult.HandshakeStatus.NEED_TASK) {
            Runnable task;
            while ((task = engine.getDelegatedTask()) != null) {
                task.run();
            }
            hsStatus = engine.getHandshakeStatus();
        }
        
        if (hsStatus == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
            pendingWrap = true;
        }
        
        // Returns null when the wrap produced no bytes.
        if (result.bytesProduced() > 0) {
            outBuffer.flip();
            byte[] data = new byte[outBuffer.remaining()];
            outBuffer.get(data);
            return data;
        }
        
        return null;
    }
    
    /**
     * 关闭 SSL 连接
     * @return 需要发送到对端的关闭数据
     */
    public byte[] close() throws SSLException {
        // After closeOutbound, wrapping an empty source produces the closing alert record.
        engine.closeOutbound();
        
        ByteBuffer outBuffer = ByteBuffer.allocate(netBufferSize);
        SSLEngineResult result = engine.wrap(ByteBuffer.allocate(0), outBuffer);
        
        // closed is set when the engine reports CLOSED or is no longer handshaking.
        if (result.getStatus() == SSLEngineResult.Status.CLOSED ||
            result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
            closed = true;
        }
        
        // Unlike the other methods, this always returns an array, of length 0 when nothing was
        // produced.
        outBuffer.flip();
        byte[] closeData = new byte[outBuffer.remaining()];
        outBuffer.get(closeData);
        return closeData;
    }
    
    /**
     * 检查连接是否已关闭
     */
    public boolean isClosed() {
        return closed;
    }
    
    /**
     * 设置积累的密文数据（用于与外部的密文积累缓冲区对接）
     */
    public void setPendingCiphertext(byte[] data) {
        // Replaces any bytes already pending with a copy of data. Null or empty data leaves the
        // current pending bytes as they are.
        if (data != null && data.length > 0) {
            pendingCiphertext = ByteBuffer.allocate(data.length);
            pendingCiphertext.put(data);
            pendingCiphertext.flip();
        }
    }
    
    /**
     * 检查是否有待解密的积累数据
     */
    public boolean hasPendingCiphertext() {
        return pendingCiphertext != null && pendingCiphertext.hasRemaining();
    }
    
    /**
     * 将剩余的网络数据返回
     */
    public byte[] getRemainingData() {
        // Drains the bytes the handshake left unconsumed in netInBuffer and resets it, so a second
        // call returns null.
        netInBuffer.flip();
        if (netInBuffer.hasRemaining()) {
            byte[] remaining = new byte[netInBuffer.remaining()];
            netInBuffer.get(remaining);
            netInBuffer.clear();
            return remaining;
        }
        netInBuffer.clear();
        return null;
    }
    
    /**
     * 获取网络发送缓冲区的数据
     */
    private byte[] getNetOutData() {
        // Drains netOutBuffer and resets it to empty write mode, so each wrapped byte is returned
        // only once.
        netOutBuffer.flip();
        if (netOutBuffer.hasRemaining()) {
            byte[] data = new byte[netOutBuffer.remaining()];
            netOutBuffer.get(data);
            netOutBuffer.clear();
            return data;
        }
        netOutBuffer.clear();
        return null;
    }
    
    /**
     * 获取应用层协议（ALPN）
     */
    public String getApplicationProtocol() {
        return engine.getApplicationProtocol();
    }
    
    /**
     * 获取 SSL 会话信息
     */
    public SSLSession getSession() {
        return engine.getSession();
    }
}
