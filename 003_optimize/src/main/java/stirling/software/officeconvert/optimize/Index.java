/*
 * Assigns dense ids to object keys and keeps per-object data in parallel arrays indexed by id. An
 * open-addressing hash table maps packed keys to ids: id inserts on first sight, while find only
 * looks up. Each record holds a kind, flag bits, encoded body bytes, a hole table of reference
 * offsets and targets, strings and a group name. edges turns a record's hole table into the list
 * of objects it references.
 */
package stirling.software.officeconvert.optimize;

import java.util.Arrays;

import org.apache.pdfbox.cos.COSObjectKey;

/**
 * The read structure of the source file's objects, held as flat parallel arrays instead of one
 * object per entry to fit many objects within the heap. Every object's references are recorded
 * once, as pairs of offset and target.
 */
final class Index {

    /** The object kinds. */
    static final byte UNSEEN = 0;

    /**
     * Kinds start at UNSEEN, because new array slots are zero, until record or kind sets them.
     */
    static final byte DICT = 1;
    static final byte ARRAY = 2;
    static final byte STREAM = 3;
    static final byte SCALAR = 4;
    static final byte MISSING = 5;

    /** Flag bits. */
    static final int VALUE_LIKE = 1;

    /**
     * Flags are combined with OR and are never cleared.
     */
    static final int INDIRECT = 1 << 1;

    static final int IMAGE = 1 << 2;

    static final int METADATA = 1 << 3;

    static final int CONTENT = 1 << 4;

    /** The most objects the optimizer indexes. */
    static final int MAX_NODES = 8_000_000;

    /** No edges, for an object that no traversal descends into. */
    static final int[] NO_EDGES = new int[0];

    /**
     * The keys array stores Source.pack values, which key(int) unpacks as number and generation.
     */
    private long[] keys = new long[1024];
    private byte[] kinds = new byte[1024];
    private int[] flags = new int[1024];

    /** The encoded body bytes of each object. */
    private byte[][] bytes = new byte[1024][];

    /** The hole table: pairs of the offset where a reference starts and the referenced id or {@code -1}. */
    private int[][] holes = new int[1024][];

    /** Byte strings recorded with each object. */
    private byte[][][] strings = new byte[1024][][];

    /** A group name per object. */
    private String[] groups = new String[1024];

    private int size;

    /**
     * The table length is always a power of two so that masking works, and -1 marks an empty slot.
     */
    private long[] table = new long[1 << 12];
    private int[] tableIds = new int[1 << 12];
    private int used;

    Index() {
        Arrays.fill(table, -1L);
    }

    int size() {
        return size;
    }

    int id(COSObjectKey key) {
        return id(Source.pack(key));
    }

    /** The number of an indexed object, or -1 when it is not indexed. */
    int find(COSObjectKey key) {
        long value = Source.pack(key);
        int mask = table.length - 1;
        // Linear probing stops at the first empty slot, which means the key is not indexed.
        for (int slot = mix(value) & mask; table[slot] != -1; slot = (slot + 1) & mask) {
            if (table[slot] == value) {
                return tableIds[slot];
            }
        }
        return -1;
    }

    private int id(long value) {
        int mask = table.length - 1;
        int slot = mix(value) & mask;
        while (true) {
            if (table[slot] == -1) {
                // An object past MAX_NODES aborts indexing with an unchecked exception instead of
                // growing further.
                if (size >= MAX_NODES) {
                    throw new IllegalStateException(
                            "The PDF has more than " + MAX_NODES + " objects");
                }
                int created = size++;
                // size has already been incremented, so grow makes room for index created.
                grow();
                keys[created] = value;
                table[slot] = value;
                tableIds[slot] = created;
                // The table doubles once more than half of its slots are used, which keeps probe
                // runs short.
                if (++used * 2 > table.length) {
                    rehash();
                }
                return created;
            }
            if (table[slot] == value) {
                return tableIds[slot];
            }
            slot = (slot + 1) & mask;
        }
    }

    private static int mix(long value) {
        // Multiplying and then folding the high half into the low half lets both halves of the
        // packed key affect the low bits the mask keeps.
        long h = value * 0x9E3779B97F4A7C15L;
        return (int) (h ^ (h >>> 32));
    }

    private void rehash() {
        long[] oldTable = table;
        int[] oldIds = tableIds;
        table = new long[oldTable.length * 2];
        tableIds = new int[oldTable.length * 2];
        Arrays.fill(table, -1L);
        int mask = table.length - 1;
        // Every entry is reinserted with its id unchanged, so ids stay valid across rehashes.
        for (int i = 0; i < oldTable.length; i++) {
            if (oldTable[i] != -1) {
                int slot = mix(oldTable[i]) & mask;
                while (table[slot] != -1) {
                    slot = (slot + 1) & mask;
                }
                table[slot] = oldTable[i];
                tableIds[slot] = oldIds[i];
            }
        }
    }

    private void grow() {
        // Doubling once is enough, because size grows by one per call.
        if (size > keys.length) {
            int n = keys.length * 2;
            keys = Arrays.copyOf(keys, n);
            kinds = Arrays.copyOf(kinds, n);
            flags = Arrays.copyOf(flags, n);
            bytes = Arrays.copyOf(bytes, n);
            holes = Arrays.copyOf(holes, n);
            strings = Arrays.copyOf(strings, n);
            groups = Arrays.copyOf(groups, n);
        }
    }

    COSObjectKey key(int id) {
        // The high bits hold the object number and the low 16 bits the generation.
        return new COSObjectKey(keys[id] >>> 16, (int) (keys[id] & 0xFFFF));
    }

    /** Fills the record of one object. */
    void record(int id, byte kind, byte[] bytes, int[] holes, byte[][] strings) {
        // Flags and group are left untouched by record.
        this.kinds[id] = kind;
        this.bytes[id] = bytes;
        this.holes[id] = holes;
        this.strings[id] = strings;
    }

    byte kind(int id) {
        return kinds[id];
    }

    void kind(int id, byte kind) {
        this.kinds[id] = kind;
    }

    int flags(int id) {
        return flags[id];
    }

    void flag(int id, int which) {
        flags[id] |= which;
    }

    boolean has(int id, int which) {
        return (flags[id] & which) != 0;
    }

    /** The encoded body bytes. */
    byte[] bytes(int id) {
        return bytes[id];
    }

    /** The number of references the record holds. */
    int holeCount(int id) {
        // Entries are pairs, so a table of length 6 holds 3 references, and a null table holds
        // none.
        return holes[id] == null ? 0 : holes[id].length / 2;
    }

    /** The offset where a reference starts. */
    int holeAt(int id, int j) {
        return holes[id][2 * j];
    }

    /** The referenced object id, or -1. */
    int holeRef(int id, int j) {
        return holes[id][2 * j + 1];
    }

    /** The byte strings recorded with the object. */
    byte[][] strings(int id) {
        return strings[id];
    }

    String group(int id) {
        return groups[id];
    }

    void group(int id, String name) {
        // Interning makes equal group names share one String across many objects.
        this.groups[id] = name.intern();
    }

    /** The valid targets of the object's holes, in hole order. */
    int[] edges(int id) {
        // The first pass counts valid targets so the result can be allocated at its exact size,
        // and targets of -1 are skipped.
        int n = holeCount(id);
        int count = 0;
        for (int j = 0; j < n; j++) {
            count += holeRef(id, j) >= 0 ? 1 : 0;
        }
        if (count == 0) {
            // The shared empty array is returned and must not be written to.
            return NO_EDGES;
        }
        int[] result = new int[count];
        int r = 0;
        for (int j = 0; j < n; j++) {
            if (holeRef(id, j) >= 0) {
                result[r++] = holeRef(id, j);
            }
        }
        return result;
    }
}
