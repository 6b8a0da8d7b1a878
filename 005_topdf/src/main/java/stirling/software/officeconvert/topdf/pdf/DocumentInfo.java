/*
 * Holds the title, author, subject, keywords and language to be written into a PDF, and reads them
 * from an OPC package's core properties part. The part is the first package relationship matched
 * by "/core-properties"; when there is none, or it points outside the package, the fixed
 * "docProps/core.xml" is used instead. A missing part or root gives EMPTY, and each property is
 * the trimmed text of the root's first child with that local name.
 */
package stirling.software.officeconvert.topdf.pdf;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import stirling.software.officeconvert.topdf.io.OfficeZip;
import stirling.software.officeconvert.topdf.io.Relationship;

/** The document properties written to the PDF's info and catalog; null means not set. */
public record DocumentInfo(String title, String author, String subject, String keywords, String language) {

    public static final DocumentInfo EMPTY = new DocumentInfo(null, null, null, null, null);

    /**
     * Returns a copy with only the language replaced; the other four values carry over unchanged.
     */
    public DocumentInfo language(String value) {
        return new DocumentInfo(title, author, subject, keywords, value);
    }

    /** Reads the core properties part of an OPC package, found through the package relationships. */
    public static DocumentInfo read(OfficeZip zip) throws IOException {
        Relationship core = zip.packageRelationships().first("/core-properties");
        String part = core != null && !core.external() ? core.part() : "docProps/core.xml";
        // A part named by the relationship but absent from the zip also gives EMPTY rather than an
        // error.
        if (part == null || !zip.exists(part)) return EMPTY;
        Document xml = zip.xml(part);
        Element root = xml.getDocumentElement();
        if (root == null) return EMPTY;
        // The author comes from the "creator" element.
        return new DocumentInfo(value(root, "title"), value(root, "creator"), value(root, "subject"),
                value(root, "keywords"), value(root, "language"));
    }

    private static String value(Element root, String local) {
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Matching by local name ignores the namespace, so dc:title and cp:keywords both
            // match. The tag name is used for nodes built without namespace support. The first
            // match wins, and blank text becomes null.
            if (n instanceof Element e && local.equals(e.getLocalName() != null ? e.getLocalName() : e.getTagName())) {
                String text = e.getTextContent().strip();
                return text.isEmpty() ? null : text;
            }
        }
        return null;
    }
}
