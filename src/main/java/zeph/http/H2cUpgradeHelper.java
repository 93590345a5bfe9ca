package zeph.http;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import zeph.http2.Http2ServerHandler;

/**
 * Helper class for HTTP/1.1 to HTTP/2 upgrade (h2c - HTTP/2 over cleartext).
 * <p>
 * This class provides static utilities for building h2c upgrade responses.
 */
public class H2cUpgradeHelper {


    // HTTP/1.1 101 Switching Protocols response
    private static final byte[] SWITCHING_PROTOCOLS_RESPONSE =
            ("HTTP/1.1 101 Switching Protocols\r\n" +
                    "Connection: Upgrade\r\n" +
                    "Upgrade: h2c\r\n" +
                    "\r\n").getBytes(StandardCharsets.US_ASCII);


    /**
     * Get the HTTP/1.1 101 Switching Protocols response bytes.
     *
     * @return the response bytes
     */
    public static byte[] getSwitchingProtocolsResponse() {
        // Returns a copy so callers cannot alter the shared constant.
        return SWITCHING_PROTOCOLS_RESPONSE.clone();
    }

    /**
     * Build the HTTP/2 server connection preface data to send after upgrade.
     * This includes the server's SETTINGS frame.
     *
     * @param http2Handler the HTTP/2 handler for the upgraded connection
     * @return the bytes to send (SETTINGS frame)
     */
    public static byte[] buildServerPreface(Http2ServerHandler http2Handler) {
        // Any failure, including a preface larger than the 1024-byte buffer, yields an empty
        // array, and the caller then sends only the 101 response.
        try {
            // Generate server preface (SETTINGS frame)
            ByteBuffer output = ByteBuffer.allocate(1024);
            http2Handler.getConnection().writeServerPreface(output);
            // Flip switches the buffer from writing to reading, so remaining() is the number of
            // bytes written.
            output.flip();

            byte[] result = new byte[output.remaining()];
            output.get(result);
            return result;
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * Build complete upgrade response: 101 Switching Protocols + server preface.
     *
     * @param http2Handler the HTTP/2 handler for the upgraded connection
     * @return the combined response bytes
     */
    public static byte[] buildUpgradeResponse(Http2ServerHandler http2Handler) {
        // The constant is only read by arraycopy, so no copy is made here.
        byte[] switchBytes = SWITCHING_PROTOCOLS_RESPONSE;
        byte[] prefaceBytes = buildServerPreface(http2Handler);

        byte[] combined = new byte[switchBytes.length + prefaceBytes.length];
        System.arraycopy(switchBytes, 0, combined, 0, switchBytes.length);
        System.arraycopy(prefaceBytes, 0, combined, switchBytes.length, prefaceBytes.length);

        return combined;
    }

    /**
     * Build upgrade response with HTTP/2 response data for the original request.
     * Response format: 101 Switching Protocols + SETTINGS frame + HEADERS + DATA
     *
     * @param http2Handler  the HTTP/2 handler for the upgraded connection
     * @param http2Response the HTTP/2 response bytes (HEADERS and DATA frames)
     * @return the combined response bytes
     */
    public static byte[] buildUpgradeResponseWithData(Http2ServerHandler http2Handler, byte[] http2Response) {
        // Order matters: the 101 ends the HTTP/1.1 exchange, then come the server SETTINGS, then
        // the frames answering the original request.
        byte[] switchBytes = SWITCHING_PROTOCOLS_RESPONSE;
        byte[] prefaceBytes = buildServerPreface(http2Handler);

        // A null http2Response throws NullPointerException here.
        byte[] combined = new byte[switchBytes.length + prefaceBytes.length + http2Response.length];
        int pos = 0;
        System.arraycopy(switchBytes, 0, combined, pos, switchBytes.length);
        pos += switchBytes.length;
        System.arraycopy(prefaceBytes, 0, combined, pos, prefaceBytes.length);
        pos += prefaceBytes.length;
        System.arraycopy(http2Response, 0, combined, pos, http2Response.length);

        return combined;
    }
}
