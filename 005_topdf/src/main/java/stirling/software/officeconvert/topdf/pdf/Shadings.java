/*
 * Turns gradient descriptions into PDF shading objects for PDFBox. shading() clamps and orders the
 * stop offsets, then builds one colour function: either a single linear blend or a stitched chain
 * of blends, each made by pair(). It wraps that function in an axial or radial shading. Channels
 * pass through office() and unit(), which map 0-255 values onto a cached 0-1 table. softMask()
 * paints any shading into a grey transparency group, so a shading made from recolour(gradient,
 * true) turns each stop's alpha into mask luminance.
 */
package stirling.software.officeconvert.topdf.pdf;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.graphics.shading.PDShading;

/**
 * PDF shading construction for gradients: builds an axial or radial PDShading driven by a colour
 * function, a copy of a gradient recoloured to grey from its alpha, and soft masks that paint a
 * shading as a luminosity mask.
 */
final class Shadings {
    private Shadings() {}

    /**
     * Returns a copy of the gradient with opaque stop colours, or, when {@code grayscale} is set,
     * grey stop colours taken from each stop's alpha.
     */
    static Gradient recolour(Gradient gradient, boolean grayscale) {
        // Offsets are copied unchanged. Only the colours change, and in both branches the alpha is
        // dropped from the result.
        var stops = new java.util.ArrayList<Gradient.Stop>();
        for (var stop : gradient.stops()) {
            var color = stop.color();
            stops.add(new Gradient.Stop(stop.offset(),
                    grayscale ? new java.awt.Color(color.getAlpha(), color.getAlpha(), color.getAlpha())
                            : new java.awt.Color(color.getRed(), color.getGreen(), color.getBlue())));
        }
        return new Gradient(gradient.kind(), gradient.x1(), gradient.y1(), gradient.x2(),
                gradient.y2(), gradient.radius(), stops);
    }

    /** Builds an axial or radial PDShading for {@code gradient}, or null if it cannot be built. */
    static PDShading shading(Gradient gradient) throws IOException {
        var stops = new java.util.ArrayList<>(gradient.stops());
        // Fewer than two stops cannot define a blend, so the caller gets null rather than a
        // shading.
        if (stops.size() < 2) {
            return null;
        }
        var positions = new java.util.ArrayList<Float>();
        float last = -1;
        for (var stop : stops) {
            // Positions are clamped to [0,1] and forced strictly upward. For example, offsets 0,
            // 0.5, 0.5, 1 become 0, 0.5, 0.5001, 1. A nudge never goes past 1, so repeated stops
            // at the end stay equal at 1.
            float position = Math.max(0, Math.min(1, stop.offset()));
            if (position <= last) {
                position = Math.min(1, last + 0.0001f);
            }
            positions.add(position);
            last = position;
        }

        org.apache.pdfbox.pdmodel.common.function.PDFunction function;
        // Two stops spanning exactly 0 to 1 need no stitching; a single Type 2 blend covers the
        // whole domain.
        if (stops.size() == 2 && positions.get(0) == 0 && positions.get(1) == 1) {
            function = pair(stops.get(0).color(), stops.get(1).color());
        } else {
            var functions = new org.apache.pdfbox.cos.COSArray();
            var bounds = new org.apache.pdfbox.cos.COSArray();
            var encode = new org.apache.pdfbox.cos.COSArray();
            java.awt.Color start = stops.get(0).color();
            float previous = 0;
            // Each stop whose position is above the last segment end adds one blend from the
            // previous stop's colour to its own. If the first stop sits above 0, its segment has
            // equal colours, which holds that colour flat from 0. Stops at an already-reached
            // position only update the start colour. For offsets 0.2 and 0.8, this gives segments
            // c0→c0, c0→c1 and the tail c1→c1, with bounds 0.2 and 0.8.
            for (int i = 0; i < stops.size(); i++) {
                float position = positions.get(i);
                if (position <= previous && i > 0) {
                    start = stops.get(i).color();
                    continue;
                }
                if (position > previous) {
                    functions.add(pair(start, stops.get(i).color()));
                    // A segment ending at 1 adds no bound, because Type 3 bounds lie strictly
                    // inside the domain.
                    if (position < 1) {
                        bounds.add(new org.apache.pdfbox.cos.COSFloat(position));
                    }
                    encode.add(new org.apache.pdfbox.cos.COSFloat(0));
                    encode.add(new org.apache.pdfbox.cos.COSFloat(1));
                    previous = position;
                }
                start = stops.get(i).color();
            }
            // If the last stop ends below 1, a flat segment in its colour fills the rest of the
            // domain.
            if (previous < 1) {
                functions.add(pair(start, start));
                encode.add(new org.apache.pdfbox.cos.COSFloat(0));
                encode.add(new org.apache.pdfbox.cos.COSFloat(1));
            }
            // A Type 3 function needs exactly one fewer bound than functions; otherwise no shading
            // is returned.
            if (functions.size() - 1 != bounds.size()) {
                return null;
            }
            if (functions.size() == 1) {
                function = org.apache.pdfbox.pdmodel.common.function.PDFunction.create(
                        functions.getObject(0));
            } else {
                var stitching = new org.apache.pdfbox.cos.COSDictionary();
                stitching.setInt(org.apache.pdfbox.cos.COSName.FUNCTION_TYPE, 3);
                // Each Encode pair [0,1] stretches its subinterval onto the full domain of its
                // blend.
                stitching.setItem(org.apache.pdfbox.cos.COSName.DOMAIN, floats(0, 1));
                stitching.setItem(org.apache.pdfbox.cos.COSName.FUNCTIONS, functions);
                stitching.setItem(org.apache.pdfbox.cos.COSName.BOUNDS, bounds);
                stitching.setItem(org.apache.pdfbox.cos.COSName.ENCODE, encode);
                function = new org.apache.pdfbox.pdmodel.common.function.PDFunctionType3(stitching);
            }
        }

        // Both ends extend, so areas before the first and after the last position take the end
        // colours instead of staying unpainted.
        var extend = new org.apache.pdfbox.cos.COSArray();
        extend.add(org.apache.pdfbox.cos.COSBoolean.TRUE);
        extend.add(org.apache.pdfbox.cos.COSBoolean.TRUE);

        if (gradient.kind() == Gradient.Kind.LINEAR) {
            var shading = new org.apache.pdfbox.pdmodel.graphics.shading.PDShadingType2(
                    new org.apache.pdfbox.cos.COSDictionary());
            shading.setShadingType(2);
            shading.setColorSpace(org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB.INSTANCE);
            shading.setCoords(floats(gradient.x1(), gradient.y1(), gradient.x2(), gradient.y2()));
            shading.setFunction(function);
            shading.setExtend(extend);
            return shading;
        }
        var shading = new org.apache.pdfbox.pdmodel.graphics.shading.PDShadingType3(
                new org.apache.pdfbox.cos.COSDictionary());
        shading.setShadingType(3);
        shading.setColorSpace(org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB.INSTANCE);
        // The radial shading grows from a zero-radius circle at (x1,y1) to a circle of the
        // gradient's radius at (x2,y2).
        shading.setCoords(floats(gradient.x1(), gradient.y1(), 0, gradient.x2(), gradient.y2(),
                gradient.radius()));
        shading.setFunction(function);
        shading.setExtend(extend);
        return shading;
    }

    /**
     * A Type 2 function with exponent N=1 interpolates linearly from C0 at t=0 to C1 at t=1. Its
     * three components match the DeviceRGB colour space set on the shading.
     */
    static org.apache.pdfbox.pdmodel.common.function.PDFunctionType2 pair(
            java.awt.Color from, java.awt.Color to) {
        var dictionary = new org.apache.pdfbox.cos.COSDictionary();
        dictionary.setInt(org.apache.pdfbox.cos.COSName.FUNCTION_TYPE, 2);
        dictionary.setItem(org.apache.pdfbox.cos.COSName.DOMAIN, floats(0, 1));
        dictionary.setItem(org.apache.pdfbox.cos.COSName.C0,
                floats(office(from)));
        dictionary.setItem(org.apache.pdfbox.cos.COSName.C1,
                floats(office(to)));
        dictionary.setInt(org.apache.pdfbox.cos.COSName.N, 1);
        return new org.apache.pdfbox.pdmodel.common.function.PDFunctionType2(dictionary);
    }

    /**
     * Converts a colour to its red, green and blue components in 0-1 and ignores alpha.
     */
    static float[] office(java.awt.Color color) {
        return new float[] {
            unit(color.getRed()),
            unit(color.getGreen()),
            unit(color.getBlue())
        };
    }

    /** A soft-mask extgstate whose luminosity mask is the given shading painted over the box. */
    static org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState softMask(
            org.apache.pdfbox.pdmodel.PDDocument document,
            java.awt.geom.Rectangle2D box,
            org.apache.pdfbox.pdmodel.graphics.shading.PDShading shading) throws IOException {
        var form = new org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject(document);
        form.setBBox(new org.apache.pdfbox.pdmodel.common.PDRectangle((float) box.getX(),
                (float) box.getY(), (float) box.getWidth(), (float) box.getHeight()));
        var resources = new org.apache.pdfbox.pdmodel.PDResources();
        // The resources choose the shading's name, and the content stream below must refer to that
        // name.
        org.apache.pdfbox.cos.COSName shadingName = resources.add(shading);
        form.setResources(resources);

        var group = new org.apache.pdfbox.cos.COSDictionary();
        group.setItem(org.apache.pdfbox.cos.COSName.TYPE, org.apache.pdfbox.cos.COSName.GROUP);
        group.setItem(org.apache.pdfbox.cos.COSName.S, org.apache.pdfbox.cos.COSName.TRANSPARENCY);
        // The DeviceGray group colour space makes the mask luminance a grey value. Drawn from
        // recolour(..., true), an alpha of 255 paints white, which is fully opaque.
        group.setItem(org.apache.pdfbox.cos.COSName.CS, org.apache.pdfbox.cos.COSName.DEVICEGRAY);
        form.getCOSObject().setItem(org.apache.pdfbox.cos.COSName.GROUP, group);

        // The only operator is sh, so the shading fills the form's bounding box.
        try (var out = form.getContentStream().createOutputStream()) {
            out.write(("/" + shadingName.getName() + " sh\n")
                    .getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        }

        var maskDictionary = new org.apache.pdfbox.cos.COSDictionary();
        maskDictionary.setItem(org.apache.pdfbox.cos.COSName.TYPE, org.apache.pdfbox.cos.COSName.MASK);
        maskDictionary.setItem(org.apache.pdfbox.cos.COSName.S, org.apache.pdfbox.cos.COSName.LUMINOSITY);
        maskDictionary.setItem(org.apache.pdfbox.cos.COSName.G, form);

        var extgstate = new org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState();
        extgstate.getCOSObject().setItem(org.apache.pdfbox.cos.COSName.SMASK, maskDictionary);
        return extgstate;
    }

    // Precomputed 0-255 to 0-1 table, rounded to three significant digits.
    private static final float[] UNITS = new float[256];

    static {
        // Index 0 keeps the array default of 0, and 255 is set to exactly 1. Values in between are
        // rounded to three significant digits; for example, 128 gives 0.50196, which becomes
        // 0.502.
        for (int value = 1; value < 255; value++) {
            UNITS[value] = new java.math.BigDecimal(value / 255.0)
                    .round(new java.math.MathContext(3)).floatValue();
        }
        UNITS[255] = 1f;
    }

    static float unit(int value) {
        // Out-of-range input is clamped before lookup, so -5 reads 0 and 300 reads 1.
        return UNITS[Math.max(0, Math.min(255, value))];
    }

    /**
     * Wraps the values as a PDF array of reals for Domain, C0, C1 and Coords entries.
     */
    static org.apache.pdfbox.cos.COSArray floats(float... values) {
        var array = new org.apache.pdfbox.cos.COSArray();
        array.setFloatArray(values);
        return array;
    }
}
