/*
 * Converts PDF fill colours into packed 0xRRGGBB integers. `fillOperators` supplies the
 * non-stroking colour operators, which an engine must register to keep its fill colour current.
 * `toRgb` then converts that colour, handling CalGray itself and passing every other space to its
 * own `toRGB`.
 */
package stirling.software.officeconvert.extract;

import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.contentstream.operator.OperatorProcessor;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColor;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColorN;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingColorSpace;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingDeviceCMYKColor;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingDeviceGrayColor;
import org.apache.pdfbox.contentstream.operator.color.SetNonStrokingDeviceRGBColor;

import org.apache.pdfbox.pdmodel.graphics.color.PDCalGray;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;

/** The shared colour policy: a PDF colour becomes an sRGB value for a model sink. */
public final class PdfColours {

    private PdfColours() {}

    /** The fill-colour operators, which an engine that reads only text does not follow by itself. */
    public static List<OperatorProcessor> fillOperators(PDFStreamEngine engine) {
        return List.of(new SetNonStrokingColorSpace(engine), new SetNonStrokingColor(engine),
                new SetNonStrokingColorN(engine), new SetNonStrokingDeviceGrayColor(engine),
                new SetNonStrokingDeviceRGBColor(engine), new SetNonStrokingDeviceCMYKColor(engine));
    }

    /**
     * Returns 0xRRGGBB. The fallback is returned for a null colour or when the conversion throws.
     */
    public static int toRgb(PDColor colour, int fallback) {
        if (colour == null) {
            return fallback;
        }
        try {
            PDColorSpace space = colour.getColorSpace();
            if (space == null) {
                // With no colour space, PDColor's own conversion is used, and the mask keeps only
                // the low 24 RGB bits.
                return colour.toRGB() & 0xFFFFFF;
            }
            if (space instanceof PDCalGray cal && colour.getComponents().length > 0) {
                // The clamped grey raised to the CalGray gamma gives linear light, which is then
                // sRGB-encoded. Example: 0.5 with gamma 2.2 gives about 0.218, which encodes to
                // about 0.504 and becomes channel 128.
                int grey = channel(srgb((float) Math.pow(
                        Math.clamp(colour.getComponents()[0], 0, 1), cal.getGamma())));
                return grey << 16 | grey << 8 | grey;
            }
            float[] rgb = space.toRGB(colour.getComponents());
            return channel(rgb[0]) << 16 | channel(rgb[1]) << 8 | channel(rgb[2]);
        } catch (IOException | RuntimeException e) {
            return fallback;
        }
    }

    private static float srgb(float linear) {
        // This is the sRGB transfer curve, linear below 0.0031308 and a 1/2.4 power above it.
        return linear <= 0.0031308F ? 12.92F * linear
                : (float) (1.055 * Math.pow(linear, 1 / 2.4) - 0.055);
    }

    private static int channel(float value) {
        // NaN becomes 0, and other values are clamped and rounded. Example: 0.5 gives 127.5, which
        // rounds to 128.
        return Float.isNaN(value) ? 0 : Math.round(Math.clamp(value, 0, 1) * 255);
    }
}
