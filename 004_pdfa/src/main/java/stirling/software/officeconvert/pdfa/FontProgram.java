package stirling.software.officeconvert.pdfa;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.fontbox.encoding.StandardEncoding;

import stirling.software.officeconvert.extract.PdfFiles;
import stirling.software.officeconvert.fonts.CharStringExpansion;

abstract class FontProgram {

    /** The size of the font program as read. */
    int sourceBytes;

    /** The {@code OS/2} embedding licensing bits. */
    int fsType;

    abstract int count();

    abstract String name();

    abstract String name(int gid);

    abstract int gid(String glyphName);

    /** Glyph coordinates straight from the charstring, in units of the design grid. */
    abstract GeneralPath rawPath(int gid) throws IOException;

    abstract double rawWidth(int gid) throws IOException;

    /** The glyph's charstring expanded through its subroutines, as a measure of its cost. */
    abstract CharStringExpansion.Result expansion(int gid) throws IOException;

    abstract List<Number> matrix();

    abstract String weight();

    abstract float italicAngle();

    /** The font's own encoding, for a simple font; may be empty. */
    Map<Integer, Integer> own() {
        return Map.of();
    }

    /** The glyph id for a CID; the identity unless a program maps it otherwise. */
    int gidForCid(int cid) {
        return cid;
    }

    int style() {
        String weight = weight() == null ? "" : weight().toLowerCase(Locale.ROOT);
        boolean bold = weight.contains("bold") || weight.contains("black") || weight.contains("heavy");
        return (bold ? 1 : 0) | (italicAngle() != 0 ? 2 : 0);
    }

    /**
     * Expands every glyph charstring once and fails when the total expansion exceeds the token
     * budget or when {@link CharStringExpansion#check} rejects the set.
     */
    void checkExpansion() throws IOException {
        CharStringExpansion.Result[] glyphs = new CharStringExpansion.Result[count()];
        long tokens = 0;
        for (int gid = 0; gid < glyphs.length; gid++) {
            PdfFiles.stopIfInterrupted();
            glyphs[gid] = expansion(gid);
            tokens += glyphs[gid].tokens();
            if (tokens > 134_217_728L) {
                throw new IOException(
                        "The font's charstrings expand beyond " + 134_217_728 + " tokens");
            }
        }
        CharStringExpansion.check(
                glyphs,
                code -> gid(
                        StandardEncoding.INSTANCE.getName(code)));
    }

    /** The design grid to a 1000-unit em through the font matrix; the identity when there is none. */
    AffineTransform toEm() {
        List<Number> m = matrix();
        if (m == null || m.size() < 6) {
            return new AffineTransform();
        }
        AffineTransform t = AffineTransform.getScaleInstance(1000, 1000);
        t.concatenate(
                new AffineTransform(
                        m.get(0).doubleValue(),
                        m.get(1).doubleValue(),
                        m.get(2).doubleValue(),
                        m.get(3).doubleValue(),
                        m.get(4).doubleValue(),
                        m.get(5).doubleValue()));
        return t;
    }

    /** The glyph's outline in text space; an empty outline for a glyph too broken to trace. */
    GeneralPath path(int gid, AffineTransform toEm) throws IOException {
        GeneralPath p;
        try {
            p = rawPath(gid);
        } catch (IOException | RuntimeException e) {
            p = null;
        }
        if (p == null) {
            return new GeneralPath();
        }
        GeneralPath out = new GeneralPath(p);
        out.transform(toEm);
        return out;
    }

    int advance(int gid, AffineTransform toEm) {
        double w;
        try {
            w = rawWidth(gid);
        } catch (IOException | RuntimeException e) {
            w = 0;
        }
        return (int) Math.rint(w * toEm.getScaleX());
    }

    /** Reads a font program of the given kind. */
    static FontProgram read(byte[] data, WebFonts.FontKind kind, int length1, int length2)
            throws IOException {
        if (data == null || data.length == 0) {
            throw new IOException("The font program is empty");
        }
        FontProgram program;
        try {
            program = kind == WebFonts.FontKind.CFF
                    ? new CffProgram(data) : new Type1Program(data, length1, length2);
        } catch (IOException | RuntimeException e) {
            // A Type 1 program that fails to parse is retried leniently from its two segments; if that
            // fails too, the original failure stands. A CFF failure stands as it is.
            if (kind != WebFonts.FontKind.CFF) {
                try {
                    byte[][] s = Type1Program.split(data, length1, length2);
                    program = new RawType1Program(Type1Lenient.parse(s[0], s[1]));
                } catch (IOException | RuntimeException ignored) {
                    throw new IOException("The font program cannot be read: " + e.getMessage(), e);
                }
            } else {
                throw e instanceof IOException io
                        ? io : new IOException("The font program cannot be read: " + e.getMessage(), e);
            }
        }
        program.sourceBytes = data.length;
        return program;
    }
}
