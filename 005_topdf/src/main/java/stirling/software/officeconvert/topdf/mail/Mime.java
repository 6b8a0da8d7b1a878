/*
 * Parses a raw mail message into a tree of Part objects that point at byte ranges of the input
 * instead of copying bodies. parse skips an mbox From envelope line, and headers reads a part's
 * headers and returns where its body begins. splitParts cuts multipart bodies at boundary lines,
 * recursing through parse for each child; parse also recurses into embedded message bodies. One
 * int array is shared across the whole recursion to cap the number of parts and the total header
 * bytes, and depth is capped separately, so oversized input yields parts that are left unexpanded.
 * Transfer decoding happens lazily in body and is cached per part.
 */
package stirling.software.officeconvert.topdf.mail;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Mime {

    /**
     * These limit the total number of parts, the nesting depth, the header value bytes per part,
     * the header bytes across the whole message, and the headers kept per part.
     */
    static final int MAX_PARTS = 10_000;
    static final int MAX_DEPTH = 24;
    static final int MAX_HEADER_BYTES = 1 << 20;
    static final int MAX_TOTAL_HEADER_BYTES = 1 << 24;
    static final int MAX_HEADERS = 1_000;

    private Mime() {}

    /**
     * One node of the tree: its headers, its media type and parameters, and the range from..to of
     * source that holds its still-encoded body. The parser fills children for multipart types and
     * message for embedded messages after construction.
     */
    public static final class Part {
        private final byte[] source;
        private final int from;
        private final int to;
        private final List<String[]> headers;
        private final String type;
        private final Map<String, String> params;
        private final List<Part> children = new ArrayList<>();
        private Part message;
        private byte[] decoded;

        /**
         * The fallback type applies when Content-Type is absent or has no slash; it is text/plain
         * except inside multipart/digest, where it is message/rfc822.
         */
        private Part(byte[] source, int from, int to, List<String[]> headers, String fallback) {
            this.source = source;
            this.from = from;
            this.to = to;
            this.headers = headers;
            String content = header("Content-Type");
            String resolved = content == null ? null : MimeWords.mediaType(content);
            if (resolved == null || resolved.indexOf('/') < 0) {
                resolved = fallback;
            }
            this.type = resolved;
            this.params = content == null ? Map.of() : MimeWords.params(content);
        }

        public String type() {
            return type;
        }

        /**
         * The requested name is lowered with the root locale before lookup.
         */
        public String param(String name) {
            return params.get(name.toLowerCase(Locale.ROOT));
        }

        public List<Part> children() {
            return children;
        }

        public Part message() {
            return message;
        }

        /**
         * The match is case-insensitive and the first match wins, so a repeated header returns its
         * earliest value. The value is the raw ISO-8859-1 text, with folded lines joined by single
         * spaces.
         */
        public String header(String name) {
            for (String[] pair : headers) {
                if (pair[0].equalsIgnoreCase(name)) {
                    return pair[1];
                }
            }
            return null;
        }

        public String decodedHeader(String name, Charset fallback) {
            String raw = header(name);
            return raw == null ? null : MimeWords.decode(raw, fallback);
        }

        public boolean multipart() {
            return type.startsWith("multipart/");
        }

        public String disposition() {
            String value = header("Content-Disposition");
            String disposition = value == null ? null : MimeWords.mediaType(value);
            return disposition == null ? "" : disposition;
        }

        /**
         * The Content-Disposition filename parameter takes precedence, then the Content-Type name
         * parameter; blank values count as absent.
         */
        public String fileName() {
            String disposition = header("Content-Disposition");
            String name = disposition == null ? null : MimeWords.params(disposition).get("filename");
            if (name == null || name.isBlank()) {
                name = params.get("name");
            }
            if (name == null || name.isBlank()) {
                return null;
            }
            return name.strip();
        }

        /**
         * Angle brackets are removed, so <a@b> gives a@b, and an empty id such as <> gives null.
         */
        public String contentId() {
            String value = header("Content-ID");
            if (value == null) {
                return null;
            }
            String id = value.strip();
            if (id.startsWith("<") && id.endsWith(">") && id.length() > 1) {
                id = id.substring(1, id.length() - 1);
            }
            return id.isBlank() ? null : id.strip();
        }

        /**
         * All whitespace is removed after decoding, which rejoins a location that was split across
         * folded header lines.
         */
        public String location() {
            String value = header("Content-Location");
            return value == null || value.isBlank()
                    ? null
                    : MimeWords.decode(value, StandardCharsets.UTF_8)
                            .replaceAll("\\s+", "");
        }

        public String charsetName() {
            return params.get("charset");
        }

        /**
         * Size of the body as stored, before transfer decoding.
         */
        public int encodedLength() {
            return to - from;
        }

        /**
         * The body is decoded once and cached. Any encoding other than base64 or quoted-printable,
         * including none, copies the range unchanged.
         */
        public byte[] body() {
            if (decoded == null) {
                String encoding = header("Content-Transfer-Encoding");
                String mode = encoding == null ? "" : encoding.strip().toLowerCase(Locale.ROOT);
                if (mode.equals("base64")) {
                    decoded = Mime.base64(source, from, to);
                } else if (mode.equals("quoted-printable")) {
                    decoded = Mime.quotedPrintable(source, from, to);
                } else {
                    decoded = new byte[to - from];
                    System.arraycopy(source, from, decoded, 0, decoded.length);
                }
            }
            return decoded;
        }

        /**
         * HTML parts with no charset parameter take one from their meta tag before decoding.
         */
        public String text() {
            byte[] bytes = body();
            String charset = charsetName();
            if ((charset == null || charset.isBlank()) && "text/html".equals(type())) {
                charset = MailCharsets.metaCharset(bytes);
            }
            return MailCharsets.decode(bytes, charset);
        }
    }

    public static Part parse(byte[] data) {
        // budget[0] counts parsed parts, budget[1] is the header bytes still allowed
        int[] budget = {0, MAX_TOTAL_HEADER_BYTES};
        int start = skipEnvelope(data);
        return parse(data, start, data.length, 0, "text/plain", budget);
    }

    /**
     * Skips leading blank space and, when the text then starts with "From ", the whole envelope
     * line, returning the offset where the headers start.
     */
    private static int skipEnvelope(byte[] data) {
        int p = 0;
        while (p < data.length
                && (data[p] == '\r' || data[p] == '\n' || data[p] == ' ' || data[p] == '\t')) {
            p++;
        }
        if (p + 5 <= data.length
                && data[p] == 'F'
                && data[p + 1] == 'r'
                && data[p + 2] == 'o'
                && data[p + 3] == 'm'
                && data[p + 4] == ' ') {
            int end = lineEnd(data, p, data.length);
            return next(data, end, data.length);
        }
        return p;
    }

    /**
     * The part is counted and built before the limits are checked. A part at the depth or part
     * limit therefore still has its headers and body range, but no children or inner message.
     */
    private static Part parse(
            byte[] data, int start, int end, int depth, String fallback, int[] budget) {
        budget[0]++;
        List<String[]> headers = new ArrayList<>();
        int body = headers(data, start, end, headers, budget);
        Part part = new Part(data, body, end, headers, fallback);
        if (depth >= MAX_DEPTH || budget[0] >= MAX_PARTS) {
            return part;
        }
        if (part.multipart()) {
            String boundary = part.param("boundary");
            if (boundary == null || boundary.isEmpty()) {
                return part;
            }
            byte[] line = boundary.getBytes(StandardCharsets.ISO_8859_1);
            String childFallback =
                    part.type().equals("multipart/digest") ? "message/rfc822" : "text/plain";
            splitParts(data, body, end, line, depth, childFallback, budget, part.children);
        } else if (part.type().equals("message/rfc822") || part.type().equals("message/global")) {
            String encoding = part.header("Content-Transfer-Encoding");
            String mode = encoding == null ? "" : encoding.strip().toLowerCase(Locale.ROOT);
            // An encoded embedded message is decoded first and parsed as a separate array;
            // otherwise it is parsed in place over the same bytes as the outer part.
            if (mode.equals("base64") || mode.equals("quoted-printable")) {
                byte[] inner = part.body();
                part.message = parse(inner, 0, inner.length, depth + 1, "text/plain", budget);
            } else {
                part.message = parse(data, body, end, depth + 1, "text/plain", budget);
            }
        }
        return part;
    }

    /**
     * The preamble before the first delimiter is ignored because from starts at -1, and everything
     * after a closing delimiter is ignored too. Without a closing delimiter, the last part runs to
     * end. Each part stops before the line break that precedes the next delimiter.
     */
    private static void splitParts(
            byte[] data,
            int start,
            int end,
            byte[] boundary,
            int depth,
            String fallback,
            int[] budget,
            List<Part> children) {
        int from = -1;
        int pos = start;
        while (pos < end) {
            int line = pos;
            int lineEnd = lineEnd(data, line, end);
            if (delimiter(data, line, lineEnd, boundary)) {
                // A closing delimiter has two dashes right after the boundary, e.g. --b-- for
                // boundary b.
                boolean closing =
                        line + 2 + boundary.length + 1 < lineEnd
                                && data[line + 2 + boundary.length] == '-'
                                && data[line + 3 + boundary.length] == '-';
                if (from >= 0) {
                    int trimmed = trimLineBreak(data, from, line);
                    children.add(parse(data, from, trimmed, depth + 1, fallback, budget));
                    // Stops adding siblings once the shared part count reaches MAX_PARTS.
                    if (budget[0] >= MAX_PARTS) {
                        return;
                    }
                }
                if (closing) {
                    return;
                }
                from = next(data, lineEnd, end);
            }
            pos = next(data, lineEnd, end);
        }
        if (from >= 0 && from < end) {
            children.add(parse(data, from, end, depth + 1, fallback, budget));
        }
    }

    /**
     * A delimiter line is two dashes, the boundary, then only spaces, tabs or dashes. So --b,
     * --b-- and --b followed by spaces all match, but --bx does not.
     */
    private static boolean delimiter(byte[] data, int line, int end, byte[] boundary) {
        if (end - line < boundary.length + 2 || data[line] != '-' || data[line + 1] != '-') {
            return false;
        }
        for (int i = 0; i < boundary.length; i++) {
            if (data[line + 2 + i] != boundary[i]) {
                return false;
            }
        }
        for (int i = line + 2 + boundary.length; i < end; i++) {
            byte c = data[i];
            if (c != ' ' && c != '\t' && c != '-') {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes one trailing LF or CRLF before to; a lone trailing CR is kept.
     */
    private static int trimLineBreak(byte[] data, int from, int to) {
        if (to > from && data[to - 1] == '\n') {
            to--;
            if (to > from && data[to - 1] == '\r') {
                to--;
            }
        }
        return to;
    }

    /**
     * Stops at the first CR or LF, or at end, without consuming it.
     */
    static int lineEnd(byte[] data, int pos, int end) {
        while (pos < end && data[pos] != '\n' && data[pos] != '\r') {
            pos++;
        }
        return pos;
    }

    /**
     * Steps over one line break: CRLF, a lone CR or a lone LF.
     */
    static int next(byte[] data, int pos, int end) {
        if (pos < end && data[pos] == '\r') {
            pos++;
        }
        if (pos < end && data[pos] == '\n') {
            pos++;
        }
        return pos;
    }

    /**
     * Reads header lines from start into headers and returns the body offset. That offset is just
     * past the first empty line, or the first line that is neither a continuation nor a name
     * followed by a colon, or end when neither appears. Value bytes copied for this part are
     * capped by headerBudget, the smaller of MAX_HEADER_BYTES and the shared remainder.
     */
    private static int headers(
            byte[] data, int start, int end, List<String[]> headers, int[] budget) {
        StringBuilder name = null;
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        int headerBudget = Math.min(MAX_HEADER_BYTES, Math.max(0, budget[1]));
        int pos = start;
        while (pos < end) {
            int line = pos;
            int lineEnd = lineEnd(data, line, end);
            if (lineEnd == line) {
                flush(name, value, headers, budget);
                return next(data, lineEnd, end);
            }
            if ((data[line] == ' ' || data[line] == '\t') && name != null) {
                // folded continuation line
                if (headerBudget > 0) {
                    value.write(' ');
                    int from = line;
                    while (from < lineEnd && (data[from] == ' ' || data[from] == '\t')) {
                        from++;
                    }
                    headerBudget--;
                    int copied = Math.min(lineEnd - from, headerBudget);
                    value.write(data, from, copied);
                    headerBudget -= copied;
                }
                pos = next(data, lineEnd, end);
                continue;
            }
            int colon = -1;
            // A name must be printable ASCII with no spaces, and the colon must appear within the
            // first 256 bytes.
            for (int i = line; i < lineEnd && i - line < 256; i++) {
                if (data[i] == ':') {
                    colon = i;
                    break;
                }
                if (data[i] <= 0x20 || data[i] >= 0x7F) {
                    break;
                }
            }
            // A line with no usable name, including one starting with a colon, ends the headers
            // and becomes the first body line. A line starting with whitespace before any header
            // also lands here.
            if (colon <= line) {
                if (headers.isEmpty() && name == null) {
                    return line;
                }
                flush(name, value, headers, budget);
                return line;
            }
            flush(name, value, headers, budget);
            name = new StringBuilder(new String(data, line, colon - line, StandardCharsets.ISO_8859_1));
            value.reset();
            int from = colon + 1;
            while (from < lineEnd && (data[from] == ' ' || data[from] == '\t')) {
                from++;
            }
            // Bytes past the budget are dropped, so a huge value is truncated rather than
            // rejected.
            int copied = Math.max(0, Math.min(lineEnd - from, headerBudget));
            value.write(data, from, copied);
            headerBudget -= copied;
            pos = next(data, lineEnd, end);
        }
        flush(name, value, headers, budget);
        return end;
    }

    /**
     * Stores the pending header, if any, with its name stripped. Nothing is stored once the part
     * has MAX_HEADERS entries or the shared total is used up. Each stored header charges its name
     * and value lengths plus 64; e.g. Subject: Hi charges 7 + 2 + 64 = 73.
     */
    private static void flush(
            StringBuilder name, ByteArrayOutputStream value, List<String[]> headers, int[] budget) {
        if (name != null && headers.size() < MAX_HEADERS && budget[1] > 0) {
            byte[] encoded = value.toByteArray();
            budget[1] -= name.length() + encoded.length + 64;
            headers.add(new String[] {
                name.toString().strip(), new String(encoded, StandardCharsets.ISO_8859_1)
            });
        }
        value.reset();
    }

    /**
     * Maps each byte to its 6-bit value. Both the + / and the - _ alphabets are accepted, = is
     * marked -2, and every other byte is marked -1 so it is ignored.
     */
    private static final byte[] BASE64 = new byte[256];

    static {
        Arrays.fill(BASE64, (byte) -1);
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        for (int i = 0; i < alphabet.length(); i++) {
            BASE64[alphabet.charAt(i)] = (byte) i;
        }
        BASE64['+'] = 62;
        BASE64['-'] = 62;
        BASE64['/'] = 63;
        BASE64['_'] = 63;
        BASE64['='] = -2;
    }

    /**
     * Whitespace, line breaks and other unknown bytes are skipped, and each = clears any partial
     * bits so a following block starts aligned. Example: in TQ==, T = 19 and Q = 16 give value
     * 1232 with 12 bits, emitting 1232 >> 4 = 77, the byte M. The 4 leftover bits are discarded at
     * =.
     */
    static byte[] base64(byte[] src, int start, int end) {
        // Each 4 input bytes yield at most 3 output bytes; the extra 3 cover a final incomplete
        // group.
        byte[] out = new byte[Math.max(0, end - start) / 4 * 3 + 3];
        int n = 0;
        int bits = 0;
        int value = 0;
        for (int pos = start; pos < end; pos++) {
            byte v = BASE64[src[pos] & 0xFF];
            if (v < 0) {
                if (v == -2) {
                    value = 0;
                    bits = 0;
                }
                continue;
            }
            // Only the bits just below bits + 8 are ever read, so high bits shifted out of the int
            // do no harm.
            value = (value << 6) | v;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                out[n++] = (byte) (value >> bits);
            }
        }
        return n == out.length ? out : Arrays.copyOf(out, n);
    }

    /**
     * Decodes line by line. Trailing spaces and tabs are dropped, and =XY hex pairs become one
     * byte. An = that is the last remaining character is a soft break that joins the next line,
     * and any malformed = is kept literally. Each hard line break is written as CRLF, whatever the
     * input used.
     */
    static byte[] quotedPrintable(byte[] src, int start, int end) {
        byte[] out = new byte[Math.max(16, (end - start) + (end - start) / 16)];
        int n = 0;
        int pos = start;
        while (pos < end) {
            int line = pos;
            int lineEnd = lineEnd(src, line, end);
            int content = lineEnd;
            while (content > line && (src[content - 1] == ' ' || src[content - 1] == '\t')) {
                content--;
            }
            // Grows the buffer so that this line's content plus a CRLF always fits.
            if (out.length - n < content - line + 2) {
                out = Arrays.copyOf(out, Math.max(out.length * 2, n + content - line + 2));
            }
            boolean soft = false;
            for (int i = line; i < content; i++) {
                byte c = src[i];
                if (c != '=') {
                    out[n++] = c;
                } else if (i == content - 1) {
                    soft = true;
                    break;
                } else {
                    // Both hex digits must lie before the trimmed line end. E.g. =3D yields 0x3D,
                    // while =G1, or =4 at line end, has its = copied as is.
                    int hi = i + 2 < content ? Character.digit(src[i + 1], 16) : -1;
                    int lo = hi >= 0 ? Character.digit(src[i + 2], 16) : -1;
                    if (hi >= 0 && lo >= 0) {
                        out[n++] = (byte) ((hi << 4) | lo);
                        i += 2;
                    } else {
                        out[n++] = '=';
                    }
                }
            }
            pos = next(src, lineEnd, end);
            // pos moves past lineEnd only when a line break was consumed, so the last line of
            // unterminated input gets no CRLF.
            if (!soft && pos > lineEnd) {
                out[n++] = '\r';
                out[n++] = '\n';
            }
        }
        return Arrays.copyOf(out, n);
    }
}
