/*
 * Turns page margin-box declarations, keyed as "top-left" through "bottom-right", into header and
 * footer paragraphs. running builds the two edges. Each edge styles every present box through
 * Look.child, parses its content value into inlines with content, and lays the filled boxes out as
 * one paragraph. any asks the same content parser whether any box yields something, without a
 * style. content understands quoted strings with CSS escapes, string() references and page
 * counters.
 */
package stirling.software.officeconvert.topdf.html;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stirling.software.officeconvert.build.DocSink;
import stirling.software.officeconvert.model.Inline;
import stirling.software.officeconvert.model.Paragraph;
import stirling.software.officeconvert.model.RunStyle;

final class MarginBoxes {

    /**
     * This order fixes the slot order in the LinkedHashMap. It also makes the last filled slot,
     * scanning left to right, supply the style for the tab inlines.
     */
    private static final String[] PLACES = {"left", "center", "right"};

    /**
     * Longer content values produce no inlines at all.
     */
    private static final int MAX_CONTENT_CHARS = 2_000;

    private MarginBoxes() {}

    static boolean any(Map<String, Map<String, String>> boxes) {
        for (Map<String, String> box : boxes.values()) {
            // A null style is enough because only emptiness matters here; a box without a
            // "content" key counts as empty.
            if (!content(box.get("content"), null).isEmpty()) return true;
        }
        return false;
    }

    static DocSink.HeaderFooterSet running(
            Map<String, Map<String, String>> boxes, Look look, float contentWidth) {
        return new DocSink.HeaderFooterSet(
                edge(boxes, "top", look, contentWidth),
                edge(boxes, "bottom", look, contentWidth),
                List.of(),
                List.of(),
                false);
    }

    /**
     * Builds at most one paragraph for the given edge, or an empty list when no box has content.
     */
    private static List<Paragraph> edge(
            Map<String, Map<String, String>> boxes, String edge, Look look, float contentWidth) {
        Map<String, List<Inline>> slots = new LinkedHashMap<>();
        RunStyle run = look.run();
        for (String place : PLACES) {
            Map<String, String> raw = boxes.get(edge + "-" + place);
            if (raw == null) continue;
            // Works on a copy so that expanding shorthands leaves the caller's map as it was.
            Map<String, String> decls = new HashMap<>(raw);
            Css.expandShorthands(decls);
            // Styled as block context, so vertical alignment and highlight from the parent are
            // dropped.
            Look boxLook = look.child(decls, contentWidth, false);
            RunStyle boxRun = boxLook.run();
            List<Inline> content = content(decls.get("content"), boxRun);
            if (content.isEmpty()) continue;
            slots.put(place, content);
            run = boxRun;
        }
        if (slots.isEmpty()) return List.of();

        Paragraph paragraph = new Paragraph();
        // A single filled slot needs no tabs: only "top-right", for example, becomes one
        // right-aligned paragraph.
        if (slots.size() == 1) {
            String place = slots.keySet().iterator().next();
            paragraph.align =
                    switch (place) {
                        case "center" -> Paragraph.Align.CENTER;
                        case "right" -> Paragraph.Align.RIGHT;
                        default -> Paragraph.Align.LEFT;
                    };
            paragraph.inlines.addAll(slots.get(place));
        } else {
            // Center stop at half the content width and right stop at its end: with a width of 468
            // they sit at 234 and 468.
            paragraph.tabs.add(
                    new Paragraph.TabStop(
                            contentWidth / 2f, Paragraph.TabStop.Kind.CENTER, '\0'));
            paragraph.tabs.add(
                    new Paragraph.TabStop(
                            contentWidth, Paragraph.TabStop.Kind.RIGHT, '\0'));
            paragraph.inlines.addAll(slots.getOrDefault("left", List.of()));
            // Both tabs are added even when a slot is empty, so right content still reaches the
            // right stop.
            paragraph.inlines.add(new Inline.Tab(run));
            paragraph.inlines.addAll(slots.getOrDefault("center", List.of()));
            paragraph.inlines.add(new Inline.Tab(run));
            paragraph.inlines.addAll(slots.getOrDefault("right", List.of()));
        }
        return List.of(paragraph);
    }

    /**
     * Parses the value token by token into a new, modifiable list, which is empty for null, blank,
     * "none", "normal" or overlong values. Quoted strings become text; other tokens are
     * whitespace-delimited unless inside brackets. Unrecognised tokens are dropped silently.
     */
    static List<Inline> content(String value, RunStyle run) {
        List<Inline> out = new ArrayList<>();
        if (value == null) return out;
        String text = value.strip();
        if (text.isEmpty()
                || text.equalsIgnoreCase("none")
                || text.equalsIgnoreCase("normal")
                || text.length() > MAX_CONTENT_CHARS) {
            return out;
        }
        for (int pos = 0; pos < text.length(); ) {
            char quote = text.charAt(pos);
            if (Character.isWhitespace(quote)) {
                pos++;
                continue;
            }
            if (quote == '"' || quote == '\'') {
                StringBuilder literal = new StringBuilder();
                int stop = pos + 1;
                // An unterminated string runs to the end of the value.
                while (stop < text.length() && text.charAt(stop) != quote) {
                    char c = text.charAt(stop);
                    // A backslash in the last position has nothing to escape and is kept as a
                    // literal character.
                    if (c == '\\' && stop + 1 < text.length()) {
                        // CSS escape: up to six hex digits, optionally followed by one whitespace
                        int digits = stop + 1;
                        while (digits < text.length()
                                && digits - stop <= 6
                                && Character.digit(text.charAt(digits), 16) >= 0) {
                            digits++;
                        }
                        if (digits > stop + 1) {
                            int code = Integer.parseInt(text.substring(stop + 1, digits), 16);
                            // Newline, NUL, surrogates and out-of-range codes become a space: "\41
                            // B" gives "AB", while "\A" gives " ".
                            literal.appendCodePoint(
                                    code == 10
                                                    || code == 0
                                                    || code > Character.MAX_CODE_POINT
                                                    || (code >= Character.MIN_SURROGATE
                                                            && code <= Character.MAX_SURROGATE)
                                            ? ' '
                                            : code);
                            stop =
                                    digits < text.length()
                                                    && Character.isWhitespace(text.charAt(digits))
                                            ? digits + 1
                                            : digits;
                            continue;
                        }
                        char escaped = text.charAt(stop + 1);
                        // A backslash before a newline is a line continuation, so both characters
                        // vanish.
                        if (escaped != '\n') literal.append(escaped);
                        stop += 2;
                        continue;
                    }
                    literal.append(c);
                    stop++;
                }
                if (!literal.isEmpty()) {
                    out.add(new Inline.Text(literal.toString(), run, null, -1));
                }
                // Skips the closing quote.
                pos = stop + 1;
                continue;
            }
            int end = pos;
            int parens = 0;
            // Whitespace inside brackets does not end the token, so "string( title , last )" stays
            // one token.
            while (end < text.length()
                    && (parens > 0 || !Character.isWhitespace(text.charAt(end)))) {
                if (text.charAt(end) == '(') parens++;
                else if (text.charAt(end) == ')') parens--;
                end++;
            }
            String word = text.substring(pos, end).toLowerCase(Locale.ROOT).replace(" ", "");
            String original = text.substring(pos, end).replace(" ", "");
            if (word.startsWith("string(") && original.endsWith(")")) {
                // The name keeps its case while the occurrence is lowercased and defaults to
                // "first", giving a key such as "title/first"; empty names or names over 64
                // characters are dropped.
                String[] parts = original.substring(7, original.length() - 1).split(",");
                String occurrence =
                        parts.length > 1 ? parts[1].toLowerCase(Locale.ROOT) : "first";
                if (!parts[0].isEmpty()
                        && parts[0].length() <= 64) {
                    out.add(new Inline.RunningText(parts[0] + "/" + occurrence, "", run));
                }
            } else if (word.startsWith("counter(page") && !word.startsWith("counter(pages")) {
                out.add(new Inline.PageNumber(run, false));
            } else if (word.startsWith("counter(pages")) {
                out.add(new Inline.PageNumber(run, true));
            }
            pos = end;
        }
        return out;
    }
}
