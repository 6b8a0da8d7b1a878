/*
 * Wraps an opened font entry so callers get a PDFBox TrueTypeFont plus per-glyph outlines as
 * Java2D paths. outline sends non-PostScript faces to the glyf table. PostScript faces first try
 * the lazy CID-keyed outliner, and when it cannot be opened they fall back to a full CFF parse
 * through cff(). Both kinds of outliner are shared across instances through static caches keyed by
 * file, offset and index and held by soft references, while a failed lazy open is also shared
 * unless it came from an interruption or a file-system error. Entries without a file get a null
 * key, which skips the shared caches, so they rely only on the per-instance fields.
 */
package stirling.software.officeconvert.topdf.font;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.io.Closeable;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

import org.apache.fontbox.cff.CFFCIDFont;
import org.apache.fontbox.cff.CFFFont;
import org.apache.fontbox.cff.CFFParser;
import org.apache.fontbox.ttf.GlyphData;
import org.apache.fontbox.ttf.GlyphTable;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBuffer;

/**
 * A font ready to be embedded: the font entry opened via {@link FontProgram}, exposed as an Apache
 * PDFBox {@link TrueTypeFont}, with glyph outlines read from its TrueType or CFF data.
 *
 * <p>Closing this object closes the font handle held by the font program.
 */
public final class EmbeddableFont implements Closeable {

    /**
     * The open handle: font() reads through it and close() releases it, so the TrueTypeFont must
     * not be used after close.
     */
    private final FontProgram.Opened opened;
    private final FontEntry entry;
    private final String description;

    /**
     * A container identity that survives fresh scans: the file path, the container offset, and the
     * face index together pin the face. {@code EmbeddableFont} itself is not cache-safe because it
     * owns a stateful {@code TrueTypeFont}, so the caches hold the parsed {@link CFFFont} / {@link
     * LazyCidCff} instead.
     */
    private record Key(Path file, long offset, int index) {}

    /** Parsed CFF outlines per container identity. */
    private static final Lru<Key, SoftReference<CFFFont>> PARSED = new Lru<>(4);

    /** Lazy CID-keyed CFF outliner per container identity; see {@link LazyCidCff}. */
    private static final Lru<Key, SoftReference<LazyCidCff>> LAZY = new Lru<>(8);

    /** Identities for which the lazy outliner could not be opened. */
    private static final Lru<Key, Boolean> NOT_LAZY = new Lru<>(64);

    /**
     * Null for in-memory entries, in which case get returns null and put does nothing, leaving
     * only the instance fields as a cache.
     */
    private final Key key;

    /** The fully parsed CFF outlines, used when the lazy outliner is unavailable. */
    private CFFFont outlines;

    /**
     * Strong per-instance copy of the outliner, so a cleared soft reference in LAZY cannot take it
     * away from this instance once it is obtained.
     */
    private LazyCidCff lazy;
    // Set once opening the lazy outliner failed for this instance; never reset.
    private boolean notLazy;

    private EmbeddableFont(FontProgram.Opened opened, FontEntry entry) {
        this.opened = opened;
        this.entry = entry;
        this.description = entry.describe();
        this.key = entry.file() == null ? null : new Key(entry.file(), entry.offset(), entry.index());
    }

    /** Entries held across all shared caches, for leak checks. */
    static int shared() {
        return PARSED.size() + LAZY.size() + NOT_LAZY.size();
    }

    // Shared-cache access gated on the key existing (absent for in-memory entries).
    private static <V> V get(Lru<Key, V> lru, Key key) {
        return key == null ? null : lru.get(key);
    }

    private static <V> void put(Lru<Key, V> lru, Key key, V value) {
        if (key != null) {
            lru.put(key, value);
        }
    }

    /** Opens a font face for embedding. */
    public static EmbeddableFont open(FontFace face) throws IOException {
        Objects.requireNonNull(face, "face");
        FontEntry entry = face.program().entry();
        return new EmbeddableFont(FontProgram.open(entry), entry);
    }

    /** The embedded font, for widths and glyph work. */
    public TrueTypeFont font() {
        return opened.font();
    }

    /** A short human-readable label for this face, used in diagnostics. */
    public String description() {
        return description;
    }

    /**
     * True when this face carries TrueType (glyf) outlines with a loca table; false for PostScript
     * programs or when the tables cannot be read.
     */
    public boolean trueTypeOutlines() {
        // Reading the table map or loca can throw IOException or a runtime error on damaged fonts,
        // and both are reported as having no TrueType outlines.
        try {
            return !entry.postScript()
                    && font().getTableMap().get("glyf") != null
                    && font().getIndexToLocation() != null;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * The outline of one glyph as a Java2D path, or {@code null} for glyph id 0, glyph ids outside
     * the font, or glyphs without outline data.
     *
     * <p>TrueType outlines come from the glyf table. PostScript outlines use the lazy CID-keyed
     * outliner when it can be opened, else a full PDFBox parse of the CFF table; their paths are
     * scaled by the font matrix so they match the TrueType units.
     */
    public GeneralPath outline(int glyphId) throws IOException {
        // Glyph 0 and ids at or past the font's glyph count yield no path; with 100 glyphs only
        // ids 1 to 99 go on.
        if (glyphId <= 0 || glyphId >= font().getNumberOfGlyphs()) {
            return null;
        }
        if (!entry.postScript()) {
            GlyphTable glyph = font().getGlyph();
            GlyphData data = glyph == null ? null : glyph.getGlyph(glyphId);
            return data == null ? null : data.getPath();
        }
        LazyCidCff lazyFont = lazy();
        GeneralPath path;
        List<Number> fontMatrix;
        if (lazyFont != null) {
            // The outliner's own glyph count is checked as well, because it may hold fewer glyphs
            // than the TrueTypeFont reports.
            if (glyphId >= lazyFont.glyphCount()) {
                return null;
            }
            // Copying into a new GeneralPath lets the scaling below change only this result and
            // not the shape held by the outliner.
            path = new GeneralPath(lazyFont.path(glyphId));
            fontMatrix = lazyFont.fontMatrix();
        } else {
            CFFFont cff = cff();
            if (glyphId >= cff.getNumCharStrings()) {
                return null;
            }
            // For CID-keyed fonts the charstring lookup takes a CID, so the glyph id is mapped
            // through the charset, while other CFF fonts are indexed by glyph id directly.
            int charStringIndex = cff instanceof CFFCIDFont cidFont ? cidFont.getCharset().getCIDForGID(glyphId) : glyphId;
            synchronized (cff) {
                // Synchronized because the parsed font is shared across instances through the cache.
                path = new GeneralPath(cff.getType2CharString(charStringIndex).getPath());
            }
            fontMatrix = cff.getFontMatrix();
        }
        // Scale the charstring path by upem * m00 of the font matrix when that differs from 1, so
        // glyph geometry agrees with the upem units used elsewhere.
        if (fontMatrix != null && fontMatrix.size() == 6) {
            // With 1000 units per em and m00 of 0.001, toEm is 1.0 and no transform is applied;
            // with 2048 units per em and the same matrix, paths are scaled by 2.048.
            double toEm = font().getUnitsPerEm() * fontMatrix.get(0).doubleValue();
            // A zero or negative factor is skipped so paths are never collapsed or flipped, and
            // the 1e-6 tolerance avoids scaling by a factor that is effectively 1.
            if (toEm > 0 && Math.abs(toEm - 1.0) > 1.0e-6) {
                path.transform(AffineTransform.getScaleInstance(toEm, toEm));
            }
        }
        return path;
    }

    private LazyCidCff lazy() {
        // Returns at once if there is a cached outliner or if an earlier failure was recorded,
        // whether here or in the shared cache; in the failure case the result is null and outline
        // falls back to cff().
        if (lazy != null || notLazy || get(NOT_LAZY, key) != null) {
            return lazy;
        }
        SoftReference<LazyCidCff> hit = get(LAZY, key);
        // A soft reference that the collector has already cleared gives null here, which leads to
        // opening the outliner again.
        lazy = hit == null ? null : hit.get();
        if (lazy == null) {
            try {
                lazy = LazyCidCff.open(entry);
                put(LAZY, key, new SoftReference<>(lazy));
            } catch (IOException expected) {
                // This instance stops trying; the shared cache only records the failure when it
                // was not caused by an interruption or a file-system problem.
                notLazy = true;
                if (!Failures.interrupted(expected) && !Failures.fileSystem(expected)) {
                    put(NOT_LAZY, key, Boolean.TRUE);
                }
            }
        }
        return lazy;
    }

    private CFFFont cff() throws IOException {
        // Lookup order is the instance field, then the shared soft reference, then a fresh parse
        // that is stored in both places.
        if (outlines == null) {
            SoftReference<CFFFont> hit = get(PARSED, key);
            outlines = hit == null ? null : hit.get();
        }
        if (outlines == null) {
            // The raw table read is capped at 64 MiB.
            byte[] bytes = FontScanner.table(entry, "CFF ", 67108864L);
            List<CFFFont> parsed = new CFFParser().parse(new RandomAccessReadBuffer(bytes));
            // An empty parse result is raised as an IOException, which outline passes on to its
            // caller.
            if (parsed.isEmpty()) {
                throw new IOException("the font has no CFF outlines");
            }
            // Only the first top-level font is used.
            outlines = parsed.get(0);
            put(PARSED, key, new SoftReference<>(outlines));
        }
        return outlines;
    }

    @Override
    public void close() throws IOException {
        opened.close();
    }
}
