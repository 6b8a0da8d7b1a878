package stirling.software.officeconvert.topdf.pdf;

import java.awt.Color;

import stirling.software.officeconvert.topdf.font.FontFace;

/**
 * How a run of text is drawn: face, size in points, colour, extra spacing after each character and
 * each space in points, horizontal scale in percent, and whether it is set in bold by stroking.
 */
public record TextStyle(FontFace face, float size, Color color, float letterSpacing,
        float horizontalScale, float wordSpacing, boolean fakeBold) {

    public static TextStyle of(FontFace face, float size) {
        return new TextStyle(face, size, Color.BLACK, 0, 100f, 0, false);
    }

    public TextStyle color(Color value) {
        return new TextStyle(face, size, value, letterSpacing, horizontalScale, wordSpacing, fakeBold);
    }

    public TextStyle face(FontFace value) {
        return new TextStyle(value, size, color, letterSpacing, horizontalScale, wordSpacing, fakeBold);
    }

    public TextStyle horizontalScale(float percent) {
        return new TextStyle(face, size, color, letterSpacing, percent, wordSpacing, fakeBold);
    }
}
