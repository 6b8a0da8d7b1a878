package stirling.software.officeconvert.pdfa;

import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.fontbox.ttf.CmapSubtable;
import org.apache.fontbox.ttf.CmapTable;
import org.apache.fontbox.ttf.HorizontalHeaderTable;
import org.apache.fontbox.ttf.HorizontalMetricsTable;
import org.apache.fontbox.ttf.OTFParser;
import org.apache.fontbox.ttf.PostScriptTable;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TTFTable;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDSimpleFont;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.font.encoding.Encoding;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;

import stirling.software.officeconvert.extract.PdfFiles;

/**
 * Converts embedded Type 1, CFF, and TrueType fonts to an embeddable TrueType program. PostScript
 * outlines are redrawn at 1000 units per em.
 */
public final class WebFonts {

    /** Normalized glyph space: 1000 units per em. */
    static final int UNITS_PER_EM = 1000;

    private static final int MAX_CODE = 0xFFFF;

    static final int MAX_PROGRAM_BYTES = 64 * 1024 * 1024;

    static final long MIN_GLYPH_BYTES = 16L * 1024 * 1024;

    /** Format of the embedded program a descriptor points at. */
    public enum FontKind {
        TYPE1,
        CFF,
        TRUETYPE
    }

    private WebFonts() {}

    /**
     * Converts a raw font program of the given kind to a TrueType program, with {@code
     * unicodeByGlyph} giving the Unicode of its glyphs.
     */
    public static byte[] toTrueType(
            byte[] fontProgram, FontKind kind, Map<Integer, Integer> unicodeByGlyph)
            throws IOException {
        PdfFiles.stopIfInterrupted();
        if (fontProgram != null && fontProgram.length > MAX_PROGRAM_BYTES) {
            throw new Decoded.TooLarge("The font program", MAX_PROGRAM_BYTES);
        }
        try {
            if (kind == FontKind.TRUETYPE) {
                return fromSfnt(fontProgram, null, unicodeByGlyph);
            }
            FontProgram program = FontProgram.read(fontProgram, kind, -1, -1);
            return convert(program, unicodeByGlyph);
        } catch (RuntimeException e) {
            // Malformed programs can fail with any RuntimeException; report them all as the
            // call's one possible failure instead of leaking one.
            PdfFiles.stopIfInterrupted();
            throw new IOException("The font cannot be converted: " + e, e);
        }
    }

    /**
     * Opens a TrueType program around the repair ladder ({@code SfntRepair}). With a font dict the
     * glyph map comes from the dict and PDFBox's encoding-aware {@code codeToGID}; raw fonts keep
     * the given map.
     */
    private static byte[] fromSfnt(
            byte[] data, PDFont font, Map<Integer, Integer> unicodeByGlyph) throws IOException {
        if (data == null || data.length < 12) {
            throw new IOException("The font program is empty");
        }
        SfntRepair.checkBudget(data);
        Parsed parsed = open(data);
        TrueTypeFont ttf = parsed.font();
        boolean repaired = parsed.repaired();
        try (ttf) {
            TTFTable cff = ttf.getTableMap().get("CFF ");
            TTFTable cff2 = ttf.getTableMap().get("CFF2");
            if (ttf.getTableMap().get("glyf") == null && cff == null && cff2 != null) {
                FontProgram program =
                        new Cff2Program(
                                new Cff2(ttf.getTableBytes(cff2)), ttf, ownUnicode(ttf, ttf.getNumberOfGlyphs()));
                // A CFF2-only OpenType program is converted from its outlines.
                program.fsType = fsType(ttf);
                Map<Integer, Integer> resolved =
                        font == null
                                ? unicodeByGlyph
                                : unicodeByGlyph(
                                        font,
                                        program.count(),
                                        glyphs(
                                                font,
                                                cid -> cid,
                                                code ->
                                                        font instanceof PDTrueTypeFont tt && !tt.isDamaged()
                                                                ? tt.codeToGID(code)
                                                                : nameToGid(ttf, name(font, code))));
                return convert(program, resolved);
            }
            if (ttf.getTableMap().get("glyf") == null && cff != null) {
                FontProgram program = FontProgram.read(ttf.getTableBytes(cff), FontKind.CFF, -1, -1);
                program.fsType = fsType(ttf);
                Map<Integer, Integer> resolved =
                        font == null
                                ? unicodeByGlyph
                                // With a font dict, codes reach glyphs through the CFF's own
                                // CIDs and glyph names.
                                : unicodeByGlyph(
                                        font,
                                        program.count(),
                                        glyphs(
                                                font,
                                                program::gidForCid,
                                                code ->
                                                        font instanceof PDTrueTypeFont tt && !tt.isDamaged()
                                                                ? tt.codeToGID(code)
                                                                : program.gid(name(font, code))));
                return convert(program, resolved);
            }
            // With a font dict, the Unicode of each glyph comes from the dict's codes.
            Map<Integer, Integer> mapping = unicodeByGlyph;
            // PDFBox's codeToGID reads the original program, so a repaired one is looked up
            // through its own cmap instead.
            boolean pdfBoxReads = font instanceof PDTrueTypeFont && !font.isDamaged() && !repaired;
            if (font != null) {
                CodeToGlyph cidToGid =
                        font instanceof PDType0Font t0 ? cidToGidMap(t0) : cid -> cid;
                mapping =
                        unicodeByGlyph(
                                font,
                                ttf.getNumberOfGlyphs(),
                                glyphs(
                                        font,
                                        cidToGid,
                                        code ->
                                                pdfBoxReads
                                                        ? ((PDTrueTypeFont) font).codeToGID(code)
                                                        : simpleGid(ttf, font, code)));
            }
            String name = ttf.getName() != null ? ttf.getName() : font != null ? font.getName() : null;
            return convertTrueType(ttf, parsed.bytes(), name, mapping);
        } catch (RuntimeException e) {
            // A damaged cmap or table can fail with any RuntimeException; report them all as the
            // call's one possible failure instead of leaking one.
            throw new IOException(
                    "The TrueType program cannot be converted: " + e.getMessage(), e);
        }
    }

    /** The parsed font, whether it needed a repair, and the bytes that parsed. */
    private record Parsed(TrueTypeFont font, boolean repaired, byte[] bytes) {}

    /** Looks up the glyph index for a code. */
    interface CodeToGlyph {
        int gid(int code) throws IOException;
    }

    /** Parses, or climbs the repair ladder, cheapest fix first. */
    private static Parsed open(byte[] data) throws IOException {
        Exception direct;
        try {
            TrueTypeFont font = parseSfnt(data);
            // Force the tables the conversion reads; a header that parses but is unusable fails
            // here.
            try {
                font.getCmap();
                font.getHorizontalMetrics();
            } catch (IOException | RuntimeException e) {
                font.close();
                throw e;
            }
            if (font.getNumberOfGlyphs() <= 0) {
                font.close();
                throw new IOException("The TrueType program has no glyphs");
            }
            return new Parsed(font, false, data);
        } catch (IOException | RuntimeException e) {
            direct = e;
        }
        // Keep, then drop the cmap; then keep only the core tables, first with the cmap and
        // finally without it.
        Set<String> withCmap = new HashSet<>(SfntRepair.CORE);
        withCmap.add("cmap");
        for (Repair attempt :
                List.of(
                        new Repair(false, null),
                        new Repair(true, null),
                        new Repair(false, withCmap),
                        new Repair(true, SfntRepair.CORE))) {
            byte[] fixed = SfntRepair.repair(data, attempt.dropCmap(), attempt.keep());
            if (fixed == null) {
                continue;
            }
            try {
                TrueTypeFont font = parseSfnt(fixed);
                font.getCmap();
                font.getHorizontalMetrics();
                return new Parsed(font, true, fixed);
            } catch (IOException | RuntimeException ignored) {
                PdfFiles.stopIfInterrupted();
            }
        }
        throw new IOException("The TrueType program cannot be read: " + direct.getMessage(), direct);
    }

    /** One repair attempt: whether to drop the cmap, and the tables to keep. */
    private record Repair(boolean dropCmap, Set<String> keep) {}

    private static TrueTypeFont parseSfnt(byte[] data) throws IOException {
        boolean otto =
                data[0] == 'O' && data[1] == 'T' && data[2] == 'T' && data[3] == 'O';
        TTFParser parser = otto ? new OTFParser(true) : new TTFParser(true);
        return parser.parse(new RandomAccessReadBuffer(data));
    }

    /**
     * A simple font code's glyph through the cmap: the encoding's glyph name through the (3,1)
     * subtable, then the code in the (3,0) subtable (also paged at F000), then the (1,0) subtable,
     * and last the glyph name in the program.
     */
    private static int simpleGid(TrueTypeFont ttf, PDFont font, int code) throws IOException {
        CmapTable table = ttf.getCmap();
        CmapSubtable symbol = table == null ? null : table.getSubtable(3, 0);
        CmapSubtable unicode = table == null ? null : table.getSubtable(3, 1);
        CmapSubtable mac = table == null ? null : table.getSubtable(1, 0);
        String name = name(font, code);
        if (unicode != null && name != null) {
            String u = GlyphList.getAdobeGlyphList().toUnicode(name);
            int gid = u == null || u.isEmpty() ? 0 : unicode.getGlyphId(u.codePointAt(0));
            if (gid > 0) {
                return gid;
            }
        }
        if (symbol != null) {
            int gid = symbol.getGlyphId(code);
            if (gid == 0) {
                gid = symbol.getGlyphId(0xF000 + code);
            }
            if (gid > 0) {
                return gid;
            }
        }
        if (mac != null && mac.getGlyphId(code) > 0) {
            return mac.getGlyphId(code);
        }
        return nameToGid(ttf, name);
    }

    /** A glyph lookup by name; no name or `.notdef` gives 0. */
    private static int nameToGid(TrueTypeFont ttf, String name) throws IOException {
        return name == null || ".notdef".equals(name) ? 0 : ttf.nameToGID(name);
    }

    /** Identifies a program by its magic bytes alone, whatever the descriptor claims. */
    static FontKind sniff(byte[] data) {
        if (data == null || data.length < 4) {
            return null;
        }
        int tag = ByteBuffer.wrap(data).getInt(0);
        if (tag == 0x00010000 || tag == 0x74727565 /* true */ || tag == 0x4F54544F /* OTTO */) {
            return FontKind.TRUETYPE;
        }
        if ((data[0] & 0xFF) == 0x80 && data[1] == 0x01 || data[0] == '%' && data[1] == '!') {
            return FontKind.TYPE1;
        }
        // "1.0" CFF header, sane sizes.
        int header = data[2] & 0xFF;
        int offSize = data[3] & 0xFF;
        if (data[0] == 1 && data[1] == 0 && header >= 4 && header < data.length
                && offSize >= 1 && offSize <= 4) {
            return FontKind.CFF;
        }
        return null;
    }

    /** The /Encoding glyph name for a simple-font code, if any. */
    private static String name(PDFont font, int code) {
        if (!(font instanceof PDSimpleFont s)) {
            return null;
        }
        Encoding enc = s.getEncoding();
        return enc == null ? null : enc.getName(code);
    }

    /** Repairs the code→glyph mapping and rebuilds through the writer shared with Type 1. */
    private static byte[] convertTrueType(
            TrueTypeFont ttf, byte[] bytes, String name, Map<Integer, Integer> unicodeByGlyph)
            throws IOException {
        int count = ttf.getNumberOfGlyphs();
        if (count < 1) {
            throw new IOException("The TrueType program has no glyphs");
        }
        // Copy each embedded glyph rather than redrawing its outline.
        TrueTypeWriter writer = new TrueTypeWriter(ttf, bytes);
        HorizontalMetricsTable hmtx = ttf.getHorizontalMetrics();
        long budget = glyphBudget(ttf.getTableMap().get("glyf").getLength());
        for (int gid = 1; gid < count; gid++) {
            PdfFiles.stopIfInterrupted();
            writer.addCopy(gid, hmtx == null ? 0 : hmtx.getAdvanceWidth(gid));
            checkGlyphBytes(writer, budget);
        }
        // Keep the glyphs that composites reference.
        writer.keepComponentIds();
        PostScriptTable post = ttf.getPostScript();
        var cmap =
                cmap(
                        count,
                        gid -> post == null ? null : post.getName(gid),
                        unicodeByGlyph,
                        ownUnicode(ttf, count));
        Map<String, byte[]> tables = new HashMap<>();
        // A missing or truncated OS/2 is rebuilt from the measured metrics.
        TTFTable os2 = ttf.getTableMap().get("OS/2");
        if (os2 == null || !saneOs2(ttf.getTableBytes(os2))) {
            int upem = writer.unitsPerEm();
            TrueTypeWriter.Metrics metrics = writer.metrics();
            HorizontalHeaderTable hhea = ttf.getHorizontalHeader();
            int ascent =
                    hhea != null && hhea.getAscender() > 0
                            ? (int) hhea.getAscender()
                            : Math.max(metrics.yMax(), upem * 4 / 5);
            int descent =
                    hhea != null && hhea.getDescender() < 0
                            ? (int) hhea.getDescender()
                            : Math.min(metrics.yMin(), -upem / 5);
            int style = ttf.getHeader() == null ? 0 : ttf.getHeader().getMacStyle() & 0b11;
            tables.put(
                    "OS/2",
                    SfntTables.os2(
                            metrics, ascent, descent, cmap, style, upem, fsType(ttf)));
        }
        return writer.build(FontRebuild.cleanName(name), SfntTables.cmapTable(cmap), tables);
    }

    /**
     * The embedding flags field (OS/2 `usFSType`, at offset 8), or 0 when the table is absent or
     * short.
     */
    private static int fsType(TrueTypeFont ttf) throws IOException {
        TTFTable os2 = ttf.getTableMap().get("OS/2");
        if (os2 == null || os2.getLength() < 10) {
            return 0;
        }
        byte[] table = ttf.getTableBytes(os2);
        return table.length < 10 ? 0 : ByteBuffer.wrap(table).getShort(8) & 0xFFFF;
    }

    /**
     * Whether the source OS/2 is as long as its `version` requires: 78 bytes at v0, 86 at v1, 96
     * at v2–v4, 100 at v5. A truncated table must be rebuilt, not parsed for its vertical metrics.
     */
    private static boolean saneOs2(byte[] t) {
        if (t.length < 78) {
            return false;
        }
        int version = ByteBuffer.wrap(t).getShort(0) & 0xFFFF;
        int needed =
                version == 0
                        ? 78
                        : version == 1
                                ? 86
                                : version <= 4 ? 96 : version == 5 ? 100 : Integer.MAX_VALUE;
        return t.length >= needed;
    }

    /**
     * The glyph each code point maps to through the program's own Unicode cmap subtables; the
     * first mapping found wins.
     */
    private static Map<Integer, Integer> ownUnicode(TrueTypeFont ttf, int count) throws IOException {
        Map<Integer, Integer> out = new HashMap<>();
        CmapTable table = ttf.getCmap();
        if (table == null) {
            return out;
        }
        for (CmapSubtable subtable : table.getCmaps()) {
            boolean unicode =
                    subtable.getPlatformId() == CmapTable.PLATFORM_UNICODE
                            || subtable.getPlatformId() == CmapTable.PLATFORM_WINDOWS
                                    && (subtable.getPlatformEncodingId()
                                                    == CmapTable.ENCODING_WIN_UNICODE_BMP
                                            // (3,10) holds the full Unicode range.
                                            || subtable.getPlatformEncodingId()
                                                    == CmapTable.ENCODING_WIN_UNICODE_FULL);
            if (!unicode) {
                continue;
            }
            for (int gid = 1; gid < count; gid++) {
                List<Integer> codes = subtable.getCharCodes(gid);
                if (codes == null) {
                    continue;
                }
                for (int codePoint : codes) {
                    out.putIfAbsent(codePoint, gid);
                }
            }
        }
        return out;
    }

    /**
     * Converts an embedded font to an embeddable TrueType program that draws the glyphs the
     * font's encoding selects.
     */
    public static byte[] toTrueType(PDFont font) throws IOException {
        return toTrueType(font, null);
    }

    /**
     * As {@link #toTrueType(PDFont)}, but for Type 3 glyphs given the page {@code resources} their
     * content streams may reference.
     */
    public static byte[] toTrueType(PDFont font, PDResources resources) throws IOException {
        PdfFiles.stopIfInterrupted();
        try {
            return fromFont(font, resources);
        } catch (RuntimeException e) {
            // A font fails with IOException, never by accident of which library read it.
            PdfFiles.stopIfInterrupted();
            throw new IOException("The font cannot be converted: " + e, e);
        }
    }

    private static byte[] fromFont(PDFont font, PDResources resources) throws IOException {
        if (font instanceof PDType3Font t3) {
            return Type3TrueType.convert(t3, resources);
        }
        PDFontDescriptor fd = font.getFontDescriptor();
        if (fd == null) {
            throw new IOException("The font has no descriptor");
        }
        final org.apache.pdfbox.pdmodel.common.PDStream stream;
        final FontKind declared;
        if (fd.getFontFile2() != null) {
            stream = fd.getFontFile2();
            declared = FontKind.TRUETYPE;
        } else if (fd.getFontFile3() != null) {
            stream = fd.getFontFile3();
            String subtype =
                    stream.getCOSObject().getNameAsString(org.apache.pdfbox.cos.COSName.SUBTYPE);
            declared =
                    "OpenType".equals(subtype)
                            ? FontKind.TRUETYPE
                            : subtype == null
                                            || "Type1C".equals(subtype)
                                            || "CIDFontType0C".equals(subtype)
                                    ? FontKind.CFF
                                    : null;
        } else if (fd.getFontFile() != null) {
            stream = fd.getFontFile();
            declared = FontKind.TYPE1;
        } else {
            throw new IOException("The font has no embedded font program");
        }
        byte[] data = bytes(stream);
        // Trust the bytes over the descriptor; the declared kind is only the fallback.
        FontKind kind = sniff(data);
        if (kind == null) {
            kind = declared;
        }
        if (kind == null) {
            throw new IOException(
                    "FontFile3 /"
                            + stream.getCOSObject().getNameAsString(org.apache.pdfbox.cos.COSName.SUBTYPE)
                            + " is not a supported font program");
        }
        if (kind == FontKind.TRUETYPE) {
            return fromSfnt(data, font, null);
        }
        // Length1/Length2 are trusted only for a program both declared and sniffed as Type 1.
        boolean lengths = kind == FontKind.TYPE1 && declared == FontKind.TYPE1;
        FontProgram p =
                FontProgram.read(
                        data,
                        kind,
                        lengths ? stream.getCOSObject().getInt(org.apache.pdfbox.cos.COSName.LENGTH1) : -1,
                        lengths ? stream.getCOSObject().getInt(org.apache.pdfbox.cos.COSName.LENGTH2) : -1);
        return convert(
                p, unicodeByGlyph(font, p.count(), glyphs(font, p::gidForCid, code -> p.gid(name(font, code)))));
    }

    /** The decoded stream bytes of an embedded font program. */
    private static byte[] bytes(org.apache.pdfbox.pdmodel.common.PDStream s) throws IOException {
        return Decoded.bytes(s.getCOSObject(), MAX_PROGRAM_BYTES, "The font program");
    }

    /**
     * Glyph index -> the single code point the font maps a code reaching that glyph to; the first
     * mapping found wins.
     */
    static Map<Integer, Integer> unicodeByGlyph(PDFont font, int count, CodeToGlyph simpleGlyph)
            throws IOException {
        Map<Integer, Integer> out = new HashMap<>();
        if (font instanceof PDType0Font t0) {
            for (int code = 0; code <= MAX_CODE; code++) {
                // Check for cancellation every 256 codes.
                if ((code & 0xFF) == 0) {
                    PdfFiles.stopIfInterrupted();
                }
                Integer cp = single(t0.toUnicode(code));
                if (cp == null) {
                    continue;
                }
                int gid = simpleGlyph.gid(code);
                if (gid > 0 && gid < count) {
                    out.putIfAbsent(gid, cp);
                }
            }
        } else if (font instanceof PDSimpleFont simple) {
            for (int code = 0; code < 256; code++) {
                Integer cp = single(simple.toUnicode(code));
                int gid = cp == null ? 0 : simpleGlyph.gid(code);
                if (gid > 0 && gid < count) {
                    out.putIfAbsent(gid, cp);
                }
            }
        }
        return out;
    }

    /** For composite fonts a code's glyph goes through its CID; other fonts use the simple path. */
    private static CodeToGlyph glyphs(
            PDFont font, CodeToGlyph cidToGid, CodeToGlyph simple) {
        return font instanceof PDType0Font t0 ? code -> cidToGid.gid(t0.codeToCID(code)) : simple;
    }

    /** The dict's stream as an explicit map; Identity or absent, an identity map. */
    private static CodeToGlyph cidToGidMap(PDType0Font font) throws IOException {
        org.apache.pdfbox.pdmodel.font.PDCIDFont cid = font.getDescendantFont();
        if (cid == null
                || !(cid.getCOSObject()
                                .getDictionaryObject(org.apache.pdfbox.cos.COSName.CID_TO_GID_MAP)
                        instanceof org.apache.pdfbox.cos.COSStream s)) {
            return c -> c;
        }
        // 65536 16-bit entries; CIDs past the end of the stream map to .notdef.
        byte[] map;
        try (java.io.InputStream in = s.createInputStream()) {
            map = in.readNBytes(2 * 65536);
        }
        return c ->
                c < 0 || 2 * c + 1 >= map.length
                        ? 0
                        : (map[2 * c] & 0xFF) << 8 | map[2 * c + 1] & 0xFF;
    }

    /** The single code point a string names, or null when it names none or several. */
    private static Integer single(String s) {
        return s == null || s.isEmpty() || s.codePointCount(0, s.length()) != 1
                ? null
                : s.codePointAt(0);
    }

    /**
     * Runs one parsed program to a TrueType. A RuntimeException from bytes that parsed but do not
     * describe a font is reported as the call's one failure mode.
     */
    private static byte[] convert(
            FontProgram program, Map<Integer, Integer> unicodeByGlyph) throws IOException {
        try {
            return outlines(program, unicodeByGlyph);
        } catch (RuntimeException e) {
            throw new IOException("The font program cannot be converted: " + e.getMessage(), e);
        }
    }

    private static byte[] outlines(
            FontProgram program, Map<Integer, Integer> unicodeByGlyph) throws IOException {
        program.checkExpansion();
        TrueTypeWriter writer = new TrueTypeWriter(UNITS_PER_EM);
        AffineTransform toEm = program.toEm();
        writer.replaceNotdef(program.path(0, toEm), program.advance(0, toEm));
        long budget = glyphBudget(program.sourceBytes);
        for (int gid = 1; gid < program.count(); gid++) {
            PdfFiles.stopIfInterrupted();
            writer.addOutline(program.path(gid, toEm), program.advance(gid, toEm));
            checkGlyphBytes(writer, budget);
        }

        var cmap = cmap(program.count(), program::name, unicodeByGlyph, program.own());
        TrueTypeWriter.Metrics metrics = writer.metrics();
        int ascent = Math.max(metrics.yMax(), UNITS_PER_EM * 4 / 5);
        int descent = Math.min(metrics.yMin(), -UNITS_PER_EM / 5);
        Map<String, byte[]> tables = new HashMap<>();
        tables.put("head", SfntTables.head(metrics, program.style()));
        tables.put("hhea", SfntTables.hhea(metrics, ascent, descent, writer.size()));
        tables.put("OS/2", SfntTables.os2(metrics, ascent, descent, cmap, program.style(), UNITS_PER_EM, program.fsType));
        tables.put("post", SfntTables.post(program.italicAngle()));
        return writer.build(
                FontRebuild.cleanName(program.name()), SfntTables.cmapTable(cmap), tables);
    }

    /**
     * The glyph-bytes budget for a font whose program has {@code sourceBytes}: eight times that,
     * but at least {@link #MIN_GLYPH_BYTES}.
     */
    private static long glyphBudget(long sourceBytes) {
        return Math.max(MIN_GLYPH_BYTES, 8L * sourceBytes);
    }

    /** Fails when the written glyph data exceeds {@code budget}. */
    static void checkGlyphBytes(TrueTypeWriter writer, long budget) throws IOException {
        if (writer.glyphBytes() > budget) {
            throw new IOException(
                    "The converted glyphs need more than " + budget + " bytes");
        }
    }

    /**
     * Builds the code-point -> glyph map: first the given Unicode of each glyph, then the glyph
     * names through the Adobe glyph list, then the program's own cmap. The first binding wins.
     */
    static java.util.TreeMap<Integer, Integer> cmap(
            int count,
            java.util.function.IntFunction<String> nameOf,
            Map<Integer, Integer> unicodeByGlyph,
            Map<Integer, Integer> ownByCodePoint) {
        var cmap = new java.util.TreeMap<Integer, Integer>();
        if (unicodeByGlyph != null) {
            // Key order, never hash order: of two glyphs naming one code point, the lower wins.
            for (Map.Entry<Integer, Integer> e : new java.util.TreeMap<>(unicodeByGlyph).entrySet()) {
                int gid = e.getKey();
                if (gid <= 0 || gid >= count || e.getValue() == null || !mappable(e.getValue())) {
                    continue;
                }
                cmap.putIfAbsent(e.getValue(), gid);
            }
        }
        for (int gid = 1; gid < count; gid++) {
            String name = nameOf.apply(gid);
            String u =
                    name == null || name.startsWith("cid") || ".notdef".equals(name)
                            ? null
                            : GlyphList.getAdobeGlyphList().toUnicode(name);
            Integer cp = single(u);
            if (cp == null || !mappable(cp)) {
                continue;
            }
            cmap.putIfAbsent(cp, gid);
        }
        for (Map.Entry<Integer, Integer> e : new java.util.TreeMap<>(ownByCodePoint).entrySet()) {
            // The mappings above outrank the program's own cmap.
            if (e.getValue() > 0 && e.getValue() < count && mappable(e.getKey())) {
                cmap.putIfAbsent(e.getKey(), e.getValue());
            }
        }
        return cmap;
    }

    private static boolean mappable(int cp) {
        return cp > 0
                && cp <= 0x10FFFF
                && cp != 0xFFFF
                && cp != 0xFFFE
                && (cp < 0xD800 || cp > 0xDFFF);
    }
}
