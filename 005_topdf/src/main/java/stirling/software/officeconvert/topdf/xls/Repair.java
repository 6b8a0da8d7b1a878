/*
 * Reads, repairs and salvages the BIFF8 record stream of a legacy Excel workbook. stream pulls the
 * Workbook entry out of a POI directory. records walks the 4-byte little-endian record headers
 * (id, then payload length). It shortens over-long records listed in FIXED, and in truncate mode
 * it drops drawing and object records and closes substreams left open. salvage scans raw file
 * bytes for a BOF header and copies the first run that workbookAt accepts as a whole workbook. A
 * null result means there was nothing to repair or nothing was found.
 */
package stirling.software.officeconvert.topdf.xls;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.file.Path;
import java.util.Map;

import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.Entry;

import stirling.software.officeconvert.topdf.io.SourceFile;

/** Repairs BIFF8 workbook record streams and salvages them from raw file bytes. */
final class Repair {
    /**
     * Caps the size of the Workbook entry that stream accepts and of the file prefix that salvage
     * reads.
     */
    static final int MAX_STREAM_BYTES = 256 * 1024 * 1024;
    /**
     * Limits how many matching BOF headers salvage passes to workbookAt before it gives up.
     */
    private static final int MAX_PROBES = 4_096;
    private static final int FILEPASS = 0x002F;
    private static final int BOF = 0x0809;
    private static final int EOF = 0x000A;
    private static final int MSODRAWING = 0x00EC;
    private static final int OBJ = 0x005D;
    private static final int TXO = 0x01B6;
    private static final int NOTE = 0x001C;
    private static final int CONTINUE = 0x003C;
    private static final int BOUNDSHEET = 0x0085;
    private static final int WINDOW2 = 0x023E;

    /**
     * Maps record ids to the payload length they are cut to when a record declares a longer one.
     */
    private static final Map<Integer, Integer> FIXED =
            Map.ofEntries(
                    Map.entry(0x000C, 2),
                    Map.entry(0x000D, 2),
                    Map.entry(0x000F, 2),
                    Map.entry(0x0010, 8),
                    Map.entry(0x0011, 2),
                    Map.entry(0x0012, 2),
                    Map.entry(0x0013, 2),
                    Map.entry(0x0019, 2),
                    Map.entry(0x0022, 2),
                    Map.entry(0x002A, 2),
                    Map.entry(0x002B, 2),
                    Map.entry(0x0040, 2),
                    Map.entry(0x0042, 2),
                    Map.entry(0x0055, 2),
                    Map.entry(0x005F, 2),
                    Map.entry(0x0080, 8),
                    Map.entry(0x0081, 2),
                    Map.entry(0x0082, 2),
                    Map.entry(0x0083, 2),
                    Map.entry(0x0084, 2),
                    Map.entry(0x008C, 4),
                    Map.entry(0x008D, 2),
                    Map.entry(0x009C, 2),
                    Map.entry(0x00DA, 2),
                    Map.entry(0x0160, 2),
                    Map.entry(0x0161, 2),
                    Map.entry(0x01AF, 2),
                    Map.entry(0x01BC, 2),
                    Map.entry(0x0225, 4),
                    Map.entry(0x0236, 16));

    private Repair() {}

    /**
     * Returns null when there is no document named Workbook (any case) or when it is over the cap;
     * readNBytes also bounds the read itself.
     */
    static byte[] stream(DirectoryNode root) throws IOException {
        Entry e = root.hasEntryCaseInsensitive("Workbook")
                ? root.getEntryCaseInsensitive("Workbook")
                : null;
        if (!(e instanceof DocumentEntry doc) || doc.getSize() > MAX_STREAM_BYTES) {
            return null;
        }
        try (InputStream in = root.createDocumentInputStream(doc)) {
            return in.readNBytes(MAX_STREAM_BYTES);
        }
    }

    static byte[] records(byte[] b) {
        return records(b, false);
    }

    /**
     * Returns null on a FILEPASS record or when nothing was changed. Without truncate, a record
     * that runs past the end stops the walk, and the tail is copied as it is. With truncate, that
     * tail is dropped and the open substreams are closed.
     */
    static byte[] records(byte[] b, boolean truncate) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(b.length);
        boolean repaired = false;
        boolean odf = false;
        int depth = 0;
        int closed = 0;
        int i = 0;
        while (i + 4 <= b.length) {
            int id = b[i] & 0xFF | (b[i + 1] & 0xFF) << 8;
            int len = b[i + 2] & 0xFF | (b[i + 3] & 0xFF) << 8;
            if (id == FILEPASS) {
                return null;
            }
            // A declared length that would read past the array marks the stream as cut short.
            if (i + 4 + len > b.length) {
                if (!truncate) {
                    out.write(b, i, b.length - i);
                    return repaired ? out.toByteArray() : null;
                }
                repaired = true;
                break;
            }
            if (id == BOF) {
                depth++;
            } else if (id == EOF) {
                if (--depth == 0) {
                    closed++;
                }
            }
            // CONTINUE is dropped only when it directly follows another dropped record, because
            // odf stays set just for that run.
            boolean damagedObj = truncate
                    && (id == MSODRAWING
                            || id == OBJ
                            || id == TXO
                            || id == NOTE
                            || id == CONTINUE && odf);
            if (damagedObj) {
                odf = true;
                repaired = true;
                i += 4 + len;
                continue;
            }
            odf = false;
            Integer fixed = id == WINDOW2 ? null : FIXED.get(id);
            // Example: id 0x0012 with len 6 is rewritten with len 2, so 2 payload bytes are kept
            // and the other 4 are skipped.
            if (fixed != null && len > fixed) {
                out.write(b[i]);
                out.write(b[i + 1]);
                out.write(fixed);
                out.write(fixed >> 8);
                out.write(b, i + 4, fixed);
                repaired = true;
            } else {
                out.write(b, i, 4 + len);
            }
            i += 4 + len;
        }
        // Keeps trailing bytes that are too short to form a header.
        if (!truncate) {
            out.write(b, i, b.length - i);
        }
        // Added only when at least one substream closed and another is still open.
        if (truncate && depth > 0 && closed > 0) {
            // Minimal WINDOW2 record for the unterminated sheet
            out.write(
                    new byte[] {
                        0x3E, 0x02, 0x12, 0x00, (byte) 0xB6, 0x06, 0x00, 0x00, 0x00, 0x00,
                        0x40, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00
                    },
                    0,
                    22);
        }
        // Appends one EOF for each open BOF level, at most 64.
        for (int closing = 0; truncate && closing < depth && closing < 64; closing++) {
            out.write(new byte[] {EOF, 0x00, 0x00, 0x00}, 0, 4);
            repaired = true;
        }
        return repaired ? out.toByteArray() : null;
    }

    /**
     * Interruption is rethrown, while any other read failure gives null.
     */
    static byte[] salvage(Path file) throws InterruptedIOException {
        byte[] b;
        try {
            b = SourceFile.head(file, MAX_STREAM_BYTES);
        } catch (InterruptedIOException e) {
            throw e;
        } catch (IOException e) {
            return null;
        }
        // Work budget of four times the bytes plus 1 MiB, held in an array so that every
        // workbookAt call draws from the same total.
        long[] budget = {(long) b.length * 4 + 1024 * 1024};
        int probes = 0;
        // Probes every 64 bytes, starting at offset 512.
        for (int offset = 512; offset + 20 <= b.length && probes < MAX_PROBES && budget[0] > 0; offset += 64) {
            if (u16(b, offset) == BOF) {
                int len = u16(b, offset + 2);
                int build = u16(b, offset + 4);
                int year = u16(b, offset + 6);
                // Accepts only a BOF with a 16-byte payload and these exact following fields.
                if (len == 16 && build == 0x0600 && year == 0x0005) {
                    SheetPart.stopIfInterrupted();
                    probes++;
                    byte[] candidate = workbookAt(b, offset, budget);
                    if (candidate != null) {
                        return candidate;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Walks records from offset and returns the bytes up to where the walk stopped, or null if the
     * budget runs out.
     */
    private static byte[] workbookAt(byte[] b, int offset, long[] budget)
            throws InterruptedIOException {
        int depth = 0;
        int sheets = 0;
        int closed = 0;
        int records = 0;
        int i = offset;
        while (i + 4 <= b.length) {
            if (budget[0] <= 0) {
                return null;
            }
            // Checks for interruption once every 4096 records.
            if ((++records & 0xFFF) == 0) {
                SheetPart.stopIfInterrupted();
            }
            int id = u16(b, i);
            int len = u16(b, i + 2);
            // Stops at a payload longer than 0x2020 or one that runs past the data.
            if (len > 0x2020 || i + 4 + len > b.length) {
                break;
            }
            budget[0] -= 4 + len;
            // Counts BOUNDSHEET only at depth 1 before the first substream closes.
            if (id == BOUNDSHEET && depth == 1 && closed == 0) {
                sheets++;
            }
            if (id == BOF) {
                depth++;
            } else if (id == EOF) {
                depth--;
                if (depth == 0) {
                    closed++;
                }
            }
            i += 4 + len;
            // Example: two sheets are counted, so the walk stops after the third closed substream,
            // since 3 > 2.
            if (depth <= 0 && closed > sheets) {
                break;
            }
        }
        // Rejects runs that closed no substream or that are shorter than 64 bytes.
        if (closed == 0 || i - offset < 64) {
            return null;
        }
        byte[] out = new byte[i - offset];
        System.arraycopy(b, offset, out, 0, out.length);
        return out;
    }

    /**
     * Reads an unsigned 16-bit little-endian value.
     */
    private static int u16(byte[] b, int i) {
        return b[i] & 0xFF | (b[i + 1] & 0xFF) << 8;
    }
}
