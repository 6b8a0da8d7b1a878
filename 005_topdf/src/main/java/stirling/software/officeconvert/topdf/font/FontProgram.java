package stirling.software.officeconvert.topdf.font;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;

import org.apache.fontbox.ttf.OTFParser;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeCollection;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.io.RandomAccessReadBufferedFile;

/** The program of a font face: the entry it is read from, opened on demand as a PDFBox font. */
public final class FontProgram {
    private final FontEntry entry;

    public FontProgram(FontEntry entry) {
        this.entry = entry;
    }

    public FontEntry entry() {
        return entry;
    }

    /** An opened face; font() is usable until close(). */
    public record Opened(TrueTypeFont font, Closeable owner) implements Closeable {
        @Override
        public void close() throws IOException {
            owner.close();
        }
    }

    /**
     * Opens the face of an entry: a face at offset 0 is parsed directly (OpenType CFF faces with
     * the OpenType parser), a face inside a collection through the collection by its index.
     */
    public static Opened open(FontEntry entry) throws IOException {
        if (entry.offset() == 0) {
            var read = entry.file() == null
                    ? new RandomAccessReadBuffer(entry.data())
                    : new RandomAccessReadBufferedFile(entry.file());
            try {
                TrueTypeFont font = entry.postScript()
                        ? new OTFParser().parse(read)
                        : new TTFParser().parse(read);
                return new Opened(font, font);
            } catch (IOException | RuntimeException e) {
                read.close();
                throw e instanceof IOException io ? io
                        : new IOException(entry.describe() + " cannot be read: " + e, e);
            }
        }
        TrueTypeCollection collection = entry.file() == null
                ? new TrueTypeCollection(new ByteArrayInputStream(entry.data()))
                : new TrueTypeCollection(entry.file().toFile());
        try {
            TrueTypeFont[] found = new TrueTypeFont[1];
            int[] at = {0};
            collection.processAllFonts(font -> {
                if (at[0]++ == entry.index()) {
                    found[0] = font;
                }
            });
            if (found[0] == null) {
                throw new IOException(entry.describe() + " is not in its collection");
            }
            return new Opened(found[0], collection);
        } catch (IOException | RuntimeException e) {
            collection.close();
            throw e instanceof IOException io ? io
                    : new IOException(entry.describe() + " cannot be read: " + e, e);
        }
    }
}
