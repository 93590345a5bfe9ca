/*
 * Loads the Huffman table once, at class initialization, into two forms: per-symbol code and
 * length arrays for encoding, and a map keyed by (length, code) for decoding. encode sizes its
 * output with encodedLength, then packs each symbol's code most-significant bit first through a
 * 64-bit accumulator. decode walks the input one bit at a time and looks up the growing prefix
 * until it matches a symbol. The methods are static and share only these tables, which nothing in
 * this class changes after loading.
 */
package zeph.http2.hpack;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The HPACK Huffman code (RFC 7541 Appendix B), read from hpack-huffman.txt.
 */
public final class HpackHuffman {

    /**
     * Symbol 256 is the end-of-string marker and takes the 257th slot in CODES and LENGTHS; decode
     * rejects it if it appears in data.
     */
    private static final int EOS = 256;
    private static final int[] CODES = new int[257];
    private static final int[] LENGTHS = new int[257];
    /** Decoding: (bit length << 32 | code) to symbol. */
    private static final Map<Long, Integer> SYMBOLS = new HashMap<>();

    static {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                HpackHuffman.class.getResourceAsStream("hpack-huffman.txt"), StandardCharsets.US_ASCII))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] cols = line.trim().split("\\s+");
                int symbol = Integer.parseInt(cols[0]);
                // Parsed as a long so that a hex code of up to 32 bits fits before it is narrowed
                // to int; encode masks it back to unsigned.
                CODES[symbol] = (int) Long.parseLong(cols[1], 16);
                LENGTHS[symbol] = Integer.parseInt(cols[2]);
                SYMBOLS.put(key(LENGTHS[symbol], CODES[symbol]), symbol);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private HpackHuffman() {
    }

    private static long key(int bits, long code) {
        // Putting the length in the high word keeps equal values of different lengths apart: 11 as
        // a 2-bit code and 011 as a 3-bit code both equal 3 but get distinct keys.
        return ((long) bits << 32) | code;
    }

    /** Length in bytes of the Huffman encoding of data. */
    public static int encodedLength(byte[] data) {
        long bits = 0;
        for (byte b : data) {
            bits += LENGTHS[b & 0xff];
        }
        // Rounds up to whole octets, so 13 bits give (13 + 7) / 8 = 2 bytes.
        return (int) ((bits + 7) / 8);
    }

    /** Huffman-encode data; the last octet is padded with 1-bits (the EOS prefix). */
    public static byte[] encode(byte[] data) {
        byte[] out = new byte[encodedLength(data)];
        long current = 0;
        int bits = 0;
        int pos = 0;
        for (byte b : data) {
            int symbol = b & 0xff;
            // Fewer than 8 bits are pending at this point, so even a 32-bit code fits in the
            // 64-bit accumulator after the shift.
            current = (current << LENGTHS[symbol]) | (CODES[symbol] & 0xffffffffL);
            bits += LENGTHS[symbol];
            while (bits >= 8) {
                bits -= 8;
                // Writes the top 8 pending bits; the byte cast keeps only the low 8 bits of the
                // shifted value.
                out[pos++] = (byte) (current >>> bits);
            }
            // Clears the bits already written so that only the fewer-than-8 leftover bits remain.
            current &= (1L << bits) - 1;
        }
        if (bits > 0) {
            // Left-aligns the leftover bits and fills the rest of the octet with ones, so 3
            // leftover bits 101 become 10111111.
            out[pos] = (byte) ((current << (8 - bits)) | (0xff >>> bits));
        }
        return out;
    }

    /** Decode length bytes of Huffman-encoded data starting at offset. */
    public static String decode(byte[] data, int offset, int length) throws HpackDecoder.HpackException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(length * 2);
        long code = 0;
        int bits = 0;
        for (int i = offset; i < offset + length; i++) {
            for (int bit = 7; bit >= 0; bit--) {
                // Extends the current prefix by the next input bit, reading each byte from its
                // high bit down.
                code = (code << 1) | ((data[i] >> bit) & 1);
                bits++;
                // The code is prefix-free, so the first match at the current length is the symbol,
                // and the prefix then restarts empty.
                Integer symbol = SYMBOLS.get(key(bits, code));
                if (symbol != null) {
                    if (symbol == EOS) {
                        throw new HpackDecoder.HpackException("EOS symbol in Huffman-encoded string");
                    }
                    out.write(symbol);
                    code = 0;
                    bits = 0;
                } else if (bits > 30) {
                    throw new HpackDecoder.HpackException("Invalid Huffman code");
                }
            }
        }
        // Padding: at most 7 bits, all ones (RFC 7541 5.2)
        if (bits > 7 || code != (1L << bits) - 1) {
            throw new HpackDecoder.HpackException("Invalid Huffman padding");
        }
        // ISO-8859-1 maps each decoded byte value 0-255 to the char of the same value, so no byte
        // is altered.
        return out.toString(StandardCharsets.ISO_8859_1);
    }
}
