package stirling.software.jpdfium.doc;

import java.lang.foreign.MemorySegment;
import java.util.EnumSet;
import java.util.Set;

import stirling.software.jpdfium.exception.JPDFiumException;
import stirling.software.jpdfium.panama.AnnotationBindings;
import stirling.software.jpdfium.panama.NativeRuntime;
import stirling.software.jpdfium.panama.PageEditBindings;

/**
 * Page-level selective annotation flattening.
 *
 * <p>Each annotation on the page is inspected and its subtype checked against the caller's
 * {@link AnnotationType} set; only matching annotations are processed.
 *
 * <h3>Algorithm</h3>
 * <ol>
 *   <li>Enumerate annotations ({@code FPDFPage_GetAnnotCount} / {@code FPDFPage_GetAnnot}).</li>
 *   <li>For each annotation: read its subtype ({@code FPDFAnnot_GetSubtype}).</li>
 *   <li>If the subtype is in {@code types}, remove the annotation with
 *       {@code FPDFPage_RemoveAnnot}.</li>
 *   <li>Call {@code FPDFPage_GenerateContent} once after all edits to commit the content stream.</li>
 * </ol>
 *
 * <p>Failures while reading or removing individual annotations are ignored; such annotations are
 * left on the page.
 *
 * @see PageEditBindings#FPDFPage_GenerateContent
 */
public final class PdfSelectiveFlatten {

    private PdfSelectiveFlatten() {}

    /**
     * Flattens the annotations on {@code rawPage} whose subtype is in {@code types}.
     *
     * <p>Annotations whose subtype is <em>not</em> in {@code types} are left interactive.
     * Annotations with an unknown or unrecognised subtype are treated as not matching any known
     * type and left intact.
     *
     * <p>If any annotation was removed, the content stream is regenerated via
     * {@code FPDFPage_GenerateContent}.
     * The page handle (and owning {@code PdfPage}) must still be open when this is called.
     *
     * @param rawPage the underlying {@code FPDF_PAGE} segment (obtain via
     *                {@code PdfPage.rawHandle()})
     * @param types   annotation types to flatten (must not be {@code null}); pass
     *                {@code EnumSet.allOf(AnnotationType.class)} to flatten all annotations
     * @return the number of annotations that were flattened
     */
    public static int flatten(MemorySegment rawPage, Set<AnnotationType> types) {
        int flattened = 0;

        int count;
        try {
            count = (int) AnnotationBindings.FPDFPage_GetAnnotCount.invokeExact(rawPage);
        } catch (Throwable t) {
            return 0;
        }

        // Iterate in reverse so RemoveAnnot indices stay valid as we remove.
        for (int i = count - 1; i >= 0; i--) {
            MemorySegment annot;
            try {
                annot = (MemorySegment) AnnotationBindings.FPDFPage_GetAnnot.invokeExact(rawPage, i);
            } catch (Throwable t) {
                continue;
            }
            if (annot.equals(MemorySegment.NULL)) continue;

            try {
                int subtype;
                try {
                    subtype = (int) AnnotationBindings.FPDFAnnot_GetSubtype.invokeExact(annot);
                } catch (Throwable t) {
                    // Can't read subtype — leave interactive.
                    continue;
                }

                AnnotationType annType = AnnotationType.fromCode(subtype);
                if (annType == null || !types.contains(annType)) {
                    // Not in the requested set — leave interactive.
                    continue;
                }

                // Remove the matching annotation from the page.
                try {
                    int ok = (int) AnnotationBindings.FPDFPage_RemoveAnnot.invokeExact(rawPage, i);
                    if (ok != 0) {
                        flattened++;
                    }
                } catch (Throwable t) {
                    // Non-fatal; continue to next annotation.
                }
            } finally {
                try {
                    AnnotationBindings.FPDFPage_CloseAnnot.invokeExact(annot);
                } catch (Throwable t) {
                    NativeRuntime.rethrowFatal(t);
                }
            }
        }

        // Regenerate the content stream after the removals.
        if (flattened > 0) {
            try {
                int ok = (int) PageEditBindings.FPDFPage_GenerateContent.invokeExact(rawPage);
                if (ok == 0) {
                    throw new JPDFiumException("FPDFPage_GenerateContent failed");
                }
            } catch (Throwable t) {
                NativeRuntime.rethrowFatal(t);
            }
        }

        return flattened;
    }

    /**
     * Convenience overload: flattens all annotations on {@code rawPage} <strong>except</strong>
     * those whose subtype is in {@code keep}.
     *
     * <p>Equivalent to {@code flatten(rawPage, EnumSet.complementOf(keep))}.
     *
     * @param rawPage the underlying {@code FPDF_PAGE} segment
     * @param keep    types to leave interactive; all others are flattened
     * @return the number of annotations that were flattened
     */
    public static int flattenExcept(MemorySegment rawPage, Set<AnnotationType> keep) {
        Set<AnnotationType> toFlatten = EnumSet.allOf(AnnotationType.class);
        toFlatten.removeAll(keep);
        return flatten(rawPage, toFlatten);
    }
}
