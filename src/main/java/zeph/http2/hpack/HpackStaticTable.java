package zeph.http2.hpack;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The HPACK static table (RFC 7541 Appendix A), read from hpack-static-table.tsv.
 */
public final class HpackStaticTable {

    private static final List<String[]> ENTRIES = new ArrayList<>();
    private static final Map<String, Integer> NAME_INDEX = new HashMap<>();
    private static final Map<String, Integer> NAME_VALUE_INDEX = new HashMap<>();

    static {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                HpackStaticTable.class.getResourceAsStream("hpack-static-table.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] cols = line.split("\t", -1);
                int index = Integer.parseInt(cols[0]);
                String value = cols.length > 2 ? cols[2] : "";
                ENTRIES.add(new String[]{cols[1], value});
                NAME_INDEX.putIfAbsent(cols[1], index);
                NAME_VALUE_INDEX.putIfAbsent(cols[1] + "\0" + value, index);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private HpackStaticTable() {
    }

    /** Entry at a 1-based index as {name, value}; null outside the table. */
    public static String[] getEntry(int index) {
        return index >= 1 && index <= ENTRIES.size() ? ENTRIES.get(index - 1) : null;
    }

    /** Index of the entry with this name and value, or -1. */
    public static int findIndex(String name, String value) {
        return NAME_VALUE_INDEX.getOrDefault(name + "\0" + value, -1);
    }

    /** Index of the first entry with this name, or -1. */
    public static int findNameIndex(String name) {
        return NAME_INDEX.getOrDefault(name, -1);
    }
}
