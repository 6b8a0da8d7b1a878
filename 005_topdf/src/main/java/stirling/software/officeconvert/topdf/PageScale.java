/*
 * Rewrites a saved PDF so that every page and what it references shrinks by one factor. Each page
 * gains a prepended save plus scale and an appended restore. Its media and crop boxes and its
 * annotation rectangles are scaled too. Font sizes in widget and AcroForm default appearances are
 * rescaled once per dictionary through a shared identity set. XYZ destinations in links, GoTo
 * actions and the outline tree are also scaled, and the document is saved to the stream.
 */
package stirling.software.officeconvert.topdf;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.util.Matrix;

/**
 * Shrinks a finished PDF onto a smaller page. Each page's content is wrapped in a scaling {@code
 * cm} with the {@code q}/{@code Q} states split around it, so prepended and appended operators stay
 * balanced; page boxes, annotation rectangles, form-field appearance font sizes and explicit
 * link and outline destinations scale with it.
 */
final class PageScale {

    /** Font sizes in an appearance string: a number directly before the {@code Tf} operator. */
    private static final Pattern FONT_SIZE =
            Pattern.compile("(?<![\\w.])(\\d+(?:\\.\\d+)?|\\.\\d+)\\s+Tf\\b");

    private PageScale() {}

    /** Writes {@code source} shrunk by {@code scale} to {@code out}. */
    static void shrink(Path source, float scale, OutputStream out) throws IOException {
        // The stream cache keeps loaded data in temporary files instead of memory.
        try (var document =
                Loader.loadPDF(source.toFile(), IOUtils.createTempFileOnlyStreamCache())) {
            // A field's widgets can span pages: each appearance is scaled once
            var rescaled = Collections.newSetFromMap(new IdentityHashMap<COSDictionary, Boolean>());
            for (var page : document.getPages()) {
                OfficeToPdf.stopIfInterrupted();
                // Prepend a save and the scaling transform, then restore the state after the
                // original content
                try (var stream =
                        new PDPageContentStream(
                                document, page, PDPageContentStream.AppendMode.PREPEND, false)) {
                    // Opening the prepend stream before the append stream wraps the original
                    // content between q plus cm and Q; the false flag leaves the new streams
                    // uncompressed.
                    stream.saveGraphicsState();
                    stream.transform(Matrix.getScaleInstance(scale, scale));
                }
                try (var stream =
                        new PDPageContentStream(
                                document, page, PDPageContentStream.AppendMode.APPEND, false)) {
                    stream.restoreGraphicsState();
                }
                // Scaling is about the origin, so the lower-left corner moves too; a 595 by 842
                // box at 0.5 becomes 297.5 by 421. The crop box is set to the same box.
                var scaledBox = scaled(page.getMediaBox(), scale);
                page.setMediaBox(scaledBox);
                page.setCropBox(scaledBox);
                for (var annotation : page.getAnnotations()) {
                    annotation.setRectangle(scaled(annotation.getRectangle(), scale));
                    // A widget's appearance may sit on its field or an ancestor dictionary, so the
                    // walk climbs the parent chain, up to 32 levels
                    if (annotation instanceof PDAnnotationWidget) {
                        // Starts at the widget's own dictionary, which can also be its field;
                        // every ancestor's DA is rescaled, up to 32 levels.
                        var field = annotation.getCOSObject();
                        for (var depth = 0;
                                field != null && depth < 32;
                                field = field.getCOSDictionary(COSName.PARENT), depth++) {
                            appearanceFont(field, scale, rescaled);
                        }
                    }
                    // Both a link's own destination and a GoTo action's destination are scaled;
                    // named destinations are not explicit XYZ targets and stay unchanged.
                    if (annotation instanceof PDAnnotationLink link) {
                        target(link.getDestination(), scale);
                        if (link.getAction() instanceof PDActionGoTo go) {
                            target(go.getDestination(), scale);
                        }
                    }
                }
            }
            var form = document.getDocumentCatalog().getCOSObject().getCOSDictionary(COSName.ACRO_FORM);
            // The form-level default appearance goes through the same set, so it is scaled once
            // even if a widget walk reached it.
            if (form != null) appearanceFont(form, scale, rescaled);
            var outline = document.getDocumentCatalog().getDocumentOutline();
            if (outline != null) outlines(outline, scale, 0);
            document.save(out);
        }
    }

    /** Scales the font size in a form field's default appearance, shared ancestors once. */
    private static void appearanceFont(
            COSDictionary field, float scale, Set<COSDictionary> rescaled) {
        // A dictionary already in the set, or one without a string DA, is left alone.
        if (!rescaled.add(field)
                || !(field.getDictionaryObject(COSName.DA) instanceof COSString da)) {
            return;
        }
        var matcher = FONT_SIZE.matcher(da.getString());
        var result = new StringBuilder();
        while (matcher.find()) {
            // "/Helv 12 Tf" at scale 0.75 becomes "/Helv 9 Tf". Only the number inside the matched
            // text is replaced, and quoteReplacement keeps the backslashes and dollar signs of the
            // text literal.
            var size = Float.parseFloat(matcher.group(1)) * scale;
            matcher.appendReplacement(
                    result,
                    Matcher.quoteReplacement(
                            matcher.group()
                                    .replace(matcher.group(1), trimmed(size))));
        }
        matcher.appendTail(result);
        field.setString(COSName.DA, result.toString());
    }

    private static String trimmed(float value) {
        // Rounds to two decimals and drops a trailing ".0": 9.0 gives "9", and 7.3333 gives
        // "7.33".
        String text = String.valueOf(Math.round(value * 100f) / 100f);
        return text.endsWith(".0") ? text.substring(0, text.length() - 2) : text;
    }

    /** Scales every explicit-coordinate destination of the outline, recursively and bounded. */
    private static void outlines(PDOutlineNode node, float scale, int depth) throws IOException {
        // Depth 64 or less is walked, so a cycle in the outline tree stops rather than overflowing
        // the stack.
        if (depth > 64) return; // bounds the recursion on deep or cyclic outlines
        for (var child : node.children()) {
            target(child.getDestination(), scale);
            outlines(child, scale, depth + 1);
        }
    }

    /** Scales an explicit destination's coordinates; other destination forms need no correction. */
    private static void target(PDDestination destination, float scale) {
        if (destination instanceof PDPageXYZDestination targeted) {
            // -1 is the value PDFBox returns for an unset coordinate, so an unset coordinate stays
            // unset; set ones are rounded to whole units.
            if (targeted.getLeft() != -1) targeted.setLeft(Math.round(targeted.getLeft() * scale));
            if (targeted.getTop() != -1) targeted.setTop(Math.round(targeted.getTop() * scale));
        }
    }

    private static PDRectangle scaled(PDRectangle box, float scale) {
        return new PDRectangle(
                box.getLowerLeftX() * scale,
                box.getLowerLeftY() * scale,
                box.getWidth() * scale,
                box.getHeight() * scale);
    }
}
