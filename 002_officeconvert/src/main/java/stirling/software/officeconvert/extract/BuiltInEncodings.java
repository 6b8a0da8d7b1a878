/*
 * Supplies a code-to-text vector for non-embedded fonts with no ToUnicode map, so that text can
 * still be extracted from them. Vectors come from four sources: a resource file of per-font tables
 * loaded once on first use, PDFBox's Symbol encoding, a private-use range for Wingdings and
 * Webdings, and WGL4 glyph order for Identity-mapped CID fonts of a few common families. When a
 * font's /Differences change codes, the Type1 path clears those entries, while the private-use and
 * Symbol paths replace them with the glyph names' text. When no vector applies, of returns null.
 */
package stirling.software.officeconvert.extract;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.fontbox.ttf.WGL4Names;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdmodel.font.PDCIDFontType2;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;
import org.apache.pdfbox.pdmodel.font.encoding.SymbolEncoding;

final class BuiltInEncodings {

    /**
     * Loaded with Class.getResourceAsStream, so the name is resolved relative to this class's
     * package.
     */
    private static final String RESOURCE = "builtin-encodings.txt";

    private static final int CODES = 256;

    /**
     * Lowercase keys that all hold the same Symbol vector; entry 0 is the one used for symbolic
     * TrueType Symbol fonts.
     */
    private static final String[] SYMBOL_NAMES = {
        "standardsyml", "standardsymbolsps", "standardsymbolsl"
    };

    /**
     * Codes 0x20-0xFF map to U+F020-U+F0FF, so 0x41 becomes U+F041.
     */
    private static final char SYMBOL_PLANE = 0xf000;

    /**
     * Entries below this index in the WGL4 vector get no text.
     */
    private static final int SPACE_GID = 3;

    private static final float BOLD_WEIGHT = 600f;

    private static final Set<String> CORE_FONT_FAMILIES =
            Set.of(
                    "Arial",
                    "Arial Narrow",
                    "Times New Roman",
                    "Courier New",
                    "Verdana",
                    "Tahoma",
                    "Georgia");

    private static final String[] CORE_FONT_ORDER = coreFontOrder();

    private static final String[] PRIVATE_USE = privateUse();

    /**
     * Volatile so the double-checked load in fonts() publishes the complete map.
     */
    private static volatile Map<String, String[]> byFont;

    private BuiltInEncodings() {}

    static String[] of(PDFont font) {
        // Only bare named fonts qualify: embedded fonts, fonts without a name and fonts with a
        // ToUnicode map all get null.
        if (font.isEmbedded()
                || font.getName() == null
                || font.getCOSObject().containsKey(COSName.TO_UNICODE)) {
            return null;
        }
        String name = FontNames.stripSubset(font.getName());
        if (font instanceof PDType0Font composite) {
            return inCoreFontOrder(composite, name) ? CORE_FONT_ORDER : null;
        }
        if (!(font instanceof PDType1Font) && !(font instanceof PDTrueTypeFont)) {
            return null;
        }
        // Keeps letters only, so "Wingdings-Regular" becomes "wingdingsregular" and still matches
        // the prefix.
        String letters = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "");
        if (letters.startsWith("wingdings") || letters.startsWith("webdings")) {
            return withDifferences(font, PRIVATE_USE);
        }
        if (font instanceof PDTrueTypeFont) {
            PDFontDescriptor fd = font.getFontDescriptor();
            return "Symbol".equals(FontNames.family(null, name))
                            && fd != null
                            && fd.isSymbolic()
                    ? withDifferences(font, fonts().get(SYMBOL_NAMES[0]))
                    : null;
        }
        COSDictionary dict = font.getCOSObject();
        // Type1 fonts are looked up by their exact lowercased name with any subset tag removed.
        String[] builtin = fonts().get(name.toLowerCase(Locale.ROOT));
        if (builtin == null) {
            return null;
        }
        COSBase encoding = dict.getDictionaryObject(COSName.ENCODING);
        if (encoding == null) {
            return builtin;
        }

        // A named encoding, or a dictionary with a BaseEncoding, replaces the built-in vector, so
        // no vector is returned.
        if (!(encoding instanceof COSDictionary differences)
                || differences.containsKey(COSName.BASE_ENCODING)) {
            return null;
        }
        // Codes remapped by /Differences no longer follow the built-in vector.
        String[] out = builtin.clone();
        if (differences.getDictionaryObject(COSName.DIFFERENCES) instanceof COSArray array) {
            int code = -1;
            for (int i = 0; i < array.size(); i++) {
                COSBase item = array.getObject(i);
                if (item instanceof COSNumber n) {
                    code = n.intValue();
                } else if (item instanceof COSName && code >= 0 && code < CODES) {
                    out[code++] = null;
                }
            }
        }
        return out;
    }

    private static String[] withDifferences(PDFont font, String[] fallback) {
        if (!(font.getCOSObject().getDictionaryObject(COSName.ENCODING)
                instanceof COSDictionary encoding)) {
            return fallback;
        }
        if (!(encoding.getDictionaryObject(COSName.DIFFERENCES) instanceof COSArray array)) {
            return fallback;
        }
        // Unlike the Type1 path, names here are turned into text: [32 /space] sets out[32] to " ".
        // An unknown name keeps the fallback entry but still advances the code.
        String[] out = fallback.clone();
        int code = -1;
        for (int i = 0; i < array.size(); i++) {
            COSBase item = array.getObject(i);
            if (item instanceof COSNumber n) {
                code = n.intValue();
            } else if (item instanceof COSName glyph && code >= 0 && code < CODES) {
                String text = glyphText(glyph.getName());
                if (text != null) {
                    out[code] = text;
                }
                code++;
            }
        }
        return out;
    }

    private static String glyphText(String glyph) {
        // Tries the Adobe Glyph List first, then the ZapfDingbats names.
        String text = GlyphList.getAdobeGlyphList().toUnicode(glyph);
        return text != null ? text : GlyphList.getZapfDingbats().toUnicode(glyph);
    }

    private static boolean inCoreFontOrder(PDType0Font font, String name) {
        // The code is taken as an index into WGL4 order only for TrueType CID fonts with an
        // Identity CMap, an identity or absent CIDToGIDMap, and an Identity or absent ordering.
        if (!(font.getDescendantFont() instanceof PDCIDFontType2 cid)) {
            return false;
        }
        if (font.getCMap() == null
                || font.getCMap().getName() == null
                || !font.getCMap().getName().startsWith("Identity")) {
            return false;
        }

        COSBase map = cid.getCOSObject().getDictionaryObject(COSName.CID_TO_GID_MAP);
        if (map != null && !COSName.IDENTITY.equals(map)) {
            return false;
        }
        String ordering = cid.getCIDSystemInfo() == null ? null : cid.getCIDSystemInfo().getOrdering();
        if (ordering != null && !"Identity".equals(ordering)) {
            return false;
        }
        // The "-Identity-H" suffix is dropped before the family lookup; a bold Arial Narrow is
        // excluded.
        String family = FontNames.family(null, name.replace("-Identity-H", ""));
        return CORE_FONT_FAMILIES.contains(family)
                && (!"Arial Narrow".equals(family) || !bold(cid, name));
    }

    private static boolean bold(PDCIDFontType2 cid, String name) {
        PDFontDescriptor fd = cid.getFontDescriptor();
        // Bold by name, by the force-bold flag, or by a weight of 600 or more.
        return name.toLowerCase(Locale.ROOT).contains("bold")
                || fd != null && (fd.isForceBold() || fd.getFontWeight() >= BOLD_WEIGHT);
    }

    private static String[] coreFontOrder() {
        // Dropping "nonbreakingspace" and "apple" shifts every later name down one index per
        // removal, and "currency" is renamed "Euro" so the glyph list resolves it.
        List<String> names = new ArrayList<>(258);
        for (int gid = 0; gid < 258; gid++) {
            String name = WGL4Names.getGlyphName(gid);
            if (!"nonbreakingspace".equals(name) && !"apple".equals(name)) {
                names.add("currency".equals(name) ? "Euro" : name);
            }
        }
        String[] vector = new String[names.size()];
        for (int gid = SPACE_GID; gid < vector.length; gid++) {
            vector[gid] = GlyphList.getAdobeGlyphList().toUnicode(names.get(gid));
        }
        return vector;
    }

    private static String[] privateUse() {
        String[] vector = new String[CODES];
        for (int code = 0x20; code < CODES; code++) {
            vector[code] = String.valueOf((char) (SYMBOL_PLANE + code));
        }
        return vector;
    }

    private static Map<String, String[]> fonts() {
        Map<String, String[]> map = byFont;
        if (map == null) {
            synchronized (BuiltInEncodings.class) {
                map = byFont;
                if (map == null) {
                    map = load();
                    byFont = map;
                }
            }
        }
        return map;
    }

    private static Map<String, String[]> load() {
        Map<String, String[]> map = new HashMap<>();
        try (InputStream in = BuiltInEncodings.class.getResourceAsStream(RESOURCE)) {
            // A missing resource gives an empty map, returned before the Symbol vectors are added,
            // and that empty map is cached.
            if (in == null) {
                return Map.of();
            }
            BufferedReader reader =
                    new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
            // Line pairs: font names, then the code=codepoint entries they share.
            for (String names = reader.readLine(); names != null; names = reader.readLine()) {
                String codes = reader.readLine();
                // An odd final names line with no codes line after it is ignored.
                if (codes == null) {
                    break;
                }
                String[] vector = parse(codes);
                // Every font named on one line shares the same array instance.
                for (String name : names.split(" ")) {
                    map.put(name, vector);
                }
            }
        } catch (IOException e) {
            // The exception propagates before byFont is set, so the next call tries the load
            // again.
            throw new UncheckedIOException(e);
        }
        String[] symbol = symbol();
        for (String name : SYMBOL_NAMES) {
            map.put(name, symbol);
        }
        return Map.copyOf(map);
    }

    private static String[] symbol() {
        String[] vector = new String[CODES];
        // Codes outside 0-255 are skipped, and names are resolved through the Adobe Glyph List.
        for (var e : SymbolEncoding.INSTANCE.getCodeToNameMap().entrySet()) {
            if (e.getKey() >= 0 && e.getKey() < CODES) {
                vector[e.getKey()] = GlyphList.getAdobeGlyphList().toUnicode(e.getValue());
            }
        }
        return vector;
    }

    /**
     * Each entry is a hex code, "=", and dot-separated hex code points: "20=20" maps code 0x20 to
     * a space, and "c0=41.300" maps code 0xC0 to two code points.
     */
    private static String[] parse(String line) {
        String[] vector = new String[CODES];
        for (String entry : line.split(" ")) {
            int eq = entry.indexOf('=');
            StringBuilder text = new StringBuilder();
            for (String cp : entry.substring(eq + 1).split("\\.")) {
                text.appendCodePoint(Integer.parseInt(cp, 16));
            }
            vector[Integer.parseInt(entry.substring(0, eq), 16)] = text.toString();
        }
        return vector;
    }
}
