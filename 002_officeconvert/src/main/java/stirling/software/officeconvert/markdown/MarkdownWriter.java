/*
 * Renders the converter's block stream as Markdown, either as one UTF-8 text stream or as a zip
 * package holding document.md and an images folder. Each paragraph or table passes through
 * MarkdownBlocks into a spill buffer, and footnote bodies are kept aside by id. Pictures are
 * turned into targets while blocks render: base64 data URIs in single-file mode, or zip entries
 * written at once in package mode. Calls are expected in the order begin, block and footnote, then
 * finish, then close. Finish flushes any pending code block, adds the footnotes, resolves list
 * markers and writes the buffered text.
 */
package stirling.software.officeconvert.markdown;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stirling.software.officeconvert.Pictures;
import stirling.software.officeconvert.build.DocSink;
import stirling.software.officeconvert.model.Block;
import stirling.software.officeconvert.model.Numbering;
import stirling.software.officeconvert.model.Paragraph;
import stirling.software.officeconvert.model.Picture;
import stirling.software.officeconvert.model.Section;
import stirling.software.officeconvert.model.StyleSheet;
import stirling.software.officeconvert.model.Table;
import stirling.software.officeconvert.sink.KeepOpen;
import stirling.software.officeconvert.sink.ListLabels;
import stirling.software.officeconvert.sink.MediaStore;
import stirling.software.officeconvert.sink.SpillBuffer;
import stirling.software.officeconvert.sink.ZipParts;

/**
 * Consumes the normalized block stream as Markdown (GFM tables). Footnotes are emitted as a
 * reference list at the end.
 */
public final class MarkdownWriter implements DocSink, Closeable {
    public static final String PACKAGE_DOCUMENT = "document.md";

    /**
     * SINGLE_FILE writes bare Markdown with embedded pictures, and PACKAGE wraps the text and the
     * picture files in one zip.
     */
    public enum Layout {
        SINGLE_FILE,
        PACKAGE,
    }

    private final OutputStream out;
    private final Layout layout;
    private final MediaStore media;
    /**
     * Holds all rendered text until finish, because the list-label markers inside it can only be
     * resolved once numbering is known.
     */
    private final SpillBuffer body = new SpillBuffer();
    private final MarkdownBlocks blocks;
    /**
     * Sorted by id, so notes that are never referenced still come out in ascending id order.
     */
    private final Map<Integer, List<Paragraph>> notes = new TreeMap<>();
    /**
     * Maps a media name to its package path, so a picture used twice is stored once and both
     * references share one path.
     */
    private final Map<String, String> files = new HashMap<>();
    /**
     * Created on first use, so only package output that needs it ever writes zip data.
     */
    private ZipOutputStream zip;

    public MarkdownWriter(OutputStream target, Pictures pictures, Layout layout) {
        this.out = new KeepOpen(target);
        this.layout = layout;
        this.media = new MediaStore(pictures);
        this.blocks = new MarkdownBlocks(this::uri);
    }

    @Override
    public Picture.MediaRef media(byte[] bytes, String ext, int pixelWidth, int pixelHeight, Object key)
            throws IOException {
        return media.add(bytes, ext, pixelWidth, pixelHeight, key);
    }

    @Override
    public Picture.MediaRef media(Object key) {
        return media.get(key);
    }

    @Override
    public void begin(StyleSheet styles, DocSink.HeaderFooterSet running) {
        if (styles != null && styles.normal != null) {
            blocks.bodyFont(styles.normal.font());
        }
    }

    @Override
    public void block(Block block) throws IOException {
        // Each block renders into a fresh builder, and MarkdownBlocks tracks blank-line separation
        // between calls itself.
        StringBuilder sb = new StringBuilder(256);
        if (block instanceof Paragraph p) {
            blocks.paragraph(sb, p);
        } else {
            blocks.table(sb, (Table) block);
        }
        body.append(sb);
    }

    @Override
    public void footnote(int id, List<Paragraph> paragraphs) {
        notes.put(id, paragraphs);
    }

    private String uri(Picture pic) throws IOException {
        Picture.MediaRef ref = media.shaped(pic);
        if (ref == null) {
            return null;
        }
        if (layout == Layout.SINGLE_FILE) {
            return "data:" + ref.contentType()
                    + ";base64,"
                    + Base64.getEncoder().encodeToString(media.bytes(ref));
        }
        String known = files.get(ref.name());
        if (known != null) {
            return known;
        }
        // The extension is the content type after "image/", so "image/png" gives "png", and JPEG
        // is mapped to the usual "jpg".
        String ext = ref.contentType().equals("image/jpeg")
                ? "jpg"
                : ref.contentType().substring(6);
        // Paths count up from the number of stored files: the first new picture gets
        // images/picture1.png, the next picture2, and so on.
        String path = "images/picture" + (files.size() + 1) + "." + ext;
        // Picture entries go into the zip during rendering, so they always precede document.md,
        // which is only added in finish.
        ZipParts.picture(zip(), path, media.bytes(ref));
        files.put(ref.name(), path);
        return path;
    }

    private ZipOutputStream zip() {
        if (zip == null) {
            zip = new ZipOutputStream(out, StandardCharsets.UTF_8);
        }
        return zip;
    }

    @Override
    public void finish(
            Section last, DocSink.HeaderFooterSet running, Numbering numbering,
            StyleSheet styles, String title, String author) throws IOException {
        StringBuilder sb = new StringBuilder();
        blocks.flush(sb);
        // Footnotes appear first in reference order, with repeats collapsed, and then any
        // unreferenced stored notes follow.
        List<Integer> referenced = new ArrayList<>(new LinkedHashSet<>(blocks.footnotes()));
        for (Integer id : notes.keySet()) {
            if (!referenced.contains(id)) {
                referenced.add(id);
            }
        }
        for (Integer id : referenced) {
            List<Paragraph> note = notes.get(id);
            if (note != null) {
                blocks.note(sb, id, note);
            }
        }
        body.append(sb);
        // List labels are numbered during this single ordered pass over the body; without
        // numbering an empty Numbering is used.
        ListLabels labels = new ListLabels(numbering == null ? new Numbering() : numbering);
        OutputStream target = out;
        if (layout == Layout.PACKAGE) {
            zip().putNextEntry(new ZipEntry(PACKAGE_DOCUMENT));
            target = new KeepOpen(zip);
        }
        Writer w = new BufferedWriter(
                new OutputStreamWriter(target, StandardCharsets.UTF_8), 1 << 16);
        // Each embedded list key such as "L3:0" is replaced by the Markdown label that
        // MarkdownBlocks.label derives for it.
        body.copyTo(w, key -> MarkdownBlocks.label(labels, key));
        w.write('\n');
        w.flush();
        // finish completes the zip directory without closing the stream; the stream itself is
        // released later in close.
        if (zip != null) {
            zip.closeEntry();
            zip.finish();
        }
    }

    @Override
    public void close() throws IOException {
        // Buffer and media store are closed after the output, and they are closed even when
        // closing the output throws.
        try (body;
                media) {
            out.close();
        }
    }
}
