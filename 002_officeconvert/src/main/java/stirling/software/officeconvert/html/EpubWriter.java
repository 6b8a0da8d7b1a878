/*
 * Converts a document into an EPUB 3 zip by letting HtmlWriter render everything into an in-memory
 * HTML buffer and then, in finish, reshaping that HTML into the book's files. The DocSink calls
 * before finish are passed straight to HtmlWriter. finish reparses the buffered HTML with jsoup,
 * moves base64 pictures into image entries, splits the body into chapter files, and fixes
 * cross-chapter links. It then writes the container, stylesheet, chapters, cover, nav, NCX and
 * package document into the zip. close shuts both the output stream and the HtmlWriter.
 */
package stirling.software.officeconvert.html;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.nodes.Node;

import stirling.software.officeconvert.EbookOptions;
import stirling.software.officeconvert.Pictures;
import stirling.software.officeconvert.build.DocSink;
import stirling.software.officeconvert.model.Block;
import stirling.software.officeconvert.model.Numbering;
import stirling.software.officeconvert.model.Paragraph;
import stirling.software.officeconvert.model.Picture;
import stirling.software.officeconvert.model.Section;
import stirling.software.officeconvert.model.StyleSheet;
import stirling.software.officeconvert.sink.ZipParts;

/**
 * Writes an EPUB 3 book through {@link DocSink}. The document is laid out by {@link HtmlWriter};
 * its markup is then cut into XHTML chapters at the top-level headings (when the book asks for
 * chapters), its stylesheet becomes {@code styles/book.css} and its inline pictures files of their
 * own. A table of contents is written both as nav document and as NCX.
 */
public final class EpubWriter implements DocSink, Closeable {

    /** What the book knows beyond the text: its cover picture (JPEG or PNG, or null), language and options. */
    public record Book(byte[] cover, String language, EbookOptions options) {
        /**
         * Used when the constructor is given a null book: no cover, no language (so "und" is
         * written) and default options.
         */
        public static final Book NONE = new Book(null, null, EbookOptions.defaults());
    }

    private final OutputStream out;
    private final Book book;
    /**
     * Holds HtmlWriter's whole output until finish reads it back; nothing reaches the zip before
     * finish.
     */
    private final ByteArrayOutputStream html = new ByteArrayOutputStream();
    private final HtmlWriter writer;

    public EpubWriter(OutputStream out, Pictures pictures, Book book) {
        this.out = out;
        this.book = book == null ? Book.NONE : book;
        this.writer = new HtmlWriter(html, pictures);
    }

    @Override
    public Picture.MediaRef media(byte[] data, String format, int width, int height, Object ctx)
            throws IOException {
        // Picture handling is left entirely to HtmlWriter; the data URLs it writes are what finish
        // later turns into image files.
        return writer.media(data, format, width, height, ctx);
    }

    @Override
    public Picture.MediaRef media(Object ctx) {
        return writer.media(ctx);
    }

    @Override
    public boolean showsPictures() {
        return writer.showsPictures();
    }

    @Override
    public void begin(StyleSheet styles, HeaderFooterSet headers) {
        writer.begin(styles, headers);
    }

    @Override
    public void block(Block block) throws IOException {
        writer.block(block);
    }

    @Override
    public void footnote(int id, List<Paragraph> paragraphs) {
        writer.footnote(id, paragraphs);
    }

    /**
     * One table-of-contents line; href is a chapter file name, optionally followed by a fragment,
     * for example "ch002.xhtml#toc-3".
     */
    private record TocEntry(String title, String href) {}

    @Override
    public void finish(Section trailing, HeaderFooterSet headers, Numbering numbering,
            StyleSheet styles, String title, String author) throws IOException {
        // HtmlWriter must finish first so that the buffer holds the complete HTML, including the
        // head styles, before it is parsed.
        writer.finish(trailing, headers, numbering, styles, title, author);
        Document doc = Jsoup.parse(html.toString(StandardCharsets.UTF_8));
        // XML syntax, XHTML escaping and no pretty printing make each chapter's markup well-formed
        // XHTML that can go into the body unchanged.
        doc.outputSettings().syntax(Document.OutputSettings.Syntax.xml)
                .escapeMode(Entities.EscapeMode.xhtml).prettyPrint(false);
        StringBuilder css = new StringBuilder();
        // All head style blocks are joined into one text that becomes styles/book.css, which every
        // chapter links to.
        for (Element style : doc.select("head style")) {
            css.append(style.data());
        }

        // Pictures become files of their own.
        ZipOutputStream zip = new ZipOutputStream(out, StandardCharsets.UTF_8);
        // The mimetype entry is written before any other entry, which EPUB requires of the
        // container.
        ZipParts.picture(zip, "mimetype", "application/epub+zip".getBytes(StandardCharsets.US_ASCII));
        List<String[]> items = new ArrayList<>(); // id, href, media type
        Map<String, String> pictures = new HashMap<>();
        // A repeated data URL maps to the path already stored for it, so identical pictures are
        // written only once.
        for (Element img : doc.select("img[src^=data:]")) {
            String src = img.attr("src");
            String path = pictures.get(src);
            int comma = src.indexOf(',');
            if (path == null && comma > 0 && src.substring(0, comma).endsWith(";base64")) {
                // The media type lies between "data:" (5 characters) and the first ';': for
                // "data:image/png;base64,..." it is "image/png", and the first such picture
                // becomes "images/img1.png".
                String type = src.substring(5, src.indexOf(';'));
                byte[] bytes;
                try {
                    bytes = Base64.getMimeDecoder().decode(src.substring(comma + 1));
                } catch (IllegalArgumentException e) {
                    continue; // Not a picture that can be stored: it keeps its data URL.
                }
                path = "images/img" + (pictures.size() + 1) + extension(type);
                pictures.put(src, path);
                put(zip, "OEBPS/" + path, bytes);
                // pictures.size() has just grown by one, so the manifest id "img1" matches the
                // number in "images/img1.png".
                items.add(new String[] {"img" + pictures.size(), path, type});
            }
            if (path != null) {
                img.attr("src", path);
            }
        }

        // The body is cut into chapters, each before a top-level heading.
        boolean split = book.options().chapters();
        List<Element> chapters = new ArrayList<>();
        // The first chapter exists from the start, so a document without headings still yields one
        // chapter, ch001.xhtml.
        Element chapter = new Element("body");
        chapters.add(chapter);
        Element main = doc.selectFirst("main");
        for (Element part : (main != null ? main : doc.body()).children()) {
            // Section wrappers (div with class s followed by digits) are opened so that an h1
            // inside them can start a chapter; any other top-level element is handled as one node.
            boolean section = part.tagName().equals("div") && part.className().matches("s\\d+");
            Element wrapper = null;
            for (Node n : section ? new ArrayList<>(part.childNodes()) : List.of((Node) part)) {
                // A new chapter starts only when the current one already holds some non-blank
                // text, so a leading h1 does not leave an empty first chapter.
                if (split && n instanceof Element e && e.tagName().equals("h1") && chapter.childrenSize() > 0
                        && !chapter.text().isBlank()) {
                    chapter = new Element("body");
                    chapters.add(chapter);
                    wrapper = null;
                }
                if (!section) {
                    chapter.appendChild(n.clone());
                    continue;
                }
                // After a split, the section's remaining nodes go into a fresh div with the same
                // class in the new chapter, so the section's styling carries over.
                if (wrapper == null || wrapper.parent() != chapter) {
                    wrapper = new Element("div").attr("class", part.className());
                    chapter.appendChild(wrapper);
                }
                wrapper.appendChild(n.clone());
            }
        }

        // Links into another chapter name its file; headings get ids for the table of contents.
        Map<String, String> idFile = new HashMap<>();
        List<TocEntry> toc = new ArrayList<>();
        int headings = 0;
        for (int i = 0; i < chapters.size(); i++) {
            String file = chapterFile(i);
            for (Element e : chapters.get(i).select("[id]")) {
                idFile.put(e.id(), file);
            }
            for (Element h : chapters.get(i).select("h1, h2")) {
                if (h.id().isEmpty()) {
                    // Headings without an id are numbered across the whole book (toc-1, toc-2,
                    // ...), so each id stays unique across the chapter files.
                    h.id("toc-" + (++headings));
                }
                idFile.put(h.id(), file);
                // Blank headings get ids but no table-of-contents line.
                if (!h.text().isBlank()) {
                    toc.add(new TocEntry(h.text().strip(), file + "#" + h.id()));
                }
            }
        }
        for (int i = 0; i < chapters.size(); i++) {
            for (Element a : chapters.get(i).select("a[href^=#]")) {
                String file = idFile.get(a.attr("href").substring(1));
                // Only links whose target lives in another chapter are rewritten: "#fn3" in ch001
                // pointing into ch002 becomes "ch002.xhtml#fn3". Unknown ids are left as they are.
                if (file != null && !file.equals(chapterFile(i))) {
                    a.attr("href", file + a.attr("href"));
                }
            }
        }
        // The title comes from the given title if it is non-blank, otherwise from the first
        // heading, otherwise "Document".
        String bookTitle = title != null && !title.isBlank() ? title.strip()
                : !toc.isEmpty() ? toc.get(0).title() : "Document";
        // The nav and NCX always get at least one entry; without headings it points at the first
        // chapter.
        if (toc.isEmpty()) {
            toc.add(new TocEntry(bookTitle, chapterFile(0)));
        }
        // The language is written into attributes and dc:language without escaping, so only short
        // tags made of letters, digits and hyphens are taken; anything else becomes "und".
        String language = book.language() != null && book.language().matches("[A-Za-z0-9-]{1,64}")
                ? book.language() : "und";

        put(zip, "META-INF/container.xml", ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">\n"
                + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles>\n"
                + "</container>\n").getBytes(StandardCharsets.UTF_8));
        put(zip, "OEBPS/styles/book.css", css.toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < chapters.size(); i++) {
            // Detached, the chapter would print with the default (HTML, indented) settings.
            Document holder = new Document("");
            holder.outputSettings(doc.outputSettings());
            holder.appendChild(chapters.get(i));
            String body = chapters.get(i).html();
            // The chapter bodies are concatenated only to derive the book's identifier in ncx and
            // opf.
            all.append(body);
            put(zip, "OEBPS/" + chapterFile(i), xhtml(bookTitle, language, body).getBytes(StandardCharsets.UTF_8));
        }
        String coverPath = null;
        byte[] cover = book.cover();
        if (cover != null && cover.length > 0) {
            // A cover counts as PNG when its first byte is 0x89 and its second is 'P'; every other
            // cover is stored and declared as JPEG.
            boolean png = cover.length > 4 && (cover[0] & 0xFF) == 0x89 && cover[1] == 'P';
            coverPath = "images/cover" + (png ? ".png" : ".jpg");
            put(zip, "OEBPS/" + coverPath, cover);
        }
        put(zip, "OEBPS/nav.xhtml", nav(bookTitle, language, toc).getBytes(StandardCharsets.UTF_8));
        put(zip, "OEBPS/toc.ncx", ncx(bookTitle, all.toString(), toc).getBytes(StandardCharsets.UTF_8));
        put(zip, "OEBPS/content.opf", opf(bookTitle, author, language, all.toString(), coverPath,
                items, chapters.size()).getBytes(StandardCharsets.UTF_8));
        // finish completes the zip without closing out; closing is left to close().
        zip.finish();
        out.flush();
    }

    private static String chapterFile(int i) {
        // The numbers are 1-based and zero-padded to three digits: i = 0 gives "ch001.xhtml" and i
        // = 11 gives "ch012.xhtml".
        return String.format("ch%03d.xhtml", i + 1);
    }

    private static String extension(String type) {
        return switch (type) {
            case "image/png" -> ".png";
            case "image/gif" -> ".gif";
            case "image/svg+xml" -> ".svg";
            case "image/webp" -> ".webp";
            // Unrecognised types get ".jpg" in the file name, while the manifest keeps the media
            // type taken from the data URL.
            default -> ".jpg";
        };
    }

    private static String xhtml(String title, String language, String body) {
        return "<!DOCTYPE html>\n<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\""
                + " lang=\"" + language + "\" xml:lang=\"" + language + "\">\n<head>\n<meta charset=\"utf-8\"/>\n<title>"
                + xml(title) + "</title>\n<link rel=\"stylesheet\" type=\"text/css\" href=\"styles/book.css\"/>\n"
                + "</head>\n<body>\n" + body + "\n</body>\n</html>\n";
    }

    private static String nav(String title, String language, List<TocEntry> toc) {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html xmlns=\"http://www.w3.org/1999/xhtml\""
                + " xmlns:epub=\"http://www.idpf.org/2007/ops\" lang=\"" + language + "\" xml:lang=\"" + language
                + "\">\n<head>\n<meta charset=\"utf-8\"/>\n<title>" + xml(title) + "</title>\n</head>\n<body>\n"
                + "<nav epub:type=\"toc\" id=\"toc\">\n<ol>\n");
        for (TocEntry e : toc) {
            sb.append("<li><a href=\"").append(xml(e.href())).append("\">").append(xml(e.title()))
                    .append("</a></li>\n");
        }
        // The hidden landmarks list marks the first chapter as where the body matter begins.
        sb.append("</ol>\n</nav>\n<nav epub:type=\"landmarks\" hidden=\"hidden\">\n<ol>\n")
                .append("<li><a epub:type=\"bodymatter\" href=\"").append(chapterFile(0))
                .append("\">Start</a></li>\n</ol>\n</nav>\n</body>\n</html>\n");
        return sb.toString();
    }

    private static String ncx(String title, String text, List<TocEntry> toc) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">\n<head>\n"
                + "<meta name=\"dtb:uid\" content=\"" + uid(title, text) + "\"/>\n</head>\n<docTitle><text>"
                + xml(title) + "</text></docTitle>\n<navMap>\n");
        for (int i = 0; i < toc.size(); i++) {
            // playOrder follows the table-of-contents order, starting at 1, with ids np1, np2, and
            // so on.
            sb.append("<navPoint id=\"np").append(i + 1).append("\" playOrder=\"").append(i + 1)
                    .append("\"><navLabel><text>").append(xml(toc.get(i).title()))
                    .append("</text></navLabel><content src=\"").append(xml(toc.get(i).href()))
                    .append("\"/></navPoint>\n");
        }
        return sb.append("</navMap>\n</ncx>\n").toString();
    }

    private static String opf(String title, String author, String language, String text, String cover,
            List<String[]> pictures, int chapters) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"uid\">\n"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n"
                + "<dc:identifier id=\"uid\">" + uid(title, text) + "</dc:identifier>\n"
                + "<dc:title>" + xml(title) + "</dc:title>\n<dc:language>" + language + "</dc:language>\n");
        if (author != null && !author.isBlank()) {
            sb.append("<dc:creator>").append(xml(author.strip())).append("</dc:creator>\n");
        }
        // The modification time is the current instant cut to whole seconds, printed by Instant in
        // ISO-8601 form.
        sb.append("<meta property=\"dcterms:modified\">")
                .append(Instant.now().truncatedTo(ChronoUnit.SECONDS)).append("</meta>\n");
        if (cover != null) {
            sb.append("<meta name=\"cover\" content=\"cover\"/>\n");
        }
        sb.append("</metadata>\n<manifest>\n")
                .append("<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>\n")
                .append("<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>\n")
                .append("<item id=\"css\" href=\"styles/book.css\" media-type=\"text/css\"/>\n");
        if (cover != null) {
            sb.append("<item id=\"cover\" href=\"").append(cover).append("\" media-type=\"")
                    .append(cover.endsWith(".png") ? "image/png" : "image/jpeg")
                    .append("\" properties=\"cover-image\"/>\n");
        }
        // Manifest ids ch1, ch2, ... match the spine's itemrefs below, which list the chapters in
        // reading order.
        for (int i = 0; i < chapters; i++) {
            sb.append("<item id=\"ch").append(i + 1).append("\" href=\"").append(chapterFile(i))
                    .append("\" media-type=\"application/xhtml+xml\"/>\n");
        }
        for (String[] p : pictures) {
            sb.append("<item id=\"").append(p[0]).append("\" href=\"").append(p[1])
                    .append("\" media-type=\"").append(xml(p[2])).append("\"/>\n");
        }
        sb.append("</manifest>\n<spine toc=\"ncx\">\n");
        for (int i = 0; i < chapters; i++) {
            sb.append("<itemref idref=\"ch").append(i + 1).append("\"/>\n");
        }
        return sb.append("</spine>\n</package>\n").toString();
    }

    /** A stable identifier for the book, from its title and text. */
    private static String uid(String title, String text) {
        // A name-based UUID (version 3) makes the identifier repeatable: the same title and text
        // always give the same dc:identifier and NCX dtb:uid.
        return "urn:uuid:" + UUID.nameUUIDFromBytes((title + "\n" + text).getBytes(StandardCharsets.UTF_8));
    }

    private static String xml(String s) {
        // '&' is replaced first so that the entities added afterwards are not escaped again;
        // apostrophes stay as they are because every attribute here uses double quotes.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Adds a compressed entry. */
    private static void put(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
        // A new ZipEntry uses the stream's default method, DEFLATED.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(bytes);
        zip.closeEntry();
    }

    @Override
    public void close() throws IOException {
        // The try-with-resources closes writer after out.close() has run, even if out.close()
        // throws.
        try (writer) {
            out.close();
        }
    }
}
