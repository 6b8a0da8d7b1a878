/*
 * Draws an embedded chart part in a box. The part and its optional theme are parsed once per
 * part/style pair and kept in the job's memo, then painted into drawing operations. These are
 * replayed onto the canvas directly, or through a form shared by repeated uses of the same size.
 * Returns false when the part is absent, cannot be read as a chart, or painting failed.
 */
package stirling.software.officeconvert.topdf.docx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;

import stirling.software.officeconvert.topdf.OfficeToPdf;
import stirling.software.officeconvert.topdf.RenderJob;
import stirling.software.officeconvert.topdf.io.OfficeZip;
import stirling.software.officeconvert.topdf.io.XmlElements;
import stirling.software.officeconvert.topdf.pdf.PdfCanvas;

public final class Charts {
    /** Marker URIs for non-standard chart semantics. */
    public static final String REVERSED_ORDER = "urn:stirling:chart:reversed-order";
    public static final String TIGHT_SCALE = "urn:stirling:chart:tight-scale";

    private Charts() {}

    public static boolean draw(
            RenderJob job,
            String part,
            String style,
            PdfCanvas pdf,
            float x,
            float y,
            float width,
            float height)
            throws IOException {
        var zip = job.zip();
        if (part == null || !zip.exists(part)) return false;
        var key = new Key(part, style);
        // Failed reads are memoized as a Read with a null chart, so later calls for that part
        // return false without parsing again.
        var parsed =
                job.memo(key) instanceof Read read
                        ? read
                        : read(job, zip, part, style);
        job.memo(key, parsed);
        if (parsed.chart() == null) return false;
        var size = new Size(key, width, height);
        var cached = job.memo(size);
        if (cached == null) {
            // First use of a size is drawn directly; repeated uses share a cached form.
            if (job.memo(new Drawn(size)) == null
                    || !(width > 0)
                    || !(height > 0)) {
                job.memo(new Drawn(size), Boolean.TRUE);
                var ops = paint(job, parsed, x, y, width, height);
                if (ops == null) return false;
                new Painter(job).draw(pdf, ops);
                return true;
            }
            var ops = paint(job, parsed, 0, 0, width, height);
            if (ops == null) return false;
            try (var form = pdf.output().newForm(width, height, Math.max(width, height))) {
                new Painter(job).draw(form, ops);
                cached = form.form();
            }
            job.memo(size, cached);
        }
        // The form is placed grown by max(width, height) on every side, matching the third
        // argument given to newForm.
        var context =
                Math.max(
                        width,
                        height);
        pdf.form(
                (PDFormXObject) cached,
                x - context,
                y - context,
                width + 2 * context,
                height + 2 * context);
        return true;
    }

    /**
     * Any runtime failure or deep recursion gives null, so the caller draws nothing instead of
     * aborting the render.
     */
    private static List<Op> paint(RenderJob job, Read parsed, float x, float y, float width, float height) {
        var ops = new ArrayList<Op>();
        try {
            ChartPainter.paint(parsed.chart(), x, y, width, height, ops, new Fonts(job, parsed.theme(), null), parsed.theme());
            return ops;
        } catch (RuntimeException | StackOverflowError e) {
            return null;
        }
    }

    /**
     * Memo keys compare by value: Key names a parsed chart, Size names one drawing size of it, and
     * Drawn records that this size was drawn directly once.
     */
    private record Key(String part, String style) {}

    private record Size(Key base, float width, float height) {}

    private record Drawn(Size base) {}

    private record Read(Chart chart, Theme theme) {}

    /**
     * Both parts are read under a 500_000 limit. Without a style part the default theme applies,
     * and slides use the slide reader.
     */
    private static Read read(RenderJob job, OfficeZip zip, String part, String style) throws IOException {
        XEl tree;
        try (var stream = XmlElements.limit(zip.open(part), OfficeZip.canonical(part), 500_000L)) {
            tree = XTree.parse(stream);
        }
        var theme = Theme.DEFAULT;
        if (style != null && zip.exists(style)) {
            try (var themeStream = XmlElements.limit(zip.open(style), OfficeZip.canonical(style), 500_000L)) {
                theme = new Theme(XTree.parse(themeStream));
            }
        }
        try {
            var chart = job.format() == OfficeToPdf.Format.PPTX ? ChartReader.readSlide(tree, theme) : ChartReader.read(tree, theme);
            return new Read(chart, theme);
        } catch (RuntimeException | StackOverflowError e) {
            return new Read(null, theme);
        }
    }
}
