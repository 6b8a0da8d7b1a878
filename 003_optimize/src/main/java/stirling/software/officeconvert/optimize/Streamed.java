/*
 * Re-encodes a single PDF stream as one Flate layer with an optional PNG predictor, working chunk
 * by chunk so that no decoded copy of the whole stream is held. recode accepts only unfiltered or
 * single-Flate input. It inflates the raw bytes, and RowsIn undoes any PNG predictor on the
 * source. Rows then counts the decoded bytes against a size limit and can re-apply PNG prediction,
 * and the result is deflated into a Spill writer that also feeds the given digest. A null result
 * means the stream stays as it is; otherwise the caller gets the digest, the spilled count and the
 * dictionary entries to replace.
 */
package stirling.software.officeconvert.optimize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;

final class Streamed {
    private Streamed() {}

    /**
     * In replace, a null value marks a key to drop, which Syntax.dictionary honours by skipping
     * absent values.
     */
    record Result(int spilled, byte[] digest, Map<COSName, COSBase> replace) {}

    /**
     * The row width cap scales with the heap as maxMemory/256, clamped to 1 KiB..8 MiB, so a 1 GiB
     * heap gives 4 MiB and a 128 MiB heap gives 512 KiB.
     */
    private static final int MAX_ROW_BYTES = (int)
            Math.max(1024, Math.min(8L * 1024 * 1024, Runtime.getRuntime().maxMemory() / 256));
    /**
     * The total decoded-byte cap is four times Recoder.MAX_DECODED_BYTES, but never above 512 MiB.
     */
    private static final long MAX_DECODED_BYTES =
            Math.min(512L * 1024 * 1024, Recoder.MAX_DECODED_BYTES * 4L);

    /**
     * Applies the default row and decoded-size caps.
     */
    static Result recode(
            COSStream stream,
            Recoder.Kind kind,
            Predictors.Layout layout,
            int rows,
            Spill spill,
            java.security.MessageDigest digest,
            stirling.software.officeconvert.optimize.PdfOptimizer.Effort effort)
            throws IOException {
        return recode(stream, kind, layout, rows, spill, digest, effort,
                MAX_ROW_BYTES, MAX_DECODED_BYTES);
    }

    /**
     * Caller caps are combined with the class caps by taking the minimum, so passing a larger
     * value never loosens them. Once copying has started, a null return also resets the digest.
     */
    static Result recode(
            COSStream stream,
            Recoder.Kind kind,
            Predictors.Layout layout,
            int rows,
            Spill spill,
            java.security.MessageDigest digest,
            stirling.software.officeconvert.optimize.PdfOptimizer.Effort effort,
            int maxRowBytes,
            long maxDecodedBytes)
            throws IOException {
        stirling.software.officeconvert.extract.PdfFiles.stopIfInterrupted();
        int rowLimit = Math.min(maxRowBytes, MAX_ROW_BYTES);
        long decodedLimit = Math.min(maxDecodedBytes, MAX_DECODED_BYTES);
        // Streams marked KEEP or with external file data (/F) are not recoded here.
        if (kind == Recoder.Kind.KEEP || stream.containsKey(COSName.F)) {
            return null;
        }

        List<COSName> names = new ArrayList<>();
        List<COSBase> parms = new ArrayList<>();
        // Recoder.chain fills the filter names and their parameters in step; a false return means
        // the chain could not be read.
        if (!Recoder.chain(stream, names, parms)) {
            return null;
        }
        // Only an empty chain or exactly one FlateDecode filter, under its full or abbreviated
        // name, is accepted.
        if (names.size() > 1
                || names.size() == 1
                        && !COSName.FLATE_DECODE.equals(names.get(0))
                        && !"Fl".equals(names.get(0).getName())) {
            return null;
        }
        // Parameters count only when they resolve to a dictionary; a missing or non-dictionary
        // entry is treated as no predictor.
        COSDictionary sourceParms =
                names.isEmpty() || !(Recoder.resolve(parms.get(0)) instanceof COSDictionary found)
                        ? null
                        : found;
        Predictors.Layout sourceLayout = null;
        int predictor = sourceParms == null ? 1 : sourceParms.getInt(COSName.PREDICTOR, 1);
        // Predictor 1 means none, and only the PNG predictor values 10 to 15 are undone here, so
        // any other value, including 2 to 9, leaves the stream untouched.
        if (predictor > 1) {
            if (predictor < 10 || predictor > 15) {
                return null;
            }
            try {
                sourceLayout = Predictors.Layout.of(sourceParms);
            } catch (Filters.Undecodable e) {
                return null;
            }
        }
        // A target predictor needs a positive row count, because the completeness check compares
        // the written size with rowBytes * rows.
        Predictors.Layout rewriteLayout = layout != null && rows > 0 ? layout : null;
        // Rejects a row width that is zero, wider than the row cap, or larger than the whole
        // budget, and any target image whose full size exceeds the budget; 1000-byte rows times
        // 600 rows is 600,000 bytes. The long cast keeps that product from overflowing int.
        if (decodedLimit < 1
                || sourceLayout != null
                        && (sourceLayout.rowBytes() < 1
                                || sourceLayout.rowBytes() > rowLimit
                                || sourceLayout.rowBytes() > decodedLimit)
                || rewriteLayout != null
                        && (rewriteLayout.rowBytes() < 1
                                || rewriteLayout.rowBytes() > rowLimit
                                || (long) rewriteLayout.rowBytes() * rows > decodedLimit)) {
            return null;
        }

        // The original encoded length is the size the rewrite must beat.
        long sourceLength = stream.getLength();
        Spill.Writer writer = spill.writer(digest);
        // Level 6 is zlib's default level. Because the deflater is passed in explicitly, closing
        // the DeflaterOutputStream does not release it, so the finally block must call end().
        Deflater deflater = new Deflater(6);
        // With no filter, the raw bytes already are the decoded data, so no inflater is needed.
        Inflater inflater = names.isEmpty() ? null : new Inflater();
        boolean complete;
        try (InputStream raw = stream.createRawInputStream();
                OutputStream compressed =
                        new DeflaterOutputStream(writer, deflater, 64 * 1024)) {
            Rows target = new Rows(compressed, rewriteLayout, decodedLimit);
            byte[] input = new byte[64 * 1024];
            byte[] output = new byte[64 * 1024];
            RowsIn source = sourceLayout == null ? null : new RowsIn(sourceLayout);
            // Reading stops at end of input or once the Flate data reports its end; any bytes
            // after that end are ignored.
            for (int read; (read = raw.read(input)) > 0; ) {
                stirling.software.officeconvert.extract.PdfFiles.stopIfInterrupted();
                if (inflater == null) {
                    target.write(input, 0, read);
                    continue;
                }
                inflater.setInput(input, 0, read);
                while (!inflater.needsInput() && !inflater.finished()) {
                    stirling.software.officeconvert.extract.PdfFiles.stopIfInterrupted();
                    int produced = inflater.inflate(output);
                    // A zero-byte inflate that needs a preset dictionary, or that neither wants
                    // input nor has finished, cannot progress, so the inner loop breaks instead of
                    // spinning; unless the inflater later finishes, the result counts as
                    // incomplete.
                    if (produced == 0
                            && (inflater.needsDictionary()
                                    || !inflater.needsInput() && !inflater.finished())) {
                        break;
                    }
                    if (source != null) {
                        source.decode(output, produced, target);
                    } else {
                        target.write(output, 0, produced);
                    }
                }
                if (inflater.finished()) {
                    break;
                }
            }
            // The rewrite is kept only if the Flate data reached its end, no partial predictor row
            // is pending on either side, and, with a target layout, exactly rowBytes * rows bytes
            // were written, so a truncated or overlong image keeps the original stream.
            complete =
                    (inflater == null || inflater.finished())
                            && (source == null || source.clean())
                            && target.clean()
                            && (rewriteLayout == null
                                    || target.written
                                            == (long) rewriteLayout.rowBytes() * rows);
        } catch (java.util.zip.DataFormatException | IOException e) {
            // Corrupt Flate data, an undefined PNG filter type and exceeding the decoded limit all
            // end here; the interruption check runs before the failure becomes a null result.
            stirling.software.officeconvert.extract.PdfFiles.stopIfInterrupted();
            complete = false;
        } finally {
            // Runs after the try resources have closed, so the deflater has already flushed its
            // final block into the writer before its native memory is freed.
            deflater.end();
            if (inflater != null) {
                inflater.end();
            }
        }
        stirling.software.officeconvert.extract.PdfFiles.stopIfInterrupted();
        // writer.length() is the complete compressed size here, since the compressing stream is
        // closed. A result no smaller than the source is discarded, and the digest is reset so it
        // carries nothing from this attempt.
        if (!complete || writer.length() >= sourceLength) {
            digest.reset();
            return null;
        }
        // finish is reached only on success, and its count is returned in the Result.
        int spilled = writer.finish();
        // Insertion order is kept, so Syntax.dictionary appends any of these keys that are missing
        // from the original dictionary in this order.
        Map<COSName, COSBase> replace = new LinkedHashMap<>();
        replace.put(COSName.FILTER, COSName.FLATE_DECODE);
        // Without a target predictor, a null DecodeParms drops the old parameters, which described
        // the source encoding.
        replace.put(
                COSName.DECODE_PARMS,
                rewriteLayout == null ? null : Recoder.predictorParms(rewriteLayout));
        // DL is removed rather than recomputed.
        replace.put(COSName.getPDFName("DL"), null);
        replace.put(COSName.LENGTH, COSInteger.get(writer.length()));
        return new Result(spilled, digest.digest(), replace);
    }

    /**
     * Sink for decoded bytes that enforces the decoded-size limit. With a layout, it buffers one
     * row at a time and writes it PNG-encoded; without one, bytes pass straight through.
     */
    private static final class Rows {
        private final OutputStream out;
        private final Predictors.Layout layout;
        private final byte[] row;
        /**
         * Holds the previous raw row, zero-filled at first; row and prev both stay rowBytes long.
         */
        private byte[] prev;
        private int fill;
        private boolean first = true;
        private final long limit;
        private long written;

        Rows(OutputStream out, Predictors.Layout layout, long limit) {
            this.out = out;
            this.layout = layout;
            this.limit = limit;
            this.row = layout == null ? null : new byte[layout.rowBytes()];
            this.prev = layout == null ? null : new byte[layout.rowBytes()];
        }

        void write(byte[] bytes, int off, int len) throws IOException {
            stirling.software.officeconvert.extract.PdfFiles.stopIfInterrupted();
            // Phrased as len > limit - written so the sum cannot overflow; with a 100-byte limit
            // and 90 already written, an 11-byte write fails and a 10-byte write is accepted.
            if (len > limit - written) {
                throw new IOException("The decoded stream exceeds the streaming rewrite limit");
            }
            written += len;
            if (layout == null) {
                out.write(bytes, off, len);
                return;
            }
            while (len > 0) {
                int copied = Math.min(len, row.length - fill);
                System.arraycopy(bytes, off, row, fill, copied);
                fill += copied;
                off += copied;
                len -= copied;
                if (fill == row.length) {
                    stirling.software.officeconvert.extract.PdfFiles.stopIfInterrupted();
                    // Encoding the previous and current rows together gives the current row's
                    // filter its real upper neighbours. The slice at row.length + 1 skips the
                    // first encoded row, assuming each encoded row is one filter-type byte plus
                    // row.length bytes; for 3-byte rows the window is 6 bytes, its encoding 8, and
                    // bytes 4 to 7 are written.
                    byte[] window = new byte[row.length * 2];
                    System.arraycopy(prev, 0, window, 0, row.length);
                    System.arraycopy(row, 0, window, row.length, row.length);
                    byte[] encoded = Predictors.encodePng(window, layout, -1);
                    // The first row is encoded alone, so its prediction sees no earlier row.
                    if (first) {
                        out.write(Predictors.encodePng(row, layout, -1));
                        first = false;
                    } else {
                        out.write(encoded, row.length + 1, row.length + 1);
                    }
                    System.arraycopy(row, 0, prev, 0, row.length);
                    fill = 0;
                }
            }
        }

        /**
         * True when no partial row is pending; leftover bytes are never written, so false means
         * data would be lost.
         */
        boolean clean() {
            return fill == 0;
        }
    }

    /**
     * Undoes PNG row filters. Each input row is one filter-type byte plus rowBytes data bytes,
     * rebuilt against the previous decoded row and passed to Rows.
     */
    private static final class RowsIn {
        private final int row;
        private byte[] prev;
        private byte[] cur;
        private int fill;
        private final int bpp;

        RowsIn(Predictors.Layout layout) {
            row = layout.rowBytes() + 1;
            bpp = layout.pixelBytes();
            // prev starts as zeros, which PNG treats as the row above the first one.
            prev = new byte[row - 1];
            cur = new byte[row];
        }

        void decode(byte[] bytes, int len, Rows out) throws IOException {
            for (int off = 0; off < len; ) {
                int copied = Math.min(len - off, row - fill);
                System.arraycopy(bytes, off, cur, fill, copied);
                fill += copied;
                off += copied;
                if (fill != row) {
                    continue;
                }
                int type = cur[0] & 0xff;
                if (type > 4) {
                    throw new IOException("The PNG row filter is not defined");
                }
                byte[] decoded = new byte[row - 1];
                for (int i = 0; i < row - 1; i++) {
                    // Checks for interruption once every 4096 bytes of a row.
                    if ((i & 0xfff) == 0) {
                        stirling.software.officeconvert.extract.PdfFiles.stopIfInterrupted();
                    }
                    int value = cur[i + 1] & 0xff;
                    // Left and upper-left are 0 within the first pixel, which spans bpp bytes.
                    int left = i >= bpp ? decoded[i - bpp] & 0xff : 0;
                    int up = prev[i] & 0xff;
                    int upLeft = i >= bpp ? prev[i - bpp] & 0xff : 0;
                    // Sums wrap modulo 256 through the byte cast: Sub with value 10 and left 250
                    // gives 260, stored as 4. Type 3 averages left and up rounding down, and type
                    // 0 passes the byte through.
                    decoded[i] =
                            (byte)
                                    (switch (type) {
                                        case 1 -> value + left;
                                        case 2 -> value + up;
                                        case 3 -> value + ((left + up) >>> 1);
                                        case 4 -> value + Predictors.paeth(left, up, upLeft);
                                        default -> value;
                                    });
                }
                out.write(decoded, 0, decoded.length);
                // decoded is a fresh array for each row, so keeping it as prev does not alias the
                // next row.
                prev = decoded;
                fill = 0;
            }
        }

        boolean clean() {
            return fill == 0;
        }
    }
}
