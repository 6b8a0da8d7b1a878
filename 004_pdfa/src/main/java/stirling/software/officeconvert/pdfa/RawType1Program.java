/*
 * Wraps a Type1Lenient font, giving glyph id 0 to .notdef and the next ids to the other charstring
 * names in the key order of font.charStrings. The names list maps an id to a name and gids maps
 * back. Lookups that miss yield null or 0. Outlines, widths and expansions parse the charstrings
 * against the font's subrs. Weight and italic angle are not read from the font.
 */
package stirling.software.officeconvert.pdfa;

import java.awt.geom.GeneralPath;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.fontbox.cff.Type1CharString;
import org.apache.fontbox.cff.Type1CharStringParser;

import stirling.software.officeconvert.fonts.CharStringExpansion;

/** A Type 1 program in its original coordinates, with glyph ids assigned by charstring order after .notdef. */
final class RawType1Program extends FontProgram {

    private final Type1Lenient font;
    private final List<String> names = new ArrayList<>();
    private final Map<String, Integer> gids = new HashMap<>();

    RawType1Program(Type1Lenient font) {
        this.font = font;
        // .notdef is id 0 even when the font has no charstring for it.
        names.add(".notdef");
        for (String n : font.charStrings.keySet()) {
            if (!".notdef".equals(n)) {
                names.add(n);
            }
        }
        for (int i = 0; i < names.size(); i++) {
            gids.put(names.get(i), i);
        }
    }

    @Override
    int count() {
        return names.size();
    }

    @Override
    String name() {
        return font.fontName;
    }

    @Override
    String name(int gid) {
        // An id outside 0 to count() - 1 gives null.
        return gid >= 0 && gid < names.size() ? names.get(gid) : null;
    }

    @Override
    int gid(String name) {
        Integer g = name == null ? null : gids.get(name);
        // A null or unknown name maps to 0, the .notdef id.
        return g == null ? 0 : g;
    }

    // A missing glyph becomes a bare endchar; glyphs referenced from other glyphs resolve only a few levels deep.
    private Type1CharString charString(String glyph, int depth) throws IOException {
        byte[] bytes = font.charStrings.get(glyph);
        if (bytes == null) {
            bytes = new byte[] { 14 };
        }
        List<Object> sequence = new Type1CharStringParser(font.fontName).parse(bytes, font.subrs, glyph);
        // From a top glyph at depth 0, referenced glyphs resolve at depths 1 to 3; a reference
        // made at depth 3 gets null.
        return new Type1CharString(n -> depth > 2 ? null : charString(n, depth + 1),
                                   font.fontName, glyph, sequence);
    }

    @Override
    GeneralPath rawPath(int gid) throws IOException {
        // The id must lie in 0 to count() - 1, or names.get throws.
        return charString(names.get(gid), 0).getPath();
    }

    @Override
    double rawWidth(int gid) throws IOException {
        Double w = Type1Width.of(font.charStrings.get(names.get(gid)));
        // The width comes from parsing the charstring only when Type1Width yields null.
        return w != null ? w : charString(names.get(gid), 0).getWidth();
    }

    @Override
    CharStringExpansion.Result expansion(int gid) throws IOException {
        byte[] cs = font.charStrings.get(names.get(gid));
        return CharStringExpansion.type1(cs == null ? new byte[] { 14 } : cs, font.subrs);
    }

    @Override
    List<Number> matrix() {
        return font.fontMatrix;
    }

    @Override
    String weight() {
        return null;
    }

    @Override
    float italicAngle() {
        return 0;
    }
}
