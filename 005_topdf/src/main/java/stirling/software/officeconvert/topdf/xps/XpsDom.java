/*
 * Reads one XML part into a tree of XpsElement nodes by streaming StAX events. parse tracks a
 * current element. Each start tag creates a child of it, which links itself into the parent's
 * child list, and each end tag moves back up. The first element seen becomes the returned root.
 * The pool of shared attribute strings lives only for one call.
 */
package stirling.software.officeconvert.topdf.xps;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import stirling.software.officeconvert.topdf.io.SecureXml;

/**
 * Builds a small DOM over the locked-down StAX reader.
 *
 * <p>What it keeps relative to a generic DOM:
 *
 * <ul>
 *   <li>elements with their namespace URI, local name, attributes and namespace declarations.
 *   <li>no text, comments or processing instructions.
 *   <li>short attribute values are deduplicated within the part, so repeated strings share
 *       instances.
 * </ul>
 */
final class XpsDom {

    private XpsDom() {}

    static XpsElement parse(InputStream input) throws IOException {
        XMLStreamReader reader = SecureXml.reader(input);
        try {
            XpsElement root = null;
            XpsElement current = null;
            Map<String, String> interned = new HashMap<>();
            while (reader.hasNext()) {
                int event = reader.next();
                if (event == XMLStreamConstants.START_ELEMENT) {
                    // An empty namespace URI becomes null, which is how XpsElement marks elements
                    // that have no namespace.
                    XpsElement element =
                            new XpsElement(
                                    blank(reader.getNamespaceURI()), reader.getLocalName(), current);
                    int declared = reader.getNamespaceCount();
                    if (declared > 0) {
                        // Stored as flat prefix and URI pairs; a default declaration has a null
                        // prefix, stored as "", which is what lookupNamespaceURI matches for an
                        // unprefixed lookup.
                        String[] namespaces = new String[2 * declared];
                        for (int i = 0; i < declared; i++) {
                            namespaces[2 * i] = nonNull(reader.getNamespacePrefix(i));
                            namespaces[2 * i + 1] = nonNull(reader.getNamespaceURI(i));
                        }
                        element.namespaces(namespaces);
                    }
                    int count = reader.getAttributeCount();
                    if (count > 0) {
                        String[] attributes = new String[3 * count];
                        for (int i = 0; i < count; i++) {
                            // The attribute namespace is blanked to null so that XpsElement.value,
                            // which matches only null entries, finds unprefixed attributes.
                            attributes[3 * i] = blank(reader.getAttributeNamespace(i));
                            attributes[3 * i + 1] = reader.getAttributeLocalName(i);
                            attributes[3 * i + 2] =
                                    shared(interned, reader.getAttributeValue(i));
                        }
                        element.attributes(attributes);
                    }
                    if (root == null) {
                        root = element;
                    }
                    current = element;
                } else if (event == XMLStreamConstants.END_ELEMENT && current != null) {
                    current = current.getParent();
                }
            }
            // Reached when the stream holds no start tag at all.
            if (root == null) {
                throw new IOException("Malformed XML: the part has no root element");
            }
            return root;
        } catch (XMLStreamException e) {
            // Interruptions propagate as they are; any other reader failure is malformed XML.
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                if (cause instanceof InterruptedIOException interrupted) {
                    throw interrupted;
                }
            }
            throw new IOException("Malformed XML: " + e.getMessage(), e);
        } finally {
            try {
                // Closing in finally releases the reader on success and on every failure path.
                reader.close();
            } catch (XMLStreamException ignored) {
                // Close failures are ignored.
            }
        }
    }

    /** Short attribute values are shared through a bounded pool. */
    private static String shared(Map<String, String> pool, String value) {
        // A 30-character value is returned as is, while "1.0" seen twice returns the instance
        // stored the first time.
        if (value == null || value.length() > 24) {
            return value;
        }
        String existing = pool.get(value);
        if (existing != null) {
            return existing;
        }
        // The pool stops growing at 4096 entries; later new values come back unshared, but entries
        // already pooled keep being reused.
        if (pool.size() < 4096) {
            pool.put(value, value);
        }
        return value;
    }

    private static String blank(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    private static String nonNull(String value) {
        // Keeps namespace pairs free of nulls, so lookupNamespaceURI can call equals on them
        // directly.
        return value == null ? "" : value;
    }
}
