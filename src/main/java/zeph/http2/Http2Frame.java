package zeph.http2;

import java.nio.ByteBuffer;

/**
 * HTTP/2 frame representation.
 *
 * <p>
 * A frame is the smallest communication unit in HTTP/2, consisting of:
 * <ul>
 * <li>3-byte length (max 16MB)</li>
 * <li>1-byte type</li>
 * <li>1-byte flags</li>
 * <li>4-byte stream ID (31 bits + 1 reserved bit)</li>
 * <li>Payload</li>
 * </ul>
 * </p>
 */
public class Http2Frame {

    /** Frame type. */
    private final int type;

    /** Frame flags. */
    private final int flags;

    /** Stream identifier (0 = connection-level). */
    private final int streamId;

    /** Frame payload. */
    private final byte[] payload;

    /**
     * Create a frame.
     *
     * @param type the frame type
     * @param flags the flags
     * @param streamId the stream ID
     * @param payload the payload (can be null for empty frames)
     */
    public Http2Frame(int type, int flags, int streamId, byte[] payload) {
        this.type = type;
        this.flags = flags;
        this.streamId = streamId;
        // A null payload becomes an empty array, so payload is never null and getLength() returns
        // 0 for such frames. A non-null array is stored as given, not copied, so later changes by
        // the caller show up in this frame.
        this.payload = payload != null ? payload : new byte[0];
    }

    /**
     * Get frame type.
     */
    public int getType() {
        return type;
    }

    /**
     * Get flags.
     */
    public int getFlags() {
        return flags;
    }

    /**
     * Get stream ID.
     */
    public int getStreamId() {
        return streamId;
    }

    /**
     * Get payload.
     */
    public byte[] getPayload() {
        // Returns the internal array itself; writing to it changes what encode() emits.
        return payload;
    }

    /**
     * Get payload length.
     */
    public int getLength() {
        return payload.length;
    }

    /**
     * Check if a flag is set.
     */
    public boolean hasFlag(int flag) {
        // True if any bit of the mask is set, not all of them.
        return (flags & flag) != 0;
    }

    /**
     * Check END_STREAM flag.
     */
    public boolean isEndStream() {
        return hasFlag(Http2FrameType.FLAG_END_STREAM);
    }

    /**
     * Check END_HEADERS flag.
     */
    public boolean isEndHeaders() {
        return hasFlag(Http2FrameType.FLAG_END_HEADERS);
    }

    /**
     * Check ACK flag.
     */
    public boolean isAck() {
        return hasFlag(Http2FrameType.FLAG_ACK);
    }

    /**
     * Check PADDED flag.
     */
    public boolean isPadded() {
        return hasFlag(Http2FrameType.FLAG_PADDED);
    }

    /**
     * Check PRIORITY flag.
     */
    public boolean hasPriority() {
        return hasFlag(Http2FrameType.FLAG_PRIORITY);
    }

    /**
     * Encode frame to wire format.
     *
     * @return the encoded frame
     */
    public byte[] encode() {
        // The header is always 9 bytes, so the array is sized for header plus payload and filled
        // in a single pass.
        byte[] buf = new byte[9 + payload.length];
        int length = payload.length;

        // 3-byte length
        buf[0] = (byte) ((length >> 16) & 0xFF);
        buf[1] = (byte) ((length >> 8) & 0xFF);
        buf[2] = (byte) (length & 0xFF);

        // Type
        buf[3] = (byte) type;

        // Flags
        buf[4] = (byte) flags;

        // Stream ID (31 bits, MSB reserved)
        buf[5] = (byte) ((streamId >> 24) & 0x7F);
        buf[6] = (byte) ((streamId >> 16) & 0xFF);
        buf[7] = (byte) ((streamId >> 8) & 0xFF);
        buf[8] = (byte) (streamId & 0xFF);

        // Payload
        System.arraycopy(payload, 0, buf, 9, payload.length);

        return buf;
    }

    /**
     * Encode just the frame header (9 bytes) to buffer.
     *
     * @param buf the buffer to write to
     */
    public void encodeHeaderTo(ByteBuffer buf) {
        // Writes the same 9 header bytes as encode() but no payload; the caller writes the payload
        // after it. The buffer needs 9 bytes remaining, or put throws BufferOverflowException
        // partway through.
        int length = payload.length;

        buf.put((byte) ((length >> 16) & 0xFF));
        buf.put((byte) ((length >> 8) & 0xFF));
        buf.put((byte) (length & 0xFF));
        buf.put((byte) type);
        buf.put((byte) flags);
        buf.put((byte) ((streamId >> 24) & 0x7F));
        buf.put((byte) ((streamId >> 16) & 0xFF));
        buf.put((byte) ((streamId >> 8) & 0xFF));
        buf.put((byte) (streamId & 0xFF));
    }

    // ========== Factory Methods ==========

    /**
     * Create a SETTINGS frame.
     *
     * @param settings the settings to send
     * @return the frame
     */
    public static Http2Frame settings(Http2Settings settings) {
        byte[] payload = settings.encode();
        // SETTINGS always travel on stream 0. Defaults produce an empty payload, since
        // Http2Settings.encode() writes only non-default values.
        return new Http2Frame(Http2FrameType.SETTINGS, 0, 0, payload);
    }

    /**
     * Create a SETTINGS ACK frame.
     *
     * @return the frame
     */
    public static Http2Frame settingsAck() {
        // An ACK carries no payload; the null becomes an empty array in the constructor.
        return new Http2Frame(Http2FrameType.SETTINGS, Http2FrameType.FLAG_ACK, 0, null);
    }

    /**
     * Create a PING frame.
     *
     * @param opaqueData 8 bytes of opaque data
     * @return the frame
     */
    public static Http2Frame ping(byte[] opaqueData) {
        // Exactly 8 bytes are required; any other length, or null, is rejected before a frame is
        // built.
        if (opaqueData == null || opaqueData.length != 8) {
            throw new IllegalArgumentException("PING opaque data must be 8 bytes");
        }
        return new Http2Frame(Http2FrameType.PING, 0, 0, opaqueData);
    }

    /**
     * Create a PING ACK frame.
     *
     * @param opaqueData the opaque data from the PING
     * @return the frame
     */
    public static Http2Frame pingAck(byte[] opaqueData) {
        if (opaqueData == null || opaqueData.length != 8) {
            throw new IllegalArgumentException("PING opaque data must be 8 bytes");
        }
        // The ACK returns the received bytes unchanged so the peer can match it to its PING.
        return new Http2Frame(Http2FrameType.PING, Http2FrameType.FLAG_ACK, 0, opaqueData);
    }

    /**
     * Create a GOAWAY frame.
     *
     * @param lastStreamId the last stream ID processed
     * @param errorCode the error code (0 = no error)
     * @return the frame
     */
    public static Http2Frame goaway(int lastStreamId, int errorCode) {
        return goaway(lastStreamId, errorCode, null);
    }

    /**
     * Create a GOAWAY frame with debug data.
     *
     * @param lastStreamId the last stream ID processed
     * @param errorCode the error code
     * @param debugData optional debug data
     * @return the frame
     */
    public static Http2Frame goaway(int lastStreamId, int errorCode, byte[] debugData) {
        int debugLen = debugData != null ? debugData.length : 0;
        // 8 fixed bytes come first (last stream ID, then error code), followed by any debug bytes.
        // Null and empty debug data both give an 8-byte payload.
        byte[] payload = new byte[8 + debugLen];

        // Last stream ID (4 bytes)
        payload[0] = (byte) ((lastStreamId >> 24) & 0x7F);
        payload[1] = (byte) ((lastStreamId >> 16) & 0xFF);
        payload[2] = (byte) ((lastStreamId >> 8) & 0xFF);
        payload[3] = (byte) (lastStreamId & 0xFF);

        // Error code (4 bytes)
        payload[4] = (byte) ((errorCode >> 24) & 0xFF);
        payload[5] = (byte) ((errorCode >> 16) & 0xFF);
        payload[6] = (byte) ((errorCode >> 8) & 0xFF);
        payload[7] = (byte) (errorCode & 0xFF);

        // Debug data
        if (debugData != null) {
            System.arraycopy(debugData, 0, payload, 8, debugData.length);
        }

        return new Http2Frame(Http2FrameType.GOAWAY, 0, 0, payload);
    }

    /**
     * Create a RST_STREAM frame.
     *
     * @param streamId the stream to reset
     * @param errorCode the error code
     * @return the frame
     */
    public static Http2Frame rstStream(int streamId, int errorCode) {
        // The payload is a single 4-byte big-endian error code.
        byte[] payload = new byte[4];
        payload[0] = (byte) ((errorCode >> 24) & 0xFF);
        payload[1] = (byte) ((errorCode >> 16) & 0xFF);
        payload[2] = (byte) ((errorCode >> 8) & 0xFF);
        payload[3] = (byte) (errorCode & 0xFF);
        return new Http2Frame(Http2FrameType.RST_STREAM, 0, streamId, payload);
    }

    /**
     * Create a WINDOW_UPDATE frame.
     *
     * @param streamId the stream ID (0 for connection-level)
     * @param windowSizeIncrement the window size increment
     * @return the frame
     */
    public static Http2Frame windowUpdate(int streamId, int windowSizeIncrement) {
        // Only positive increments are accepted; 0 or negative values throw. Example: 65535 is
        // encoded as 0x00 0x00 0xFF 0xFF.
        if (windowSizeIncrement <= 0 || windowSizeIncrement > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Window size increment must be 1-2147483647");
        }
        byte[] payload = new byte[4];
        // The reserved top bit is cleared, leaving a 31-bit increment.
        payload[0] = (byte) ((windowSizeIncrement >> 24) & 0x7F);
        payload[1] = (byte) ((windowSizeIncrement >> 16) & 0xFF);
        payload[2] = (byte) ((windowSizeIncrement >> 8) & 0xFF);
        payload[3] = (byte) (windowSizeIncrement & 0xFF);
        return new Http2Frame(Http2FrameType.WINDOW_UPDATE, 0, streamId, payload);
    }

    /**
     * Create a HEADERS frame.
     *
     * @param streamId the stream ID
     * @param headerBlock the HPACK-encoded header block
     * @param endStream whether this ends the stream
     * @param endHeaders whether this ends the header block
     * @return the frame
     */
    public static Http2Frame headers(int streamId, byte[] headerBlock, boolean endStream, boolean endHeaders) {
        // Both flags can be set together; with endHeaders false, CONTINUATION frames must follow
        // on the same stream.
        int flags = 0;
        if (endStream) {
            flags |= Http2FrameType.FLAG_END_STREAM;
        }
        if (endHeaders) {
            flags |= Http2FrameType.FLAG_END_HEADERS;
        }
        return new Http2Frame(Http2FrameType.HEADERS, flags, streamId, headerBlock);
    }

    /**
     * Create a CONTINUATION frame.
     *
     * @param streamId the stream ID
     * @param headerBlock the header block fragment
     * @param endHeaders whether this ends the header block
     * @return the frame
     */
    public static Http2Frame continuation(int streamId, byte[] headerBlock, boolean endHeaders) {
        // CONTINUATION takes only END_HEADERS; END_STREAM can travel only on the HEADERS frame
        // that began the block.
        int flags = endHeaders ? Http2FrameType.FLAG_END_HEADERS : 0;
        return new Http2Frame(Http2FrameType.CONTINUATION, flags, streamId, headerBlock);
    }

    /**
     * Create a DATA frame.
     *
     * @param streamId the stream ID
     * @param data the data
     * @param endStream whether this ends the stream
     * @return the frame
     */
    public static Http2Frame data(int streamId, byte[] data, boolean endStream) {
        int flags = endStream ? Http2FrameType.FLAG_END_STREAM : 0;
        return new Http2Frame(Http2FrameType.DATA, flags, streamId, data);
    }

    @Override
    public String toString() {
        return "Http2Frame{" +
                "type=" + Http2FrameType.name(type) +
                ", flags=0x" + Integer.toHexString(flags) +
                ", streamId=" + streamId +
                ", length=" + payload.length +
                '}';
    }
}
