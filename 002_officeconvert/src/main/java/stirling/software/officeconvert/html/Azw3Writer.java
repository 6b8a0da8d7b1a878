/*
 * Produces AZW3 output by passing every DocSink call to an EpubWriter that writes into a temporary
 * EPUB file. In finish, it closes that EPUB and converts it with Kf8Writer into target. finish
 * must come before close; close removes the temporary file whether or not finish ran, and target
 * is flushed but never closed here.
 */
package stirling.software.officeconvert.html;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import stirling.software.officeconvert.Pictures;
import stirling.software.officeconvert.build.DocSink;
import stirling.software.officeconvert.model.Block;
import stirling.software.officeconvert.model.Numbering;
import stirling.software.officeconvert.model.Paragraph;
import stirling.software.officeconvert.model.Picture;
import stirling.software.officeconvert.model.Section;
import stirling.software.officeconvert.model.StyleSheet;

/**
 * Writes AZW3 through {@link DocSink}: an EPUB is generated into a temporary file first and then
 * converted by {@link Kf8Writer}.
 */
public final class Azw3Writer implements DocSink, Closeable {
    private final OutputStream target;
    private final Path epub;
    private final OutputStream epubOut;
    private final EpubWriter book;

    public Azw3Writer(OutputStream target, Pictures pictures) throws IOException {
        this(target, pictures, EpubWriter.Book.NONE);
    }

    public Azw3Writer(OutputStream target, Pictures pictures, EpubWriter.Book book)
            throws IOException {
        this.target = target;
        this.epub = Files.createTempFile("office-convert-", ".epub");
        try {
            this.epubOut = Files.newOutputStream(epub);
        } catch (IOException e) {
            // The temporary file already exists at this point, and no object will be returned for
            // a caller to close, so the file is removed here before the failure is rethrown.
            Files.deleteIfExists(epub);
            throw e;
        }
        this.book = new EpubWriter(epubOut, pictures, book);
    }

    public @Override Picture.MediaRef media(byte[] bytes, String ext, int pixelWidth, int pixelHeight,
            Object key) throws IOException {
        return book.media(bytes, ext, pixelWidth, pixelHeight, key);
    }

    public @Override Picture.MediaRef media(Object key) {
        return book.media(key);
    }

    public @Override void begin(StyleSheet styles, HeaderFooterSet running) {
        book.begin(styles, running);
    }

    public @Override void block(Block block) throws IOException {
        book.block(block);
    }

    public @Override void footnote(int id, List<Paragraph> paragraphs) {
        book.footnote(id, paragraphs);
    }

    public @Override void finish(Section last, HeaderFooterSet running, Numbering numbering,
            StyleSheet styles, String title, String author) throws IOException {
        // The EPUB must be completely written, and both its writer and its stream closed, before
        // Kf8Writer reads the file.
        book.finish(last, running, numbering, styles, title, author);
        book.close();
        epubOut.close();
        Kf8Writer.write(epub, target);
        target.flush();
    }

    public @Override void close() throws IOException {
        // The temporary file is deleted in the try body; the resources are closed afterwards, in
        // reverse order, so epubOut closes before book.
        try (book; var out = epubOut) {
            Files.deleteIfExists(epub);
        }
    }
}
