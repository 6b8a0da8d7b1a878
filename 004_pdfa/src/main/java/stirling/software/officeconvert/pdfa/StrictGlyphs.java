package stirling.software.officeconvert.pdfa;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.fontbox.ttf.PostScriptTable;
import org.apache.fontbox.ttf.TTFTable;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdmodel.font.encoding.Encoding;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;
import org.apache.pdfbox.pdmodel.font.encoding.MacExpertEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.MacOSRomanEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.MacRomanEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.StandardEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding;

/**
 * The strict mapping from character codes to glyphs of a TrueType font. A non-symbolic font with
 * an encoding resolves each glyph name through the Unicode cmap (via the Adobe Glyph List), then
 * the Mac Roman cmap, then the post table; otherwise the symbol cmap with its range base, or else
 * the Mac Roman cmap, is used directly.
 */
final class StrictGlyphs {

    private static final int BULLET = 149;
    /** Code per glyph name of the Mac OS Roman encoding. */
    private static final Map<String, Integer> MAC_OS_ROMAN = new HashMap<>();

    static {
        MacOSRomanEncoding.INSTANCE.getCodeToNameMap()
                .forEach((c, n) -> MAC_OS_ROMAN.putIfAbsent(n, c));
    }

    private final boolean byName;
    private final String[] names;
    private final Map<Integer, Integer> unicode;
    private final Map<Integer, Integer> macRoman;
    private final Map<Integer, Integer> symbol;
    private final int symbolBase;
    private final int glyphs;
    private final String[] postNames;
    private Map<String, Integer> post;

    private StrictGlyphs(
            COSDictionary font, boolean symbolic, byte[] cmap, int glyphs, String[] postNames)
            throws IOException {
        this.glyphs = glyphs;
        this.postNames = postNames;
        COSBase enc = font.getDictionaryObject(COSName.ENCODING);
        // the symbolic font always takes the character codes themselves
        this.byName = !symbolic && enc != null;
        this.names = this.byName ? names(enc) : null;
        Map<Integer, Integer> u = null;
        Map<Integer, Integer> m = null;
        Map<Integer, Integer> s = null;
        int base = -1;
        int count = cmap.length < 4 ? 0 : u16(cmap, 2);
        for (int i = 0; i < count && 4 + 8 * i + 8 <= cmap.length; i++) {
            int pid = u16(cmap, 4 + 8 * i);
            int eid = u16(cmap, 6 + 8 * i);
            long offset = u32(cmap, 8 + 8 * i);
            if (pid == 3 && eid == 1 && u == null) {
                u = subtable(cmap, offset, null);
            } else if (pid == 1 && eid == 0 && m == null) {
                m = subtable(cmap, offset, null);
            } else if (pid == 3 && eid == 0 && s == null) {
                int[] sample = {-1};
                s = subtable(cmap, offset, sample);
                base = sample[0] < 0 ? -1 : sample[0] & 0xFF00;
            }
        }
        this.unicode = u;
        this.macRoman = m;
        this.symbol = s;
        this.symbolBase = base;
    }

    /** The mapping of a TrueType font, or {@code null} when it is unreadable. */
    static StrictGlyphs of(COSDictionary font, boolean symbolic, TrueTypeFont ttf) {
        try {
            TTFTable t = ttf.getTableMap().get("cmap");
            byte[] cmap = t == null ? new byte[0] : ttf.getTableBytes(t);
            PostScriptTable p = ttf.getPostScript();
            return new StrictGlyphs(
                    font,
                    symbolic,
                    cmap,
                    ttf.getNumberOfGlyphs(),
                    p == null ? null : p.getGlyphNames());
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * The mapping from a raw cmap table and a glyph count, without post table, or {@code null}
     * when it is unreadable.
     */
    static StrictGlyphs of(COSDictionary font, boolean symbolic, byte[] cmap, int glyphs) {
        try {
            return new StrictGlyphs(font, symbolic, cmap, glyphs, null);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The effective glyph of a character code; 0 for the .notdef and for gaps. */
    int gid(int code) {
        if (this.byName) {
            String name = code >= 0 && code < this.names.length ? this.names[code] : ".notdef";
            if (name == null || ".notdef".equals(name)) {
                return 0;
            }
            int gid = 0;
            if (this.unicode != null) {
                int cp = aglCodePoint(name);
                gid = cp < 0 ? 0 : this.unicode.getOrDefault(cp, 0);
            }
            if (gid == 0 && this.macRoman != null) {
                Integer mac = MAC_OS_ROMAN.get(name);
                if (mac != null) {
                    gid = this.macRoman.getOrDefault(mac, 0);
                }
            }
            if (gid == 0) {
                gid = postGid(name);
            }
            return gid > 0 && gid < this.glyphs ? gid : 0;
        }
        if (this.symbol != null) {
            // only a symbol cmap based at 0x0000, 0xF000, 0xF100 or 0xF200 is used
            boolean allowed =
                    this.symbolBase == 0
                            || this.symbolBase == 0xF000
                            || this.symbolBase == 0xF100
                            || this.symbolBase == 0xF200;
            return allowed ? this.symbol.getOrDefault(this.symbolBase + code, 0) : 0;
        }
        return this.macRoman == null ? 0 : this.macRoman.getOrDefault(code, 0);
    }

    boolean hasUnicodeTable() {
        return unicode != null;
    }

    boolean byName() {
        return this.byName;
    }

    /** Reverse lookup of the glyph names of the post table. */
    private int postGid(String name) {
        if (post == null) {
            post = new HashMap<>();
            if (postNames != null) {
                for (int g = 0; g < postNames.length; g++) {
                    post.put(postNames[g], g);
                }
            }
        }
        return post.getOrDefault(name, 0);
    }

    /**
     * The code point of an Adobe Glyph List name; {@code -1} for a name with a suffix or
     * components, a {@code uniXXXX} or {@code uXXXX} name, or where the list yields no single code
     * point.
     */
    static int aglCodePoint(String name) {
        if (name.indexOf('.') > 0
                || name.indexOf('_') > 0
                || name.matches("uni[0-9A-Fa-f]{4,}|u[0-9A-Fa-f]{4,6}")) {
            return -1;
        }
        String u = GlyphList.getAdobeGlyphList().toUnicode(name);
        return u == null || u.codePointCount(0, u.length()) != 1 ? -1 : u.codePointAt(0);
    }

    private static String[] names(COSBase enc) throws IOException {
        String[] out = new String[256];
        if (enc instanceof COSName n) {
            Encoding base =
                    COSName.WIN_ANSI_ENCODING.equals(n)
                            ? WinAnsiEncoding.INSTANCE
                            : COSName.MAC_ROMAN_ENCODING.equals(n)
                                    ? MacRomanEncoding.INSTANCE
                                    : null;
            // other named encodings are not read
            if (base == null) {
                throw new IOException("the validator cannot read this TrueType encoding");
            }
            fill(out, base);
            return out;
        }
        if (enc instanceof COSDictionary d) {
            COSBase baseName = d.getDictionaryObject(COSName.BASE_ENCODING);
            Encoding base =
                    COSName.WIN_ANSI_ENCODING.equals(baseName)
                            ? WinAnsiEncoding.INSTANCE
                            : COSName.MAC_ROMAN_ENCODING.equals(baseName)
                                    ? MacRomanEncoding.INSTANCE
                                    : COSName.MAC_EXPERT_ENCODING.equals(baseName)
                                            ? MacExpertEncoding.INSTANCE
                                            : StandardEncoding.INSTANCE;
            fill(out, base);
            // a missing or unreadable differences array is not read either
            COSArray diff = ContentGraph.array(d.getDictionaryObject(COSName.DIFFERENCES));
            if (diff == null) {
                throw new IOException("the validator cannot read this TrueType encoding");
            }
            int code = -1;
            for (int i = 0; i < diff.size(); i++) {
                COSBase item = diff.getObject(i);
                if (item instanceof COSNumber num) {
                    code = num.intValue();
                } else if (item instanceof COSName g && code >= 0) {
                    if (code < 256) {
                        out[code] = g.getName();
                    }
                    code++;
                }
            }
            // codes still without a name fall back to the standard encoding
            for (int i = 0; i < 256; i++) {
                if (out[i] == null || ".notdef".equals(out[i])) {
                    out[i] = StandardEncoding.INSTANCE.getName(i);
                }
            }
            return out;
        }
        throw new IOException("the validator cannot read this TrueType encoding");
    }

    /** Copies the base encoding; WinAnsi's bullet fillers other than code 149 become .notdef. */
    private static void fill(String[] out, Encoding base) {
        for (int i = 0; i < 256; i++) {
            String name = base.getName(i);
            boolean filler = base == WinAnsiEncoding.INSTANCE && "bullet".equals(name) && i != BULLET;
            out[i] = filler ? ".notdef" : name;
        }
    }

    /**
     * The code map of a sfnt cmap subtable (formats 0, 4, and 6). When {@code sample} is given,
     * it receives the first mapped code, from which the base of the symbol code range is taken.
     */
    private static Map<Integer, Integer> subtable(byte[] t, long offset, int[] sample) {
        Map<Integer, Integer> map = new HashMap<>();
        if (offset < 0 || offset + 2 > t.length) {
            return map;
        }
        int at = (int) offset;
        int format = u16(t, at);
        if (format == 0) {
            for (int i = 0; i < 256 && at + 6 + i < t.length; i++) {
                put(map, sample, i, t[at + 6 + i] & 0xFF);
            }
        } else if (format == 4 && at + 14 <= t.length) {
            int segCount = u16(t, at + 6) / 2;
            int ends = at + 14;
            int starts = ends + 2 * segCount + 2;
            int deltas = starts + 2 * segCount;
            int ranges = deltas + 2 * segCount;
            if (ranges + 2 * segCount > t.length) {
                return map;
            }
            for (int i = 0; i < segCount; i++) {
                int end = u16(t, ends + 2 * i);
                int start = u16(t, starts + 2 * i);
                int delta = u16(t, deltas + 2 * i);
                int range = u16(t, ranges + 2 * i);
                if (range == 0) {
                    for (int j = start; j <= end; j++) {
                        put(map, sample, j, (delta + j) & 0xFFFF);
                    }
                } else if (start != 0xFFFF && end != 0xFFFF) {
                    for (int j = 0; j <= end - start; j++) {
                        long glyphAt =
                                ranges + 2L * segCount + ((range / 2 + j + (i - segCount)) * 2L);
                        int glyph =
                                glyphAt < 0 || glyphAt + 2 > t.length
                                        ? 0
                                        : u16(t, (int) glyphAt);
                        int gid = glyph == 0 ? 0 : (glyph + delta) & 0xFFFF;
                        put(map, sample, start + j, gid);
                    }
                }
            }
        } else if (format == 6 && at + 10 <= t.length) {
            int first = u16(t, at + 6);
            int count = u16(t, at + 8);
            for (int i = 0; i < count && at + 10 + 2 * i + 2 <= t.length; i++) {
                put(map, sample, first + i, u16(t, at + 10 + 2 * i));
            }
        }
        return map;
    }

    private static void put(Map<Integer, Integer> map, int[] sample, int code, int gid) {
        if (sample != null && sample[0] < 0) {
            sample[0] = code;
        }
        map.put(code, gid);
    }

    private static int u16(byte[] b, int at) {
        return ((b[at] & 0xFF) << 8) | (b[at + 1] & 0xFF);
    }

    private static long u32(byte[] b, int at) {
        return ((long) (b[at] & 0xFF) << 24)
                | ((b[at + 1] & 0xFF) << 16)
                | ((b[at + 2] & 0xFF) << 8)
                | (b[at + 3] & 0xFF);
    }
}
