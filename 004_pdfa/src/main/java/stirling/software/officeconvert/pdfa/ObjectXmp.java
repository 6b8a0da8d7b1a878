/*
 * Parses the packet twice: as a DOM through XmpCarryOver, and through veraPDF's VeraPDFMeta, whose
 * properties are checked against the PDF/A-2/3 predefined schema definitions. Each property that
 * is both defined and of the matching type adds a key of namespace URI plus local name to a keep
 * set. Every rdf:Description directly under rdf:RDF then loses the attributes and child nodes not
 * in that set. When anything went, the DOM is written back inside xpacket wrappers, the report
 * gets a warning and the new UTF-8 bytes are returned.
 */
package stirling.software.officeconvert.pdfa;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.verapdf.model.tools.xmp.SchemasDefinition;
import org.verapdf.model.tools.xmp.SchemasDefinitionCreator;
import org.verapdf.xmp.impl.VeraPDFMeta;
import org.verapdf.xmp.impl.VeraPDFXMPNode;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Reduces an object-level XMP packet to the properties the PDF/A-2/3 predefined schemas define with a matching
 * type. */
final class ObjectXmp {

    /**
     * Built once and shared by every call.
     */
    private static final SchemasDefinition PREDEFINED =
            SchemasDefinitionCreator.getPredefinedSchemaDefinitionForPDFA_2_3(false);

    private ObjectXmp() {
    }

    /** Returns the packet with every attribute or property outside the PDF/A-2/3 predefined schemas removed, the
     * original bytes when nothing had to go, or null when the packet cannot be read. */
    static byte[] predefined(byte[] bytes, Report report) {
        Document doc = XmpCarryOver.parse(bytes);
        // An unreadable packet returns null before veraPDF is asked to parse it.
        if (doc == null) {
            return null;
        }
        try {
            VeraPDFMeta meta = VeraPDFMeta.parse(new ByteArrayInputStream(bytes));
            Set<String> keep = new HashSet<>();
            for (VeraPDFXMPNode property : meta.getProperties()) {
                // A null type verdict counts as a mismatch, so the property is not kept.
                if (PREDEFINED.isDefinedProperty(property)
                        && Boolean.TRUE.equals(PREDEFINED.isCorrespondsDefinedType(property))) {
                    String name = property.getName(); // "prefix:local"
                    keep.add(property.getNamespaceURI() + name.substring(name.indexOf(':') + 1));
                }
            }
            // Properties are matched by namespace URI plus local name, never by local name alone.
            boolean changed = false;
            NodeList descriptions = doc.getElementsByTagNameNS("http://www.w3.org/1999/02/22-rdf-syntax-ns#",
                    "Description");
            for (int i = 0; i < descriptions.getLength(); i++) {
                Element e = (Element) descriptions.item(i);
                // A Description nested deeper is not filtered on its own.
                if (!"http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(e.getParentNode().getNamespaceURI())
                        || !"RDF".equals(e.getParentNode().getLocalName())) {
                    continue;
                }
                NamedNodeMap at = e.getAttributes();
                // Walks backwards because removing an attribute shifts the later indices of the
                // map. Namespace declarations and rdf: attributes such as rdf:about always stay;
                // an attribute with no namespace builds a key starting with "null" and is removed.
                for (int n = at.getLength() - 1; n >= 0; n--) {
                    Node node = at.item(n);
                    String namespace = node.getNamespaceURI();
                    if (!"http://www.w3.org/2000/xmlns/".equals(namespace)
                            && !"http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(namespace)
                            && !keep.contains(namespace + node.getLocalName())) {
                        e.removeAttributeNode((Attr) node);
                        changed = true;
                    }
                }
                for (Node n : XmpCarryOver.children(e)) {
                    if (!keep.contains(n.getNamespaceURI() + n.getLocalName())) {
                        e.removeChild(n);
                        changed = true;
                    }
                }
            }
            if (!changed) {
                // With nothing removed, the input array is returned as is, not reserialised.
                return bytes;
            }
            String packet = "<?xpacket begin=\"\ufeff\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>"
                    + XmpCarryOver.serialise(doc.getDocumentElement())
                    + "<?xpacket end=\"w\"?>";
            report.warn("Removed non-predefined or invalid properties from object metadata for PDF/A-2 and 3");
            return packet.getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure in the veraPDF parse or the DOM edits gives the same null as an
            // unreadable packet.
            return null;
        }
    }
}
