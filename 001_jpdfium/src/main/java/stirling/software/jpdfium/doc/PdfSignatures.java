/*
 * Reads the signature count and each signature's byte range through PDFium. count works on a raw
 * FPDF_DOCUMENT, while details takes the jpdfium handle and converts it itself. details uses two
 * calls: one with a null buffer to get the length, then one to fill an allocated buffer.
 */
package stirling.software.jpdfium.doc;

import static java.lang.foreign.ValueLayout.JAVA_INT;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

import stirling.software.jpdfium.exception.JPDFiumException;
import stirling.software.jpdfium.panama.DocBindings;
import stirling.software.jpdfium.panama.JpdfiumH;
import stirling.software.jpdfium.panama.NativeRuntime;

/** Digital signatures of a document, read through PDFium's signature API. */
final class PdfSignatures {

    private PdfSignatures() {}

    /** One signature. */
    record Details(int[] byteRange) {}

    /** Number of signatures of the {@code FPDF_DOCUMENT} {@code rawDoc}. */
    static int count(MemorySegment rawDoc) {
        try {
            // A negative result is reported as 0 signatures.
            return Math.max(0, (int) DocBindings.FPDF_GetSignatureCount.invokeExact(rawDoc));
        } catch (JPDFiumException e) {
            throw e;
        } catch (Throwable t) {
            NativeRuntime.rethrowFatal(t);
            throw new JPDFiumException("FPDF_GetSignatureCount failed", t);
        }
    }

    /** Signature {@code index} of the jpdfium document {@code nativeDoc}; byte range {@code null} when absent. */
    static Details details(long nativeDoc, int index) {
        // Converted from the jpdfium handle on each call, so nativeDoc must still be open.
        MemorySegment rawDoc = MemorySegment.ofAddress(JpdfiumH.jpdfium_doc_raw_handle(nativeDoc));
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment sig = (MemorySegment) DocBindings.FPDF_GetSignatureObject.invokeExact(rawDoc, index);
            if (sig.equals(MemorySegment.NULL)) {
                // A missing signature object yields a null byteRange, not an exception.
                return new Details(null);
            }
            long n = (long) DocBindings.FPDFSignatureObj_GetByteRange.invokeExact(sig, MemorySegment.NULL, 0L);
            // An element count of 0 or less also means there is no byte range.
            if (n <= 0) {
                return new Details(null);
            }
            MemorySegment buffer = arena.allocate(JAVA_INT, n);
            n = (long) DocBindings.FPDFSignatureObj_GetByteRange.invokeExact(sig, buffer, n);
            // n counts ints, so the slice is n * 4 bytes; a four-entry range copies 16 bytes.
            return new Details(buffer.asSlice(0, n * Integer.BYTES).toArray(JAVA_INT));
        } catch (JPDFiumException e) {
            throw e;
        } catch (Throwable t) {
            NativeRuntime.rethrowFatal(t);
            throw new JPDFiumException("Failed to read signature " + index, t);
        }
    }
}
