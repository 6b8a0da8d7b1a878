/*
 * Loads the font parts of an XPS package as PDF Type 0 fonts with Identity-H encoding and writes
 * their dictionaries once the pages are drawn. A caller resolves a font name with font(), which
 * caches the result by lower-cased name and records failures so a broken part is read only once.
 * Glyph lookups, advances and map() calls during drawing fill each Font's used glyph set and its
 * glyph-to-text map. finish() must run after all drawing, because write() builds the subset, the W
 * array and ToUnicode from that state. close() releases the files opened for the fallback face.
 */
package stirling.software.officeconvert.topdf.xps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.CmapTable;
import org.apache.fontbox.ttf.HorizontalHeaderTable;
import org.apache.fontbox.ttf.HorizontalMetricsTable;
import org.apache.fontbox.ttf.OS2WindowsMetricsTable;
import org.apache.fontbox.ttf.OTFParser;
import org.apache.fontbox.ttf.OpenTypeFont;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TTFSubsetter;
import org.apache.fontbox.ttf.TrueTypeCollection;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.fontbox.ttf.VerticalMetricsTable;
import org.apache.fontbox.util.BoundingBox;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;

import stirling.software.officeconvert.topdf.font.EmbeddableFont;
import stirling.software.officeconvert.topdf.font.FontFace;
import stirling.software.officeconvert.topdf.font.FontLibrary;
import stirling.software.officeconvert.topdf.io.OfficeZip;

/**
 * The package's TrueType/OpenType parts as embeddable Type 0 (Identity-H) fonts, written to
 * the PDF by {@link #finish}.
 *
 * <p>TrueType outlines are subset to the used glyphs, while CFF (OpenType) outlines are
 * embedded whole under FontFile3, with the CFF charset's CIDs as codes. Obfuscated parts are
 * deobfuscated by XORing their first 32 bytes with the GUID key of the part name before
 * parsing.
 */
final class XpsFonts {

    /** The largest font part read; bigger parts are refused before reading. */
    static final long MAX_FONT_BYTES = 64L * 1024 * 1024;

    /** The package's font parts together; beyond this the document runs glyphless. */
    static final long MAX_ALL_FONT_BYTES = 256L * 1024 * 1024;

    /** Font parts indexed per document; beyond it further parts run glyphless. */
    static final int MAX_FONTS = 2000;

    /** One loaded font, accumulating the glyphs its drawings show until {@link #finish}. */
    final class Font {
        /**
         * The part path the font came from, without any collection index; postScriptName falls
         * back to its file name.
         */
        final String part;
        final TrueTypeFont ttf;

        /** The original bytes, kept only for TrueType collections. */
        private final byte[] kept;

        /**
         * True only when the constructor received bytes, so it stays true for non-collection parts
         * even though kept is dropped for them.
         */
        final boolean hasData;
        final boolean cff;
        final boolean collection;
        /**
         * Starts empty and is filled only by write during finish, so anything holding this
         * dictionary sees the finished font only after finish.
         */
        final COSDictionary dict = new COSDictionary();
        /**
         * Glyph ids marked by map(); write subsets to these and widths emits W entries only for
         * them.
         */
        final BitSet used = new BitSet();
        /**
         * Glyph id to the text it renders, the source of the ToUnicode CMap; the first text
         * recorded for a glyph wins.
         */
        final Map<Integer, String> text = new HashMap<>();
        final int glyphs;

        /** Set for the fallback font, which carries no font data of its own. */
        boolean substitute;
        final float unitsPerEm;
        final float ascent;
        final float descent;
        final float sideAscent;
        final float sideDescent;
        private final int[] advances;
        private final int[] vertical;
        private final CmapLookup cmap;
        private final boolean symbol;
        private final int[] cids;
        final boolean noSubsetting;
        final boolean licensed;

        /**
         * Reads all metrics up front into em-relative floats and int arrays, so layout never
         * touches the parsed tables again; optional tables that fail to read become defaults
         * instead of errors.
         */
        Font(String part, TrueTypeFont ttf, byte[] kept, boolean collection) throws IOException {
            this.part = part;
            this.ttf = ttf;
            this.kept = collection ? kept : null;
            this.hasData = kept != null;
            this.collection = collection;
            this.cff = ttf instanceof OpenTypeFont otf && otf.isPostScript();
            int count = ttf.getNumberOfGlyphs();
            // Identity-H codes are two bytes, so a font with no glyphs or more than 65535 cannot
            // be addressed and is rejected.
            if (count <= 0 || count > 0xFFFF) {
                throw new IOException("the font has " + count + " glyphs");
            }
            this.glyphs = count;
            int upem = ttf.getUnitsPerEm();
            // A missing or implausible unitsPerEm, for example 0 or 20000, falls back to 1000 so
            // the divisions below stay finite.
            this.unitsPerEm = upem > 0 && upem <= 16384 ? upem : 1000;
            HorizontalHeaderTable hhea = ttf.getHorizontalHeader();
            OS2WindowsMetricsTable os2 = safeOs2(ttf);
            // The OS/2 Windows ascent and descent win over hhea when winAscent is positive. With
            // unitsPerEm 2048, winAscent 1854 and winDescent 434 give ascent 0.905 and descent
            // -0.212; winDescent is positive downward, hence the negation.
            float win = hhea == null ? 0.8f * unitsPerEm : hhea.getAscender();
            float wllg = hhea == null ? -0.2f * unitsPerEm : hhea.getDescender();
            if (os2 != null && os2.getWinAscent() > 0) {
                win = os2.getWinAscent();
                wllg = -os2.getWinDescent();
            }
            this.ascent = win / unitsPerEm;
            this.descent = wllg / unitsPerEm;
            // Side metrics for vertical text: the typographic (or hhea) ascent and descent.
            float typographicAscend = hhea == null ? win : hhea.getAscender();
            float typographicDescend = hhea == null ? wllg : hhea.getDescender();
            // The OS/2 typographic values are used only when they span a positive height;
            // otherwise the hhea values, or the Windows values without hhea, stay.
            if (os2 != null && os2.getTypoAscender() - os2.getTypoDescender() > 0) {
                typographicAscend = os2.getTypoAscender();
                typographicDescend = os2.getTypoDescender();
            }
            this.sideAscent = typographicAscend / unitsPerEm;
            this.sideDescent = typographicDescend / unitsPerEm;
            this.advances = new int[count];
            HorizontalMetricsTable hmtx = ttf.getHorizontalMetrics();
            // Without an hmtx table each glyph gets half an em, for example 1024 units at 2048 per
            // em.
            for (int gid = 0; gid < count; gid++) {
                advances[gid] = hmtx == null ? (int) unitsPerEm / 2 : hmtx.getAdvanceWidth(gid);
            }
            int[] vmtx = null;
            // The vmtx table is optional; when it is absent or unreadable vertical stays null and
            // verticalAdvance uses the side metrics instead.
            try {
                VerticalMetricsTable vertical = ttf.getVerticalMetrics();
                if (vertical != null) {
                    vmtx = new int[count];
                    for (int gid = 0; gid < count; gid++) {
                        vmtx[gid] = vertical.getAdvanceHeight(gid);
                    }
                }
            } catch (IOException | RuntimeException ignored) {
                vmtx = null;
            }
            this.vertical = vmtx;
            CmapLookup unicode = null;
            try {
                // A null lookup makes glyph() answer .notdef for every character.
                unicode = ttf.getUnicodeCmapLookup(false);
            } catch (IOException | RuntimeException ignored) {
                // no usable Unicode cmap
            }
            this.cmap = unicode;
            boolean symbolic = false;
            // A font with a (3,0) symbol cmap but no (3,1) Unicode cmap is treated as symbolic,
            // which makes glyph() retry codes below 256 in the U+F000 range.
            try {
                CmapTable table = ttf.getCmap();
                symbolic = table != null
                        && table.getSubtable(3, 0) != null
                        && table.getSubtable(3, 1) == null;
            } catch (IOException | RuntimeException ignored) {
                // treated as non-symbolic
            }
            this.symbol = symbolic;
            // Only CFF outlines get a CID table; for TrueType, code() passes the glyph id through.
            this.cids = cff ? cidMap((OpenTypeFont) ttf, count) : null;
            // fsType bit 0x0100 forbids subsetting; write then embeds the whole font when it can.
            this.noSubsetting = os2 != null && (os2.getFsType() & 0x0100) != 0;
            // Embedding is allowed unless the fsType licence nibble is 2 (restricted) or bit
            // 0x0200 (bitmap embedding only) is set; fonts without OS/2 count as allowed.
            this.licensed = os2 == null
                    || ((os2.getFsType() & 0x000F) != 2 && (os2.getFsType() & 0x0200) == 0);
        }

        /** The font program to embed: the kept original bytes (collections) or the parsed
         * font's original data. */
        byte[] data() throws IOException {
            // For a collection member this returns the whole collection file, not just the
            // member's tables.
            if (kept != null) {
                return kept;
            }
            try (InputStream in = ttf.getOriginalData()) {
                return in.readAllBytes();
            }
        }

        /** The CID written for a glyph: the CFF charset's CID, or the gid itself. */
        int code(int glyphId) {
            // Glyph ids outside the CID table, including any for non-CFF fonts, are written
            // unchanged.
            return cids != null && glyphId >= 0 && glyphId < cids.length
                    ? cids[glyphId]
                    : glyphId;
        }

        /**
         * The advance in PDF glyph space of 1000 units per em: 1024 units at 2048 per em gives
         * 500. Out-of-range ids give 0.
         */
        int width(int glyphId) {
            return glyphId >= 0 && glyphId < glyphs
                    ? Math.round(advances[glyphId] * (1000f / unitsPerEm))
                    : 0;
        }

        /** The glyph's advance in em (font units over unitsPerEm) for layout. */
        float advance(int glyphId) {
            // Same source as width but unscaled, for example 1024 / 2048 = 0.5 em.
            return glyphId >= 0 && glyphId < glyphs ? advances[glyphId] / unitsPerEm : 0;
        }

        /** The vertical advance in em: the font's vmtx advance when it has one, otherwise
         * the typographic ascent minus the (non-positive) descent. */
        float verticalAdvance(int glyphId) {
            if (vertical != null && glyphId >= 0 && glyphId < glyphs && vertical[glyphId] > 0) {
                return vertical[glyphId] / unitsPerEm;
            }
            // With sideAscent 0.8 and sideDescent -0.2 this gives 1.0 em; a positive descent is
            // clamped to 0 so it never shortens the advance.
            return sideAscent - Math.min(0, sideDescent);
        }

        /** The glyph id for a character; a symbol font's own range for U+0000..FF. */
        int glyph(int codePoint) {
            if (cmap == null) {
                return 0;
            }
            // For a symbol font, 'A' (0x41) with no direct mapping is retried as 0xF041.
            int id = cmap.getGlyphId(codePoint);
            if (id == 0 && symbol && codePoint < 256) {
                id = cmap.getGlyphId(0xF000 + codePoint);
            }
            // A lookup outside the font's glyph range is answered with .notdef (0) rather than an
            // id the W array or subset could not hold.
            return id >= 0 && id < glyphs ? id : 0;
        }

        /** Mark a glyph used, recording the text it renders for ToUnicode. False when the
         * glyph already maps to different text (or to any text, when none is given). */
        boolean map(int glyphId, String text) {
            // The glyph is marked used even when the call returns false, so it is still embedded
            // and measured.
            used.set(glyphId);
            if (text == null || text.isEmpty()) {
                // With no text, the answer is true only while nothing is recorded for the glyph;
                // nothing is stored.
                return !this.text.containsKey(glyphId);
            }
            // The first text recorded is kept: after map(5, "fi"), map(5, "f") returns false and
            // ToUnicode still says "fi".
            String recorded = this.text.putIfAbsent(glyphId, text);
            return recorded == null || recorded.equals(text);
        }

    }

    private final PDDocument document;
    private final XpsPackage pkg;
    /**
     * Loaded fonts keyed by the lower-cased font name, so names differing only in case share one
     * Font.
     */
    private final Map<String, Font> fonts = new HashMap<>();

    /** Parts that failed to load, so a broken font is parsed once, not per glyph run. */
    private final Map<String, String> failed = new LinkedHashMap<>();
    private final FontLibrary library;
    /**
     * Font files opened for the fallback face, all closed by close().
     */
    private final List<Closeable> opened = new ArrayList<>();
    /**
     * Running total of font bytes read, checked against MAX_ALL_FONT_BYTES before and after each
     * read.
     */
    private long loadedBytes;

    XpsFonts(PDDocument document, XpsPackage pkg, FontLibrary library) {
        this.document = document;
        this.pkg = pkg;
        this.library = library;
    }

    private Font fallback;
    private boolean fallbackTried;

    /**
     * Tried at most once: fallbackTried memoizes a failure as null too, so a missing library face
     * is not searched again for each glyph run.
     */
    Font fallback() {
        if (fallbackTried) {
            return fallback;
        }
        fallbackTried = true;
        try {
            FontFace found = library.find("Times New Roman", false, false);
            EmbeddableFont file = EmbeddableFont.open(found);
            opened.add(file);
            // A face without TrueType outlines is replaced by the library's last-resort face; both
            // files stay in opened for close().
            if (!file.trueTypeOutlines()) {
                found = library.lastResort(false, false);
                file = EmbeddableFont.open(found);
                opened.add(file);
            }
            // No bytes are passed, so hasData is false; write can still subset the parsed outlines
            // but has no whole-font data to fall back to.
            Font font = new Font("/" + found.family(), file.font(), null, false);
            font.substitute = true;
            fallback = font;
        } catch (IOException | RuntimeException e) {
            fallback = null;
        }
        return fallback;
    }

    void close() {
        for (Closeable c : opened) {
            try {
                c.close();
            } catch (IOException | RuntimeException ignored) {
                // failures on close are ignored
            }
        }
        opened.clear();
    }

    /**
     * The font a name resolves to, or {@code null}. The name is the part path, optionally
     * suffixed with a collection index ({@code /path.ttc#1}).
     *
     * @throws IOException only when interrupted (broken parts are glyphless, not errors)
     */
    Font font(String name) throws IOException {
        // Lower-casing makes "/Fonts/A.TTF" and "/fonts/a.ttf" one cache entry and one failure
        // entry.
        String key = name.toLowerCase(Locale.ROOT);
        Font cached = fonts.get(key);
        if (cached != null) {
            return cached;
        }
        if (failed.containsKey(key)) {
            return null;
        }
        try {
            Font loaded = load(name);
            fonts.put(key, loaded);
            return loaded;
        } catch (InterruptedIOException interrupted) {
            throw interrupted;
        } catch (IOException | RuntimeException e) {
            failed.put(key, e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
            return null;
        }
    }

    /** Font names that failed to load, with their reasons; the per-part entries are
     * bookkeeping, not font names. */
    Map<String, String> failed() {
        // A copy, so callers cannot change the failure cache, and in first-failure order thanks to
        // the LinkedHashMap.
        Map<String, String> copy = new LinkedHashMap<>(failed);
        copy.keySet().removeIf(key -> key.startsWith("part:"));
        return copy;
    }

    int count() {
        return fonts.size();
    }

    private Font load(String name) throws IOException {
        // Counts loaded fonts only; once 2000 are cached each new name fails and is recorded as
        // failed.
        if (fonts.size() >= MAX_FONTS) {
            throw new IOException("the document has more than " + MAX_FONTS + " fonts");
        }
        // "/Resources/a.ttc#1" splits into part "/Resources/a.ttc" and index 1; a suffix that is
        // not a number selects index 0.
        int hash = name.indexOf('#');
        String part = hash < 0 ? name : name.substring(0, hash);
        int index = 0;
        if (hash >= 0) {
            try {
                index = Integer.parseInt(name.substring(hash + 1).strip());
            } catch (NumberFormatException ignored) {
                index = 0;
            }
        }
        // A part that failed once fails again for every font name pointing at it: answer
        // from the failure cache instead of re-reading and re-parsing it.
        String sentinel = "part:" + part.toLowerCase(Locale.ROOT);
        if (failed.containsKey(sentinel)) {
            throw new IOException(failed.get(sentinel));
        }
        if (!pkg.exists(part)) {
            failed.put(sentinel, "the font part " + part + " is missing");
            throw new IOException("the font part " + part + " is missing");
        }
        long declared = pkg.size(part);
        // Checked against the declared size before reading; a negative declared size counts as
        // zero here, and the actual length is checked again after the read.
        if (declared > MAX_FONT_BYTES || loadedBytes + Math.max(0, declared) > MAX_ALL_FONT_BYTES) {
            // Size limits: memoized like a missing part.
            failed.put(sentinel, "the document's fonts are larger than 256 MB");
            throw new IOException(failed.get(sentinel));
        }
        byte[] bytes = pkg.read(part, MAX_FONT_BYTES);
        if (loadedBytes + bytes.length > MAX_ALL_FONT_BYTES) {
            throw new IOException("the document's fonts are larger than 256 MB");
        }
        // Counted once read, even if parsing below then fails.
        loadedBytes += bytes.length;
        String contentType = pkg.contentType(part);
        boolean odttf = contentType != null
                && contentType.toLowerCase(Locale.ROOT).contains("obfuscated")
                || part.toLowerCase(Locale.ROOT).endsWith(".odttf");
        if (odttf || !looksLikeFont(bytes)) {
            byte[] key = guidKey(part);
            if (key != null && bytes.length >= 32) {
                for (int i = 0; i < 32; i++) {
                    bytes[i] ^= key[i % 16];
                }
                if (!looksLikeFont(bytes) && !odttf) {
                    // Not declared obfuscated and still no font: undo the XOR.
                    for (int i = 0; i < 32; i++) {
                        bytes[i] ^= key[i % 16];
                    }
                }
            }
        }
        // A "ttcf" header marks a collection; the index then selects the member, and the original
        // bytes are kept for embedding.
        boolean collection = bytes.length >= 4
                && bytes[0] == 't' && bytes[1] == 't' && bytes[2] == 'c' && bytes[3] == 'f';
        TrueTypeFont ttf;
        if (collection) {
            ttf = fromCollection(bytes, index);
        } else if (bytes.length >= 4
                && bytes[0] == 'O' && bytes[1] == 'T' && bytes[2] == 'T' && bytes[3] == 'O') {
            ttf = new OTFParser(true).parse(new RandomAccessReadBuffer(bytes));
        } else {
            // Anything else is parsed as TrueType.
            ttf = new TTFParser(true).parse(new RandomAccessReadBuffer(bytes));
        }
        Font font = new Font(part, ttf, bytes, collection);
        // Fonts whose licence bits forbid embedding them are refused.
        if (!font.licensed || (font.noSubsetting && collection)) {
            throw new IOException("the font's licence does not permit embedding it");
        }
        return font;
    }

    /** Parse the indexed font of a TrueType collection. */
    private static TrueTypeFont fromCollection(byte[] bytes, int index) throws IOException {
        // processAllFonts visits every member in order; the counter picks the index-th one, so
        // index 2 takes the third font.
        TrueTypeCollection ttc = new TrueTypeCollection(new ByteArrayInputStream(bytes));
        TrueTypeFont[] found = new TrueTypeFont[1];
        int[] seen = {0};
        ttc.processAllFonts(candidate -> {
            if (seen[0]++ == index) {
                found[0] = candidate;
            }
        });
        if (found[0] == null) {
            throw new IOException("the font collection has no font " + index);
        }
        return found[0];
    }

    /** Whether the bytes start with a font signature. */
    static boolean looksLikeFont(byte[] b) {
        if (b.length < 4) {
            return false;
        }
        // The first four bytes read big-endian: 0x00010000 is TrueType, and the others are the
        // tags "OTTO", "true" and "ttcf".
        int tag = (b[0] & 0xFF) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | (b[3] & 0xFF);
        return tag == 0x00010000 || tag == 0x4F54544F /* OTTO */
                || tag == 0x74727565 /* true */ || tag == 0x74746366; /* ttcf */
    }

    /** The deobfuscation key from the GUID in the part name: the GUID's 16 bytes as
     * written, in reverse order. Null when the name carries no GUID. */
    static byte[] guidKey(String part) {
        // Only the file name before its first dot is used: "/Resources/{0011...EEFF}.odttf" yields
        // the text between the braces.
        String name = part.substring(part.lastIndexOf('/') + 1);
        int dot = name.indexOf('.');
        if (dot >= 0) {
            name = name.substring(0, dot);
        }
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Hex digits are collected, and dashes and braces are skipped; any other character
            // means the name is no GUID.
            if (Character.digit(c, 16) >= 0) {
                hex.append(c);
            } else if (c != '-' && c != '{' && c != '}') {
                return null;
            }
        }
        if (hex.length() != 32) {
            return null;
        }
        byte[] uuid = new byte[16];
        // Pairs of hex digits become bytes in written order; reversing them makes the last pair
        // key[0], so for hex ending in "EEFF", key[0] is 0xFF and key[1] is 0xEE.
        for (int i = 0; i < 16; i++) {
            uuid[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++) {
            key[i] = uuid[15 - i];
        }
        return key;
    }

    /** Build the font dictionaries of all loaded fonts and of the fallback. */
    void finish() throws IOException {
        // Each font is written from the glyphs and text gathered so far, so glyphs mapped after
        // finish are not in the output.
        for (Font font : fonts.values()) {
            OfficeZip.checkNotInterrupted();
            write(font);
        }
        if (fallback != null) {
            write(fallback);
        }
    }

    private void write(Font font) throws IOException {
        if (font.used.isEmpty()) {
            font.used.set(0);
        }
        // Glyph 0 (.notdef) is always kept in the subset.
        font.used.set(0);
        // Read before subsetting; a successful subset prefixes it with a random tag.
        String base = postScriptName(font);
        COSDictionary descendant = new COSDictionary();
        COSDictionary descriptor = new COSDictionary();
        descriptor.setItem(COSName.TYPE, COSName.FONT_DESC);
        boolean fontFile = false;
        String tag = tag();
        if (!font.cff) {
            // A font that forbids subsetting is embedded whole when its data is at hand and
            // it is not a collection member.
            if (!(font.noSubsetting && !font.collection && font.hasData)) {
                try {
                    Set<Integer> gids = new HashSet<>();
                    for (int gid = font.used.nextSetBit(0);
                            gid >= 0;
                            gid = font.used.nextSetBit(gid + 1)) {
                        gids.add(gid);
                    }
                    // Only the tables listed are written into the subset, along with the used
                    // glyphs.
                    TTFSubsetter subsetter = new TTFSubsetter(
                            font.ttf,
                            List.of(
                                    "head", "hhea", "loca", "maxp", "cvt ", "prep", "glyf",
                                    "hmtx", "fpgm", "gasp"));
                    subsetter.addGlyphIds(gids);
                    ByteArrayOutputStream subset = new ByteArrayOutputStream();
                    subsetter.writeToStream(subset);
                    // Each entry pairs a subset glyph id (key) with a used original glyph id
                    // (value). The stream is indexed by the value, the CID written for a TrueType
                    // glyph, and holds the key as two big-endian bytes: value 37 and key 2 set
                    // bytes 74 and 75 to 0x00 and 0x02.
                    Map<Integer, Integer> remap = subsetter.getGIDMap();
                    int top = font.used.length() - 1;
                    byte[] map = new byte[2 * (top + 1)];
                    for (Map.Entry<Integer, Integer> entry : remap.entrySet()) {
                        int targetGid = entry.getValue();
                        int cid = entry.getKey();
                        if (targetGid >= 0 && targetGid <= top) {
                            map[2 * targetGid] = (byte) (cid >> 8);
                            map[2 * targetGid + 1] = (byte) cid;
                        }
                    }
                    COSStream file = stream(subset.toByteArray());
                    // Length1 carries the uncompressed length of the program; the stream itself is
                    // Flate-compressed.
                    file.setInt(COSName.LENGTH1, subset.size());
                    descriptor.setItem(COSName.FONT_FILE2, file);
                    descendant.setItem(COSName.CID_TO_GID_MAP, stream(map));
                    base = tag + "+" + base;
                    fontFile = true;
                } catch (IOException | RuntimeException ignored) {
                    // Any subsetting failure falls through to embedding the whole font below when
                    // that is possible.
                    fontFile = false;
                }
            }
            // Whole embedding keeps the original glyph ids, so an Identity CIDToGIDMap maps codes
            // straight to glyphs.
            if (!fontFile && !font.collection && font.hasData) {
                byte[] file = font.data();
                COSStream stream = stream(file);
                stream.setInt(COSName.LENGTH1, file.length);
                descriptor.setItem(COSName.FONT_FILE2, stream);
                descendant.setItem(COSName.CID_TO_GID_MAP, COSName.IDENTITY);
                fontFile = true;
            }
            descendant.setItem(COSName.SUBTYPE, COSName.CID_FONT_TYPE2);
        } else if (font.hasData) {
            // CFF (OpenType) is embedded whole (FontFile3/OpenType); the codes written are
            // the CFF charset's CIDs.
            COSStream file = stream(font.data());
            // Embedded under FontFile3 with subtype OpenType, so no CIDToGIDMap is written and the
            // codes are the charset CIDs from code().
            file.setItem(COSName.SUBTYPE, COSName.getPDFName("OpenType"));
            descriptor.setItem(COSName.FONT_FILE3, file);
            descendant.setItem(COSName.SUBTYPE, COSName.CID_FONT_TYPE0);
            fontFile = true;
        }
        if (!fontFile) {
            // No font program embedded.
            descendant.setItem(COSName.CID_TO_GID_MAP, COSName.IDENTITY);
        }
        descriptor.setName(COSName.FONT_NAME, base);
        // Flags 4 marks the font symbolic, the bit used for fonts whose glyphs are not taken from
        // the standard Latin set.
        descriptor.setInt(COSName.FLAGS, 4);
        // Font units are scaled to 1000 per em: a bounding-box x of -200 at 2048 per em becomes
        // -98.
        float perUnit = 1000f / font.unitsPerEm;
        COSArray box = new COSArray();
        try {
            BoundingBox bbox = font.ttf.getFontBBox();
            box.add(COSInteger.get(Math.round(bbox.getLowerLeftX() * perUnit)));
            box.add(COSInteger.get(Math.round(bbox.getLowerLeftY() * perUnit)));
            box.add(COSInteger.get(Math.round(bbox.getUpperRightX() * perUnit)));
            box.add(COSInteger.get(Math.round(bbox.getUpperRightY() * perUnit)));
        } catch (IOException | RuntimeException e) {
            // A generic box used when the font's box cannot be read.
            box = new COSArray(List.of(
                    COSInteger.get(0), COSInteger.get(-250), COSInteger.get(1000), COSInteger.get(1000)));
        }
        descriptor.setItem(COSName.FONT_BBOX, box);
        float italic;
        try {
            italic = font.ttf.getPostScript() == null
                    ? 0f : font.ttf.getPostScript().getItalicAngle();
        } catch (IOException | RuntimeException e) {
            italic = 0f;
        }
        descriptor.setItem(COSName.ITALIC_ANGLE, new COSFloat(Float.isFinite(italic) ? italic : 0f));
        descriptor.setInt(COSName.ASCENT, Math.round(font.ascent * 1000));
        descriptor.setInt(COSName.DESCENT, Math.round(font.descent * 1000));
        // Cap height is approximated as 70% of the ascent, and StemV is a fixed 80, since neither
        // is read from the font.
        descriptor.setInt(COSName.CAP_HEIGHT, Math.round(font.ascent * 700));
        descriptor.setInt(COSName.STEM_V, 80);
        descendant.setItem(COSName.TYPE, COSName.FONT);
        descendant.setName(COSName.BASE_FONT, base);
        COSDictionary info = new COSDictionary();
        info.setString(COSName.REGISTRY, "Adobe");
        info.setString(COSName.ORDERING, "Identity");
        info.setInt(COSName.SUPPLEMENT, 0);
        descendant.setItem(COSName.CIDSYSTEMINFO, info);
        descendant.setItem(COSName.FONT_DESC, descriptor);
        descendant.setItem(COSName.W, widths(font));
        // DW 0 gives width 0 to codes missing from W; every used glyph has a W entry.
        descendant.setInt(COSName.DW, 0);
        font.dict.setItem(COSName.TYPE, COSName.FONT);
        font.dict.setItem(COSName.SUBTYPE, COSName.TYPE0);
        font.dict.setName(COSName.BASE_FONT, base);
        font.dict.setItem(COSName.ENCODING, COSName.IDENTITY_H);
        font.dict.setItem(COSName.DESCENDANT_FONTS, new COSArray(List.of(descendant)));
        // Without any recorded text no ToUnicode is written, and text extraction falls back to the
        // reader's own guesses.
        if (!font.text.isEmpty()) {
            font.dict.setItem(COSName.TO_UNICODE, stream(toUnicode(font)));
        }
    }

    /** The W array: contiguous CID runs with their scaled widths. */
    private static COSArray widths(Font font) {
        COSArray array = new COSArray();
        // One entry per CID: several glyphs may share one CFF charset CID.
        java.util.TreeMap<Integer, Integer> byCid = new java.util.TreeMap<>();
        // putIfAbsent keeps the first glyph's width when several glyphs share one CFF charset CID.
        for (int gid = font.used.nextSetBit(0); gid >= 0; gid = font.used.nextSetBit(gid + 1)) {
            byCid.putIfAbsent(font.code(gid), font.width(gid));
        }
        COSArray run = null;
        int prev = -1;
        for (Map.Entry<Integer, Integer> entry : byCid.entrySet()) {
            // A new run starts whenever a CID does not follow the previous one: CIDs 3, 4, 5 and 9
            // give [3 [w3 w4 w5] 9 [w9]].
            if (run == null || entry.getKey() != prev) {
                run = new COSArray();
                array.add(COSInteger.get(entry.getKey()));
                array.add(run);
            }
            run.add(COSInteger.get(entry.getValue()));
            prev = entry.getKey() + 1;
        }
        return array;
    }

    /** The ToUnicode CMap: used glyphs in 4-hex code space, UTF-16BE values per glyph. */
    private static byte[] toUnicode(Font font) {
        StringBuilder cmap = new StringBuilder();
        cmap.append("/CIDInit /ProcSet findresource begin\n12 dict begin\nbegincmap\n");
        cmap.append("/CIDSystemInfo << /Registry (Adobe) /Ordering (UCS) /Supplement 0 >>"
                + " def\n/CMapName /Adobe-Identity-UCS def\n/CMapType 2 def\n");
        cmap.append("1 begincodespacerange\n<0000> <FFFF>\nendcodespacerange\n");
        // Keyed by code in code order, one entry per CID.
        java.util.TreeMap<Integer, String> byCode = new java.util.TreeMap<>();
        for (Map.Entry<Integer, String> entry : font.text.entrySet()) {
            // Glyphs sharing a CID keep the text of the one visited first.
            byCode.putIfAbsent(font.code(entry.getKey()), entry.getValue());
        }
        List<Integer> codes = new ArrayList<>(byCode.keySet());
        // Entries are grouped 100 per beginbfchar block: 250 codes give blocks of 100, 100 and 50.
        for (int i = 0; i < codes.size(); i += 100) {
            int end = Math.min(100, codes.size() - i);
            cmap.append(end).append(" beginbfchar\n");
            for (int j = i; j < i + end; j++) {
                int code = codes.get(j);
                cmap.append('<');
                hex(cmap, code);
                cmap.append("> <");
                String value = byCode.get(code);
                // At most 64 UTF-16 units per entry.
                for (int k = 0; k < value.length() && k < 64; k++) {
                    hex(cmap, value.charAt(k));
                }
                cmap.append(">\n");
            }
            cmap.append("endbfchar\n");
        }
        cmap.append("endcmap\nCMapName currentdict /CMap defineresource pop\nend\nend\n");
        return cmap.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static void hex(StringBuilder out, int unit) {
        // Values are masked to 16 bits and left-padded to four uppercase digits: 0x41 becomes
        // "0041".
        String h = Integer.toHexString(unit & 0xFFFF).toUpperCase(Locale.ROOT);
        for (int i = h.length(); i < 4; i++) {
            out.append('0');
        }
        out.append(h);
    }

    /** A Flate stream object with the given content. */
    private COSStream stream(byte[] content) throws IOException {
        COSStream stream = document.getDocument().createCOSStream();
        // The content is compressed through XpsOps.flate into the new stream object.
        try (OutputStream out = XpsOps.flate(stream)) {
            out.write(content);
        }
        return stream;
    }

    private static String postScriptName(Font font) {
        String name = null;
        try {
            name = font.ttf.getName();
        } catch (IOException | RuntimeException ignored) {
            // falls back to the part name
        }
        // Without a usable name table entry, "/Fonts/Arial.ttf" gives "Arial".
        if (name == null || name.isBlank()) {
            String part = font.part.substring(font.part.lastIndexOf('/') + 1);
            int dot = part.lastIndexOf('.');
            name = dot > 0 ? part.substring(0, dot) : part;
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < name.length() && out.length() < 100; i++) {
            char c = name.charAt(i);
            // Only printable ASCII outside the PDF name delimiters is kept, up to 100 characters;
            // if nothing survives the name is "XpsFont".
            if (c > 0x20 && c < 0x7F && "()<>[]{}/%#".indexOf(c) < 0) {
                out.append(c);
            }
        }
        return out.isEmpty() ? "XpsFont" : out.toString();
    }

    /**
     * Six random uppercase letters, the subset prefix as in "ABCDEF+Arial"; the prefix is not
     * checked for uniqueness against other fonts.
     */
    private static String tag() {
        StringBuilder out = new StringBuilder();
        java.util.concurrent.ThreadLocalRandom random = java.util.concurrent.ThreadLocalRandom.current();
        for (int i = 0; i < 6; i++) {
            out.append((char) ('A' + random.nextInt(26)));
        }
        return out.toString();
    }

    /** The CFF charset as a gid-to-CID map, or null for non-CIDFonts and broken charsets. */
    private static int[] cidMap(OpenTypeFont otf, int count) {
        // Only CID-keyed CFF gets a table; a name-keyed CFF returns null, so its glyph ids serve
        // as codes.
        try {
            org.apache.fontbox.cff.CFFFont cff = otf.getCFF().getFont();
            if (!(cff instanceof org.apache.fontbox.cff.CFFCIDFont)
                    || cff.getCharset() == null) {
                return null;
            }
            org.apache.fontbox.cff.CFFCharset charset = cff.getCharset();
            int[] map = new int[count];
            for (int gid = 0; gid < count; gid++) {
                int cid = charset.getCIDForGID(gid);
                // CIDs outside 0..65535 map to 0, since Identity-H codes are two bytes.
                map[gid] = cid >= 0 && cid <= 0xFFFF ? cid : 0;
            }
            return map;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * An unreadable OS/2 table counts as absent, so metrics come from hhea and embedding is
     * allowed.
     */
    private static OS2WindowsMetricsTable safeOs2(TrueTypeFont ttf) {
        try {
            return ttf.getOS2Windows();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
