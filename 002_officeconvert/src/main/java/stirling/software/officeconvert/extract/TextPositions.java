package stirling.software.officeconvert.extract;

import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;

/** Shared tables for reading text from glyph codes. */
final class TextPositions {

    /** The Adobe glyph list that glyph names are read through. */
    static final GlyphList GLYPHS = GlyphList.getAdobeGlyphList();

    private TextPositions() {}
}
