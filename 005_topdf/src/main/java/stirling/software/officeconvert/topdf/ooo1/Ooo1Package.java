/*
 * Turns an OpenOffice.org 1.x package (sxw, sxc, sxi, sxd and their templates) into the
 * OpenDocument package of the same kind. sniff reads the stored mimetype entry. write copies the
 * package entry by entry: the mimetype is replaced and written first, uncompressed; the manifest
 * gets the ODF namespace and media types; every other XML part is parsed, has its OOo1 namespaces
 * mapped to their ODF successors and the few renamed structures rewritten (the body kind wrapper,
 * the split of style:properties by family, lists, page masters, heading levels, cell values,
 * underline and strike-through); all other entries are copied as they are.
 */
package stirling.software.officeconvert.topdf.ooo1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import stirling.software.officeconvert.UnsupportedFormatException;
import stirling.software.officeconvert.sink.ZipParts;
import stirling.software.officeconvert.topdf.io.OfficeZip;
import stirling.software.officeconvert.topdf.io.SourceFile;

/** OpenOffice.org 1.x packages, converted to OpenDocument. */
public final class Ooo1Package {

    /** The document kinds, by the body wrapper and extension of their OpenDocument form. */
    public enum Kind {
        /**
         * Each constant pairs the OpenDocument file extension with the local name of the
         * office:body wrapper, which is also the media type suffix.
         */
        TEXT("odt", "text"),
        SPREADSHEET("ods", "spreadsheet"),
        PRESENTATION("odp", "presentation"),
        DRAWING("odg", "drawing"),
        CHART("odc", "chart"),
        FORMULA("odf", "formula");

        private final String extension;
        private final String body;

        Kind(String extension, String body) {
            this.extension = extension;
            this.body = body;
        }

        /** The OpenDocument media type of the kind. */
        String mediaType() {
            // For example, SPREADSHEET gives "application/vnd.oasis.opendocument.spreadsheet". The
            // value is used both for the new mimetype entry and for the manifest media types.
            return "application/vnd.oasis.opendocument." + (this == FORMULA ? "formula" : body);
        }
    }

    /**
     * Each ODF namespace below appends "<name>:1.0" to this prefix; for example, OFFICE is
     * "urn:oasis:names:tc:opendocument:xmlns:office:1.0". restructure and attribute compare
     * against these after renaming, so they only ever see ODF URIs.
     */
    private static final String ODF = "urn:oasis:names:tc:opendocument:xmlns:";
    private static final String OFFICE = ODF + "office:1.0";
    private static final String STYLE = ODF + "style:1.0";
    private static final String TEXT = ODF + "text:1.0";
    private static final String TABLE = ODF + "table:1.0";
    private static final String DRAW = ODF + "drawing:1.0";
    private static final String XLINK = "http://www.w3.org/1999/xlink";

    /** OOo1 namespaces and the ODF namespaces that replaced them. */
    private static final Map<String, String> NAMESPACES = Map.ofEntries(
            Map.entry("http://openoffice.org/2000/office", OFFICE),
            Map.entry("http://openoffice.org/2000/style", STYLE),
            Map.entry("http://openoffice.org/2000/text", TEXT),
            Map.entry("http://openoffice.org/2000/table", TABLE),
            Map.entry("http://openoffice.org/2000/drawing", DRAW),
            Map.entry("http://openoffice.org/2000/presentation", ODF + "presentation:1.0"),
            Map.entry("http://openoffice.org/2000/chart", ODF + "chart:1.0"),
            Map.entry("http://openoffice.org/2000/dr3d", ODF + "dr3d:1.0"),
            Map.entry("http://openoffice.org/2000/form", ODF + "form:1.0"),
            Map.entry("http://openoffice.org/2000/script", ODF + "script:1.0"),
            Map.entry("http://openoffice.org/2000/meta", ODF + "meta:1.0"),
            Map.entry("http://openoffice.org/2000/datastyle", ODF + "datastyle:1.0"),
            Map.entry("http://openoffice.org/2001/config", ODF + "config:1.0"),
            Map.entry("http://openoffice.org/2001/manifest", ODF + "manifest:1.0"),
            Map.entry("http://www.w3.org/1999/XSL/Format", ODF + "xsl-fo-compatible:1.0"),
            Map.entry("http://www.w3.org/2000/svg", ODF + "svg-compatible:1.0"));

    /** Stored mimetypes of OOo1 packages (documents and templates) and their kinds. */
    private static final Map<String, Kind> MIMETYPES = Map.ofEntries(
            Map.entry("application/vnd.sun.xml.writer", Kind.TEXT),
            Map.entry("application/vnd.sun.xml.writer.template", Kind.TEXT),
            Map.entry("application/vnd.sun.xml.writer.global", Kind.TEXT),
            Map.entry("application/vnd.sun.xml.calc", Kind.SPREADSHEET),
            Map.entry("application/vnd.sun.xml.calc.template", Kind.SPREADSHEET),
            Map.entry("application/vnd.sun.xml.impress", Kind.PRESENTATION),
            Map.entry("application/vnd.sun.xml.impress.template", Kind.PRESENTATION),
            Map.entry("application/vnd.sun.xml.draw", Kind.DRAWING),
            Map.entry("application/vnd.sun.xml.draw.template", Kind.DRAWING));

    /** Embedded objects are typed by their manifest entry, which may also name charts and formulas. */
    private static final Map<String, Kind> OBJECTS = Map.of(
            "application/vnd.sun.xml.chart", Kind.CHART,
            "application/vnd.sun.xml.math", Kind.FORMULA);

    /** Attributes of style:properties that belong to the text properties of any family. */
    private static final Set<String> TEXT_PROPERTIES = Set.of(
            "color", "language", "country", "letter-spacing", "text-shadow", "text-transform",
            "text-underline", "text-underline-color", "text-crossing-out", "text-position",
            "text-blinking", "text-outline", "text-emphasize", "text-scale", "text-rotation-angle",
            "use-window-font-color", "letter-kerning", "font-variant", "font-relief",
            "text-combine", "text-underline-style", "text-underline-width", "text-line-through-style");

    /** The largest part converted through a DOM. */
    static final long MAX_XML_BYTES = 256L * 1024 * 1024;

    private Ooo1Package() {}

    /** The kind of an OOo1 package, from its mimetype entry; null when the file is not one. */
    public static Kind sniff(Path input) {
        // Any I/O or runtime failure while probing makes the input count as not an OOo1 package.
        try {
            byte[] head = SourceFile.head(input, 4);
            // The first four bytes must be the ZIP local file header signature "PK\3\4", so other
            // files are rejected before a ZipFile is opened.
            if (head.length < 4 || head[0] != 'P' || head[1] != 'K' || head[2] != 3 || head[3] != 4) {
                return null;
            }
            try (ZipFile zip = new ZipFile(input.toFile())) {
                ZipEntry entry = zip.getEntry("mimetype");
                if (entry == null) {
                    return null;
                }
                try (InputStream in = zip.getInputStream(entry)) {
                    // At most 256 bytes are read as US-ASCII and trimmed. A value not in
                    // MIMETYPES, such as an ODF mimetype, gives null.
                    return MIMETYPES.get(new String(in.readNBytes(256), StandardCharsets.US_ASCII).strip());
                }
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Heap estimate: a 16 MB base plus twelve times the largest XML part, which is held as a DOM
     * and then as its serialised copy. Parts of unknown size count as eight times the file.
     */
    public static long estimate(Path input) throws IOException {
        long largest = 0;
        try (ZipFile zip = new ZipFile(input.toFile())) {
            for (var entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                if (entry.getName().toLowerCase(Locale.ROOT).endsWith(".xml")) {
                    // A size of -1 means the zip does not record it, so eight times the whole file
                    // is assumed. The clamp matches write, which copies larger parts raw instead
                    // of building a DOM.
                    long size = entry.getSize() < 0 ? 8 * SourceFile.size(input) : entry.getSize();
                    largest = Math.max(largest, Math.min(size, MAX_XML_BYTES));
                }
            }
        } catch (IOException | RuntimeException e) {
            // If the zip cannot be listed, the fallback is the same. For example, a 2 MB file
            // gives 16 MB as the largest part, so the estimate is 16 MB + 192 MB = 208 MB.
            largest = Math.min(8 * SourceFile.size(input), MAX_XML_BYTES);
        }
        return 16L * 1024 * 1024 + 12 * largest;
    }

    /**
     * For example, "ods" for SPREADSHEET; this is the extension of the package that write
     * produces.
     */
    public static String extension(Kind kind) {
        return kind.extension;
    }

    /** Writes the OpenDocument form of the package. */
    public static void write(Path input, Kind kind, OutputStream out) throws IOException {
        // The manifest is converted before any part is written, so an encrypted package is refused
        // with no output. It also fills objects, the map from embedded object folder to kind,
        // which later parts need.
        try (OfficeZip zip = OfficeZip.open(input)) {
            Map<String, Kind> objects = new HashMap<>();
            Document manifest = zip.exists("META-INF/manifest.xml") ? zip.xml("META-INF/manifest.xml") : null;
            if (manifest != null) {
                manifest(manifest.getDocumentElement(), kind, objects);
            }
            // Only finish is called, not close, so the caller's stream is left open.
            ZipOutputStream target = new ZipOutputStream(out, StandardCharsets.UTF_8);
            // The new mimetype goes in as the first entry, before any other part, as ODF readers
            // expect.
            ZipParts.picture(target, "mimetype", kind.mediaType().getBytes(StandardCharsets.US_ASCII));
            for (String part : zip.partNames()) {
                OfficeZip.checkNotInterrupted();
                // The part name's first character, its leading slash, is dropped to form the zip
                // entry name.
                String name = part.substring(1);
                String lower = name.toLowerCase(Locale.ROOT);
                // The old OOo1 mimetype is skipped, in any case, because its replacement has
                // already been written.
                if (lower.equals("mimetype")) {
                    continue;
                }
                byte[] data;
                // The manifest was already converted in memory, so it is serialised as it is, not
                // parsed again.
                if (lower.equals("meta-inf/manifest.xml") && manifest != null) {
                    data = serialise(manifest);
                } else if (lower.endsWith(".xml") && zip.size(part) <= MAX_XML_BYTES) {
                    Document document = zip.xml(part);
                    int slash = name.lastIndexOf('/');
                    // Top-level parts use the package kind. A part inside a folder takes the kind
                    // the manifest recorded for that folder. For example, "Object 1/content.xml"
                    // looks up "Object 1/", which may be CHART, and an unknown folder falls back
                    // to the package kind.
                    Kind of = slash < 0 ? kind : objects.getOrDefault(name.substring(0, slash + 1), kind);
                    convert(document, of);
                    data = serialise(document);
                } else {
                    try (InputStream in = zip.open(part)) {
                        data = in.readAllBytes();
                    }
                }
                target.putNextEntry(new ZipEntry(name));
                target.write(data);
                target.closeEntry();
            }
            target.finish();
        }
    }

    /**
     * Maps the manifest to ODF, refusing an encrypted package, and records the kind of each
     * embedded object folder.
     */
    private static void manifest(Element root, Kind kind, Map<String, Kind> objects) throws IOException {
        // Renaming comes first so that the getAttributeNS lookups below find attributes in the ODF
        // manifest namespace.
        rename(root);
        for (Element entry : elements(root)) {
            for (Element data : elements(entry)) {
                // One encryption-data child under any entry refuses the whole package.
                if (data.getLocalName() != null && data.getLocalName().equals("encryption-data")) {
                    throw new UnsupportedFormatException(
                            "The OpenOffice.org document is password-protected, which is not supported");
                }
            }
            String manifestNs = ODF + "manifest:1.0";
            String path = entry.getAttributeNS(manifestNs, "full-path");
            String type = entry.getAttributeNS(manifestNs, "media-type");
            // The root entry "/" gets the package kind. Other entries are typed first by OOo1
            // document mimetypes, then by chart or math object types. For example,
            // "application/vnd.sun.xml.math" gives FORMULA, and an unknown type gives null.
            Kind declared = path.equals("/") ? kind : MIMETYPES.getOrDefault(type, OBJECTS.get(type));
            if (declared != null && entry.hasAttributeNS(manifestNs, "media-type")) {
                // The existing qualified name is reused so the attribute keeps its prefix. Entries
                // with no known type keep their old media type.
                entry.setAttributeNS(manifestNs, entry.getAttributeNodeNS(manifestNs, "media-type").getName(),
                        declared.mediaType());
                if (!path.equals("/")) {
                    // The key gets a trailing slash so it matches the folder prefix computed in
                    // write; for example, "Object 2" is stored as "Object 2/".
                    objects.put(path.endsWith("/") ? path : path + "/", declared);
                }
            }
        }
    }

    /** Rewrites one XML part of the package in place. */
    static void convert(Document document, Kind kind) {
        Element root = document.getDocumentElement();
        rename(root);
        // renameNode may return a different node than the one passed in, so the root is fetched
        // again.
        root = document.getDocumentElement();
        if (OFFICE.equals(root.getNamespaceURI())) {
            // Only roots in the office namespace change. office:class is dropped, and
            // office:version "1.2" is set using the root's own prefix.
            root.removeAttributeNS(OFFICE, "class");
            root.setAttributeNS(OFFICE, prefix(root) + "version", "1.2");
        }
        // Must run after rename, because restructure matches ODF namespace URIs only.
        restructure(root, kind);
    }

    /** Maps the namespaces of the element, its attributes and its descendants, and renamed names. */
    private static void rename(Element element) {
        // The walk is depth-first with an explicit stack instead of recursion, so deep trees do
        // not exhaust the call stack.
        Document document = element.getOwnerDocument();
        List<Element> pending = new ArrayList<>();
        pending.add(element);
        while (!pending.isEmpty()) {
            Element e = pending.remove(pending.size() - 1);
            String ns = NAMESPACES.getOrDefault(e.getNamespaceURI(), e.getNamespaceURI());
            String local = e.getLocalName();
            // Both OOo1 list kinds become text:list, and page-master becomes page-layout. The
            // prefix is kept in each case.
            if (TEXT.equals(ns) && ("ordered-list".equals(local) || "unordered-list".equals(local))) {
                local = "list";
            } else if (STYLE.equals(ns) && "page-master".equals(local)) {
                local = "page-layout";
            }
            // Elements without a namespace or local name, such as DOM level 1 nodes, keep their
            // name. Work continues on the node renameNode returns.
            if (ns != null && local != null) {
                e = (Element) document.renameNode(e, ns, prefixed(e.getPrefix(), local));
            }
            NamedNodeMap attributes = e.getAttributes();
            // Attributes are copied into a list first, because attribute() removes and adds
            // attributes. That would shift the indices of the live NamedNodeMap during the loop.
            List<Attr> attrs = new ArrayList<>();
            for (int i = 0; i < attributes.getLength(); i++) {
                attrs.add((Attr) attributes.item(i));
            }
            for (Attr a : attrs) {
                attribute(document, e, a);
            }
            // Children are taken from the renamed element, so they are the ones left in the tree.
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element child) {
                    pending.add(child);
                }
            }
        }
    }

    private static void attribute(Document document, Element owner, Attr a) {
        // Namespace declarations keep their prefix but get the ODF URI as their value, so existing
        // prefixes bind to the new namespaces. Unknown URIs stay.
        if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI())) {
            String mapped = NAMESPACES.get(a.getValue());
            if (mapped != null) {
                a.setValue(mapped);
            }
            return;
        }
        String uri = a.getNamespaceURI();
        // Attributes with no namespace are never renamed.
        if (uri == null || a.getLocalName() == null) {
            return;
        }
        String ns = NAMESPACES.getOrDefault(uri, uri);
        String local = a.getLocalName();
        String value = a.getValue();
        String prefix = a.getPrefix();
        // Cell value attributes move to the office namespace under the prefix "office"; for
        // example, table:value-type="float" becomes office:value-type="float".
        if (TABLE.equals(ns) && Set.of("value-type", "value", "date-value", "time-value",
                "boolean-value", "string-value", "currency").contains(local)) {
            ns = OFFICE;
            prefix = "office";
        } else if (STYLE.equals(ns) && "page-master-name".equals(local)) {
            local = "page-layout-name";
        } else if (TEXT.equals(ns) && "level".equals(local) && "h".equals(owner.getLocalName())) {
            local = "outline-level";
        } else if (STYLE.equals(ns) && "text-underline".equals(local)) {
            local = "text-underline-style";
            // The underline kinds fold into styles; for example, "bold-long-dash" becomes "dash"
            // and an unknown kind becomes "solid". "double" becomes "solid" plus
            // style:text-underline-type="double" set on the owner.
            value = switch (value) {
                case "none" -> "none";
                case "dotted", "bold-dotted" -> "dotted";
                case "dash", "long-dash", "bold-dash", "bold-long-dash" -> "dash";
                case "wave", "bold-wave", "double-wave", "small-wave" -> "wave";
                default -> "solid";
            };
            if (value.equals("solid") && a.getValue().equals("double")) {
                owner.setAttributeNS(ns, prefixed(prefix, "text-underline-type"), "double");
            }
        } else if (STYLE.equals(ns) && "text-crossing-out".equals(local)) {
            local = "text-line-through-style";
            // Any crossing-out other than "none", for example "slash", becomes "solid".
            value = a.getValue().equals("none") ? "none" : "solid";
        } else if (XLINK.equals(ns) && "href".equals(local) && value.startsWith("#")
                && !value.startsWith("#./") && value.length() > 1 && value.indexOf('/') > 0) {
            // Package-internal pictures and objects were written as "#Pictures/..."
            value = value.substring(1);
        }
        // Attributes whose namespace, name and value are all unchanged are left in place.
        if (ns.equals(uri) && local.equals(a.getLocalName()) && value.equals(a.getValue())) {
            return;
        }
        // The old node is removed first so a renamed attribute does not survive beside its
        // replacement.
        owner.removeAttributeNode(a);
        owner.setAttributeNS(ns, prefixed(prefix, local), value);
    }

    /** Wraps the body content and splits style:properties, over the whole tree. */
    private static void restructure(Element root, Kind kind) {
        Document document = root.getOwnerDocument();
        List<Element> pending = new ArrayList<>();
        pending.add(root);
        while (!pending.isEmpty()) {
            Element e = pending.remove(pending.size() - 1);
            // Children are pushed before e is changed, so nodes the body wrap or split moves
            // elsewhere are still visited. The new wrapper itself is not.
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element child) {
                    pending.add(child);
                }
            }
            if (OFFICE.equals(e.getNamespaceURI()) && "body".equals(e.getLocalName())) {
                Element first = elements(e).isEmpty() ? null : elements(e).get(0);
                // A body whose first element is a non-office chart element gets a chart wrapper;
                // otherwise the part's kind decides.
                Kind of = first != null && "chart".equals(first.getLocalName())
                        && !OFFICE.equals(first.getNamespaceURI()) ? Kind.CHART : kind;
                // A body already starting with an office element is left as it is, and an empty
                // body gets an empty wrapper. For example, for TEXT, office:body > text:p becomes
                // office:body > office:text > text:p, with the wrapper using the body's prefix.
                if (first == null || !OFFICE.equals(first.getNamespaceURI())) {
                    Element wrapper = document.createElementNS(OFFICE, prefix(e) + of.body);
                    while (e.getFirstChild() != null) {
                        wrapper.appendChild(e.getFirstChild());
                    }
                    e.appendChild(wrapper);
                }
            } else if (STYLE.equals(e.getNamespaceURI()) && "properties".equals(e.getLocalName())) {
                split(e);
            }
        }
    }

    /** Replaces style:properties by the text properties and those of the style's family. */
    private static void split(Element properties) {
        // properties is taken to sit under a style element. Its family decides the name of the
        // element that gets the non-text attributes.
        Document document = properties.getOwnerDocument();
        Element parent = (Element) properties.getParentNode();
        String prefix = prefix(properties);
        String family = family(parent);
        Element text = document.createElementNS(STYLE, prefix + "text-properties");
        // For the text family, one element receives every attribute. For example, in a paragraph
        // style, fo:margin-left goes to style:paragraph-properties and fo:font-size to
        // style:text-properties.
        Element own = family.equals("text") ? text : document.createElementNS(STYLE, prefix + family + "-properties");
        NamedNodeMap attributes = properties.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr a = (Attr) attributes.item(i);
            if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI()) || a.getLocalName() == null) {
                continue;
            }
            String local = a.getLocalName();
            // Names starting "font" count as text properties, as do TEXT_PROPERTIES and the
            // underline and line-through names that attribute() produces.
            boolean textual = local.startsWith("font") || TEXT_PROPERTIES.contains(local)
                    || local.startsWith("text-underline") || local.startsWith("text-line-through");
            Element into = textual ? text : own;
            // Each attribute keeps its namespace and qualified name, only changing element.
            into.setAttributeNS(a.getNamespaceURI(), a.getName(), a.getValue());
        }
        // Child elements, such as tab stops, go to the family element.
        while (properties.getFirstChild() != null) {
            own.appendChild(properties.getFirstChild());
        }
        // The family element goes first, then the text element, both in the old element's place.
        if (own != text) {
            parent.insertBefore(own, properties);
        }
        // The text properties element appears only if it received an attribute, or when it is the
        // sole element (the text family), even if empty.
        if (text.hasAttributes() || own == text) {
            parent.insertBefore(text, properties);
        }
        parent.removeChild(properties);
    }

    /** The family part of the properties element name for the style holding style:properties. */
    private static String family(Element style) {
        // The style element's name decides first. Otherwise style:family does; a missing family
        // reads as "" and gives "text", and "graphics" or "presentation" give "graphic". For
        // example, family="table-cell" yields style:table-cell-properties.
        String local = style.getLocalName() == null ? "" : style.getLocalName();
        switch (local) {
            case "page-layout":
                return "page-layout";
            case "header-style", "footer-style":
                return "header-footer";
            default:
                if (local.startsWith("list-level-style")) {
                    return "list-level";
                }
        }
        String family = style.getAttributeNS(STYLE, "family");
        return switch (family) {
            case "paragraph" -> "paragraph";
            case "table" -> "table";
            case "table-column" -> "table-column";
            case "table-row" -> "table-row";
            case "table-cell" -> "table-cell";
            case "section" -> "section";
            case "ruby" -> "ruby";
            case "chart" -> "chart";
            case "drawing-page" -> "drawing-page";
            case "graphics", "graphic", "presentation" -> "graphic";
            default -> "text";
        };
    }

    /**
     * A snapshot of the child elements in document order, with text and other nodes skipped.
     */
    private static List<Element> elements(Node parent) {
        List<Element> out = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e) {
                out.add(e);
            }
        }
        return out;
    }

    /**
     * Returns "office:" for a node prefixed office and "" for a node in a default namespace, ready
     * to join a local name.
     */
    private static String prefix(Node node) {
        return node.getPrefix() == null ? "" : node.getPrefix() + ":";
    }

    private static String prefixed(String prefix, String local) {
        return prefix == null || prefix.isEmpty() ? local : prefix + ":" + local;
    }

    /**
     * An identity transform with secure processing turns the DOM into UTF-8 bytes. A
     * TransformerException becomes an IOException.
     */
    private static byte[] serialise(Document document) throws IOException {
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            Transformer transformer = factory.newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            transformer.transform(new DOMSource(document), new StreamResult(bytes));
            return bytes.toByteArray();
        } catch (TransformerException e) {
            throw new IOException("The OpenOffice.org document could not be converted", e);
        }
    }
}
