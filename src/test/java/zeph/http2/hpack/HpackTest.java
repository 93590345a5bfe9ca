package zeph.http2.hpack;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

/** HPACK against RFC 7541 Appendix C.4: request examples with Huffman coding, one connection's context. */
class HpackTest {

    /**
     * Paired by index with BYTES. One decoder reads them in this order and keeps its table between
     * blocks, so the order must not change.
     */
    static final List<List<String[]>> REQUESTS = List.of(
            List.of(h(":method", "GET"), h(":scheme", "http"), h(":path", "/"), h(":authority", "www.example.com")),
            List.of(h(":method", "GET"), h(":scheme", "http"), h(":path", "/"), h(":authority", "www.example.com"),
                    h("cache-control", "no-cache")),
            List.of(h(":method", "GET"), h(":scheme", "https"), h(":path", "/index.html"),
                    h(":authority", "www.example.com"), h("custom-key", "custom-value")));

    static final List<String> BYTES = List.of(
            "828684418cf1e3c2e5f23a6ba0ab90f4ff",
            "828684be5886a8eb10649cbf",
            "828785bf408825a849e95ba97d7f8925a849e95bb8e8b4bf");

    static String[] h(String name, String value) {
        return new String[]{name, value};
    }

    @Test
    void decodesRfcExamples() throws Exception {
        // A single decoder for all three blocks, as one connection's context requires.
        HpackDecoder decoder = new HpackDecoder();
        for (int i = 0; i < REQUESTS.size(); i++) {
            assertHeaders(REQUESTS.get(i), decoder.decode(HexFormat.of().parseHex(BYTES.get(i))));
        }
    }

    @Test
    void encodesRfcExamples() throws Exception {
        // The encoder keeps pseudo-headers out of the dynamic table, so :authority goes out as a literal
        // without indexing; every Huffman-coded string is the RFC's, and the blocks decode to the same headers.
        assertArrayEquals(HexFormat.of().parseHex("f1e3c2e5f23a6ba0ab90f4ff"), huffman("www.example.com"));
        assertArrayEquals(HexFormat.of().parseHex("a8eb10649cbf"), huffman("no-cache"));
        assertArrayEquals(HexFormat.of().parseHex("25a849e95ba97d7f"), huffman("custom-key"));
        assertArrayEquals(HexFormat.of().parseHex("25a849e95bb8e8b4bf"), huffman("custom-value"));
        // The encoder and decoder live across all requests so their dynamic tables stay in step.
        HpackEncoder encoder = new HpackEncoder();
        HpackDecoder decoder = new HpackDecoder();
        // Request 0 holds only pseudo-headers, which the encoder keeps out of its table. So this
        // block leaves that table unchanged, and the decoder, which never sees it, stays in step.
        assertArrayEquals(HexFormat.of().parseHex("828684018cf1e3c2e5f23a6ba0ab90f4ff"), encoder.encode(REQUESTS.get(0)));
        for (List<String[]> request : REQUESTS) {
            assertHeaders(request, decoder.decode(encoder.encode(request)));
        }
    }

    static byte[] huffman(String s) {
        // The test strings are plain ASCII, so these octets are the characters one for one.
        return HpackHuffman.encode(s.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
    }

    /**
     * Sizes are compared first, so a missing or extra header fails here rather than on an index.
     */
    static void assertHeaders(List<String[]> expected, List<String[]> actual) {
        assertEquals(expected.size(), actual.size());
        for (int j = 0; j < actual.size(); j++) {
            assertArrayEquals(expected.get(j), actual.get(j));
        }
    }

    @Test
    void rejectsBadHuffmanPadding() {
        // "www.example.com" coded, with a last octet whose padding has a 0-bit
        byte[] bad = HexFormat.of().parseHex("f1e3c2e5f23a6ba0ab90f4fe");
        assertThrows(HpackDecoder.HpackException.class, () -> HpackHuffman.decode(bad, 0, bad.length));
        // a full octet of padding (more than 7 bits) is refused too
        byte[] longPad = HexFormat.of().parseHex("f1e3c2e5f23a6ba0ab90f4ffff");
        assertThrows(HpackDecoder.HpackException.class, () -> HpackHuffman.decode(longPad, 0, longPad.length));
        // a name length whose last continuation octet carries it past 2^31 - 1
        byte[] big = HexFormat.of().parseHex("007f8080808008");
        assertThrows(HpackDecoder.HpackException.class, () -> new HpackDecoder().decode(big));
        // and one of 2^31 - 1, which the octets left cannot hold
        byte[] max = HexFormat.of().parseHex("007f80ffffff07");
        assertThrows(HpackDecoder.HpackException.class, () -> new HpackDecoder().decode(max));
    }

    @Test
    void literalStringsAreOctets() throws Exception {
        // "x: \u00e9" raw: one octet per character both ways, so both tables count the same sizes
        byte[] block = HexFormat.of().parseHex("40017801e9");
        assertArrayEquals(block, new HpackEncoder(4096, false, true).encode(List.<String[]>of(h("x", "\u00e9"))));
        assertHeaders(List.<String[]>of(h("x", "\u00e9")), new HpackDecoder().decode(block));
    }
}
