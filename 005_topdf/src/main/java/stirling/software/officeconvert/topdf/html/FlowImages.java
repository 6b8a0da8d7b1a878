/*
 * Adjusts pictures and measures images while HTML is laid out as flowing content, and turns SVG
 * text labels into placed text boxes. turn folds a CSS transform's scale and rotation into a
 * picture; measureImage reports an over-wide image to the context; percentBase finds the width a
 * percentage resolves against; textBox builds a one-paragraph exact-line box. The methods share no
 * state and each reads font size or run defaults from a Look.
 */
package stirling.software.officeconvert.topdf.html;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jsoup.nodes.Element;

import stirling.software.officeconvert.model.Inline;
import stirling.software.officeconvert.model.Paragraph;
import stirling.software.officeconvert.model.Picture;
import stirling.software.officeconvert.model.RunStyle;

/** Picture CSS behavior and vector-label geometry for HTML flow layout. */
final class FlowImages {
    /**
     * Label line height and the share of it above the baseline, both as multiples of font size:
     * size 10 gives a 12-point line whose top sits 9 above the baseline.
     */
    private static final float LABEL_LINE = 1.2F;
    private static final float LABEL_ASCENT = 0.9F;

    private FlowImages() {
    }

    /** Applies the scale and rotation of a CSS transform to the picture; pure shifts are ignored. */
    static void turn(Picture picture, Map<String, String> style, Look look) {
        Transform transform =
                Transform.of(style.get("transform"), look.size, picture.width, picture.height);
        if (transform.shiftOnly()) {
            return;
        }
        picture.width *= transform.scaleX();
        picture.height *= transform.scaleY();
        picture.rotation = Math.round(transform.rotation());
    }

    /** Reports images whose CSS or attribute width exceeds the frame before layout, unless max-width limits them. */
    static void measureImage(
            HtmlContext context,
            Element image,
            Map<String, String> style,
            Look look,
            Flow.Frame frame) {
        if (style.containsKey("max-width") && !style.get("max-width").strip().equalsIgnoreCase("none")) {
            return;
        }
        Float width = BoxCss.absolute(style.get("width"), look);
        // The HTML width attribute counts only when no width property exists at all and it is 1 to
        // 5 digits; times 0.75 turns CSS pixels into points, so 200 becomes 150.
        if (width == null && !style.containsKey("width") && image.attr("width").matches("[0-9]{1,5}")) {
            width = Integer.parseInt(image.attr("width")) * 0.75F;
        }
        if (width != null && width > frame.width()) {
            // The context is told the right edge the image needs, not just its width.
            context.wants(frame.left() + width);
        }
    }

    /** Resolves the base for a percentage image width from the nearest ancestor with a fixed width, scaled by percentages in between. */
    static float percentBase(HtmlContext context, Element image, Look look, float fallback) {
        float factor = 1;
        Element ancestor = image.parent();
        // At most 12 ancestors are checked; past that, or at the root, the fallback is used.
        for (int depth = 0; ancestor != null && depth < 12; depth++, ancestor = ancestor.parent()) {
            String width = context.declared(ancestor, look).getOrDefault("width", "auto").strip().toLowerCase(Locale.ROOT);
            if (width.equals("auto")) {
                continue;
            }
            if (width.matches("[0-9]{1,6}([.][0-9]{1,6})?%")) {
                // Each percentage is clamped to 0..1 and they multiply, so 50% inside 80% gives a
                // factor of 0.4.
                factor *= Math.max(0, Math.min(1, Float.parseFloat(width.substring(0, width.length() - 1)) / 100));
                continue;
            }
            Float length = width.contains("%") ? null : Css.length(width, look.size, fallback);
            // The first fixed width ends the walk: 500 with factor 0.4 gives 200, capped at the
            // fallback; an unmatched percentage or a non-positive length gives the fallback.
            return length == null || length <= 0 ? fallback : Math.min(fallback, length * factor);
        }
        return fallback;
    }

    /**
     * Converts one SVG text label into an exact-line text box placed by its anchor and baseline.
     */
    static Inline.TextBox textBox(Svg.Label label, float origin, Look look) {
        RunStyle base = look.run();
        String family = label.family() == null ? null : Look.family(label.family());
        // Font size is clamped to 1..400.
        float size = Math.max(1, Math.min(label.size(), 400));
        RunStyle run = new RunStyle(
                family == null ? base.font() : family,
                size,
                label.bold(),
                false,
                false,
                false,
                label.rgb(),
                -1,
                0,
                false);
        // Estimated box width pads the label width by 30% plus one em: width 40 at size 10 gives
        // 62.
        float width = label.width() * 1.3F + size;
        // The anchor shifts the left edge back by none, half or all of the box width, so "middle"
        // with width 62 starts 31 before x.
        float left = label.x() - width * switch (label.anchor()) {
            case "middle" -> 0.5F;
            case "end" -> 1;
            default -> 0;
        };
        Paragraph paragraph = new Paragraph();
        paragraph.align = switch (label.anchor()) {
            case "middle" -> Paragraph.Align.CENTER;
            case "end" -> Paragraph.Align.RIGHT;
            default -> Paragraph.Align.LEFT;
        };
        paragraph.lineRule = Paragraph.LineRule.EXACT;
        paragraph.lineHeight = size * LABEL_LINE;
        paragraph.inlines.add(new Inline.Text(label.text(), run, null, -1));
        // The box top is the baseline raised by the ascent share, offset horizontally by origin.
        return new Inline.TextBox(
                origin + left,
                label.baseline() - size * LABEL_ASCENT,
                width,
                paragraph.lineHeight,
                -1,
                0F,
                0F,
                0F,
                List.of(paragraph),
                -1,
                0F,
                false,
                true,
                0,
                -1,
                false,
                0F,
                true,
                false);
    }
}
