package stirling.software.officeconvert.markdown;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stirling.software.officeconvert.fonts.SymbolCodes;
import stirling.software.officeconvert.model.Inline;
import stirling.software.officeconvert.model.Paragraph;
import stirling.software.officeconvert.model.Picture;
import stirling.software.officeconvert.model.RunStyle;
import stirling.software.officeconvert.model.Table;
import stirling.software.officeconvert.sink.Links;
import stirling.software.officeconvert.sink.ListLabels;

/** Converts normalized model blocks into Markdown fragments (GFM tables and strike, HTML sup/sub). */
final class MarkdownBlocks {

    static final char MARK = '\u0000';

    /** Line-initial text that would start an ATX title, quote, list, thematic break, or Setext line. */
    private static final Pattern LINE_START = Pattern.compile("^(\\s*)[#>+=-]");

    /** Line-initial ordered-list shapes: 1. / 1) */
    private static final Pattern NUMBERED = Pattern.compile("^(\\s*\\d{1,9})[.)](\\s|$)");

    private static final Pattern MONO =
            Pattern.compile("(?i).*(mono|courier|consol|menlo|code).*");

    private static final String BULLET = String.valueOf('•');

    private static final int CODE_CHARS = 1 << 20;

    /** Resolves a picture to its Markdown target (a data URI, or a written package file). */
    interface Pictures {
        /** The target for the picture, or null when it carries no media. */
        String uri(Picture pic) throws IOException;
    }

    private final Pictures pictures;

    private final List<String> codeLines = new ArrayList<>();
    private int codeLength;
    private boolean codeBlocks = true;
    private float codeIndent = Float.NaN;
    private float codeChar = 6f;

    private final List<Integer> footnotes = new ArrayList<>();

    private boolean lastList;
    private boolean first = true;

    MarkdownBlocks(Pictures pictures) {
        this.pictures = pictures;
    }

    void bodyFont(String font) {
        codeBlocks = font == null || !MONO.matcher(font).matches();
    }

    List<Integer> footnotes() {
        return footnotes;
    }

    void paragraph(StringBuilder sb, Paragraph p) throws IOException {
        if (codeBlocks && codeLine(p)) {
            code(sb, p);
            return;
        }
        flush(sb);
        List<Inline> before = new ArrayList<>();
        List<Inline> after = new ArrayList<>();
        for (Inline in : p.inlines) {
            if (isFloat(in)) {
                (below(in, p) ? after : before).add(in);
            }
        }
        floats(sb, before); // floats not below the paragraph precede its text
        flush(sb);
        int heading = heading(p.style);
        String indent = p.list == null ? "" : "    ".repeat(Math.max(0, Math.min(8, p.list.level())));
        String text = inline(p, heading > 0 ? " " : "  \n" + indent + (p.list == null ? "" : "  "),
                false, heading > 0);
        if (!text.isBlank()) {
            if (heading > 0) {
                block(sb, "#".repeat(heading) + " " + keepClosingHash(text.strip()), false);
            } else if (p.list != null) {
                block(sb, indent + MARK + "L" + p.list.numId() + ":" + p.list.level() + MARK
                        + " " + startSafe(text.strip()), true);
            } else {
                block(sb, startSafe(text.strip()), false);
            }
        }
        floats(sb, after);
    }

    void table(StringBuilder sb, Table t) throws IOException {
        flush(sb);
        int columns = 0;
        for (Table.Row row : t.rows) {
            int n = 0;
            for (Table.Cell c : row.cells) {
                n += Math.max(1, c.gridSpan);
            }
            columns = Math.max(columns, n);
        }
        if (columns == 0 || t.rows.isEmpty()) {
            return;
        }
        StringBuilder out = new StringBuilder();
        for (int r = 0; r < t.rows.size(); r++) {
            Table.Row row = t.rows.get(r);
            List<String> cells = new ArrayList<>();
            for (Table.Cell c : row.cells) {
                cells.add(c.vMerge == 2 ? "" : cell(c, r == 0));
                for (int s = 1; s < c.gridSpan; s++) {
                    cells.add("");
                }
            }
            while (cells.size() < columns) {
                cells.add("");
            }
            out.append('|');
            for (String c : cells) {
                out.append(' ').append(c.isEmpty() ? " " : c).append(" |");
            }
            out.append('\n');
            if (r == 0) {
                out.append('|');
                for (int i = 0; i < columns; i++) {
                    out.append(" --- |");
                }
                out.append('\n');
            }
        }
        block(sb, out.toString().stripTrailing(), false);
    }

    private String cell(Table.Cell c, boolean header) throws IOException {
        List<String> parts = new ArrayList<>();
        for (Paragraph p : c.paragraphs) {
            for (Inline in : p.inlines) {
                if (in instanceof Inline.Image im && pictures != null) {
                    String img = image(im.picture());
                    if (img != null) {
                        parts.add(img);
                    }
                }
            }
            String s = inline(p, "<br>", true, header).strip();
            if (!s.isEmpty()) {
                if (p.list != null) { // in-cell label; the cell text column carries no indent
                    s = MARK + "L" + p.list.numId() + ":" + p.list.level() + MARK + " " + s;
                }
                parts.add(s);
            }
        }
        return String.join("<br>", parts).replace("\n", " ");
    }

    void note(StringBuilder sb, int id, List<Paragraph> paragraphs) throws IOException {
        flush(sb);
        List<String> parts = new ArrayList<>();
        for (Paragraph p : paragraphs) {
            String s = inline(p, " ", false, false).strip();
            if (!s.isEmpty()) {
                parts.add(s);
            }
        }
        if (!parts.isEmpty()) {
            block(sb, "[^" + id + "]: " + String.join("\n    ", parts), false);
        }
    }

    private void floats(StringBuilder sb, List<Inline> inlines) throws IOException {
        for (Inline in : inlines) {
            if (in instanceof Inline.Image im) {
                String img = image(im.picture());
                if (img != null) {
                    block(sb, img, false);
                }
            } else if (in instanceof Inline.TextBox box) {
                for (Paragraph bp : box.paragraphs()) {
                    paragraph(sb, bp);
                }
            }
        }
    }

    private String image(Picture pic) throws IOException {
        if (pictures == null) {
            return null;
        }
        String uri = pictures.uri(pic);
        if (uri == null) {
            return null;
        }
        String alt = pic.description == null
                ? "" : pic.description.replaceAll("\\s+", " ").strip();
        return "![" + escape(alt) + "](" + uri + ")";
    }

    private void block(StringBuilder sb, String text, boolean list) {
        if (!first) {
            sb.append(list && lastList ? "\n" : "\n\n");
        }
        sb.append(text);
        first = false;
        lastList = list;
    }

    private String inline(
            Paragraph p, String lineBreak, boolean inTable, boolean plainWeight) throws IOException {
        StringBuilder sb = new StringBuilder();
        boolean join = p.align == Paragraph.Align.JUSTIFY;
        List<Inline> list = p.inlines;
        for (int i = 0; i < list.size(); i++) {
            Inline in = list.get(i);
            switch (in) {
                case Inline.Text t -> {
                    StringBuilder text = new StringBuilder(clean(SymbolCodes.plain(
                            t.text(), t.style() == null ? null : t.style().font())));
                    while (i + 1 < list.size()
                            && list.get(i + 1) instanceof Inline.Text n
                            && sameMarkup(n.style(), t.style())
                            && Objects.equals(n.link(), t.link())
                            && n.anchorPage() == t.anchorPage()) {
                        text.append(clean(SymbolCodes.plain(n.text(),
                                n.style() == null ? null : n.style().font())));
                        i++;
                    }
                    run(sb, text.toString(), t.style(), Links.target(t), inTable, plainWeight);
                }
                case Inline.Tab tab -> sb.append(' ');
                case Inline.Break br ->
                        sb.append(join
                                ? (sb.isEmpty() || sb.charAt(sb.length() - 1) != '-' ? " " : "")
                                : lineBreak);
                case Inline.Image im -> {
                    if (!isFloat(in) && !inTable) {
                        String img = image(im.picture());
                        if (img != null) {
                            sb.append(img);
                        }
                    }
                }
                case Inline.FootnoteRef ref -> {
                    footnotes.add(ref.id());
                    sb.append("[^").append(ref.id()).append(']');
                }
                default -> {}
            }
        }
        return sb.toString();
    }

    private static void run(StringBuilder sb, String text, RunStyle s, String href,
            boolean inTable, boolean plainWeight) {
        if (text.isBlank()) {
            sb.append(text.isEmpty() ? "" : " ");
            return;
        }
        int lead = 0;
        while (lead < text.length() && Character.isWhitespace(text.charAt(lead))) {
            lead++;
        }
        int trail = text.length();
        while (trail > lead && Character.isWhitespace(text.charAt(trail - 1))) {
            trail--;
        }
        String core = text.substring(lead, trail);
        boolean code = s != null && s.font() != null && MONO.matcher(s.font()).matches();
        String body;
        if (code) {
            String fence = "`".repeat(longestRun(core, '`') + 1);
            String inner = inTable ? core.replace("|", "\\|") : core;
            boolean pad = core.startsWith("`") || core.endsWith("`");
            body = fence + (pad ? " " : "") + inner + (pad ? " " : "") + fence;
        } else {
            body = escape(core);
            if (s != null) {
                if (s.strike()) body = "~~" + body + "~~";
                if (s.italic()) body = "*" + body + "*";
                if (s.bold() && !plainWeight) body = "**" + body + "**";
                if (s.vertAlign() > 0) body = "<sup>" + body + "</sup>";
                else if (s.vertAlign() < 0) body = "<sub>" + body + "</sub>";
            }
        }
        if (href != null && !href.startsWith("#")) {
            body = "[" + body + "](" + href.replace("(", "%28").replace(")", "%29").replace(" ", "%20") + ")";
        }
        sb.append(lead > 0 ? " " : "").append(body).append(trail < text.length() ? " " : "");
    }

    private static boolean sameMarkup(RunStyle a, RunStyle b) {
        if (Objects.equals(a, b)) {
            return true;
        }
        return a != null
                && b != null
                && a.bold() == b.bold()
                && a.italic() == b.italic()
                && a.strike() == b.strike()
                && Integer.signum(a.vertAlign()) == Integer.signum(b.vertAlign())
                && mono(a) == mono(b);
    }

    private static boolean mono(RunStyle s) {
        return s.font() != null && MONO.matcher(s.font()).matches();
    }

    /** Escape Markdown metacharacters for literal text. */
    static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\', '`', '*', '_', '[', ']', '|' -> sb.append('\\').append(c);
                case '<' -> sb.append("&lt;");
                case '&' -> sb.append("&amp;");
                case '~' ->
                        sb
                                .append(
                                        i + 1 < s.length() && s.charAt(i + 1) == '~'
                                                ? "\\~"
                                                : "~");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    private static int longestRun(String s, char c) {
        int best = 0;
        int run = 0;
        for (int i = 0; i < s.length(); i++) {
            run = s.charAt(i) == c ? run + 1 : 0;
            best = Math.max(best, run);
        }
        return best;
    }

    /** An ATX closing hash preceded by a space would be removed on re-import. */
    private static String keepClosingHash(String title) {
        return title.endsWith("#")
                ? title.substring(0, title.length() - 1) + "\\#"
                : title;
    }

    /** Prevent a rendered line from starting a Setext underline, block quote, or list. */
    private static String startSafe(String text) {
        StringBuilder out = new StringBuilder(text.length() + 4);
        for (String line : text.split("\n", -1)) {
            if (!out.isEmpty()) {
                out.append('\n');
            }
            Matcher numbered = NUMBERED.matcher(line);
            Matcher m = LINE_START.matcher(line);
            if (numbered.find()) {
                out.append(numbered.group(1)).append('\\')
                        .append(line.substring(numbered.end(1)));
            } else if (m.find()) {
                out.append(m.group(1)).append('\\').append(line.substring(m.end(1)));
            } else {
                out.append(line);
            }
        }
        return out.toString();
    }

    private static String clean(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\u00AD' || c == MARK || c == '\r' || c == '\uFFFE' || c == '\uFFFF') {
                continue;
            }
            sb.append(c == '\t' ? ' ' : c);
        }
        return sb.toString();
    }

    /** A plain paragraph whose non-blank text is all monospace, with no images, text boxes or footnotes. */
    private static boolean codeLine(Paragraph p) {
        if (heading(p.style) > 0 || p.list != null) {
            return false;
        }
        boolean any = false;
        for (Inline in : p.inlines) {
            if (in instanceof Inline.Text t) {
                if (t.text().isBlank()) {
                    continue;
                }
                if (t.style() != null && t.style().font() != null
                        && MONO.matcher(t.style().font()).matches()) {
                    any = true;
                } else {
                    return false;
                }
            } else if (in instanceof Inline.Image || in instanceof Inline.TextBox
                    || in instanceof Inline.FootnoteRef) {
                return false;
            }
        }
        return any;
    }

    private void code(StringBuilder sb, Paragraph p) {
        StringBuilder line = new StringBuilder();
        float size = 10f;
        for (Inline in : p.inlines) {
            if (in instanceof Inline.Text t) {
                line.append(clean(SymbolCodes.plain(t.text(),
                        t.style() == null ? null : t.style().font())));
                size = t.style() != null && t.style().size() > 0 ? t.style().size() : size;
            } else if (in instanceof Inline.Tab) {
                line.append("    ");
            } else if (in instanceof Inline.Break) {
                line.append('\n');
            }
        }
        if (codeLines.isEmpty()) {
            codeIndent = p.indentLeft;
            codeChar = Math.max(1f, size * 0.6f);
        }
        int spaces = Math.max(0, Math.min(40,
                Math.round((p.indentLeft - codeIndent) / codeChar)));
        for (String l : line.toString().split("\n", -1)) {
            String indented = " ".repeat(spaces) + l.stripTrailing();
            codeLines.add(indented);
            codeLength += indented.length() + 1;
        }
        if (codeLength > CODE_CHARS) {
            flush(sb);
        }
    }

    /** Emits a pending monospace run as one fenced block; must precede every non-code block. */
    void flush(StringBuilder sb) {
        if (codeLines.isEmpty()) {
            return;
        }
        String body = String.join("\n", codeLines);
        String fence = "`".repeat(Math.max(3, longestRun(body, '`') + 1));
        block(sb, fence + "\n" + body + "\n" + fence, false);
        codeLines.clear();
        codeLength = 0;
        codeIndent = Float.NaN;
    }

    static int heading(String style) {
        if (style != null && style.matches("Heading[1-6]")) {
            return style.charAt(7) - '0';
        }
        return "Title".equals(style) ? 1 : 0;
    }

    private static boolean isFloat(Inline in) {
        return in instanceof Inline.TextBox
                || in instanceof Inline.Image im && !im.picture().fromParagraph;
    }

    private static boolean below(Inline in, Paragraph p) {
        if (Float.isNaN(p.sourceBottom)) {
            return false;
        }
        if (in instanceof Inline.TextBox t) {
            return t.y() >= p.sourceBottom;
        }
        return in instanceof Inline.Image im && im.picture().y >= p.sourceBottom;
    }

    static String label(ListLabels labels, String key) {
        if (!key.startsWith("L")) {
            return "";
        }
        int colon = key.indexOf(':');
        try {
            String label = labels.next(Integer.parseInt(key.substring(1, colon)),
                    Integer.parseInt(key.substring(colon + 1))).strip();
            if (label.isEmpty() || label.equals(BULLET)
                    || label.chars().allMatch(c -> c >= 0xE000 && c <= 0xF8FF)
                    || label.length() == 1
                            && (!Character.isLetterOrDigit(label.charAt(0))
                                    || label.equals("o"))) {
                return "-";
            } else if (label.matches("\\d{1,9}[.)]")) {
                return label;
            } else if (label.matches("\\d{1,9}")) {
                return label + ".";
            } else {
                return "- " + escape(label);
            }
        } catch (RuntimeException e) {
            return "-";
        }
    }
}
