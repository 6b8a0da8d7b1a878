/*
 * Looks up the colour's pattern name in the resources and gives -1 unless it names a tiling
 * pattern. An uncoloured pattern converts its own components through the pattern space's
 * underlying space. A coloured one is read token by token from its cell stream. Only g, rg and k
 * operators with the right operand count are averaged.
 */
package stirling.software.officeconvert.extract;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceCMYK;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.color.PDPattern;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDAbstractPattern;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDTilingPattern;

/**
 * The representative tone of a tiling pattern as 0xRRGGBB: an uncoloured pattern is the colour
 * it is painted with, a coloured one the mean of the device fill colours its cell sets.
 * {@code -1} when there is none.
 */
final class PatternTone {

    /**
     * Caps the tokens read from one cell stream, so a very large stream is only partly sampled.
     */
    private static final int MAX_TOKENS = 100_000;

    private PatternTone() {}

    static int of(PDColor colour, PDResources resources) throws IOException {
        PDAbstractPattern pattern = colour.getPatternName() == null || resources == null
                ? null : resources.getPattern(colour.getPatternName());
        if (!(pattern instanceof PDTilingPattern tiling)) {
            return -1;
        }
        if (tiling.getPaintType() == PDTilingPattern.PAINT_UNCOLORED) {
            PDColorSpace space = colour.getColorSpace();
            PDColorSpace under = space instanceof PDPattern p ? p.getUnderlyingColorSpace() : null;
            float[] c = colour.getComponents();
            // With no underlying space, or too few components for it, the result is -1 rather than
            // a conversion.
            if (under == null || c.length < under.getNumberOfComponents()) {
                return -1;
            }
            float[] rgb = under.toRGB(c);
            return pack(rgb[0], rgb[1], rgb[2]);
        }
        float r = 0;
        float g = 0;
        float b = 0;
        int n = 0;
        List<COSBase> operands = new ArrayList<>();
        PDFStreamParser parser = new PDFStreamParser(tiling);
        int tokens = 0;
        // The counter is compared before it is incremented, so at most MAX_TOKENS tokens are
        // examined.
        for (Object token = parser.parseNextToken(); token != null && tokens++ < MAX_TOKENS;
                token = parser.parseNextToken()) {
            if (!(token instanceof Operator op)) {
                if (token instanceof COSBase base) {
                    operands.add(base);
                }
                continue;
            }
            // Each operator takes the operands gathered since the one before it and then clears
            // them, so numbers never carry over.
            float[] v = numbers(operands);
            operands.clear();
            PDColorSpace space = switch (op.getName()) {
                case "g" -> v.length == 1 ? PDDeviceGray.INSTANCE : null;
                case "rg" -> v.length == 3 ? PDDeviceRGB.INSTANCE : null;
                case "k" -> v.length == 4 ? PDDeviceCMYK.INSTANCE : null;
                default -> null;
            };
            if (space != null) {
                float[] rgb = space.toRGB(v);
                r += rgb[0];
                g += rgb[1];
                b += rgb[2];
                n++;
            }
        }
        // Example: a cell setting 1 g and then 0 0 1 rg averages to (0.5, 0.5, 1), which packs as
        // 0x8080FF.
        return n == 0 ? -1 : pack(r / n, g / n, b / n);
    }

    private static float[] numbers(List<COSBase> operands) {
        float[] v = new float[operands.size()];
        for (int i = 0; i < v.length; i++) {
            if (!(operands.get(i) instanceof COSNumber num)) {
                // Any non-number operand empties the array, so the operator fails its length check
                // and is not counted.
                return new float[0];
            }
            v[i] = Math.clamp(num.floatValue(), 0f, 1f);
        }
        return v;
    }

    private static int pack(float r, float g, float b) {
        return (Math.round(Math.clamp(r, 0f, 1f) * 255) << 16) | (Math.round(Math.clamp(g, 0f, 1f) * 255) << 8)
                | Math.round(Math.clamp(b, 0f, 1f) * 255);
    }
}
