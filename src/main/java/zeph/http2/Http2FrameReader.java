package zeph.http2;

import java.nio.ByteBuffer;

/**
 * Reads HTTP/2 frames from a byte buffer with streaming support.
 *
 * <p>
 * Handles frame boundaries, partial reads, and validation.
 * </p>
 */
public class Http2FrameReader {

    /** Default maximum frame size. */
    private static final int DEFAULT_MAX_FRAME_SIZE = 16384;

    /** Maximum allowed frame size. */
    private final int maxFrameSize;

    /**
     * Create a frame reader with default settings.
     */
    public Http2FrameReader() {
        this(DEFAULT_MAX_FRAME_SIZE);
    }

    /**
     * Create a frame reader with specified max frame size.
     *
     * @param maxFrameSize maximum allowed frame size
     */
    public Http2FrameReader(int maxFrameSize) {
        this.maxFrameSize = maxFrameSize;
    }

    /**
     * Read a frame from the buffer if complete.
     *
     * @param buf the buffer to read from (position will advance)
     * @return the frame, or null if incomplete
     * @throws Http2Exception if the frame is invalid
     */
    public Http2Frame readFrame(ByteBuffer buf) throws Http2Exception {
        // Need at least 9 bytes for header
        if (buf.remaining() < 9) {
            // With fewer than 9 bytes nothing is read, so the position is left unchanged.
            return null;
        }

        // Mark position for potential reset
        buf.mark();

        // Read frame header
        int length = ((buf.get() & 0xFF) << 16) |
                ((buf.get() & 0xFF) << 8) |
                (buf.get() & 0xFF);

        int type = buf.get() & 0xFF;
        int flags = buf.get() & 0xFF;

        // Stream ID (31 bits, ignore MSB)
        int streamId = ((buf.get() & 0x7F) << 24) |
                ((buf.get() & 0xFF) << 16) |
                ((buf.get() & 0xFF) << 8) |
                (buf.get() & 0xFF);

        // Validate length
        if (length > maxFrameSize) {
            throw new Http2Exception(Http2FrameType.ERROR_FRAME_SIZE_ERROR,
                    "Frame size " + length + " exceeds maximum " + maxFrameSize);
        }

        // Check if we have complete payload
        if (buf.remaining() < length) {
            // After the rewind the same 9 header bytes are parsed again once more data arrives.
            buf.reset(); // Reset to read header again next time
            return null;
        }

        // Read payload
        byte[] payload = new byte[length];
        buf.get(payload);

        return new Http2Frame(type, flags, streamId, payload);
    }

    /**
     * Read a frame from a byte array.
     *
     * @param data the data to read from
     * @return the frame, or null if incomplete
     * @throws Http2Exception if the frame is invalid
     */
    public Http2Frame readFrame(byte[] data) throws Http2Exception {
        // The wrapper is local, so the caller's array offset does not move; on a non-null result
        // the caller advances by 9 + getLength().
        return readFrame(data, 0, data.length);
    }

    /**
     * Read a frame from a byte array region.
     *
     * @param data the data array
     * @param offset the starting offset
     * @param length the available length
     * @return the frame, or null if incomplete
     * @throws Http2Exception if the frame is invalid
     */
    public Http2Frame readFrame(byte[] data, int offset, int length) throws Http2Exception {
        return readFrame(ByteBuffer.wrap(data, offset, length));
    }

    /**
     * Check if buffer contains the HTTP/2 connection preface.
     *
     * @param buf the buffer to check (advanced past the preface if present, otherwise unchanged)
     * @return true if preface is present
     */
    public static boolean hasConnectionPreface(ByteBuffer buf) {
        if (buf.remaining() < Http2FrameType.CONNECTION_PREFACE.length) {
            return false;
        }

        // ByteBuffer keeps a single mark, so this replaces any mark the caller had set.
        buf.mark();
        for (byte b : Http2FrameType.CONNECTION_PREFACE) {
            if (buf.get() != b) {
                buf.reset();
                return false;
            }
        }
        return true;
    }

    /**
     * Check if buffer starts with connection preface (for HTTP/1.1 detection).
     *
     * @param buf the buffer to check
     * @return true if this looks like HTTP/2
     */
    public static boolean startsWithConnectionPreface(ByteBuffer buf) {
        // A buffer holding only part of the preface returns false, the same as a non-matching one.
        if (buf.remaining() < Http2FrameType.CONNECTION_PREFACE.length) {
            return false;
        }

        int pos = buf.position();
        for (int i = 0; i < Http2FrameType.CONNECTION_PREFACE.length; i++) {
            // Absolute get leaves the position where it was.
            if (buf.get(pos + i) != Http2FrameType.CONNECTION_PREFACE[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Consume the connection preface from the buffer.
     *
     * @param buf the buffer to consume from
     */
    public static void consumeConnectionPreface(ByteBuffer buf) {
        // Nothing is checked here. The caller must first confirm the preface is present; moving
        // past the limit throws IllegalArgumentException.
        buf.position(buf.position() + Http2FrameType.CONNECTION_PREFACE.length);
    }

    /**
     * HTTP/2 protocol exception.
     */
    public static class Http2Exception extends Exception {

        private final int errorCode;
        private final int streamId;

        public Http2Exception(int errorCode, String message) {
            // Without a stream ID the exception is connection-level (stream 0).
            this(errorCode, 0, message);
        }

        public Http2Exception(int errorCode, int streamId, String message) {
            super(message);
            this.errorCode = errorCode;
            this.streamId = streamId;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public int getStreamId() {
            return streamId;
        }

        public boolean isConnectionError() {
            // Stream 0 means the whole connection is affected, not a single stream.
            return streamId == 0;
        }
    }
}
