/*
 * Detects whether a file is a UOF document and of which kind, then converts the whole document to
 * the matching OOXML package. sniff reads only a 16 KB prefix. It applies cheap byte checks first,
 * then parses with a streaming reader to confirm the root name and namespace, then takes the kind
 * from the mimetype attribute or, failing that, the first body element. write enforces a size cap,
 * parses the full file into a DOM and re-checks the root through kind(), where a body element
 * overrides the sniffed kind. It then records title and creator and hands the document to the
 * text, spreadsheet or presentation writer. estimate and extension give callers a heap budget and
 * the output suffix.
 */
package stirling.software.officeconvert.topdf.uof;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Element;

import stirling.software.officeconvert.UnsupportedFormatException;
import stirling.software.officeconvert.topdf.io.SecureXml;
import stirling.software.officeconvert.topdf.io.SourceFile;

/** Inspection and dispatch for UOF documents. */
public final class UofPackage {
    public enum Kind {
        TEXT,
        SPREADSHEET,
        PRESENTATION
    }

    private UofPackage() {}

    /**
     * Identifies a UOF document from its first 16 KB. The byte scan is only a prefilter: the root
     * must then parse as 'UOF' in the UOF namespace, and the kind comes from the mimetype or the
     * first body element.
     */
    public static Kind sniff(Path source) {
        byte[] prefix;
        try {
            // A read failure counts as "not UOF" and is not passed on to the caller.
            prefix = SourceFile.head(source, 16384);
        } catch (IOException e) {
            return null;
        }
        // Both byte checks must pass before any XML parser sees the bytes.
        if (!markup(prefix) || !declares(prefix)) return null;
        try {
            XMLStreamReader reader = SecureXml.reader(new ByteArrayInputStream(prefix));
            // Skips prolog events until the root start tag. If input ends first, isStartElement is
            // false and the method returns null.
            while (reader.hasNext() && reader.next() != XMLStreamConstants.START_ELEMENT) {}
            if (!reader.isStartElement()
                    || !Uof.NS.equals(reader.getNamespaceURI())
                    || !"UOF".equals(reader.getLocalName())) return null;
            Kind fromMimetype = mimetype(reader);
            // mimetype only ever names a spreadsheet or a presentation. Text, or any other value,
            // falls through to the scan of body elements.
            return fromMimetype != null ? fromMimetype : body(reader);
        } catch (IOException | XMLStreamException | RuntimeException ignored) {
            return null;
        }
    }

    private static boolean declares(byte[] prefix) {
        // The URI without its scheme is searched in three decodings. Latin-1 maps bytes one to
        // one, so it catches UTF-8 or ASCII text, and the other two cover both UTF-16 byte orders.
        String needle = "schemas.uof.org/cn/2003/uof";
        for (Charset c :
                new Charset[] {
                    StandardCharsets.ISO_8859_1,
                    StandardCharsets.UTF_16LE,
                    StandardCharsets.UTF_16BE
                })
            if (new String(prefix, c).contains(needle)) return true;
        return false;
    }

    /**
     * Admits only BOM/ASCII markup starts, so the shared secure parser is never handed arbitrary
     * bytes. Whitespace may precede the root element per the XML grammar (UTF-8/ASCII cases).
     */
    private static boolean markup(byte[] prefix) {
        // A UTF-16 byte-order mark in either order, or '<' paired with a zero byte, is accepted at
        // once. Leading whitespace is only checked for the single-byte case below.
        if (prefix.length >= 2
                && ((prefix[0] & 0xFF) == 0xFE && (prefix[1] & 0xFF) == 0xFF
                        || (prefix[0] & 0xFF) == 0xFF && (prefix[1] & 0xFF) == 0xFE
                        || prefix[0] == 0 && prefix[1] == '<'
                        || prefix[0] == '<' && prefix[1] == 0)) return true;
        // Skips a UTF-8 byte-order mark and then ASCII whitespace. EF BB BF 0A '<' passes, while
        // "abc<" or a prefix made only of whitespace fails.
        int i = prefix.length >= 3
                        && (prefix[0] & 0xFF) == 0xEF
                        && (prefix[1] & 0xFF) == 0xBB
                        && (prefix[2] & 0xFF) == 0xBF
                ? 3
                : 0;
        while (i < prefix.length
                && (prefix[i] == ' ' || prefix[i] == '\t' || prefix[i] == '\r' || prefix[i] == '\n')) i++;
        return i < prefix.length && prefix[i] == '<';
    }

    /** Kind from the root's mimetype attribute; null when it names neither sheets nor slides. */
    private static Kind mimetype(XMLStreamReader reader) {
        // The reader sits on the root start element. The attribute is matched by local name, so a
        // prefixed mimetype also counts.
        for (int i = 0; i < reader.getAttributeCount(); i++)
            if ("mimetype".equals(reader.getAttributeLocalName(i))) {
                String mimetype = reader.getAttributeValue(i);
                if (mimetype.contains("vnd.uof.spreadsheet")) return Kind.SPREADSHEET;
                if (mimetype.contains("vnd.uof.presentation")) return Kind.PRESENTATION;
            }
        return null;
    }

    /** Kind from the first body element found; text when there is none. */
    private static Kind body(XMLStreamReader reader) {
        try {
            while (reader.hasNext()) {
                // Continues from the root, so the first of the three names found at any depth
                // decides. Reaching the end of the prefix or a parse error falls back to TEXT.
                if (reader.next() != XMLStreamConstants.START_ELEMENT) continue;
                switch (reader.getLocalName()) {
                    case "电子表格" -> {
                        return Kind.SPREADSHEET;
                    }
                    case "演示文稿" -> {
                        return Kind.PRESENTATION;
                    }
                    case "文字处理" -> {
                        return Kind.TEXT;
                    }
                    default -> {}
                }
            }
        } catch (XMLStreamException | RuntimeException ignored) {
        }
        return Kind.TEXT;
    }

    /**
     * 256 MB in bytes, the limit named in write's message.
     */
    static final long MAX_BYTES = 268435456L;

    /** Heap estimate: a fixed 64 MB base plus twelve times the source size. */
    public static long estimate(Path package_) throws IOException {
        // A 10 MB source gives 64 MB + 120 MB = 184 MB.
        return 64L * 1024 * 1024 + 12L * SourceFile.size(package_);
    }

    public static String extension(Kind kind) {
        return switch (kind) {
            case TEXT -> "docx";
            case SPREADSHEET -> "xlsx";
            case PRESENTATION -> "pptx";
        };
    }

    /** Parses the whole document and writes it as the OOXML package for its kind. */
    public static void write(Path source, Kind kind, OutputStream out) throws IOException {
        // The size is checked before parsing so that an oversized file is never read into a DOM.
        if (Files.size(source) > MAX_BYTES)
            throw new IOException("The UOF document is too large: it is over 256 MB");
        Element document;
        try (InputStream in = new BufferedInputStream(
                Files.newInputStream(source), 65536)) {
            document = SecureXml.parse(in).getDocumentElement();
        }
        // Runs before UofParts is opened, so a non-UOF root throws before anything is written to
        // out.
        Kind body = kind(document, kind);
        // try-with-resources closes parts after the writer returns, and also when the writer
        // throws.
        try (UofParts parts = new UofParts(out)) {
            parts.limit(Files.size(source));
            Element meta = Uof.kid(document, "元数据");
            // A missing "元数据" or a missing child element yields "" through text(null).
            parts.info(Uof.text(Uof.kid(meta, "标题")), Uof.text(Uof.kid(meta, "创建者")));
            switch (body) {
                case TEXT -> UofText.write(document, parts);
                case SPREADSHEET -> UofSheets.write(document, parts);
                case PRESENTATION -> UofSlides.write(document, parts);
            }
        }
    }

    /** Kind from the body element under the root; the given kind when there is none. */
    static Kind kind(Element document, Kind fallback) throws IOException {
        if (!Uof.NS.equals(document.getNamespaceURI()) || !"UOF".equals(Uof.name(document)))
            throw new UnsupportedFormatException("The file is not a UOF document");
        // Checked in this order, so a document holding both "文字处理" and "演示文稿" is treated as TEXT.
        // The given kind applies only when none of the three is present.
        if (Uof.kid(document, "文字处理") != null) return Kind.TEXT;
        if (Uof.kid(document, "电子表格") != null) return Kind.SPREADSHEET;
        if (Uof.kid(document, "演示文稿") != null) return Kind.PRESENTATION;
        return fallback;
    }
}
