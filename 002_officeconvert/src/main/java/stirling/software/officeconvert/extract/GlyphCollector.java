package stirling.software.officeconvert.extract;

/** Glyphs as a page's text operators draw them, before layout. */
final class GlyphCollector {

    private GlyphCollector() {}

    /**
     * One drawn glyph with its writing direction in degrees, whether it is drawn invisibly
     * (render mode 3 or clipped away), and its origin in page space.
     */
    record RawGlyph(Glyph glyph, int direction, boolean invisible, float originX, float originY) {}
}
