package stirling.software.jpdfium.panama;

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_INT;
import static java.lang.foreign.ValueLayout.JAVA_LONG;

import java.lang.foreign.FunctionDescriptor;
import java.lang.invoke.MethodHandle;

/**
 * PDFium document-level functions: document-information text and signatures, plus the JPDFium
 * {@code EPDF_} metadata writers, which are {@code null} when the loaded build does not export them.
 */
public final class DocBindings {

    private DocBindings() {}

    /** {@code /Trapped} states used by {@link #EPDF_GetMetaTrapped} and {@link #EPDF_SetMetaTrapped}. */
    public static final int TRAPPED_NOT_SET = 0;
    public static final int TRAPPED_TRUE = 1;
    public static final int TRAPPED_FALSE = 2;

    /** {@code unsigned long FPDF_GetMetaText(FPDF_DOCUMENT, FPDF_BYTESTRING tag, void* buffer, unsigned long buflen)} */
    public static final MethodHandle FPDF_GetMetaText = NativeRuntime.required(
            "FPDF_GetMetaText", FunctionDescriptor.of(JAVA_LONG, ADDRESS, ADDRESS, ADDRESS, JAVA_LONG));
    public static final MethodHandle FPDF_GetSignatureCount =
            NativeRuntime.required("FPDF_GetSignatureCount", FunctionDescriptor.of(JAVA_INT, ADDRESS));
    public static final MethodHandle FPDF_GetSignatureObject =
            NativeRuntime.required("FPDF_GetSignatureObject", FunctionDescriptor.of(ADDRESS, ADDRESS, JAVA_INT));
    public static final MethodHandle FPDFSignatureObj_GetByteRange = NativeRuntime.required(
            "FPDFSignatureObj_GetByteRange", FunctionDescriptor.of(JAVA_LONG, ADDRESS, ADDRESS, JAVA_LONG));

    /** {@code FPDF_BOOL EPDF_SetMetaText(FPDF_DOCUMENT, FPDF_BYTESTRING tag, FPDF_WIDESTRING value)} */
    public static final MethodHandle EPDF_SetMetaText = NativeRuntime.optional(
            "EPDF_SetMetaText", FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS, ADDRESS));
    /** {@code int EPDF_GetMetaTrapped(FPDF_DOCUMENT)} */
    public static final MethodHandle EPDF_GetMetaTrapped =
            NativeRuntime.optional("EPDF_GetMetaTrapped", FunctionDescriptor.of(JAVA_INT, ADDRESS));
    /** {@code FPDF_BOOL EPDF_SetMetaTrapped(FPDF_DOCUMENT, int trapped)} */
    public static final MethodHandle EPDF_SetMetaTrapped =
            NativeRuntime.optional("EPDF_SetMetaTrapped", FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT));
}
