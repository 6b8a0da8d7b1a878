package stirling.software.officeconvert.topdf.pdf;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

import stirling.software.officeconvert.topdf.font.EmbeddableFont;
import stirling.software.officeconvert.topdf.font.FontFace;
import stirling.software.officeconvert.topdf.font.FontLibrary;

/**
 * The PDF being written: a PDFBox document that pages and forms are drawn into through
 * {@link PdfCanvas}, plus the named destinations, internal links, bookmarks, form fields and
 * document info gathered while drawing. Positions given here are in each page's top-left space
 * (y down, points); links and bookmarks to named destinations are resolved in {@link #save}.
 */
public final class PdfOutput implements Closeable {

    private record Target(int page, float x, float y) {}

    private record PendingLink(PDPage page, PDAnnotationLink link, String name, Target target) {}

    private record Bookmark(String title, int level, String name, Target target) {}

    private final FontLibrary fontLibrary;
    private final PDDocument document;
    private final Map<String, Target> destinations = new HashMap<>();
    private final List<PendingLink> links = new ArrayList<>();
    private final List<Bookmark> bookmarks = new ArrayList<>();
    private final AcroForms forms = new AcroForms();
    private final List<PdfCanvas> pages = new ArrayList<>();
    private PDFont fallbackFont;
    private final Map<FontFace, PDFont> embedded = new HashMap<>();
    private final List<EmbeddableFont> programs = new ArrayList<>();
    private final Fonts fonts = new Fonts();
    private DocumentInfo info = DocumentInfo.EMPTY;

    /** What the document's fonts could not show: characters by script, faces drawn in another. */
    public static final class Fonts {
        final Map<Character.UnicodeScript, Long> uncovered = new EnumMap<>(Character.UnicodeScript.class);
        private final Set<String> substitutions = new LinkedHashSet<>();

        public Map<Character.UnicodeScript, Long> uncoveredScripts() {
            return uncovered;
        }

        public List<String> substitutions() {
            return List.copyOf(substitutions);
        }
    }

    /**
     * A new document whose streams take at most maxScratchBytes in all (0 or less: no limit), the
     * first 64 MiB of them in memory and the rest in temp files.
     */
    public PdfOutput(FontLibrary fontLibrary, long maxScratchBytes) {
        this.fontLibrary = fontLibrary;
        long inMemory = 64L << 20;
        this.document = new PDDocument(maxScratchBytes > 0
                ? MemoryUsageSetting.setupMixed(Math.min(inMemory, maxScratchBytes), maxScratchBytes).streamCache
                : MemoryUsageSetting.setupMixed(inMemory).streamCache);
    }

    public PDDocument document() {
        return document;
    }

    public FontLibrary fontLibrary() {
        return fontLibrary;
    }

    public Fonts fonts() {
        return fonts;
    }

    public int pageCount() {
        return document.getNumberOfPages();
    }

    /** Adds a page of the given size in points and returns a canvas drawing on it; close it when done. */
    public PdfCanvas newPage(float width, float height) throws IOException {
        PDPage page = new PDPage(new PDRectangle(width, height));
        page.setResources(new PDResources());
        document.addPage(page);
        int index = document.getNumberOfPages() - 1;
        var stream = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.OVERWRITE, true);
        PdfCanvas canvas = new PdfCanvas(this, page, null, index, stream, width, height);
        pages.add(canvas);
        return canvas;
    }

    /**
     * A canvas drawing into a new form XObject of width by height, whose bounding box reaches
     * margin further on every side, so content spilling out of the area is kept.
     */
    public PdfCanvas newForm(float width, float height, float margin) throws IOException {
        float m = Math.max(0, margin);
        PDAppearanceStream form = new PDAppearanceStream(document);
        form.setResources(new PDResources());
        form.setBBox(new PDRectangle(-m, -m, width + 2 * m, height + 2 * m));
        var stream = new PDPageContentStream(document, form);
        return new PdfCanvas(this, null, form, -1, stream, width, height);
    }

    /** Records a named destination at (x, y) of a page, in the page's top-left space. */
    public void destination(String name, int page, float x, float y) {
        if (name == null || page < 0) return;
        destinations.putIfAbsent(name, new Target(page, x, y));
    }

    /** The page index of a named destination, or -1 when there is none of that name. */
    public int destinationPage(String name) {
        Target target = name == null ? null : destinations.get(name);
        return target == null ? -1 : target.page();
    }

    /** Adds a bookmark at a nesting level (lower is outer) that opens a named destination. */
    public void outline(String title, int level, String destination) {
        if (title == null || destination == null) return;
        bookmarks.add(new Bookmark(title, level, destination, null));
    }

    /** Adds a bookmark at a nesting level that opens a page at a distance from its top. */
    public void outline(String title, int level, int page, float top) {
        if (title == null || page < 0) return;
        bookmarks.add(new Bookmark(title, level, null, new Target(page, 0, top)));
    }

    /** A link over rect (PDF space) of a page, to a named destination resolved on save. */
    public void link(PDPage page, PDRectangle rect, String destination) {
        if (page == null || destination == null) return;
        links.add(new PendingLink(page, annotate(page, rect), destination, null));
    }

    /** A link over rect (PDF space) of a page, to a point of another page in its top-left space. */
    public void link(PDPage page, PDRectangle rect, int targetPage, float x, float top) {
        if (page == null || targetPage < 0) return;
        links.add(new PendingLink(page, annotate(page, rect), null, new Target(targetPage, x, top)));
    }

    /** A border style that draws nothing around a link. */
    public static PDBorderStyleDictionary noBorder() {
        PDBorderStyleDictionary border = new PDBorderStyleDictionary();
        border.setWidth(0);
        return border;
    }

    /** Queues a form-field widget; the AcroForm is built on save. */
    void field(AcroForms.Widget widget) {
        forms.add(widget);
    }

    public DocumentInfo info() {
        return info;
    }

    public void info(DocumentInfo value) {
        info = value == null ? DocumentInfo.EMPTY : value;
    }

    /** Writes the document with its links, bookmarks, fields and info resolved. */
    public void save(OutputStream out) throws IOException {
        for (PendingLink pending : links) {
            Target target = pending.target() != null ? pending.target() : destinations.get(pending.name());
            PDPageXYZDestination to = target == null ? null : destination(target);
            if (to == null) {
                // A link whose target never appeared is dropped from its page.
                var annotations = new ArrayList<>(pending.page().getAnnotations());
                annotations.remove(pending.link());
                pending.page().setAnnotations(annotations);
                continue;
            }
            PDActionGoTo go = new PDActionGoTo();
            go.setDestination(to);
            pending.link().setAction(go);
        }
        for (PdfCanvas canvas : pages) canvas.close(); // a renderer may keep only the page of its canvas
        writeOutline();
        forms.write(document);
        PDDocumentInformation information = document.getDocumentInformation();
        if (info.title() != null) information.setTitle(info.title());
        if (info.author() != null) information.setAuthor(info.author());
        if (info.subject() != null) information.setSubject(info.subject());
        if (info.keywords() != null) information.setKeywords(info.keywords());
        information.setCreationDate(Calendar.getInstance());
        if (info.language() != null) document.getDocumentCatalog().setLanguage(info.language());
        document.save(out);
    }

    @Override
    public void close() throws IOException {
        document.close();
        for (EmbeddableFont program : programs) program.close();
    }

    /**
     * The PDF font for a face: its program embedded as a subset, once per face; the standard
     * Helvetica when there is no face or its program cannot be embedded.
     */
    PDFont font(FontFace face) {
        if (face != null) {
            if (!embedded.containsKey(face)) embedded.put(face, embed(face));
            PDFont font = embedded.get(face);
            if (font != null) return font;
        }
        if (fallbackFont == null) fallbackFont = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        return fallbackFont;
    }

    private PDFont embed(FontFace face) {
        try {
            EmbeddableFont program = EmbeddableFont.open(face);
            programs.add(program);
            return PDType0Font.load(document, program.font(), true);
        } catch (IOException | RuntimeException e) {
            fonts.substitutions.add("The font " + face.family() + " could not be embedded; its text is drawn in Helvetica");
            return null;
        }
    }

    /**
     * The text with each character the font cannot encode replaced by '?', controls dropped; the
     * replaced characters are counted by script into missing.
     */
    static String encodable(PDFont font, String text, Map<Character.UnicodeScript, Long> missing) {
        StringBuilder shown = new StringBuilder(text.length());
        text.codePoints().forEach(cp -> {
            if (Character.isISOControl(cp)) return;
            String one = cp == '\u00a0' ? " " : new String(Character.toChars(cp));
            try {
                font.encode(one);
                shown.append(one);
            } catch (IOException | IllegalArgumentException e) {
                shown.append('?');
                missing.merge(Character.UnicodeScript.of(cp), 1L, Long::sum);
            }
        });
        return shown.toString();
    }

    private PDAnnotationLink annotate(PDPage page, PDRectangle rect) {
        PDAnnotationLink link = new PDAnnotationLink();
        link.setRectangle(rect);
        link.setBorderStyle(noBorder());
        link.setPrinted(true);
        try {
            CanvasLinks.addAnnotation(page, link);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return link;
    }

    private PDPageXYZDestination destination(Target target) {
        if (target.page() < 0 || target.page() >= document.getNumberOfPages()) return null;
        PDPage page = document.getPage(target.page());
        PDPageXYZDestination to = new PDPageXYZDestination();
        to.setPage(page);
        to.setLeft(Math.round(target.x()));
        to.setTop(Math.round(page.getMediaBox().getHeight() - target.y()));
        return to;
    }

    private void writeOutline() {
        if (bookmarks.isEmpty()) return;
        PDDocumentOutline root = new PDDocumentOutline();
        // Each open item with its level; a new item hangs under the nearest one of a lower level.
        Deque<Object[]> open = new ArrayDeque<>();
        boolean any = false;
        for (Bookmark mark : bookmarks) {
            Target target = mark.target() != null ? mark.target() : destinations.get(mark.name());
            PDPageXYZDestination to = target == null ? null : destination(target);
            if (to == null) continue;
            PDOutlineItem item = new PDOutlineItem();
            item.setTitle(mark.title());
            item.setDestination(to);
            while (!open.isEmpty() && (int) open.peek()[0] >= mark.level()) open.pop();
            if (open.isEmpty()) root.addLast(item); else ((PDOutlineItem) open.peek()[1]).addLast(item);
            open.push(new Object[] {mark.level(), item});
            any = true;
        }
        if (any) document.getDocumentCatalog().setDocumentOutline(root);
    }
}
