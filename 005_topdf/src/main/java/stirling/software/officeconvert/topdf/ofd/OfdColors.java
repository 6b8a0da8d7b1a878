package stirling.software.officeconvert.topdf.ofd;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;

import stirling.software.officeconvert.topdf.io.Dom;
import stirling.software.officeconvert.topdf.pdf.Gradient;

/** Colour handling shared by the OFD objects: {@code ct:Color} values and shading definitions. */
final class OfdColors {

    private OfdColors() {}

    /** Splits a colour value string into numbers. */
    static int[] ints(String value) {
        if (value == null || value.isBlank()) {
            return new int[0];
        }
        String[] tokens = value.trim().split("");
        int[] numbers = new int[Math.min(tokens.length, 16)];
        for (int i = 0; i < numbers.length; i++) {
            try {
                numbers[i] =
                        tokens[i].startsWith("#")
                                ? Integer.parseInt(tokens[i].substring(1), 16)
                                : (int) Math.round(Double.parseDouble(tokens[i]));
            } catch (NumberFormatException ignored) {
                numbers[i] = 0;
            }
        }
        return numbers;
    }

    /**
     * The colour of a colour element, taken from its value or its palette index, or the fallback
     * when there is no element.
     */
    static Color color(
            Element colorNode,
            OfdResources resources,
            OfdResources.ColorSpace inherited,
            Color fallback) {
        if (colorNode == null) {
            return fallback;
        }
        OfdResources.ColorSpace space =
                colorNode.hasAttribute("ColorSpace")
                        ? resources.colorSpace(colorNode.getAttribute("ColorSpace"))
                        : null;
        if (space == null) {
            space = inherited;
        }
        int[] components;
        if (colorNode.hasAttribute("Value")) {
            components = ints(colorNode.getAttribute("Value"));
        } else if (colorNode.hasAttribute("Index")
                && space != null
                && !space.palette().isEmpty()) {
            int index = OfdNumbers.integer(colorNode.getAttribute("Index"), 0);
            components =
                    index >= 0 && index < space.palette().size()
                            ? space.palette().get(index)
                            : new int[0];
        } else {
            components = new int[] {0, 0, 0};
        }
        return of(
                components,
                space,
                Math.clamp(OfdNumbers.integer(colorNode.getAttribute("Alpha"), 255), 0, 255));
    }

    /**
     * A {@link Color} from components in the named colour space, with an OFD alpha (0–255).
     * Components are scaled by the space's bits per component; four-component subtractive colours
     * are converted to device RGB. The space may be null, which guesses the type by component
     * count and assumes 8 bits.
     */
    static Color of(int[] components, OfdResources.ColorSpace space, int alpha) {
        String type = space == null ? null : space.type().toUpperCase(Locale.ROOT);
        double max = (1 << (space == null ? 8 : Math.clamp(space.bits(), 1, 16))) - 1;
        if (type == null) {
            type =
                    components.length == 1 ? "GRAY" : components.length >= 4 ? "" : "RGB";
        }
        if ("GRAY".equals(type) || (components.length < 3 && !"".equals(type))) {
            int gray = components.length > 0 ? scale(components[0], max) : 0;
            return new Color(gray, gray, gray, alpha);
        }
        if ("".equals(type)) {
            // Naive device conversion to RGB.
            double c = components.length > 0 ? unit(components[0], max) : 0;
            double m = components.length > 1 ? unit(components[1], max) : 0;
            double y = components.length > 2 ? unit(components[2], max) : 0;
            double k = components.length > 3 ? unit(components[3], max) : 0;
            return new Color(
                    (int) Math.round(255 * (1 - c) * (1 - k)),
                    (int) Math.round(255 * (1 - m) * (1 - k)),
                    (int) Math.round(255 * (1 - y) * (1 - k)),
                    alpha);
        }
        return new Color(
                scale(components[0], max), scale(components[1], max), scale(components[2], max),
                alpha);
    }

    private static double unit(int value, double max) {
        return Math.clamp(value / max, 0, 1);
    }

    private static int scale(int value, double max) {
        return (int) Math.round(unit(value, max) * 255);
    }

    /**
     * Builds a live gradient from an axial or radial shading, or null for a geometry the renderer
     * cannot evaluate. {@code alpha} (0–255) is the enclosing colour's opacity, applied to every
     * stop.
     */
    static Gradient shading(
            Element shadingNode, OfdResources resources, OfdResources.ColorSpace inherited, int alpha) {
        if (shadingNode == null) {
            return null;
        }
        Element axial = Dom.kid(shadingNode, "AxialShd");
        Element radial = Dom.kid(shadingNode, "RadialShd");
        Element shading = axial != null ? axial : radial;
        if (shading == null) {
            return null;
        }
        List<Gradient.Stop> stops = new ArrayList<>();
        List<Element> segments = Dom.kids(shading, "Segment");
        double[] positions = positions(segments);
        for (int i = 0; i < segments.size(); i++) {
            Element segment = segments.get(i);
            double position = positions[i];
            Color color = color(Dom.kid(segment, "Color"), resources, inherited, Color.BLACK);
            if (alpha < 255) {
                color =
                        new Color(
                                color.getRed(),
                                color.getGreen(),
                                color.getBlue(),
                                color.getAlpha() * alpha / 255);
            }
            stops.add(new Gradient.Stop((float) Math.clamp(position, 0, 1), color));
        }
        if (stops.isEmpty()) {
            return null;
        }
        double[] start = OfdNumbers.list(shading.getAttribute("StartPoint"));
        double[] end = OfdNumbers.list(shading.getAttribute("EndPoint"));
        if (start.length < 2 || end.length < 2) {
            return null;
        }
        float[] coordinates = {
            (float) start[0], (float) start[1], (float) end[0], (float) end[1]
        };
        for (float value : coordinates) {
            if (!Float.isFinite(value)) {
                return null;
            }
        }
        if (axial != null) {
            return Gradient.linear(
                    coordinates[0], coordinates[1], coordinates[2], coordinates[3], stops);
        }
        float outer = (float) OfdNumbers.number(shading.getAttribute("EndRadius"), 0);
        return outer > 0 && Float.isFinite(outer)
                ? Gradient.radial(
                        coordinates[0], coordinates[1], coordinates[2], coordinates[3], outer, stops)
                : null;
    }

    /** Segment positions, interpolating the OFD default positions (first 0, last 1, rest evenly). */
    private static double[] positions(List<Element> segments) {
        int count = segments.size();
        double[] positions = new double[count];
        for (int i = 0; i < count; i++) {
            double value =
                    OfdNumbers.number(segments.get(i).getAttribute("Position"), Double.NaN);
            positions[i] = Double.isNaN(value) ? Double.NaN : Math.clamp(value, 0, 1);
        }
        if (count == 0) {
            return positions;
        }
        if (Double.isNaN(positions[0])) {
            positions[0] = 0;
        }
        if (count > 1 && Double.isNaN(positions[count - 1])) {
            positions[count - 1] = 1;
        }
        for (int i = 1, previous = 0; i < count; i++) {
            if (Double.isNaN(positions[i])) {
                continue;
            }
            for (int j = previous + 1; j < i; j++) {
                positions[j] =
                        positions[previous]
                                + (positions[i] - positions[previous])
                                        * (j - previous)
                                        / (i - previous);
            }
            previous = i;
        }
        return positions;
    }
}
