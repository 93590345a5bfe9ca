package zeph.http2.hpack;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * HPACK header compression encoder (RFC 7541)
 * 
 * Reference: RFC 7541 Section 3 - Header Compression Overview
 */
public class HpackEncoder {

    private final HpackDynamicTable dynamicTable;
    private final boolean useHuffman;
    /**
     * The local table must change exactly as the peer decoder's does. Every incremental-indexing
     * literal written below is also added here.
     */
    private final boolean indexing;

    /**
     * Create encoder with default settings
     */
    public HpackEncoder() {
        this(HpackDynamicTable.DEFAULT_MAX_SIZE, true, true);
    }

    /**
     * Create encoder with custom settings
     * 
     * @param maxTableSize Maximum dynamic table size
     * @param useHuffman Whether to use Huffman encoding
     * @param indexing Whether to add headers to dynamic table
     */
    public HpackEncoder(int maxTableSize, boolean useHuffman, boolean indexing) {
        this.dynamicTable = new HpackDynamicTable(maxTableSize);
        this.useHuffman = useHuffman;
        this.indexing = indexing;
    }

    /**
     * Encode a list of headers to a header block
     * 
     * @param headers List of [name, value] pairs
     * @return Encoded header block
     */
    public byte[] encode(List<String[]> headers) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        
        for (String[] header : headers) {
            encodeHeader(out, header[0], header[1]);
        }
        
        return out.toByteArray();
    }

    /**
     * Encode a single header field
     * 
     * @param out Output stream
     * @param name Header name
     * @param value Header value
     */
    public void encodeHeader(ByteArrayOutputStream out, String name, String value) {
        // Check for full match in static or dynamic table
        int index = findIndex(name, value);
        if (index > 0) {
            // Indexed header field (Section 6.1)
            encodeInteger(out, index, 7, 0x80);
            return;
        }

        // Check for name-only match
        int nameIndex = findNameIndex(name);

        // Sensitive headers and pseudo-headers are written as literals without indexing, even when
        // indexing is on.
        if (indexing && shouldIndex(name)) {
            // Literal with incremental indexing (Section 6.2.1)
            if (nameIndex > 0) {
                // The index covers only the name; the value is always written as a string.
                encodeInteger(out, nameIndex, 6, 0x40);
            } else {
                // Name index 0 in the 6-bit prefix means the name follows as a literal.
                out.write(0x40);
                encodeString(out, name);
            }
            encodeString(out, value);
            // Added after writing, so indices already emitted in this block still match the
            // decoder's table.
            dynamicTable.add(name, value);
        } else {
            // Literal without indexing (Section 6.2.2)
            if (nameIndex > 0) {
                encodeInteger(out, nameIndex, 4, 0x00);
            } else {
                out.write(0x00);
                encodeString(out, name);
            }
            encodeString(out, value);
        }
    }

    /**
     * Find index in static + dynamic table (dynamic entries follow the 61 static ones)
     */
    private int findIndex(String name, String value) {
        int staticIndex = HpackStaticTable.findIndex(name, value);
        // Static matches win, so a dynamic copy of a static field is never referenced.
        if (staticIndex > 0) {
            return staticIndex;
        }

        int dynamicIndex = dynamicTable.findIndex(name, value);
        if (dynamicIndex > 0) {
            return 61 + dynamicIndex;
        }

        return -1;
    }

    /**
     * Find name index in static + dynamic table
     */
    private int findNameIndex(String name) {
        int staticIndex = HpackStaticTable.findNameIndex(name);
        if (staticIndex > 0) {
            return staticIndex;
        }

        int dynamicIndex = dynamicTable.findNameIndex(name);
        if (dynamicIndex > 0) {
            return 61 + dynamicIndex;
        }

        return -1;
    }

    /**
     * Determine if header should be indexed
     */
    private boolean shouldIndex(String name) {
        // Don't index sensitive headers or pseudo-headers
        return !name.equals("authorization") &&
               !name.equals("cookie") &&
               !name.equals("set-cookie") &&
               !name.startsWith(":");
    }

    /**
     * Encode an integer with N-bit prefix (RFC 7541 5.1)
     */
    private void encodeInteger(ByteArrayOutputStream out, int value, int prefixBits, int prefix) {
        int maxPrefix = (1 << prefixBits) - 1;

        if (value < maxPrefix) {
            out.write(prefix | value);
            return;
        }

        out.write(prefix | maxPrefix);
        // Example, 1337 with a 5-bit prefix: writes 31, leaves 1306, writes 0x9A (26 with the
        // continue bit), then 0x0A (10).
        value -= maxPrefix;

        while (value >= 128) {
            out.write((value & 0x7F) | 0x80);
            value >>= 7;
        }
        out.write(value);
    }

    /**
     * Encode a string (RFC 7541 5.2)
     */
    private void encodeString(ByteArrayOutputStream out, String str) {
        // ISO-8859-1 gives one byte per char; chars above 0xFF become '?'.
        byte[] raw = str.getBytes(StandardCharsets.ISO_8859_1);

        if (useHuffman) {
            int huffmanLen = HpackHuffman.encodedLength(raw);
            // Huffman is used only when it is strictly shorter than the raw bytes.
            if (huffmanLen < raw.length) {
                byte[] huffman = HpackHuffman.encode(raw);
                encodeInteger(out, huffman.length, 7, 0x80);
                out.writeBytes(huffman);
                return;
            }
        }

        // Use raw encoding
        encodeInteger(out, raw.length, 7, 0x00);
        out.writeBytes(raw);
    }

    /**
     * Encode dynamic table size update (RFC 7541 6.3)
     */
    public byte[] encodeTableSizeUpdate(int newSize) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        encodeInteger(out, newSize, 5, 0x20);
        // Applied after writing, at the same point where the decoder applies the update.
        dynamicTable.setMaxSize(newSize);
        return out.toByteArray();
    }

    /**
     * Set maximum table size
     */
    public void setMaxTableSize(int maxSize) {
        // Changes only the local table; no size-update instruction is written.
        dynamicTable.setMaxSize(maxSize);
    }

    /**
     * Get the dynamic table
     */
    public HpackDynamicTable getDynamicTable() {
        return dynamicTable;
    }
}
