/*
 * Converts a FictionBook XML document into one HTML page packaged as an EPUB, and detects whether
 * a file is such a book. Detection in is() screens the first bytes, then root() streams the XML
 * only until it reaches the first element. Reading runs xml() to choose between a raw stream and a
 * strict UTF-32 reader, then parses with SecureXml and checks the root. A fresh instance then
 * converts the tree. convert() fills the binary maps first, then the body walkers append to one
 * shared StringBuilder, and the firstSection flag decides where page breaks go. The finished page
 * and the decoded binaries become the assets passed to EpubBook.assemble.
 */
package stirling.software.officeconvert.topdf;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import stirling.software.officeconvert.UnsupportedFormatException;
import stirling.software.officeconvert.topdf.io.Dom;
import stirling.software.officeconvert.topdf.io.SecureXml;

/** Builds a flowable EPUB from FictionBook (FB2). */
final class Fb2Book {
    /**
     * Input cap of 128 MB (134,217,728 bytes). read(Path) checks the file size against it, and
     * xml() also bounds the stream with it.
     */
    static final long MAX_BYTES = 128L * 1024 * 1024;
    static final String ROOT = "FictionBook";

    private static final String XLINK = "http://www.w3.org/1999/xlink";
    /**
     * Cap on the generated HTML. checkSize() tests it while blocks and text are added, and
     * convert() tests it again at the end.
     */
    private static final long MAX_HTML = 48L * 1024 * 1024;
    /**
     * Maps an FB2 binary id to a generated asset name. The companion map below holds the base64
     * text for each asset name.
     */
    private final Map<String, String> binaryNames = new HashMap<>();
    private final Map<String, String> binaries = new HashMap<>();
    private final StringBuilder html = new StringBuilder();
    /**
     * Stays true until the first body or section has been opened. This keeps a page break from
     * being emitted before the very first rendered content.
     */
    private boolean firstSection = true;

    private Fb2Book() {}

    /**
     * Case-insensitive extension check. A path with no file name, such as a filesystem root, gives
     * false.
     */
    static boolean named(Path file) {
        var path = file.getFileName();
        return path != null && path.toString().toLowerCase(Locale.ROOT).endsWith(".fb2");
    }

    /**
     * Only the first 512 bytes are read for the cheap checks. The file is opened again for the XML
     * check.
     */
    static boolean is(Path file) throws IOException {
        byte[] head;
        try (InputStream in = Files.newInputStream(file)) {
            head = in.readNBytes(512);
        }
        // Inputs shorter than 4 bytes are rejected, as are those starting with 'PK' or the byte
        // 0xD0. This holds even when the name ends in .fb2.
        if (head.length < 4
                || (head[0] == 'P' && head[1] == 'K')
                || (head[0] & 0xFF) == 0xD0) {
            return false;
        }
        // Once those byte checks pass, the extension alone is accepted without parsing.
        if (named(file)) {
            return true;
        }
        // ISO-8859-1 maps each byte to exactly one char, so the UTF-8 byte order mark EF BB BF
        // shows up as the three chars tested next.
        var text = new String(head, StandardCharsets.ISO_8859_1);
        if (text.startsWith("\u00ef\u00bb\u00bf")) {
            text = text.substring(3);
        }
        text = text.stripLeading();
        // Prefilter: parsing happens only when the header looks like XML text or matches a UTF-32
        // or UTF-16 byte pattern.
        if (!text.startsWith("<?xml")
                && !text.startsWith("<" + ROOT)
                && utf32(head) == null
                && !utf16(head)) {
            return false;
        }
        try (var in = Files.newInputStream(file)) {
            return root(in);
        }
    }

    /**
     * Returns true only when the first start element's local name is FictionBook. Any IO, XML or
     * runtime failure yields false instead of propagating. The reader stops at that first element,
     * so the rest of the document is never read.
     */
    static boolean root(InputStream input) {
        try {
            var xml = xml(input);
            var reader =
                    xml.reader() == null
                            ? SecureXml.reader(xml.stream())
                            : SecureXml.reader(xml.reader());
            try {
                while (reader.hasNext()) {
                    if (reader.next() == XMLStreamReader.START_ELEMENT) {
                        return ROOT.equals(reader.getLocalName());
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException | XMLStreamException | RuntimeException invalid) {
            return false;
        }
        return false;
    }

    /**
     * Exactly one useful form: with a null reader the parser reads the bytes and detects the
     * encoding itself; otherwise the reader supplies already-decoded UTF-32 text.
     */
    private record XmlInput(InputStream stream, Reader reader) {}

    /**
     * Peeks four bytes through a pushback buffer of the same size and unreads them, so the parser
     * still sees the whole input. Only UTF-32 is decoded here, with a decoder that reports
     * malformed or unmappable input as an error rather than substituting characters.
     */
    private static XmlInput xml(InputStream input) throws IOException {
        var in = new PushbackInputStream(BookInput.bounded(input, MAX_BYTES, "The FictionBook file"), 4);
        var bom = in.readNBytes(4);
        in.unread(bom);
        var encoding = utf32(bom);
        if (encoding == null) {
            return new XmlInput(in, null);
        }
        // A byte order mark is present when byte 0 is 0xFF (FF FE 00 00, little-endian) or byte 3
        // is 0xFF (00 00 FE FF, big-endian). Unmarked input such as 00 00 00 3C has neither, so
        // nothing is skipped.
        if ((bom[0] & 0xFF) == 0xFF || (bom[3] & 0xFF) == 0xFF) {
            in.skipNBytes(4); // skip the UTF-32 byte order mark
        }
        return new XmlInput(
                in,
                new InputStreamReader(
                        in,
                        encoding.newDecoder()
                                .onMalformedInput(CodingErrorAction.REPORT)
                                .onUnmappableCharacter(CodingErrorAction.REPORT)));
    }

    /**
     * Recognizes UTF-32 by its byte order mark or by three zero bytes around an XML start
     * character. For example, 00 00 00 3C gives UTF-32BE and 3C 00 00 00 gives UTF-32LE. Arrays
     * shorter than 4 bytes give null.
     */
    private static Charset utf32(byte[] bom) {
        if (bom.length < 4) {
            return null;
        }
        if (bom[0] == 0
                && bom[1] == 0
                && (bom[2] == 0 && xmlStart(bom[3]) || (bom[2] & 0xFF) == 0xFE && (bom[3] & 0xFF) == 0xFF)) {
            return Charset.forName("UTF-32BE");
        }
        if (bom[2] == 0
                && bom[3] == 0
                && (bom[1] == 0 && xmlStart(bom[0]) || (bom[0] & 0xFF) == 0xFF && (bom[1] & 0xFF) == 0xFE)) {
            return Charset.forName("UTF-32LE");
        }
        return null;
    }

    /**
     * Bytes that may begin an XML document: '<' or the whitespace XML allows before it.
     */
    private static boolean xmlStart(byte value) {
        return value == '<' || value == ' ' || value == '\t' || value == '\r' || value == '\n';
    }

    /**
     * UTF-16 is recognized by the FE FF or FF FE mark, or by '<' paired with a zero byte. For
     * example, 00 3C is big-endian and 3C 00 is little-endian.
     */
    private static boolean utf16(byte[] bom) {
        return bom.length >= 2
                && (((bom[0] & 0xFF) == 0xFE && (bom[1] & 0xFF) == 0xFF)
                        || ((bom[0] & 0xFF) == 0xFF && (bom[1] & 0xFF) == 0xFE)
                        || (bom[0] == 0 && bom[1] == '<')
                        || (bom[0] == '<' && bom[1] == 0));
    }

    /**
     * Rejects oversized files before opening them. The stream bound in xml() still applies
     * afterwards.
     */
    static Ebook read(Path file) throws IOException {
        if (Files.size(file) > MAX_BYTES) {
            throw new IOException("The FictionBook file is larger than 128 MB");
        }
        try (InputStream input = Files.newInputStream(file)) {
            return read(input);
        }
    }

    static Ebook read(byte[] bytes) throws IOException {
        return read(new ByteArrayInputStream(bytes));
    }

    /**
     * Throws UnsupportedFormatException when the document has no root element or the root is not
     * FictionBook. A new instance is built per call because conversion state accumulates in its
     * fields.
     */
    private static Ebook read(InputStream input) throws IOException {
        var xml = xml(input);
        var root =
                (xml.reader() == null
                                ? SecureXml.parse(xml.stream())
                                : SecureXml.parse(xml.reader()))
                        .getDocumentElement();
        if (root == null || !ROOT.equals(Dom.local(root))) {
            throw new UnsupportedFormatException(
                    "The file is not a FictionBook (FB2) book: its root element is not "
                            + ROOT);
        }
        return new Fb2Book().convert(root);
    }

    /**
     * Binaries are collected first so that any image reference, including the cover, can be
     * resolved. Then come title, authors and cover from description/title-info, then the
     * annotation, then the bodies, then the final size check and asset assembly.
     */
    private Ebook convert(Element root) throws IOException {
        for (var binary : children(root, "binary")) {
            var id = binary.getAttribute("id");
            if (id.isEmpty() || binaries.containsKey(id)) {
                continue;
            }
            // Names are numbered from the map size plus one, so the first kept binary becomes
            // "binary/1" and the second "binary/2".
            var name = "binary/" + (binaryNames.size() + 1);
            binaryNames.put(id, name);
            binaries.put(name, binary.getTextContent());
        }
        // first() returns null for a null parent, so a missing description chains through to a
        // null info without extra checks.
        var info = first(first(root, "description"), "title-info");
        var title = info == null ? null : text(first(info, "book-title"));
        var author = authors(info);
        String cover = null;
        var coverpage = first(info, "coverpage");
        if (coverpage != null) {
            var image = first(coverpage, "image");
            // The cover is set only when the image href has the form "#id" and that id names a
            // collected binary; otherwise it stays null.
            cover = image == null ? null : binary(href(image));
        }
        html.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(MobiBook.escape(title == null ? "" : title))
                .append("</title></head><body>");
        var annotation = first(info, "annotation");
        if (annotation != null) {
            block(annotation, 1);
        }
        // Named bodies are footnote stores; real content bodies render first.
        var bodies = children(root, "body");
        // Boolean false sorts before true, so unnamed bodies come first. List.sort is stable, so
        // document order is kept within each group.
        bodies.sort(Comparator.comparing(Fb2Book::notes));
        for (var body : bodies) {
            // Cancellation point before each body.
            OfficeToPdf.stopIfInterrupted();
            body(body);
        }
        html.append("</body></html>");
        // This final check also covers the closing tags added after the last checkSize call.
        if (html.length() > MAX_HTML) {
            throw new IOException("The FictionBook text is larger than 48 MB");
        }
        var page = html.toString().getBytes(StandardCharsets.UTF_8);
        // Resolves asset names lazily: "book.html" returns the page bytes, and generated binary
        // names return MIME-base64-decoded data. The MIME decoder tolerates line breaks inside the
        // base64 text. Unknown names and undecodable data both give null.
        var assets =
                Ebook.assets(
                        name -> {
                            if (name.equals("book.html")) {
                                return page;
                            }
                            var data = binaries.get(name);
                            if (data == null) {
                                return null;
                            }
                            try {
                                return Base64.getMimeDecoder().decode(data.strip());
                            } catch (IllegalArgumentException invalid) {
                                return null;
                            }
                        });
        return new Ebook(
                EpubBook.assemble(assets, List.of("book.html"), title, author, cover),
                assets);
    }

    private static boolean notes(Element body) {
        return !body.getAttribute("name").isEmpty();
    }

    /**
     * A notes body starts on a new page unless nothing has been rendered yet. Its sections start
     * at depth 2 and are not top-level, so they never add their own page breaks.
     */
    private void body(Element body) throws IOException {
        var note = notes(body);
        html.append("<div class=\"fb2-body\"");
        if (note && !firstSection) {
            html.append(" style=\"page-break-before:always\"");
        }
        html.append('>');
        for (var child : children(body, null)) {
            switch (Dom.local(child)) {
                case "title" -> heading(child, 1);
                // In a content body, sections start at depth 1, so their titles become h2; in a
                // notes body they start at depth 2 and their titles become h3.
                case "section" -> section(child, note ? 2 : 1, !note);
                default -> block(child, 1);
            }
        }
        html.append("</div>");
        firstSection = false;
    }

    /**
     * Only top-level titled sections in a content body break the page, and never the first
     * rendered one. Untitled sections flow on from the previous content.
     */
    private void section(Element section, int depth, boolean top) throws IOException {
        OfficeToPdf.stopIfInterrupted();
        var titled = first(section, "title") != null;
        html.append("<section");
        id(section);
        if (top && titled && !firstSection) {
            html.append(" style=\"page-break-before:always\"");
        }
        html.append('>');
        firstSection = false;
        for (var child : children(section, null)) {
            switch (Dom.local(child)) {
                // The heading level is depth + 1, capped at 6. For example, depth 1 gives h2, and
                // depth 5 or deeper gives h6.
                case "title" -> heading(child, Math.min(depth + 1, 6));
                case "section" -> section(child, depth + 1, false);
                default -> block(child, depth);
            }
        }
        html.append("</section>");
    }

    /**
     * Only the title's p children are rendered, separated by <br>. Any other child element of the
     * title is dropped.
     */
    private void heading(Element title, int level) throws IOException {
        html.append("<h").append(level);
        id(title);
        html.append('>');
        var first = true;
        for (var paragraph : children(title, null)) {
            if (Dom.local(paragraph).equals("p")) {
                if (!first) {
                    html.append("<br>");
                }
                inline(paragraph);
                first = false;
            }
        }
        html.append("</h").append(level).append('>');
    }

    /**
     * Renders one block element, checking the size limit and interruption first. Unrecognized
     * elements are transparent: their element children are rendered at the same depth and their
     * direct text is dropped.
     */
    private void block(Element element, int depth) throws IOException {
        checkSize();
        switch (Dom.local(element)) {
            case "p" -> paragraph(element, "p", null);
            case "subtitle" ->
                    paragraph(element, "p", "text-align:center;font-weight:bold;margin:1em 0");
            case "empty-line" -> html.append("<p>&nbsp;</p>");
            case "v" -> paragraph(element, "p", "margin:0");
            case "text-author" -> paragraph(element, "p", "text-align:right;font-style:italic");
            case "date" -> paragraph(element, "p", "text-align:right");
            case "image" -> {
                var src = binary(href(element));
                if (src != null) {
                    html.append(
                                    "<div style=\"text-align:center;margin:0.5em 0\"><img src=\"")
                            .append(src)
                            .append("\" alt=\"")
                            .append(MobiBook.escape(element.getAttribute("alt")))
                            .append("\" style=\"max-width:100%\"");
                    id(element);
                    html.append("></div>");
                }
            }
            case "epigraph" ->
                    container(element, "div", "margin:0.5em 0 1em 40%;font-style:italic", depth);
            case "cite" -> container(element, "blockquote", "margin:0.5em 2em", depth);
            case "poem" -> container(element, "div", "margin:0.5em 0 0.5em 2em", depth);
            case "stanza" -> container(element, "div", "margin:0.5em 0", depth);
            case "annotation" ->
                    container(element, "div", "font-style:italic;margin:0.5em 0", depth);
            // A title outside the section-header position gets depth + 2. For example, at depth 1
            // it becomes h3, one level below that section's own heading.
            case "title" -> heading(element, Math.min(depth + 2, 6));
            case "section" -> section(element, depth + 1, false);
            case "table" -> table(element);
            default -> {
                for (var child : children(element, null)) {
                    block(child, depth);
                }
            }
        }
    }

    /**
     * The style strings are constants from block(), so they are appended without escaping. Only
     * the id attribute is escaped.
     */
    private void container(Element element, String tag, String style, int depth)
            throws IOException {
        html.append('<').append(tag);
        id(element);
        html.append(" style=\"").append(style).append("\">");
        for (var child : children(element, null)) {
            block(child, depth);
        }
        html.append("</").append(tag).append('>');
    }

    /**
     * Rows are the direct tr children only, and cells are every element child of a row. A th cell
     * keeps th; every other cell becomes td.
     */
    private void table(Element table) throws IOException {
        html.append("<table border=\"1\" style=\"border-collapse:collapse;margin:0.5em 0\"");
        id(table);
        html.append('>');
        for (var row : children(table, "tr")) {
            html.append("<tr>");
            for (var cell : children(row, null)) {
                var header = Dom.local(cell).equals("th");
                var tag = header ? "th" : "td";
                html.append('<').append(tag);
                // These four attributes are copied, escaped, when they are non-empty. All other
                // cell attributes are ignored.
                for (var attr : new String[] {"colspan", "rowspan", "align", "valign"}) {
                    var value = cell.getAttribute(attr);
                    if (!value.isEmpty()) {
                        html.append(' ')
                                .append(attr)
                                .append("=\"")
                                .append(MobiBook.escape(value))
                                .append('"');
                    }
                }
                html.append(" style=\"padding:2px 4px\">");
                inline(cell);
                html.append("</").append(tag).append('>');
            }
            html.append("</tr>");
        }
        html.append("</table>");
    }

    /**
     * The tag and style come from fixed strings in block(). The paragraph content goes through
     * inline() and is therefore escaped.
     */
    private void paragraph(Element paragraph, String tag, String style) throws IOException {
        html.append('<').append(tag);
        id(paragraph);
        if (style != null) {
            html.append(" style=\"").append(style).append('"');
        }
        html.append('>');
        inline(paragraph);
        html.append("</").append(tag).append('>');
    }

    private void checkSize() throws IOException {
        OfficeToPdf.stopIfInterrupted();
        if (html.length() > MAX_HTML) {
            throw new IOException("The FictionBook text is larger than 48 MB");
        }
    }

    /**
     * Text and CDATA are escaped, elements are mapped by inlineElement(), and comments and
     * processing instructions are skipped.
     */
    private void inline(Element parent) throws IOException {
        for (var child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.TEXT_NODE
                    || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                escaped(child.getNodeValue());
            } else if (child instanceof Element element) {
                inlineElement(element);
            }
        }
    }

    /**
     * Escapes one character at a time. For example, a<b&c becomes a&lt;b&amp;c, while an
     * apostrophe passes through unchanged.
     */
    private void escaped(String value) throws IOException {
        for (var i = 0; i < value.length(); i++) {
            switch (value.charAt(i)) {
                case '&' -> html.append("&amp;");
                case '<' -> html.append("&lt;");
                case '>' -> html.append("&gt;");
                case '"' -> html.append("&quot;");
                default -> html.append(value.charAt(i));
            }
            // Checking after each character makes one huge text node fail as soon as the limit is
            // crossed, instead of after it has been fully copied.
            if (html.length() > MAX_HTML) {
                checkSize();
            }
        }
    }

    /**
     * Formatting elements map directly to HTML tags. Links and images get special handling, and
     * any other inline element keeps its content without a wrapper tag.
     */
    private void inlineElement(Element element) throws IOException {
        var tag =
                switch (Dom.local(element)) {
                    case "emphasis" -> "em";
                    case "strong" -> "strong";
                    case "strikethrough" -> "s";
                    case "sub" -> "sub";
                    case "sup" -> "sup";
                    case "code" -> "code";
                    case "style" -> "span";
                    default -> null;
                };
        if (tag != null) {
            html.append('<').append(tag).append('>');
            inline(element);
            html.append("</").append(tag).append('>');
            return;
        }
        switch (Dom.local(element)) {
            case "a" -> {
                var href = href(element);
                // The type is matched case-insensitively. A note link is wrapped in sup so that
                // footnote references appear raised.
                var note = element.getAttribute("type").equalsIgnoreCase("note");
                if (note) {
                    html.append("<sup>");
                }
                html.append("<a");
                // The href is copied unchanged apart from trimming and escaping. A "#note1" target
                // therefore resolves to the id attribute emitted by id() for that element.
                if (!href.isBlank()) {
                    html.append(" href=\"").append(MobiBook.escape(href.strip())).append('"');
                }
                html.append('>');
                inline(element);
                html.append("</a>");
                if (note) {
                    html.append("</sup>");
                }
            }
            case "image" -> {
                var src = binary(href(element));
                if (src != null) {
                    html.append("<img src=\"")
                            .append(src)
                            .append("\" alt=\"")
                            .append(MobiBook.escape(element.getAttribute("alt")))
                            .append("\" style=\"max-width:100%\">");
                }
            }
            default -> inline(element);
        }
    }

    /**
     * Adds an escaped id attribute only when the element has a non-empty id, so internal links can
     * land on it.
     */
    private void id(Element element) {
        var id = element.getAttribute("id");
        if (!id.isEmpty()) {
            html.append(" id=\"").append(MobiBook.escape(id)).append('"');
        }
    }

    /**
     * Only local "#id" references resolve. External, relative or unknown references give null, and
     * callers then skip the image.
     */
    private String binary(String reference) {
        return reference != null && reference.startsWith("#")
                ? binaryNames.get(reference.substring(1))
                : null;
    }

    /**
     * Tries the xlink namespace first. Otherwise it scans for an attribute whose local name is
     * href or ends in ":href", which covers link attributes outside that namespace. Returns an
     * empty string when none is found, never null.
     */
    private static String href(Element element) {
        var value = element.getAttributeNS(XLINK, "href");
        if (value.isEmpty()) {
            for (var i = 0; i < element.getAttributes().getLength(); i++) {
                var attr = element.getAttributes().item(i);
                var local = Dom.local(attr);
                if (local.equals("href") || local.endsWith(":href")) {
                    return attr.getNodeValue();
                }
            }
        }
        return value;
    }

    /**
     * Each author is first, middle and last name joined by spaces, with nickname used only when
     * all three are absent. Duplicates are dropped and authors are joined with " & ". For example,
     * two authors give "Ann Lee & Bo Kim". Returns null when no name is found.
     */
    private static String authors(Element info) {
        if (info == null) {
            return null;
        }
        List<String> authors = new ArrayList<>();
        for (var author : children(info, "author")) {
            List<String> parts = new ArrayList<>();
            for (var name : new String[] {"first-name", "middle-name", "last-name"}) {
                var value = text(first(author, name));
                if (value != null) {
                    parts.add(value);
                }
            }
            var value = parts.isEmpty() ? text(first(author, "nickname")) : String.join(" ", parts);
            if (value != null && !authors.contains(value)) {
                authors.add(value);
            }
        }
        return authors.isEmpty() ? null : String.join(" & ", authors);
    }

    /**
     * Trims and collapses whitespace runs, so "  A\n  B " becomes "A B". Text that is empty after
     * trimming gives null.
     */
    private static String text(Element element) {
        if (element == null) {
            return null;
        }
        var value = element.getTextContent().strip().replaceAll("\\s+", " ");
        return value.isEmpty() ? null : value;
    }

    /**
     * Looks only at direct children and returns the first match. A null parent gives null, which
     * lets lookups chain.
     */
    private static Element first(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        for (var child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element element && Dom.local(element).equals(name)) {
                return element;
            }
        }
        return null;
    }

    /**
     * A null name selects every element child. The result is a new mutable list in document order,
     * which convert() relies on when it sorts the bodies.
     */
    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (var child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element element
                    && (name == null || Dom.local(element).equals(name))) {
                result.add(element);
            }
        }
        return result;
    }
}
