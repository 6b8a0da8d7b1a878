/*
 * Adds a plain-text summary of a mail to an existing RTF document. withHeader asks bodyStart for
 * the offset just past the document's font, color, style and other header groups, splices the
 * header paragraphs in there, and writes the text of attached messages before the last closing
 * brace. bodyStart steps over controls with word and controlEnd, and over whole groups with
 * skipGroup. skipGroup uses afterControl so that escaped braces and \binN data don't disturb its
 * brace count. Every piece of mail text passes through escape, which keeps the generated RTF
 * within ASCII.
 */
package stirling.software.officeconvert.topdf.mail;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.jsoup.Jsoup;

public final class MailRtf {

    private MailRtf() {}

    /**
     * Example: for {\rtf1 Hello}, bodyStart returns 7, the offset of H, and the last } is at 12.
     * The result is {\rtf1 , then the header, then Hello, then the nested text, then }.
     * mail.fields, mail.attachments and mail.nested are iterated without null checks.
     */
    public static byte[] withHeader(byte[] rtf, Mail mail) {
        int open = bodyStart(rtf);
        StringBuilder header = new StringBuilder();
        if (mail.kind != null) {
            header.append("{\\uc1\\pard\\plain\\ltrpar\\ql\\sb0\\sa20\\fs18 ")
                    .append(escape(mail.kind))
                    .append("\\par}");
        }
        header.append("{\\uc1\\pard\\plain\\ltrpar\\ql\\sb0\\sa60\\fs26\\b ");
        header.append(escape(mail.subject == null ? "(no subject)" : mail.subject))
                .append("\\b0\\par}");
        row(header, mail.organizer ? "Organizer" : "From", mail.from);
        row(header, "Sender", MailPage.shownSender(mail));
        row(header, "To", mail.to);
        row(header, "Cc", mail.cc);
        row(header, "Bcc", mail.bcc);
        row(header, "Reply-To", MailPage.shownReplyTo(mail));
        row(header, "Date", mail.date);
        for (String[] extra : mail.fields) {
            row(header, extra[0], extra[1]);
        }
        // All attachments share one row, joined by semicolons. When there is more than one, the
        // label carries the count, e.g. Attachments (3).
        if (!mail.attachments.isEmpty()) {
            StringBuilder list = new StringBuilder();
            for (Mail.Attachment a : mail.attachments) {
                if (!list.isEmpty()) {
                    list.append("; ");
                }
                list.append(MailPage.describe(mail, a));
            }
            row(
                    header,
                    mail.attachments.size() == 1
                            ? "Attachment"
                            : "Attachments (" + mail.attachments.size() + ")",
                    list.toString());
        }
        // Only a one-line summary of each attached message goes here; its full text is written
        // later by nested.
        for (Mail nested : mail.nested) {
            row(
                    header,
                    "Attached message",
                    (nested.subject == null ? "(no subject)" : nested.subject)
                            + (nested.from == null ? "" : ", from " + nested.from));
        }
        header.append("{\\uc1\\pard\\plain\\ltrpar\\sb0\\sa240")
                .append("\\brdrb\\brdrs\\brdrw10\\brsp40\\fs4\\par}");
        byte[] headerBytes = header.toString().getBytes(StandardCharsets.US_ASCII);

        StringBuilder nested = new StringBuilder();
        for (Mail inner : mail.nested) {
            nested(nested, inner, 1);
        }
        byte[] nestedBytes = nested.toString().getBytes(StandardCharsets.US_ASCII);

        // Nested messages go right before the document's closing brace.
        int end = rtf.length;
        // The scan never goes below the body start; when there is no } after it, the nested text
        // is appended at the very end.
        while (end > open && rtf[end - 1] != '}') {
            end--;
        }
        if (end <= open) {
            end = rtf.length;
        } else {
            end -= 1;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(rtf.length + headerBytes.length + nestedBytes.length);
        out.write(rtf, 0, open);
        out.write(headerBytes, 0, headerBytes.length);
        out.write(rtf, open, end - open);
        out.write(nestedBytes, 0, nestedBytes.length);
        out.write(rtf, end, rtf.length - end);
        return out.toByteArray();
    }

    /**
     * Writes a bordered heading, the subject, some header rows and the body text of one attached
     * message, then recurses into its own attachments. Depth starts at 1, so messages down to
     * depth 8 are written and deeper ones are dropped.
     */
    private static void nested(StringBuilder out, Mail mail, int depth) {
        out.append("{\\uc1\\pard\\plain\\ltrpar\\ql\\sb240\\sa60")
                .append("\\brdrt\\brdrs\\brdrw20\\brsp80\\fs18 ")
                .append("Attached message\\par}");
        out.append("{\\uc1\\pard\\plain\\ltrpar\\ql\\sb0\\sa60\\fs22\\b ")
                .append(escape(mail.subject == null ? "(no subject)" : mail.subject))
                .append("\\b0\\par}");
        row(out, mail.organizer ? "Organizer" : "From", mail.from);
        row(out, "Sender", MailPage.shownSender(mail));
        row(out, "To", mail.to);
        row(out, "Cc", mail.cc);
        row(out, "Date", mail.date);
        // HTML is reduced to its visible text with Jsoup; segments that are neither text nor HTML
        // are skipped.
        for (Mail.Segment segment : mail.body) {
            String text =
                    segment instanceof Mail.Text t
                            ? t.text()
                            : segment instanceof Mail.Html html
                                    ? Jsoup.parse(html.html()).body().wholeText()
                                    : null;
            if (text == null) {
                continue;
            }
            // The -1 limit keeps trailing empty strings, so blank lines become empty paragraphs.
            for (String line : text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1)) {
                out.append("{\\uc1\\pard\\plain\\ltrpar\\ql\\sb0\\sa0\\fs20 ")
                        .append(escape(line))
                        .append("\\par}");
            }
        }
        if (depth >= 8) {
            return;
        }
        for (Mail child : mail.nested) {
            nested(out, child, depth + 1);
        }
    }

    /**
     * Null or blank values produce no paragraph, so absent headers leave no empty row.
     */
    private static void row(StringBuilder header, String name, String value) {
        if (value == null || value.isBlank()) {
            return;
        }
        header.append("{\\uc1\\pard\\plain\\ltrpar\\ql\\sb0\\sa20\\fs20{\\b ")
                .append(escape(name))
                .append(":} ")
                .append(escape(value))
                .append("\\par}");
    }

    static String escape(String text) {
        StringBuilder out = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || c == '{' || c == '}') {
                out.append('\\').append(c);
            } else if (c == '\n' || c == '\r' || c == '\t') {
                out.append(' ');
            } else if (c >= 0x20) {
                if (c < 0x80) {
                    out.append(c);
                } else {
                    out.append("\\u").append((short) c).append('?');
                }
            }
        }
        return out.toString();
    }

    /**
     * Header destinations; bodyStart skips a whole group whose first control word is in this set.
     */
    private static final Set<String> HEADER =
            Set.of(
                    "fonttbl",
                    "colortbl",
                    "stylesheet",
                    "info",
                    "filetbl",
                    "listtable",
                    "listoverridetable",
                    "revtbl",
                    "rsidtbl",
                    "generator",
                    "xmlnstbl",
                    "latentstyles",
                    "themedata",
                    "colorschememapping",
                    "datastore",
                    "mmathPr",
                    "pgdsctbl",
                    "defchp",
                    "defpap");

    /**
     * After the outer {, it skips line breaks, spaces, document-level control words, \*
     * destinations and HEADER groups. It returns the offset of the first other group, }, text
     * byte, control symbol, or control word that starts paragraph or character content. It returns
     * 0 when there is no { at all, and the length when the scan runs off the end.
     */
    static int bodyStart(byte[] rtf) {
        int n = rtf.length;
        int p = 0;
        while (p < n && rtf[p] != '{') {
            p++;
        }
        if (p >= n) {
            return 0;
        }
        p++;
        while (p < n) {
            byte b = rtf[p];
            if (b == '\r' || b == '\n') {
                p++;
            } else if (b == '{') {
                int q = p + 1;
                // {\* opens an optional destination, which is never body content.
                if (q + 1 < n && rtf[q] == '\\' && rtf[q + 1] == '*') {
                    p = skipGroup(rtf, p);
                    continue;
                }
                String word = word(rtf, q);
                if (word.equals("fonttbl") || word.equals("colortbl") || HEADER.contains(word)) {
                    p = skipGroup(rtf, p);
                    continue;
                }
                return p;
            } else if (b == '\\') {
                String word = word(rtf, p);
                if (word.isEmpty()
                        || word.equals("pard")
                        || word.equals("plain")
                        || word.equals("sectd")
                        || word.equals("par")
                        || word.equals("ltrpar")
                        || word.equals("rtlpar")
                        || word.equals("trowd")
                        || word.startsWith("pn")
                        || word.equals("s")
                        || word.equals("u")) {
                    return p;
                }
                p = controlEnd(rtf, p);
            } else if (b == '}') {
                return p;
            } else if (b == ' ') {
                p++;
            } else {
                return p;
            }
        }
        return n;
    }

    /**
     * Returns up to 32 letters after the backslash at p, or an empty string when p is not a
     * backslash or when a control symbol such as \' follows.
     */
    private static String word(byte[] rtf, int p) {
        if (p >= rtf.length || rtf[p] != '\\') {
            return "";
        }
        int q = p + 1;
        while (q < rtf.length
                && q - p < 33
                && ((rtf[q] >= 'a' && rtf[q] <= 'z') || (rtf[q] >= 'A' && rtf[q] <= 'Z'))) {
            q++;
        }
        return new String(rtf, p + 1, q - p - 1, StandardCharsets.US_ASCII);
    }

    /**
     * A control symbol spans two bytes. A control word spans its letters, an optional minus, its
     * digits and one delimiting space; e.g. \fs-20 plus a space is 7 bytes.
     */
    private static int controlEnd(byte[] rtf, int p) {
        int q = p + 1;
        if (q < rtf.length
                && (rtf[q] < 'a' || rtf[q] > 'z') && (rtf[q] < 'A' || rtf[q] > 'Z')) {
            return Math.min(rtf.length, q + 1);
        }
        while (q < rtf.length
                && ((rtf[q] >= 'a' && rtf[q] <= 'z') || (rtf[q] >= 'A' && rtf[q] <= 'Z'))) {
            q++;
        }
        if (q < rtf.length && rtf[q] == '-') {
            q++;
        }
        while (q < rtf.length && rtf[q] >= '0' && rtf[q] <= '9') {
            q++;
        }
        if (q < rtf.length && rtf[q] == ' ') {
            q++;
        }
        return q;
    }

    /**
     * Returns the offset after the } matching the { at p; an unterminated group runs to the end of
     * the array.
     */
    private static int skipGroup(byte[] rtf, int p) {
        int depth = 0;
        int q = p;
        while (q < rtf.length) {
            byte b = rtf[q];
            if (b == '\\') {
                q = afterControl(rtf, q);
                continue;
            }
            if (b == '{') {
                depth++;
            } else if (b == '}' && --depth == 0) {
                return q + 1;
            }
            q++;
        }
        return rtf.length;
    }

    // A \binN control is followed by N raw bytes that must be skipped unread.
    private static int afterControl(byte[] rtf, int p) {
        // Any other control advances two bytes, which is enough to step over \{, \} or \\; the
        // rest of a longer word is read as ordinary bytes.
        if (p + 3 >= rtf.length
                || rtf[p + 1] != 'b'
                || rtf[p + 2] != 'i'
                || rtf[p + 3] != 'n') {
            return p + 2;
        }
        int q = p + 4;
        long n = 0;
        boolean digits = false;
        // The Integer.MAX_VALUE guard keeps n from overflowing, and Math.min keeps the result
        // inside the array, so the int cast is lossless.
        while (q < rtf.length && rtf[q] >= '0' && rtf[q] <= '9' && n < Integer.MAX_VALUE) {
            n = n * 10 + (rtf[q] - '0');
            digits = true;
            q++;
        }
        // E.g. \bin3 abc ends right after c, because the single space delimiter is skipped before
        // the 3 data bytes.
        if (!digits || (q < rtf.length && (rtf[q] >= 'a' && rtf[q] <= 'z')
                || (q < rtf.length && rtf[q] >= 'A' && rtf[q] <= 'Z'))) {
            return p + 2;
        }
        if (q < rtf.length && rtf[q] == ' ') {
            q++;
        }
        return (int) Math.min(rtf.length, q + n);
    }
}
