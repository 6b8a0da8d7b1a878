/*
 * Reads an embedded Type 1 program without FontBox. The font name and matrix come from the clear
 * text, and the binary part is hex-decoded when it starts with hex digits, then eexec-decrypted.
 * The Subrs and CharStrings entries are then read from the decrypted text by their declared byte
 * lengths, and each is decrypted with the charstring key unless lenIV is negative.
 * plainCharStrings runs the same first decryption step only to check for a negative lenIV, without
 * reading any glyphs.
 */
package stirling.software.officeconvert.pdfa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A lenient reader for embedded Type 1 programs: it decrypts the eexec part itself and reads the
 * {@code /Subrs} and {@code /CharStrings} entries directly by their lengths.
 */
final class Type1Lenient {

    /**
     * Matches forms such as "12", "-0.001", ".5" and "1e-3"; it finds both the Subrs count and the
     * FontMatrix values.
     */
    private static final Pattern NUMBER =
            Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");

    /**
     * One encrypted entry. The name is optional; the length is always used to skip the binary
     * data raw.
     */
    private static final Pattern ENTRY =
            Pattern.compile(
                    "\\G\\s*(?:(?:N[PD]|\\||\\|-|noaccess|def|put|readonly|executeonly"
                            + "|dup\\s+(\\d+))\\s*)*?(?:/([^\\s/\\[\\]{}()<>%]*)\\s+)?(\\d+)\\s+(\\S+) ");

    /**
     * A missing lenIV means 4, and a negative value means the charstrings are stored unencrypted.
     */
    private static final Pattern LEN_IV = Pattern.compile("/lenIV\\s+(-?\\d{1,9})");

    final String fontName;
    final List<Number> fontMatrix;
    /** The decrypted glyph programs in the order of the program. */
    final Map<String, byte[]> charStrings = new LinkedHashMap<>();

    /**
     * The list index is the subroutine number, so gaps are filled in parse to keep later entries
     * at their numbers.
     */
    final List<byte[]> subrs = new ArrayList<>();

    private Type1Lenient(String fontName, List<Number> fontMatrix) {
        this.fontName = fontName;
        this.fontMatrix = fontMatrix;
    }

    /**
     * Subrs are read only when /Subrs comes before /CharStrings. The method throws when there is
     * no CharStrings keyword or no glyph can be read.
     */
    static Type1Lenient parse(byte[] clear, byte[] binary) throws IOException {
        String text = new String(clear, StandardCharsets.ISO_8859_1);
        Matcher name = Pattern.compile("/FontName\\s*/([^\\s/\\[\\]{}()<>%]+)").matcher(text);
        Type1Lenient font =
                new Type1Lenient(name.find() ? name.group(1) : "Type1", matrix(text));

        // the binary part, hex-decoded where needed, is eexec-decrypted
        byte[] plain = decrypt(hex(binary), 55665, 4);
        String p = new String(plain, StandardCharsets.ISO_8859_1);
        Matcher len = LEN_IV.matcher(p);
        int lenIV = len.find() ? Integer.parseInt(len.group(1)) : 4;

        int subrsAt = p.indexOf("/Subrs");
        int charsAt = p.indexOf("/CharStrings");
        if (charsAt < 0) {
            throw new IOException("The Type 1 program has no CharStrings");
        }
        // The entries start after the "array" that follows the count, or right after the count if
        // there is no such word, and they stop at /CharStrings.
        if (subrsAt >= 0 && subrsAt < charsAt) {
            Matcher count = NUMBER.matcher(p);
            int at = subrsAt + 6;
            if (count.find(at)) {
                at = p.indexOf("array", count.end());
                at = at < 0 ? count.end() : at + 5;
                Map<Integer, byte[]> found = new LinkedHashMap<>();
                int max = -1;
                for (byte[][] entry : entries(plain, p, at, charsAt, true)) {
                    // In the numbered form the key is the digits of "dup N", so parseInt turns it
                    // into the subroutine index.
                    int index = Integer.parseInt(new String(entry[0], StandardCharsets.ISO_8859_1));
                    found.put(index, charString(entry[1], lenIV));
                    max = Math.max(max, index);
                }
                // missing subroutines become a bare return
                for (int i = 0; i <= max && i < 65536; i++) {
                    // Code 11 is the Type 1 return operator. For example, found indices 0 and 2
                    // give [s0, {11}, s2]. The bound of 65536 limits how far a huge index can grow
                    // the list.
                    font.subrs.add(found.getOrDefault(i, new byte[] {11}));
                }
            }
        }
        // Without "begin", reading starts 12 characters on, just past the "/CharStrings" keyword
        // itself.
        int start = p.indexOf("begin", charsAt);
        start = start < 0 ? charsAt + 12 : start + 5;
        for (byte[][] entry : entries(plain, p, start, plain.length, false)) {
            String glyph = new String(entry[0], StandardCharsets.ISO_8859_1);
            // the first entry of a repeated name wins
            font.charStrings.putIfAbsent(glyph, charString(entry[1], lenIV));
        }
        if (font.charStrings.isEmpty()) {
            throw new IOException("The Type 1 program has no readable glyphs");
        }
        return font;
    }

    /** The entries between two keywords, values raw skipped by their length. */
    private static List<byte[][]> entries(
            byte[] plain, String p, int from, int to, boolean numbered) {
        List<byte[][]> out = new ArrayList<>();
        Matcher m = ENTRY.matcher(p);
        // Each step matches ENTRY anchored at the current position: it skips tokens such as "dup
        // N", NP or def, then reads the optional /name, the length and the RD token plus one
        // space. It then copies that many raw bytes. Offsets in p equal offsets in plain, because
        // ISO-8859-1 maps each byte to one char.
        for (int at = from; at < to; ) {
            m.region(at, p.length());
            if (!m.lookingAt()) {
                break;
            }
            String key = numbered ? m.group(1) : m.group(2);
            int length = Integer.parseInt(m.group(3));
            int data = m.end();
            // Reading stops at the first entry without a key or whose length runs past the data.
            // Writing the check as a subtraction keeps it from overflowing.
            if (key == null || length < 0 || length > plain.length - data) {
                break;
            }
            byte[] bytes = new byte[length];
            System.arraycopy(plain, data, bytes, 0, length);
            out.add(
                    new byte[][] {
                        key.getBytes(StandardCharsets.ISO_8859_1), bytes
                    });
            // Resuming after the raw bytes means the binary charstring data never has to match the
            // pattern.
            at = data + length;
        }
        return out;
    }

    /** Whether the declared segments already carry a raw, readable glyph program. */
    static boolean plainCharStrings(byte[] program, int length1, int length2) {
        // The result is true only when both lengths are positive, the segments fit in the program,
        // and the decrypted part declares a negative lenIV.
        if (length1 <= 0
                || length2 <= 0
                || (long) length1 + length2 > program.length) {
            return false;
        }
        byte[] binary = Arrays.copyOfRange(program, length1, length1 + length2);
        String p = new String(decrypt(hex(binary), 55665, 4), StandardCharsets.ISO_8859_1);
        Matcher len = LEN_IV.matcher(p);
        return len.find() && Integer.parseInt(len.group(1)) < 0;
    }

    private static byte[] charString(byte[] encrypted, int lenIV) {
        // 4330 is the charstring key; a negative lenIV returns the bytes unchanged.
        return lenIV < 0 ? encrypted : decrypt(encrypted, 4330, lenIV);
    }

    /**
     * The first skip plaintext bytes are dropped, for example 4 with key 55665 for eexec.
     */
    private static byte[] decrypt(byte[] data, int key, int skip) {
        int r = key;
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(0, data.length - skip));
        for (int i = 0; i < data.length; i++) {
            int c = data[i] & 0xFF;
            int plain = c ^ (r >> 8);
            // The next key is built from the cipher byte c, not from the plain byte, as Type 1
            // decryption requires.
            r = ((c + r) * 52845 + 22719) & 0xFFFF;
            if (i >= skip) {
                out.write(plain);
            }
        }
        return out.toByteArray();
    }

    private static byte[] hex(byte[] binary) {
        // Only a binary whose first four non-blank bytes are hexadecimal digits is decoded;
        // anything else is returned as it is.
        int checked = 0;
        for (int i = 0; i < binary.length && checked < 4; i++) {
            int c = binary[i];
            if (c == ' ' || c == '\r' || c == '\n' || c == '\t') {
                continue;
            }
            if (Character.digit(c, 16) < 0) {
                return binary;
            }
            checked++;
        }
        // Every non-hex byte is ignored, and an odd last digit with no partner is dropped.
        ByteArrayOutputStream out = new ByteArrayOutputStream(binary.length / 2);
        int high = -1;
        for (byte b : binary) {
            int d = Character.digit(b, 16);
            if (d < 0) {
                continue;
            }
            if (high < 0) {
                high = d;
            } else {
                out.write((high << 4) | d);
                high = -1;
            }
        }
        return out.toByteArray();
    }

    /**
     * Six numbers between brackets or braces form the matrix. Any other count, or a number that
     * fails to parse, gives the 0.001 scale matrix.
     */
    private static List<Number> matrix(String text) {
        Matcher m = Pattern.compile("/FontMatrix\\s*[\\[{]([^\\]}]*)[\\]}]").matcher(text);
        if (m.find()) {
            List<Number> values = new ArrayList<>();
            Matcher n = NUMBER.matcher(m.group(1));
            while (n.find()) {
                try {
                    values.add(Double.parseDouble(n.group()));
                } catch (NumberFormatException e) {
                    return List.of(0.001d, 0, 0, 0.001d, 0, 0);
                }
            }
            if (values.size() == 6) {
                return values;
            }
        }
        return List.of(0.001d, 0, 0, 0.001d, 0, 0);
    }
}
