/*
 * Decodes an XML part, copies it character by character and, inside each start tag, keeps only the
 * first attribute of each name, then re-encodes the result as UTF-8 with a matching encoding
 * declaration. Only a less-than sign followed by a name-start character is scanned as a tag, so
 * end tags, comments, declarations and processing instructions pass through unchanged. Names are
 * compared exactly as written, so x and X, or two different prefixes, count as different
 * attributes.
 */
package stirling.software.officeconvert.topdf.xps;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/** Repairs structurally invalid markup without re-serialising a parsed DOM tree. */
final class XpsRepair {

    private XpsRepair() {}

    /**
     * Rewrites XML as UTF-8, dropping every repeated attribute of an element after its first
     * occurrence. Returns {@code null} when no attribute was dropped or when a tag cannot be
     * scanned.
     */
    static byte[] uniqueAttributes(byte[] data) {
        // A byte-order mark picks the charset and is skipped; without one the bytes are read as
        // UTF-8. Skipping the mark leaves "<?xml" at the very start of the decoded text, so the
        // declaration check at the end still finds it.
        Charset charset = StandardCharsets.UTF_8;
        int bodyOffset = 0;
        if (data.length >= 2
                && (data[0] & 0xFF) == 0xFF
                && (data[1] & 0xFF) == 0xFE) {
            charset = StandardCharsets.UTF_16LE;
            bodyOffset = 2;
        } else if (data.length >= 2
                && (data[0] & 0xFF) == 0xFE
                && (data[1] & 0xFF) == 0xFF) {
            charset = StandardCharsets.UTF_16BE;
            bodyOffset = 2;
        } else if (data.length >= 3
                && (data[0] & 0xFF) == 0xEF
                && (data[1] & 0xFF) == 0xBB
                && (data[2] & 0xFF) == 0xBF) {
            bodyOffset = 3;
        }
        String text = new String(data, bodyOffset, data.length - bodyOffset, charset);
        StringBuilder out = new StringBuilder(text.length());
        boolean changed = false;
        int index = 0;
        int length = text.length();
        Set<String> seen = new HashSet<>();
        // Each pass either copies one character or consumes a whole start-tag head, so index
        // always moves forward.
        while (index < length) {
            char current = text.charAt(index);
            if (current != '<'
                    || index + 1 >= length
                    || !nameStart(text.charAt(index + 1))) {
                out.append(current);
                index++;
                continue;
            }
            int tagEnd = index + 1;
            while (tagEnd < length && nameChar(text.charAt(tagEnd))) {
                tagEnd++;
            }
            // The element name is copied now, and each kept attribute is later copied from tagEnd,
            // including the whitespace before it, so a dropped duplicate takes its leading
            // whitespace with it. Example: <a x="1" x="2"> becomes <a x="1">.
            out.append(text, index, tagEnd);
            // Uniqueness is per element, so the set is reset at every tag.
            seen.clear();
            int cursor = tagEnd;
            while (true) {
                while (cursor < length && Character.isWhitespace(text.charAt(cursor))) {
                    cursor++;
                }
                // Reaching the end inside a tag, or finding an attribute without a name, without
                // '=' or without a quoted value, makes the tag unscannable, and the whole repair
                // gives up with null.
                if (cursor >= length) {
                    return null;
                }
                char end = text.charAt(cursor);
                if (end == '>' || end == '/') {
                    break;
                }
                int attrStart = cursor;
                while (cursor < length && nameChar(text.charAt(cursor))) {
                    cursor++;
                }
                if (cursor == attrStart) {
                    return null;
                }
                String name = text.substring(attrStart, cursor);
                while (cursor < length && Character.isWhitespace(text.charAt(cursor))) {
                    cursor++;
                }
                if (cursor >= length || text.charAt(cursor) != '=') {
                    return null;
                }
                cursor++;
                while (cursor < length && Character.isWhitespace(text.charAt(cursor))) {
                    cursor++;
                }
                if (cursor >= length
                        || (text.charAt(cursor) != '"' && text.charAt(cursor) != '\'')) {
                    return null;
                }
                char quote = text.charAt(cursor);
                // The value runs to the next matching quote, so a '>' or the other quote character
                // inside a value does not end the tag.
                int close = text.indexOf(quote, cursor + 1);
                if (close < 0) {
                    return null;
                }
                if (seen.add(name)) {
                    out.append(text, tagEnd, close + 1);
                } else {
                    changed = true;
                }
                tagEnd = close + 1;
                cursor = tagEnd;
            }
            // Whitespace before '>' or "/>" is kept; the closing characters themselves are then
            // copied by the outer loop.
            out.append(text, tagEnd, cursor);
            index = cursor;
        }
        // Input without duplicates yields null rather than an identical copy.
        if (!changed) {
            return null;
        }
        String result = out.toString();
        // Only the declaration up to "?>" is searched, and any encoding pseudo-attribute in it is
        // set to UTF-8 to match the bytes returned; a declaration without one is left as it is.
        if (result.startsWith("<?xml")) {
            int declarationEnd = result.indexOf("?>");
            if (declarationEnd > 0) {
                String declaration =
                        result.substring(0, declarationEnd)
                                .replaceAll(
                                        "encoding\\s*=\\s*[\"'][^\"']*[\"']",
                                        "encoding=\"UTF-8\"");
                result = declaration + result.substring(declarationEnd);
            }
        }
        return result.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Letters, underscore and colon may start a name; in nameChar, digits, dot and hyphen may also
     * follow, and any other character ends the name.
     */
    private static boolean nameStart(char character) {
        return Character.isLetter(character) || character == '_' || character == ':';
    }

    private static boolean nameChar(char character) {
        return Character.isLetterOrDigit(character)
                || character == '_'
                || character == ':'
                || character == '.'
                || character == '-';
    }
}
