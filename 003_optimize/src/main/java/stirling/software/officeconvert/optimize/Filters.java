/*
 * The general-purpose stream filters this build decodes itself: Flate, LZW, the ASCII encodings,
 * RunLength and Brotli. Image codecs (DCT, JPX, CCITT, JBIG2) are never generalized here. Every
 * decode is capped, so a stream that would expand past its ceiling fails with TooLarge.
 */
package stirling.software.officeconvert.optimize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.filter.FilterFactory;
import org.brotli.dec.BrotliInputStream;

import stirling.software.officeconvert.extract.BrotliBudget;

/** Decoding of the generalized (non-image) PDF filters. */
final class Filters {

    static final COSName BROTLI_DECODE = COSName.getPDFName("BrotliDecode");

    private static final Set<COSName> GENERALIZED =
            Set.of(
                    COSName.FLATE_DECODE,
                    COSName.FLATE_DECODE_ABBREVIATION,
                    COSName.LZW_DECODE,
                    COSName.LZW_DECODE_ABBREVIATION,
                    COSName.ASCII_HEX_DECODE,
                    COSName.ASCII_HEX_DECODE_ABBREVIATION,
                    COSName.ASCII85_DECODE,
                    COSName.ASCII85_DECODE_ABBREVIATION,
                    COSName.RUN_LENGTH_DECODE,
                    COSName.RUN_LENGTH_DECODE_ABBREVIATION,
                    BROTLI_DECODE);

    private Filters() {}

    /** The data cannot be decoded with the given filter and parameters. */
    static class Undecodable extends Exception {

        Undecodable(String message) {
            super(message, null, false, false);
        }
    }

    /** The decoded data would exceed the ceiling. */
    static final class TooLarge extends Undecodable {

        TooLarge(String message) {
            super(message);
        }
    }

    /** Whether the filter is one of the general-purpose filters decoded here. */
    static boolean generalized(COSName filter) {
        return filter != null && GENERALIZED.contains(filter);
    }

    /** Whether a Filter entry (a name or an array of names) includes BrotliDecode. */
    static boolean brotli(COSBase filter) {
        if (filter instanceof COSArray array) {
            for (int i = 0; i < array.size(); i++) {
                if (BROTLI_DECODE.equals(array.getObject(i))) {
                    return true;
                }
            }
            return false;
        }
        return BROTLI_DECODE.equals(filter);
    }

    /**
     * Decodes one filter layer, predictor included, into at most max bytes. Brotli output is also
     * charged to the budget.
     */
    static byte[] decode(
            COSName filter, COSDictionary parms, byte[] data, long max, BrotliBudget budget)
            throws Undecodable {
        if (!generalized(filter)) {
            throw new Undecodable("filter " + filter.getName() + " is not decoded here");
        }
        byte[] plain;
        if (COSName.FLATE_DECODE.equals(filter) || COSName.FLATE_DECODE_ABBREVIATION.equals(filter)) {
            plain = inflate(data, max);
        } else if (BROTLI_DECODE.equals(filter)) {
            plain = brotli(data, max, budget);
        } else {
            plain = pdfbox(filter, parms, data, max);
        }
        boolean predicted =
                COSName.FLATE_DECODE.equals(filter)
                        || COSName.FLATE_DECODE_ABBREVIATION.equals(filter)
                        || COSName.LZW_DECODE.equals(filter)
                        || COSName.LZW_DECODE_ABBREVIATION.equals(filter)
                        || BROTLI_DECODE.equals(filter);
        return predicted ? Predictors.decode(plain, parms, max) : plain;
    }

    private static byte[] inflate(byte[] data, long max) throws Undecodable {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data);
            Capped out = new Capped(max);
            byte[] buffer = new byte[64 * 1024];
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    // A stream cut short keeps what was inflated so far.
                    break;
                }
                out.put(buffer, n);
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            throw new Undecodable("the Flate data is corrupt: " + e.getMessage());
        } finally {
            inflater.end();
        }
    }

    private static byte[] brotli(byte[] data, long max, BrotliBudget budget) throws Undecodable {
        Capped out = new Capped(max);
        try (BrotliInputStream in = new BrotliInputStream(new ByteArrayInputStream(data))) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer, 0, buffer.length)) > 0) {
                if (budget != null && !budget.take(n)) {
                    throw new Undecodable("the Brotli budget is spent");
                }
                out.put(buffer, n);
            }
        } catch (IOException | RuntimeException e) {
            throw new Undecodable("the Brotli data is corrupt");
        }
        return out.toByteArray();
    }

    /** LZW, ASCIIHex, ASCII85 and RunLength through PDFBox, without its predictor handling. */
    private static byte[] pdfbox(COSName filter, COSDictionary parms, byte[] data, long max)
            throws Undecodable {
        COSDictionary stepParms = new COSDictionary();
        if (parms != null) {
            stepParms.addAll(parms);
            stepParms.removeItem(COSName.PREDICTOR);
        }
        COSDictionary dict = new COSDictionary();
        dict.setItem(COSName.DECODE_PARMS, stepParms);
        Capped out = new Capped(max);
        try (InputStream in = new ByteArrayInputStream(data)) {
            FilterFactory.INSTANCE.getFilter(filter).decode(in, out, dict, 0);
        } catch (TooLargeIo e) {
            throw new TooLarge("the decoded data exceeds " + max + " bytes");
        } catch (IOException | RuntimeException e) {
            throw new Undecodable("the " + filter.getName() + " data is corrupt");
        }
        return out.toByteArray();
    }

    private static final class TooLargeIo extends IOException {}

    /** An output that refuses to grow past its ceiling. */
    private static final class Capped extends OutputStream {

        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final long max;

        Capped(long max) {
            this.max = max;
        }

        void put(byte[] b, int n) throws TooLarge {
            if (bytes.size() + (long) n > max) {
                throw new TooLarge("the decoded data exceeds " + max + " bytes");
            }
            bytes.write(b, 0, n);
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (bytes.size() + (long) len > max) {
                throw new TooLargeIo();
            }
            bytes.write(b, off, len);
        }

        byte[] toByteArray() {
            return bytes.toByteArray();
        }
    }
}
