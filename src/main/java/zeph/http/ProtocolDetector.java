package zeph.http;

import zeph.http2.Http2FrameType;

/**
 * Utility class for detecting protocol type from connection bytes.
 * Used for HTTP/2 prior knowledge detection.
 */
public class ProtocolDetector {
    
    /**
     * Check if the given data starts with the HTTP/2 connection preface.
     * The preface is: PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n (24 bytes)
     * 
     * @param data The data to check
     * @return true if data starts with HTTP/2 preface
     */
    public static boolean isHttp2Preface(byte[] data) {
        byte[] preface = Http2FrameType.CONNECTION_PREFACE;
        if (data.length < preface.length) {
            // Check if what we have matches the start
            if (data.length >= 4) {
                // Check for "PRI " prefix which indicates HTTP/2
                return data[0] == 'P' && data[1] == 'R' && data[2] == 'I' && data[3] == ' ' &&
                       data.length >= preface.length;
            }
            return false;
        }
        // Only the first preface.length bytes are compared; bytes after the preface are allowed.
        for (int i = 0; i < preface.length; i++) {
            if (data[i] != preface[i]) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Quick check if data might be an HTTP/2 preface (just checks first 4 bytes).
     * Use this for fast rejection before reading full preface.
     * 
     * @param data The data to check
     * @return true if data could be HTTP/2 preface
     */
    public static boolean mightBeHttp2Preface(byte[] data) {
        // Fewer than 4 bytes cannot be decided and gives false.
        if (data.length < 4) {
            return false;
        }
        return data[0] == 'P' && data[1] == 'R' && data[2] == 'I' && data[3] == ' ';
    }
    
    /**
     * Check if the first bytes look like a TLS record.
     * TLS record starts with: content type 0x14-0x17, then version 0x03 0x01-0x03
     * 
     * @param data The data to check
     * @return true if data looks like TLS
     */
    public static boolean isTlsRecord(byte[] data) {
        // 5 bytes is the TLS record header: type (1), version (2), length (2). Only the first 3
        // are inspected.
        if (data.length < 5) {
            return false;
        }
        // TLS record type
        int contentType = data[0] & 0xFF;
        if (contentType < 0x14 || contentType > 0x17) {  // ChangeCipher, Alert, Handshake, ApplicationData
            return false;
        }
        // Version major should be 3
        int majorVersion = data[1] & 0xFF;
        int minorVersion = data[2] & 0xFF;
        // Accepts record versions 3.1 to 3.3, so SSL 3.0 (3.0) is rejected.
        return majorVersion == 3 && minorVersion >= 1 && minorVersion <= 3;
    }
}
