package stirling.software.officeconvert.slides;

import java.io.IOException;

import stirling.software.officeconvert.build.PlacedContent;
import stirling.software.officeconvert.model.Scripts;

/** The output that converted slides are written through. */
public interface SlideSink extends PlacedContent.MediaStore, AutoCloseable {

    /** Open the document, with each page's size in points and its raster size in pixels. */
    void begin(float widthPt, float heightPt, int pxW, int pxH) throws IOException;

    /** The source's scripts. Optional: the default ignores them. */
    default void scripts(Scripts.Profile profile) {}

    void slide(Slide slide) throws IOException;

    /** Whether {@code gradient} will actually be drawn; the default says it will. */
    default boolean draws(Gradient gradient) {
        return true;
    }

    /** Finish the document with its title and author. */
    void finish(String title, String author) throws IOException;

    @Override
    void close() throws IOException;
}
