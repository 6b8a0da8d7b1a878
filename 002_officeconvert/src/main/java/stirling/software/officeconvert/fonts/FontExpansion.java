/*
 * Runs every glyph of a Type 1 or CFF font through CharStringExpansion, adding up tokens as it
 * goes and throwing IOException once the total passes MAX_FONT_TOKENS. The per-glyph results then
 * go to CharStringExpansion.check, together with a mapping from standard-encoding accent codes to
 * glyph indices, so accented composites also count their parts. An interrupted job is stopped
 * before each glyph. Type 1 glyphs are indexed by their position in the name list, CFF glyphs by
 * their GID.
 */
package stirling.software.officeconvert.fonts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.IntUnaryOperator;

import org.apache.fontbox.cff.CFFCIDFont;
import org.apache.fontbox.cff.CFFFont;
import org.apache.fontbox.cff.CFFType1Font;
import org.apache.fontbox.encoding.StandardEncoding;
import org.apache.fontbox.type1.Type1Font;

import stirling.software.officeconvert.extract.PdfFiles;

/** Checks a font's charstrings against the limits of {@link CharStringExpansion}. */
public final class FontExpansion {

    private static final String NOTDEF = ".notdef";

    private FontExpansion() {}

    /** Checks a Type 1 font, with {@code .notdef} first and the other glyphs in name order. */
    public static void checkType1(Type1Font font) throws IOException {
        Map<String, byte[]> dict = font.getCharStringsDict();
        List<String> glyphs = new ArrayList<>();
        // Putting .notdef first gives it index 0 whenever the font has it.
        if (dict.containsKey(NOTDEF)) {
            glyphs.add(NOTDEF);
        }
        // Sorting the names keeps glyph indices independent of the map's iteration order.
        for (String name : new TreeSet<>(dict.keySet())) {
            if (!NOTDEF.equals(name)) {
                glyphs.add(name);
            }
        }
        checkType1(font, dict, glyphs);
    }

    static void checkType1(Type1Font font, Map<String, byte[]> dict, List<String> glyphs)
            throws IOException {
        Map<String, Integer> index = new HashMap<>();
        CharStringExpansion.Result[] results = new CharStringExpansion.Result[glyphs.size()];
        // This running total stops a huge font early, before check sums the results again with
        // accent components added.
        long tokens = 0;
        for (int gid = 0; gid < glyphs.size(); gid++) {
            PdfFiles.stopIfInterrupted();
            byte[] cs = dict.get(glyphs.get(gid));
            // a missing charstring counts as a bare endchar
            results[gid] =
                    CharStringExpansion.type1(cs == null ? new byte[] {14} : cs, font.getSubrsArray());
            tokens += results[gid].tokens();
            if (tokens > CharStringExpansion.MAX_FONT_TOKENS) {
                throw new IOException(
                        "The font's charstrings expand beyond "
                                + CharStringExpansion.MAX_FONT_TOKENS
                                + " tokens");
            }
            index.put(glyphs.get(gid), gid);
        }
        // A code whose standard-encoding name is not a glyph resolves to .notdef, or to -1 without
        // one, which check skips because it is out of range.
        int notdef = index.getOrDefault(NOTDEF, -1);
        CharStringExpansion.check(
                results,
                code -> index.getOrDefault(StandardEncoding.INSTANCE.getName(code), notdef));
    }

    public static void checkCff(CFFFont font) throws IOException {
        List<byte[]> global = font.getGlobalSubrIndex();
        // A missing global subroutine index becomes an empty array, so type2 skips every
        // callgsubr.
        byte[][] globalSubrs = global == null ? new byte[0][] : global.toArray(new byte[0][]);
        List<byte[]> charStrings = font.getCharStringBytes();
        CharStringExpansion.Result[] results = new CharStringExpansion.Result[charStrings.size()];
        long tokens = 0;
        for (int gid = 0; gid < results.length; gid++) {
            PdfFiles.stopIfInterrupted();
            results[gid] =
                    CharStringExpansion.type2(
                            charStrings.get(gid), globalSubrs, localSubrs(font, gid));
            tokens += results[gid].tokens();
            if (tokens > CharStringExpansion.MAX_FONT_TOKENS) {
                throw new IOException(
                        "The font's charstrings expand beyond "
                                + CharStringExpansion.MAX_FONT_TOKENS
                                + " tokens");
            }
        }
        CharStringExpansion.check(results, components(font));
    }

    /**
     * Maps a standard-encoding code of an accent component to its glyph; fonts without names map
     * every code to glyph 0.
     */
    private static IntUnaryOperator components(CFFFont font) {
        if (!(font instanceof CFFType1Font)) {
            // Only CFFType1Font has a name-based charset here, so other fonts send every component
            // to glyph 0.
            return code -> 0;
        }
        return code -> {
            String name = StandardEncoding.INSTANCE.getName(code);
            int sid = name == null ? -1 : font.getCharset().getSID(name);
            // Unknown names and negative GIDs fall back to glyph 0.
            return sid < 0 ? 0 : Math.max(0, font.getCharset().getGIDForSID(sid));
        };
    }

    /** The local subroutines of the private dictionary that applies to {@code gid}, if any. */
    private static byte[][] localSubrs(CFFFont font, int gid) {
        Map<String, Object> priv = null;
        if (font instanceof CFFCIDFont cid) {
            List<Map<String, Object>> dicts = cid.getPrivDicts();
            // Without an FDSelect every glyph uses the first private dictionary, and an
            // out-of-range index gives no local subroutines.
            int fd = cid.getFdSelect() == null ? 0 : cid.getFdSelect().getFDIndex(gid);
            priv = fd >= 0 && fd < dicts.size() ? dicts.get(fd) : null;
        } else if (font instanceof CFFType1Font t1) {
            priv = t1.getPrivateDict();
        }
        // Only a byte[][] Subrs value is used; anything else yields null, which type2 treats as no
        // local subroutines.
        return priv != null && priv.get("Subrs") instanceof byte[][] local ? local : null;
    }
}
