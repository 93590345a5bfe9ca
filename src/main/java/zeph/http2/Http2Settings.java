package zeph.http2;

/**
 * HTTP/2 connection settings as defined in RFC 7540 Section 6.5.
 *
 * <p>
 * Settings are exchanged between endpoints to configure protocol behavior.
 * </p>
 */
public class Http2Settings {

    // Setting identifiers
    public static final int HEADER_TABLE_SIZE = 0x1;
    public static final int ENABLE_PUSH = 0x2;
    public static final int MAX_CONCURRENT_STREAMS = 0x3;
    public static final int INITIAL_WINDOW_SIZE = 0x4;
    public static final int MAX_FRAME_SIZE = 0x5;
    public static final int MAX_HEADER_LIST_SIZE = 0x6;

    // Default values per RFC 7540
    public static final int DEFAULT_HEADER_TABLE_SIZE = 4096;
    public static final int DEFAULT_ENABLE_PUSH = 1;
    /**
     * Integer.MAX_VALUE stands in for "no limit", the HTTP/2 initial state for this setting and
     * MAX_HEADER_LIST_SIZE.
     */
    public static final int DEFAULT_MAX_CONCURRENT_STREAMS = Integer.MAX_VALUE;
    public static final int DEFAULT_INITIAL_WINDOW_SIZE = 65535;
    public static final int DEFAULT_MAX_FRAME_SIZE = 16384;
    public static final int DEFAULT_MAX_HEADER_LIST_SIZE = Integer.MAX_VALUE;

    // Maximum values per RFC 7540
    public static final int MAX_INITIAL_WINDOW_SIZE = (1 << 31) - 1; // 2^31 - 1
    public static final int MIN_MAX_FRAME_SIZE = 16384; // 2^14
    /**
     * 16777215, the largest value a 3-byte frame length can hold.
     */
    public static final int MAX_MAX_FRAME_SIZE = (1 << 24) - 1; // 2^24 - 1

    private int headerTableSize;
    private boolean enablePush;
    private int maxConcurrentStreams;
    private int initialWindowSize;
    private int maxFrameSize;
    private int maxHeaderListSize;

    /**
     * Create settings with default values.
     */
    public Http2Settings() {
        // These match the DEFAULT_ constants, so a fresh instance encodes to an empty payload.
        this.headerTableSize = DEFAULT_HEADER_TABLE_SIZE;
        this.enablePush = true;
        this.maxConcurrentStreams = Integer.MAX_VALUE;
        this.initialWindowSize = DEFAULT_INITIAL_WINDOW_SIZE;
        this.maxFrameSize = DEFAULT_MAX_FRAME_SIZE;
        this.maxHeaderListSize = Integer.MAX_VALUE;
    }

    /**
     * Create settings as a copy of another.
     *
     * @param other the settings to copy
     */
    public Http2Settings(Http2Settings other) {
        // decode starts from this copy, so settings missing from a payload keep their current
        // values and the source object is never changed.
        this.headerTableSize = other.headerTableSize;
        this.enablePush = other.enablePush;
        this.maxConcurrentStreams = other.maxConcurrentStreams;
        this.initialWindowSize = other.initialWindowSize;
        this.maxFrameSize = other.maxFrameSize;
        this.maxHeaderListSize = other.maxHeaderListSize;
    }

    /**
     * Apply a setting received from the peer.
     *
     * @param id the setting identifier
     * @param value the setting value
     * @return true if valid, false if invalid
     */
    public boolean apply(int id, int value) {
        // A field is assigned only after its value passes the check, so on false the object is
        // unchanged.
        switch (id) {
            case HEADER_TABLE_SIZE:
                // Wire values are unsigned 32-bit but arrive here as int. Anything above
                // 2147483647 is negative, so this test rejects it.
                if (value < 0) {
                    return false; // PROTOCOL_ERROR
                }
                this.headerTableSize = value;
                return true;

            case ENABLE_PUSH:
                // Only 0 and 1 are valid; push is stored as a boolean.
                if (value != 0 && value != 1) {
                    return false; // PROTOCOL_ERROR
                }
                this.enablePush = value == 1;
                return true;

            case MAX_CONCURRENT_STREAMS:
                // Any value is accepted, including ones that arrived negative.
                this.maxConcurrentStreams = value;
                return true;

            case INITIAL_WINDOW_SIZE:
                // The value < 0 test here rejects wire values of 2^31 and above.
                if (value < 0 || value > MAX_INITIAL_WINDOW_SIZE) {
                    return false; // FLOW_CONTROL_ERROR
                }
                this.initialWindowSize = value;
                return true;

            case MAX_FRAME_SIZE:
                // The frame size must lie between 16384 and 16777215 inclusive.
                if (value < MIN_MAX_FRAME_SIZE || value > MAX_MAX_FRAME_SIZE) {
                    return false; // PROTOCOL_ERROR
                }
                this.maxFrameSize = value;
                return true;

            case MAX_HEADER_LIST_SIZE:
                this.maxHeaderListSize = value;
                return true;

            default:
                // Unknown settings MUST be ignored
                return true;
        }
    }

    /**
     * Get header table size.
     *
     * @return SETTINGS_HEADER_TABLE_SIZE value
     */
    public int getHeaderTableSize() {
        return headerTableSize;
    }

    /**
     * Check if server push is enabled.
     *
     * @return SETTINGS_ENABLE_PUSH value
     */
    public boolean isEnablePush() {
        return enablePush;
    }

    /**
     * Get maximum concurrent streams.
     *
     * @return SETTINGS_MAX_CONCURRENT_STREAMS value
     */
    public int getMaxConcurrentStreams() {
        return maxConcurrentStreams;
    }

    /**
     * Get initial flow control window size.
     *
     * @return SETTINGS_INITIAL_WINDOW_SIZE value
     */
    public int getInitialWindowSize() {
        return initialWindowSize;
    }

    /**
     * Get maximum frame size.
     *
     * @return SETTINGS_MAX_FRAME_SIZE value
     */
    public int getMaxFrameSize() {
        return maxFrameSize;
    }

    /**
     * Get maximum header list size.
     *
     * @return SETTINGS_MAX_HEADER_LIST_SIZE value
     */
    public int getMaxHeaderListSize() {
        return maxHeaderListSize;
    }

    /**
     * Set header table size.
     *
     * @param headerTableSize the header table size
     */
    public void setHeaderTableSize(int headerTableSize) {
        this.headerTableSize = headerTableSize;
    }

    /**
     * Set enable push.
     *
     * @param enablePush whether to enable server push
     */
    public void setEnablePush(boolean enablePush) {
        this.enablePush = enablePush;
    }

    /**
     * Set maximum concurrent streams.
     *
     * @param maxConcurrentStreams the max concurrent streams
     */
    public void setMaxConcurrentStreams(int maxConcurrentStreams) {
        this.maxConcurrentStreams = maxConcurrentStreams;
    }

    /**
     * Set initial window size.
     *
     * @param initialWindowSize the initial window size
     */
    public void setInitialWindowSize(int initialWindowSize) {
        this.initialWindowSize = initialWindowSize;
    }

    /**
     * Set maximum frame size.
     *
     * @param maxFrameSize the max frame size
     */
    public void setMaxFrameSize(int maxFrameSize) {
        this.maxFrameSize = maxFrameSize;
    }

    /**
     * Set maximum header list size.
     *
     * @param maxHeaderListSize the max header list size
     */
    public void setMaxHeaderListSize(int maxHeaderListSize) {
        this.maxHeaderListSize = maxHeaderListSize;
    }

    /**
     * Encode settings as SETTINGS frame payload.
     *
     * @return the encoded payload (6 bytes per non-default setting)
     */
    public byte[] encode() {
        // Count non-default settings
        int count = 0;
        // This counting pass and the writing pass below must test exactly the same conditions. If
        // they differ, the array is the wrong size: writes overrun it, or it ends in unused zero
        // bytes.
        if (headerTableSize != DEFAULT_HEADER_TABLE_SIZE) {
            count++;
        }
        // Push is on by default, so it is encoded only when off, and then always with value 0.
        if (!enablePush) {
            count++;
        }
        if (maxConcurrentStreams != DEFAULT_MAX_CONCURRENT_STREAMS) {
            count++;
        }
        if (initialWindowSize != DEFAULT_INITIAL_WINDOW_SIZE) {
            count++;
        }
        if (maxFrameSize != DEFAULT_MAX_FRAME_SIZE) {
            count++;
        }
        if (maxHeaderListSize != DEFAULT_MAX_HEADER_LIST_SIZE) {
            count++;
        }

        // Each setting takes 6 bytes. Example: headerTableSize 0 with push off gives 12 bytes, 00
        // 01 00 00 00 00 then 00 02 00 00 00 00.
        byte[] payload = new byte[count * 6];
        int offset = 0;

        // Settings are written in ascending identifier order.
        if (headerTableSize != DEFAULT_HEADER_TABLE_SIZE) {
            offset = encodeSetting(payload, offset, HEADER_TABLE_SIZE, headerTableSize);
        }
        if (!enablePush) {
            offset = encodeSetting(payload, offset, ENABLE_PUSH, enablePush ? 1 : 0);
        }
        if (maxConcurrentStreams != DEFAULT_MAX_CONCURRENT_STREAMS) {
            offset = encodeSetting(payload, offset, MAX_CONCURRENT_STREAMS, maxConcurrentStreams);
        }
        if (initialWindowSize != DEFAULT_INITIAL_WINDOW_SIZE) {
            offset = encodeSetting(payload, offset, INITIAL_WINDOW_SIZE, initialWindowSize);
        }
        if (maxFrameSize != DEFAULT_MAX_FRAME_SIZE) {
            offset = encodeSetting(payload, offset, MAX_FRAME_SIZE, maxFrameSize);
        }
        if (maxHeaderListSize != DEFAULT_MAX_HEADER_LIST_SIZE) {
            offset = encodeSetting(payload, offset, MAX_HEADER_LIST_SIZE, maxHeaderListSize);
        }

        return payload;
    }

    private int encodeSetting(byte[] buf, int offset, int id, int value) {
        // 2-byte identifier
        buf[offset++] = (byte) ((id >> 8) & 0xFF);
        buf[offset++] = (byte) (id & 0xFF);

        // 4-byte value
        buf[offset++] = (byte) ((value >> 24) & 0xFF);
        buf[offset++] = (byte) ((value >> 16) & 0xFF);
        buf[offset++] = (byte) ((value >> 8) & 0xFF);
        buf[offset++] = (byte) (value & 0xFF);

        return offset;
    }

    /**
     * Decode SETTINGS frame payload.
     *
     * @param current the settings in force, kept for each setting the payload omits
     * @param payload the frame payload
     * @return the decoded settings
     * @throws Http2FrameReader.Http2Exception if a setting has an invalid value
     */
    public static Http2Settings decode(Http2Settings current, byte[] payload) throws Http2FrameReader.Http2Exception {
        return decode(current, payload, 0, payload.length);
    }

    /**
     * Decode SETTINGS frame payload from a byte array region.
     *
     * @param current the settings in force, kept for each setting the payload omits
     * @param payload the payload data
     * @param offset the starting offset
     * @param length the length to decode
     * @return the decoded settings
     * @throws Http2FrameReader.Http2Exception if a setting has an invalid value
     */
    public static Http2Settings decode(Http2Settings current, byte[] payload, int offset, int length)
            throws Http2FrameReader.Http2Exception {
        // Work on a copy so that a failure partway through leaves current untouched; settings
        // applied before the bad one are thrown away with the copy.
        Http2Settings settings = new Http2Settings(current);
        int end = offset + length;

        // Only whole 6-byte entries are read. A repeated identifier overwrites the earlier value,
        // so the last one wins.
        while (offset + 6 <= end) {
            int id = ((payload[offset] & 0xFF) << 8) | (payload[offset + 1] & 0xFF);
            int value = ((payload[offset + 2] & 0xFF) << 24) |
                    ((payload[offset + 3] & 0xFF) << 16) |
                    ((payload[offset + 4] & 0xFF) << 8) |
                    (payload[offset + 5] & 0xFF);
            if (!settings.apply(id, value)) {
                // 3 is FLOW_CONTROL_ERROR for a bad INITIAL_WINDOW_SIZE and 1 is PROTOCOL_ERROR
                // for the others, matching the notes in apply(). Without a stream ID the exception
                // is connection-level.
                throw new Http2FrameReader.Http2Exception(id == INITIAL_WINDOW_SIZE ? 3 : 1,
                        "Invalid " + name(id) + " " + value);
            }
            offset += 6;
        }

        return settings;
    }

    /**
     * Get setting name for debugging.
     *
     * @param id the setting identifier
     * @return the setting name
     */
    public static String name(int id) {
        // Unknown identifiers come back as UNKNOWN(id), so error messages can still name them.
        switch (id) {
            case HEADER_TABLE_SIZE:
                return "HEADER_TABLE_SIZE";
            case ENABLE_PUSH:
                return "ENABLE_PUSH";
            case MAX_CONCURRENT_STREAMS:
                return "MAX_CONCURRENT_STREAMS";
            case INITIAL_WINDOW_SIZE:
                return "INITIAL_WINDOW_SIZE";
            case MAX_FRAME_SIZE:
                return "MAX_FRAME_SIZE";
            case MAX_HEADER_LIST_SIZE:
                return "MAX_HEADER_LIST_SIZE";
            default:
                return "UNKNOWN(" + id + ")";
        }
    }

    @Override
    public String toString() {
        return "Http2Settings{" +
                "headerTableSize=" + headerTableSize +
                ", enablePush=" + enablePush +
                ", maxConcurrentStreams=" + maxConcurrentStreams +
                ", initialWindowSize=" + initialWindowSize +
                ", maxFrameSize=" + maxFrameSize +
                ", maxHeaderListSize=" + maxHeaderListSize +
                '}';
    }
}
