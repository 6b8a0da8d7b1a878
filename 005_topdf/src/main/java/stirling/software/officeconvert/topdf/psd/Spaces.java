/*
 * Builds PDFBox colour-space objects for image data. It checks an ICC profile before embedding it,
 * and wraps profiles, CIE Lab, palette tables and spot inks into the arrays PDF expects. It also
 * derives ink names and colours from a PsdDocument's channel names and ink list. inkNames and
 * inkColor supply the names and RGB triples that deviceN turns into a Separation or DeviceN space
 * with a Type 4 tint function. The class keeps no state apart from a constant table.
 */
package stirling.software.officeconvert.topdf.psd;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;

/** Source colour spaces as PDF object graphs. */
final class Spaces {

    private Spaces() {}

    /**
     * An ICC profile fits {@code channels} components with a valid header size, the {@code acsp}
     * signature and a matching colour space.
     */
    static boolean profileFits(byte[] icc, int channels) {
        // 132 bytes is the 128-byte header plus the 4-byte tag count, so anything shorter cannot
        // hold the fields read below.
        if (icc == null || icc.length < 132) return false;
        // The declared profile size is a big-endian unsigned 32-bit value; the first byte is
        // widened to long so a set high bit cannot make the result negative.
        long size =
                ((icc[0] & 0xFFL) << 24)
                        | ((icc[1] & 0xFF) << 16)
                        | ((icc[2] & 0xFF) << 8)
                        | (icc[3] & 0xFF);
        if (size < 132 || size > icc.length) return false;
        if (icc[36] != 'a' || icc[37] != 'c' || icc[38] != 's' || icc[39] != 'p') return false;
        // Bytes 16 to 19 hold the four-character colour-space signature, which is space-padded for
        // RGB; channel counts other than 1, 3 or 4 never fit.
        String space = new String(icc, 16, 4, StandardCharsets.ISO_8859_1);
        return switch (channels) {
            case 1 -> space.equals("GRAY");
            case 3 -> space.equals("RGB ");
            case 4 -> space.equals("CMYK");
            default -> false;
        };
    }

    /**
     * True when the profile has TRC tags and every one is an identity curve: a {@code curv} with no
     * entries or a gamma of 1.0, or a {@code para} of type 0 with a gamma of 1.0. Any other curve
     * type or value gives false.
     */
    static boolean linear(byte[] icc) {
        if (icc == null || icc.length < 132) return false;
        // The tag count follows the header, and each 12-byte tag entry (signature, offset, size)
        // starts at byte 132.
        long tags = u32(icc, 128);
        boolean any = false;
        // At most 100 entries are inspected, and each must lie fully inside the array, so a huge
        // tag count cannot run past the data.
        for (long i = 0; i < tags && i < 100 && 132 + 12 * i + 12 <= icc.length; i++) {
            int entry = (int) (132 + 12 * i);
            String tag = new String(icc, entry, 4, StandardCharsets.ISO_8859_1);
            if (!(tag.equals("rTRC")
                    || tag.equals("gTRC")
                    || tag.equals("bTRC")
                    || tag.equals("kTRC"))) {
                continue;
            }
            // Set only once a TRC tag is seen, so a profile with no curve tags yields false.
            any = true;
            long at = u32(icc, entry + 4);
            if (at < 0 || at + 12 > icc.length) return false;
            int p = (int) at;
            String curve = new String(icc, p, 4, StandardCharsets.ISO_8859_1);
            boolean ok;
            // For para, the 16-bit function type must be 0 and the s15.16 gamma at offset 12 must
            // be 0x10000, which is 1.0.
            if (curve.equals("para")) {
                ok =
                        p + 16 <= icc.length
                                && (short) (((icc[p + 8] & 0xFF) << 8) | (icc[p + 9] & 0xFF)) == 0
                                && u32(icc, p + 12) == 0x10000;
            } else if (curve.equals("curv")) {
                // For curv, zero entries means identity; a single entry is a u8.8 gamma where
                // 0x100 is 1.0. Tables of two or more entries always give false.
                long n = u32(icc, p + 8);
                ok =
                        n == 0
                                || (n == 1
                                        && p + 14 <= icc.length
                                        && (short) (((icc[p + 12] & 0xFF) << 8)
                                                        | (icc[p + 13] & 0xFF))
                                                == 0x100);
            } else {
                return false;
            }
            if (!ok) return false;
        }
        return any;
    }

    /**
     * Big-endian unsigned read; the caller must ensure p + 4 does not exceed the array length.
     */
    private static long u32(byte[] b, int p) {
        return ((b[p] & 0xFFL) << 24)
                | ((b[p + 1] & 0xFF) << 16)
                | ((b[p + 2] & 0xFF) << 8)
                | (b[p + 3] & 0xFF);
    }

    /**
     * Every count other than 1 and 3, not just 4, gets DeviceCMYK.
     */
    static COSBase device(int channels) {
        return switch (channels) {
            case 1 -> COSName.DEVICEGRAY;
            case 3 -> COSName.DEVICERGB;
            default -> COSName.DEVICECMYK;
        };
    }

    /**
     * The stream carries N and a matching device Alternate, and the profile bytes are
     * Flate-encoded as they are written; closing the output stream finishes the data before the
     * array is returned.
     */
    static COSBase iccBased(PDDocument doc, byte[] icc, int channels) throws IOException {
        COSStream stream = doc.getDocument().createCOSStream();
        stream.setInt(COSName.N, channels);
        stream.setItem(COSName.ALTERNATE, device(channels));
        try (OutputStream out = stream.createOutputStream(COSName.FLATE_DECODE)) {
            out.write(icc);
        }
        COSArray array = new COSArray();
        array.add(COSName.ICCBASED);
        array.add(stream);
        return array;
    }

    /** CIE Lab with a D50 white point and a/b ranges of -128..127. */
    static COSBase lab() {
        // The white point is the D50 XYZ triple with Y = 1. Range bounds only a and b, because L
        // has its own fixed 0..100 range in PDF.
        COSDictionary dict = new COSDictionary();
        dict.setItem(COSName.WHITE_POINT, floats(0.9642f, 1f, 0.8249f));
        dict.setItem(COSName.RANGE, floats(-128, 127, -128, 127));
        COSArray array = new COSArray();
        array.add(COSName.LAB);
        array.add(dict);
        return array;
    }

    /** An indexed view over a color table (R block, then G, then B). */
    static COSBase indexed(COSBase base, byte[] table, int colors) {
        // The table is planar with 256 bytes per channel, so it needs at least 512 + colors bytes.
        // Example: colors = 2 gives lut = table[0], table[256], table[512], table[1], table[257],
        // table[513].
        byte[] lut = new byte[3 * colors];
        for (int i = 0; i < colors; i++) {
            lut[3 * i] = table[i];
            lut[3 * i + 1] = table[256 + i];
            lut[3 * i + 2] = table[512 + i];
        }
        COSArray array = new COSArray();
        array.add(COSName.INDEXED);
        array.add(base);
        // Indexed takes the highest valid index rather than the count, so 2 colours give 1.
        array.add(COSInteger.get(colors - 1));
        array.add(new COSString(lut));
        return array;
    }

    // Spot ink names from the channel names; blank, "None" and "All" become "Channel n", and
    // duplicates get a numeric suffix.
    static List<String> inkNames(PsdDocument doc, int from, int count) {
        // Keys are lower-cased, so uniqueness is case-insensitive while each name keeps its own
        // case.
        Set<String> used = new LinkedHashSet<>();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // In mode 7, positions index channelNames directly; otherwise the colour channels are
            // skipped first. A k out of range gives an empty name and so the fallback.
            int k = (from + i) - (doc.mode == 7 ? 0 : doc.colorChannels());
            String name =
                    (k >= 0 && k < doc.channelNames.size()) ? doc.channelNames.get(k).strip() : "";
            if (name.isEmpty() || name.equalsIgnoreCase("None") || name.equalsIgnoreCase("All"))
                name = "Channel " + (from + i + 1);
            int suffix = 2;
            String base = name;
            while (!used.add(name.toLowerCase(java.util.Locale.ROOT))) name = base + ' ' + suffix++;
            names.add(name);
        }
        return names;
    }

    // Fallback colours for inks beyond the document's ink list.
    private static final float[][] DEFAULT_INKS = {
        {0f, 1f, 1f}, {1f, 0f, 1f}, {1f, 1f, 0f},
        {0f, 0f, 0f}, {1f, .5f, 0f}, {0f, .6f, .3f},
        {.5f, 0f, .6f}, {.6f, .6f, .6f}
    };

    static float[] inkColor(PsdDocument doc, int slot) {
        // Slots beyond the ink list cycle through the eight defaults, so slot 9 with no document
        // inks gets (1, 0, 1).
        return slot < doc.inks.size()
                ? doc.inks.get(slot).rgb()
                : DEFAULT_INKS[slot % DEFAULT_INKS.length];
    }

    /**
     * Components through a Type 4 tint function to RGB; a single-ink set is a Separation. Each RGB
     * component is the product of (1 - tint * (1 - ink colour)) over all inks.
     */
    static COSBase deviceN(PDDocument doc, List<String> names, List<float[]> inks)
            throws IOException {
        int n = names.size();
        COSArray nameArray = new COSArray();
        for (String name : names) nameArray.add(COSName.getPDFName(name));
        // On entry, the stack holds the n tints with the last ink on top. Each channel pushes an
        // accumulator of 1 and multiplies in one factor per ink.
        StringBuilder ps = new StringBuilder("{");
        for (int ch = 0; ch < 3; ch++) {
            ps.append(" 1");
            for (int i = 0; i < n; i++) {
                float ink = 1f - Colors.clamp(inks.get(i)[ch]);
                // Index n - i + ch skips the accumulator and the ch results already computed to
                // copy tint i; the rest computes acc * (1 - tint * (1 - c)). Example: one ink (1,
                // 0, 0) at tint 0.5 gives RGB (1, 0.5, 0.5).
                ps.append(' ')
                        .append(n - i + ch)
                        .append(" index ")
                        .append(fmt(ink))
                        .append(" mul 1 exch sub mul");
            }
        }
        // Rolling the top n + 3 entries by 3 moves r, g and b beneath the tints, so the n pops
        // leave only the three results.
        ps.append(' ').append(n + 3).append(" 3 roll");
        for (int i = 0; i < n; i++) ps.append(" pop");
        ps.append(" }");
        COSStream function = doc.getDocument().createCOSStream();
        function.setInt(COSName.FUNCTION_TYPE, 4);
        COSArray domain = new COSArray();
        for (int i = 0; i < n; i++) {
            domain.add(COSInteger.ZERO);
            domain.add(COSInteger.ONE);
        }
        function.setItem(COSName.DOMAIN, domain);
        function.setItem(COSName.RANGE, floats(0f, 1f, 0f, 1f, 0f, 1f));
        try (OutputStream out = function.createOutputStream()) {
            out.write(ps.toString().getBytes(StandardCharsets.US_ASCII));
        }
        COSArray array = new COSArray();
        // A single ink uses Separation with a plain name instead of a one-entry DeviceN array;
        // both use the same RGB alternate and function.
        array.add(n == 1 ? COSName.SEPARATION : COSName.DEVICEN);
        array.add(n == 1 ? COSName.getPDFName(names.get(0)) : nameArray);
        array.add(COSName.DEVICERGB);
        array.add(function);
        return array;
    }

    private static String fmt(float value) {
        // Locale.ROOT keeps a dot as the decimal separator, as the calculator syntax requires
        // whatever the default locale.
        return String.format(java.util.Locale.ROOT, "%.4f", value);
    }

    static COSArray floats(float... values) {
        COSArray array = new COSArray();
        for (float value : values) array.add(new COSFloat(value));
        return array;
    }
}
