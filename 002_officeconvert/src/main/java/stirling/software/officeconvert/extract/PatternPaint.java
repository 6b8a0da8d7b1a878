/*
 * Turns a pattern fill into one packed 0xRRGGBB value for a given point. `at` looks up the pattern
 * by name in the resources. A shading pattern goes to `shadingAt`, which maps the point into
 * pattern space, reduces it to a parameter t on the gradient, maps t through the Domain and
 * evaluates the shading function. Other patterns are passed to `PatternTone.of`. Every failure,
 * including any IOException or RuntimeException, ends as -1; since a real result fits in 24 bits,
 * -1 can never be mistaken for a colour.
 */
package stirling.software.officeconvert.extract;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.io.IOException;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDAbstractPattern;
import org.apache.pdfbox.pdmodel.graphics.pattern.PDShadingPattern;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShading;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShadingType2;
import org.apache.pdfbox.pdmodel.graphics.shading.PDShadingType3;

/**
 * The paint a pattern carries at a point: an axial or radial shading is evaluated there, and
 * other patterns give their representative tone. An unresolvable or malformed pattern, or a
 * shading that cannot be evaluated at the point, returns {@code -1}.
 */
final class PatternPaint {

    private PatternPaint() {}

    static int at(PDColor colour, PDResources resources, float x, float y) {
        try {
            COSName name = colour.getPatternName();
            PDAbstractPattern pattern = name == null || resources == null
                    ? null : resources.getPattern(name);
            if (pattern instanceof PDShadingPattern shaded) {
                return shadingAt(shaded, x, y);
            }
            return pattern == null ? -1 : PatternTone.of(colour, resources);
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    private static int shadingAt(PDShadingPattern pattern, float x, float y) throws IOException {
        PDShading shading = pattern.getShading();
        if (!(shading instanceof PDShadingType2) && !(shading instanceof PDShadingType3)) {
            // Only axial and radial shadings are evaluated.
            return -1;
        }
        AffineTransform toPattern;
        try {
            // The pattern matrix maps pattern space to user space, so its inverse brings the point
            // into the space the Coords are written in; a singular matrix, such as one with a zero
            // scale, gives -1.
            toPattern = pattern.getMatrix().createAffineTransform().createInverse();
        } catch (NoninvertibleTransformException e) {
            return -1;
        }
        Point2D p = toPattern.transform(new Point2D.Float(x, y), null);
        COSArray coords = shading.getCOSObject().getCOSArray(COSName.COORDS);
        // Axial Coords are x0 y0 x1 y1 and radial Coords are x0 y0 r0 x1 y1 r1, so fewer than 4 or
        // 6 numbers cannot be evaluated.
        if (coords == null || coords.size() < (shading instanceof PDShadingType3 ? 6 : 4)) {
            return -1;
        }
        float[] c = coords.toFloatArray();

        float t;
        if (shading instanceof PDShadingType3) {
            // t is the distance from the second centre, less r0, divided by r1 - r0, with both r1
            // and the divisor floored at 0.001. Example: r0 = 0 and r1 = 10 with the point 5 away
            // from the centre gives t = 0.5.
            double r1 = Math.max(c[5], 0.001);
            t = (float) ((p.distance(c[3], c[4]) - c[2])
                    / Math.max(r1 - c[2], 0.001));
        } else {
            double dx = c[2] - c[0];
            double dy = c[3] - c[1];
            double len = dx * dx + dy * dy;
            if (len <= 0) {
                return -1;
            }
            // Projects the point onto the axis. Example: for the axis (0,0)-(100,0), the point x =
            // 25 gives t = 0.25.
            t = (float) (((p.getX() - c[0]) * dx + (p.getY() - c[1]) * dy) / len);
        }
        // A t outside 0..1 is painted only when Extend is true for that end; otherwise the point
        // lies outside the shading.
        if ((t < 0 && !extended(shading, 0)) || (t > 1 && !extended(shading, 1))) {
            return -1;
        }
        t = Math.clamp(t, 0, 1);
        float t0 = 0;
        float t1 = 1;
        // Domain defaults to 0..1, and t is mapped linearly into it. Example: with Domain [2 4], t
        // = 0.5 evaluates the function at 3.
        COSArray domain = shading.getCOSObject().getCOSArray(COSName.DOMAIN);
        if (domain != null && domain.size() >= 2) {
            float[] d = domain.toFloatArray();
            t0 = d[0];
            t1 = d[1];
        }
        float[] rgb = shading.getColorSpace().toRGB(
                shading.evalFunction(t0 + t * (t1 - t0)));
        // Each RGB component is clamped, scaled to 0..255 and shifted in, so the three components
        // make 0xRRGGBB.
        int out = 0;
        for (float v : rgb) {
            out = (out << 8) | Math.round(Math.clamp(v, 0, 1) * 255);
        }
        return out;
    }

    private static boolean extended(PDShading shading, int end) {
        COSArray ends = shading.getCOSObject().getCOSArray(COSName.EXTEND);
        // A missing or short Extend array counts as not extended.
        return ends != null && ends.size() > end
                && COSBoolean.TRUE.equals(ends.getObject(end));
    }
}
