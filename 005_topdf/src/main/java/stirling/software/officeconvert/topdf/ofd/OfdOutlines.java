/*
 * Loads a font program either at once (of) or on first use (lazy), then answers advance widths and
 * y-flipped glyph outlines in em units. Both queries call load() first, which parses the pending
 * bytes once and copies the parsed font and scale into this instance. Outlines are cached per
 * glyph index, misses included.
 */
package stirling.software.officeconvert.topdf.ofd;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.fontbox.cff.CFFCIDFont;
import org.apache.fontbox.cff.CFFFont;
import org.apache.fontbox.cff.CFFParser;
import org.apache.fontbox.ttf.GlyphData;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBuffer;

// Vector glyph outlines from embedded CFF or TrueType fonts, scaled to one em and flipped to y-down.
final class OfdOutlines {

    /**
     * Beyond this many entries, outlines are computed anew on each call instead of being stored.
     */
    static final int MAX_CACHED = 20_000;

    /**
     * At most one of cff and ttf is set; for a lazy instance both stay null until load() succeeds.
     */
    private CFFFont cff;
    private TrueTypeFont ttf;
    /**
     * Multiplier from font units to ems.
     */
    private double perEm;
    /**
     * Raw bytes of a lazy instance; set to null once parsing has been tried.
     */
    private byte[] pending;
    /**
     * Holds null for glyphs without an outline, so they are not looked up again.
     */
    private final Map<Integer, Shape> cache = new HashMap<>();

    static OfdOutlines of(byte[] bytes) {
        if (bytes == null || bytes.length < 4)
            return null;
        try {
            // Data starting with bytes 1 and 0 is parsed as CFF and only its first font is used;
            // everything else is tried as TrueType.
            if (bytes[0] == 1 && bytes[1] == 0) {
                List<CFFFont> fonts = new CFFParser().parse(new RandomAccessReadBuffer(bytes));
                if (fonts.isEmpty())
                    return null;
                CFFFont font = fonts.get(0);
                List<?> matrix = font.getFontMatrix();
                // The first font-matrix entry is the scale; a missing or non-positive entry falls
                // back to 0.001, that is 1000 units per em.
                double perEm = matrix != null && !matrix.isEmpty()
                        && ((Number) matrix.get(0)).doubleValue() > 0
                                ? ((Number) matrix.get(0)).doubleValue() : 0.001;
                return new OfdOutlines(font, null, perEm);
            }
            TrueTypeFont font = new TTFParser(true).parse(new RandomAccessReadBuffer(bytes));
            int perEm = font.getUnitsPerEm();
            // Example: 2048 units per em gives 1/2048, so an advance of 1229 units is about 0.6
            // em.
            return new OfdOutlines(null, font, 1.0 / (perEm > 0 ? perEm : 1000));
        } catch (IOException | RuntimeException notAFont) {
            return null;
        }
    }

    // Parsing is deferred until the first advance() or outline() call.
    static OfdOutlines lazy(byte[] bytes) {
        if (bytes == null || bytes.length < 4)
            return null;
        OfdOutlines outlines = new OfdOutlines(null, null, 0);
        outlines.pending = bytes;
        return outlines;
    }

    private OfdOutlines(CFFFont cff, TrueTypeFont ttf, double perEm) {
        this.cff = cff;
        this.ttf = ttf;
        this.perEm = perEm;
    }

    // Advance width in ems; 1 when unknown.
    double advance(int index) {
        load();
        try {
            if (cff != null && index >= 0 && index < cff.getNumCharStrings()) {
                // For CID-keyed CFF the index goes through the charset's GID-to-CID mapping before
                // the charstring lookup.
                int gid = cff instanceof CFFCIDFont
                        ? cff.getCharset().getCIDForGID(index) : index;
                return cff.getType2CharString(gid).getWidth() * perEm;
            }
            if (ttf != null && index >= 0 && index < ttf.getNumberOfGlyphs())
                return ttf.getAdvanceWidth(index) * perEm;
        } catch (IOException | RuntimeException stripped) {
            // unreadable widths fall back to one em
        }
        return 1;
    }

    private void load() {
        if (pending == null)
            return;
        OfdOutlines parsed = of(pending);
        // Cleared before the result is checked, so a failed parse is not retried; the instance
        // then answers an advance of 1 and no outlines.
        pending = null;
        if (parsed == null)
            return;
        this.cff = parsed.cff;
        this.ttf = parsed.ttf;
        this.perEm = parsed.perEm;
    }

    Shape outline(int index) {
        // Glyph 0 and negative indices never get an outline, though advance still accepts 0.
        if (index <= 0)
            return null;
        load();
        Shape cached = cache.get(index);
        // containsKey tells a cached null apart from an absent key.
        if (cached != null || cache.containsKey(index))
            return cached;
        Shape shape = null;
        try {
            GeneralPath path = null;
            if (cff != null && index < cff.getNumCharStrings()) {
                int gid = cff instanceof CFFCIDFont
                        ? cff.getCharset().getCIDForGID(index) : index;
                path = cff.getType2CharString(gid).getPath();
            } else if (ttf != null && index < ttf.getNumberOfGlyphs()) {
                GlyphData glyph = ttf.getGlyph().getGlyph(index);
                path = glyph == null ? null : glyph.getPath();
            }
            if (path != null)
                shape = new AffineTransform(perEm, 0, 0, -perEm, 0, 0).createTransformedShape(path);
        } catch (IOException | RuntimeException corrupt) {
            shape = null;
        }
        if (cache.size() < MAX_CACHED)
            cache.put(index, shape);
        return shape;
    }
}
