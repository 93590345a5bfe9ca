package zeph.http2;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import zeph.http2.Http2FrameReader.Http2Exception;
import zeph.http2.hpack.HpackDecoder;

/**
 * Manages a single HTTP/2 connection.
 *
 * <p>Handles connection preface, settings negotiation, stream lifecycle,
 * and frame processing as defined in RFC 7540 Sections 3-6.
 */
public class Http2Connection {

    /**
     * Connection state.
     */
    public enum State {
        /** Waiting for connection preface */
        AWAITING_PREFACE,
        /** Preface received, waiting for SETTINGS */
        AWAITING_SETTINGS,
        /** Connection is open and processing frames */
        OPEN,
        /** GOAWAY sent, draining streams */
        GOAWAY_SENT,
        /** Connection is closed */
        CLOSED
    }

    // Connection state
    private State state;
    private final Http2Settings localSettings;
    private final Http2Settings remoteSettings;

    // Stream management
    private final Map<Integer, Http2Stream> streams;
    private int lastClientStreamId;
    private int nextServerStreamId;

    // Flow control (connection-level)
    private final AtomicInteger connectionSendWindow = new AtomicInteger();
    private final AtomicInteger connectionRecvWindow = new AtomicInteger();

    // Frame codec
    private final Http2FrameReader frameReader;
    private final Http2FrameWriter frameWriter;
    private final HpackDecoder hpackDecoder;

    // Continuation state
    private int headerStreamId;
    private ByteBuffer headerBuffer;
    private boolean headerEndStream;

    // Request handler callback
    private StreamHandler streamHandler;

    /**
     * Handler for processing completed streams.
     */
    public interface StreamHandler {
        /**
         * Called when a stream has complete request headers (and body for non-streaming).
         *
         * @param stream The HTTP/2 stream with request data
         */
        void onRequest(Http2Stream stream);

        /**
         * Called when headers are complete and a request body is to follow.
         *
         * @param stream The HTTP/2 stream ready for body streaming
         * @return true to continue streaming, false to reject
         */
        default boolean onHeadersComplete(Http2Stream stream) {
            return false; // Default: streaming not supported
        }

        /**
         * Called when body is complete in streaming mode.
         *
         * @param stream The HTTP/2 stream with complete body
         */
        default void onBodyComplete(Http2Stream stream) {
            // Default: do nothing
        }

        /**
         * Called when connection or stream window becomes available after being blocked.
         * Applications should check for pending data and send if possible.
         *
         * @param streamId The stream ID that has window available
         */
        default void onWindowAvailable(int streamId) {
            // Default: do nothing
        }
    }

    /**
     * Creates a new HTTP/2 connection with default settings.
     */
    public Http2Connection() {
        this(new Http2Settings());
    }

    /**
     * Creates a new HTTP/2 connection with the specified settings.
     *
     * @param localSettings Local settings to advertise to peer
     */
    public Http2Connection(Http2Settings localSettings) {
        this.state = State.AWAITING_PREFACE;
        this.localSettings = localSettings;
        this.remoteSettings = new Http2Settings();
        this.streams = new ConcurrentHashMap<>();
        this.lastClientStreamId = 0;
        this.nextServerStreamId = 2; // Server-initiated streams are even

        // Initialize flow control with default window size
        this.connectionSendWindow.set(Http2Settings.DEFAULT_INITIAL_WINDOW_SIZE);
        // Matches what writeServerPreface announces: the default plus the extra WINDOW_UPDATE it
        // sends on stream 0.
        this.connectionRecvWindow.set(localSettings.getInitialWindowSize());

        // Initialize frame codec
        this.frameReader = new Http2FrameReader(localSettings.getMaxFrameSize());
        this.frameWriter = new Http2FrameWriter(remoteSettings.getMaxFrameSize());
        // Use our max header list size as the limit for incoming headers
        // HPACK table size is set to header table size setting
        this.hpackDecoder = new HpackDecoder(
            localSettings.getHeaderTableSize(),
            localSettings.getMaxHeaderListSize()
        );
    }

    /**
     * Sets the stream handler for processing completed requests.
     *
     * @param handler Handler to process requests
     */
    public void setStreamHandler(StreamHandler handler) {
        this.streamHandler = handler;
    }

    /**
     * Gets the current connection state.
     */
    public State getState() {
        return state;
    }

    /**
     * Checks if the connection is open and can process frames.
     */
    public boolean isOpen() {
        // Frames are accepted as soon as the preface is read, before the client's SETTINGS
        // arrives.
        return state == State.OPEN || state == State.AWAITING_SETTINGS;
    }

    /**
     * Gets a stream by ID.
     *
     * @param streamId Stream identifier
     * @return Stream or null if not found
     */
    public Http2Stream getStream(int streamId) {
        return streams.get(streamId);
    }

    /**
     * Gets all active streams.
     *
     * @return List of active streams
     */
    public List<Http2Stream> getActiveStreams() {
        // A new list on each call; the map iteration reflects concurrent changes only loosely.
        List<Http2Stream> active = new ArrayList<>();
        for (Http2Stream stream : streams.values()) {
            if (stream.isOpen()) {
                active.add(stream);
            }
        }
        return active;
    }

    // ======== Connection Preface Handling ========

    /**
     * Writes the server connection preface (SETTINGS frame) to output buffer.
     *
     * <p>Server connection preface:
     * <pre>
     * | SETTINGS frame |
     * </pre>
     *
     * @param buf Output buffer to write to
     */
    public void writeServerPreface(ByteBuffer buf) {
        // Send our settings
        frameWriter.writeSettings(buf, localSettings);

        // Also send initial window update if we want more than default
        int windowIncrement = localSettings.getInitialWindowSize() - Http2Settings.DEFAULT_INITIAL_WINDOW_SIZE;
        if (windowIncrement > 0) {
            frameWriter.writeWindowUpdate(buf, 0, windowIncrement);
        }
    }

    /**
     * Writes a SETTINGS acknowledgment frame.
     *
     * @param buf Output buffer to write to
     */
    public void writeSettingsAck(ByteBuffer buf) {
        frameWriter.writeSettingsAck(buf);
    }

    /**
     * Writes a PING acknowledgment frame.
     *
     * @param buf Output buffer to write to
     * @param opaqueData Opaque data to echo back
     */
    public void writePingAck(ByteBuffer buf, byte[] opaqueData) {
        frameWriter.writePingAck(buf, opaqueData);
    }

    /**
     * Writes a GOAWAY frame and initiates connection shutdown.
     *
     * <p>Per RFC 7540 Section 6.8, GOAWAY indicates that the sender will not
     * process new streams. The lastStreamId is the highest stream ID that was
     * (or might be) processed.
     *
     * @param buf Output buffer to write to
     * @param errorCode Error code indicating reason for shutdown
     * @param debugData Optional debug data
     */
    public void writeGoaway(ByteBuffer buf, int errorCode, String debugData) {
        // lastClientStreamId is the highest stream we processed from the client
        frameWriter.writeGoaway(buf, lastClientStreamId, errorCode, debugData);
        // State changes after the frame is written; processFrame keeps accepting frames in
        // GOAWAY_SENT.
        this.state = State.GOAWAY_SENT;
    }

    /**
     * Writes an RST_STREAM frame to reset a specific stream.
     *
     * @param buf Output buffer to write to
     * @param streamId Stream identifier to reset
     * @param errorCode Error code indicating reason for reset
     */
    public void writeRstStream(ByteBuffer buf, int streamId, int errorCode) {
        // The frame is written even when no stream with this ID is known.
        frameWriter.writeRstStream(buf, streamId, errorCode);
        // Close the stream if it exists
        Http2Stream stream = streams.get(streamId);
        if (stream != null) {
            stream.reset(errorCode);
        }
    }

    /**
     * Writes a WINDOW_UPDATE frame for connection-level flow control.
     *
     * @param buf Output buffer to write to
     * @param increment Window size increment
     */
    public void writeConnectionWindowUpdate(ByteBuffer buf, int increment) {
        frameWriter.writeWindowUpdate(buf, 0, increment);
        // The local receive window grows as soon as the frame is written, not when it reaches the
        // peer.
        connectionRecvWindow.addAndGet(increment);
    }

    /**
     * Writes a WINDOW_UPDATE frame for stream-level flow control.
     *
     * @param buf Output buffer to write to
     * @param streamId Stream identifier
     * @param increment Window size increment
     */
    public void writeStreamWindowUpdate(ByteBuffer buf, int streamId, int increment) {
        // Written even for an unknown stream; only known streams have their receive window raised.
        frameWriter.writeWindowUpdate(buf, streamId, increment);
        Http2Stream stream = streams.get(streamId);
        if (stream != null) {
            stream.updateRecvWindow(increment);
        }
    }

    /**
     * Writes response headers to output buffer.
     *
     * @param buf Output buffer to write to
     * @param streamId Stream identifier
     * @param headers Header list (pseudo-headers first)
     * @param endStream true if no body follows
     * @throws Http2Exception if stream is unknown
     */
    public void writeResponseHeaders(ByteBuffer buf, int streamId,
                                     List<String[]> headers, boolean endStream)
            throws Http2Exception {
        Http2Stream stream = streams.get(streamId);
        if (stream == null) {
            // Thrown before anything is written, so buf is left untouched.
            throw new Http2Exception(1,
                                     streamId, "Unknown stream " + streamId);
        }

        frameWriter.writeHeaders(buf, streamId, headers, endStream);
        stream.sendHeaders(endStream);
    }

    /**
     * Writes data frames to output buffer.
     *
     * <p>Respects flow control limits. Only sends as much data as allowed
     * by the current window sizes.
     *
     * @param buf Output buffer to write to
     * @param streamId Stream identifier
     * @param data Data to write
     * @param endStream true if this is the final data
     * @return Number of bytes actually written (may be less than data.length)
     * @throws Http2Exception if stream is unknown
     */
    public int writeResponseData(ByteBuffer buf, int streamId,
                                  byte[] data, boolean endStream)
            throws Http2Exception {
        Http2Stream stream = streams.get(streamId);
        if (stream == null) {
            throw new Http2Exception(1,
                                     streamId, "Unknown stream " + streamId);
        }

        // Check connection- and stream-level windows
        int available = Math.min(connectionSendWindow.get(), stream.getSendWindow());

        // If we can't send anything and data is not empty, return 0 (caller will queue)
        if (available <= 0 && data.length > 0) {
            return 0;
        }

        // Calculate how much to send
        int toSend = Math.max(0, Math.min(data.length, available));
        // END_STREAM is withheld when only part of the data fits. The caller must send the
        // remainder with endStream again.
        boolean actualEndStream = endStream && (toSend == data.length);

        // Send data if we have any quota (even for empty data with END_STREAM)
        if (toSend > 0) {
            byte[] chunk;
            if (toSend == data.length) {
                // No copy is made when the whole array fits; the caller's array is passed on as
                // is.
                chunk = data;
            } else {
                chunk = new byte[toSend];
                System.arraycopy(data, 0, chunk, 0, toSend);
            }

            frameWriter.writeData(buf, streamId, chunk, actualEndStream);

            // Consume flow control quota
            connectionSendWindow.addAndGet(-toSend);
            stream.consumeSendWindow(toSend);
        } else if (data.length == 0 && endStream) {
            // Special case: empty data with END_STREAM (e.g., final empty chunk)
            frameWriter.writeData(buf, streamId, data, true);
            // endStream will be processed below
        }

        if (actualEndStream) {
            stream.sendData(true);
        } else if (toSend > 0) {
            stream.sendData(false);
        }

        return toSend;
    }

    /**
     * Gets the available send window for a stream (minimum of connection and stream windows).
     *
     * @param streamId Stream identifier
     * @return Available bytes to send
     */
    public int getAvailableSendWindow(int streamId) {
        Http2Stream stream = streams.get(streamId);
        if (stream == null) {
            return 0;
        }
        return Math.min(connectionSendWindow.get(), stream.getSendWindow());
    }

    /**
     * Checks if data can be sent on a stream.
     *
     * @param streamId Stream identifier
     * @return true if at least 1 byte can be sent
     */
    public boolean canSendData(int streamId) {
        return getAvailableSendWindow(streamId) > 0;
    }

    /**
     * Processes the client connection preface.
     *
     * @param buf Buffer with received data
     * @return true if the preface has been consumed (or was already), false if more data is needed
     * @throws Http2Exception if the preface is invalid
     */
    public boolean processPreface(ByteBuffer buf) throws Http2Exception {
        if (state != State.AWAITING_PREFACE) {
            return true;
        }

        // Bytes that are not the preface are rejected only once at least a full preface length has
        // arrived. Shorter input just waits for more data.
        if (!Http2FrameReader.startsWithConnectionPreface(buf)) {
            // Need more data
            if (buf.remaining() < Http2FrameType.CONNECTION_PREFACE.length) {
                return false;
            }
            throw new Http2Exception(1,
                                     "Invalid connection preface");
        }

        Http2FrameReader.consumeConnectionPreface(buf);
        state = State.AWAITING_SETTINGS;
        return true;
    }

    /**
     * Processes incoming frames and generates response frames.
     *
     * @param frame Frame read from client
     * @return List of response frames to write
     * @throws Http2Exception if a connection or stream error occurs
     */
    public List<Http2Frame> processFrame(Http2Frame frame) throws Http2Exception {
        List<Http2Frame> responses = new ArrayList<>();

        switch (frame.getType()) {
            case Http2FrameType.SETTINGS:
                processSettings(frame, responses);
                break;
            case Http2FrameType.HEADERS:
                processHeaders(frame);
                break;
            case Http2FrameType.CONTINUATION:
                processContinuation(frame);
                break;
            case Http2FrameType.DATA:
                processData(frame, responses);
                break;
            case Http2FrameType.PING:
                processPing(frame, responses);
                break;
            case Http2FrameType.GOAWAY:
                processGoaway(frame);
                break;
            case Http2FrameType.RST_STREAM:
                processRstStream(frame);
                break;
            case Http2FrameType.WINDOW_UPDATE:
                processWindowUpdate(frame);
                break;
            default:
                // Unknown frame types MUST be ignored per RFC 7540 Section 4.1
                break;
        }

        return responses;
    }

    // ======== Frame Processing ========

    private void processSettings(Http2Frame frame, List<Http2Frame> responses)
            throws Http2Exception {
        // Checked before the ACK flag, so even an empty ACK on a stream is refused.
        if (frame.getStreamId() != 0) {
            throw new Http2Exception(1,
                                     "SETTINGS frame on non-zero stream");
        }

        if (frame.isAck()) {
            // ACK from client - nothing to do
            if (frame.getLength() != 0) {
                throw new Http2Exception(Http2FrameType.ERROR_FRAME_SIZE_ERROR,
                                         "SETTINGS ACK with payload");
            }
            return;
        }

        // Decode new settings
        if (frame.getLength() % 6 != 0) {
            throw new Http2Exception(Http2FrameType.ERROR_FRAME_SIZE_ERROR,
                                     "SETTINGS payload not multiple of 6");
        }

        Http2Settings newSettings = Http2Settings.decode(remoteSettings, frame.getPayload());

        // Validate and apply settings
        int oldInitialWindowSize = remoteSettings.getInitialWindowSize();

        // Rejected before any stream window or remote setting is touched, so a refused SETTINGS
        // frame changes nothing.
        if (newSettings.getInitialWindowSize() < 0) {
            throw new Http2Exception(3,
                                     "Invalid initial window size");
        }

        // Adjust stream windows for new initial window size
        int windowDelta = newSettings.getInitialWindowSize() - oldInitialWindowSize;
        if (windowDelta != 0) {
            for (Http2Stream stream : streams.values()) {
                stream.updateSendWindow(windowDelta);
            }
        }

        // Apply new settings
        remoteSettings.setHeaderTableSize(newSettings.getHeaderTableSize());
        remoteSettings.setEnablePush(newSettings.isEnablePush());
        remoteSettings.setMaxConcurrentStreams(newSettings.getMaxConcurrentStreams());
        remoteSettings.setInitialWindowSize(newSettings.getInitialWindowSize());
        remoteSettings.setMaxFrameSize(newSettings.getMaxFrameSize());
        remoteSettings.setMaxHeaderListSize(newSettings.getMaxHeaderListSize());
        // Outgoing frames follow the client's limit from now on. Until its first SETTINGS the
        // writer keeps the default from remoteSettings.
        frameWriter.setMaxFrameSize(newSettings.getMaxFrameSize());

        // Send SETTINGS ACK
        responses.add(Http2Frame.settingsAck());

        // Transition to OPEN state
        if (state == State.AWAITING_SETTINGS) {
            // Only the first non-ACK SETTINGS opens the connection; later ones leave the state
            // alone.
            state = State.OPEN;
        }
    }

    private void processHeaders(Http2Frame frame) throws Http2Exception {
        int streamId = frame.getStreamId();

        if (streamId == 0) {
            throw new Http2Exception(1,
                                     "HEADERS on stream 0");
        }

        // Client streams must be odd-numbered
        if (streamId % 2 == 0) {
            throw new Http2Exception(1,
                                     "Client initiated even stream ID " + streamId);
        }

        // Stream ID must be greater than all previous, but for trailers on a stream already here
        Http2Stream stream = streams.get(streamId);
        // An unknown ID at or below the highest seen is either reused or already cleaned up. Only
        // a HEADERS frame on a stream still in the map may repeat an ID, as trailers.
        if (stream == null && streamId <= lastClientStreamId) {
            throw new Http2Exception(1,
                                     streamId, "Stream ID not greater than previous");
        }

        if (stream == null) {
            // Recorded before the block is decoded, so a stream later refused for concurrency
            // still counts as processed for GOAWAY and for ID ordering.
            lastClientStreamId = streamId;

            // Create new stream, sending by the client's initial window size and receiving by ours
            // (max concurrent streams are checked once its header block is decoded)
            stream = new Http2Stream(streamId, localSettings.getInitialWindowSize());
            // The stream is built with our initial window and this delta moves its send side to
            // the client's value. For example, ours 1,048,576 and the client's 65,535 give
            // -983,041, leaving a send window of 65,535.
            stream.updateSendWindow(remoteSettings.getInitialWindowSize() - localSettings.getInitialWindowSize());
            streams.put(streamId, stream);
        }

        // Parse header block fragment
        byte[] payload = frame.getPayload();
        int offset = 0;
        int length = payload.length;

        // Handle padding
        if (frame.isPadded()) {
            if (length < 1) {
                throw new Http2Exception(1,
                                         streamId, "PADDED flag but no pad length");
            }
            int padLength = payload[0] & 0xFF;
            offset = 1;
            // padLength is 0..255. For example, a 10-byte payload with pad length 3 leaves 10 - 1
            // - 3 = 6 bytes of header block starting at offset 1.
            length = length - 1 - padLength;
            if (length < 0) {
                throw new Http2Exception(1,
                                         streamId, "Pad length exceeds payload");
            }
        }

        // Handle priority
        if (frame.hasPriority()) {
            if (length < 5) {
                throw new Http2Exception(Http2FrameType.ERROR_FRAME_SIZE_ERROR,
                                         streamId, "PRIORITY data missing");
            }
            // Skip priority data (4 bytes dependency + 1 byte weight)
            offset += 5;
            length -= 5;
        }

        if (frame.isEndHeaders()) {
            // All headers in this frame - decode HPACK directly
            processHeaderBlock(stream, payload, offset, length, frame.isEndStream());
        } else {
            // Need CONTINUATION frames - accumulate
            headerStreamId = streamId;
            headerEndStream = frame.isEndStream();
            // The compressed block is capped by the same limit that HpackDecoder applies to the
            // decoded header list.
            if (length > localSettings.getMaxHeaderListSize()) {
                throw new Http2Exception(11,
                                         streamId, "Header block too large");
            }
            // Sized to the block so far; processContinuation grows it up to the max header list size
            headerBuffer = ByteBuffer.allocate(length);
            headerBuffer.put(payload, offset, length);
        }
    }

    /**
     * Processes an accumulated header block with HPACK decoding.
     */
    private void processHeaderBlock(Http2Stream stream, byte[] data, int offset, int length,
                                    boolean endStream) throws Http2Exception {
        try {
            List<String[]> headers = hpackDecoder.decode(data, offset, length);

            // Check max concurrent streams: a refused stream's block is decoded all the same,
            // so the HPACK table stays in step with the client's
            if (stream.getState() == Http2Stream.State.IDLE
                    && getActiveStreams().size() >= localSettings.getMaxConcurrentStreams()) {
                // The stream is reset before throwing, so it is no longer counted as active if the
                // caller goes on with the connection.
                stream.reset(7);
                throw new Http2Exception(7,
                                         stream.getStreamId(), "Max concurrent streams exceeded");
            }

            // A block on an open stream is its trailers: they end the body and, as in HTTP/1.1, are dropped
            boolean trailers = stream.getState() != Http2Stream.State.IDLE;
            if (!trailers) {
                stream.addRequestHeaders(headers);
            }
            stream.recvHeaders(endStream);

            if (endStream) {
                stream.setRequestComplete(true);
                stream.markBodyComplete();

                if (streamHandler != null) {
                    if (stream.isStreamingMode()) {
                        // Streaming mode: notify handler that body is complete
                        streamHandler.onBodyComplete(stream);
                    } else {
                        // Non-streaming mode: dispatch complete request
                        streamHandler.onRequest(stream);
                    }
                }
            } else if (streamHandler != null && !trailers) {
                // Headers complete but body to follow - notify for streaming mode
                // Handler can set up streaming and will receive body chunks via appendRequestBody
                streamHandler.onHeadersComplete(stream);
            }
        } catch (HpackDecoder.HpackException e) {
            throw new Http2Exception(9,
                                     stream.getStreamId(), "HPACK decoding error: " + e.getMessage());
        }
    }

    private void processContinuation(Http2Frame frame) throws Http2Exception {
        int streamId = frame.getStreamId();

        // headerStreamId is 0 while no block is pending. A CONTINUATION on stream 0 matches it and
        // is then rejected by the unknown-stream check below.
        if (streamId != headerStreamId) {
            throw new Http2Exception(1,
                                     "CONTINUATION for unexpected stream");
        }

        Http2Stream stream = streams.get(streamId);
        if (stream == null) {
            throw new Http2Exception(1,
                                     streamId, "CONTINUATION for unknown stream");
        }

        byte[] payload = frame.getPayload();

        // Check for buffer overflow
        if (headerBuffer.position() + payload.length > localSettings.getMaxHeaderListSize()) {
            throw new Http2Exception(11,
                                     streamId, "Header block too large");
        }

        if (headerBuffer.remaining() < payload.length) {
            // Grows to exactly the needed size: 100 bytes held plus a 50-byte payload gives a
            // capacity of 150. flip() lets the old bytes be copied from the start.
            headerBuffer = ByteBuffer.allocate(headerBuffer.position() + payload.length).put(headerBuffer.flip());
        }
        headerBuffer.put(payload);

        if (frame.isEndHeaders()) {
            // Parse the complete header block with HPACK decoding
            headerBuffer.flip();
            byte[] headerBlock = new byte[headerBuffer.remaining()];
            headerBuffer.get(headerBlock);

            processHeaderBlock(stream, headerBlock, 0, headerBlock.length, headerEndStream);

            // Cleared only after decoding succeeds. Any further CONTINUATION then fails the stream
            // ID check.
            headerStreamId = 0;
            headerEndStream = false;
            headerBuffer = null;
        }
    }

    // Window update thresholds for refill strategy
    private static final float WINDOW_UPDATE_THRESHOLD = 0.5f;  // Send update when consumed reaches 50% of window
    private final AtomicInteger connectionRecvWindowConsumed = new AtomicInteger(0);

    private void processData(Http2Frame frame, List<Http2Frame> responses) throws Http2Exception {
        int streamId = frame.getStreamId();

        if (streamId == 0) {
            throw new Http2Exception(1,
                                     "DATA on stream 0");
        }

        Http2Stream stream = streams.get(streamId);
        if (stream == null) {
            // This also covers IDs whose stream was already removed by cleanup.
            throw new Http2Exception(5,
                                     streamId, "DATA for unknown stream");
        }

        // Calculate actual data length (excluding padding)
        byte[] payload = frame.getPayload();
        int dataLength = payload.length;
        int offset = 0;

        if (frame.isPadded()) {
            if (dataLength < 1) {
                throw new Http2Exception(1,
                                         streamId, "PADDED flag but no pad length");
            }
            int padLength = payload[0] & 0xFF;
            offset = 1;
            dataLength = dataLength - 1 - padLength;
            if (dataLength < 0) {
                throw new Http2Exception(1,
                                         streamId, "Pad length exceeds payload");
            }
        }

        // Update flow control and generate refill WINDOW_UPDATE when threshold reached
        int consumed = frame.getLength();  // Count full frame length for flow control

        // Connection-level window tracking
        connectionRecvWindow.addAndGet(-consumed);
        stream.consumeRecvWindow(consumed);
        connectionRecvWindowConsumed.addAndGet(consumed);
        stream.addConsumedRecvWindow(consumed);

        // Generate connection-level refill WINDOW_UPDATE once consumed reaches 50%
        int initialWindow = localSettings.getInitialWindowSize();
        // For example, an initial window of 65,535 gives a threshold of 32,767, since the cast
        // truncates. The connection and stream counters are each compared against it separately.
        int threshold = (int)(initialWindow * WINDOW_UPDATE_THRESHOLD);

        int connConsumed = connectionRecvWindowConsumed.get();
        if (connConsumed >= threshold) {
            // Send WINDOW_UPDATE to restore connection window to full size
            connectionRecvWindow.addAndGet(connConsumed);  // Restore to full
            connectionRecvWindowConsumed.set(0);
            responses.add(Http2Frame.windowUpdate(0, connConsumed));
        }

        // Stream-level window tracking
        int streamConsumed = stream.getConsumedRecvWindow();
        if (streamConsumed >= threshold) {
            // Send stream-level WINDOW_UPDATE to restore stream window
            stream.updateRecvWindow(streamConsumed);  // Restore to full
            stream.resetConsumedRecvWindow();
            responses.add(Http2Frame.windowUpdate(streamId, streamConsumed));
        }

        // Append data to stream body
        stream.appendRequestBody(payload, offset, dataLength);
        stream.recvData(frame.isEndStream());

        if (frame.isEndStream()) {
            stream.setRequestComplete(true);
            stream.markBodyComplete();

            if (streamHandler != null) {
                if (stream.isStreamingMode()) {
                    // Streaming mode: notify handler that body is complete
                    streamHandler.onBodyComplete(stream);
                } else {
                    // Non-streaming mode: dispatch complete request
                    streamHandler.onRequest(stream);
                }
            }
        }
    }

    private void processPing(Http2Frame frame, List<Http2Frame> responses) throws Http2Exception {
        if (frame.getStreamId() != 0) {
            throw new Http2Exception(1,
                                     "PING on non-zero stream");
        }

        if (frame.getLength() != 8) {
            throw new Http2Exception(Http2FrameType.ERROR_FRAME_SIZE_ERROR,
                                     "PING payload must be 8 bytes");
        }

        // Incoming ACKs are answers to our own PINGs and get no reply.
        if (!frame.isAck()) {
            // Echo back the ping data
            responses.add(Http2Frame.pingAck(frame.getPayload()));
        }
    }

    private void processGoaway(Http2Frame frame) throws Http2Exception {
        if (frame.getStreamId() != 0) {
            throw new Http2Exception(1,
                                     "GOAWAY on non-zero stream");
        }

        byte[] payload = frame.getPayload();
        if (payload.length < 8) {
            throw new Http2Exception(Http2FrameType.ERROR_FRAME_SIZE_ERROR,
                                     "GOAWAY payload too short");
        }

        int lastStreamId = ((payload[0] & 0x7F) << 24) | ((payload[1] & 0xFF) << 16) | ((payload[2] & 0xFF) << 8) | (payload[3] & 0xFF);
        int errorCode = ((payload[4] & 0xFF) << 24) | ((payload[5] & 0xFF) << 16) | ((payload[6] & 0xFF) << 8) | (payload[7] & 0xFF);

        // Any valid GOAWAY from the client closes the connection at once, whatever its last stream
        // ID or error code.
        state = State.CLOSED;
    }

    private void processRstStream(Http2Frame frame) throws Http2Exception {
        int streamId = frame.getStreamId();

        if (streamId == 0) {
            throw new Http2Exception(1,
                                     "RST_STREAM on stream 0");
        }

        // The length is checked first, so reading four payload bytes below stays in bounds.
        if (frame.getLength() != 4) {
            throw new Http2Exception(Http2FrameType.ERROR_FRAME_SIZE_ERROR,
                                     "RST_STREAM payload must be 4 bytes");
        }

        Http2Stream stream = streams.get(streamId);
        // IDs never opened are ignored here too, not only streams removed by cleanup.
        if (stream == null) {
            // Stream may have been closed already - ignore
            return;
        }

        byte[] payload = frame.getPayload();
        int errorCode = ((payload[0] & 0xFF) << 24) | ((payload[1] & 0xFF) << 16) | ((payload[2] & 0xFF) << 8) | (payload[3] & 0xFF);

        stream.reset(errorCode);
    }

    private void processWindowUpdate(Http2Frame frame) throws Http2Exception {
        if (frame.getLength() != 4) {
            throw new Http2Exception(Http2FrameType.ERROR_FRAME_SIZE_ERROR,
                                     "WINDOW_UPDATE payload must be 4 bytes");
        }

        byte[] payload = frame.getPayload();
        // The top bit is reserved and masked off, so the increment is 0..2^31-1 and never
        // negative.
        int increment = ((payload[0] & 0x7F) << 24) | ((payload[1] & 0xFF) << 16) | ((payload[2] & 0xFF) << 8) | (payload[3] & 0xFF);

        if (increment == 0) {
            if (frame.getStreamId() == 0) {
                throw new Http2Exception(1,
                                         "WINDOW_UPDATE increment 0 on connection");
            } else {
                throw new Http2Exception(1,
                                         frame.getStreamId(), "WINDOW_UPDATE increment 0 on stream");
            }
        }

        // Track if window was blocked before update
        boolean wasConnectionBlocked = connectionSendWindow.get() <= 0;

        if (frame.getStreamId() == 0) {
            // Connection-level window update
            // Check for overflow
            long newWindow = (long) connectionSendWindow.get() + increment;
            if (newWindow > Integer.MAX_VALUE) {
                throw new Http2Exception(3,
                                         "Connection window overflow");
            }
            connectionSendWindow.set((int) newWindow);

            // If connection window unblocked and we have a handler, notify
            if (wasConnectionBlocked && streamHandler != null) {
                // Notify all streams with available window
                for (Http2Stream s : streams.values()) {
                    // Streams with no window of their own stay blocked even though the connection
                    // window opened.
                    if (s.isOpen() && s.getSendWindow() > 0) {
                        streamHandler.onWindowAvailable(s.getStreamId());
                    }
                }
            }
        } else {
            // Stream-level window update
            Http2Stream stream = streams.get(frame.getStreamId());
            // Updates for unknown or removed streams are ignored rather than treated as errors.
            if (stream != null) {
                boolean wasStreamBlocked = stream.getSendWindow() <= 0;

                // Check for overflow
                long newWindow = (long) stream.getSendWindow() + increment;
                if (newWindow > Integer.MAX_VALUE) {
                    throw new Http2Exception(3,
                                             frame.getStreamId(), "Stream window overflow");
                }
                stream.updateSendWindow(increment);

                // If this stream was blocked and is now unblocked, notify
                if (wasStreamBlocked && connectionSendWindow.get() > 0 && streamHandler != null) {
                    streamHandler.onWindowAvailable(stream.getStreamId());
                }
            }
        }
    }

    /**
     * Removes closed streams to free memory.
     */
    public void cleanup() {
        // Once removed, later frames for these IDs take the unknown-stream paths: DATA fails,
        // RST_STREAM and WINDOW_UPDATE are ignored, and HEADERS fails the ID ordering check.
        streams.entrySet().removeIf(e -> e.getValue().isClosed());
    }

    /**
     * Creates a stream for an h2c upgrade request.
     * Stream 1 is used for the initial request.
     *
     * @param headers Request headers including pseudo-headers
     * @param hasBody true if the request has a body
     * @return The upgrade stream
     */
    public Http2Stream createUpgradeStream(List<String[]> headers, boolean hasBody) {
        Http2Stream stream = new Http2Stream(1, localSettings.getInitialWindowSize());
        stream.updateSendWindow(remoteSettings.getInitialWindowSize() - localSettings.getInitialWindowSize());
        stream.addRequestHeaders(headers);
        stream.setRequestComplete(!hasBody);
        streams.put(1, stream);
        // The client's next new stream must then use an ID above 1.
        lastClientStreamId = 1;
        return stream;
    }

    /**
     * Gets the upgrade stream (stream 1).
     * @return The upgrade stream, or null if not set
     */
    public Http2Stream getUpgradeStream() {
        return streams.get(1);
    }

    /**
     * Gets the frame reader.
     */
    public Http2FrameReader getFrameReader() {
        return frameReader;
    }

    /**
     * Gets the frame writer.
     */
    public Http2FrameWriter getFrameWriter() {
        return frameWriter;
    }

    /**
     * Gets the local settings.
     */
    public Http2Settings getLocalSettings() {
        return localSettings;
    }

    /**
     * Gets the remote settings (from client).
     */
    public Http2Settings getRemoteSettings() {
        return remoteSettings;
    }

    /**
     * Returns list of stream IDs that have available send window.
     *
     * @return List of stream IDs with available window
     */
    public List<Integer> getStreamsWithAvailableWindow() {
        List<Integer> ready = new ArrayList<>();
        int connWindow = connectionSendWindow.get();
        // When the connection window is zero or below, the list is empty whatever the stream
        // windows are.
        if (connWindow > 0) {
            for (Http2Stream stream : streams.values()) {
                if (stream.isOpen() && stream.getSendWindow() > 0) {
                    ready.add(stream.getStreamId());
                }
            }
        }
        return ready;
    }

    /**
     * Checks if the connection or any open stream has no send window left.
     *
     * @return true if any stream is blocked waiting for window
     */
    public boolean hasStreamsWaitingForWindow() {
        // If connection window is empty, all streams are blocked
        if (connectionSendWindow.get() <= 0) {
            return true;
        }
        // Check if any individual streams are blocked
        for (Http2Stream stream : streams.values()) {
            // Only windows are checked, so true does not mean any data is actually queued.
            if (stream.isOpen() && stream.getSendWindow() <= 0) {
                return true;
            }
        }
        return false;
    }
}
