/*
 * Holds HTTP/2 constants as plain ints (frame type codes, flag bits, one error code) plus the
 * client connection preface bytes, and maps a type code to its name. NAMES is ordered so that each
 * type code indexes its own name, e.g. 0x4 gives "SETTINGS".
 */
package zeph.http2;

import java.nio.charset.StandardCharsets;

/**
 * HTTP/2 frame types, flags and error codes (RFC 9113), and the client connection preface.
 */
public final class Http2FrameType {

    public static final int DATA = 0x0;
    public static final int HEADERS = 0x1;
    public static final int PRIORITY = 0x2;
    public static final int RST_STREAM = 0x3;
    public static final int SETTINGS = 0x4;
    public static final int PUSH_PROMISE = 0x5;
    public static final int PING = 0x6;
    public static final int GOAWAY = 0x7;
    public static final int WINDOW_UPDATE = 0x8;
    public static final int CONTINUATION = 0x9;

    public static final int FLAG_END_STREAM = 0x1;
    /**
     * Shares the 0x1 bit with FLAG_END_STREAM; the frame type decides which meaning applies, with
     * ACK used on SETTINGS and PING frames.
     */
    public static final int FLAG_ACK = 0x1;
    public static final int FLAG_END_HEADERS = 0x4;
    public static final int FLAG_PADDED = 0x8;
    public static final int FLAG_PRIORITY = 0x20;

    public static final int ERROR_FRAME_SIZE_ERROR = 0x6;

    public static final byte[] CONNECTION_PREFACE =
            "PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n".getBytes(StandardCharsets.US_ASCII);

    private static final String[] NAMES = {
        "DATA", "HEADERS", "PRIORITY", "RST_STREAM", "SETTINGS",
        "PUSH_PROMISE", "PING", "GOAWAY", "WINDOW_UPDATE", "CONTINUATION"
    };

    private Http2FrameType() {
    }

    public static String name(int type) {
        // Codes outside 0..9, including negatives, give a string such as UNKNOWN(10) rather than
        // throwing.
        return type >= 0 && type < NAMES.length ? NAMES[type] : "UNKNOWN(" + type + ")";
    }
}
