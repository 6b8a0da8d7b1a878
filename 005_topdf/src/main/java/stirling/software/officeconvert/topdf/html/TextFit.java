/*
 * Reshapes paragraph inline lists and estimates the widths they need. lines, cut, trimStart and
 * trimEnd edit the lists in place. Any shortened Text is replaced by a new Text that keeps its
 * style, link and anchor page. measureUnwrapped and measureFixed compute widths from inline styles
 * or CSS and pass them to ctx.wants. blank and boldLabel are read-only tests.
 */
package stirling.software.officeconvert.topdf.html;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jsoup.nodes.Element;

import stirling.software.officeconvert.model.Inline;
import stirling.software.officeconvert.model.Paragraph;

/** Line splitting, edge trimming, truncation and width measurement for paragraph text. */
final class TextFit {
    /** Fully bold paragraphs at most this many characters long count as labels. */
    private static final int BOLD_LABEL_CHARS = 120;

    private TextFit() {}

    /** Splits inlines into lines at hard breaks, dropping blank lines at either end. */
    static List<List<Inline>> lines(List<Inline> inlines) {
        // Each Break closes the current line even when it is empty, so [a, Break, Break, b] gives
        // [a], [] and [b]. Only blank lines at the two ends are removed; interior ones stay.
        List<List<Inline>> result = new ArrayList<>();
        List<Inline> line = new ArrayList<>();
        for (Inline inline : inlines) {
            if (inline instanceof Inline.Break) {
                result.add(line);
                line = new ArrayList<>();
            } else line.add(inline);
        }
        result.add(line);
        while (!result.isEmpty() && blank(result.getLast())) result.removeLast();
        while (!result.isEmpty() && blank(result.getFirst())) result.removeFirst();
        for (List<Inline> l : result) trimEnd(l);
        return result;
    }

    /**
     * True for an empty line or one holding only whitespace Text; any other inline, such as a tab,
     * makes it non-blank.
     */
    static boolean blank(List<Inline> line) {
        for (Inline inline : line) {
            if (!(inline instanceof Inline.Text t && t.text().isBlank())) return false;
        }
        return true;
    }

    /** Fully bold text only, and short: a label. */
    static boolean boldLabel(Paragraph paragraph) {
        int chars = 0;
        for (Inline inline : paragraph.inlines) {
            // Any non-text inline disqualifies the paragraph. Whitespace-only text may be
            // unbolded, and lengths are counted after stripping, so a label has 1 to
            // BOLD_LABEL_CHARS visible characters.
            if (!(inline instanceof Inline.Text t)) return false;
            if (!t.text().isBlank() && !t.style().bold()) return false;
            chars += t.text().strip().length();
        }
        return chars > 0 && chars <= BOLD_LABEL_CHARS;
    }

    /** For white-space pre/nowrap, requests the width of the widest unwrapped line. */
    static void measureUnwrapped(HtmlContext ctx, Paragraph paragraph, String whiteSpace) {
        if (!(whiteSpace.equals("pre") || whiteSpace.equals("nowrap"))) return;
        // Widths are estimates: characters × font size × the factor from charWidth.
        float line = 0;
        float longest = 0;
        int column = 0;
        for (Inline inline : paragraph.inlines) {
            if (inline instanceof Inline.Text t) {
                line += t.text().length() * t.style().size() * charWidth(t.style().font());
                column += t.text().length();
            } else if (inline instanceof Inline.Tab tab) {
                // Tabs advance to the next multiple of 8 columns, counted across all inlines since
                // the last Break, so column 3 advances 5.
                int advance = 8 - column % 8;
                line += advance * tab.style().size() * charWidth(tab.style().font());
                column += advance;
            } else if (inline instanceof Inline.Break) {
                longest = Math.max(longest, line);
                line = 0;
                column = 0;
            }
        }
        longest = Math.max(longest, line);
        ctx.wants(paragraph.indentLeft + longest);
    }

    /**
     * Returns 0.6 for names containing one of the listed monospace hints, and 0.5 otherwise,
     * including for a null name.
     */
    private static float charWidth(String fontName) {
        String f = fontName == null ? "" : fontName.toLowerCase(java.util.Locale.ROOT);
        boolean mono = f.contains("mono") || f.contains("courier") || f.contains("consol")
                || f.contains("menlo") || f.contains("code");
        return mono ? 0.6f : 0.5f;
    }

    /** Requests the width that a box's fixed CSS width or min-width needs. Absolutely
     *  positioned boxes and shrinkable flex items are skipped. */
    static void measureFixed(HtmlContext ctx, Element element, Map<String, String> css, Look look,
                             Flow.Frame frame, float indentLeft, float indentRight) {
        String position = css.getOrDefault("position", "").strip().toLowerCase(java.util.Locale.ROOT);
        if (position.equals("absolute") || position.equals("fixed")) return;
        if (shrinksInRow(ctx, element, css, look)) return;
        // Starts from min-width; an explicit width replaces it only when larger, and is then
        // capped by max-width.
        Float width = BoxCss.absolute(css.get("min-width"), look);
        Float explicit = BoxCss.absolute(css.get("width"), look);
        if (explicit != null && (width == null || explicit > width)) {
            Float max = BoxCss.absolute(css.get("max-width"), look);
            // A percentage max-width that BoxCss.absolute does not resolve sets width to null, so
            // nothing is requested even when min-width was set.
            width = max != null || css.getOrDefault("max-width", "none").contains("%")
                    ? (max == null ? null : Math.min(explicit, max)) : explicit;
        }
        // A request is made only when the width exceeds the room between the indents, and it
        // covers the frame's left edge, both indents and the width.
        if (width != null && width > frame.width() - indentLeft - indentRight) {
            ctx.wants(frame.left() + indentLeft + width + indentRight);
        }
    }

    /**
     * True only for a child of a parent whose display ends in flex that may shrink. flex-shrink 0,
     * flex none, or a shorthand whose second number is 0, such as 1 0 auto, count as not
     * shrinking.
     */
    private static boolean shrinksInRow(HtmlContext ctx, Element element, Map<String, String> css, Look look) {
        Element parent = element.parent();
        if (parent == null) return false;
        String display = ctx.declared(parent, look).getOrDefault("display", "")
                .strip().toLowerCase(java.util.Locale.ROOT);
        if (!display.endsWith("flex")) return false;
        String shrink = css.getOrDefault("flex-shrink", "").strip();
        String flex = css.getOrDefault("flex", "").strip().toLowerCase(java.util.Locale.ROOT);
        return !shrink.equals("0") && !flex.equals("none") && !flex.matches("[0-9.]+\\s+0(\\s.*)?");
    }

    /** Cuts at {@code limit} characters on a word boundary and marks the cut with an ellipsis. */
    static void cut(Paragraph paragraph, int limit) {
        // used counts characters of earlier Text inlines only. A text ending exactly at limit is
        // not cut, and a paragraph that never passes the limit gets no ellipsis.
        int used = 0;
        for (int i = 0; i < paragraph.inlines.size(); i++) {
            if (!(paragraph.inlines.get(i) instanceof Inline.Text text)) continue;
            if (text.text().length() + used > limit) {
                // With used 10, limit 20 and text hello world again, the last space at or before
                // index 10 is at 5, so the text becomes hello…. With no space past index 0, the
                // cut falls at limit - used.
                int at = text.text().lastIndexOf(' ', Math.max(0, limit - used));
                String cut = text.text().substring(0, Math.max(0, at > 0 ? at : limit - used))
                        .stripTrailing();
                paragraph.inlines.set(i, new Inline.Text(cut + "…", text.style(), text.link(), text.anchorPage()));
                // Every inline after the cut one is dropped, text or not.
                paragraph.inlines.subList(i + 1, paragraph.inlines.size()).clear();
                return;
            }
            used += text.text().length();
        }
    }

    /**
     * Drops leading whitespace-only Text inlines, then strips the first text's leading whitespace
     * only when it begins with a plain space.
     */
    static void trimStart(List<Inline> inlines) {
        while (!inlines.isEmpty() && inlines.getFirst() instanceof Inline.Text t && t.text().isBlank()) {
            inlines.removeFirst();
        }
        if (!inlines.isEmpty() && inlines.getFirst() instanceof Inline.Text t && t.text().startsWith(" ")) {
            inlines.set(0, new Inline.Text(t.text().stripLeading(), t.style(), t.link(), t.anchorPage()));
        }
    }

    static void trimEnd(List<Inline> inlines) { trimEnd(inlines, false); }

    /**
     * Walks back from the end, removing Breaks, whitespace-only Text and the last text's trailing
     * whitespace. It stops at any other inline or at text ending in a non-breaking space.
     */
    static void trimEnd(List<Inline> inlines, boolean whitespaceOnly) {
        boolean trimmed = false;
        while (!inlines.isEmpty()) {
            Inline last = inlines.getLast();
            if (last instanceof Inline.Break) {
                // With whitespaceOnly, meeting a Break after one was removed stops the walk, so
                // [a, Break, ' ', Break] becomes [a, Break].
                if (trimmed && whitespaceOnly) return;
                inlines.removeLast();
                trimmed = true;
                continue;
            }
            if (!(last instanceof Inline.Text t)) return;
            String rest = t.text().stripTrailing();
            if (rest.length() == t.text().length() || t.text().endsWith("\u00A0")) return;
            inlines.removeLast();
            // Text with content left is re-added stripped and ends the walk; whitespace-only text
            // is just removed and the walk continues.
            if (!rest.isEmpty()) {
                inlines.add(new Inline.Text(rest, t.style(), t.link(), t.anchorPage()));
                return;
            }
        }
    }
}
