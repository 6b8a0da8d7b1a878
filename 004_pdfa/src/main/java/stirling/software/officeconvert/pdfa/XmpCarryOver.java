/*
 * Parses XMP packets into namespace-aware DOMs, lists element children, and writes XML back out.
 * One writer handles a single element. The other builds a fresh rdf:Description from copies of
 * property elements, with namespace declarations and attributes added in sorted order. Reading
 * fails softly and returns null, while writing fails by throwing IllegalStateException.
 */
package stirling.software.officeconvert.pdfa;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Reading and writing the XMP packets whose properties are carried into PDF/A metadata. */
final class XmpCarryOver {

    private static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    private static final String XMLNS = "http://www.w3.org/2000/xmlns/";

    private XmpCarryOver() {}

    /** The packet as a namespace-aware DOM, with no DTDs or external entities; null if unreadable. */
    static Document parse(byte[] xmp) {
        // A null packet gives null, the same result as an unreadable one.
        if (xmp == null) {
            return null;
        }
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            // These settings refuse any DOCTYPE, XInclude and entity expansion. A builder that
            // does not support one of these features throws, and the catch turns that into null.
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setXIncludeAware(false);
            f.setExpandEntityReferences(false);
            DocumentBuilder b = f.newDocumentBuilder();
            // Fatal parse errors still throw SAXException, which ends in the catch below.
            b.setErrorHandler(null);
            return b.parse(new ByteArrayInputStream(xmp));
        } catch (Exception e) {
            return null;
        }
    }

    /** The element children of a node, in order. */
    static List<Node> children(Node node) {
        List<Node> out = new ArrayList<>();
        NodeList list = node.getChildNodes();
        // Only element nodes are kept, so whitespace text and comments between properties are
        // skipped.
        for (int i = 0; i < list.getLength(); i++) {
            if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
                out.add(list.item(i));
            }
        }
        return out;
    }

    /** The element as XML text, without a declaration. */
    static String serialise(Element element) {
        try {
            // A transformer with no stylesheet copies the element as it is.
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(element), new StreamResult(w));
            return w.toString();
        } catch (Exception e) {
            // Unlike parse, a failure here is not swallowed but thrown.
            throw new IllegalStateException("The XMP could not be written", e);
        }
    }

    /**
     * An rdf:Description about the document holding copies of the properties, with the given
     * namespace declarations (prefix to URI) and attributes (qualified name to value) added.
     */
    static String serialise(List<Element> properties, Map<String, String> namespaces,
            Map<String, String> attributes) {
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            doc = f.newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new IllegalStateException("The XMP could not be written", e);
        }
        Element description = doc.createElementNS(RDF, "rdf:Description");
        // The rdf prefix is declared on the element itself, so the serialised text carries its own
        // declaration.
        description.setAttributeNS(XMLNS, "xmlns:rdf", RDF);
        description.setAttributeNS(RDF, "rdf:about", "");
        // Copying the maps into TreeMaps writes declarations and attributes sorted by key, so the
        // output order does not depend on the map the caller passed.
        for (Map.Entry<String, String> e : new TreeMap<>(namespaces).entrySet()) {
            description.setAttributeNS(XMLNS, "xmlns:" + e.getKey(), e.getValue());
        }
        for (Map.Entry<String, String> e : new TreeMap<>(attributes).entrySet()) {
            // The attribute is stored under the literal qualified name with no namespace URI. Any
            // prefix it uses must be declared through the namespaces map.
            description.setAttribute(e.getKey(), e.getValue());
        }
        for (Element p : properties) {
            // importNode makes a deep copy owned by this document. A node from another document
            // cannot be appended directly, and the caller's elements are left untouched.
            description.appendChild(doc.importNode(p, true));
        }
        // The description becomes the document root before it is written.
        doc.appendChild(description);
        return serialise(description);
    }
}
