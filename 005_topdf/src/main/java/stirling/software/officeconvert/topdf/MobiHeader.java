package stirling.software.officeconvert.topdf;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The first record of a MOBI book or of the KF8 part of a combined book: the PalmDoc header, the
 * MOBI header that follows it at offset 16, and the EXTH metadata block after that. Record
 * numbers are relative to the header's record; a slot that is absent or unset reads as -1.
 */
final class MobiHeader {
    private static final int MOBI = 16;
    private static final int EXTH_FLAG = 0x40;
    /** Cap on the EXTH entries read, so a damaged count cannot run away. */
    private static final int MAX_EXTH = 4096;

    private final byte[] record;
    private final int end;
    private final boolean kf8;
    private final Charset charset;
    private final Map<Integer, byte[]> exth;

    private MobiHeader(byte[] record, int end, boolean kf8, Charset charset, Map<Integer, byte[]> exth) {
        this.record = record;
        this.end = end;
        this.kf8 = kf8;
        this.charset = charset;
        this.exth = exth;
    }

    /**
     * Reads a header record. With kf8 the KF8 slots (FDST, skeleton and fragment indexes) are
     * read; otherwise they read as -1.
     */
    static MobiHeader parse(byte[] record, boolean kf8) throws IOException {
        if (record.length < MOBI + 8
                || !new String(record, MOBI, 4, StandardCharsets.ISO_8859_1).equals("MOBI")) {
            throw new IOException("The eBook is damaged: it has no MOBI header");
        }
        long length = PalmDatabase.u32(record, MOBI + 4);
        int end = (int) Math.min(record.length, MOBI + length);
        Charset charset = end >= MOBI + 16 && PalmDatabase.u32(record, MOBI + 12) == 65001
                ? StandardCharsets.UTF_8 : Charset.forName("windows-1252");
        Map<Integer, byte[]> exth = new HashMap<>();
        int at = end;
        if (end >= 0x84 && (PalmDatabase.u32(record, 0x80) & EXTH_FLAG) != 0
                && at + 12 <= record.length
                && new String(record, at, 4, StandardCharsets.ISO_8859_1).equals("EXTH")) {
            long count = Math.min(PalmDatabase.u32(record, at + 8), MAX_EXTH);
            int p = at + 12;
            for (long i = 0; i < count && p + 8 <= record.length; i++) {
                int type = (int) PalmDatabase.u32(record, p);
                long size = PalmDatabase.u32(record, p + 4);
                if (size < 8 || p + size > record.length) {
                    break;
                }
                // The first entry of a type wins, as readers show the first title and author.
                byte[] data = java.util.Arrays.copyOfRange(record, p + 8, (int) (p + size));
                exth.putIfAbsent(type, data);
                p += (int) size;
            }
        }
        return new MobiHeader(record, end, kf8, charset, exth);
    }

    /** 1 none, 2 PalmDoc, 17480 HUFF/CDIC. */
    int compression() {
        return PalmDatabase.u16(record, 0);
    }

    /** The length of the uncompressed text. */
    long textLength() {
        return PalmDatabase.u32(record, 4);
    }

    /** The number of text records after the header record. */
    int textRecords() {
        return PalmDatabase.u16(record, 8);
    }

    /** 0 when the book is not encrypted. */
    int encryption() {
        return PalmDatabase.u16(record, 12);
    }

    int firstImage() {
        return slot(0x6C);
    }

    int huffRecord() {
        return slot(0x70);
    }

    int huffCount() {
        return slot(0x74);
    }

    /** The flags of the trailing entries of the text records; 0 when the header is too short for them. */
    int extraFlags() {
        return end >= 0xF4 ? PalmDatabase.u16(record, 0xF2) : 0;
    }

    int fdst() {
        return kf8 ? slot(0xC0) : -1;
    }

    int fdstCount() {
        return kf8 ? slot(0xC4) : -1;
    }

    int fragments() {
        return kf8 ? slot(0xF8) : -1;
    }

    int skeletons() {
        return kf8 ? slot(0xFC) : -1;
    }

    /** The updated title from EXTH 503, else the full name the header points at; null when neither is there. */
    String title() {
        String updated = text(503);
        if (updated != null) {
            return updated;
        }
        int offset = slot(0x54);
        int length = slot(0x58);
        if (offset < 0 || length <= 0 || offset + (long) length > record.length) {
            return null;
        }
        String name = new String(record, offset, length, charset).strip();
        return name.isEmpty() ? null : name;
    }

    /** The text of an EXTH entry, null when missing or blank. */
    String text(int type) {
        byte[] data = exth.get(type);
        if (data == null) {
            return null;
        }
        String value = new String(data, charset).strip();
        return value.isEmpty() ? null : value;
    }

    /** The number of an EXTH entry, -1 when missing, not four bytes or past 31 bits. */
    int number(int type) {
        byte[] data = exth.get(type);
        return data == null || data.length != 4 ? -1 : PalmDatabase.index(data, 0);
    }

    private int slot(int offset) {
        return offset + 4 <= end ? PalmDatabase.index(record, offset) : -1;
    }
}
