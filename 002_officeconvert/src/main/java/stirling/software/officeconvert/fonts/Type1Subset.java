package stirling.software.officeconvert.fonts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.fontbox.type1.Type1Font;
import org.apache.pdfbox.pdmodel.font.encoding.StandardEncoding;

/**
 * Hollows an embedded Type 1 program: the charstrings of glyphs not kept are replaced, inside the
 * eexec section, by one that only sets a zero width, and the section is encrypted again. The
 * clear-text part and the trailer are copied as they were.
 */
public final class Type1Subset {

    private static final int EEXEC_KEY = 55665, CHARSTRING_KEY = 4330;
    /** "0 0 hsbw endchar" as a Type 1 charstring. */
    private static final byte[] EMPTY = {(byte) 139, (byte) 139, 13, 14};

    private Type1Subset() {}

    /** The hollowed program and the sizes of its clear-text, binary and trailer parts. */
    public record Hollowed(byte[] data, int length1, int length2, int length3) {}

    /**
     * The program keeping only the named glyphs, .notdef and the components their accented
     * characters draw; null when it cannot be read, the binary part is hex, or nothing would
     * shrink. length1 and length2 are the stream's own values; a value that is absent (-1) or
     * outside the data is worked out from the bytes.
     */
    public static Hollowed hollow(byte[] data, int length1, int length2, Set<String> glyphs) {
        try {
            int clear = length1 > 0 && length1 < data.length ? length1 : clearLength(data);
            if (clear <= 0) {
                return null;
            }
            int binary = length2 > 0 && (long) clear + length2 <= data.length ? length2 : binaryEnd(data, clear) - clear;
            if (binary < 4 || hex(data, clear)) {
                return null;
            }
            Type1Font font = Type1Font.createWithSegments(
                    Arrays.copyOf(data, clear), Arrays.copyOfRange(data, clear, clear + binary));
            // Accented characters draw their parts by StandardEncoding code; those glyphs stay.
            Set<String> keep = new HashSet<>(glyphs);
            keep.add(".notdef");
            var charStrings = font.getCharStringsDict();
            for (String name : new HashSet<>(keep)) {
                byte[] cs = charStrings.get(name);
                if (cs == null) {
                    continue;
                }
                for (int code : CharStringExpansion.type1(cs, font.getSubrsArray()).components()) {
                    String part = StandardEncoding.INSTANCE.getName(code);
                    if (part != null) {
                        keep.add(part);
                    }
                }
            }
            byte[] plain = crypt(Arrays.copyOfRange(data, clear, clear + binary), EEXEC_KEY, false);
            int lenIV = lenIV(plain);
            byte[] rewritten = rewrite(plain, keep, lenIV);
            if (rewritten == null) {
                return null;
            }
            byte[] encrypted = crypt(rewritten, EEXEC_KEY, true);
            int trailer = data.length - clear - binary;
            byte[] out = new byte[clear + encrypted.length + trailer];
            System.arraycopy(data, 0, out, 0, clear);
            System.arraycopy(encrypted, 0, out, clear, encrypted.length);
            System.arraycopy(data, clear + binary, out, clear + encrypted.length, trailer);
            if (out.length >= data.length) {
                return null;
            }
            // The result has to read back with every kept glyph unchanged.
            Type1Font check = Type1Font.createWithSegments(
                    Arrays.copyOf(out, clear), Arrays.copyOfRange(out, clear, clear + encrypted.length));
            for (String name : keep) {
                byte[] before = charStrings.get(name);
                if (before != null && !Arrays.equals(before, check.getCharStringsDict().get(name))) {
                    return null;
                }
            }
            if (check.getCharStringsDict().size() != charStrings.size()) {
                return null;
            }
            return new Hollowed(out, clear, encrypted.length, trailer);
        } catch (IOException | RuntimeException unreadable) {
            return null;
        }
    }

    /** The end of the clear-text part: past "eexec" and the line end after it, or -1. */
    private static int clearLength(byte[] data) {
        int at = indexOf(data, "eexec".getBytes(StandardCharsets.ISO_8859_1), 0);
        if (at < 0) {
            return -1;
        }
        at += 5;
        while (at < data.length && (data[at] == '\r' || data[at] == '\n' || data[at] == ' ' || data[at] == '\t')) {
            at++;
        }
        return at;
    }

    /**
     * Where the binary part ends when Length2 does not say: before the run of zeros and line
     * ends that leads up to the final cleartomark, or at the end of the data without one.
     */
    private static int binaryEnd(byte[] data, int clear) {
        byte[] mark = "cleartomark".getBytes(StandardCharsets.ISO_8859_1);
        int last = -1;
        for (int at = indexOf(data, mark, clear); at >= 0; at = indexOf(data, mark, at + 1)) {
            last = at;
        }
        if (last < 0) {
            return data.length;
        }
        int end = last;
        while (end > clear && (data[end - 1] == '0' || Character.isWhitespace(data[end - 1]))) {
            end--;
        }
        // Encrypted bytes may look like zeros too; the cut is kept only while the part still
        // decrypts to its closing closefile.
        byte[] plain = crypt(Arrays.copyOfRange(data, clear, end), EEXEC_KEY, false);
        return indexOf(plain, "closefile".getBytes(StandardCharsets.ISO_8859_1), Math.max(0, plain.length - 64)) >= 0
                ? end
                : data.length;
    }

    /** True when the first four binary bytes are hex digits, the hex form of eexec. */
    private static boolean hex(byte[] data, int at) {
        for (int i = at; i < at + 4; i++) {
            if (Character.digit(data[i], 16) < 0) {
                return false;
            }
        }
        return true;
    }

    /** eexec or charstring encryption (Type 1 spec, chapter 7); decryption keeps the lead bytes. */
    private static byte[] crypt(byte[] in, int key, boolean encrypt) {
        int r = key;
        byte[] out = new byte[in.length];
        for (int i = 0; i < in.length; i++) {
            int b = in[i] & 0xFF;
            int c = (b ^ (r >> 8)) & 0xFF;
            int cipher = encrypt ? c : b;
            out[i] = (byte) c;
            r = ((cipher + r) * 52845 + 22719) & 0xFFFF;
        }
        return out;
    }

    /** The Private dictionary's lenIV, 4 when it is not given. */
    private static int lenIV(byte[] plain) {
        int at = indexOf(plain, "/lenIV".getBytes(StandardCharsets.ISO_8859_1), 0);
        if (at < 0) {
            return 4;
        }
        at += 6;
        while (at < plain.length && plain[at] == ' ') {
            at++;
        }
        int end = at;
        while (end < plain.length && (plain[end] == '-' || Character.isDigit(plain[end]))) {
            end++;
        }
        try {
            return Integer.parseInt(new String(plain, at, end - at, StandardCharsets.ISO_8859_1));
        } catch (NumberFormatException e) {
            return 4;
        }
    }

    /**
     * The decrypted eexec section with the charstrings of glyphs outside keep replaced; null when
     * the CharStrings dictionary cannot be walked or no glyph was dropped.
     */
    private static byte[] rewrite(byte[] plain, Set<String> keep, int lenIV) {
        int at = indexOf(plain, "/CharStrings".getBytes(StandardCharsets.ISO_8859_1), 0);
        if (at < 0) {
            return null;
        }
        int begin = indexOf(plain, "begin".getBytes(StandardCharsets.ISO_8859_1), at);
        if (begin < 0) {
            return null;
        }
        byte[] empty = EMPTY;
        if (lenIV >= 0) {
            byte[] padded = new byte[lenIV + EMPTY.length];
            System.arraycopy(EMPTY, 0, padded, lenIV, EMPTY.length);
            empty = crypt(padded, CHARSTRING_KEY, true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(plain.length);
        int p = begin + 5;
        out.write(plain, 0, p);
        boolean dropped = false;
        while (true) {
            int q = p;
            // The ND (or |-, noaccess def) closing the previous entry is skipped up to the next
            // name; "end" or any other token closes the walk.
            while (true) {
                while (q < plain.length && Character.isWhitespace(plain[q])) {
                    q++;
                }
                if (q >= plain.length) {
                    return null;
                }
                if (plain[q] == '/') {
                    break;
                }
                int t = q;
                while (t < plain.length && !Character.isWhitespace(plain[t]) && plain[t] != '/') {
                    t++;
                }
                String token = new String(plain, q, t - q, StandardCharsets.ISO_8859_1);
                if (!Set.of("ND", "|-", "noaccess", "def", "readonly").contains(token)) {
                    break;
                }
                q = t;
            }
            if (plain[q] != '/') {
                break;
            }
            int nameEnd = q + 1;
            while (nameEnd < plain.length && !Character.isWhitespace(plain[nameEnd])
                    && plain[nameEnd] != '/' && plain[nameEnd] != '{' && plain[nameEnd] != '[') {
                nameEnd++;
            }
            String name = new String(plain, q + 1, nameEnd - q - 1, StandardCharsets.ISO_8859_1);
            int n = nameEnd;
            while (n < plain.length && Character.isWhitespace(plain[n])) {
                n++;
            }
            int numEnd = n;
            while (numEnd < plain.length && Character.isDigit(plain[numEnd])) {
                numEnd++;
            }
            if (numEnd == n) {
                return null;
            }
            int length = Integer.parseInt(new String(plain, n, numEnd - n, StandardCharsets.ISO_8859_1));
            int rd = numEnd;
            while (rd < plain.length && Character.isWhitespace(plain[rd])) {
                rd++;
            }
            int rdEnd = rd;
            while (rdEnd < plain.length && !Character.isWhitespace(plain[rdEnd])) {
                rdEnd++;
            }
            // One space separates the RD token from the binary charstring.
            int bin = rdEnd + 1;
            if (rdEnd == rd || bin + (long) length > plain.length) {
                return null;
            }
            String rdToken = new String(plain, rd, rdEnd - rd, StandardCharsets.ISO_8859_1);
            if (keep.contains(name)) {
                out.write(plain, p, bin + length - p);
            } else {
                out.write(plain, p, q - p);
                out.writeBytes(("/" + name + " " + empty.length + " " + rdToken + " ")
                        .getBytes(StandardCharsets.ISO_8859_1));
                out.writeBytes(empty);
                dropped = true;
            }
            p = bin + length;
        }
        out.write(plain, p, plain.length - p);
        return dropped ? out.toByteArray() : null;
    }

    private static int indexOf(byte[] data, byte[] word, int from) {
        outer:
        for (int i = Math.max(0, from); i + word.length <= data.length; i++) {
            for (int k = 0; k < word.length; k++) {
                if (data[i + k] != word[k]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
