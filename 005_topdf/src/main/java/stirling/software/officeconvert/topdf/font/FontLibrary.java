package stirling.software.officeconvert.topdf.font;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.apache.fontbox.ttf.FontHeaders;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.io.RandomAccessReadBufferedFile;

/**
 * The fonts a conversion may use: the faces found in the given font files and folders, each read
 * from its table headers only and loaded on first use.
 */
public final class FontLibrary {
    /** Families tried, in order, when the one asked for is missing and any face will do. */
    private static final List<String> LAST_RESORT = List.of(
            "Liberation Serif", "Times New Roman", "DejaVu Serif", "Noto Serif",
            "Liberation Sans", "Arial", "DejaVu Sans", "Noto Sans");
    private static final int MAX_FILES = 20_000;

    /** A face as scanned: where it is, its family and style; loaded lazily. */
    private static final class Scanned {
        final FontEntry entry;
        final String family;
        final boolean bold;
        final boolean italic;
        FontFace face;
        boolean failed;

        Scanned(FontEntry entry, String family, boolean bold, boolean italic) {
            this.entry = entry;
            this.family = family;
            this.bold = bold;
            this.italic = italic;
        }
    }

    private final List<Scanned> faces;
    /** Family names (lower case) standing for another family of the library. */
    private final Map<String, String> substitutes;

    private FontLibrary(List<Scanned> faces) {
        this(faces, Map.of());
    }

    private FontLibrary(List<Scanned> faces, Map<String, String> substitutes) {
        this.faces = faces;
        this.substitutes = substitutes;
    }

    /** A library of the fonts in the given files and folders (searched recursively). */
    public static FontLibrary of(List<Path> locations) {
        var faces = new ArrayList<Scanned>();
        for (Path location : locations) {
            if (!Files.exists(location)) {
                continue;
            }
            try (Stream<Path> files = Files.isDirectory(location) ? Files.walk(location) : Stream.of(location)) {
                files.filter(Files::isRegularFile).limit(MAX_FILES).forEach(file -> scan(file, faces));
            } catch (IOException | RuntimeException unreadable) {
                // A folder that cannot be listed adds no fonts.
            }
        }
        return new FontLibrary(faces);
    }

    /** A face read from font bytes embedded in a document. */
    public static FontFace documentFont(byte[] bytes) throws IOException {
        FontHeaders headers = new TTFParser(true).parseTableHeaders(new RandomAccessReadBuffer(bytes));
        if (headers.getError() != null) {
            throw new IOException("the embedded font cannot be read: " + headers.getError());
        }
        int style = headers.getHeaderMacStyle() == null ? 0 : headers.getHeaderMacStyle();
        return FontFace.load(new FontEntry(null, bytes, 0, 0, headers.isOpenTypePostScript()),
                headers.getFontFamily(), (style & 1) != 0, (style & 2) != 0);
    }

    /**
     * As {@link #exact}, but a family that is missing is looked up under the family registered as
     * its substitute.
     */
    public synchronized FontFace find(String family, boolean bold, boolean italic) {
        FontFace face = exact(family, bold, italic);
        String substitute = face == null ? substitute(family) : null;
        return substitute != null ? exact(substitute, bold, italic) : face;
    }

    /**
     * The face of the family (compared without case) closest to the style: the exact style first,
     * then one with the same weight, then any; null when the family is missing or cannot be read.
     */
    public synchronized FontFace exact(String family, boolean bold, boolean italic) {
        if (family == null) {
            return null;
        }
        String wanted = family.strip().toLowerCase(Locale.ROOT);
        Scanned best = null;
        int bestScore = -1;
        for (Scanned s : faces) {
            if (s.failed || s.family == null || !s.family.toLowerCase(Locale.ROOT).equals(wanted)) {
                continue;
            }
            int score = (s.bold == bold ? 2 : 0) + (s.italic == italic ? 1 : 0);
            if (score > bestScore) {
                best = s;
                bestScore = score;
            }
        }
        if (best == null) {
            return null;
        }
        FontFace face = load(best);
        // A face that failed to load drops out, so the next best is tried.
        return face != null ? face : exact(family, bold, italic);
    }

    /**
     * A face for text no asked-for family could set: a common text family in the style when there
     * is one, else any face of the library; null when the library has no readable face.
     */
    public synchronized FontFace lastResort(boolean bold, boolean italic) {
        for (String family : LAST_RESORT) {
            FontFace face = find(family, bold, italic);
            if (face != null) {
                return face;
            }
        }
        for (Scanned s : faces) {
            if (s.bold == bold && s.italic == italic && load(s) != null) {
                return s.face;
            }
        }
        for (Scanned s : faces) {
            if (load(s) != null) {
                return s.face;
            }
        }
        return null;
    }

    /**
     * This library with the faces of the given font files held in memory added; bytes that are not
     * a readable font add nothing.
     */
    public synchronized FontLibrary withFonts(List<byte[]> fonts) {
        var all = new ArrayList<>(faces);
        for (byte[] bytes : fonts) {
            try {
                FontHeaders headers = new TTFParser(true).parseTableHeaders(new RandomAccessReadBuffer(bytes));
                add(all, new FontEntry(null, bytes, 0, 0, headers.isOpenTypePostScript()), headers);
            } catch (IOException | RuntimeException unreadable) {
                // Bytes that are no font add no faces.
            }
        }
        return new FontLibrary(all, substitutes);
    }

    /** This library with each name (compared without case) standing for the family it maps to. */
    public FontLibrary withSubstitutes(Map<String, String> names) {
        var all = new HashMap<>(substitutes);
        names.forEach((name, family) -> all.put(name.strip().toLowerCase(Locale.ROOT), family));
        return new FontLibrary(faces, all);
    }

    /** The family names of the library's faces. */
    public synchronized SortedSet<String> families() {
        var names = new TreeSet<String>();
        for (Scanned s : faces) {
            if (!s.failed && s.family != null) {
                names.add(s.family);
            }
        }
        return names;
    }

    /** Faces drawn in the same manner, though not metric-compatible, keyed by lower-cased family. */
    private static final Map<String, List<String>> LOOK_ALIKES = Map.ofEntries(
            Map.entry("verdana", List.of("DejaVu Sans", "Bitstream Vera Sans")),
            Map.entry("tahoma", List.of("DejaVu Sans", "Noto Sans")),
            Map.entry("segoe ui", List.of("Noto Sans", "Open Sans", "DejaVu Sans")),
            Map.entry("trebuchet ms", List.of("Fira Sans", "DejaVu Sans")),
            Map.entry("lucida grande", List.of("DejaVu Sans", "Noto Sans")),
            Map.entry("palatino", List.of("TeX Gyre Pagella", "P052", "URW Palladio L")),
            Map.entry("palatino linotype", List.of("TeX Gyre Pagella", "P052", "URW Palladio L")),
            Map.entry("book antiqua", List.of("TeX Gyre Pagella", "P052", "URW Palladio L")),
            Map.entry("century schoolbook", List.of("TeX Gyre Schola", "C059")),
            Map.entry("bookman old style", List.of("TeX Gyre Bonum", "URW Bookman")),
            Map.entry("garamond", List.of("EB Garamond", "Cormorant Garamond")),
            Map.entry("avant garde", List.of("TeX Gyre Adventor", "URW Gothic")),
            Map.entry("century gothic", List.of("TeX Gyre Adventor", "URW Gothic")),
            Map.entry("consolas", List.of("Inconsolata", "DejaVu Sans Mono")),
            Map.entry("lucida console", List.of("DejaVu Sans Mono", "Noto Sans Mono")),
            Map.entry("monaco", List.of("DejaVu Sans Mono", "Noto Sans Mono")),
            Map.entry("menlo", List.of("DejaVu Sans Mono", "Noto Sans Mono")),
            Map.entry("comic sans ms", List.of("Comic Neue")),
            Map.entry("impact", List.of("Anton", "Oswald")));

    /** Families that look like the given one without sharing its metrics; empty when none is known. */
    public static List<String> lookAlikes(String family) {
        return family == null
                ? List.of() : LOOK_ALIKES.getOrDefault(family.strip().toLowerCase(Locale.ROOT), List.of());
    }

    /** The family standing in for the given name, or null when none was registered. */
    public String substitute(String family) {
        return family == null ? null : substitutes.get(family.strip().toLowerCase(Locale.ROOT));
    }

    /**
     * A face that has a glyph for the code point, for text the given face cannot set: one of the
     * same style first, then any; null when no face of the library covers it.
     */
    public synchronized FontFace fallback(int codePoint, FontFace face) {
        return fallback(codePoint, face != null && face.bold(), face != null && face.italic(), face);
    }

    /** A face that has a glyph for the code point: one of the style first, then any; null when none. */
    public synchronized FontFace fallback(int codePoint, boolean bold, boolean italic) {
        return fallback(codePoint, bold, italic, null);
    }

    private FontFace fallback(int codePoint, boolean bold, boolean italic, FontFace face) {
        for (int pass = 0; pass < 2; pass++) {
            for (Scanned s : faces) {
                if (pass == 0 && (s.bold != bold || s.italic != italic)) {
                    continue;
                }
                FontFace candidate = load(s);
                if (candidate != null && candidate != face && candidate.covers(codePoint)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    private static FontFace load(Scanned s) {
        if (s.face == null && !s.failed) {
            try {
                s.face = FontFace.load(s.entry, s.family, s.bold, s.italic);
            } catch (IOException e) {
                s.failed = true;
            }
        }
        return s.face;
    }

    /** Adds the faces of one file: a single font, or each font of a collection. */
    private static void scan(Path file, List<Scanned> faces) {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        if (!name.endsWith(".ttf") && !name.endsWith(".otf") && !name.endsWith(".ttc") && !name.endsWith(".otc")) {
            return;
        }
        try {
            byte[] tag = new byte[12];
            try (InputStream in = Files.newInputStream(file)) {
                if (in.readNBytes(tag, 0, 12) < 12) {
                    return;
                }
            }
            if (tag[0] == 't' && tag[1] == 't' && tag[2] == 'c' && tag[3] == 'f') {
                int count = (int) Math.min(u32(tag, 8), 256);
                byte[] offsets = new byte[4 * count];
                try (var raf = new java.io.RandomAccessFile(file.toFile(), "r")) {
                    raf.seek(12);
                    raf.readFully(offsets);
                }
                int[] index = {0};
                org.apache.fontbox.ttf.TrueTypeCollection.processAllFontHeaders(file.toFile(), headers -> {
                    int i = index[0]++;
                    if (i < count) {
                        add(faces, new FontEntry(file, null, u32(offsets, 4 * i), i, headers.isOpenTypePostScript()), headers);
                    }
                });
            } else {
                try (var read = new RandomAccessReadBufferedFile(file)) {
                    FontHeaders headers = new TTFParser(false).parseTableHeaders(read);
                    add(faces, new FontEntry(file, null, 0, 0, headers.isOpenTypePostScript()), headers);
                }
            }
        } catch (IOException | RuntimeException unreadable) {
            // An unreadable font file adds no faces.
        }
    }

    private static void add(List<Scanned> faces, FontEntry entry, FontHeaders headers) {
        if (headers.getError() != null || headers.getFontFamily() == null) {
            return;
        }
        int style = headers.getHeaderMacStyle() == null ? 0 : headers.getHeaderMacStyle();
        String sub = headers.getFontSubFamily() == null ? "" : headers.getFontSubFamily().toLowerCase(Locale.ROOT);
        boolean bold = (style & 1) != 0 || sub.contains("bold");
        boolean italic = (style & 2) != 0 || sub.contains("italic") || sub.contains("oblique");
        faces.add(new Scanned(entry, headers.getFontFamily(), bold, italic));
    }

    private static long u32(byte[] b, int at) {
        return ((long) (b[at] & 0xFF) << 24) | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | (b[at + 3] & 0xFF);
    }
}
