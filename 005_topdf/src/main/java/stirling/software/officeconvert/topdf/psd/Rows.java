/*
 * Decodes one channel's scanlines from a bounded cursor under three schemes: raw bytes, PackBits
 * runs whose packed length per row comes from a separate count table, or one continuous deflate
 * stream with optional prediction undone per row. A caller builds a decoder through a factory,
 * then calls next once per row in order, or skip to move ahead. Each decoder keeps its own read
 * position, so rows can only be taken in sequence. Short or malformed input mostly becomes zero
 * bytes plus the damaged flag rather than an exception, and the deflate decoder holds an Inflater
 * that close releases.
 */
package stirling.software.officeconvert.topdf.psd;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Yields decoded scanlines (uncompressed bytes) for one channel of an image, hiding the per-row
 * compression behind {@link #next(byte[])}.
 *
 * <p>A row that decodes to fewer bytes than expected marks the set {@link #damaged} and leaves the
 * remainder zero filled.
 */
abstract class Rows {

    static final int RAW = 0;
    static final int RLE = 1;
    static final int ZIP = 2;
    static final int ZIP_PREDICTED = 3;

    /**
     * Length of every decoded scanline; next always writes exactly this many bytes of row.
     */
    final int rowBytes;
    /**
     * Set on any short or malformed row and never cleared here, so a caller can check it once
     * after decoding.
     */
    boolean damaged;

    Rows(int rowBytes) {
        this.rowBytes = rowBytes;
    }

    /** Fills {@code row} with the next scanline; the row must be {@code rowBytes} long. */
    abstract void next(byte[] row) throws IOException;

    /**
     * Skips {@code rows} scanlines ahead of the cursor, using {@code row} as scratch space. The
     * page checkpoint is called periodically during long skips.
     */
    void skip(long rows, byte[] row) throws IOException {
        for (long i = 0; i < rows; ++i) {
            // Runs at i = 0, 256, 512 and so on, once per 256 rows.
            if ((i & 0xff) == 0) PsdPage.checkpoint();
            next(row);
        }
    }

    /**
     * Does nothing by default; only the deflate decoder overrides it.
     */
    void close() {
    }

    static Rows raw(Source.Cursor data, int rowBytes) {
        return new Rows(rowBytes) {
            @Override
            void next(byte[] row) throws IOException {
                // The cursor returns a short count at the end of its section instead of throwing.
                int got = data.read(row, 0, rowBytes);
                if (got < rowBytes) {
                    Arrays.fill(row, got, rowBytes, (byte) 0);
                    damaged = true;
                }
            }

            @Override
            void skip(long rows, byte[] row) throws IOException {
                // Raw rows have a fixed size, so skipping needs no reading: 10 rows of 300 bytes
                // move 3000 bytes ahead.
                long bytes = rows * rowBytes;
                // Clamping avoids the EOFException that Cursor.skip throws past the section end;
                // with 1000 bytes left, the cursor lands at the end.
                if (bytes > data.remaining()) {
                    bytes = data.remaining();
                    damaged = true;
                }
                data.skip(bytes);
            }
        };
    }

    /**
     * Each entry of counts gives one row's packed length, 4 bytes when bigCount is set, otherwise
     * 2; data holds the packed bytes, read row after row.
     */
    static Rows rle(Source.Cursor counts, Source.Cursor data, boolean bigCount, int rowBytes) {
        return new Rows(rowBytes) {
            @Override
            void next(byte[] row) throws IOException {
                long n;
                try {
                    n = bigCount ? counts.u32() : counts.u16();
                } catch (IOException e) {
                    // A damaged count table leaves this row blank.
                    n = 0;
                    damaged = true;
                }
                // rowEnd bounds every op to this row's packed bytes, so a bad run cannot eat into
                // the next row.
                long rowStart = data.position();
                long rowEnd = rowStart + n;
                int at = 0;
                try {
                    while (data.position() < rowEnd && at < rowBytes) {
                        int op = data.u8();
                        // A control byte below 0x80 copies op + 1 literal bytes: op = 2 copies 3.
                        if (op < 0x80) {
                            int count = op + 1;
                            // A literal run longer than the packed bytes left in the row is cut to
                            // them.
                            if (count > rowEnd - data.position()) {
                                count = (int) (rowEnd - data.position());
                                damaged = true;
                            }
                            // Bytes beyond the row width are skipped below, so the data position
                            // still advances by the full run.
                            int want = Math.min(count, rowBytes - at);
                            int got = data.read(row, at, want);
                            at += got;
                            // A short read means the section ended; no more bytes can follow.
                            if (got < want) break;
                            if (want < count) data.skip(Math.min(count - want, data.remaining()));
                        } else if (op == 0x80) {
                            // -128 is a no-op in the PackBits format.
                        } else {
                            // A repeat needs its value byte inside the row's packed length.
                            if (data.position() >= rowEnd) {
                                damaged = true;
                                break;
                            }
                            byte value = (byte) data.u8();
                            // Control bytes 0x81 to 0xFF repeat the next byte 0x101 - op times:
                            // 0xFF gives 2, 0x81 gives 128, cut to the space left in the row.
                            int count = Math.min(0x101 - op, rowBytes - at);
                            Arrays.fill(row, at, at + count, value);
                            at += count;
                        }
                    }
                } catch (IOException e) {
                    damaged = true;
                }
                // Covers rows that ran out of packed bytes before filling rowBytes, including n =
                // 0 from a broken count table.
                if (at < rowBytes) {
                    Arrays.fill(row, at, rowBytes, (byte) 0);
                    damaged = true;
                }
                // Move to the end of the packed row as given by its count, whatever was consumed
                if (data.position() - rowStart != n) {
                    // Realigns the cursor for the next row when decoding stopped early, clamped to
                    // the section end.
                    data.seek(Math.min(data.end(), rowStart + n));
                }
            }

            @Override
            void skip(long rows, byte[] row) throws IOException {
                // Sums the packed lengths of the skipped rows without decoding them; the
                // checkpoint runs every 65536 rows.
                long bytes = 0;
                for (long i = 0; i < rows; ++i) {
                    if ((i & 0xffff) == 0) PsdPage.checkpoint();
                    // Checking remaining first stops at a truncated table instead of throwing from
                    // u16 or u32.
                    if (counts.remaining() < (bigCount ? 4 : 2)) {
                        // A damaged count table: this row and the following ones hold no data
                        damaged = true;
                        break;
                    }
                    bytes += bigCount ? counts.u32() : counts.u16();
                }
                // The packed data of the skipped rows ends where the per-row counts put it
                data.seek(Math.min(data.end(), data.position() + bytes));
            }
        };
    }

    /**
     * The whole channel is one zlib stream, so each next call inflates the following rowBytes;
     * depth and width only matter when predicted is set.
     */
    static Rows zip(Source.Cursor data, int rowBytes, boolean predicted, int depth, int width) {
        Inflater inflater = new Inflater();
        // Adapts the cursor to an InputStream that ends at the section end, reading compressed
        // input in 16 KiB blocks.
        InflaterInputStream in = new InflaterInputStream(
                new InputStream() {
                    @Override
                    public int read() throws IOException {
                        return data.remaining() > 0 ? data.u8() : -1;
                    }

                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        if (data.remaining() <= 0) return -1;
                        // The length is capped at what is left in the section, so the int cast
                        // cannot overflow.
                        int n = data.read(b, off, (int) Math.min(len, data.remaining()));
                        // A zero read is reported as end of input
                        return n == 0 ? -1 : n;
                    }
                },
                inflater,
                16 * 1024);
        return new Rows(rowBytes) {
            // A second row for byte-plane unpredicting
            private final byte[] planes = predicted && depth == 32 ? new byte[rowBytes] : null;

            @Override
            void close() {
                // Frees the inflater's native memory; the decoder cannot be read after this.
                inflater.end();
            }

            @Override
            void next(byte[] row) throws IOException {
                int got = 0;
                try {
                    // readNBytes keeps reading until rowBytes bytes arrive or the stream ends.
                    got = in.readNBytes(row, 0, rowBytes);
                } catch (IOException e) {
                    // A damaged deflate stream salvages nothing of this row
                }
                if (got < rowBytes) {
                    Arrays.fill(row, got, rowBytes, (byte) 0);
                    damaged = true;
                }
                // Prediction is undone even on a damaged row, over its zero-filled tail too.
                if (predicted) undoPrediction(row, planes, rowBytes, depth, width);
            }

            @Override
            void skip(long rows, byte[] row) throws IOException {
                // Rows are inflated into the scratch row and discarded, so prediction is not
                // undone; reading stops at the first short row.
                for (long i = 0; i < rows; ++i) {
                    if ((i & 0xff) == 0) PsdPage.checkpoint();
                    int got = 0;
                    try {
                        got = in.readNBytes(row, 0, rowBytes);
                    } catch (IOException e) {
                        // Same salvage as in next: stop reading the broken deflate stream
                    }
                    if (got < rowBytes) {
                        damaged = true;
                        break;
                    }
                }
            }
        };
    }

    /**
     * Predicted rows store each value as its difference from the previous one, and a running sum
     * restores them: for depth 8, stored 10, 5, 250 give 10, 15, 9, since 265 wraps to 9. Other
     * depths are left unchanged.
     */
    static void undoPrediction(byte[] row, byte[] planes, int rowBytes, int depth, int width) {
        if (depth == 8) {
            for (int i = 1; i < rowBytes; ++i) row[i] += row[i - 1];
        } else if (depth == 16) {
            int prev = 0;
            // Whole big-endian 16-bit samples are summed; a trailing odd byte is left alone.
            for (int i = 0; i + 1 < rowBytes; i += 2) {
                // The addition binds tighter than the mask, so the sum wraps at 16 bits: 0xFFFF
                // plus 2 gives 1.
                int v = ((row[i] & 0xff) << 8 | (row[i + 1] & 0xff)) + prev & 0xffff;
                row[i] = (byte) (v >> 8);
                row[i + 1] = (byte) v;
                prev = v;
            }
        } else if (depth == 32) {
            // For 32-bit samples, the bytes are differenced across the whole row, stored as four
            // planes of width bytes, each holding one byte position of every sample.
            for (int i = 1; i < rowBytes; ++i) row[i] += row[i - 1];
            // Byte planes back to interleaved big-endian 4-byte samples
            System.arraycopy(row, 0, planes, 0, rowBytes);
            // With width 2, planes a0 a1 b0 b1 c0 c1 d0 d1 become a0 b0 c0 d0 a1 b1 c1 d1;
            // rowBytes must be at least 4 * width.
            for (int i = 0; i < width; ++i) {
                row[4 * i] = planes[i];
                row[4 * i + 1] = planes[width + i];
                row[4 * i + 2] = planes[2 * width + i];
                row[4 * i + 3] = planes[3 * width + i];
            }
        }
    }
}
