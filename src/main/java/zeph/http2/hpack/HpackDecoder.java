package zeph.http2.hpack;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * HPACK header compression decoder (RFC 7541)
 * 
 * Reference: RFC 7541 Section 3 - Header Compression Overview
 */
public class HpackDecoder {

    private final HpackDynamicTable dynamicTable;
    private final int maxHeaderListSize;
    /**
     * Upper bound for size updates received inside a header block. Those updates may set the
     * table's own maximum lower than this.
     */
    private int maxTableSizeLimit;

    /**
     * HPACK decoding exception
     */
    public static class HpackException extends Exception {
        public HpackException(String message) {
            super(message);
        }
    }

    /**
     * Create decoder with default settings
     */
    public HpackDecoder() {
        this(HpackDynamicTable.DEFAULT_MAX_SIZE, 8192);
    }

    /**
     * Create decoder with custom settings
     * 
     * @param maxTableSize Maximum dynamic table size
     * @param maxHeaderListSize Maximum decoded header list size
     */
    public HpackDecoder(int maxTableSize, int maxHeaderListSize) {
        this.dynamicTable = new HpackDynamicTable(maxTableSize);
        this.maxHeaderListSize = maxHeaderListSize;
        this.maxTableSizeLimit = maxTableSize;
    }

    /**
     * Decode a header block
     * 
     * @param data Header block data
     * @return List of decoded header fields as [name, value] pairs
     * @throws HpackException if decoding fails
     */
    public List<String[]> decode(byte[] data) throws HpackException {
        return decode(data, 0, data.length);
    }

    /**
     * Decode a header block
     * 
     * @param data Data buffer
     * @param offset Start offset
     * @param length Number of bytes
     * @return List of decoded header fields as [name, value] pairs
     * @throws HpackException if decoding fails
     */
    public List<String[]> decode(byte[] data, int offset, int length) throws HpackException {
        List<String[]> headers = new ArrayList<>();
        int pos = offset;
        int end = offset + length;
        int headerListSize = 0;

        while (pos < end) {
            // Leading bits pick the representation: 1 indexed, 01 incremental indexing, 0000
            // without indexing, 0001 never indexed, 001 table size update.
            int b = data[pos] & 0xFF;

            String name;
            String value;
            boolean addToTable = false;

            if ((b & 0x80) != 0) {
                // Indexed header field (Section 6.1)
                int[] result = decodeInteger(data, pos, end, 7);
                int index = result[0];
                pos = result[1];

                // Index 0 is never a table entry here; in the literal forms, 0 instead means the
                // name follows as a string.
                if (index == 0) {
                    throw new HpackException("Invalid index 0 in indexed header field");
                }

                String[] entry = getEntry(index);
                if (entry == null) {
                    throw new HpackException("Invalid index " + index);
                }
                name = entry[0];
                value = entry[1];

            } else if ((b & 0xC0) == 0x40) {
                // Literal with incremental indexing (Section 6.2.1)
                int[] indexResult = decodeInteger(data, pos, end, 6);
                int index = indexResult[0];
                pos = indexResult[1];

                if (index == 0) {
                    // New name
                    String[] nameResult = decodeString(data, pos, end);
                    name = nameResult[0];
                    // decodeString returns its end position as a string, which is parsed back
                    // here.
                    pos = Integer.parseInt(nameResult[1]);
                } else {
                    // Indexed name
                    String[] entry = getEntry(index);
                    if (entry == null) {
                        throw new HpackException("Invalid index " + index);
                    }
                    name = entry[0];
                }

                String[] valueResult = decodeString(data, pos, end);
                value = valueResult[0];
                pos = Integer.parseInt(valueResult[1]);

                // Only this representation adds to the dynamic table, and only after the list size
                // check below passes.
                addToTable = true;

            } else if ((b & 0xF0) == 0x00) {
                // Literal without indexing (Section 6.2.2)
                int[] indexResult = decodeInteger(data, pos, end, 4);
                int index = indexResult[0];
                pos = indexResult[1];

                if (index == 0) {
                    String[] nameResult = decodeString(data, pos, end);
                    name = nameResult[0];
                    pos = Integer.parseInt(nameResult[1]);
                } else {
                    String[] entry = getEntry(index);
                    if (entry == null) {
                        throw new HpackException("Invalid index " + index);
                    }
                    name = entry[0];
                }

                String[] valueResult = decodeString(data, pos, end);
                value = valueResult[0];
                pos = Integer.parseInt(valueResult[1]);

            } else if ((b & 0xF0) == 0x10) {
                // Literal never indexed (Section 6.2.3)
                int[] indexResult = decodeInteger(data, pos, end, 4);
                int index = indexResult[0];
                pos = indexResult[1];

                if (index == 0) {
                    String[] nameResult = decodeString(data, pos, end);
                    name = nameResult[0];
                    pos = Integer.parseInt(nameResult[1]);
                } else {
                    String[] entry = getEntry(index);
                    if (entry == null) {
                        throw new HpackException("Invalid index " + index);
                    }
                    name = entry[0];
                }

                String[] valueResult = decodeString(data, pos, end);
                value = valueResult[0];
                pos = Integer.parseInt(valueResult[1]);

            } else if ((b & 0xE0) == 0x20) {
                // Dynamic table size update (Section 6.3)
                int[] result = decodeInteger(data, pos, end, 5);
                int newSize = result[0];
                pos = result[1];

                // An update may not exceed the limit set by the constructor or setMaxTableSize.
                if (newSize < 0 || newSize > maxTableSizeLimit) {
                    throw new HpackException("Dynamic table size update exceeds limit");
                }

                dynamicTable.setMaxSize(newSize);
                // A size update yields no header and does not count toward the header list size.
                continue;

            } else {
                throw new HpackException("Invalid HPACK encoding at position " + pos);
            }

            // Check header list size limit (RFC 7540 6.5.2)
            headerListSize += name.length() + value.length() + 32;
            // Each field counts name length plus value length plus 32, e.g. 10 + 12 + 32 = 54 for
            // custom-key: custom-value. The total spans the whole block.
            if (headerListSize > maxHeaderListSize) {
                throw new HpackException("Header list size exceeds limit");
            }

            headers.add(new String[]{name, value});

            if (addToTable) {
                dynamicTable.add(name, value);
            }
        }

        return headers;
    }

    /**
     * Get entry from static (indices 1-61) or dynamic table
     */
    private String[] getEntry(int index) {
        // Indices 1 to 61 are static; 62 maps to dynamic index 1, the most recently added entry.
        if (index <= 61) {
            return HpackStaticTable.getEntry(index);
        } else {
            int dynamicIndex = index - 61;
            return dynamicTable.getEntry(dynamicIndex);
        }
    }

    /**
     * Decode an integer with N-bit prefix (RFC 7541 5.1)
     * 
     * @param data Data buffer
     * @param pos Start position
     * @param end End position
     * @param prefixBits Number of bits in prefix
     * @return int[2] with [value, new position]
     */
    private int[] decodeInteger(byte[] data, int pos, int end, int prefixBits) 
            throws HpackException {
        if (pos >= end) {
            throw new HpackException("Unexpected end of data");
        }

        int maxPrefix = (1 << prefixBits) - 1;
        // Example with a 5-bit prefix: bytes 0x1F 0x9A 0x0A give 31, then 31 + 26 = 57, then 57 +
        // (10 << 7) = 1337.
        int value = data[pos++] & maxPrefix;

        if (value < maxPrefix) {
            return new int[]{value, pos};
        }

        // Value continues in subsequent bytes
        int shift = 0;
        while (pos < end) {
            int b = data[pos++] & 0xFF;
            long next = value + ((long) (b & 0x7F) << shift);
            // Summed in long so a large continuation is caught before it can wrap the int.
            if (next > Integer.MAX_VALUE) {
                throw new HpackException("Integer overflow");
            }
            value = (int) next;
            if ((b & 0x80) == 0) {
                return new int[]{value, pos};
            }
            shift += 7;
            // Allows at most five continuation bytes.
            if (shift > 28) {
                throw new HpackException("Integer overflow");
            }
        }

        throw new HpackException("Unexpected end of integer");
    }

    /**
     * Decode a string (RFC 7541 5.2)
     * 
     * @param data Data buffer
     * @param pos Start position
     * @param end End position
     * @return String[2] with [string, new position as string]
     */
    private String[] decodeString(byte[] data, int pos, int end) throws HpackException {
        if (pos >= end) {
            throw new HpackException("Unexpected end of data");
        }

        // The Huffman flag is read first because decodeInteger masks it out of the length.
        boolean huffman = (data[pos] & 0x80) != 0;
        int[] lengthResult = decodeInteger(data, pos, end, 7);
        int length = lengthResult[0];
        pos = lengthResult[1];

        // Compared against the remaining count so that pos + length cannot overflow.
        if (length > end - pos) {
            throw new HpackException("String length exceeds data");
        }

        String value;
        if (huffman) {
            value = HpackHuffman.decode(data, pos, length);
        } else {
            // Raw literals map each byte to exactly one char.
            value = new String(data, pos, length, StandardCharsets.ISO_8859_1);
        }

        return new String[]{value, String.valueOf(pos + length)};
    }

    /**
     * Set maximum dynamic table size
     */
    public void setMaxTableSize(int maxSize) {
        // Sets both the accepted update limit and the table's current maximum; lowering it evicts
        // entries at once.
        this.maxTableSizeLimit = maxSize;
        dynamicTable.setMaxSize(maxSize);
    }

    /**
     * Get the dynamic table
     */
    public HpackDynamicTable getDynamicTable() {
        return dynamicTable;
    }
}
