/*
 * Static helpers that walk a W3C DOM tree and read values from it: elements and attributes are
 * matched by local name, and attribute or text values become booleans, numbers, hex colours,
 * escaped XML text and font names. Because matching goes through name(), a namespace prefix or a
 * parser without namespace support gives the same result. Null inputs give empty lists, null or an
 * empty string rather than exceptions, so the converters can chain kid and path into nested
 * elements and then read the result with attr, text, truth or number without checks at each step.
 */
package stirling.software.officeconvert.topdf.uof;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** Small XML/UOF value helpers shared by the UOF converters. */
final class Uof {
    static final String NS = "http://schemas.uof.org/cn/2003/uof";

    private Uof() {}

    /**
     * Keeps only element children, in document order, and skips text, comment and
     * processing-instruction nodes. A null node gives an empty mutable list.
     */
    static List<Element> kids(Node node) {
        List<Element> out = new ArrayList<>();
        if (node == null) return out;
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling())
            if (c instanceof Element e) out.add(e);
        return out;
    }

    static List<Element> kids(Node node, String name) {
        List<Element> out = new ArrayList<>();
        // Goes through kids(node), so a null node gives an empty list. A child written as "x:b"
        // matches the name "b".
        for (Element e : kids(node)) if (name.equals(name(e))) out.add(e);
        return out;
    }

    /**
     * Returns the first matching child and stops there, so later children with the same name are
     * ignored.
     */
    static Element kid(Node node, String name) {
        if (node == null) return null;
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling())
            if (c instanceof Element e && name.equals(name(e))) return e;
        return null;
    }

    /**
     * Each name is looked up under the previous match, and a missing step at any depth returns
     * null. With no names, the starting node itself is returned, cast to Element.
     */
    static Element path(Node node, String... names) {
        Node current = node;
        for (String n : names) {
            current = kid(current, n);
            if (current == null) return null;
        }
        return (Element) current;
    }

    static String name(Node n) {
        String ln = n.getLocalName();
        // The local name is null when the parser was not namespace-aware. In that case everything
        // up to the first colon is removed, so "uof:UOF" gives "UOF".
        if (ln == null) {
            String nodeName = n.getNodeName();
            int colon = nodeName.indexOf(':');
            return colon < 0 ? nodeName : nodeName.substring(colon + 1);
        }
        return ln;
    }

    static String attr(Element e, String name) {
        if (e == null) return null;
        NamedNodeMap a = e.getAttributes();
        // Attributes are matched by local name with the prefix ignored, and the first match in the
        // map wins.
        for (int i = 0; i < a.getLength(); i++) {
            Node n = a.item(i);
            if (name.equals(name(n))) return n.getNodeValue();
        }
        return null;
    }

    static String text(Element e) {
        // A missing element reads as "", so callers can strip or parse the result without a null
        // check.
        return e == null ? "" : e.getTextContent();
    }

    static boolean truth(Element e) {
        if (e == null) return false;
        // The "值" attribute takes precedence over the text content. Attribute "TRUE" or text " 1 "
        // gives true, while "yes", "0" or an absent element gives false.
        String v = attr(e, "值");
        if (v == null) v = text(e).strip();
        return v.equalsIgnoreCase("true") || v.equals("1");
    }

    /** Parses the leading numeric run; NaN when there is none or it is not finite. */
    static double number(String value) {
        if (value == null) return Double.NaN;
        String s = value.strip().toLowerCase(Locale.ROOT);
        int end = 0;
        // Accepts digits, signs, dots and exponent letters in any order. "12.5pt" stops at 'p' and
        // parses "12.5", "1e400" parses to infinity and becomes NaN, and "-" alone throws inside
        // the try and also gives NaN.
        while (end < s.length()
                && (Character.isDigit(s.charAt(end)) || "+-.eE".indexOf(s.charAt(end)) >= 0))
            end++;
        if (end == 0) return Double.NaN;
        try {
            double parsed = Double.parseDouble(s.substring(0, end));
            return Double.isFinite(parsed) ? parsed : Double.NaN;
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /** A #RRGGBB colour as upper-case RRGGBB without the '#', or null when malformed. */
    static String colour(String value) {
        if (value == null) return null;
        String s = value.strip();
        // "#1a2b3c" gives "1A2B3C". Shorthand "#abc", a missing '#' or any non-hex digit gives
        // null.
        if (!s.startsWith("#") || s.length() != 7) return null;
        for (int i = 1; i < 7; i++) if (Character.digit(s.charAt(i), 16) < 0) return null;
        return s.substring(1).toUpperCase(Locale.ROOT);
    }

    /** Escape text and keep only characters legal in XML text nodes. */
    static String esc(String s) {
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<' -> b.append("&lt;");
                case '>' -> b.append("&gt;");
                case '&' -> b.append("&amp;");
                case '"' -> b.append("&quot;");
                default -> {
                    // Drops C0 control characters other than tab, LF and CR, and drops U+FFFE and
                    // U+FFFF. Everything else, including surrogate halves, is copied unchanged.
                    if ((c >= 0x20 || c == '\t' || c == '\n' || c == '\r')
                            && c != 0xFFFE
                            && c != 0xFFFF) b.append(c);
                }
            }
        }
        return b.toString();
    }

    static String font(Map<String, String> map, String id) {
        // An id that is not in the map is treated as a literal font spec, so an unmapped "'Body
        // Font'" still yields "Body Font".
        if (id == null || id.isBlank()) return null;
        String mapped = map.get(id);
        return mapped != null ? mapped : fontName(id);
    }

    static String fontName(String spec) {
        if (spec == null) return null;
        String s = spec.strip();
        // Removes one pair of matching outer quotes and then whitespace: "\" Foo \"" gives "Foo",
        // "''" gives null, and a lone "'" is too short to strip and is kept as is.
        if (s.length() >= 2
                && ((s.startsWith("'") && s.endsWith("'"))
                        || (s.startsWith("\"") && s.endsWith("\"")))) s = s.substring(1, s.length() - 1).strip();
        return s.isEmpty() ? null : s;
    }
}
