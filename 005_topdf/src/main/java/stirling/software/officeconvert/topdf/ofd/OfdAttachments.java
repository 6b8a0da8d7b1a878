package stirling.software.officeconvert.topdf.ofd;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.w3c.dom.Element;

import stirling.software.officeconvert.topdf.io.Dom;
import stirling.software.officeconvert.topdf.io.OfficeZip;

/** Embeds the document's OFD attachments and writes them into the PDF name tree. */
final class OfdAttachments {

    /** At most this many attachments are embedded. */
    static final int MAX_ATTACHMENTS = 1000;

    /** Longest embedded file name kept after sanitising. */
    static final int MAX_NAME = 200;

    private final OfdPackage pkg;
    private final Set<String> notes;
    private final Map<String, PDComplexFileSpecification> files = new LinkedHashMap<>();
    private long budget;

    OfdAttachments(OfdPackage pkg, Set<String> notes, long budget) {
        this.pkg = pkg;
        this.notes = notes;
        this.budget = budget;
    }

    /** Embeds the attachments listed in the {@code Attachments} block of a document. */
    void collect(PDDocument doc, String base, Element option) throws IOException {
        Element listNode = Dom.kid(option, "Attachments");
        if (listNode == null) {
            return;
        }
        String listRef = Dom.text(listNode);
        String listPath = OfdPackage.resolve(base, listRef);
        if (listPath == null || !pkg.exists(listPath)) {
            return;
        }
        Element list;
        try {
            list = pkg.xml(listPath);
        } catch (InterruptedIOException cancelled) {
            throw cancelled;
        } catch (IOException | RuntimeException e) {
            notes.add(
                    "The attachment list of the OFD document could not be read; attachments were left out");
            return;
        }
        for (Element attachment : Dom.kids(list, "Attachment")) {
            OfficeZip.checkNotInterrupted();
            if (files.size() >= MAX_ATTACHMENTS) {
                notes.add(
                        "The OFD document has more than "
                                + MAX_ATTACHMENTS
                                + " attachments; the rest were left out");
                break;
            }
            if (!OfdNumbers.bool(attachment.getAttribute("Visible"), true)) {
                continue;
            }
            Element fileRef = Dom.kid(attachment, "");
            String filePath = OfdPackage.resolve(listPath, Dom.text(fileRef));
            if (filePath == null || !pkg.exists(filePath)) {
                continue;
            }
            byte[] bytes;
            try {
                bytes = pkg.read(filePath, Math.min(67108864L, Math.max(0L, budget)));
            } catch (InterruptedIOException cancelled) {
                throw cancelled;
            } catch (IOException | RuntimeException e) {
                notes.add(
                        "An attachment of the OFD document is too large or unreadable and was left out");
                continue;
            }
            budget -= bytes.length;
            add(
                    doc,
                    name(attachment.getAttribute("Name"), filePath),
                    bytes,
                    attachment.getAttribute("Usage"));
        }
    }

    private void add(PDDocument doc, String sanitised, byte[] bytes, String usage)
            throws IOException {
        String name = sanitised;
        for (int n = 2; files.containsKey(name); n++) {
            int dot = sanitised.lastIndexOf('.');
            name =
                    dot > 0
                            ? sanitised.substring(0, dot) + " (" + n + ")" + sanitised.substring(dot)
                            : sanitised + " (" + n + ")";
        }
        PDEmbeddedFile embedded =
                new PDEmbeddedFile(doc, new ByteArrayInputStream(bytes), COSName.FLATE_DECODE);
        embedded.setSize(bytes.length);
        PDComplexFileSpecification specification = new PDComplexFileSpecification();
        specification.setFile(name);
        specification.setFileUnicode(name);
        specification.setEmbeddedFile(embedded);
        specification.setEmbeddedFileUnicode(embedded);
        String description = clean(usage);
        if (!description.isEmpty()) {
            specification.setFileDescription(description);
        }
        files.put(name, specification);
    }

    /** Writes the collected attachments into the document's embedded-file name tree, if any. */
    void write(PDDocument doc) {
        if (files.isEmpty()) {
            return;
        }
        PDEmbeddedFilesNameTreeNode tree = new PDEmbeddedFilesNameTreeNode();
        tree.setNames(files);
        PDDocumentNameDictionary dictionary = doc.getDocumentCatalog().getNames();
        if (dictionary == null) {
            dictionary = new PDDocumentNameDictionary(doc.getDocumentCatalog());
            doc.getDocumentCatalog().setNames(dictionary);
        }
        dictionary.setEmbeddedFiles(tree);
    }

    int count() {
        return files.size();
    }

    /**
     * The name an embedded file gets: the OFD attribute, otherwise the path's last segment; an
     * attribute without extension borrows the file's extension.
     */
    static String name(String attribute, String path) {
        String part = path.substring(path.lastIndexOf('/') + 1);
        String name = clean(attribute);
        if (name.isEmpty()) {
            name = clean(part);
        } else if (!name.matches("(?s).*\\.[\\p{Alnum}]{1,10}")) {
            // The attribute carries no extension; borrow it from the file name.
            int dot = part.lastIndexOf('.');
            String extension = dot > 0 ? clean(part.substring(dot)) : "";
            if (extension.length() > 1 && extension.length() <= 10) {
                name += extension;
            }
        }
        return name.isEmpty() ? "attachment" : name;
    }

    /**
     * Reduces an OFD file name to something safe to embed: no separators, control or format
     * characters, bounded length. A name such as {@code ".."} becomes empty, which {@link #name}
     * replaces.
     */
    private static String clean(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        text.strip()
                .codePoints()
                .forEach(
                        code -> {
                            if (result.length() >= MAX_NAME) {
                                return;
                            }
                            if (Character.isISOControl(code)
                                    || code == '/'
                                    || code == '\\'
                                    || code == ':'
                                    || Character.getType(code) == Character.FORMAT) {
                                result.append('_');
                            } else {
                                result.appendCodePoint(code);
                            }
                        });
        String cleaned = result.toString().strip();
        return List.of(".", "..").contains(cleaned) ? "" : cleaned;
    }
}
