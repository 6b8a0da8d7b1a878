/*
 * Turns an RTF byte stream into text in one pass. read looks in the first 4096 bytes for \fromhtml
 * or \fromtext and runs decode only when one is found, while text runs decode on any RTF. decode
 * walks the bytes with a stack of group states (skipped, inside \htmlrtf, Unicode skip count),
 * saving the state at each '{' and restoring it at the matching '}'. Literal bytes are gathered in
 * a buffer and decoded in the \ansicpg code page whenever a group boundary or a directly appended
 * character forces a flush.
 */
package stirling.software.officeconvert.topdf.mail;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Classifies the decompressed RTF body of an Outlook message. An RTF that encapsulates HTML
 * ({@code \fromhtml}) or plain text ({@code \fromtext}) gives that original back: the text outside
 * {@code \htmlrtf} regions, with the markup kept in {@code \*\htmltag} groups. Any other RTF is
 * formatted text of its own; {@link #text} flattens it to plain text.
 */
public final class RtfBody {

    public enum Kind {
        HTML,
        TEXT,
        RTF
    }

    /** The kind, and for HTML and TEXT the recovered original; null for RTF. */
    public record Body(Kind kind, String content) {}

    /**
     * The lookahead rejects a longer control word that merely starts with \fromhtml or \fromtext,
     * and group 1 tells HTML from text.
     */
    private static final Pattern FROM = Pattern.compile("\\\\from(html|text)(?![a-zA-Z])");
    private static final Pattern CODE_PAGE = Pattern.compile("\\\\ansicpg(\\d+)");

    /** Groups whose text is not part of the document. */
    private static final Set<String> SKIPPED =
            Set.of("fonttbl", "colortbl", "stylesheet", "info", "pict", "object", "header",
                    "headerl", "headerr", "headerf", "footer", "footerl", "footerr", "footerf",
                    "listtable", "listoverridetable", "rsidtbl", "generator", "xmlnstbl",
                    "themedata", "colorschememapping", "latentstyles", "datastore", "revtbl",
                    "filetbl", "fldinst", "bkmkstart", "bkmkend", "pntext", "pntxta", "pntxtb",
                    "mmathPr", "userprops", "docvar", "private");

    private RtfBody() {}

    public static Body read(byte[] rtf) {
        // ISO-8859-1 maps each byte to one char, so the ASCII control words can be matched
        // whatever the code page.
        String head = new String(rtf, 0, Math.min(rtf.length, 4096), StandardCharsets.ISO_8859_1);
        Matcher m = FROM.matcher(head);
        if (m.find()) {
            boolean html = m.group(1).equals("html");
            return new Body(html ? Kind.HTML : Kind.TEXT, decode(rtf, html));
        }
        return new Body(Kind.RTF, null);
    }

    /** The document's text, paragraphs ending in line breaks. */
    public static String text(byte[] rtf) {
        return decode(rtf, false);
    }

    private static Charset codePage(byte[] rtf) {
        String head = new String(rtf, 0, Math.min(rtf.length, 4096), StandardCharsets.ISO_8859_1);
        Matcher m = CODE_PAGE.matcher(head);
        if (m.find()) {
            // \ansicpg1252 is looked up as windows-1252, then as cp1252. If neither is known, or
            // no \ansicpg appears in the first 4096 bytes, MailCharsets.WESTERN is used.
            Charset c = MailCharsets.forName("windows-" + m.group(1));
            if (c == null) c = MailCharsets.forName("cp" + m.group(1));
            if (c != null) return c;
        }
        return MailCharsets.WESTERN;
    }

    /** Group state: skipped, inside \htmlrtf, Unicode skip count. */
    private record State(boolean skip, boolean suppressed, int uc) {}

    private static String decode(byte[] rtf, boolean html) {
        Charset charset = codePage(rtf);
        StringBuilder out = new StringBuilder(rtf.length / 2);
        // Literal bytes wait here so that a multi-byte character written as several \'xx escapes
        // decodes as one.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Deque<State> stack = new ArrayDeque<>();
        boolean skip = false;
        boolean suppressed = false;
        int uc = 1;
        int pendingSkip = 0; // characters to drop after a \\u
        // True from a '{' until the first text or control after it, so that control can name the
        // group's destination.
        boolean groupStart = false;
        // Set by \* at the start of a group. It marks an optional destination, which is skipped
        // unless it is \htmltag in HTML mode.
        boolean starred = false;
        int n = rtf.length;
        int i = 0;
        while (i < n) {
            int c = rtf[i] & 0xFF;
            if (c == '{') {
                flush(bytes, out, charset);
                stack.push(new State(skip, suppressed, uc));
                groupStart = true;
                starred = false;
                // Pending fallback characters never cross a group boundary.
                pendingSkip = 0;
                i++;
                continue;
            }
            if (c == '}') {
                flush(bytes, out, charset);
                if (!stack.isEmpty()) {
                    State s = stack.pop();
                    skip = s.skip();
                    suppressed = s.suppressed();
                    uc = s.uc();
                }
                groupStart = false;
                starred = false;
                pendingSkip = 0;
                i++;
                continue;
            }
            // Raw line breaks carry no meaning in RTF; breaks come only from controls such as
            // \par.
            if (c == '\r' || c == '\n') {
                i++;
                continue;
            }
            boolean visible = !skip && !suppressed;
            if (c != '\\') {
                groupStart = false;
                if (pendingSkip > 0) {
                    pendingSkip--;
                } else if (visible) {
                    bytes.write(c);
                }
                i++;
                continue;
            }
            // a control
            if (i + 1 >= n) break;
            int next = rtf[i + 1] & 0xFF;
            if (next == '\'') {
                int hi = i + 2 < n ? Character.digit(rtf[i + 2], 16) : -1;
                int lo = i + 3 < n ? Character.digit(rtf[i + 3], 16) : -1;
                // A hex escape always consumes four bytes, and with a missing or bad digit nothing
                // is written.
                i += 4;
                groupStart = false;
                if (hi < 0 || lo < 0) continue;
                if (pendingSkip > 0) {
                    pendingSkip--;
                } else if (visible) {
                    bytes.write((hi << 4) | lo);
                }
                continue;
            }
            if (!Character.isLetter(next)) {
                i += 2;
                if (next == '*') {
                    // \* only counts at the start of a group. groupStart is left set so the
                    // control word after it is still treated as the destination.
                    starred = groupStart;
                    continue;
                }
                groupStart = false;
                if (pendingSkip > 0) {
                    pendingSkip--;
                    continue;
                }
                if (!visible) continue;
                switch (next) {
                    // Escaped braces and backslash are literal. \~ is a no-break space appended
                    // directly, \_ becomes a hyphen, and other symbols are dropped.
                    case '\\', '{', '}' -> bytes.write(next);
                    case '~' -> {
                        flush(bytes, out, charset);
                        out.append('\u00A0');
                    }
                    case '_' -> bytes.write('-');
                    default -> {}
                }
                continue;
            }
            int start = i + 1;
            int j = start;
            while (j < n && Character.isLetter(rtf[j])) j++;
            String word = new String(rtf, start, j - start, StandardCharsets.US_ASCII);
            int k = j;
            // The parameter is an optional '-' and digits. A lone '-' is not a parameter, and a
            // number too large for int becomes 0.
            if (k < n && rtf[k] == '-') k++;
            while (k < n && Character.isDigit(rtf[k])) k++;
            Integer param = null;
            if (k > j && !(k == j + 1 && rtf[j] == '-')) {
                try {
                    param = Integer.parseInt(new String(rtf, j, k - j, StandardCharsets.US_ASCII));
                } catch (NumberFormatException ignored) {
                    param = 0;
                }
            }
            // One space after a control word is its delimiter and is consumed.
            i = k < n && rtf[k] == ' ' ? k + 1 : k;
            boolean first = groupStart;
            groupStart = false;
            if (first) {
                // The first control of a group names its destination.
                if (html && word.equals("htmltag")) {
                    // An \htmltag group's text is the original markup, so it is shown even inside
                    // a skipped or \htmlrtf region.
                    skip = false;
                    suppressed = false;
                    starred = false;
                    continue;
                }
                // A starred or listed destination hides its whole group; the skip flag goes away
                // when the group's '}' restores the parent state.
                if (starred || SKIPPED.contains(word)) {
                    flush(bytes, out, charset);
                    skip = true;
                    starred = false;
                    continue;
                }
            }
            starred = false;
            switch (word) {
                case "htmlrtf" -> {
                    flush(bytes, out, charset);
                    // \htmlrtf and \htmlrtf1 start a region of RTF-only formatting, and \htmlrtf0
                    // ends it.
                    suppressed = param == null || param != 0;
                }
                case "uc" -> uc = param == null ? 1 : Math.max(0, param);
                case "u" -> {
                    if (param != null && visible) {
                        flush(bytes, out, charset);
                        out.append((char) (param < 0 ? param + 65536 : param));
                    }
                    pendingSkip = uc;
                }
                // \binN skips N raw bytes so binary data is never read as text or controls.
                case "bin" -> {
                    // Binary data is skipped whole.
                    i += param == null ? 0 : Math.max(0, param);
                }
                default -> {
                    if (pendingSkip > 0) {
                        pendingSkip--;
                        continue;
                    }
                    if (!visible) continue;
                    String s = switch (word) {
                        // Structural and typographic controls map to line breaks, tabs and their
                        // Unicode characters, while unknown words add nothing.
                        case "par", "line", "sect", "row" -> "\r\n";
                        case "tab", "cell" -> "\t";
                        case "emdash" -> "\u2014";
                        case "endash" -> "\u2013";
                        case "lquote" -> "\u2018";
                        case "rquote" -> "\u2019";
                        case "ldblquote" -> "\u201C";
                        case "rdblquote" -> "\u201D";
                        case "bullet" -> "\u2022";
                        case "emspace", "enspace", "qmspace" -> " ";
                        default -> null;
                    };
                    if (s != null) {
                        flush(bytes, out, charset);
                        out.append(s);
                    }
                }
            }
        }
        // Bytes still buffered at the end are decoded too.
        flush(bytes, out, charset);
        return out.toString();
    }

    private static void flush(ByteArrayOutputStream bytes, StringBuilder out, Charset charset) {
        // Each flush decodes the gathered run in the code page and empties the buffer.
        if (bytes.size() > 0) {
            out.append(new String(bytes.toByteArray(), charset));
            bytes.reset();
        }
    }
}
