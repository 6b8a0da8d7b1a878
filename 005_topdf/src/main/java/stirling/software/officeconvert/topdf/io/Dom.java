/*
 * Helpers for walking a W3C DOM tree one level at a time: finding child elements by namespace and
 * local name or by local name alone, and reading attributes, integers and text with fallbacks
 * instead of exceptions. Each lookup visits only direct children in document order, and a null
 * parent or element yields an empty or default result.
 */
package stirling.software.officeconvert.topdf.io;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Null- and namespace-safe DOM helpers.
 *
 * <p>Elements are matched by namespace URI and local name via {@code is(node, namespace, element)}.
 */
public final class Dom {

    private Dom() {}

    /**
     * False for null and non-element nodes; ns and local must be non-null, and an element without
     * a namespace never matches.
     */
    public static boolean is(Node n, String ns, String local) {
        return n instanceof Element e
                && ns.equals(e.getNamespaceURI())
                && local.equals(e.getLocalName());
    }

    /**
     * A null parent gives an empty, mutable list rather than null.
     */
    public static List<Element> kids(Node parent) {
        List<Element> result = new ArrayList<>();
        if (parent == null) return result;
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element e) result.add(e);
        }
        return result;
    }

    public static List<Element> kids(Node parent, String ns, String local) {
        List<Element> result = new ArrayList<>();
        if (parent == null) return result;
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (is(c, ns, local)) result.add((Element) c);
        }
        return result;
    }

    public static Element kid(Node parent, String ns, String local) {
        if (parent == null) return null;
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (is(c, ns, local)) return (Element) c;
        }
        return null;
    }

    /**
     * Matches on local name alone, so same-named elements from different namespaces are all
     * returned.
     */
    public static List<Element> kids(Node parent, String localName) {
        List<Element> result = new ArrayList<>();
        if (parent == null) return result;
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element e && localName.equals(e.getLocalName())) result.add(e);
        }
        return result;
    }

    public static Element kid(Node parent, String localName) {
        if (parent == null) return null;
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element e && localName.equals(e.getLocalName())) return e;
        }
        return null;
    }

    public static String attr(Element e, String ns, String local) {
        // Null distinguishes an absent attribute from one present with an empty value.
        return e != null && e.hasAttributeNS(ns, local) ? e.getAttributeNS(ns, local) : null;
    }

    public static String attr(Element e, String ns, String local, String def) {
        String v = attr(e, ns, local);
        return v == null ? def : v;
    }

    public static int integer(Element e, String ns, String local, int def) {
        String v = attr(e, ns, local);
        if (v == null) return def;
        try {
            // Whitespace is trimmed; decimal, non-numeric or out-of-int-range values such as "1.5"
            // fall back to def.
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    public static String text(Element e) {
        // getTextContent concatenates the text of all descendants.
        return e == null ? "" : e.getTextContent();
    }

    public static String local(Node n) {
        // Nodes built without namespace awareness report a null local name, so the node name is
        // used instead.
        String l = n.getLocalName();
        return l == null ? n.getNodeName() : l;
    }
}
