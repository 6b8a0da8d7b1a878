package stirling.software.officeconvert.pdfa;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.CmapSubtable;
import org.apache.fontbox.ttf.TrueTypeFont;

import stirling.software.officeconvert.topdf.font.EmbeddableFont;
import stirling.software.officeconvert.topdf.font.FontFace;
import stirling.software.officeconvert.topdf.font.FontLibrary;

/** The glyph machinery behind one substituted font: a primary TrueType program chosen from the font library, plus
 * per-character fallback programs opened lazily for codes the primary cannot draw. Every program opened is closed with
 * this source. */
final class GlyphSource implements Closeable {

    /** At most this many codes the named face lacks are probed for library fallbacks. */
    private static final int FALLBACK_PROBES = 8;

    private final FontLibrary library;
    private final EmbeddableFont primary;
    private final boolean bold;
    private final boolean italic;
    private final boolean symbol;
    private final List<EmbeddableFont> opened = new ArrayList<>();
    private final Map<String, Optional<EmbeddableFont>> fallbacks = new HashMap<>();

    private GlyphSource(FontLibrary library, EmbeddableFont primary, boolean bold, boolean italic,
                        boolean symbol) {
        this.library = library;
        this.primary = primary;
        this.bold = bold;
        this.italic = italic;
        this.symbol = symbol;
        this.opened.add(primary);
    }

    /** Opens a source for the named font with no knowledge of the codes it has to draw. */
    static GlyphSource open(FontLibrary library, BaseFontName name) throws IOException {
        return open(library, name, List.<Integer>of(), null);
    }

    // Common families of the kind the named one is (monospaced, serif or sans), to stand in for it when it is missing.
    private static List<String> standIns(String family) {
        String f = family.toLowerCase(Locale.ROOT);
        if (f.contains("courier") || f.contains("mono")) {
            return List.of("Liberation Mono", "Courier New", "DejaVu Sans Mono", "Noto Sans Mono");
        } else if (f.contains("helvetica") || f.contains("arial") || f.contains("sans")) {
            return List.of("Liberation Sans", "Arial", "DejaVu Sans", "Noto Sans");
        } else if (f.contains("times") || f.contains("serif")) {
            return List.of("Liberation Serif", "Times New Roman", "DejaVu Serif", "Noto Serif");
        }
        return List.of();
    }

    /** Selects the program to draw from. {@code needed} are the code points the document shows through the font;
     * {@code eastAsianFamily}, when not null, is a CJK family to try before the named one. Falls back to the library's
     * last resort, and fails only when no usable TrueType program is available at all. */
    static GlyphSource open(FontLibrary library, BaseFontName name, Collection<Integer> needed,
                            String eastAsianFamily) throws IOException {
        boolean symbol = "Symbol".equals(name.family()) || "ZapfDingbats".equals(name.family());
        boolean bold = name.bold();
        boolean italic = name.italic();
        FontFace named = library.find(name.family(), bold, italic);
        for (String family : standIns(name.family())) {
            named = named == null ? library.find(family, bold, italic) : named;
        }
        if (named == null) {
            named = library.lastResort(bold, italic);
        }
        // Candidates in the order worth trying.
        List<FontFace> candidates = new ArrayList<>();
        if (!symbol) {
            String compact = name.family().replace(" ", "");
            FontFace whole = compact.equals(name.family()) ? null : library.find(compact, bold, italic);
            boolean eastAsian = eastAsianFamily != null || named.eastAsian()
                    || (whole != null && whole.eastAsian());
            // The family with its spaces removed comes first when it resolves to an East-Asian face.
            if (whole != null && whole.eastAsian()) {
                candidates.add(whole);
            }
            if (eastAsianFamily != null) {
                candidates.add(library.find(eastAsianFamily, bold, italic));
            }
            candidates.add(named);
            Set<Integer> wanted = new LinkedHashSet<>(needed);
            // An East-Asian first candidate that covers every shown code is taken as is.
            if (eastAsian && !wanted.isEmpty() && coversAll(candidates.get(0), wanted)) {
                EmbeddableFont f = usable(candidates.get(0));
                if (f != null) {
                    return new GlyphSource(library, f, bold, italic, symbol);
                }
            }
            if (!wanted.isEmpty()) {
                // Add library fallbacks for a bounded number of codes the named face lacks, then rank by coverage.
                int probes = 0;
                for (int cp : wanted) {
                    if (probes >= FALLBACK_PROBES) {
                        break;
                    }
                    if (!named.covers(cp)) {
                        probes++;
                        FontFace f = library.fallback(cp, bold, italic);
                        if (f != null) {
                            candidates.add(f);
                        }
                    }
                }
                candidates = ranked(candidates, wanted, eastAsian ? null : named);
            }
        } else {
            candidates.add(named);
        }
        for (FontFace face : candidates) {
            EmbeddableFont f = usable(face);
            if (f != null) {
                return new GlyphSource(library, f, bold, italic, symbol);
            }
        }
        EmbeddableFont f = usable(library.lastResort(bold, italic));
        if (f == null) {
            throw new IOException("No TrueType font is available to stand in for " + name.family());
        }
        return new GlyphSource(library, f, bold, italic, symbol);
    }

    /** A CJK family suited to a CID font's ordering, serif or sans as the base font name (or the descriptor's serif
     * flag) suggests; null for no ordering or one not recognised. */
    static String eastAsianFamily(String ordering, String baseFont, int flags) {
        if (ordering == null) {
            return null;
        }
        String name = baseFont == null ? "" : baseFont.toLowerCase(Locale.ROOT);
        boolean mincho = name.contains("heiseimin") || name.contains("mincho") || name.contains("myeongjo")
                || name.contains("myungjo");
        boolean sans = !mincho && (name.contains("gothic") || name.contains("hei") || name.contains("goth")
                || name.contains("dotum") || name.contains("gulim") || name.contains("sans") || name.contains("kaku"));
        boolean serif = mincho || (!sans && (name.contains("min") || name.contains("song") || name.contains("sun")
                || name.contains("kai") || name.contains("batang") || name.contains("fang")
                || name.contains("serif") || (flags & 0x2) != 0));
        return switch (ordering) {
            case "Japan1", "Japan2" -> serif ? "MS Mincho" : "MS Gothic";
            case "GB1" -> serif ? "SimSun" : "SimHei";
            case "CNS1" -> serif ? "PMingLiU" : "Microsoft JhengHei";
            case "Korea1", "KR" -> serif ? "Batang" : "Malgun Gothic";
            default -> null;
        };
    }

    // Drops repeats of the same program and orders the rest by how many wanted codes each covers, most first. When
    // keepUnlessPoor covers at least half of the wanted codes it is the only candidate returned.
    private static List<FontFace> ranked(List<FontFace> candidates, Set<Integer> wanted, FontFace keepUnlessPoor) {
        List<FontFace> unique = new ArrayList<>();
        List<Integer> scores = new ArrayList<>();
        for (FontFace f : candidates) {
            if (unique.stream().anyMatch(u -> sameProgram(u, f))) {
                continue;
            }
            int covered = 0;
            for (int cp : wanted) {
                if (f.covers(cp)) {
                    covered++;
                }
            }
            unique.add(f);
            scores.add(covered);
        }
        if (keepUnlessPoor != null) {
            int at = unique.indexOf(keepUnlessPoor);
            int own = scores.get(Math.max(0, at));
            if (own * 2 >= wanted.size()) {
                return List.of(keepUnlessPoor);
            }
        }
        List<FontFace> out = new ArrayList<>();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < unique.size(); i++) {
            order.add(i);
        }
        order.sort((a, b) -> Integer.compare(scores.get(b), scores.get(a)));
        for (int i : order) {
            out.add(unique.get(i));
        }
        return out;
    }

    private static boolean coversAll(FontFace face, Set<Integer> wanted) {
        for (int cp : wanted) {
            if (!face.covers(cp)) {
                return false;
            }
        }
        return true;
    }

    private static boolean sameProgram(FontFace a, FontFace b) {
        return a == b || (a.postScriptName() != null && a.postScriptName().equals(b.postScriptName())
                && a.family().equals(b.family()) && a.subfamily().equals(b.subfamily()));
    }

    // Opens the face and keeps it only if it has a Unicode cmap or TrueType outlines; null otherwise.
    private static EmbeddableFont usable(FontFace face) {
        if (face == null) {
            return null;
        }
        EmbeddableFont f;
        try {
            f = EmbeddableFont.open(face);
        } catch (IOException | RuntimeException e) {
            return null;
        }
        boolean keep;
        try {
            keep = f.font().getUnicodeCmapLookup(false) != null || f.trueTypeOutlines();
        } catch (IOException | RuntimeException e) {
            keep = false;
        }
        if (keep) {
            return f;
        }
        try {
            f.close();
        } catch (IOException | RuntimeException ex) {
            // unreadable handle; nothing is owed it
        }
        return null;
    }

    TrueTypeFont font() {
        return primary.font();
    }

    boolean copies() {
        return primary.trueTypeOutlines();
    }

    /** The primary program's description. */
    String description() {
        return primary.description();
    }

    /** Resolves a char code to a glyph id in the primary program. For a symbol font: the glyph name (when outlines are
     * TrueType), then the (3,0) cmap at 0xF000 + code. Then the single Unicode code point, and last the glyph name.
     * 0 when nothing maps. */
    int glyph(int code, String name, String unicode) throws IOException {
        TrueTypeFont ttf = primary.font();
        if (symbol && name != null && copies()) {
            int gid = ttf.nameToGID(name);
            if (gid > 0) {
                return gid;
            }
        }
        if (symbol && name != null) {
            CmapSubtable sym = ttf.getCmap() == null ? null : ttf.getCmap().getSubtable(3, 0);
            if (sym != null && code >= 0) {
                int gid = sym.getGlyphId(0xF000 + code);
                if (gid > 0) {
                    return gid;
                }
            }
        }
        if (unicode != null && unicode.codePointCount(0, unicode.length()) == 1) {
            CmapLookup cmap = ttf.getUnicodeCmapLookup(false);
            int gid = cmap == null ? 0 : cmap.getGlyphId(unicode.codePointAt(0));
            if (gid > 0) {
                return gid;
            }
        }
        if (name != null && !".notdef".equals(name) && copies()) {
            int gid = ttf.nameToGID(name);
            if (gid > 0) {
                return gid;
            }
        }
        return 0;
    }

    /** The primary program's outline for a glyph, scaled to {@code unitsPerEm}. */
    GeneralPath outline(int gid, int unitsPerEm) {
        return scaled(primary, gid, unitsPerEm);
    }

    /** An outline for a single character from the library's fallback program for it, scaled to {@code unitsPerEm}.
     * Null when the text is not one code point or no fallback can draw it. */
    GeneralPath fallback(String unicode, int unitsPerEm) {
        if (unicode == null || unicode.codePointCount(0, unicode.length()) != 1) {
            return null;
        }
        int cp = unicode.codePointAt(0);
        FontFace face = library.fallback(cp, bold, italic);
        if (face == null) {
            return null;
        }
        EmbeddableFont f = fallbacks.computeIfAbsent(key(face), k -> {
            EmbeddableFont t = usable(face);
            if (t != null) {
                opened.add(t);
            }
            return Optional.ofNullable(t);
        }).orElse(null);
        if (f == null) {
            return null;
        }
        try {
            CmapLookup cmap = f.font().getUnicodeCmapLookup(false);
            return scaled(f, cmap == null ? 0 : cmap.getGlyphId(cp), unitsPerEm);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static GeneralPath scaled(EmbeddableFont f, int gid, int unitsPerEm) {
        try {
            GeneralPath p = f.outline(gid);
            if (p == null) {
                return null;
            }
            double k = unitsPerEm / (double) f.font().getUnitsPerEm();
            p.transform(AffineTransform.getScaleInstance(k, k));
            return p;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    // How many programs this source has opened.
    int fontsOpen() {
        return opened.size();
    }

    private static String key(FontFace face) {
        String ps = face.postScriptName();
        return ps != null ? ps : face.family() + "|" + face.subfamily();
    }

    @Override
    public void close() {
        for (EmbeddableFont f : opened) {
            try {
                f.close();
            } catch (IOException e) {
                // closing a verified handle cannot usefully be reported
            }
        }
    }
}
