package zeph.http2;

import java.nio.ByteBuffer;
import java.util.List;

import zeph.http2.hpack.HpackEncoder;

/**
 * Writes HTTP/2 frames to a buffer.
 *
 * <p>
 * Handles frame serialization and maintains HPACK encoder state.
 * </p>
 */
public class Http2FrameWriter {

    /** Default maximum frame size. */
    private static final int DEFAULT_MAX_FRAME_SIZE = 16384;

    /** Maximum frame size from peer settings. */
    private int maxFrameSize;

    /** HPACK encoder for compressing headers. */
    private final HpackEncoder hpackEncoder;

    /**
     * Create a frame writer with default settings.
     */
    public Http2FrameWriter() {
        // 16384 is the initial HTTP/2 maximum frame size; it holds until the peer's SETTINGS say
        // otherwise.
        this(DEFAULT_MAX_FRAME_SIZE);
    }

    /**
     * Create a frame writer with specified max frame size.
     *
     * @param maxFrameSize maximum allowed frame size
     */
    public Http2FrameWriter(int maxFrameSize) {
        this.maxFrameSize = maxFrameSize;
        // One encoder is kept for the writer's lifetime. Its header table state means header
        // blocks must be written in the same order the peer will decode them.
        this.hpackEncoder = new HpackEncoder();
    }

    /**
     * Write the HTTP/2 connection preface.
     *
     * @param buf the buffer to write to
     */
    public void writeConnectionPreface(ByteBuffer buf) {
        buf.put(Http2FrameType.CONNECTION_PREFACE);
    }

    /**
     * Write a frame to the buffer.
     *
     * @param buf the buffer to write to
     * @param frame the frame to write
     */
    public void writeFrame(ByteBuffer buf, Http2Frame frame) {
        // Serialize frame using its encode method
        byte[] encoded = frame.encode();
        // The buffer needs 9 + payload length bytes remaining; encode() first builds a full copy
        // of the frame.
        buf.put(encoded);
    }

    /**
     * Write a SETTINGS frame.
     *
     * @param buf the buffer to write to
     * @param settings the settings to send
     */
    public void writeSettings(ByteBuffer buf, Http2Settings settings) {
        Http2Frame frame = Http2Frame.settings(settings);
        writeFrame(buf, frame);
    }

    /**
     * Write a SETTINGS ACK frame.
     *
     * @param buf the buffer to write to
     */
    public void writeSettingsAck(ByteBuffer buf) {
        Http2Frame frame = Http2Frame.settingsAck();
        writeFrame(buf, frame);
    }

    /**
     * Write a PING frame.
     *
     * @param buf the buffer to write to
     * @param opaqueData 8 bytes of opaque data
     */
    public void writePing(ByteBuffer buf, byte[] opaqueData) {
        Http2Frame frame = Http2Frame.ping(opaqueData);
        writeFrame(buf, frame);
    }

    /**
     * Write a PING ACK frame.
     *
     * @param buf the buffer to write to
     * @param opaqueData the opaque data from the PING
     */
    public void writePingAck(ByteBuffer buf, byte[] opaqueData) {
        Http2Frame frame = Http2Frame.pingAck(opaqueData);
        writeFrame(buf, frame);
    }

    /**
     * Write a GOAWAY frame.
     *
     * @param buf the buffer to write to
     * @param lastStreamId the last stream ID processed
     * @param errorCode the error code (0 = no error)
     */
    public void writeGoaway(ByteBuffer buf, int lastStreamId, int errorCode) {
        Http2Frame frame = Http2Frame.goaway(lastStreamId, errorCode);
        writeFrame(buf, frame);
    }

    /**
     * Write a GOAWAY frame with debug data.
     *
     * @param buf the buffer to write to
     * @param lastStreamId the last stream ID processed
     * @param errorCode the error code
     * @param debugData optional debug data
     */
    public void writeGoaway(ByteBuffer buf, int lastStreamId, int errorCode, String debugData) {
        Http2Frame frame = Http2Frame.goaway(lastStreamId, errorCode,
                debugData != null ? debugData.getBytes() : null);
        writeFrame(buf, frame);
    }

    /**
     * Write an RST_STREAM frame.
     *
     * @param buf the buffer to write to
     * @param streamId the stream to reset
     * @param errorCode the error code
     */
    public void writeRstStream(ByteBuffer buf, int streamId, int errorCode) {
        Http2Frame frame = Http2Frame.rstStream(streamId, errorCode);
        writeFrame(buf, frame);
    }

    /**
     * Write a WINDOW_UPDATE frame.
     *
     * @param buf the buffer to write to
     * @param streamId the stream ID (0 for connection-level)
     * @param windowSizeIncrement the window size increment
     */
    public void writeWindowUpdate(ByteBuffer buf, int streamId, int windowSizeIncrement) {
        Http2Frame frame = Http2Frame.windowUpdate(streamId, windowSizeIncrement);
        writeFrame(buf, frame);
    }

    /**
     * Write HEADERS frame with HPACK-encoded header block.
     *
     * @param buf the buffer to write to
     * @param streamId the stream ID
     * @param headers the headers to encode
     * @param endStream whether this ends the stream
     */
    public void writeHeaders(ByteBuffer buf, int streamId, List<String[]> headers, boolean endStream) {
        // Encode headers using HPACK
        byte[] headerBlock = hpackEncoder.encode(headers);

        // Write as HEADERS and possibly CONTINUATION frames
        writeHeaderBlock(buf, streamId, headerBlock, endStream);
    }

    /**
     * Write HEADERS/CONTINUATION frames for a header block.
     *
     * @param buf the buffer to write to
     * @param streamId the stream ID
     * @param headerBlock the HPACK-encoded header block
     * @param endStream whether this ends the stream
     */
    public void writeHeaderBlock(ByteBuffer buf, int streamId, byte[] headerBlock, boolean endStream) {
        // maxFrameSize caps each frame's payload. It must be positive, or offset never advances.
        int maxPayload = maxFrameSize;
        int offset = 0;
        boolean first = true;

        // The loop body always runs once, so an empty block still sends one HEADERS frame, with
        // END_HEADERS set because 0 >= 0.
        while (first || offset < headerBlock.length) {
            int remaining = headerBlock.length - offset;
            int payloadLen = Math.min(remaining, maxPayload);
            // Example: a 40000-byte block with a 16384 limit goes out as HEADERS 16384,
            // CONTINUATION 16384, then CONTINUATION 7232 with END_HEADERS.
            boolean last = (offset + payloadLen >= headerBlock.length);

            byte[] payload = new byte[payloadLen];
            System.arraycopy(headerBlock, offset, payload, 0, payloadLen);

            if (first) {
                // First frame is HEADERS
                Http2Frame frame = Http2Frame.headers(streamId, payload, endStream, last);
                writeFrame(buf, frame);
                first = false;
            } else {
                // Subsequent frames are CONTINUATION
                Http2Frame frame = Http2Frame.continuation(streamId, payload, last);
                writeFrame(buf, frame);
            }

            offset += payloadLen;
        }
    }

    /**
     * Write DATA frame(s).
     *
     * @param buf the buffer to write to
     * @param streamId the stream ID
     * @param data the data to send
     * @param endStream whether this ends the stream
     */
    public void writeData(ByteBuffer buf, int streamId, byte[] data, boolean endStream) {
        int maxPayload = maxFrameSize;
        int offset = 0;

        // END_STREAM goes only on the final chunk. Example: 20000 bytes with a 16384 limit gives
        // 16384 bytes, then 3616 bytes with END_STREAM.
        while (offset < data.length) {
            int remaining = data.length - offset;
            int payloadLen = Math.min(remaining, maxPayload);
            boolean last = (offset + payloadLen >= data.length);

            byte[] payload = new byte[payloadLen];
            System.arraycopy(data, offset, payload, 0, payloadLen);

            Http2Frame frame = Http2Frame.data(streamId, payload, endStream && last);
            writeFrame(buf, frame);

            offset += payloadLen;
        }

        // If data is empty but endStream is true, send empty DATA frame
        if (data.length == 0 && endStream) {
            Http2Frame frame = Http2Frame.data(streamId, new byte[0], true);
            writeFrame(buf, frame);
        }
    }

    /**
     * Set the maximum frame size.
     *
     * @param maxFrameSize the new maximum frame size
     */
    public void setMaxFrameSize(int maxFrameSize) {
        // There is no range check here, and only later writes use the new size. Values accepted by
        // Http2Settings.apply fall between 16384 and 16777215.
        this.maxFrameSize = maxFrameSize;
    }

    /**
     * Set the HPACK header table size.
     *
     * @param maxSize the new maximum size
     */
    public void setMaxHeaderTableSize(int maxSize) {
        hpackEncoder.setMaxTableSize(maxSize);
    }

    /**
     * Get the HPACK encoder for direct header encoding.
     *
     * @return the HPACK encoder
     */
    public HpackEncoder getHpackEncoder() {
        // Encoding through this object outside writeHeaders changes the table state that the next
        // header block depends on.
        return hpackEncoder;
    }
}
