/*
 * Holds method handles for counting, fetching, typing, removing and closing page annotations. Each
 * one is resolved once, at class initialisation, through NativeRuntime.required.
 */
package stirling.software.jpdfium.panama;

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_INT;

import java.lang.foreign.FunctionDescriptor;
import java.lang.invoke.MethodHandle;

/** PDFium annotation functions ({@code fpdf_annot.h}). */
public final class AnnotationBindings {

    private AnnotationBindings() {}

    public static final MethodHandle FPDFPage_GetAnnotCount =
            NativeRuntime.required("FPDFPage_GetAnnotCount", FunctionDescriptor.of(JAVA_INT, ADDRESS));
    /**
     * Takes the page and an annotation index, and returns an FPDF_ANNOTATION that the caller
     * releases with FPDFPage_CloseAnnot.
     */
    public static final MethodHandle FPDFPage_GetAnnot =
            NativeRuntime.required("FPDFPage_GetAnnot", FunctionDescriptor.of(ADDRESS, ADDRESS, JAVA_INT));
    /**
     * The int subtype can be mapped with AnnotationType.fromCode, which returns null for unknown
     * codes.
     */
    public static final MethodHandle FPDFAnnot_GetSubtype =
            NativeRuntime.required("FPDFAnnot_GetSubtype", FunctionDescriptor.of(JAVA_INT, ADDRESS));
    /**
     * Takes the page and an annotation index, and returns nonzero on success.
     */
    public static final MethodHandle FPDFPage_RemoveAnnot =
            NativeRuntime.required("FPDFPage_RemoveAnnot", FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT));
    public static final MethodHandle FPDFPage_CloseAnnot =
            NativeRuntime.required("FPDFPage_CloseAnnot", FunctionDescriptor.ofVoid(ADDRESS));
}
