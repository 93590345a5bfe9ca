package zeph.http2.hpack;

/**
 * HPACK dynamic table (RFC 7541)
 * 
 * The dynamic table is a FIFO queue of header fields that have been
 * recently transmitted. Entries can be referenced by index.
 * 
 * Reference: RFC 7541 Section 2.3.2 - Dynamic Table
 */
public class HpackDynamicTable {

    /**
     * Each entry has 32 bytes of overhead (RFC 7541 4.1)
     */
    private static final int ENTRY_OVERHEAD = 32;

    /**
     * Default maximum table size (RFC 7540 SETTINGS_HEADER_TABLE_SIZE)
     */
    public static final int DEFAULT_MAX_SIZE = 4096;

    private String[] names;
    private String[] values;
    /**
     * Ring buffer: head holds the newest entry and (head + count - 1) mod capacity the oldest.
     * Capacity starts at 16 slots and only grows.
     */
    private int head; // Index of first entry
    private int count; // Number of entries
    private int currentSize; // Current size in bytes
    private int maxSize; // Maximum size in bytes

    /**
     * Create a new dynamic table with default maximum size
     */
    public HpackDynamicTable() {
        this(DEFAULT_MAX_SIZE);
    }

    /**
     * Create a new dynamic table with specified maximum size
     */
    public HpackDynamicTable(int maxSize) {
        this.maxSize = maxSize;
        this.names = new String[16];
        this.values = new String[16];
        this.head = 0;
        this.count = 0;
        this.currentSize = 0;
    }

    /**
     * Get entry at index (1-based from most recent)
     * 
     * @param index 1-based index
     * @return [name, value] pair or null if not found
     */
    public String[] getEntry(int index) {
        if (index < 1 || index > count) {
            return null;
        }
        // Index 1 is the newest entry.
        int pos = (head + index - 1) % names.length;
        return new String[]{names[pos], values[pos]};
    }

    /**
     * Get name at index
     */
    public String getName(int index) {
        if (index < 1 || index > count) {
            return null;
        }
        int pos = (head + index - 1) % names.length;
        return names[pos];
    }

    /**
     * Get value at index
     */
    public String getValue(int index) {
        if (index < 1 || index > count) {
            return null;
        }
        int pos = (head + index - 1) % values.length;
        return values[pos];
    }

    /**
     * Add an entry to the dynamic table (RFC 7541 4.4)
     */
    public void add(String name, String value) {
        int entrySize = entrySize(name, value);

        // If entry is too large, clear the table
        if (entrySize > maxSize) {
            // An entry larger than the whole table empties it and is not stored itself.
            clear();
            return;
        }

        // Evict entries to make room
        while (currentSize + entrySize > maxSize && count > 0) {
            // Oldest entries go first until the new one fits. Eviction runs before growth, so
            // capacity grows only for entries that stay.
            evictOne();
        }

        // Ensure capacity
        ensureCapacity(count + 1);

        // Add new entry at head
        head = (head - 1 + names.length) % names.length;
        // Head has moved back one slot with wraparound; with capacity 16 and head 0, the new entry
        // lands in slot 15.
        names[head] = name;
        values[head] = value;
        count++;
        currentSize += entrySize;
    }

    /**
     * Update the maximum size of the table (RFC 7541 4.2)
     */
    public void setMaxSize(int newMaxSize) {
        // Lowering the maximum evicts oldest entries immediately, and 0 empties the table.
        this.maxSize = newMaxSize;

        // Evict entries if current size exceeds new max
        while (currentSize > maxSize && count > 0) {
            evictOne();
        }
    }

    /**
     * Get current maximum size
     */
    public int getMaxSize() {
        return maxSize;
    }

    /**
     * Get current size in bytes
     */
    public int getCurrentSize() {
        return currentSize;
    }

    /**
     * Get number of entries
     */
    public int size() {
        return count;
    }

    /**
     * Clear all entries
     */
    public void clear() {
        for (int i = 0; i < names.length; i++) {
            names[i] = null;
            values[i] = null;
        }
        head = 0;
        count = 0;
        currentSize = 0;
    }

    /**
     * Find index for header field (RFC 7541 2.3.3)
     * 
     * @return 1-based index of the exact match, or -1 if not found
     */
    public int findIndex(String name, String value) {
        for (int i = 0; i < count; i++) {
            int pos = (head + i) % names.length;
            // Slots within count are always set, because add computes the entry size from name and
            // value before storing them.
            if (names[pos].equals(name) && values[pos].equals(value)) {
                return i + 1;
            }
        }

        return -1;
    }

    /**
     * Find index for header name only, or -1 if not found
     */
    public int findNameIndex(String name) {
        for (int i = 0; i < count; i++) {
            int pos = (head + i) % names.length;
            if (names[pos].equals(name)) {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * Calculate entry size per RFC 7541 4.1
     */
    private static int entrySize(String name, String value) {
        // Counts String length, not encoded bytes, plus 32 bytes of overhead.
        return name.length() + value.length() + ENTRY_OVERHEAD;
    }

    /**
     * Evict oldest entry (RFC 7541 4.3)
     */
    private void evictOne() {
        if (count == 0) {
            return;
        }

        // Remove from tail (oldest entry)
        int tail = (head + count - 1) % names.length;
        // Size is recomputed from the stored strings, so it matches what add counted for this
        // entry.
        int entrySize = entrySize(names[tail], values[tail]);

        names[tail] = null;
        values[tail] = null;
        count--;
        currentSize -= entrySize;
    }

    /**
     * Ensure capacity for n entries
     */
    private void ensureCapacity(int needed) {
        if (needed <= names.length) {
            return;
        }

        // Resize arrays
        int newSize = names.length * 2;
        while (newSize < needed) {
            newSize *= 2;
        }

        String[] newNames = new String[newSize];
        String[] newValues = new String[newSize];

        // Copy entries maintaining logical order
        for (int i = 0; i < count; i++) {
            // Entries are copied newest first from slot 0, so head resets to 0 and every 1-based
            // index keeps its meaning.
            int oldPos = (head + i) % names.length;
            newNames[i] = names[oldPos];
            newValues[i] = values[oldPos];
        }

        names = newNames;
        values = newValues;
        head = 0;
    }
}
