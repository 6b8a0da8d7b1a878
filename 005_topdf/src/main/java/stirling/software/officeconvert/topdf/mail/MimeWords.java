/*
 * Decodes the words of mail header values. decode finds encoded words and decodes each through
 * word, from Base64 or quoted-printable bytes in the named charset; a word that cannot be decoded
 * stays as written. mediaType and params split a content header into its type and its parameters.
 * params joins numbered RFC 2231 sections by index and passes plain values back through decode.
 * addresses splits a recipient list with a small state machine that tracks quotes, nested comments
 * and angle brackets. Charset lookup goes through MailCharsets throughout.
 */
package stirling.software.officeconvert.topdf.mail;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Header words: encoded words (RFC 2047), media types with their parameters (RFC 2045, with the
 * RFC 2231 continuations and charsets), and address lists split into single addresses.
 */
public final class MimeWords {

    /**
     * Group 1 is the charset name, group 2 the encoding letter and group 3 the encoded text. None
     * of them may contain whitespace, so a match never spans a folded line.
     */
    private static final Pattern ENCODED =
            Pattern.compile("=\\?([^?\\s]+)\\?([bBqQ])\\?([^?\\s]*)\\?=");

    private MimeWords() {}

    /**
     * Decodes the encoded words of a raw ISO-8859-1 header value. Whitespace between two adjacent
     * encoded words is dropped; other text whose bytes are not ASCII is read in {@code fallback}.
     */
    public static String decode(String raw, Charset fallback) {
        if (raw == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(raw.length());
        Matcher m = ENCODED.matcher(raw);
        int last = 0;
        // Set only after a word decoded, so blank text that follows a word kept literally is still
        // written.
        boolean previousEncoded = false;
        while (m.find()) {
            // For example, '=?UTF-8?Q?a?= =?UTF-8?Q?b?=' gives 'ab', while 'x =?UTF-8?Q?a?=' keeps
            // the space before the word.
            String between = raw.substring(last, m.start());
            if (!(previousEncoded && between.isBlank())) {
                out.append(MailCharsets.raw(between, fallback));
            }
            String word = word(m.group(1), m.group(2), m.group(3));
            if (word == null) {
                // An unknown charset or bad Base64 leaves the whole word exactly as it appeared.
                out.append(m.group());
                previousEncoded = false;
            } else {
                out.append(word);
                previousEncoded = true;
            }
            last = m.end();
        }
        // The text after the last word, or all of raw when it holds no word, goes through the same
        // path.
        out.append(MailCharsets.raw(raw.substring(last), fallback));
        return out.toString();
    }

    private static String word(String charsetName, String encoding, String text) {
        // "utf-8*en" carries an RFC 2231 language suffix.
        int star = charsetName.indexOf('*');
        // Only the part before '*' names the charset, and a null from MailCharsets makes the word
        // undecodable.
        Charset charset = MailCharsets.forName(star >= 0 ? charsetName.substring(0, star) : charsetName);
        if (charset == null) {
            return null;
        }
        byte[] bytes;
        if (encoding.equalsIgnoreCase("B")) {
            try {
                // The MIME decoder ignores characters outside the Base64 alphabet, but any other
                // decoding failure leaves the word literal.
                bytes = Base64.getMimeDecoder().decode(text);
            } catch (IllegalArgumentException e) {
                return null;
            }
        } else {
            ByteArrayOutputStream buf = new ByteArrayOutputStream(text.length());
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                // A '=' becomes a byte only when two hex digits follow it. '=41' writes one byte,
                // while '=4' at the end or '=Z1' keeps the '=' as a character.
                int hi = c == '=' && i + 2 < text.length() ? Character.digit(text.charAt(i + 1), 16) : -1;
                int lo = hi >= 0 ? Character.digit(text.charAt(i + 2), 16) : -1;
                if (hi >= 0 && lo >= 0) {
                    buf.write((hi << 4) | lo);
                    i += 2;
                } else {
                    // An underscore stands for a space, and every other character is written as
                    // its low byte.
                    buf.write(c == '_' ? ' ' : c);
                }
            }
            bytes = buf.toByteArray();
        }
        return new String(bytes, charset);
    }

    /** The lower-case value before the first {@code ;}, or null when it is blank. */
    public static String mediaType(String value) {
        if (value == null) {
            return null;
        }
        int semi = value.indexOf(';');
        String type = (semi < 0 ? value : value.substring(0, semi)).strip();
        // A parenthesised comment after the type is cut, so 'Text/HTML (x); charset=y' gives
        // 'text/html'.
        int comment = type.indexOf('(');
        if (comment >= 0) {
            type = type.substring(0, comment).strip();
        }
        return type.isEmpty() ? null : type.toLowerCase(Locale.ROOT);
    }

    /**
     * The parameters after the media type, under lower-case names. Quoted values are unquoted,
     * RFC 2231 sections ({@code name*0}, {@code name*1*}) are joined and their charset applied,
     * and encoded words in plain values are decoded. The first value of a name wins.
     */
    public static Map<String, String> params(String value) {
        Map<String, String> out = new LinkedHashMap<>();
        if (value == null) {
            return out;
        }
        Map<String, TreeMap<Integer, String[]>> sections = new LinkedHashMap<>();
        // At the top of each turn, i points at a ';' (or is negative and the loop ends), and the
        // turn reads one parameter after it.
        int i = value.indexOf(';');
        int n = value.length();
        while (i >= 0 && i < n) {
            i++; // past ';'
            while (i < n && Character.isWhitespace(value.charAt(i))) i++;
            int eq = i;
            while (eq < n && value.charAt(eq) != '=' && value.charAt(eq) != ';') eq++;
            // A segment without '=' before the next ';' or the end is skipped. At the end of the
            // value, i becomes -1 and the loop stops.
            if (eq >= n || value.charAt(eq) == ';') {
                i = eq < n ? eq : -1;
                continue;
            }
            String name = value.substring(i, eq).strip().toLowerCase(Locale.ROOT);
            int j = eq + 1;
            while (j < n && Character.isWhitespace(value.charAt(j))) j++;
            String v;
            boolean quoted = j < n && value.charAt(j) == '"';
            if (quoted) {
                StringBuilder sb = new StringBuilder();
                j++;
                while (j < n && value.charAt(j) != '"') {
                    char c = value.charAt(j);
                    // A backslash makes the next character literal. An unterminated quote runs to
                    // the end of the value.
                    if (c == '\\' && j + 1 < n) {
                        c = value.charAt(++j);
                    }
                    sb.append(c);
                    j++;
                }
                v = sb.toString();
                // The next parameter starts at the first ';' after the closing quote, and any text
                // between them is ignored.
                i = value.indexOf(';', Math.min(j, n));
            } else {
                int end = value.indexOf(';', j);
                v = (end < 0 ? value.substring(j) : value.substring(j, end)).strip();
                i = end;
            }
            if (name.isEmpty()) {
                continue;
            }
            int star = name.indexOf('*');
            // A plain value may still hold encoded words, decoded here with UTF-8 for the text
            // around them. putIfAbsent keeps the first value of a repeated name.
            if (star < 0) {
                out.putIfAbsent(name, decode(v, StandardCharsets.UTF_8));
                continue;
            }
            String base = name.substring(0, star);
            String rest = name.substring(star + 1);
            // 'name*' is a single extended section 0, 'name*1*' an extended section 1, and
            // 'name*1' a plain section 1. A non-numeric index drops the parameter.
            boolean extended = rest.endsWith("*") || rest.isEmpty();
            String number = rest.endsWith("*") ? rest.substring(0, rest.length() - 1) : rest;
            int index;
            try {
                index = number.isEmpty() ? 0 : Integer.parseInt(number);
            } catch (NumberFormatException e) {
                continue;
            }
            // Sections are kept per base name in index order, and a repeated index keeps its first
            // value. The flag marks percent-encoded text, which a quoted value never is.
            sections.computeIfAbsent(base, k -> new TreeMap<>())
                    .putIfAbsent(index, new String[] {v, extended && !quoted ? "*" : ""});
        }
        for (Map.Entry<String, TreeMap<Integer, String[]>> e : sections.entrySet()) {
            Charset charset = StandardCharsets.UTF_8;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            boolean first = true;
            for (String[] section : e.getValue().values()) {
                String text = section[0];
                boolean extended = !section[1].isEmpty();
                // Only the lowest-numbered section carries the charset'language' prefix. When both
                // quotes are found the prefix is cut, and an unknown charset leaves UTF-8 in
                // place.
                if (first && extended) {
                    int q1 = text.indexOf('\'');
                    int q2 = q1 < 0 ? -1 : text.indexOf('\'', q1 + 1);
                    if (q2 > 0) {
                        Charset named = MailCharsets.forName(text.substring(0, q1));
                        if (named != null) charset = named;
                        text = text.substring(q2 + 1);
                    }
                }
                first = false;
                // In extended sections %XX becomes one byte. Other characters below 0x100 become
                // their own byte and wider ones become '?', so plain sections are read in the same
                // charset. For example, title*0*=us-ascii'en'a%20b; title*1=c gives 'a bc'.
                for (int k = 0; k < text.length(); k++) {
                    char c = text.charAt(k);
                    int hi = extended && c == '%' && k + 2 < text.length()
                            ? Character.digit(text.charAt(k + 1), 16) : -1;
                    int lo = hi >= 0 ? Character.digit(text.charAt(k + 2), 16) : -1;
                    if (hi >= 0 && lo >= 0) {
                        bytes.write((hi << 4) | lo);
                        k += 2;
                    } else if (c < 0x100) {
                        bytes.write(c);
                    } else {
                        bytes.write('?');
                    }
                }
            }
            // The bytes of all sections are decoded together, so a multi-byte character split
            // across two sections still comes out whole.
            String joined = new String(bytes.toByteArray(), charset);
            // The extended form overrides a plain value of the same name.
            out.put(e.getKey(), joined);
        }
        return out;
    }

    /**
     * Splits an address list at the commas that stand outside quotes, comments and angle
     * brackets; group names ({@code team: a, b;}) are dropped. Blank entries are skipped.
     */
    public static List<String> addresses(String raw) {
        List<String> out = new ArrayList<>();
        if (raw == null) {
            return out;
        }
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        // A nesting depth rather than a flag, since comments may contain comments.
        int comment = 0;
        boolean angle = false;
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // Inside quotes every character, escapes included, is kept and no separator splits.
            if (quoted) {
                current.append(c);
                if (c == '\\' && i + 1 < raw.length()) {
                    current.append(raw.charAt(++i));
                } else if (c == '"') {
                    quoted = false;
                }
                continue;
            }
            if (comment > 0) {
                current.append(c);
                if (c == '\\' && i + 1 < raw.length()) {
                    current.append(raw.charAt(++i));
                } else if (c == '(') {
                    comment++;
                } else if (c == ')') {
                    comment--;
                }
                continue;
            }
            switch (c) {
                case '"' -> {
                    quoted = true;
                    current.append(c);
                }
                case '(' -> {
                    comment = 1;
                    current.append(c);
                }
                case '<' -> {
                    angle = true;
                    current.append(c);
                }
                case '>' -> {
                    angle = false;
                    current.append(c);
                }
                // Outside angle brackets a colon ends a group name, so the text gathered so far is
                // discarded.
                case ':' -> {
                    if (angle) {
                        current.append(c);
                    } else {
                        current.setLength(0); // a group name
                    }
                }
                // A ';' closes a group the same way a comma ends an address. For example, 'team:
                // a@x, "B, C" <b@y>;' gives 'a@x' and '"B, C" <b@y>'.
                case ',', ';' -> {
                    if (angle) {
                        current.append(c);
                    } else {
                        add(out, current);
                    }
                }
                default -> current.append(c);
            }
        }
        // The last entry has no trailing separator, so it is added here.
        add(out, current);
        return out;
    }

    private static void add(List<String> out, StringBuilder current) {
        String entry = current.toString().strip();
        if (!entry.isEmpty()) {
            out.add(entry);
        }
        // The buffer is reset even after a blank entry, ready for the next address.
        current.setLength(0);
    }
}
