/*
 * Reads the Title, CreationDate and ModDate entries by calling FPDF_GetMetaText twice for each
 * key, once to get the size and once to fill a buffer of that size.
 */
package stirling.software.jpdfium.doc;

import static java.lang.foreign.ValueLayout.JAVA_BYTE;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.nio.charset.StandardCharsets;

import stirling.software.jpdfium.exception.JPDFiumException;
import stirling.software.jpdfium.panama.DocBindings;
import stirling.software.jpdfium.panama.NativeRuntime;

/** Document-information text of a document, read with {@code FPDF_GetMetaText}; absent entries are empty. */
record PdfMetadata(String title, String creationDate, String modDate) {

    /** Reads the entries of the {@code FPDF_DOCUMENT} {@code rawDoc}. */
    static PdfMetadata of(MemorySegment rawDoc) {
        return new PdfMetadata(text(rawDoc, "Title"), text(rawDoc, "CreationDate"), text(rawDoc, "ModDate"));
    }

    private static String text(MemorySegment rawDoc, String tag) {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment key = arena.allocateFrom(tag);
            // The first call, with a null buffer, returns the byte length including the two-byte
            // UTF-16 terminator.
            long size = (long) DocBindings.FPDF_GetMetaText.invokeExact(rawDoc, key, MemorySegment.NULL, 0L);
            // A size of 2 or less means an empty or absent entry, so no buffer is allocated.
            if (size <= 2) {
                return "";
            }
            MemorySegment buffer = arena.allocate(size);
            // The second call fills the buffer, and its returned size is the one used for slicing.
            // For "Report" the size is 14, and 12 bytes decode to six chars.
            size = (long) DocBindings.FPDF_GetMetaText.invokeExact(rawDoc, key, buffer, size);
            // UTF-16LE with a two-byte terminator
            return new String(buffer.asSlice(0, size - 2).toArray(JAVA_BYTE), StandardCharsets.UTF_16LE);
        } catch (JPDFiumException e) {
            throw e;
        } catch (Throwable t) {
            NativeRuntime.rethrowFatal(t);
            throw new JPDFiumException("FPDF_GetMetaText failed for " + tag, t);
        }
    }
}
