/*
 * Declares the calls a document writer receives: begin with the style sheet and header/footer
 * content, block for each body block, footnote with a numeric id and its paragraphs, and finish
 * with the trailing section, numbering, styles, title and author. The two media methods return a
 * Picture.MediaRef, one from encoded image bytes with format and size and one from a context
 * object alone. showsPictures defaults to true, so an implementation that ignores pictures has to
 * override it.
 */
package stirling.software.officeconvert.build;

import java.io.IOException;
import java.util.List;

import stirling.software.officeconvert.model.Block;
import stirling.software.officeconvert.model.Numbering;
import stirling.software.officeconvert.model.Paragraph;
import stirling.software.officeconvert.model.Picture;
import stirling.software.officeconvert.model.Section;
import stirling.software.officeconvert.model.StyleSheet;

public interface DocSink {

    Picture.MediaRef media(byte[] data, String format, int width, int height,
            Object ctx) throws IOException;

    Picture.MediaRef media(Object ctx);

    default boolean showsPictures() { return true; }

    void begin(StyleSheet styles, HeaderFooterSet headers);

    void block(Block block) throws IOException;

    void footnote(int id, List<Paragraph> paragraphs);

    void finish(Section trailing, HeaderFooterSet headers, Numbering numbering,
            StyleSheet styles, String title, String author) throws IOException;

    /**
     * Odd-page, even-page and first-page header and footer paragraphs, plus a flag for whether the
     * title page is set apart.
     */
    record HeaderFooterSet(List<Paragraph> header, List<Paragraph> footer,
            List<Paragraph> evenHeader, List<Paragraph> evenFooter,
            boolean titlePage,
            List<Paragraph> firstHeader, List<Paragraph> firstFooter) {
        /**
         * Shorter form for content without separate first-page parts: firstHeader and firstFooter
         * become empty immutable lists.
         */
        public HeaderFooterSet(List<Paragraph> header, List<Paragraph> footer,
                List<Paragraph> evenHeader, List<Paragraph> evenFooter,
                boolean titlePage) {
            this(header, footer, evenHeader, evenFooter, titlePage, List.of(),
                    List.of());
        }
    }
}
