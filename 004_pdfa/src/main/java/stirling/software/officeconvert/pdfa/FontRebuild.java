/*
 * Rebuilds a font dictionary in place around a TrueType program: either the font's own program
 * converted by WebFonts.toTrueType, or the program of a GlyphSource. First each used code is
 * looked up through a Glyphs function, and codes with no glyph are counted. A simple font's
 * dictionary is then cleared and refilled from a PDTrueTypeFont loaded around the program. A
 * composite font keeps its Type0 dictionary and CMap and gets a new CIDFontType2 descendant with
 * its own CIDToGIDMap, widths and descriptor. The old ToUnicode entry is saved first and put back
 * last.
 */
package stirling.software.officeconvert.pdfa;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDCIDFont;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDSimpleFont;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.encoding.DictionaryEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.Encoding;
import org.apache.pdfbox.pdmodel.font.encoding.MacRomanEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding;

/**
 * Rebuilds a font in place - the same dictionary, so every resource that names it follows - around
 * an embedded TrueType program, keeping the codes the content uses.
 */
final class FontRebuild {

    /** Where the program comes from: the font's own, or the library through a glyph source. */
    enum Mode { OWN, LIBRARY }

    /** The report note of a rebuild and how many used codes found no glyph. */
    record Rebuilt(String note, int missing) {}

    /** The glyph id of a code, given its glyph name and its text; 0 for none. */
    private interface Glyphs {
        /**
         * Returns 0 when the code has no glyph; the missing count and the composite GID map both
         * rely on that.
         */
        int glyph(int code, String name, String unicode) throws IOException;
    }

    private FontRebuild() {}

    /** A font name without its subset tag; empty for none. */
    static String cleanName(String name) {
        // For example, "ABCDEF+Arial" gives "Arial", while "Abcdef+Arial" and "ABCDEF+" stay as
        // they are: the tag must be six capitals, and at least one character must follow the plus.
        if (name == null) {
            return "";
        }
        if (name.length() > 7 && name.charAt(6) == '+'
                && name.substring(0, 6).chars().allMatch(c -> c >= 'A' && c <= 'Z')) {
            return name.substring(7);
        }
        return name;
    }

    /** Replaces a font by one drawn from the library program of {@code source}. */
    static Rebuilt substitute(PDDocument doc, PDFont font, Set<Integer> codes, GlyphSource source,
            PdfALevel level, int bytesPerCode, boolean hinting) throws IOException {
        // Always asks for library mode, but rebuild still falls back to the font's own program
        // when the source is null.
        return rebuild(doc, font, codes, Mode.LIBRARY, source, level, bytesPerCode);
    }

    static Rebuilt rebuild(PDDocument doc, PDFont font, Set<Integer> codes, Mode mode,
            GlyphSource source, PdfALevel level, int bytesPerCode) throws IOException {
        TrueTypeFont ttf;
        Glyphs glyphs;
        String description;
        // A null source turns library mode into own mode, so the source is never dereferenced when
        // absent.
        if (mode == Mode.OWN || source == null) {
            // The font's own program, converted to TrueType; its glyphs are found through its Unicode cmap.
            ttf = new TTFParser().parse(new RandomAccessReadBuffer(WebFonts.toTrueType(font)));
            // The non-strict lookup may give no cmap, and the lambda then relies on glyph names
            // alone.
            CmapLookup cmap = ttf.getUnicodeCmapLookup(false);
            // A copy that is never reassigned, so the lambda can capture it; ttf itself is
            // assigned in both branches.
            TrueTypeFont own = ttf;
            glyphs = (code, name, unicode) -> {
                // The cmap is used only when the text is exactly one code point. For example, "A"
                // can find a glyph such as 36, while a two-code-point text such as "fi" gets 0 and
                // falls through to the glyph name. Math.max keeps a negative nameToGID result at
                // 0.
                int gid = unicode != null && unicode.codePointCount(0, unicode.length()) == 1 && cmap != null
                        ? cmap.getGlyphId(unicode.codePointAt(0)) : 0;
                return gid > 0 || name == null ? gid : Math.max(0, own.nameToGID(name));
            };
            description = "its own program rebuilt as TrueType";
        } else {
            ttf = source.font();
            glyphs = source::glyph;
            description = source.description();
        }
        int missing = 0;
        for (int code : codes) {
            // Simple fonts are read with one byte per code; only composite fonts use the width
            // measured by the caller.
            String unicode = UnicodeGuess.of(font, code, font instanceof PDType0Font ? bytesPerCode : 1);
            // Only a simple font with an encoding supplies a glyph name; composite fonts get null
            // and are matched by text alone.
            String name = font instanceof PDSimpleFont simple && simple.getEncoding() != null
                    ? simple.getEncoding().getName(code)
                    : null;
            // A space without a glyph is not counted as missing. Since codes is a set, each code
            // counts at most once.
            if (glyphs.glyph(code, name, unicode) == 0 && !" ".equals(unicode)) {
                missing++;
            }
        }
        // Taken before the dictionary is cleared, because the clear would drop BaseFont.
        String oldName = cleanName(font.getName());
        COSDictionary target = font.getCOSObject();
        // getItem keeps the raw entry, so an indirect ToUnicode goes back as the same reference.
        COSBase toUnicode = target.getItem(COSName.TO_UNICODE);
        if (font instanceof PDType0Font type0) {
            composite(doc, type0, codes, ttf, glyphs, bytesPerCode);
        } else {
            PDTrueTypeFont built = PDTrueTypeFont.load(doc, ttf, encoding(font, codes));
            // The old dictionary is cleared before the copy, so entries the new font does not set,
            // such as a FontFile3 or old Widths, do not survive. Filling the same object means
            // every resource that names it now sees the TrueType font.
            target.clear();
            target.addAll(built.getCOSObject());
        }
        // The composite path never clears the dictionary, so there this only sets the same value
        // again.
        if (toUnicode != null) {
            target.setItem(COSName.TO_UNICODE, toUnicode);
        }
        // For example: "Arial was replaced by its own program rebuilt as TrueType (3 characters
        // have no glyph)".
        String note = oldName + " was replaced by " + description
                + (missing > 0 ? " (" + missing + " characters have no glyph)" : "");
        return new Rebuilt(note, missing);
    }

    // WinAnsi or MacRoman as they are; any other encoding as WinAnsi with the differences the used codes need.
    private static Encoding encoding(PDFont font, Set<Integer> codes) {
        Encoding enc = font instanceof PDSimpleFont simple ? simple.getEncoding() : null;
        // A font with no simple encoding, such as a composite one, falls back to WinAnsi.
        if (enc instanceof WinAnsiEncoding || enc instanceof MacRomanEncoding || enc == null) {
            return enc == null ? WinAnsiEncoding.INSTANCE : enc;
        }
        COSArray differences = new COSArray();
        // -2 never equals a code, so the first kept code always starts a new run with its number.
        int next = -2;
        // Sorted, so consecutive codes become one run. Example: 65 named Alpha, 66 named Beta and
        // 70 named gamma give [65 /Alpha /Beta 70 /gamma].
        for (int code : new java.util.TreeSet<>(codes)) {
            String name = enc.getName(code);
            // A code whose name is missing or .notdef, or already matches WinAnsi, adds nothing.
            // It also breaks the run, so the next kept code writes its own number again.
            if (name == null || ".notdef".equals(name) || name.equals(WinAnsiEncoding.INSTANCE.getName(code))) {
                continue;
            }
            if (code != next) {
                differences.add(COSInteger.get(code));
            }
            differences.add(COSName.getPDFName(name));
            next = code + 1;
        }
        return new DictionaryEncoding(COSName.WIN_ANSI_ENCODING, differences);
    }

    // Keeps the composite font's CMap and puts under it a CIDFontType2 whose CIDToGIDMap sends each used CID to
    // the library glyph of the code's text.
    private static void composite(PDDocument doc, PDType0Font font, Set<Integer> codes, TrueTypeFont ttf,
            Glyphs glyphs, int bytesPerCode) throws IOException {
        // Converts font units to the 1000-unit glyph space. For example, 2048 units per em gives
        // about 0.488, so an advance of 1229 becomes a width of 600.
        float scale = 1000f / ttf.getUnitsPerEm();
        // Sorted by CID, so lastKey is the largest CID and the W entries come out in ascending
        // order.
        java.util.TreeMap<Integer, Integer> cidToGid = new java.util.TreeMap<>();
        for (int code : codes) {
            int cid = font.codeToCID(code);
            String unicode = UnicodeGuess.of(font, code, bytesPerCode);
            // When two codes share a CID, the later code's glyph overwrites the earlier one.
            cidToGid.put(cid, glyphs.glyph(code, null, unicode));
        }
        PDCIDFont old = font.getDescendantFont();
        COSDictionary cid = new COSDictionary();
        cid.setItem(COSName.TYPE, COSName.FONT);
        cid.setItem(COSName.SUBTYPE, COSName.CID_FONT_TYPE2);
        String psName = ttf.getName() == null ? "Font" : ttf.getName().replace(" ", "");
        cid.setName(COSName.BASE_FONT, psName);
        COSDictionary info = new COSDictionary();
        // The old descendant's CIDSystemInfo is kept so it stays paired with the kept CMap;
        // without one, Adobe-Identity-0 is used.
        if (old != null && old.getCOSObject().getDictionaryObject(COSName.CIDSYSTEMINFO) instanceof COSDictionary d) {
            info = d;
        } else {
            info.setString(COSName.REGISTRY, "Adobe");
            info.setString(COSName.ORDERING, "Identity");
            info.setInt(COSName.SUPPLEMENT, 0);
        }
        cid.setItem(COSName.CIDSYSTEMINFO, info);
        int max = cidToGid.isEmpty() ? 0 : cidToGid.lastKey();
        // Two bytes per CID from 0 to the largest. CIDs that are not used stay zero, which is GID
        // 0. An empty code set still gives a two-byte map for CID 0.
        byte[] map = new byte[(max + 1) * 2];
        COSArray w = new COSArray();
        for (var e : cidToGid.entrySet()) {
            // Big-endian: for example, CID 5 with GID 0x0123 puts 0x01 at byte 10 and 0x23 at byte
            // 11.
            map[e.getKey() * 2] = (byte) (e.getValue() >> 8);
            // Unboxing to int before the byte cast keeps only the low eight bits of the GID.
            map[e.getKey() * 2 + 1] = (byte) (int) e.getValue();
            COSArray one = new COSArray();
            // Each CID gets its own "cid [width]" pair, with the advance scaled and rounded; CIDs
            // not listed take the DW of 1000.
            one.add(COSInteger.get(Math.round(ttf.getAdvanceWidth(e.getValue()) * scale)));
            w.add(COSInteger.get(e.getKey()));
            w.add(one);
        }
        COSStream gidMap = doc.getDocument().createCOSStream();
        try (OutputStream out = gidMap.createOutputStream(COSName.FLATE_DECODE)) {
            out.write(map);
        }
        cid.setItem(COSName.CID_TO_GID_MAP, gidMap);
        cid.setItem(COSName.W, w);
        cid.setInt(COSName.DW, 1000);
        cid.setItem(COSName.FONT_DESC, descriptor(doc, ttf, psName, scale));
        COSArray descendants = new COSArray();
        descendants.add(cid);
        // The Type0 BaseFont is renamed to match the new descendant; its Encoding, the CMap, is
        // not touched.
        font.getCOSObject().setName(COSName.BASE_FONT, psName);
        font.getCOSObject().setItem(COSName.DESCENDANT_FONTS, descendants);
    }

    /**
     * Builds a descriptor from the TrueType header tables and embeds the whole original program as
     * its FontFile2.
     */
    private static COSDictionary descriptor(PDDocument doc, TrueTypeFont ttf, String psName, float scale)
            throws IOException {
        COSDictionary fdDict = new COSDictionary();
        fdDict.setItem(COSName.TYPE, COSName.FONT_DESC);
        PDFontDescriptor fd = new PDFontDescriptor(fdDict);
        fd.setFontName(psName);
        fd.setSymbolic(true);
        var head = ttf.getHeader();
        // The rectangle is built as x, y, width and height from the head box, all scaled like the
        // widths.
        fd.setFontBoundingBox(new PDRectangle(head.getXMin() * scale, head.getYMin() * scale,
                (head.getXMax() - head.getXMin()) * scale, (head.getYMax() - head.getYMin()) * scale));
        var hhea = ttf.getHorizontalHeader();
        fd.setAscent(hhea.getAscender() * scale);
        fd.setDescent(hhea.getDescender() * scale);
        var post = ttf.getPostScript();
        // The italic angle is in degrees, so it is not scaled.
        fd.setItalicAngle(post == null ? 0 : post.getItalicAngle());
        var os2 = ttf.getOS2Windows();
        // Falls back to the ascender when there is no OS/2 table or its cap height is 0.
        fd.setCapHeight(os2 != null && os2.getCapHeight() > 0 ? os2.getCapHeight() * scale : hhea.getAscender() * scale);
        // An estimate from the weight class. For example, 400 gives 50 + 6.15² ≈ 87.9, and 700
        // gives about 166; with no OS/2 table it is 80.
        fd.setStemV(os2 != null ? 50 + (os2.getWeightClass() / 65f) * (os2.getWeightClass() / 65f) : 80);
        COSStream file = doc.getDocument().createCOSStream();
        try (InputStream in = ttf.getOriginalData(); OutputStream out = file.createOutputStream(COSName.FLATE_DECODE)) {
            byte[] bytes = in.readAllBytes();
            out.write(bytes);
            // Length1 records the unencoded length of the program, which is what a FontFile2 needs
            // beside its Flate data.
            file.setInt(COSName.LENGTH1, bytes.length);
        }
        fd.getCOSObject().setItem(COSName.FONT_FILE2, file);
        return fd.getCOSObject();
    }
}
