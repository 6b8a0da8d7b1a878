/*
 * Collects the parts of an OOXML package into a zip written to the given stream, recording each
 * part's name so duplicates are refused and so the content types can be built at the end. Callers
 * add parts with add, may set the title and creator with info and a size bound with limit, and
 * must call close last. Close writes the core properties, the package relationships pointing at
 * whichever main part was added, and the content-types part listing every extension and XML part
 * seen. The zip is not complete until close runs.
 */
package stirling.software.officeconvert.topdf.uof;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The OOXML package a UOF document is converted into, written part by part as a zip; closing it
 * adds the content types, the package relationships and the core properties.
 */
final class UofParts implements Closeable {
    /**
     * Prefix of relationship types; close appends the officeDocument type name to it.
     */
    private static final String RELS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/";
    /** Converted XML may grow this many times over the source before it is refused as a bomb. */
    private static final long GROWTH = 16;
    /** Slack allowed beyond the growth bound, for very small sources. */
    private static final long SLACK = 16L << 20;
    /** Main parts of the three document kinds, with their content types. */
    private static final String[][] MAIN = {
        {"word/document.xml", "application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml"},
        {"xl/workbook.xml", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml"},
        {"ppt/presentation.xml", "application/vnd.openxmlformats-officedocument.presentationml.presentation.main+xml"},
    };

    /**
     * Wraps the caller's stream with UTF-8 entry names; closing it in close also closes that
     * stream.
     */
    private final ZipOutputStream zip;
    /**
     * Part names in the order written. Every add checks this list to refuse a second part with the
     * same name, and close uses it to find which main part exists; names compare case-sensitively.
     */
    private final List<String> names = new ArrayList<>();
    /**
     * XML parts that get an Override entry, kept in order of writing and without repeats.
     */
    private final Set<String> overrides = new LinkedHashSet<>();
    /**
     * Non-XML extensions, lower-cased, that get a Default entry; rels and xml are left out because
     * close writes Default entries for those two itself.
     */
    private final Set<String> extensions = new LinkedHashSet<>();
    /**
     * Until limit is called, the bound is the slack alone, 16 MiB.
     */
    private long limit = SLACK;
    private String title = "";
    private String creator = "";

    UofParts(OutputStream out) {
        this.zip = new ZipOutputStream(out, StandardCharsets.UTF_8);
    }

    /** Bounds the converted output by the size of the source. */
    void limit(long sourceBytes) {
        // The bound is sixteen times the source plus 16 MiB, so a 1,000,000-byte source gives
        // 16,000,000 + 16,777,216 = 32,777,216. The check divides before multiplying, so a source
        // large enough to overflow the product gets Long.MAX_VALUE instead of a wrapped negative
        // value.
        limit = sourceBytes > (Long.MAX_VALUE - SLACK) / GROWTH ? Long.MAX_VALUE : sourceBytes * GROWTH + SLACK;
    }

    /** The most characters of converted XML the package may take. */
    long limit() {
        return limit;
    }

    /** The title and creator written into the core properties. */
    void info(String title, String creator) {
        // Null becomes empty and surrounding white space is stripped; close writes an element only
        // for a value that is still non-empty.
        this.title = title == null ? "" : title.strip();
        this.creator = creator == null ? "" : creator.strip();
    }

    /** Adds an XML part. */
    void add(String name, String xml) throws IOException {
        add(name, xml.getBytes(StandardCharsets.UTF_8));
    }

    /** Adds a part, registering its content type: an override for XML parts, by extension otherwise. */
    void add(String name, byte[] data) throws IOException {
        // The duplicate check comes before anything is written, so a refused part leaves the zip
        // untouched.
        if (names.contains(name)) {
            throw new IOException("The part " + name + " was written twice");
        }
        names.add(name);
        String lower = name.toLowerCase(Locale.ROOT);
        // The extension is the text after the last dot, lower-cased; for "media/Image1.PNG" it is
        // "png".
        String extension = lower.substring(lower.lastIndexOf('.') + 1);
        // XML parts are typed one by one through an override, and other parts by their extension.
        // Rels parts need neither, because close writes a default for rels.
        if (!extension.equals("xml") && !extension.equals("rels")) {
            extensions.add(extension);
        } else if (extension.equals("xml")) {
            overrides.add(name);
        }
        // Each part is one complete zip entry, opened, written and closed before the next can
        // start.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    /**
     * The file extension for picture bytes, from their signature; for unrecognised bytes the
     * extension of the given name when it has one, else null.
     */
    static String extension(byte[] data, String name) {
        // Signatures need at least four bytes; shorter or null data goes straight to the name.
        if (data != null && data.length >= 4) {
            int b0 = data[0] & 0xFF, b1 = data[1] & 0xFF, b2 = data[2] & 0xFF, b3 = data[3] & 0xFF;
            if (b0 == 0x89 && b1 == 'P' && b2 == 'N' && b3 == 'G') return "png";
            if (b0 == 0xFF && b1 == 0xD8 && b2 == 0xFF) return "jpeg";
            if (b0 == 'G' && b1 == 'I' && b2 == 'F') return "gif";
            if (b0 == 'B' && b1 == 'M') return "bmp";
            if ((b0 == 'I' && b1 == 'I' && b2 == 42 && b3 == 0) || (b0 == 'M' && b1 == 'M' && b2 == 0 && b3 == 42)) return "tiff";
            if (b0 == 0xD7 && b1 == 0xCD && b2 == 0xC6 && b3 == 0x9A) return "wmf";
            // An EMF file is recognised by its first four bytes together with the text " EMF" at
            // offset 40, so it needs at least 44 bytes.
            if (b0 == 1 && b1 == 0 && b2 == 0 && b3 == 0 && data.length >= 44
                    && data[40] == ' ' && data[41] == 'E' && data[42] == 'M' && data[43] == 'F') return "emf";
        }
        if (name != null) {
            int dot = name.lastIndexOf('.');
            // A name without a dot gives an empty extension, which matches nothing; "scan.TIF"
            // gives "tif".
            String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
            // The name's extension is returned lower-cased as written, so "jpg" and "tif" can come
            // back as well as "jpeg" and "tiff".
            if (ext.matches("png|jpe?g|gif|bmp|tiff?|wmf|emf")) return ext;
        }
        return null;
    }

    private static String imageType(String extension) {
        // "jpg" and "jpeg" both give image/jpeg. The default builds the type from the extension
        // itself, so "png" gives image/png and "gif" gives image/gif.
        return switch (extension) {
            case "jpg", "jpeg" -> "image/jpeg";
            case "tif", "tiff" -> "image/tiff";
            case "wmf" -> "image/x-wmf";
            case "emf" -> "image/x-emf";
            default -> "image/" + extension;
        };
    }

    /** The content type of an XML part, from where it lives in the package. */
    private static String xmlType(String name) {
        // Main parts are checked first; any XML part that matches no rule below falls back to
        // application/xml.
        for (String[] main : MAIN) {
            if (main[0].equals(name)) return main[1];
        }
        String ml = "application/vnd.openxmlformats-officedocument.";
        if (name.matches("ppt/slides/slide\\d+\\.xml")) return ml + "presentationml.slide+xml";
        if (name.matches("ppt/slideLayouts/slideLayout\\d+\\.xml")) return ml + "presentationml.slideLayout+xml";
        if (name.matches("ppt/slideMasters/slideMaster\\d+\\.xml")) return ml + "presentationml.slideMaster+xml";
        if (name.matches("(ppt|word|xl)/theme/theme\\d+\\.xml")) return ml + "theme+xml";
        if (name.matches("xl/worksheets/sheet\\d+\\.xml")) return ml + "spreadsheetml.worksheet+xml";
        if (name.equals("xl/styles.xml")) return ml + "spreadsheetml.styles+xml";
        if (name.equals("xl/sharedStrings.xml")) return ml + "spreadsheetml.sharedStrings+xml";
        if (name.equals("word/styles.xml")) return ml + "wordprocessingml.styles+xml";
        if (name.equals("word/numbering.xml")) return ml + "wordprocessingml.numbering+xml";
        if (name.equals("word/settings.xml")) return ml + "wordprocessingml.settings+xml";
        if (name.equals("word/footnotes.xml")) return ml + "wordprocessingml.footnotes+xml";
        // The header or footer word is cut from the name, so "word/footer2.xml" gets the
        // wordprocessingml.footer+xml type.
        if (name.matches("word/(header|footer)\\d+\\.xml")) return ml + "wordprocessingml." + name.replaceAll("word/(header|footer)\\d+\\.xml", "$1") + "+xml";
        return "application/xml";
    }

    private static String esc(String s) {
        // The ampersand is replaced first so the entities added after it are not escaped a second
        // time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Writes the package-level parts and finishes the zip. */
    @Override
    public void close() throws IOException {
        // The finally block closes the zip, and with it the caller's stream, even when writing one
        // of these parts throws.
        try {
            String head = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";
            // The core properties go in through add, which puts them in overrides; the loop below
            // gives that name its own content type.
            add("docProps/core.xml", head
                    + "<cp:coreProperties xmlns:cp=\"http://schemas.openxmlformats.org/package/2006/metadata/core-properties\""
                    + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                    + (title.isEmpty() ? "" : "<dc:title>" + esc(title) + "</dc:title>")
                    + (creator.isEmpty() ? "" : "<dc:creator>" + esc(creator) + "</dc:creator>")
                    + "</cp:coreProperties>");
            StringBuilder rels = new StringBuilder(head)
                    .append("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");
            // Only the first main part found, in the order word, xl, ppt, is linked as the office
            // document. With none added, the relationships hold only the core properties.
            for (String[] main : MAIN) {
                if (names.contains(main[0])) {
                    rels.append("<Relationship Id=\"rId1\" Type=\"").append(RELS)
                            .append("officeDocument\" Target=\"").append(main[0]).append("\"/>");
                    break;
                }
            }
            rels.append("<Relationship Id=\"rId2\" Type=\"http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties\"")
                    .append(" Target=\"docProps/core.xml\"/></Relationships>");
            add("_rels/.rels", rels.toString());
            // The content types are built after every other part has been added, so they list them
            // all. This part itself is added last and so appears in neither set.
            StringBuilder types = new StringBuilder(head)
                    .append("<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">")
                    .append("<Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/>")
                    .append("<Default Extension=\"xml\" ContentType=\"application/xml\"/>");
            for (String extension : extensions) {
                types.append("<Default Extension=\"").append(esc(extension))
                        .append("\" ContentType=\"").append(imageType(extension)).append("\"/>");
            }
            for (String name : overrides) {
                String type = name.equals("docProps/core.xml")
                        ? "application/vnd.openxmlformats-package.core-properties+xml" : xmlType(name);
                types.append("<Override PartName=\"/").append(esc(name)).append("\" ContentType=\"").append(type).append("\"/>");
            }
            types.append("</Types>");
            add("[Content_Types].xml", types.toString());
            // finish writes the zip's central directory, without which the archive cannot be read.
            zip.finish();
        } finally {
            zip.close();
        }
    }
}
