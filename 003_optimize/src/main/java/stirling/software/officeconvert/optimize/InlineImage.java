/*
 * Skips an inline image in a content stream and adds every name token seen in its dictionary to an
 * optional set. skip reads the tokens after BI into a map until the ID operator, with each
 * bracketed value flattened into a list. dataEnd then picks the end of the binary body from an
 * explicit length, the terminator of an ASCII hex or ASCII85 body, or the geometry of an
 * unfiltered image, and the lexer is moved to that offset. A result of -1 from dataEnd makes skip
 * return false. The helpers accept both abbreviated and full key names and reject non-integral
 * numbers.
 */
package stirling.software.officeconvert.optimize;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.cos.COSName;

/**
 * Inline-image ({@code BI ... ID ... EI}) handling for {@link ContentLexer}. The binary data of an
 * inline image is not tokenised by the generic lexer; this skips it structurally, using the image
 * dictionary's {@code /L} length when present, the terminator of an ASCII filter body when such a
 * filter is declared, or the dictionary geometry for unfiltered images. If none of those applies,
 * skipping is refused.
 */
final class InlineImage {

    /**
     * The search result ends just past these bytes, so the terminator counts as part of the body.
     */
    private static final byte[] HEX_END = {'>'};
    private static final byte[] A85_END = {'~', '>'};

    private InlineImage() {}

    /**
     * Skips a recognised inline image. The lexer must be positioned immediately after the {@code BI}
     * operator. Returns {@code false} for a malformed {@code BI}.
     *
     * @param lexer the content lexer, positioned just after {@code BI}
     * @param names collector for {@code /Name} tokens (may be {@code null})
     * @return {@code true} if the image was successfully skipped
     */
    static boolean skip(ContentLexer lexer, Set<COSName> names) throws ContentLexer.Malformed {
        var dict = new HashMap<String, Object>();
        String pending = null;
        List<Object> array = null;
        // Both kinds of bracket share this counter, and values at any depth go into one flat list:
        // /D [0 [1 2]] stores [0.0, 1.0, 2.0].
        int depth = 0;
        while (lexer.next()) {
            ContentLexer.Kind kind = lexer.kind();
            if (kind == ContentLexer.Kind.OPERATOR) {
                // ID counts only when no bracket is open and no key is waiting for a value.
                if (lexer.operator("ID") && depth == 0 && pending == null) {
                    // The body is taken to start one byte past lexer.end(), which leaves out the
                    // single separator that follows ID.
                    int dataStart = lexer.end() + 1;
                    int dataEnd = dataEnd(lexer, dict, dataStart);
                    return dataEnd >= 0 && lexer.skipInlineData(dataEnd);
                }
                return false; // malformed BI: any operator other than ID ends the dictionary
            }

            Object value = switch (kind) {
                case OPEN_ARRAY, OPEN_DICT, CLOSE_ARRAY, CLOSE_DICT -> kind;
                case NAME -> {
                    String name = new String(lexer.nameBytes(), StandardCharsets.ISO_8859_1);
                    if (names != null) names.add(COSName.getPDFName(name));
                    yield name;
                }
                // Every number is stored as a double, and whole later rejects fractions.
                case NUMBER -> Double.parseDouble(lexer.text());
                case KEYWORD -> lexer.text(); // true, false
                default -> kind; // STRINGs are not meaningful in inline dictionaries
            };

            if (kind == ContentLexer.Kind.OPEN_ARRAY || kind == ContentLexer.Kind.OPEN_DICT) {
                // An opening bracket at top level must follow a key, and a fresh list is started
                // for that key.
                if (depth++ == 0) {
                    if (pending == null) return false; // malformed BI dictionary
                    array = new ArrayList<>();
                }
            } else if (kind == ContentLexer.Kind.CLOSE_ARRAY || kind == ContentLexer.Kind.CLOSE_DICT) {
                if (depth == 0) return false;
                if (--depth == 0) {
                    dict.put(pending, array);
                    pending = null;
                }
            } else if (depth > 0) {
                array.add(value);
            } else if (pending == null) {
                // A key must be a name, so a number, keyword or bracket in key position fails the
                // parse.
                if (value instanceof String key) pending = key;
                else return false; // malformed BI dictionary
            } else {
                dict.put(pending, value);
                pending = null;
            }
        }
        // The input ended before ID was reached.
        return false;
    }

    /**
     * Determines the byte position of the {@code EI} for the image body starting at {@code from}. An
     * explicit {@code /L} ({@code /Length}) is used first. Otherwise a declared filter is only
     * accepted when it is {@code ASCIIHexDecode} or {@code ASCII85Decode}, whose bodies end at their
     * own terminator. Unfiltered images use their exact extent computed from the dictionary geometry.
     * If none determines a body end, {@code -1} is returned.
     */
    private static int dataEnd(ContentLexer lexer, Map<String, Object> dict, int from) {
        Object lenObj = value(dict, "L", "Length");
        if (lenObj != null) {
            // The /L (or /Length) length is authoritative.
            long len = whole(lenObj);
            // With from=100 and a 150-byte input, /L 40 gives 140, while /L 60 or an invalid
            // length gives -1.
            return len >= 0 && len <= lexer.input().length - from ? (int) (from + len) : -1;
        }

        Object flt = value(dict, "F", "Filter");
        // The filter name comes from a plain name or from the first element of a filter array, and
        // an empty array counts as unfiltered.
        String filter = flt instanceof String s ? s
                : (flt instanceof List<?> l && !l.isEmpty() && l.getFirst() instanceof String first) ? first : null;
        boolean filtered = flt != null && !(flt instanceof List<?> l && l.isEmpty());
        if (filtered) {
            byte[] terminator = "AHx".equals(filter) || "ASCIIHexDecode".equals(filter) ? HEX_END
                    : "A85".equals(filter) || "ASCII85Decode".equals(filter) ? A85_END : null;
            if (terminator == null) {
                // Other filters are not delimited without /L, so skipping is refused.
                return -1;
            }
            // The search starts at the body start, and a body with no terminator is refused.
            int at = lexer.indexOf(terminator, from);
            return at >= 0 ? at + terminator.length : -1;
        }

        // Unfiltered: the body size follows from the image geometry.
        boolean isMask = "true".equals(value(dict, "IM", "ImageMask"));
        int comps = isMask ? 1 : components(value(dict, "CS", "ColorSpace"));
        long bpc = isMask ? 1 : whole(value(dict, "BPC", "BitsPerComponent"));
        long w = whole(value(dict, "W", "Width"));
        long h = whole(value(dict, "H", "Height"));
        // Any missing, unknown or non-integral value shows up here as -1 or 0 and is rejected.
        if (comps < 1 || (bpc != 1 && bpc != 2 && bpc != 4 && bpc != 8 && bpc != 16) || w < 1 || h < 1) {
            return -1;
        }

        try {
            // Each row is rounded up to whole bytes: W=10, three components and 8 bits give
            // (240+7)/8 = 30 bytes, and H=5 gives 150. multiplyExact turns overflow into -1.
            long lengthLong = Math.multiplyExact(
                    (Math.multiplyExact(Math.multiplyExact(w, (long) comps), bpc) + 7L) / 8L,
                    h);
            if (lengthLong > lexer.input().length - from) return -1;
            return (int) (from + lengthLong);
        } catch (ArithmeticException overflow) {
            return -1;
        }
    }

    private static int components(Object cs) {
        // An Indexed colour space array holds one index per pixel, so it counts as one component
        // whatever its base.
        if (cs instanceof List<?> array
                && (!array.isEmpty() && ("I".equals(array.getFirst()) || "Indexed".equals(array.getFirst())))) {
            return 1;
        }
        return cs instanceof String name ? switch (name) {
            case "G", "DeviceGray", "CalGray" -> 1;
            case "RGB", "DeviceRGB" -> 3;
            case "CMYK", "DeviceCMYK" -> 4;
            default -> -1;
        } : -1;
    }

    /**
     * The abbreviated key wins if both forms are present.
     */
    private static Object value(Map<String, Object> dict, String short1, String long1) {
        Object value = dict.get(short1);
        return value != null ? value : dict.get(long1);
    }

    private static long whole(Object value) {
        // Only non-negative whole numbers up to Integer.MAX_VALUE pass. NaN fails each comparison,
        // and anything else returns -1.
        if (value instanceof Double d && d >= 0 && d <= Integer.MAX_VALUE && d.doubleValue() == Math.floor(d)) {
            return d.longValue();
        }
        return -1;
    }
}
