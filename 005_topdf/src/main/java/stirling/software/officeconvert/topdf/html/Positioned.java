/*
 * Finds CSS absolute and fixed boxes below an element and turns each into drawings (text boxes,
 * shapes, images) placed against its containing block. The two walks share one stack-based
 * traversal in which a rule decides whether each element is taken, skipped or descended into.
 * `lay` brackets `box` with enterBox/leaveBox; `box` resolves insets, margins, borders, padding
 * and sizes, flows the content through `Flow`, and hangs nested absolute boxes through `hang`,
 * which calls `lay` again one level deeper. A box pinned by `bottom` against an unknown height
 * comes back with a negative y and the `fromBottom` flag for the caller to place. `moved` and
 * `boxesShifted` rebuild inline records at new offsets, while images are moved by changing their
 * `Picture` in place.
 */
package stirling.software.officeconvert.topdf.html;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jsoup.nodes.Element;

import stirling.software.officeconvert.model.Inline;
import stirling.software.officeconvert.model.Paragraph;
import stirling.software.officeconvert.model.Picture;

// CSS positioning — out-of-flow boxes and transforms.
final class Positioned {

    // One out-of-flow element found by a walk, with its declarations and look.
    record Item(Element element, Map<String, String> declared, Look look) {}

    // One box, drawn: its drawings, whether it hangs from the bottom edge, its size.
    record Placed(List<Inline> drawings, boolean fromBottom, float width, float height) {}

    /**
     * Holds only static members; the private constructor prevents instances.
     */
    private Positioned() {}

    // ---------------------------------------------------------------------
    // Deciding. These read one element's own style and have no side effects.
    // ---------------------------------------------------------------------

    // The computed `position` keyword, or "static".
    static String position(Map<String, String> declared) {
        // A missing `position` counts as "static"; the value is trimmed and lowercased, so "
        // Absolute " compares equal to "absolute".
        return declared.getOrDefault("position", "static").strip().toLowerCase(Locale.ROOT);
    }

    // Takes an element out of normal flow.
    static boolean outOfFlow(Map<String, String> declared) {
        String position = position(declared);
        // Only absolute and fixed leave the flow; relative and sticky stay in it.
        return position.equals("absolute") || position.equals("fixed");
    }

    // An absolutely placed box's containing block is the nearest positioned ancestor, not the
    // page. This is true when the box makes another box its containing block: either it is
    // positioned, or it has a transform, which positions descendants too.
    static boolean contains(Map<String, String> declared) {
        String position = position(declared);
        if (position.equals("relative") || position.equals("absolute")
                || position.equals("fixed") || position.equals("sticky")) {
            return true;
        }
        String transform = declared.get("transform");
        // A transform of "none" (any case) or a blank value does not count; any other string does,
        // whether or not it parses.
        return transform != null && !transform.strip().equalsIgnoreCase("none")
                && !transform.isBlank();
    }

    // Whether the element sets a vertical inset (top or bottom other than auto).
    static boolean placedVertically(Map<String, String> declared) {
        return set(declared.get("top")) || set(declared.get("bottom"));
    }

    private static boolean set(String value) {
        // Null, blank and "auto" in any case with surrounding spaces count as unset; anything
        // else, including "0", counts as set.
        return value != null && !value.isBlank() && !value.strip().equalsIgnoreCase("auto");
    }

    // ---------------------------------------------------------------------
    // Walking. Both walks visit the descendants of a box in document order,
    // skip hidden and non-rendered elements, and let a rule decide whether
    // each element is taken, skipped or descended into.
    // ---------------------------------------------------------------------

    // The absolutely positioned boxes with a vertical inset inside a block, in document order.
    // An element that makes a containing block owns its descendants, so the walk does not reach
    // into it; fixed boxes are left to `fixed`.
    static List<Item> absolutes(HtmlContext context, Element container, Look look, float room) {
        // An absolute box with `top` or `bottom` is taken; one without either is skipped together
        // with its whole subtree. Fixed boxes and containing-block makers are skipped as well;
        // every other element is descended into.
        return walk(context, container, look, room, declared -> {
            String position = position(declared);
            if (position.equals("absolute")) {
                return placedVertically(declared) ? Visit.TAKE : Visit.SKIP;
            }
            return position.equals("fixed") || contains(declared) ? Visit.SKIP : Visit.DESCEND;
        });
    }

    // The fixed boxes anywhere in the document. They are placed against the page instead of inside
    // whatever happens to hold them, so the walk may reach them from any depth.
    static List<Item> fixed(HtmlContext context, Element container, Look look, float room) {
        // A fixed box is taken and not entered, so a fixed box nested inside another is not listed
        // separately; all other elements, positioned or not, are descended into.
        return walk(context, container, look, room,
                declared -> position(declared).equals("fixed") ? Visit.TAKE : Visit.DESCEND);
    }

    // What a walk does with one element.
    private enum Visit { TAKE, SKIP, DESCEND }

    private interface Rule { Visit visit(Map<String, String> declared); }

    private static List<Item> walk(HtmlContext context, Element container, Look containerLook,
                                   float room, Rule rule) {
        List<Item> boxes = new ArrayList<>();
        Deque<Step> stack = new ArrayDeque<>();
        // The container itself is never tested against the rule; only its children are pushed.
        push(stack, container, containerLook);
        while (!stack.isEmpty()) {
            Step step = stack.pop();
            Element element = step.element();
            // A dropped element's children are never pushed, so the whole subtree is left out, not
            // just the element.
            if (!context.visit() || Flow.SKIPPED.contains(element.normalName())
                    || element.hasAttr("hidden")) {
                continue;
            }
            // The element's declarations are resolved with its parent's look.
            Map<String, String> declared = context.declared(element, step.parent());
            if (declared.getOrDefault("display", "").strip().equalsIgnoreCase("none")) {
                continue;
            }
            // The child look is derived from the parent's look at the given room; a hidden look or
            // a visually hidden element ends the branch here.
            Look look = step.parent().child(declared, room, false);
            if (look.hidden || Hidden.visually(declared, look.size)) {
                continue;
            }
            // SKIP keeps neither the element nor anything beneath it.
            switch (rule.visit(declared)) {
                case TAKE -> boxes.add(new Item(element, declared, look));
                case DESCEND -> push(stack, element, look);
                case SKIP -> {
                }
            }
        }
        return boxes;
    }

    /**
     * Each entry carries its parent's look, so siblings pushed together share one parent look.
     */
    private record Step(Element element, Look parent) {}

    // Children pushed in reverse, so popping yields them in document order.
    private static void push(Deque<Step> stack, Element parent, Look look) {
        List<Element> children = parent.children();
        // For children a, b, c the stack receives c, b, a and pops a first; a's own children are
        // then pushed on top, which makes the walk depth-first in document order.
        for (int i = children.size() - 1; i >= 0; i--) {
            stack.push(new Step(children.get(i), look));
        }
    }

    // ---------------------------------------------------------------------
    // Size and place.
    // ---------------------------------------------------------------------

    // Measures and draws one out-of-flow box, bracketed by enterBox/leaveBox on the context.
    static Placed lay(HtmlContext context, Item item, float containing, float refHeight,
                      boolean stacked, int depth) throws IOException {
        // The finally block makes leaveBox run even when laying out the box throws.
        context.enterBox();
        try {
            return box(context, item, containing, refHeight, stacked, depth);
        } finally {
            context.leaveBox();
        }
    }

    private static Placed box(HtmlContext context, Item item, float containingBlock,
                              float refHeight, boolean stacked, int depth) throws IOException {
        context.count();
        Element element = item.element();
        Map<String, String> declared = item.declared();
        Look look = item.look();
        float size = look.size;
        // NaN for `refHeight` means the containing block's height is unknown.
        boolean haveHeight = !Float.isNaN(refHeight);

        // A percentage `top`/`bottom` resolves against the containing block's height. When that
        // height is not known, a percentage `top` falls back to the top edge.
        Float left = stacked ? null : offset(declared.get("left"), size, containingBlock);
        Float right = stacked ? null : offset(declared.get("right"), size, containingBlock);
        Float top = stacked ? null : offset(declared.get("top"), size,
                haveHeight ? refHeight : 0);
        Float bottom = stacked ? null : offset(declared.get("bottom"), size,
                haveHeight ? refHeight : 0);
        if (top != null && !haveHeight && declared.get("top").contains("%")) {
            top = 0f;
        }
        // Horizontal margins are always resolved; vertical ones are 0 for a stacked box. All
        // margin and padding percentages resolve against the containing block's width.
        float marginLeft = margin(declared.get("margin-left"), size, containingBlock);
        float marginRight = margin(declared.get("margin-right"), size, containingBlock);
        float marginTop = stacked ? 0 : margin(declared.get("margin-top"), size, containingBlock);
        float marginBottom = stacked ? 0
                : margin(declared.get("margin-bottom"), size, containingBlock);
        // Borders and padding sit between the box's edge and its content.
        float borderLeft = BoxCss.border(declared, "left");
        float borderRight = BoxCss.border(declared, "right");
        float borderTop = BoxCss.border(declared, "top");
        float borderBottom = BoxCss.border(declared, "bottom");
        float padLeft = pad(declared.get("padding-left"), size, containingBlock);
        float padRight = pad(declared.get("padding-right"), size, containingBlock);
        float padTop = pad(declared.get("padding-top"), size, containingBlock);
        float padBottom = pad(declared.get("padding-bottom"), size, containingBlock);

        // `box-sizing:border-box` makes padding and border count inside the declared size.
        boolean borderBox = "border-box".equalsIgnoreCase(
                declared.getOrDefault("box-sizing", "").strip());
        float sidesWidth = padLeft + padRight + borderLeft + borderRight;
        float sidesHeight = padTop + padBottom + borderTop + borderBottom;

        Float declaredWidth = size(declared.get("width"), size, containingBlock);
        // An unknown height is passed as -1, so `size` drops a percentage height instead of
        // resolving it against 0.
        Float declaredHeight = size(declared.get("height"), size, haveHeight ? refHeight : -1);
        // Example: width 200 with border-box, padding 10 and border 2 on each side gives
        // sidesWidth 24 and a content width of 176; the result is clamped at 0.
        if (declaredWidth != null && borderBox) {
            declaredWidth = Math.max(0, declaredWidth - sidesWidth);
        }
        if (declaredHeight != null && borderBox) {
            declaredHeight = Math.max(0, declaredHeight - sidesHeight);
        }

        String tag = element.normalName();
        List<Inline> drawings = new ArrayList<>();
        // Images and inline SVG leave here for `picture`, which uses the picture's own size and
        // ignores the sizes, borders and padding worked out above.
        if (tag.equals("img") || tag.equals("svg")) {
            return picture(context, element, declared, look, containingBlock, refHeight, left,
                    right, top, bottom, marginLeft, marginRight, marginTop, marginBottom,
                    stacked);
        }

        // The width the content wraps at. A declared width wins; otherwise a box pinned on
        // both sides, or a stacked one, fills what it was given less its offsets and margins.
        float span;
        // Example with containingBlock 400 and sidesWidth 24: left 20 alone gives 356; left 20,
        // right 30 and margins 5 each give 316. The one-sided case does not subtract margins.
        if (declaredWidth != null) {
            span = declaredWidth;
        } else if (stacked || (left != null && right != null)) {
            span = containingBlock - (left == null ? 0 : left) - (right == null ? 0 : right)
                    - marginLeft - marginRight - sidesWidth;
        } else {
            span = containingBlock - (left == null ? (right == null ? 0 : right) : left)
                    - sidesWidth;
        }
        // The wrapping width never drops below 12, even when offsets and sides exceed the
        // containing block.
        span = Math.max(12, span);
        // Nested absolute boxes are collected only when the context enables positioning, and each
        // is passed to `context.place` before this box's content is flowed.
        List<Item> absolutes = context.positions()
                ? absolutes(context, element, look, span) : List.of();
        for (Item absolute : absolutes) {
            context.place(absolute.element());
        }
        List<Paragraph> paragraphs = new ArrayList<>();
        // The content flows into a frame as wide as `span` with -1 as its height.
        new Flow(context, block -> paragraphs.add((Paragraph) block), true, true).children(
                element, look, new Flow.Frame(0, 0, span, -1), depth);
        // Shrink-to-fit: an absolutely positioned element with no declared width and a free
        // edge sizes to its content, not to the room it was given.
        float target = declaredWidth != null || stacked || (left != null && right != null)
                ? span
                : Math.max(Math.min(span, 1.05f * Measure.unwrapped(paragraphs)
                        + 2f), Math.min(
                        1.05f * Measure.longestWord(paragraphs) + 2f,
                        14400f));

        // A declared height wins; next, both vertical insets against a known height; otherwise the
        // measured content height at `target`. Example: refHeight 600, top 50, bottom 50, no
        // margins, sidesHeight 24 gives 476.
        float height = declaredHeight != null ? declaredHeight
                : (top != null && bottom != null && haveHeight)
                ? Math.max(0, refHeight - top - bottom - marginTop - marginBottom - sidesHeight)
                : Measure.height(paragraphs, target);

        float totalWidth = target + sidesWidth;
        float totalHeight = height + sidesHeight;
        // `left` wins over `right`; a right-pinned box puts its far edge `right + marginRight` in
        // from the containing block's right edge; with neither, x is just the left margin.
        float x = left != null ? left + marginLeft
                : (right != null ? containingBlock - right - marginRight - totalWidth
                : marginLeft);
        boolean fromBottom = false;
        float y;
        // Example: bottom 10, no margin, totalHeight 100 and refHeight 600 give y 490; with an
        // unknown height y is -110 and the box is flagged as hanging from the bottom.
        if (top != null) {
            y = top + marginTop;
        } else if (bottom != null && haveHeight) {
            y = refHeight - bottom - marginBottom - totalHeight;
        } else if (bottom != null) {
            // No known height: hang upward from the bottom edge, placed later by the caller.
            y = -(bottom + marginBottom + totalHeight);
            fromBottom = true;
        } else {
            y = stacked ? 0 : marginTop;
        }

        // The transform scales about the box's centre and then shifts it. Example: totalWidth 100
        // with scaleX 0.5 gives drawWidth 50 and drawX = x + 25 + dx.
        Transform transform = Transform.of(declared.get("transform"), size, totalWidth,
                totalHeight);
        float drawWidth = totalWidth * transform.scaleX();
        float drawHeight = totalHeight * transform.scaleY();
        float drawX = x + ((totalWidth - drawWidth) / 2f + transform.dx());
        float drawY = y + ((totalHeight - drawHeight) / 2f + transform.dy());

        // Text is scaled by the mean of both factors; scaleX 2 and scaleY 1 scale text by 1.5.
        float scale = (transform.scaleX() + transform.scaleY()) / 2f;
        if (scale != 1f) {
            scaleText(paragraphs, scale);
        }

        Integer background = Css.color(declared.get("background-color"));
        // -1 stands for no fill.
        int fillRgb = background == null ? -1 : background;
        boolean lineHeld = rounded(declared.get("border-radius"), size);
        // One uniform border is drawn as the box's own outline only when all four widths are equal
        // and positive; otherwise each side becomes its own filled rectangle in `sides`.
        boolean allSides = borderTop > 0 && borderTop == borderBottom
                && borderTop == borderLeft && borderTop == borderRight;
        int lineRgb = allSides ? borderColor(declared, "top", look) : -1;
        // A rotated box cannot have its background and borders painted axis-aligned, so they
        // are left out.
        if (transform.rotation() == 0) {
            // Backgrounds and side rectangles are added before the text box, so they come earlier
            // in the list.
            drawings.addAll(Backgrounds.paint(declared, look, context.images(), drawX, drawY,
                    drawWidth, drawHeight, true));
            if (!allSides) {
                // Border widths are scaled by the same mean factor as the text.
                sides(drawings, declared, look, drawX, drawY, drawWidth, drawHeight,
                        borderTop * scale, borderBottom * scale, borderLeft * scale,
                        borderRight * scale);
            }
        }

        boolean emptyContent = paragraphs.isEmpty() && absolutes.isEmpty();
        // A text box is drawn when there is content or a rotation; otherwise a plain shape appears
        // only when there is a fill or a uniform border, and a box with neither produces no box
        // drawing of its own.
        if (!emptyContent || transform.rotation() != 0) {
            if (!paragraphs.isEmpty()) {
                // The text box takes only left and right insets, so the top padding and border
                // become extra space before the first paragraph.
                paragraphs.get(0).spaceBefore += (padTop + borderTop) * scale;
            }
            if (!absolutes.isEmpty()) {
                // Nested boxes are laid against this box's padding box: shifted left by padLeft
                // and sized to the content plus padding on each axis.
                Hung hung = hang(context, absolutes, -padLeft, 0, target + padLeft + padRight,
                        height + padTop + padBottom, depth);
                if (paragraphs.isEmpty()) {
                    // With no text, an empty anchor paragraph is made so the hung drawings have
                    // somewhere to live.
                    paragraphs.add(Flow.anchorParagraph(List.of(), 0, look.run()));
                }
                // Boxes placed from the top go at the front of the first paragraph; boxes hanging
                // from the bottom go into a trailing anchor paragraph, moved down by the bottom
                // padding.
                paragraphs.get(0).inlines.addAll(0, hung.top());
                if (!hung.bottom().isEmpty()) {
                    paragraphs.add(Flow.anchorParagraph(
                            moved(hung.bottom(), 0, padBottom, true), 0, look.run()));
                }
            }
            // The box may grow with its content unless its height is declared, it is rotated,
            // or both vertical insets pin it against a known height.
            boolean grow = declaredHeight == null
                    && transform.rotation() == 0
                    && (top == null || bottom == null || !haveHeight);
            drawings.add(new Inline.TextBox(drawX, drawY, drawWidth, drawHeight, fillRgb,
                    (padLeft + borderLeft) * scale, (padRight + borderRight) * scale, 0, paragraphs,
                    lineRgb, allSides ? borderTop * scale : 0, lineHeld, true, 0, -1,
                    false, transform.rotation(), true, grow));
        } else if (fillRgb >= 0 || allSides) {
            // Inserted at index 0, so the shape comes before any background drawings already in
            // the list.
            drawings.add(0, new Inline.Shape(drawX, drawY, drawWidth, drawHeight, fillRgb, lineRgb,
                    allSides ? borderTop * scale : 0, lineHeld, ellipse(declared), true, 0,
                    lineHeld ? BoxPaint.corner(declared, size, drawWidth, drawHeight) : 0));
        }
        return new Placed(drawings, fromBottom, drawWidth, drawHeight);
    }

    private static int borderColor(Map<String, String> declared, String name, Look look) {
        // The longhand colour wins; otherwise the last token of the `border-<side>` shorthand that
        // parses as a colour; otherwise, or for a negative parsed value, the look's text colour.
        String value = declared.get("border-" + name + "-color");
        if (value == null) {
            String shorthand = declared.get("border-" + name);
            if (shorthand != null) {
                for (String part : Css.tokens(shorthand)) {
                    if (Css.color(part) != null) {
                        value = part;
                    }
                }
            }
        }
        Integer color = Css.color(value);
        return color == null || color < 0 ? look.color : color;
    }

    // Whether the first border-radius value is large enough to round the corners.
    private static boolean rounded(String value, float size) {
        if (value == null) {
            return false;
        }
        List<String> parts = Css.tokens(value);
        // Only the first radius token is read; a value resolving to 2 or more counts as rounded.
        Float radius = parts.isEmpty() ? null : Css.length(parts.get(0), size, 100);
        return radius != null && radius >= 2;
    }

    private static boolean ellipse(Map<String, String> declared) {
        var value = declared.getOrDefault("border-radius", "").strip();
        // Only the exact strings "50%" and "100%" draw an ellipse; "50% 50%" does not.
        return value.equals("50%") || value.equals("100%");
    }

    private static void scaleText(List<Paragraph> paragraphs, float factor) {
        for (Paragraph paragraph : paragraphs) {
            for (int i = 0; i < paragraph.inlines.size(); i++) {
                if (paragraph.inlines.get(i) instanceof Inline.Text text) {
                    // Text sizes are scaled and floored at 1; link and anchor page are carried
                    // over unchanged.
                    paragraph.inlines.set(i, new Inline.Text(text.text(),
                            text.style().withSize(Math.max(1, text.style().size() * factor)),
                            text.link(), text.anchorPage()));
                }
            }
            // A fixed or exact line height is scaled; an AUTO line height follows the new text
            // size.
            if (paragraph.lineRule != Paragraph.LineRule.AUTO) {
                paragraph.lineHeight *= factor;
            }
            paragraph.spaceBefore *= factor;
            paragraph.indentLeft *= factor;
            paragraph.indentRight *= factor;
        }
    }

    // Shifts the text boxes that came from a paragraph sideways by dx; everything else is kept.
    static List<Inline> boxesShifted(List<Inline> children, float dx) {
        List<Inline> result = new ArrayList<>(children.size());
        for (Inline child : children) {
            // Only text boxes that came from a paragraph are shifted; they are rebuilt with the
            // same fields apart from x, and every other inline is kept as is.
            result.add(child instanceof Inline.TextBox box && box.fromParagraph()
                    ? new Inline.TextBox(box.x() + dx, box.y(), box.width(), box.height(),
                    box.fillRgb(), box.insetLeft(), box.insetRight(), box.wrapGap(),
                    box.paragraphs(), box.lineRgb(), box.lineWidth(), box.rounded(),
                    box.overlay(), box.direction(), box.groundRgb(), box.upright(),
                    box.rotation(), true, box.grow()) : child);
        }
        return result;
    }

    // Moves drawn boxes, shapes and images by (dx, dy) and marks them as anchored in a paragraph
    // or not.
    static List<Inline> moved(List<Inline> children, float dx, float dy, boolean fromParagraph) {
        List<Inline> result = new ArrayList<>(children.size());
        for (Inline child : children) {
            // Text boxes and shapes are rebuilt with new positions. An image's `Picture` is
            // changed in place, so every list holding that image sees the move; other inlines are
            // kept unmoved.
            switch (child) {
                case Inline.TextBox box -> result.add(new Inline.TextBox(box.x() + dx,
                        box.y() + dy, box.width(), box.height(), box.fillRgb(), box.insetLeft(),
                        box.insetRight(), box.wrapGap(), box.paragraphs(), box.lineRgb(),
                        box.lineWidth(), box.rounded(), box.overlay(), box.direction(),
                        box.groundRgb(), box.upright(), box.rotation(), fromParagraph, box.grow()));
                case Inline.Shape shape -> result.add(new Inline.Shape(shape.x() + dx,
                        shape.y() + dy, shape.width(), shape.height(), shape.rgb(), shape.lineRgb(),
                        shape.lineWidth(), shape.rounded(), shape.ellipse(), fromParagraph,
                        shape.z(), shape.radius()));
                case Inline.Image image -> {
                    Picture p = image.picture();
                    p.x += dx;
                    p.y += dy;
                    p.fromParagraph = fromParagraph;
                    result.add(image);
                }
                default -> result.add(child);
            }
        }
        return result;
    }

    // The boxes hung around a block: those placed from its top, and those hanging from its
    // bottom edge.
    record Hung(List<Inline> top, List<Inline> bottom) {}

    // Lays each box against the given width and height and shifts it by x, and by `below` for
    // the boxes placed from the top.
    static Hung hang(HtmlContext context, List<Item> absolutes, float x, float below,
                     float width, float height, int depth) throws IOException {
        // Stops early once the context reports it has stopped; each box is laid unstacked one
        // level deeper.
        List<Inline> up = new ArrayList<>(), down = new ArrayList<>();
        for (Item absolute : absolutes) {
            if (context.stopped()) {
                break;
            }
            Placed placed = lay(context, absolute, width, height, false, depth + 1);
            if (placed.fromBottom()) {
                // Bottom-hanging boxes get only the x shift, since their negative y is already
                // measured up from the bottom edge.
                down.addAll(moved(placed.drawings(), x, 0, true));
            } else {
                up.addAll(moved(placed.drawings(), x, below, true));
            }
        }
        return new Hung(up, down);
    }

    private static void sides(List<Inline> drawings, Map<String, String> declared, Look look,
                              float x, float y, float width, float height, float top,
                              float bottom, float left, float right) {
        // Top and bottom strips span the full width and left and right strips the full height, so
        // the corners overlap.
        if (top > 0) {
            drawings.add(new Inline.Shape(x, y, width, top, borderColor(declared, "top", look),
                    -1, 0, false, false, true, 0));
        }
        if (bottom > 0) {
            drawings.add(new Inline.Shape(x, y + height - bottom, width, bottom,
                    borderColor(declared, "bottom", look), -1, 0, false, false, true, 0));
        }
        if (left > 0) {
            drawings.add(new Inline.Shape(x, y, left, height, borderColor(declared, "left", look),
                    -1, 0, false, false, true, 0));
        }
        if (right > 0) {
            drawings.add(new Inline.Shape(x + width - right, y, right,
                    height, borderColor(declared, "right", look), -1, 0, false, false, true, 0));
        }
    }

    private static Placed picture(HtmlContext context, Element element, Map<String, String> declared,
                           Look look, float containing, float refHeight, Float left, Float right, Float top,
                           Float bottom, float marginLeft, float marginRight, float marginTop,
                           float marginBottom, boolean stacked) throws IOException {
        // `pageRoom` is passed to both loaders alongside the containing width.
        Picture picture = element.normalName().equals("svg")
                ? context.images().inlineSvg(element, declared, look, containing, context.pageRoom())
                : context.images().picture(element, declared, look, containing, context.pageRoom());
        if (picture == null) {
            // No picture yields an empty placement of zero size.
            return new Placed(List.of(), false, 0, 0);
        }
        boolean haveHeight = !Float.isNaN(refHeight);
        float width = picture.width;
        float height = picture.height;
        // Placed with the same rules as `box`, but with the picture's own size in place of
        // computed content and sides.
        float x = left != null ? left + marginLeft
                : (right != null ? containing - right - marginRight - width : marginLeft);
        boolean fromBottom = false;
        float y;
        if (top != null) {
            y = top + marginTop;
        } else if (bottom != null && haveHeight) {
            y = refHeight - bottom - marginBottom - height;
        } else if (bottom != null) {
            y = -(bottom + marginBottom + height);
            fromBottom = true;
        } else {
            y = stacked ? 0 : marginTop;
        }
        Transform transform = Transform.of(declared.get("transform"), look.size, width, height);
        float drawWidth = width * transform.scaleX();
        float drawHeight = height * transform.scaleY();
        float drawX = x + ((width - drawWidth) / 2f + transform.dx());
        float drawY = y + ((height - drawHeight) / 2f + transform.dy());
        // Scale and rotate the image to the transformed size, centred where the box was.
        picture.width = drawWidth;
        picture.height = drawHeight;
        picture.rotation = Math.round(transform.rotation());
        picture.wrap = Picture.Wrap.NONE;
        picture.fromParagraph = true;
        // A quarter turn swaps width and height; shift so the rotated image keeps the same centre.
        boolean quarterTurn = Math.floorMod(picture.rotation, 180) == 90;
        picture.x = quarterTurn ? drawX - (drawHeight - drawWidth) / 2f : drawX;
        picture.y = quarterTurn ? drawY - (drawWidth - drawHeight) / 2f : drawY;
        return new Placed(List.of(new Inline.Image(picture)),
                fromBottom, drawWidth, drawHeight);
    }

    private static float margin(String value, float size, float containing) {
        // An unset or unparseable margin counts as 0; negative margins are kept.
        if (!set(value)) {
            return 0;
        }
        Float resolved = Css.length(value, size, containing);
        return resolved == null ? 0 : resolved;
    }

    private static Float offset(String value, float size, float containing) {
        // Null means the inset is unset or its value did not parse.
        return set(value) ? Css.length(value, size, containing) : null;
    }

    private static float pad(String value, float size, float containing) {
        // Unset or unparseable padding is 0, and negative padding is clamped to 0.
        Float resolved = value == null ? null : Css.length(value, size, containing);
        return resolved == null ? 0 : Math.max(0, resolved);
    }

    // A percentage size has nothing to resolve against when the containing size is negative;
    // treat it as not declared. Negative sizes count as not declared too.
    private static Float size(String value, float size, float containing) {
        // `&&` binds tighter than `||`: the value is dropped when unset, or when it is a
        // percentage with no size to resolve against.
        if (!set(value) || value.contains("%") && containing < 0) {
            return null;
        }
        Float resolved = Css.length(value, size, containing);
        return resolved == null || resolved < 0 ? null : resolved;
    }
}
