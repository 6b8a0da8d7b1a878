/*
 * Converts one SVG drawing's bytes to PDF output by parsing them with SvgDoc and drawing with
 * SvgDraw, returning the draw's result.
 */
package stirling.software.officeconvert.topdf.html;

import java.io.IOException;
import java.util.List;

import stirling.software.officeconvert.topdf.font.FontLibrary;
import stirling.software.officeconvert.topdf.pdf.PdfOutput;

/** The public entry point for converting one SVG drawing. */
public final class SvgPages {

    private SvgPages() {
    }

    /** Parses and draws an SVG, reporting nesting too deep to convert as an IOException. */
    public static boolean draw(byte[] bytes, PdfOutput out, FontLibrary fonts, List<String> ocr) throws IOException {
        try {
            return SvgDraw.render(SvgDoc.parse(bytes), out, fonts, ocr);
        } catch (StackOverflowError e) {
            throw new IOException("The SVG drawing is nested too deeply to convert", e);
        }
    }
}
