/*
 * Turns a page's link annotations into Link records measured from the crop box's left and top
 * edges. Named destinations are resolved through one NamedDestinations built per call. A link
 * keeps its URI when its action is a URI action and its page index when it reaches a page. Links
 * with neither are dropped.
 */
package stirling.software.officeconvert.extract;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;

/** What a page yields beside its glyphs. */
public final class PageData {

    private PageData() {}

    /** A link area in page space (y grows downwards): a URI, or else a target page. */
    public record Link(float x, float top, float width, float height, String uri, int targetPage) {

        public float right() {
            return x + width;
        }

        public float bottom() {
            return top + height;
        }
    }

    /** The link annotations of the 0-based page that go to a URI or to a page of the document (targets by name included). */
    public static List<Link> links(PDDocument document, int page) throws IOException {
        PDPage p = document.getPage(page);
        PDRectangle crop = p.getCropBox();
        NamedDestinations names = new NamedDestinations(document);
        List<Link> out = new ArrayList<>();
        for (PDAnnotation a : p.getAnnotations()) {
            if (!(a instanceof PDAnnotationLink link) || a.getRectangle() == null) {
                continue;
            }
            PDAction action = link.getAction();
            // A GoTo action's destination wins; any other action falls back to the annotation's
            // own Dest entry, so a URI link may also carry a target page.
            PDDestination dest = action instanceof PDActionGoTo go ? go.getDestination() : link.getDestination();
            if (dest instanceof PDNamedDestination named) {
                dest = names.find(named.getNamedDestination());
            }
            String uri = action instanceof PDActionURI u ? u.getURI() : null;
            // A destination holding a page object takes that page's index in the page tree, which
            // is -1 when the page is not there; one holding only a number uses that number as
            // given.
            int target = dest instanceof PDPageDestination pd ? pd.getPage() != null
                    ? document.getPages().indexOf(pd.getPage()) : pd.getPageNumber() : -1;
            if (uri != null || target >= 0) {
                PDRectangle r = a.getRectangle();
                // Example: a crop box whose upper right y is 792 and whose lower left is (0,0),
                // with a rectangle from (72,700) to (172,720), gives x 72, top 72, width 100 and
                // height 20.
                out.add(new Link(r.getLowerLeftX() - crop.getLowerLeftX(), crop.getUpperRightY() - r.getUpperRightY(),
                        r.getWidth(), r.getHeight(), uri, target));
            }
        }
        return out;
    }
}
