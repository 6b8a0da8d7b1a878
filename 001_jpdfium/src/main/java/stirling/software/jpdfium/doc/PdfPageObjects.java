/*
 * Decides whether a page uses transparency. It asks PDFium at page level first, then checks each
 * top-level object and recurses into form XObjects. The search stops at the first transparent
 * object it finds.
 */
package stirling.software.jpdfium.doc;

import java.lang.foreign.MemorySegment;

import stirling.software.jpdfium.exception.JPDFiumException;
import stirling.software.jpdfium.panama.NativeRuntime;
import stirling.software.jpdfium.panama.PageEditBindings;

/** Queries over the page objects of a page. */
final class PdfPageObjects {

    private PdfPageObjects() {}

    /**
     * PDFium's FPDF_PAGEOBJ_FORM type code.
     */
    private static final int FORM_OBJECT = 5;

    /**
     * True when the page, or any of its objects including those nested in form XObjects, uses
     * transparency (constant alpha, soft mask or a non-Normal blend mode).
     */
    static boolean hasTransparencyStrict(MemorySegment rawPage) {
        try {
            // A positive page-level answer ends the check without visiting any object.
            if ((int) PageEditBindings.FPDFPage_HasTransparency.invokeExact(rawPage) != 0) {
                return true;
            }
            int count = (int) PageEditBindings.FPDFPage_CountObjects.invokeExact(rawPage);
            for (int i = 0; i < count; i++) {
                MemorySegment obj = (MemorySegment) PageEditBindings.FPDFPage_GetObject.invokeExact(rawPage, i);
                // Null object slots are skipped rather than treated as failures.
                if (!obj.equals(MemorySegment.NULL) && transparent(obj)) {
                    return true;
                }
            }
            return false;
        } catch (JPDFiumException e) {
            throw e;
        } catch (Throwable t) {
            NativeRuntime.rethrowFatal(t);
            throw new JPDFiumException("Transparency check failed", t);
        }
    }

    private static boolean transparent(MemorySegment obj) throws Throwable {
        if ((int) PageEditBindings.FPDFPageObj_HasTransparency.invokeExact(obj) != 0) {
            return true;
        }
        // Only form objects have children, so any other object that is not transparent ends this
        // branch.
        if ((int) PageEditBindings.FPDFPageObj_GetType.invokeExact(obj) != FORM_OBJECT) {
            return false;
        }
        int count = (int) PageEditBindings.FPDFFormObj_CountObjects.invokeExact(obj);
        for (int i = 0; i < count; i++) {
            // The (long) index matches the binding's type for invokeExact. Recursion goes as deep
            // as the document's forms are nested.
            MemorySegment child = (MemorySegment) PageEditBindings.FPDFFormObj_GetObject.invokeExact(obj, (long) i);
            if (!child.equals(MemorySegment.NULL) && transparent(child)) {
                return true;
            }
        }
        return false;
    }
}
