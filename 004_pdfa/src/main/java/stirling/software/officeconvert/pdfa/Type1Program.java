/*
 * Presents an embedded Type 1 font as a FontProgram. The bytes are parsed by FontBox as PFB when
 * they start with 0x80 0x01, and otherwise as clear and binary segments split with the help of
 * Length1 and Length2. A failed segment parse is retried once with repaired clear text. Glyph ids
 * are assigned with 0 for .notdef, followed by the other charstring names in the order the
 * dictionary gives them. names and gids are inverse lookups that every gid-based method relies on.
 */
package stirling.software.officeconvert.pdfa;

import java.awt.geom.GeneralPath;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.fontbox.type1.Type1Font;

import stirling.software.officeconvert.fonts.CharStringExpansion;

/** An embedded Type 1 program, read by FontBox with lenient fallbacks. */
final class Type1Program extends FontProgram {

    private final Type1Font font;
    /**
     * The index in this list is the glyph id.
     */
    private final List<String> names = new ArrayList<>();
    private final Map<String, Integer> gids = new HashMap<>();

    Type1Program(byte[] data, int length1, int length2) throws IOException {
        this.font = parse(data, length1, length2);
        this.names.add(".notdef");
        // .notdef is skipped here so it stays at gid 0 even if the dictionary lists it later.
        for (String n : this.font.getCharStringsDict().keySet()) {
            if (!".notdef".equals(n)) {
                this.names.add(n);
            }
        }
        for (int i = 0; i < this.names.size(); i++) {
            this.gids.put(this.names.get(i), i);
        }
    }

    private static Type1Font parse(byte[] data, int length1, int length2) throws IOException {
        if (data.length > 6 && (data[0] & 0xFF) == 0x80 && data[1] == 1) {
            try {
                return Type1Font.createWithPFB(data);
            } catch (IOException | RuntimeException e) {
                // If FontBox rejects the PFB, the segments are reassembled by hand and parsed
                // again.
                byte[][] segments = pfbSegments(data);
                return segments(segments[0], segments[1]);
            }
        }
        byte[][] segments = split(data, length1, length2);
        return segments(segments[0], segments[1]);
    }

    /**
     * The clear text and the encrypted part of the program. Length1 is used where an
     * <b>eexec</b> ends shortly before it, otherwise the end of eexec is searched; Length2 is used
     * where it fits into the data, otherwise the binary part ends before the trailer.
     */
    static byte[][] split(byte[] data, int length1, int length2) throws IOException {
        if (data.length > 6 && (data[0] & 0xFF) == 0x80 && data[1] == 1) {
            return pfbSegments(data);
        }
        // Length1 is trusted only when "eexec" appears within the 32 bytes before it. For example,
        // Length1 = 1000 with "eexec\r" ending at 1000 splits there; otherwise the split is found
        // by searching for the keyword.
        int split =
                length1 > 0 && length1 < data.length && isEexecEnd(data, length1)
                        ? length1
                        : eexecEnd(data);
        if (split < 0) {
            throw new IOException("The Type 1 program has no eexec section");
        }
        // without a usable Length2 the binary part ends before the zeros of the trailer
        int end =
                length2 > 0 && split + length2 <= data.length
                        ? split + length2
                        : trailerStart(data, split);
        return new byte[][] {
            Arrays.copyOfRange(data, 0, split), Arrays.copyOfRange(data, split, end)
        };
    }

    private static Type1Font segments(byte[] clear, byte[] binary) throws IOException {
        try {
            return Type1Font.createWithSegments(clear, binary);
        } catch (IOException | RuntimeException e) {
            // a slash without a following name is read as /.notdef
            String text = new String(clear, StandardCharsets.ISO_8859_1);
            // The lookahead leaves the delimiter in place, so "/ " becomes "/.notdef ". If nothing
            // changed, the original failure is rethrown.
            String fixed = text.replaceAll("/(?=[\\s\\[\\]{}()<>])", "/.notdef");
            if (fixed.equals(text)) {
                throw e;
            }
            return Type1Font.createWithSegments(fixed.getBytes(StandardCharsets.ISO_8859_1), binary);
        }
    }

    private static byte[][] pfbSegments(byte[] data) {
        // Data without a valid segment header goes to the clear text while that is still
        // empty, otherwise to the binary part; a clear-text segment after the binary part
        // started also goes to the binary part, and a length beyond the file is clamped to
        // the rest of the file.
        ByteArrayOutputStream clear = new ByteArrayOutputStream();
        ByteArrayOutputStream binary = new ByteArrayOutputStream();
        for (int at = 0; at < data.length; ) {
            if (at + 6 > data.length
                    || (data[at] & 0xFF) != 0x80
                    || (data[at + 1] != 1 && data[at + 1] != 2)) {
                (clear.size() == 0 ? clear : binary).write(data, at, data.length - at);
                break;
            }
            int type = data[at + 1];
            // The segment length is stored little-endian in bytes 2 to 5 of the 6-byte header.
            long length =
                    (data[at + 2] & 0xFFL)
                            | ((data[at + 3] & 0xFFL) << 8)
                            | ((data[at + 4] & 0xFFL) << 16)
                            | ((data[at + 5] & 0xFFL) << 24);
            // The length is clamped so a header claiming more than the rest of the file copies
            // only what exists.
            int n = (int) Math.min(length, data.length - at - 6);
            (type == 1 && binary.size() == 0 ? clear : binary).write(data, at + 6, n);
            at += 6 + n;
        }
        return new byte[][] {clear.toByteArray(), binary.toByteArray()};
    }

    private static boolean isEexecEnd(byte[] data, int at) {
        String before =
                new String(data, Math.max(0, at - 32), Math.min(32, at), StandardCharsets.ISO_8859_1);
        return before.contains("eexec");
    }

    private static int eexecEnd(byte[] data) {
        // Only the first 64 KiB are searched. Whitespace after the keyword is skipped so the
        // binary part starts at its first data byte.
        String s = new String(data, 0, Math.min(data.length, 65536), StandardCharsets.ISO_8859_1);
        int at = s.indexOf("eexec");
        if (at < 0) {
            return -1;
        }
        at += 5;
        while (at < data.length && (data[at] == '\r' || data[at] == '\n' || data[at] == ' ' || data[at] == '\t')) {
            at++;
        }
        return at;
    }

    private static int trailerStart(byte[] data, int from) {
        // The last "cleartomark" is searched for within the final 2048 bytes, never before from.
        // The search then steps back over the zeros and whitespace before it. Without the mark,
        // the binary part runs to the end of the data.
        int tail = Math.max(from, data.length - 2048);
        String s = new String(data, tail, data.length - tail, StandardCharsets.ISO_8859_1);
        int mark = s.lastIndexOf("cleartomark");
        if (mark < 0) {
            return data.length;
        }
        int at = tail + mark;
        while (at > from
                && (data[at - 1] == '0'
                        || data[at - 1] == '\r'
                        || data[at - 1] == '\n'
                        || data[at - 1] == ' '
                        || data[at - 1] == '\t')) {
            at--;
        }
        return at;
    }

    @Override
    int count() {
        return this.names.size();
    }

    @Override
    String name() {
        return this.font.getFontName();
    }

    @Override
    String name(int gid) {
        return gid >= 0 && gid < this.names.size() ? this.names.get(gid) : null;
    }

    @Override
    int gid(String name) {
        Integer g = name == null ? null : this.gids.get(name);
        // Unknown or null names map to gid 0, the .notdef.
        return g == null ? 0 : g;
    }

    @Override
    GeneralPath rawPath(int gid) throws IOException {
        // The gid must lie within count(), because names.get fails otherwise.
        return this.font.getPath(this.names.get(gid));
    }

    @Override
    double rawWidth(int gid) throws IOException {
        // A width read from the charstring by Type1Width comes first; FontBox's width is used only
        // when that yields null.
        Double w = Type1Width.of(this.font.getCharStringsDict().get(this.names.get(gid)));
        return w != null ? w : this.font.getWidth(this.names.get(gid));
    }

    @Override
    CharStringExpansion.Result expansion(int gid) throws IOException {
        return CharStringExpansion.type1(
                this.font.getCharStringsDict().get(this.names.get(gid)),
                this.font.getSubrsArray());
    }

    @Override
    List<Number> matrix() {
        return this.font.getFontMatrix();
    }

    @Override
    String weight() {
        return this.font.getWeight();
    }

    @Override
    float italicAngle() {
        return this.font.getItalicAngle();
    }
}
