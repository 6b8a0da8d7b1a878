/*
 * Helps lay out table cells stacked vertically: it tests whether a cell is worth showing, picks a
 * stacked width, and picks an indent. The width is the container width narrowed by the element's
 * width or max-width, but never narrower than the longest word measured with Glyphs. Text and node
 * scans stop at STACK_TEXT.
 */
package stirling.software.officeconvert.topdf.html;

import java.util.ArrayDeque;
import java.util.Map;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

import stirling.software.officeconvert.model.Paragraph;

/** Helpers for table content laid out stacked one block below another. */
final class StackedTables {
    private static final int STACK_TEXT = 2000; /** Cap on the text and nodes inspected. */

    private StackedTables() {}

    /** True when the element has non-whitespace text or an embedded, form or rule element. */
    static boolean holdsContent(Element element) {
        // Only ASCII whitespace is removed before the emptiness test, and the text examined is
        // capped at STACK_TEXT.
        return !Layout.text(element, STACK_TEXT)
            .replaceAll("[ \t\n\r\f]", "")
            .isEmpty()
            || element.selectFirst(
            "img, svg, picture, video, canvas, iframe, object, embed, "
                + "input, button, select, textarea, hr") != null;
    }

    /** The width a stacked column is laid out with: the smallest positive {@code width} or {@code max-width}, but no narrower than its longest word and no wider than the container. */
    static float stackWidth(Element element, Map<String, String> map, Look look, float containerWidth) {
        float width = containerWidth;
        for (String name : new String[] { "width", "max-width" }) {
            // Missing values and "auto" are skipped. Other values are resolved by Css.length
            // against the font size and the container width, and only positive results narrow the
            // width.
            Float length = map.get(name) != null && !map.get(name).strip().equalsIgnoreCase("auto") ? Css.length(map.get(name), look.size, containerWidth) : null;
            if (
                length != null && length > 0 ) width = Math.min(width, length);
        }
        // The word floor applies only when a style narrowed the width. For example, with a
        // container of 600, a width of 200 and a longest word of 250, the result is 250.
        return
        width < containerWidth ? Math.min(containerWidth, Math.max(width, longestWord(element, look))) : width;
    }

    /** The widest un-breakable token in the subtree, so a stacked column never clips a word its style clamps to a nominal width. It stops counting at the text cap. */
    private static float longestWord(Element element, Look look) {
        float longest = 0;
        int count = 0;
        ArrayDeque<Node> deque = new ArrayDeque<>();
        deque.push(element);
        // Depth-first walk: children are pushed in reverse so they pop in document order. Each
        // node adds 1 to the count and each text node adds its length.
        while (!deque.isEmpty() && count < STACK_TEXT) {
            Node node = deque.pop();
            count++;
            if (node instanceof TextNode textNode) { String text = textNode.text();
                count += text.length();
                for (String word : text.split("\\s+"))longest = Math.max(longest, Glyphs.word(word, look.size, look.bold, look.font)); } else {
                for (int index = Math.min(node.childNodeSize(), STACK_TEXT) - 1; index >= 0; index--)deque.push(node.childNode(index)); }
        }
        return longest;
    }

    /** The indent a stacked cell is painted with: the table offset, clamped between zero and the given indent. */
    static float stackIndent(Element element, Map<String, String> map, Look look, Paragraph.Align align, float containerWidth, float indent) {
        if (
            indent <= 0 ) return 0;
        float own = HtmlTables.offset(element, map, look, align, containerWidth, indent);
        return Math.max(0, Math.min(indent, own));
    }
}
