/*
 * Splits a PDF content stream held in a byte array into tokens, one per call to next(), which
 * skips whitespace and `%` comments, classifies the byte at the cursor and hands names, literal
 * strings, hex strings and bare words to helpers. After each call, kind, start and end describe
 * the token's raw bytes in the input. Literal and hex strings are also decoded into one reused
 * buffer, so stringBytes() reflects only the most recent string token. skipInlineData and indexOf
 * let a caller jump over inline image data and then carry on with next().
 */
package stirling.software.officeconvert.optimize;

import java.nio.charset.StandardCharsets;

/** Tokenizes a PDF page content stream. Offsets index the input buffer. */
final class ContentLexer {

    /**
     * KEYWORD covers only true, false and null; every other bare word that is not a number is an
     * OPERATOR.
     */
    enum Kind {
        NUMBER,
        NAME,
        STRING,
        OPEN_ARRAY,
        CLOSE_ARRAY,
        OPEN_DICT,
        CLOSE_DICT,
        KEYWORD,
        OPERATOR
    }

    /** The content stream is malformed. */
    static final class Malformed extends Exception {
        /**
         * Passing false for writableStackTrace makes these exceptions cheap to throw, since no
         * stack trace is captured.
         */
        Malformed(String message) {
            super(message, null, false, false);
        }
    }

    private final byte[] data;

    /**
     * Holds the decoded bytes of the last literal or hex string; literal() and hex() reset it
     * before filling it.
     */
    private final Bytes decoded = new Bytes(64);

    private int pos;
    private Kind kind;
    private int start;
    private int end;
    /**
     * Sticky: once a comment runs into the end of the buffer, this stays true.
     */
    private boolean commentAtEnd;

    ContentLexer(byte[] data) {
        this.data = data;
    }

    /** Advances to the next token; false at the end of the stream. */
    boolean next() throws Malformed {
        // Alternates between skipping whitespace and skipping comments, so several comments in a
        // row are all passed over; a comment stops before its CR or LF, which is left for the next
        // pass.
        for (; ; ) {
            while (pos < data.length && Lexical.whitespace(data[pos] & 0xff)) {
                pos++;
            }
            if (pos >= data.length || data[pos] != '%') {
                break;
            }
            while (pos < data.length && data[pos] != '\n' && data[pos] != '\r') {
                pos++;
            }
            if (pos >= data.length) {
                commentAtEnd = true;
            }
        }
        if (pos >= data.length) {
            return false;
        }
        start = pos;
        int c = data[pos] & 0xff;
        switch (c) {
            case '[' -> {
                pos++;
                kind = Kind.OPEN_ARRAY;
            }
            case ']' -> {
                pos++;
                kind = Kind.CLOSE_ARRAY;
            }
            case '/' -> {
                pos++;
                while (pos < data.length && Lexical.regular(data[pos] & 0xff)) {
                    pos++;
                }
                kind = Kind.NAME;
            }
            case '(' -> literal();
            case '<' -> {
                // `<<` opens a dictionary; a single `<` starts a hex string.
                if (pos + 1 < data.length && data[pos + 1] == '<') {
                    pos += 2;
                    kind = Kind.OPEN_DICT;
                } else {
                    hex();
                }
            }
            case '>' -> {
                if (pos + 1 < data.length && data[pos + 1] == '>') {
                    pos += 2;
                    kind = Kind.CLOSE_DICT;
                } else {
                    throw new Malformed("a lone >");
                }
            }
            // A `)` is only legal inside literal(), and braces are not accepted anywhere, so any
            // of these aborts the stream.
            case ')', '}', '{' -> throw new Malformed("an unexpected " + (char) c);
            default -> word();
        }
        end = pos;
        return true;
    }

    private void word() throws Malformed {
        while (pos < data.length && Lexical.regular(data[pos] & 0xff)) {
            pos++;
        }
        int first = data[start] & 0xff;
        // A word that starts with a digit, sign or period must pass Lexical.isPlainNumber, or the
        // whole stream is rejected.
        if ((first >= '0' && first <= '9') || first == '+' || first == '-' || first == '.') {
            if (!Lexical.isPlainNumber(data, start, pos)) {
                throw new Malformed("a malformed number");
            }
            kind = Kind.NUMBER;
            return;
        }
        // end must be set before operator() is called, because that method compares the bytes from
        // start to end; next() then sets it again to the same value.
        end = pos;
        kind = Kind.OPERATOR;
        if (operator("true") || operator("false") || operator("null")) {
            kind = Kind.KEYWORD;
        }
    }

    private void literal() throws Malformed {
        decoded.reset();
        pos++;
        // Counts unescaped parentheses, so balanced inner ones are kept: (a(b)c) decodes to a(b)c.
        int depth = 1;
        while (pos < data.length) {
            int b = data[pos++] & 0xff;
            if (b == '\\') {
                // A backslash as the very last byte leaves the loop and ends in the
                // unterminated-string error.
                if (pos >= data.length) {
                    break;
                }
                int escaped = data[pos++] & 0xff;
                switch (escaped) {
                    case 'n' -> decoded.write('\n');
                    case 'r' -> decoded.write('\r');
                    case 't' -> decoded.write('\t');
                    case 'b' -> decoded.write('\b');
                    case 'f' -> decoded.write('\f');
                    case '(', ')', '\\' -> decoded.write(escaped);
                    // A backslash followed by a line break is a line continuation and writes
                    // nothing; CR LF is consumed as a single break.
                    case '\r' -> {
                        if (pos < data.length && data[pos] == '\n') {
                            pos++;
                        }
                    }
                    case '\n' -> {}
                    default -> {
                        // Reads up to three octal digits: \101 gives 65, \0a gives 0 followed by
                        // a, and \777 (511) is masked to 255.
                        if (escaped >= '0' && escaped <= '7') {
                            int octal = escaped - '0';
                            for (int digits = 0;
                                    digits < 2 && pos < data.length && data[pos] >= '0' && data[pos] <= '7';
                                    digits++) {
                                octal = octal * 8 + (data[pos++] - '0');
                            }
                            decoded.write(octal & 0xff);
                        } else {
                            // For an unknown escape such as \q, the backslash is dropped and the q
                            // is kept.
                            decoded.write(escaped);
                        }
                    }
                }
            } else if (b == '(') {
                depth++;
                decoded.write(b);
            } else if (b == ')') {
                if (--depth == 0) {
                    kind = Kind.STRING;
                    return;
                }
                decoded.write(b);
            } else if (b == '\r') {
                decoded.write('\n');
                if (pos < data.length && data[pos] == '\n') {
                    pos++;
                }
            } else {
                decoded.write(b);
            }
        }
        throw new Malformed("an unterminated string");
    }

    private void hex() throws Malformed {
        decoded.reset();
        pos++;
        // Holds a pending high nibble, or -1. Whitespace is skipped, and a trailing odd digit is
        // padded with zero, so <41 4> decodes to 0x41 0x40.
        int high = -1;
        while (pos < data.length) {
            int b = data[pos++] & 0xff;
            if (b == '>') {
                if (high >= 0) {
                    decoded.write(high << 4);
                }
                kind = Kind.STRING;
                return;
            }
            if (Lexical.whitespace(b)) {
                continue;
            }
            int digit = Character.digit(b, 16);
            if (digit < 0) {
                throw new Malformed("a hex string with a character that is not hex");
            }
            if (high < 0) {
                high = digit;
            } else {
                decoded.write(high << 4 | digit);
                high = -1;
            }
        }
        throw new Malformed("an unterminated hex string");
    }

    Kind kind() {
        return kind;
    }

    int start() {
        return start;
    }

    int end() {
        return end;
    }

    byte[] input() {
        return data;
    }

    /**
     * Reads up to pos, which equals end after next() and after skipInlineData; ISO-8859-1 maps
     * each byte to exactly one char.
     */
    String text() {
        return new String(data, start, pos - start, StandardCharsets.ISO_8859_1);
    }

    /** Raw bytes of a NAME token body, hex escapes resolved. */
    byte[] nameBytes() throws Malformed {
        // Skips the leading slash. #xx becomes one byte only when both digits lie inside the token
        // and are hex, so /A#20B gives "A B", while /A#2 or /A#zz keeps the # as is.
        Bytes bytes = new Bytes(end - start);
        for (int i = start + 1; i < end; i++) {
            int b = data[i] & 0xff;
            if (b == '#' && i + 2 < end) {
                int hi = Character.digit(data[i + 1], 16);
                int lo = Character.digit(data[i + 2], 16);
                if (hi >= 0 && lo >= 0) {
                    bytes.write(hi << 4 | lo);
                    i += 2;
                    continue;
                }
            }
            bytes.write(b);
        }
        return bytes.toByteArray();
    }

    byte[] stringBytes() {
        return decoded.toByteArray();
    }

    /**
     * If only whitespace lies between `from` and an inline image EI operator, makes EI the
     * current token.
     */
    boolean skipInlineData(int from) {
        // from must not be before the cursor and must lie within the buffer. EI counts only when
        // it is followed by the end of the buffer or a non-regular byte, so EIX does not match.
        if (from < pos || from > data.length) {
            return false;
        }
        int i = from;
        while (i < data.length && Lexical.whitespace(data[i] & 0xff)) {
            i++;
        }
        if (i + 1 < data.length && data[i] == 'E' && data[i + 1] == 'I' && (i + 2 >= data.length || !Lexical.regular(data[i + 2] & 0xff))) {
            start = i;
            pos = i + 2;
            end = pos;
            kind = Kind.OPERATOR;
            return true;
        }
        return false;
    }

    /** Index of the pattern in the buffer, or -1. */
    int indexOf(byte[] pattern, int from) {
        // A negative from is clamped to 0; the naive scan returns the first match at or after
        // from.
        for (int i = Math.max(0, from); i + pattern.length <= data.length; i++) {
            boolean match = true;
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    match = false;
                    break;
                }
            }
            if (match) {
                return i;
            }
        }
        return -1;
    }

    /** True when the stream ends inside a `%` comment. */
    boolean commentAtEnd() {
        return commentAtEnd;
    }

    boolean operator(String word) {
        int len = end - start;
        // Matches only when the current token is an OPERATOR, so a NAME such as /true never equals
        // "true".
        if (kind != Kind.OPERATOR || len != word.length()) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            if (data[start + i] != word.charAt(i)) {
                return false;
            }
        }
        return true;
    }
}
