/*
 * Maps rectangles and points given in a canvas coordinate space onto one PDF page and records URI
 * links, form widgets, document links and named destinations there. pdfRect transforms all four
 * corners through ctm, takes their bounding box and flips y against the page height, so rotated or
 * skewed areas become the axis-aligned box around them. link adds its annotation straight to the
 * page, while field, linkTo, linkToPage and destination pass their results on to the PdfOutput.
 * Every method does nothing when page is null, and the area-based ones also when width or height
 * is not positive.
 */
package stirling.software.officeconvert.topdf.pdf;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;

import stirling.software.officeconvert.model.FormField;

final class CanvasLinks {
    private final PdfOutput output;
    private final PDPage page;
    private final int index;
    private final float height;
    private final AffineTransform ctm;

    CanvasLinks(PdfOutput output, PDPage page, int index, float height, AffineTransform ctm) {
        this.output = output;
        this.page = page;
        this.index = index;
        this.height = height;
        this.ctm = ctm;
    }

    /**
     * True when a link annotation was added; false when the URL is not safe,
     * the area is empty or there is no page.
     */
    boolean link(float x, float y, float w, float h, String url) throws IOException {
        String safe = SafeLinks.safeUrl(url);
        // A null from SafeLinks.safeUrl means the URL was refused; the negated comparisons also
        // reject NaN sizes.
        if (safe == null || !(w > 0) || !(h > 0) || page == null) {
            return false;
        }
        PDAnnotationLink link = new PDAnnotationLink();
        link.setRectangle(pdfRect(x, y, w, h));
        link.setBorderStyle(PdfOutput.noBorder());
        link.setPrinted(true);
        PDActionURI uri = new PDActionURI();
        uri.setURI(safe);
        link.setAction(uri);
        addAnnotation(page, link);
        return true;
    }

    void field(float x, float y, float w, float h, FormField field,
               float size, Color color, PDFormXObject look) {
        if (!(w > 0) || !(h > 0) || page == null) {
            return;
        }
        output.field(new AcroForms.Widget(
                page, pdfRect(x, y, w, h), field, Math.max(0f, size),
                color == null ? Color.BLACK : color, look));
    }

    void linkTo(float x, float y, float w, float h, String documentUrl) {
        if (!(w > 0) || !(h > 0) || page == null) {
            return;
        }
        output.link(page, pdfRect(x, y, w, h), documentUrl);
    }

    void linkToPage(
            float x, float y, float w, float h, int targetPage, float top) {
        if (!(w > 0) || !(h > 0) || page == null) {
            return;
        }
        // The target's horizontal position is fixed at 0, with only the top coordinate passed
        // through.
        output.link(page, pdfRect(x, y, w, h), targetPage, 0f, top);
    }

    void destination(String name, float x, float y) {
        if (page == null) {
            return;
        }
        // The point is transformed by ctm and passed with this page's index, without the height
        // flip used for rectangles.
        Point2D document = ctm.transform(new Point2D.Float(x, y), null);
        output.destination(name, index, (float) document.getX(), (float) document.getY());
    }

    /**
     * Existing annotations are copied into a new list and kept ahead of the added one.
     */
    static void addAnnotation(PDPage page, PDAnnotation annotation) throws IOException {
        List<PDAnnotation> annotations = new ArrayList<>(page.getAnnotations());
        annotations.add(annotation);
        page.setAnnotations(annotations);
    }

    private PDRectangle pdfRect(float x, float y, float w, float h) {
        // Corners are stored as x, y pairs so one call transforms all four points in place.
        double[] corners = {x, y, x + w, y, x, y + h, x + w, y + h};
        ctm.transform(corners, 0, corners, 0, 4);
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (int i = 0; i < corners.length; i += 2) {
            minX = Math.min(minX, corners[i]);
            maxX = Math.max(maxX, corners[i]);
            minY = Math.min(minY, corners[i + 1]);
            maxY = Math.max(maxY, corners[i + 1]);
        }
        // PDF y grows upward, so the lower edge is height minus maxY: with an identity ctm, height
        // 800 and area (10, 20, 100, 30), the result is (10, 750, 100, 30).
        return new PDRectangle(
                (float) minX, (float) (height - maxY),
                (float) (maxX - minX), (float) (maxY - minY));
    }
}
