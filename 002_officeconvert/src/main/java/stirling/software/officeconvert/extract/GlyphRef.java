/*
 * Holds reference glyphs read lazily from the resource glyph-refs.txt. Each line is parsed into a
 * print that can be compared with those from GlyphPrint.of. all uses double-checked locking on a
 * volatile field so load runs once per class loader. A missing resource caches an empty list for
 * good, while a read error or malformed line throws and leaves the field null, so the next call
 * tries again.
 */
package stirling.software.officeconvert.extract;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One reference glyph: the text it stands for, its style bits and its print.
 *
 * <p>References are read once from a plain-text classpath resource, one glyph per line; empty
 * lines and lines starting with {@code #} are skipped.
 */
record GlyphRef(String text, int style, GlyphPrint print) {

    /** The style bits of a reference glyph. */
    static final int BOLD = 1;
    /**
     * Bits combine; for example, 3 is bold italic and 12 is sans mono.
     */
    static final int ITALIC = 2;
    static final int SANS = 4;
    static final int MONO = 8;

    private static final String RESOURCE = "glyph-refs.txt";

    /**
     * Volatile so a thread that reads a non-null value also sees the fully built list.
     */
    private static volatile List<GlyphRef> all;

    /** Every shipped glyph, or none when the resource is not on the classpath. */
    static List<GlyphRef> all() {
        List<GlyphRef> refs = all;
        if (refs == null) {
            synchronized (GlyphRef.class) {
                refs = all;
                if (refs == null) {
                    refs = load();
                    all = refs;
                }
            }
        }
        return refs;
    }

    private static List<GlyphRef> load() {
        List<GlyphRef> refs = new ArrayList<>();
        // A name without a leading slash is resolved relative to this class's package.
        try (InputStream in = GlyphRef.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                return List.of();
            }
            BufferedReader reader =
                    new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
            for (String line = reader.readLine();
                    line != null;
                    line = reader.readLine()) {
                if (line.isEmpty() || line.charAt(0) == '#') {
                    continue;
                }
                // A malformed line makes parse throw a runtime exception, which leaves all()
                // without caching anything.
                refs.add(parse(line));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The list is returned as an unmodifiable copy, so callers cannot change the shared cache.
        return List.copyOf(refs);
    }

    /**
     * One line, {@code text|style|box|darkness}: the text as space-separated hex code points, the
     * style bits as a decimal number, the box as five numbers in thousandths (left bottom right top,
     * then the advance), the darkness as the 16x16 grid one hex digit to a cell.
     */
    static GlyphRef parse(String line) {
        String[] parts = line.split("\\|");
        StringBuilder text = new StringBuilder();
        // For example, "66 69" becomes "fi".
        for (String cp : parts[0].split(" ")) {
            text.appendCodePoint(Integer.parseInt(cp, 16));
        }
        String[] box = parts[2].split(" ");
        float[] cells = new float[GlyphPrint.GRID * GlyphPrint.GRID];
        for (int i = 0; i < cells.length; i++) {
            // Each hex digit from 0 to 15 becomes a value from 0 to 1, so 'F' gives 1.0 and '8'
            // gives about 0.53; the field needs at least 256 characters.
            cells[i] = Character.digit(parts[3].charAt(i), 16) / (float) 0xF;
        }
        return new GlyphRef(
                text.toString(),
                Integer.parseInt(parts[1]),
                new GlyphPrint(
                        cells,
                        num(box[0]),
                        num(box[1]),
                        num(box[2]),
                        num(box[3]),
                        num(box[4])));
    }

    private static float num(String s) {
        // For example, "-125" becomes -0.125 and "1000" becomes 1.0.
        return Integer.parseInt(s) / 1000f;
    }
}
