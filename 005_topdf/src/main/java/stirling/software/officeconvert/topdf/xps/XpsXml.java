/*
 * Reads XPS and OpenXPS page markup. Child elements are filtered to the XPS namespaces, and
 * markup-compatibility AlternateContent blocks are resolved by taking a Choice whose required
 * prefixes map to understood namespaces, or else the first Fallback. Attribute text is parsed into
 * numbers, points, rectangles, matrices and static-resource keys. The traversals each, elements,
 * children, child, properties and firstElement all go through choose, so an AlternateContent block
 * resolves the same way whichever one is used. Parsing is lenient: a bad single value gives the
 * caller's fallback, and a list stops at the first bad token or at MAX_NUMBERS.
 */
package stirling.software.officeconvert.topdf.xps;

import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;

/** Namespace, attribute and number helpers for XPS markup. */
final class XpsXml {

    static final String XPS = "http://schemas.microsoft.com/xps/2005/06";
    static final String OXPS = "http://schemas.openxps.org/oxps/v1.0";
    static final String MC = "http://schemas.openxmlformats.org/markup-compatibility/2006";

    /**
     * These are the namespaces a Choice's Requires prefixes may resolve to; any other URI, the
     * compatibility namespace included, makes that Choice unusable.
     */
    private static final Set<String> UNDERSTOOD =
            Set.of(
                    XPS,
                    OXPS,
                    XPS + "/resourcedictionary-key",
                    OXPS + "/resourcedictionary-key",
                    XPS + "/documentstructure",
                    OXPS + "/documentstructure",
                    XMLConstants.XML_NS_URI);

    /**
     * This caps how many values numbers returns, which bounds its array at about 48 MB of doubles.
     */
    static final int MAX_NUMBERS = 6_000_000;

    private XpsXml() {}

    /**
     * An element with no namespace counts as ours. The documentstructure test is a suffix match,
     * so it accepts more URIs than the two listed in UNDERSTOOD.
     */
    static boolean ours(XpsElement e) {
        String ns = e.getNamespaceURI();
        return ns == null
                || ns.equals(XPS)
                || ns.equals(OXPS)
                || ns.endsWith("/documentstructure");
    }

    /**
     * Visit child elements, descending into the chosen branch of {@code mc:AlternateContent}: the
     * first {@code mc:Choice} whose required namespaces are all understood, else the first
     * {@code mc:Fallback}. Other compatibility markup and foreign elements are ignored.
     */
    static void each(XpsElement parent, Visitor v) throws IOException {
        for (XpsElement c = parent.firstChild; c != null; c = c.nextSibling) {
            // Compatibility elements never reach the visitor. Only AlternateContent is entered,
            // other mc elements are dropped with their content, and an AlternateContent nested
            // inside a chosen branch is resolved by the recursion.
            if (MC.equals(c.getNamespaceURI())) {
                if ("AlternateContent".equals(c.getLocalName())) {
                    XpsElement chosen = choose(c);
                    if (chosen != null) {
                        each(chosen, v);
                    }
                }
            } else if (ours(c)) {
                v.visit(c);
            }
        }
    }

    static List<XpsElement> elements(XpsElement parent) {
        List<XpsElement> out = new ArrayList<>();
        collect(parent, out);
        return out;
    }

    /** Walk through an {@code AlternateContent} choice to the real elements. */
    private static void collect(XpsElement parent, List<XpsElement> out) {
        for (XpsElement c = parent.firstChild; c != null; c = c.nextSibling) {
            if (MC.equals(c.getNamespaceURI())) {
                if ("AlternateContent".equals(c.getLocalName())) {
                    XpsElement chosen = choose(c);
                    if (chosen != null) {
                        collect(chosen, out);
                    }
                }
            } else if (ours(c)) {
                out.add(c);
            }
        }
    }

    /**
     * Choices are tried in document order, and the first understood one wins even if a Fallback
     * comes before it. Only the first Fallback is kept, and a null result drops the whole block.
     */
    private static XpsElement choose(XpsElement alternate) {
        XpsElement fallback = null;
        for (XpsElement c = alternate.firstChild; c != null; c = c.nextSibling) {
            if (!MC.equals(c.getNamespaceURI())) {
                continue;
            }
            if ("Choice".equals(c.getLocalName())) {
                if (understood(c, c.getAttribute("Requires"))) {
                    return c;
                }
            } else if ("Fallback".equals(c.getLocalName()) && fallback == null) {
                fallback = c;
            }
        }
        return fallback;
    }

    private static boolean understood(XpsElement context, String requires) {
        // A Choice with no Requires, or a blank one, is never chosen.
        if (requires == null || requires.isBlank()) {
            return false;
        }
        // Every whitespace-separated prefix must resolve, from the Choice element, to an
        // understood URI; for example, Requires="a b" fails if b is unbound.
        for (String prefix : requires.strip().split("\\s+")) {
            String uri = context.lookupNamespaceURI(prefix);
            if (uri == null || !UNDERSTOOD.contains(uri)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Matching is by local name only, over the flattened list, so a same-named element from any
     * accepted namespace qualifies.
     */
    static List<XpsElement> children(XpsElement parent, String localName) {
        List<XpsElement> result = new ArrayList<>();
        for (XpsElement e : elements(parent)) {
            if (localName.equals(e.getLocalName())) {
                result.add(e);
            }
        }
        return result;
    }

    /** Property children are the dotted local names, wherever the model wrappers put them. */
    static Map<String, XpsElement> properties(XpsElement owner) {
        Map<String, XpsElement> out = new HashMap<>();
        // Direct children are scanned until the first compatibility element. The search then
        // switches to the whole flattened list and stops the direct scan, and putIfAbsent keeps
        // the first element for each dotted name.
        for (XpsElement c = owner.firstChild; c != null; c = c.nextSibling) {
            if (MC.equals(c.getNamespaceURI())) {
                for (XpsElement e : elements(owner)) {
                    String name = e.getLocalName();
                    if (name != null && name.indexOf('.') >= 0) {
                        out.putIfAbsent(name, e);
                    }
                }
                break;
            }
            String name = c.getLocalName();
            if (name != null && name.indexOf('.') >= 0 && ours(c)) {
                out.putIfAbsent(name, c);
            }
        }
        return out;
    }

    static XpsElement child(XpsElement parent, String localName) {
        // The first direct match is returned. If a compatibility element is met first, the search
        // is redone over the flattened list of all children.
        for (XpsElement c = parent.firstChild; c != null; c = c.nextSibling) {
            if (localName.equals(c.getLocalName()) && ours(c)) {
                return c;
            }
            if (MC.equals(c.getNamespaceURI())) {
                for (XpsElement e : elements(parent)) {
                    if (localName.equals(e.getLocalName())) {
                        return e;
                    }
                }
                return null;
            }
        }
        return null;
    }

    /** The first child element, through choices. */
    static XpsElement firstElement(XpsElement parent) {
        List<XpsElement> all = elements(parent);
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * Absent, empty or whitespace-only values all become null, so callers need only one check.
     */
    static String attr(XpsElement element, String name) {
        String v = element.value(name);
        if (v == null) {
            return null;
        }
        v = v.strip();
        return v.isEmpty() ? null : v;
    }

    static String key(XpsElement element) {
        return element.key();
    }

    /** xml:lang inherited from self or any ancestor. */
    static String lang(XpsElement element) {
        // The search starts at the element itself. A blank xml:lang does not end the search; it
        // goes on to the parent.
        for (XpsElement e = element; e != null; e = e.getParent()) {
            String value =
                    e.getAttributeNS(XMLConstants.XML_NS_URI, "lang");
            if (value != null && !value.isBlank()) {
                return value.strip();
            }
        }
        return null;
    }

    static double number(String value, double fallback) {
        if (value == null) {
            return fallback;
        }
        try {
            // Java parses "NaN" and "Infinity", so these are turned into the fallback here; for
            // example, number(" 1.5 ", 0) gives 1.5 and number("abc", 2) gives 2.
            double d = Double.parseDouble(value.strip());
            return Double.isFinite(d) ? d : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Split on commas and whitespace; stops after {@link #MAX_NUMBERS} to refuse giants. */
    static double[] numbers(String value) {
        if (value == null || value.isBlank()) {
            return new double[0];
        }
        // The buffer starts at up to 16 slots and doubles as needed. Because the loop stops once
        // count reaches MAX_NUMBERS, it never has to grow past that cap.
        double[] buffer = new double[Math.min(16, value.length())];
        int count = 0;
        int i = 0;
        int len = value.length();
        while (i < len && count < MAX_NUMBERS) {
            char c = value.charAt(i);
            // Runs of separators collapse, so "1,,2" gives [1, 2] with no empty entries.
            if (c == ' ' || c == ',' || c == '\t' || c == '\n' || c == '\r') {
                i++;
                continue;
            }
            int start = i;
            while (i < len) {
                char n = value.charAt(i);
                if (n == ' ' || n == ',' || n == '\t' || n == '\n' || n == '\r') {
                    break;
                }
                i++;
            }
            double parsed;
            try {
                parsed = Double.parseDouble(value.substring(start, i));
            } catch (NumberFormatException e) {
                // A bad token ends the parse and keeps what came before it: "1 2 x 3" gives [1,
                // 2].
                break;
            }
            if (count == buffer.length) {
                buffer = Arrays.copyOf(buffer, Math.min(MAX_NUMBERS, buffer.length * 2));
            }
            // A token that overflows, such as 1e999, or a NaN token becomes 0 rather than being
            // dropped, so later values keep their positions.
            buffer[count++] = Double.isFinite(parsed) ? parsed : 0;
        }
        return count == buffer.length ? buffer : Arrays.copyOf(buffer, count);
    }

    static double[] point(String value) {
        double[] n = numbers(value);
        // Extra values are ignored, so "3,4,5" gives {3, 4}; fewer than two values give null.
        return n.length >= 2 ? new double[] {n[0], n[1]} : null;
    }

    static double[] rect(String value) {
        double[] n = numbers(value);
        return n.length >= 4 ? new double[] {n[0], n[1], n[2], n[3]} : null;
    }

    static AffineTransform matrix(String value) {
        double[] n = numbers(value);
        if (n.length < 6) {
            return null;
        }
        // The AffineTransform arguments are m00, m10, m01, m11, m02, m12, so "1,0,0,1,10,20" is a
        // translation by (10, 20). The float casts pick the float constructor and round each
        // value.
        return new AffineTransform(
                (float) n[0], (float) n[1], (float) n[2],
                (float) n[3], (float) n[4], (float) n[5]);
    }

    /** Resolve a {@code {StaticResource key}} attribute value to its key, else {@code null}. */
    static String staticResource(String value) {
        if (value == null) {
            return null;
        }
        String v = value.strip();
        if (!v.startsWith("{") || !v.endsWith("}")) {
            return null;
        }
        String inner = v.substring(1, v.length() - 1).strip();
        if (!inner.startsWith("StaticResource")) {
            return null;
        }
        // "{StaticResource Brush1}" gives "Brush1", and "{StaticResource}" gives an empty string.
        return inner.substring("StaticResource".length()).strip();
    }

    /**
     * An IOException thrown by visit leaves each at once and ends the traversal.
     */
    interface Visitor {
        void visit(XpsElement e) throws IOException;
    }
}
