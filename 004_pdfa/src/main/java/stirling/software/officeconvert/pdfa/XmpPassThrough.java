/*
 * Filters the property elements and prefixed attributes of the top-level rdf:Description nodes in
 * the first rdf:RDF block, keeping each expanded property name once, with the first occurrence
 * winning. offer turns away dropped namespaces, generated names and repeats. node, plain, text and
 * characters then check the value's shape recursively, while prefixes and bind check that no
 * prefix maps to two namespace URIs. grouped walks the kept properties in order, collecting prefix
 * bindings, and starts a new serialised group whenever a property would rebind a prefix already in
 * use.
 */
package stirling.software.officeconvert.pdfa;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Conservatively carries XMP properties from a source packet into PDF/A XMP fragments. Only
 * plain text values, rdf:resource references, rdf:parseType="Resource" structures, nested
 * rdf:Description structures and plain Bag/Seq/Alt arrays whose items satisfy the same rule are
 * kept; the PDF/A identification and extension schema namespaces and the properties that are
 * generated separately are dropped so they cannot collide.
 */
final class XmpPassThrough {

    private static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    private static final String XML = "http://www.w3.org/XML/1998/namespace";
    private static final String XMLNS = "http://www.w3.org/2000/xmlns/";
    /**
     * Includes the RDF, XML and xmlns namespaces as well, so namespace declarations, rdf:about and
     * similar attributes on a Description are never turned into properties.
     */
    private static final Set<String> DROPPED_NAMESPACES =
            Set.of(
                    "http://www.aiim.org/pdfa/ns/id/",
                    "http://www.aiim.org/pdfa/ns/extension/",
                    "http://www.aiim.org/pdfa/ns/schema#",
                    "http://www.aiim.org/pdfa/ns/property#",
                    "http://www.aiim.org/pdfa/ns/type#",
                    "http://www.aiim.org/pdfa/ns/field#",
                    RDF,
                    XML,
                    XMLNS);
    /**
     * Entries are namespace URI plus local name joined with no separator, matching the key built
     * in offer; for example the dc namespace plus "title" gives the dc:title entry.
     */
    private static final Set<String> GENERATED =
            Set.of(
                    "http://purl.org/dc/elements/1.1/format",
                    "http://purl.org/dc/elements/1.1/title",
                    "http://purl.org/dc/elements/1.1/creator",
                    "http://purl.org/dc/elements/1.1/description",
                    "http://ns.adobe.com/pdf/1.3/Trapped",
                    "http://ns.adobe.com/pdf/1.3/Keywords",
                    "http://ns.adobe.com/pdf/1.3/Producer",
                    "http://ns.adobe.com/xap/1.0/CreatorTool",
                    "http://ns.adobe.com/xap/1.0/CreateDate",
                    "http://ns.adobe.com/xap/1.0/ModifyDate",
                    "http://ns.adobe.com/xap/1.0/MetadataDate");

    private XmpPassThrough() {}

    /**
     * Returns serialised RDF descriptions holding the accepted properties in first-wins arrival
     * order, split into groups whose namespace prefixes do not conflict. Unparseable input, a
     * missing rdf:RDF root or a failure while grouping yields an empty list.
     */
    static List<String> descriptions(byte[] xmp) {
        Document document = XmpCarryOver.parse(xmp);
        if (document == null) {
            return List.of();
        }
        // Only item(0) is read, so any later rdf:RDF elements are ignored.
        NodeList roots = document.getElementsByTagNameNS(RDF, "RDF");
        if (roots.getLength() == 0) {
            return List.of();
        }
        // A LinkedHashMap keyed by expanded name keeps arrival order for grouping, while
        // containsKey in offer makes the first occurrence win.
        Map<String, Element> properties = new LinkedHashMap<>();
        for (Node child : XmpCarryOver.children(roots.item(0))) {
            if (!RDF.equals(child.getNamespaceURI())
                    || !"Description".equals(child.getLocalName())) {
                continue;
            }
            for (Node property : XmpCarryOver.children(child)) {
                offer(properties, (Element) property);
            }
            // Attribute-form properties such as a prefixed attribute with value "3" become an
            // element with the same qualified name and text "3". They then pass through offer like
            // element properties, so an earlier child element with the same expanded name wins
            // over them.
            NamedNodeMap attributes = child.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attribute = attributes.item(i);
                // Unqualified or unprefixed attributes are skipped because createElementNS needs
                // the prefix from getNodeName to rebuild a qualified property element.
                if (attribute.getNamespaceURI() == null
                        || attribute.getPrefix() == null
                        || DROPPED_NAMESPACES.contains(attribute.getNamespaceURI())) {
                    continue;
                }
                Element property =
                        document.createElementNS(
                                attribute.getNamespaceURI(), attribute.getNodeName());
                property.setTextContent(attribute.getNodeValue());
                offer(properties, property);
            }
        }
        // Runtime failures during grouping or serialisation collapse the whole result to an empty
        // list rather than a partial one.
        try {
            return grouped(new ArrayList<>(properties.values()));
        } catch (RuntimeException e) {
            return List.of();
        }
    }

    /**
     * Each property is checked for prefix consistency against a fresh rdf/xml map, so here it is
     * rejected only if it binds one prefix to two URIs within itself or uses rdf or xml for
     * another namespace. Clashes between properties are left to grouped.
     */
    private static void offer(Map<String, Element> properties, Element property) {
        String namespace = property.getNamespaceURI();
        if (namespace == null || DROPPED_NAMESPACES.contains(namespace)) {
            return;
        }
        String expanded = namespace + property.getLocalName();
        if (GENERATED.contains(expanded) || properties.containsKey(expanded)) {
            return;
        }
        if (node(property, false)
                && prefixes(property, new HashMap<>(Map.of("rdf", RDF, "xml", XML)))) {
            properties.put(expanded, property);
        }
    }

    /**
     * Bindings grow across the current group. For example, if one property binds "x" to one URI
     * and the next binds "x" to another, the first is serialised alone and the second opens a new
     * group. The group being flushed is never empty, because the first property already passed the
     * same check in offer.
     */
    private static List<String> grouped(List<Element> properties) {
        List<String> output = new ArrayList<>();
        List<Element> current = new ArrayList<>();
        Map<String, String> inherited = new HashMap<>(Map.of("rdf", RDF, "xml", XML));
        for (Element property : properties) {
            // prefixes mutates the map even when it fails, so a copy is used and thrown away on
            // conflict instead of polluting inherited.
            Map<String, String> combined = new HashMap<>(inherited);
            if (!prefixes(property, combined)) {
                output.add(
                        XmpCarryOver.serialise(
                                current, Map.<String, String>of(), Map.<String, String>of()));
                current = new ArrayList<Element>();
                // Rerunning against a fresh rdf/xml map cannot fail, since offer accepted this
                // property under the same starting map.
                combined = new HashMap<>(Map.of("rdf", RDF, "xml", XML));
                prefixes(property, combined);
            }
            current.add(property);
            inherited = combined;
        }
        if (!current.isEmpty()) {
            output.add(
                    XmpCarryOver.serialise(
                            current, Map.<String, String>of(), Map.<String, String>of()));
        }
        return output;
    }

    /**
     * Walks the node, its non-declaration attributes and its children depth first, adding each
     * prefix binding to the shared map and stopping at the first prefix that is already bound to a
     * different URI.
     */
    private static boolean prefixes(Node node, Map<String, String> inherited) {
        if (!bind(node, inherited)) {
            return false;
        }
        NamedNodeMap attributes = node.getAttributes();
        for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            if (!XMLNS.equals(attribute.getNamespaceURI()) && !bind(attribute, inherited)) {
                return false;
            }
        }
        for (Node child : XmpCarryOver.children(node)) {
            if (!prefixes(child, inherited)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unprefixed nodes pass only when they are namespace-less attributes; an unprefixed or
     * default-namespace element returns false. A prefix seen for the first time is recorded
     * through putIfAbsent, and a later use must match the stored URI.
     */
    private static boolean bind(Node node, Map<String, String> inherited) {
        if (node.getPrefix() == null || node.getNamespaceURI() == null) {
            return node.getNamespaceURI() == null
                    && node.getNodeType() == Node.ATTRIBUTE_NODE;
        }
        String existing = inherited.putIfAbsent(node.getPrefix(), node.getNamespaceURI());
        return existing == null || existing.equals(node.getNamespaceURI());
    }

    /**
     * Accepts a plain text value, an rdf:resource reference, an rdf:parseType="Resource"
     * structure, a nested rdf:Description or a plain Bag/Seq/Alt array of such values.
     */
    private static boolean node(Element element, boolean listItem) {
        // Array items must be rdf:li, while other property elements must be prefixed and outside
        // the RDF and XML namespaces.
        if (listItem
                ? !RDF.equals(element.getNamespaceURI()) || !"li".equals(element.getLocalName())
                : element.getNamespaceURI() == null
                        || element.getPrefix() == null
                        || RDF.equals(element.getNamespaceURI())
                        || XML.equals(element.getNamespaceURI())) {
            return false;
        }
        boolean parseType = false;
        boolean reference = false;
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            String namespace = attribute.getNamespaceURI();
            String local = attribute.getLocalName();
            // Namespace declarations and xml:lang are ignored; any other attribute besides
            // rdf:parseType="Resource" and rdf:resource rejects the element.
            if (XMLNS.equals(namespace) || XML.equals(namespace) && "lang".equals(local)) {
                continue;
            }
            if (RDF.equals(namespace) && "parseType".equals(local)) {
                if (!"Resource".equals(attribute.getNodeValue())) {
                    return false;
                }
                parseType = true;
            } else if (RDF.equals(namespace) && "resource".equals(local)) {
                reference = true;
            } else {
                return false;
            }
        }
        List<Node> children = XmpCarryOver.children(element);
        // Non-blank text is allowed only on a leaf element without parseType; elements with
        // children, or parseType structures, may hold whitespace only between their child
        // elements.
        if (!text(element, children.isEmpty() && !parseType)) {
            return false;
        }
        if (reference) {
            // A reference must be empty: no child elements, no parseType and only blank text.
            return !parseType && children.isEmpty() && element.getTextContent().isBlank();
        }
        if (parseType) {
            return children.stream().allMatch(child -> node((Element) child, false));
        }
        if (children.isEmpty()) {
            return true;
        }
        // A property with child elements must wrap exactly one rdf container, either an array or a
        // Description.
        if (children.size() != 1) {
            return false;
        }
        Element value = (Element) children.getFirst();
        if (!RDF.equals(value.getNamespaceURI())) {
            return false;
        }
        if (Set.of("Bag", "Seq", "Alt").contains(value.getLocalName())) {
            // An empty array passes, because allMatch on an empty stream is true.
            return plain(value, false)
                    && text(value, false)
                    && XmpCarryOver.children(value).stream()
                            .allMatch(child -> node((Element) child, true));
        }
        if ("Description".equals(value.getLocalName())) {
            return plain(value, true)
                    && text(value, false)
                    && XmpCarryOver.children(value).stream()
                            .allMatch(child -> node((Element) child, false));
        }
        return false;
    }

    /**
     * No attribute besides namespace declarations is allowed; for a nested Description, an empty
     * rdf:about is tolerated as well, while any non-empty rdf:about rejects it.
     */
    private static boolean plain(Element value, boolean description) {
        NamedNodeMap attributes = value.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            if (XMLNS.equals(attribute.getNamespaceURI())) {
                continue;
            }
            if (description
                    && RDF.equals(attribute.getNamespaceURI())
                    && "about".equals(attribute.getLocalName())
                    && attribute.getNodeValue().isEmpty()) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Despite the parameter name, passing true allows any text child, and false allows only blank
     * ones. Every text, CDATA and attribute value must also consist of valid XML characters.
     */
    private static boolean text(Element element, boolean whitespaceAllowed) {
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.TEXT_NODE
                    || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                String value = child.getNodeValue();
                if ((!whitespaceAllowed && !value.isBlank()) || !characters(value)) {
                    return false;
                }
            }
        }
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            if (!characters(attributes.item(i).getNodeValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Mirrors the XML 1.0 Char production, so control characters other than tab, LF and CR,
     * unpaired surrogates, U+FFFE and U+FFFF all reject the value.
     */
    private static boolean characters(String value) {
        return value.codePoints()
                .allMatch(
                        c ->
                                c == 0x9
                                        || c == 0xA
                                        || c == 0xD
                                        || c >= 0x20 && c <= 0xD7FF
                                        || c >= 0xE000 && c <= 0xFFFD
                                        || c >= 0x10000 && c <= 0x10FFFF);
    }
}
