/*
 * Decides whether a stream's filter chain can be decoded. The Filter entry must be a name or an
 * array of names, and PDFBox must have a decoder for each one. Each ASCIIHex or ASCII85 stage must
 * also receive input made only of its alphabet and whitespace up to its end marker. A first-stage
 * check reads the raw bytes; later stages decode the preceding filters in memory, capped at 256
 * MiB per stage. Answers are cached per stream in a synchronized weak map.
 */
package stirling.software.officeconvert.extract;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.filter.FilterFactory;

public final class StrictFilters {

    /**
     * These abbreviated filter names are accepted alongside the full ones.
     */
    private static final COSName AHX = COSName.getPDFName("AHx");
    private static final COSName A85 = COSName.getPDFName("A85");

    /**
     * This cap applies both to the raw bytes read and to each decoded stage.
     */
    private static final long MAX_STAGE_BYTES = 256L * 1024 * 1024;

    /**
     * Weak keys let a cached answer vanish once its stream is no longer reachable.
     */
    private static final Map<COSStream, Boolean> KNOWN =
            Collections.synchronizedMap(new WeakHashMap<>());

    private StrictFilters() {}

    public static boolean decodable(COSStream s) {
        Boolean known = KNOWN.get(s);
        if (known == null) {
            known = check(s);
            KNOWN.put(s, known);
        }
        return known;
    }

    /**
     * An absent Filter entry yields an empty list, which passes.
     */
    private static boolean check(COSStream s) {
        List<COSName> filters = filters(s);
        if (filters == null) {
            return false;
        }
        for (int i = 0; i < filters.size(); i++) {
            COSName f = filters.get(i);
            try {
                // getFilter throws IOException for a filter name with no decoder.
                FilterFactory.INSTANCE.getFilter(f);
            } catch (IOException e) {
                return false; // No decoder for this filter
            }
            boolean hex = COSName.ASCII_HEX_DECODE.equals(f) || AHX.equals(f);
            boolean a85 = COSName.ASCII85_DECODE.equals(f) || A85.equals(f);
            if (hex || a85) {
                try {
                    boolean text =
                            i == 0
                                    ? rawText(s, hex)
                                    : hex
                                            ? hexText(firstStages(s, filters, i))
                                            : a85Text(firstStages(s, filters, i));
                    if (!text) {
                        return false;
                    }
                } catch (IOException | RuntimeException e) {
                    return false; // Earlier stages could not be decoded
                }
            }
        }
        return true;
    }

    /**
     * Data without a '>' marker still counts as text, as long as no invalid byte appears.
     */
    public static boolean hexText(byte[] data) {
        return scan(data, 0, data.length, true) >= 0;
    }

    public static boolean a85Text(byte[] data) {
        // Skip an optional leading <~
        int start = data.length >= 2 && data[0] == '<' && data[1] == '~' ? 2 : 0;
        return scan(data, start, data.length, false) >= 0;
    }

    /** 1: the marker ends the data; -1: a byte outside the alphabet is not text; 0: neither yet. */
    private static int scan(byte[] data, int from, int to, boolean hex) {
        // Whitespace is always allowed. Hex accepts radix-16 digits, and ASCII85 accepts '!'
        // through 'u' plus 'z'. For example, hex "4F 3>" returns 1, while "4G" returns -1.
        for (int i = from; i < to; i++) {
            int c = data[i] & 0xff;
            if (hex ? c == '>' : c == '~') {
                return 1;
            }
            if (!whitespace(c)
                    && (hex ? Character.digit(c, 16) < 0 : c != 'z' && (c < '!' || c > 'u'))) {
                return -1;
            }
        }
        return 0;
    }

    // Streams the raw bytes and stops at the first end marker or invalid byte.
    private static boolean rawText(COSStream s, boolean hex) throws IOException {
        try (java.io.InputStream raw = s.createRawInputStream()) {
            byte[] buffer = new byte[8192];
            boolean first = true;
            int result, n;
            // readNBytes fills the whole buffer until end of stream. The "<~" skip applies only at
            // the start of the first chunk.
            while ((n = raw.readNBytes(buffer, 0, buffer.length)) > 0) {
                int from =
                        first && !hex && n >= 2 && buffer[0] == '<' && buffer[1] == '~' ? 2 : 0;
                first = false;
                if ((result = scan(buffer, from, n, hex)) != 0) {
                    return result > 0;
                }
            }
            return true; // Ended without a marker and without an invalid byte
        }
    }

    /**
     * A single name yields one entry. A non-name value, or an array holding a non-name, yields
     * null, which makes the stream undecodable.
     */
    private static List<COSName> filters(COSStream s) {
        COSBase f = s.getDictionaryObject(COSName.FILTER);
        List<COSName> out = new ArrayList<>();
        if (f instanceof COSName name) {
            out.add(name);
        } else if (f instanceof COSArray array) {
            for (int i = 0; i < array.size(); i++) {
                if (!(array.getObject(i) instanceof COSName name)) {
                    return null;
                }
                out.add(name);
            }
        } else if (f != null) {
            return null;
        }
        return out;
    }

    private static byte[] firstStages(COSStream s, List<COSName> filters, int stages)
            throws IOException {
        try (InputStream raw = s.createRawInputStream()) {
            // Reading one byte past the cap is enough to detect an oversized stream without
            // reading all of it.
            byte[] data = raw.readNBytes((int) Math.min(Integer.MAX_VALUE - 8L, MAX_STAGE_BYTES + 1));
            if (data.length > MAX_STAGE_BYTES) {
                throw new IOException("stream too large to check");
            }
            for (int i = 0; i < stages; i++) {
                Capped out = new Capped();
                // Stages run in order. The stream dictionary and the stage index are passed so
                // each filter can find its own decode parameters.
                FilterFactory.INSTANCE
                        .getFilter(filters.get(i))
                        .decode(new ByteArrayInputStream(data), out, s, i);
                data = out.toByteArray();
            }
            return data;
        }
    }

    /**
     * These are the PDF whitespace bytes: NUL, tab, LF, FF, CR and space.
     */
    private static boolean whitespace(int c) {
        return c == 0 || c == 9 || c == 10 || c == 12 || c == 13 || c == 32;
    }

    /**
     * Writing past the cap throws, so a filter that expands its data aborts the check instead of
     * filling memory.
     */
    private static final class Capped extends OutputStream {

        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        @Override
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (bytes.size() + (long) len > MAX_STAGE_BYTES) {
                throw new IOException("stream too large to check");
            }
            bytes.write(b, off, len);
        }

        byte[] toByteArray() {
            return bytes.toByteArray();
        }
    }
}
