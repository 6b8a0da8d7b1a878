/*
 * Wraps a CFF font parsed by FontBox, name-keyed or CID-keyed, and answers glyph names, lookups,
 * outlines, widths and charstring expansions by glyph id. The constructor parses the bytes,
 * retrying with CffRepair output if parsing fails, and keeps the first font, its global
 * subroutines and one Type 2 charstring parser. Each per-glyph call first finds that glyph's
 * private dict, through FDSelect for CID-keyed fonts, and takes its local Subrs and width defaults
 * from it.
 */
package stirling.software.officeconvert.pdfa;

import java.awt.geom.GeneralPath;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.fontbox.cff.CFFCIDFont;
import org.apache.fontbox.cff.CFFFont;
import org.apache.fontbox.cff.CFFParser;
import org.apache.fontbox.cff.CFFType1Font;
import org.apache.fontbox.cff.Type2CharString;
import org.apache.fontbox.cff.Type2CharStringParser;
import org.apache.fontbox.encoding.StandardEncoding;
import org.apache.fontbox.type1.Type1CharStringReader;
import org.apache.pdfbox.io.RandomAccessReadBuffer;

import stirling.software.officeconvert.fonts.CharStringExpansion;

// A CFF font program, Type 1 or CID-keyed
final class CffProgram extends FontProgram {
    private final CFFFont font;
    private final byte[][] globalSubrs;
    private final Type2CharStringParser parser;

    CffProgram(byte[] data) throws IOException {
        // a program the parser rejects is retried after repairing its header and invalid real numbers
        List<CFFFont> fonts;
        try {
            fonts = new CFFParser().parse(new RandomAccessReadBuffer(data));
        } catch (IOException | RuntimeException e) {
            byte[] shifted = CffRepair.header(data);
            byte[] base = shifted != null ? shifted : data;
            byte[] reals = CffRepair.realNumbers(base);
            // The real-number repair runs on the header-fixed bytes when there are any, so its
            // output carries both repairs; when it changes nothing the header fix alone is used,
            // and when neither applies the original parse error is rethrown.
            byte[] fixed = reals != null ? reals : shifted;
            if (fixed == null) {
                throw e;
            }
            fonts = new CFFParser().parse(new RandomAccessReadBuffer(fixed));
        }
        if (fonts.isEmpty()) {
            throw new IOException("The CFF program has no font");
        }
        // Only the first font of the set is used, and a program with no charstrings is refused.
        this.font = fonts.get(0);
        if (font.getNumCharStrings() < 1) {
            throw new IOException("The CFF program has no glyphs");
        }
        List<byte[]> global = font.getGlobalSubrIndex();
        // A missing global subroutine index becomes an empty array.
        this.globalSubrs = global == null ? new byte[0][] : global.toArray(new byte[0][]);
        this.parser = new Type2CharStringParser(font.getName());
    }

    @Override
    int count() {
        return font.getNumCharStrings();
    }

    @Override
    String name() {
        return font.getName();
    }

    @Override
    int gidForCid(int cid) {
        // Name-keyed fonts take the CID as the glyph id unchanged.
        return font instanceof CFFCIDFont ? font.getCharset().getGIDForCID(cid) : cid;
    }

    @Override
    String name(int gid) {
        if (font instanceof CFFCIDFont) {
            // CID-keyed fonts have no glyph names, so a name is formed from the CID, e.g. "cid42".
            return "cid" + font.getCharset().getCIDForGID(gid);
        }
        return font.getCharset().getNameForGID(gid);
    }

    @Override
    int gid(String name) {
        // CID-keyed fonts cannot be searched by name; they and null names give glyph 0.
        if (name == null || font instanceof CFFCIDFont) {
            return 0;
        }
        int sid = font.getCharset().getSID(name);
        // A name missing from the charset has a negative SID and maps to glyph 0.
        return sid < 0 ? 0 : font.getCharset().getGIDForSID(sid);
    }

    /**
     * Builds FontBox's full Type 2 charstring, used by rawWidth when the width cannot be read from
     * the bytes; a glyph with no private dict gets no local subroutines and width defaults of 0.
     */
    private Type2CharString charString(int gid) throws IOException {
        Map<String, Object> priv = privateDict(gid);
        byte[][] local = priv != null && priv.get("Subrs") instanceof byte[][] subrs ? subrs : null;
        String name = name(gid);
        List<Object> sequence = parser.parse(font.getCharStringBytes().get(gid), globalSubrs, local, name);
        // Only name-keyed fonts supply a reader for other glyphs' charstrings; CID-keyed fonts get
        // one that finds none.
        Type1CharStringReader reader = font instanceof CFFType1Font t1 ? t1::getType1CharString : n -> null;
        return new Type2CharString(reader, font.getName(), name, gid, sequence,
                (int) number(priv == null ? null : priv.get("defaultWidthX")),
                (int) number(priv == null ? null : priv.get("nominalWidthX")));
    }

    @Override
    GeneralPath rawPath(int gid) throws IOException {
        // the outline is read directly; accent components resolve through the standard encoding
        return Type2Outline.path(font.getCharStringBytes().get(gid), globalSubrs, localSubrs(gid), null, 0,
                code -> {
                    // The accent code becomes a name through the standard encoding and then a
                    // glyph id; glyph 0 or an unknown name makes the callback return null.
                    int accent = gid(StandardEncoding.INSTANCE.getName(code));
                    return accent <= 0 ? null : Type2Outline.path(font.getCharStringBytes().get(accent),
                            globalSubrs, localSubrs(accent), null, 0, null);
                });
    }

    private byte[][] localSubrs(int gid) {
        Map<String, Object> priv = privateDict(gid);
        return priv != null && priv.get("Subrs") instanceof byte[][] subrs ? subrs : null;
    }

    @Override
    double rawWidth(int gid) throws IOException {
        // the width operand is read directly when present, otherwise the parsed charstring gives the width
        Map<String, Object> priv = privateDict(gid);
        Double operand = Type2Width.operand(font.getCharStringBytes().get(gid));
        if (operand != null && priv != null) {
            // A NaN operand takes the private dict's defaultWidthX; any other is added to
            // nominalWidthX, e.g. 600 and -40 give 560. Without an operand or a private dict the
            // whole charstring is parsed for its width.
            return Double.isNaN(operand) ? number(priv.get("defaultWidthX")) : number(priv.get("nominalWidthX")) + operand;
        }
        return charString(gid).getWidth();
    }

    private Map<String, Object> privateDict(int gid) {
        if (font instanceof CFFCIDFont cid) {
            List<Map<String, Object>> dicts = cid.getPrivDicts();
            // Without FDSelect, font dict 0 is used; an index outside the FDArray gives no private
            // dict.
            int fd = cid.getFdSelect() == null ? 0 : cid.getFdSelect().getFDIndex(gid);
            return fd >= 0 && fd < dicts.size() ? dicts.get(fd) : null;
        }
        // A name-keyed font has one private dict for all glyphs.
        return font instanceof CFFType1Font t1 ? t1.getPrivateDict() : null;
    }

    @Override
    CharStringExpansion.Result expansion(int gid) throws IOException {
        Map<String, Object> priv = privateDict(gid);
        return CharStringExpansion.type2(font.getCharStringBytes().get(gid), globalSubrs,
                priv != null && priv.get("Subrs") instanceof byte[][] local ? local : null);
    }

    private static double number(Object o) {
        // An absent or non-numeric entry counts as 0.
        return o instanceof Number n ? n.doubleValue() : 0d;
    }

    @Override
    List<Number> matrix() {
        return font.getFontMatrix();
    }

    @Override
    String weight() {
        // Weight and ItalicAngle are used only when the top dict holds them with the expected
        // type; otherwise null and 0 are returned.
        Object w = font.getTopDict().get("Weight");
        return w instanceof String s ? s : null;
    }

    @Override
    float italicAngle() {
        Object angle = font.getTopDict().get("ItalicAngle");
        return angle instanceof Number n ? n.floatValue() : 0f;
    }
}
