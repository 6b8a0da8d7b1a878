/*
 * Reads a KF8 index out of a Palm database: a header record that carries a TAGX table of tag
 * rules, followed by a run of data records that each hold labelled entries. The tag rules are
 * parsed once from the header. Each entry's control bytes are then decoded against those rules
 * into tag values, read as forward varints. Every bounds or format problem surfaces as an
 * IOException carrying the shared DAMAGED message, including index errors thrown while slicing the
 * record bytes.
 */
package stirling.software.officeconvert.topdf;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A KF8 INDX record pair: the index header, every data record behind it, and the index entries
 * each data record holds.
 *
 * <p>{@link #read(PalmDatabase, int)} returns one {@link Entry} per index entry, with its label and
 * its decoded tag values. Decode failures throw {@link IOException}, never a bare {@link
 * IndexOutOfBoundsException}.
 */
final class MobiIndex {

    /**
     * Cap on the total entries across all data records, checked before each record's entries are
     * decoded.
     */
    static final int MAX_ENTRIES = 200_000;
    /**
     * Cap on the data-record count declared in the header, so a damaged count cannot drive
     * thousands of record reads.
     */
    static final int MAX_RECORDS = 4096;
    static final String DAMAGED = "The eBook is damaged: its KF8 index cannot be read";

    /** One index entry, its label, and its decoded tag values keyed by tag id. */
    record Entry(String label, Map<Integer, List<Long>> tags) {
        /** A tag's {@code i}-th value; damaged when the entry carries no such tag. */
        long value(int tag, int i) throws IOException {
            // A missing tag and a short value list are both damaged; for example, asking for index
            // 1 of a tag holding one value throws.
            var values = tags.get(tag);
            if (values == null || values.size() <= i) {
                throw new IOException(DAMAGED);
            }
            return values.get(i);
        }
    }

    /** A 4-byte tag rule: tag id, value count, bit mask, end flag. */
    private record Tag(int tag, int values, int mask, boolean end) {}

    private MobiIndex() {}

    /** Every entry of the index whose header record is {@code indxRecord}, in file order. */
    static List<Entry> read(PalmDatabase db, int indxRecord) throws IOException {
        // Converts out-of-range slicing into the damaged message, for example a label length byte
        // that runs past the record end inside new String.
        try {
            return entries(db, indxRecord);
        } catch (IndexOutOfBoundsException e) {
            throw new IOException(DAMAGED, e);
        }
    }

    private static List<Entry> entries(PalmDatabase db, int indxRecord) throws IOException {
        // Fails with an IOException naming the record when indxRecord is outside the database.
        var header = db.record(indxRecord);
        if (!indx(header)) throw new IOException(DAMAGED);
        // The slot at offset 4 is used as the offset of the TAGX block within the header, and the
        // slot at 0x18 as the number of data records after the header. PalmDatabase.index gives -1
        // for slots past the end or above 31 bits, which the negative checks reject.
        var dataRecords = PalmDatabase.index(header, 4);
        var dataCount = PalmDatabase.index(header, 0x18);
        if (dataRecords < 0
                || dataCount < 0
                || dataCount > MAX_RECORDS
                || dataRecords + 12 > header.length
                || header[dataRecords] != 'T'
                || header[dataRecords + 1] != 'A'
                || header[dataRecords + 2] != 'G'
                || header[dataRecords + 3] != 'X') {
            throw new IOException(DAMAGED);
        }
        // The TAGX block holds its total length at +4 and the control-byte count at +8. The 4-byte
        // tag rules start at +12, so a length under 12 cannot hold any rule.
        var tagLength = PalmDatabase.index(header, dataRecords + 4);
        var tagCount = PalmDatabase.index(header, dataRecords + 8);
        if (tagLength < 12
                || tagCount < 1
                || tagCount > 8
                || dataRecords + tagLength > header.length) {
            throw new IOException(DAMAGED);
        }
        var tags = new ArrayList<Tag>();
        // Reads one rule per whole 4 bytes up to the block length; trailing bytes short of 4 are
        // ignored.
        for (var pos = dataRecords + 12; pos + 4 <= dataRecords + tagLength; pos += 4) {
            tags.add(
                    new Tag(
                            header[pos] & 0xFF,
                            header[pos + 1] & 0xFF,
                            header[pos + 2] & 0xFF,
                            (header[pos + 3] & 0xFF) == 1));
        }
        var result = new ArrayList<Entry>();
        // Data records follow the header record directly: header 10 with dataCount 3 reads records
        // 11, 12 and 13.
        for (var i = indxRecord + 1; i <= indxRecord + dataCount; i++) {
            OfficeToPdf.stopIfInterrupted();
            var record = db.record(i);
            if (!indx(record)) throw new IOException(DAMAGED);
            // Within a data record, 0x14 gives the offset of the entry offset table, and 0x18
            // gives the entry count. The table has 4 leading bytes and then one 16-bit start
            // offset per entry; the long arithmetic keeps a large count from wrapping.
            var count = PalmDatabase.index(record, 0x18);
            var base = PalmDatabase.index(record, 0x14);
            if (base < 0
                    || count < 0
                    || base + 4 + 2L * count > record.length
                    || (long) result.size() + count > MAX_ENTRIES) {
                throw new IOException(DAMAGED);
            }
            for (var e = 0; e < count; e++) {
                var start = PalmDatabase.u16(record, base + 4 + 2 * e);
                // An entry ends where the next one starts; the last runs up to the offset table,
                // so the offsets must increase.
                var end =
                        e + 1 < count
                                ? PalmDatabase.u16(record, base + 4 + 2 * (e + 1))
                                : base; // the entry block ends at the offset table
                if (start >= end || end > record.length) throw new IOException(DAMAGED);
                // The first entry byte is the label length, read as ISO-8859-1 so each byte maps
                // to one char.
                var labelLength = record[start] & 0xFF;
                var label =
                        new String(record, start + 1, labelLength, StandardCharsets.ISO_8859_1);
                var controlPos = start + 1 + labelLength;
                // The control bytes sit right after the label, one per TAGX control byte, and must
                // fit before the entry end.
                if (controlPos + tagCount > end) throw new IOException(DAMAGED);
                result.add(new Entry(label, tagMap(tagCount, tags, record, controlPos, end)));
            }
        }
        return result;
    }

    /**
     * A header or data record needs at least 28 bytes so that the slots at 0x14 and 0x18 can be
     * read.
     */
    private static boolean indx(byte[] record) {
        return record.length >= 28
                && record[0] == 'I'
                && record[1] == 'N'
                && record[2] == 'D'
                && record[3] == 'X';
    }

    /** Decodes one entry's tag values from its control bytes and value varints. */
    private static Map<Integer, List<Long>> tagMap(
            int controlByteCount, List<Tag> tags, byte[] entry, int controlPos, int end)
            throws IOException {
        var control = controlPos;
        // The position sits in a one-element array so that varint can advance it for both passes
        // over the values.
        var pos = new int[] {controlPos + controlByteCount}; // value varints follow the controls
        var spans = new ArrayList<long[]>();
        for (var tag : tags) {
            // An end rule consumes no value; it moves decoding on to the next control byte.
            if (tag.end()) {
                control++;
                continue;
            }
            // A zero mask is damaged, since the shift search below would never end.
            if (control >= controlPos + controlByteCount || tag.mask() == 0) {
                throw new IOException(DAMAGED);
            }
            // With mask 0x0C and control byte 0x08, value is 0x08, so the tag is present.
            var value = entry[control] & tag.mask();
            if (value == 0) continue;
            // When every bit of a multi-bit mask is set, the values are not counted. A varint read
            // right now gives their total byte length, so these lengths precede all values in the
            // value area.
            if (value == tag.mask() && Integer.bitCount(tag.mask()) > 1) {
                spans.add(new long[] {tag.tag(), -1, varint(entry, pos, end), tag.values()});
            } else {
                // Shifting out the mask's trailing zeros turns the masked bits into a count. With
                // mask 0x0C and value 0x08, shift is 2 and the count is 2, so 2 times the rule's
                // per-tag value count is read.
                var mask = tag.mask();
                var shift = 0;
                while ((mask & 1) == 0) {
                    mask >>>= 1;
                    shift++;
                }
                spans.add(new long[] {tag.tag(), value >>> shift, -1, tag.values()});
            }
        }
        var result = new HashMap<Integer, List<Long>>();
        // Values are read in rule order after the first pass; span[1] holds a count, or -1 when
        // span[2] holds a byte length.
        for (var span : spans) {
            var values = new ArrayList<Long>();
            if (span[1] >= 0) {
                for (long i = 0; i < span[1] * span[3]; i++) {
                    values.add(varint(entry, pos, end));
                }
            } else {
                // Reads varints until at least the recorded number of bytes has been consumed
                // since this tag's first value.
                var consumed = pos[0];
                while (pos[0] - consumed < span[2]) values.add(varint(entry, pos, end));
            }
            result.put((int) span[0], values);
        }
        return result;
    }

    /**
     * Big-endian seven-bit groups with the high bit marking the last byte. Bytes 0x01 0x85 give (1
     * << 7) | 5 = 133; five bytes without a stop bit, or running into end, are damaged.
     */
    private static long varint(byte[] data, int[] pos, int end) throws IOException {
        var value = 0L;
        for (var i = 0; i < 5; i++) {
            if (pos[0] >= end) throw new IOException(DAMAGED);
            var next = data[pos[0]++] & 0xFF;
            value = value << 7 | (next & 0x7F);
            if ((next & 0x80) != 0) return value;
        }
        throw new IOException(DAMAGED);
    }
}
