/*
 * Reads the two-byte compression marker at the start of the merged image data and returns one row
 * reader per requested plane, choosing raw, run-length or zip decoding from that marker. Raw
 * planes are located by arithmetic on plane index, height and row stride. Run-length planes are
 * located by summing the per-row length table up to the highest requested plane. Zip planes are
 * reached by decoding and discarding every row of the planes before them. If that skipping fails,
 * the readers opened so far are closed before the exception propagates.
 */
package stirling.software.officeconvert.topdf.psd;

import java.io.IOException;

/** Reads the merged composite of a layered document into row sources. */
final class Merged {

    private Merged() {}

    /**
     * Opens a row source per {@code requested} index of the merged (image-compressed)
     * planes.
     */
    static Rows[] open(Source source, PsdDocument doc, int[] requested)
            throws IOException {
        Rows[] result = new Rows[requested.length];
        int rowBytes = doc.rowBytes();
        long data = doc.imageStart;
        // With fewer than two bytes left for the marker, every requested plane gets a raw reader
        // over the empty range at the end of the source.
        if (data + 2 > source.size) {
            for (int k = 0; k < result.length; k++) {
                result[k] = Rows.raw(source.cursor(source.size, source.size,
                        16), rowBytes);
            }
            return result;
        }
        int compression = source.cursor(data, data + 2, 16).u16();
        long height = doc.height;
        switch (compression) {
            case 0 -> {
                for (int k = 0; k < result.length; k++) {
                    // Planes are stored whole, one after another: plane 2 of a 100-row image with
                    // 300-byte rows starts 2 × 100 × 300 = 60000 bytes after the marker.
                    long planeStart = data + 2 + requested[k] * height * rowBytes;
                    result[k] = Rows.raw(source.cursor(planeStart,
                            planeStart + height * rowBytes, buffer(rowBytes)), rowBytes);
                }
            }
            case 1 -> {
                // Documents flagged big use 4-byte row counts; the others use 2-byte row counts.
                int counterSize = doc.big ? 4 : 2;
                long lengths = data + 2;
                // The length table covers every document channel, not only the requested ones: 3
                // channels × 100 rows × 2 bytes puts the packed bytes 600 bytes after the table
                // start.
                long packed = lengths + doc.channels * height * counterSize;
                // The planes' packed bytes run back to back, so one pass over the length
                // table gives every requested plane's start; the lengths are only walked
                // up to the highest requested plane.
                int highest = 0;
                for (int plane : requested) {
                    highest = Math.max(highest, plane);
                }
                // Indexed by plane number, so only the highest requested plane sets its size.
                long[] starts = new long[highest + 1];
                Source.Cursor table = source.cursor(lengths, packed, 64 * 1024);
                long position = packed;
                try {
                    for (int plane = 0; plane <= highest; plane++) {
                        starts[plane] = position;
                        for (long y = 0; y < height; y++) {
                            position += doc.big ? table.u32() : table.u16();
                        }
                    }
                } catch (IOException truncated) {
                    // A short table leaves the planes it did not reach starting at the
                    // end of the source, so their rows come out empty.
                    for (int plane = 0; plane <= highest; plane++) {
                        // Unreached planes still hold the 0 they were allocated with; plane 0 is
                        // assigned before any read, so it is excluded from that test.
                        starts[plane] = starts[plane] == 0 && plane > 0
                                ? source.size : starts[plane];
                    }
                }
                for (int k = 0; k < result.length; k++) {
                    int plane = requested[k];
                    // A plane's row counts are found from its index alone, independently of the
                    // start walk above.
                    long counters = lengths + plane * height * counterSize;
                    result[k] = Rows.rle(source.cursor(counters,
                            counters + height * counterSize, 4096),
                            source.cursor(starts[plane], source.size, buffer(rowBytes)),
                            doc.big, rowBytes);
                }
            }
            case 2, 3 -> {
                // ZIP carries no per-row index: a plane is reached by inflating every
                // plane before it, so each requested plane gets its own stream that is
                // inflated up to that plane.
                for (int k = 0; k < result.length; k++) {
                    Rows rows = Rows.zip(source.cursor(data + 2, source.size,
                            64 * 1024), rowBytes, compression == 3, doc.depth,
                            doc.width);
                    try {
                        byte[] discarded = new byte[rowBytes];
                        // Plane 2 of a 100-row image discards 2 × 100 = 200 rows before its own
                        // first row.
                        for (long row = 0; row < requested[k] * height; row++) {
                            // Skipping planes decodes rows only to throw them away; the
                            // job budget is checked every 256 rows of that work.
                            if ((row & 0xFF) == 0) {
                                PsdPage.checkpoint();
                            }
                            rows.next(discarded);
                        }
                    } catch (IOException | RuntimeException e) {
                        // On failure this reader and every earlier result are closed and nothing
                        // is returned, so no reader leaks.
                        rows.close();
                        for (int free = 0; free < k; free++) {
                            result[free].close();
                        }
                        throw e;
                    }
                    result[k] = rows;
                }
            }
            default -> throw new IOException(
                    "The PSD document's image data uses an unknown compression ("
                            + compression + ")");
        }
        return result;
    }

    /**
     * The row-read buffer for a row stride: twice the stride, kept between 4 KiB and
     * 64 KiB.
     */
    static int buffer(int rowBytes) {
        // For example, a 1000-byte stride gives 2000 and is raised to 4096; a 50000-byte stride
        // gives 100000 and is capped at 65536.
        return Math.max(4096, Math.min(64 * 1024, 2 * rowBytes));
    }
}
