/*
 * Binds the PDFium calls used to walk a page's objects, including those nested in form objects,
 * and to read their kind, render mode, colours, transparency and fonts, to recolour them, and to
 * read page boxes or set the trim box. Each handle is resolved once when the class initialises. A
 * symbol the loaded library lacks yields a handle that throws when called, so the class still
 * loads.
 */
package stirling.software.jpdfium.panama;

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_FLOAT;
import static java.lang.foreign.ValueLayout.JAVA_INT;
import static java.lang.foreign.ValueLayout.JAVA_LONG;

import java.lang.foreign.FunctionDescriptor;
import java.lang.invoke.MethodHandle;

/** PDFium page-object editing functions ({@code fpdf_edit.h}, {@code fpdf_transformpage.h}). */
public final class PageEditBindings {

    private PageEditBindings() {}

    public static final MethodHandle FPDFPage_CountObjects =
            NativeRuntime.required("FPDFPage_CountObjects", FunctionDescriptor.of(JAVA_INT, ADDRESS));
    public static final MethodHandle FPDFPage_GetObject =
            NativeRuntime.required("FPDFPage_GetObject", FunctionDescriptor.of(ADDRESS, ADDRESS, JAVA_INT));
    public static final MethodHandle FPDFPageObj_GetType =
            NativeRuntime.required("FPDFPageObj_GetType", FunctionDescriptor.of(JAVA_INT, ADDRESS));
    public static final MethodHandle FPDFTextObj_GetTextRenderMode =
            NativeRuntime.required("FPDFTextObj_GetTextRenderMode", FunctionDescriptor.of(JAVA_INT, ADDRESS));
    /**
     * FPDF_BOOL results map to JAVA_INT. The two trailing addresses are out-pointers that receive
     * the fill mode and the stroke flag.
     */
    public static final MethodHandle FPDFPath_GetDrawMode = NativeRuntime.required(
            "FPDFPath_GetDrawMode", FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS, ADDRESS));
    /**
     * The four out-pointers receive the R, G, B and A components as unsigned ints, and the int
     * result is nonzero on success.
     */
    public static final MethodHandle FPDFPageObj_GetFillColor = NativeRuntime.required(
            "FPDFPageObj_GetFillColor", FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS, ADDRESS, ADDRESS, ADDRESS));
    public static final MethodHandle FPDFPageObj_GetStrokeColor = NativeRuntime.required(
            "FPDFPageObj_GetStrokeColor",
            FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS, ADDRESS, ADDRESS, ADDRESS));
    /**
     * Components are passed by value in the same R, G, B, A order the getters write them.
     */
    public static final MethodHandle FPDFPageObj_SetFillColor = NativeRuntime.required(
            "FPDFPageObj_SetFillColor", FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, JAVA_INT, JAVA_INT, JAVA_INT));
    public static final MethodHandle FPDFPageObj_SetStrokeColor = NativeRuntime.required(
            "FPDFPageObj_SetStrokeColor",
            FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, JAVA_INT, JAVA_INT, JAVA_INT));
    /**
     * Colour changes made through the setters reach the saved page only after this call
     * regenerates the page content stream.
     */
    public static final MethodHandle FPDFPage_GenerateContent =
            NativeRuntime.required("FPDFPage_GenerateContent", FunctionDescriptor.of(JAVA_INT, ADDRESS));

    public static final MethodHandle FPDFPageObj_HasTransparency =
            NativeRuntime.required("FPDFPageObj_HasTransparency", FunctionDescriptor.of(JAVA_INT, ADDRESS));
    public static final MethodHandle FPDFPage_HasTransparency =
            NativeRuntime.required("FPDFPage_HasTransparency", FunctionDescriptor.of(JAVA_INT, ADDRESS));
    /**
     * The count comes back as an int, but the index of FPDFFormObj_GetObject below is an unsigned
     * long. Callers using invokeExact must therefore pass a long.
     */
    public static final MethodHandle FPDFFormObj_CountObjects =
            NativeRuntime.required("FPDFFormObj_CountObjects", FunctionDescriptor.of(JAVA_INT, ADDRESS));
    public static final MethodHandle FPDFFormObj_GetObject = NativeRuntime.required(
            "FPDFFormObj_GetObject", FunctionDescriptor.of(ADDRESS, ADDRESS, JAVA_LONG));
    /**
     * Returns the font handle of a text object, which FPDFFont_GetIsEmbedded and
     * FPDFFont_GetBaseFontName then take as their first argument.
     */
    public static final MethodHandle FPDFTextObj_GetFont =
            NativeRuntime.required("FPDFTextObj_GetFont", FunctionDescriptor.of(ADDRESS, ADDRESS));
    public static final MethodHandle FPDFFont_GetIsEmbedded =
            NativeRuntime.required("FPDFFont_GetIsEmbedded", FunctionDescriptor.of(JAVA_INT, ADDRESS));
    /**
     * Takes a caller buffer and its length in bytes and returns a byte count, all as JAVA_LONG to
     * match the C size_t.
     */
    public static final MethodHandle FPDFFont_GetBaseFontName = NativeRuntime.required(
            "FPDFFont_GetBaseFontName", FunctionDescriptor.of(JAVA_LONG, ADDRESS, ADDRESS, JAVA_LONG));

    /**
     * Shared by the four box getters: four float out-pointers receive left, bottom, right and top,
     * and a boolean-as-int result is zero when the page has no such box.
     */
    private static final FunctionDescriptor GET_BOX =
            FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS, ADDRESS, ADDRESS, ADDRESS);
    /**
     * Setter form of the same box: the four coordinates are passed by value and there is no
     * result.
     */
    private static final FunctionDescriptor SET_BOX =
            FunctionDescriptor.ofVoid(ADDRESS, JAVA_FLOAT, JAVA_FLOAT, JAVA_FLOAT, JAVA_FLOAT);

    public static final MethodHandle FPDFPage_GetMediaBox = NativeRuntime.required("FPDFPage_GetMediaBox", GET_BOX);
    public static final MethodHandle FPDFPage_GetCropBox = NativeRuntime.required("FPDFPage_GetCropBox", GET_BOX);
    public static final MethodHandle FPDFPage_GetTrimBox = NativeRuntime.required("FPDFPage_GetTrimBox", GET_BOX);
    public static final MethodHandle FPDFPage_GetArtBox = NativeRuntime.required("FPDFPage_GetArtBox", GET_BOX);
    public static final MethodHandle FPDFPage_SetTrimBox = NativeRuntime.required("FPDFPage_SetTrimBox", SET_BOX);
}
