/*
 * Wraps a jpdfium native document handle for opening, counting and opening pages, saving, and
 * editing document-information entries. The static open methods load the native runtime and call a
 * jpdfium open function that writes the new handle to an out-parameter. A nonzero return code or a
 * zero handle becomes a JPDFiumException. Methods that use the handle check ensureOpen first,
 * either directly or through rawHandleForRead. Native scratch memory lives in a confined Arena for
 * each call, so nothing allocated for a call outlives it. The caller must close the document and
 * every page it gets from page().
 */
package stirling.software.jpdfium;

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_BYTE;
import static java.lang.foreign.ValueLayout.JAVA_CHAR_UNALIGNED;
import static java.lang.foreign.ValueLayout.JAVA_INT;
import static java.lang.foreign.ValueLayout.JAVA_LONG;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.nio.ByteOrder;
import java.nio.file.Path;

import stirling.software.jpdfium.exception.JPDFiumException;
import stirling.software.jpdfium.panama.DocBindings;
import stirling.software.jpdfium.panama.JpdfiumH;
import stirling.software.jpdfium.panama.NativeRuntime;

/** A PDF document opened by the jpdfium native library; close it to release the native document. */
public final class PdfDocument implements AutoCloseable {

    /**
     * jpdfium document handle. It is nonzero for every instance because opened() rejects 0, and it
     * is passed to every jpdfium_doc_* call and to jpdfium_page_open.
     */
    private final long handle;
    /**
     * Set once by close(). After that, ensureOpen throws IllegalStateException instead of passing
     * a released handle to native code.
     */
    private boolean closed;

    private PdfDocument(long handle) {
        this.handle = handle;
    }

    /** Opens a document from PDF bytes (the bytes are copied). */
    public static PdfDocument open(byte[] pdf) {
        // Null and zero-length input are rejected before the native library is even loaded.
        if (pdf == null || pdf.length == 0) {
            throw new JPDFiumException("Cannot open empty PDF bytes");
        }
        NativeRuntime.ensureLoaded();
        // The native copy of pdf lives in this confined arena and is freed when the try block
        // ends, right after the open call returns.
        try (Arena arena = Arena.ofConfined()) {
            // Out-parameter for the new handle: the native open writes it and opened() reads it.
            MemorySegment out = arena.allocate(JAVA_LONG);
            int rc = JpdfiumH.jpdfium_doc_open_bytes(arena.allocateFrom(JAVA_BYTE, pdf), pdf.length, out);
            return opened(rc, out, "PDF bytes");
        }
    }

    /** Opens the document stored at {@code path}. */
    public static PdfDocument open(Path path) {
        NativeRuntime.ensureLoaded();
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment out = arena.allocate(JAVA_LONG);
            int rc = JpdfiumH.jpdfium_doc_open(arena.allocateFrom(path.toString()), out);
            return opened(rc, out, path.toString());
        }
    }

    private static PdfDocument opened(int rc, MemorySegment out, String what) {
        long h = out.get(JAVA_LONG, 0);
        // Both checks are needed. A zero return code with a zero handle still counts as failure,
        // so no instance ever holds handle 0.
        if (rc != 0 || h == 0) {
            throw new JPDFiumException("Failed to open " + what + " (" + rc + ")");
        }
        return new PdfDocument(h);
    }

    /** The jpdfium document handle. */
    public long nativeHandle() {
        ensureOpen();
        return handle;
    }

    /** The underlying {@code FPDF_DOCUMENT}, for read-only PDFium calls. */
    public MemorySegment rawHandleForRead() {
        ensureOpen();
        // Asks jpdfium for the PDFium document pointer behind the handle and wraps it as a
        // zero-length segment, usable only as an argument to other native calls.
        return MemorySegment.ofAddress(JpdfiumH.jpdfium_doc_raw_handle(handle));
    }

    public int pageCount() {
        ensureOpen();
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment count = arena.allocate(JAVA_INT);
            // The count comes back through the out-parameter and is read only once rc is 0.
            int rc = JpdfiumH.jpdfium_doc_page_count(handle, count);
            if (rc != 0) {
                throw new JPDFiumException("Failed to count pages (" + rc + ")");
            }
            return count.get(JAVA_INT, 0);
        }
    }

    /** Opens page {@code index} (0-based); close the page when done. */
    public PdfPage page(int index) {
        ensureOpen();
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment out = arena.allocate(JAVA_LONG);
            // index is not range-checked here. The rc and zero-handle checks below turn any native
            // rejection into a JPDFiumException.
            int rc = JpdfiumH.jpdfium_page_open(handle, index, out);
            long page = out.get(JAVA_LONG, 0);
            if (rc != 0 || page == 0) {
                throw new JPDFiumException("Failed to open page " + index + " (" + rc + ")");
            }
            return new PdfPage(page);
        }
    }

    /** The document serialised as PDF bytes. */
    public byte[] saveBytes() {
        ensureOpen();
        try (Arena arena = Arena.ofConfined()) {
            // Two out-parameters: data receives a pointer to a buffer allocated by the native
            // side, and len receives its length in bytes.
            MemorySegment data = arena.allocate(ADDRESS);
            MemorySegment len = arena.allocate(JAVA_LONG);
            int rc = JpdfiumH.jpdfium_doc_save_bytes(handle, data, len);
            // The pointer read here is a zero-length segment. reinterpret below gives it the real
            // length before copying.
            MemorySegment buffer = data.get(ADDRESS, 0);
            try {
                if (rc != 0 || buffer.equals(MemorySegment.NULL)) {
                    throw new JPDFiumException("Failed to save document (" + rc + ")");
                }
                // toArray copies onto the Java heap before the finally block frees the native
                // buffer, so the returned array stays valid.
                return buffer.reinterpret(len.get(JAVA_LONG, 0)).toArray(JAVA_BYTE);
            } finally {
                // The buffer is freed whenever one was handed back, including when rc is nonzero,
                // and a null pointer is never passed to the free call.
                if (!buffer.equals(MemorySegment.NULL)) {
                    JpdfiumH.jpdfium_free_buffer(buffer);
                }
            }
        }
    }

    /** Writes the document to {@code path}. */
    public void save(Path path) {
        ensureOpen();
        try (Arena arena = Arena.ofConfined()) {
            int rc = JpdfiumH.jpdfium_doc_save(handle, arena.allocateFrom(path.toString()));
            if (rc != 0) {
                throw new JPDFiumException("Failed to save document to " + path + " (" + rc + ")");
            }
        }
    }

    /** The document-information {@code /Trapped} state (see {@link DocBindings#TRAPPED_TRUE}). */
    public int getTrapped() {
        // The binding is null when the loaded PDFium build does not export the function, so the
        // check comes before any call.
        if (DocBindings.EPDF_GetMetaTrapped == null) {
            throw new JPDFiumException("EPDF_GetMetaTrapped is not available in this PDFium build");
        }
        try {
            // invokeExact needs the call site to match the handle's type exactly, hence the (int)
            // cast and the MemorySegment argument. A mismatch fails with WrongMethodTypeException.
            return (int) DocBindings.EPDF_GetMetaTrapped.invokeExact(rawHandleForRead());
        } catch (Throwable t) {
            // NativeRuntime.rethrowFatal sees the throwable first, and whatever it lets through is
            // wrapped with the function name.
            NativeRuntime.rethrowFatal(t);
            throw new JPDFiumException("EPDF_GetMetaTrapped failed", t);
        }
    }

    /** Sets the document-information {@code /Trapped} entry to {@code /False}. */
    public void setTrappedFalse() {
        if (DocBindings.EPDF_SetMetaTrapped == null) {
            throw new JPDFiumException("EPDF_SetMetaTrapped is not available in this PDFium build");
        }
        int ok;
        try {
            ok = (int) DocBindings.EPDF_SetMetaTrapped.invokeExact(rawHandleForRead(), DocBindings.TRAPPED_FALSE);
        } catch (Throwable t) {
            NativeRuntime.rethrowFatal(t);
            throw new JPDFiumException("EPDF_SetMetaTrapped failed", t);
        }
        // A 0 result from the setter becomes an exception rather than a silent no-op.
        if (ok == 0) {
            throw new JPDFiumException("Failed to set /Trapped");
        }
    }

    /** Sets the document-information entry {@code key} (such as {@code Title}) to {@code value}. */
    public void setMetadata(String key, String value) {
        if (DocBindings.EPDF_SetMetaText == null) {
            throw new JPDFiumException("EPDF_SetMetaText is not available in this PDFium build");
        }
        int ok;
        try (Arena arena = Arena.ofConfined()) {
            // A null value is written as an empty string. The key goes over as a NUL-terminated C
            // string and the value as UTF-16LE through wide().
            ok = (int) DocBindings.EPDF_SetMetaText.invokeExact(
                    rawHandleForRead(), arena.allocateFrom(key), wide(arena, value == null ? "" : value));
        } catch (Throwable t) {
            NativeRuntime.rethrowFatal(t);
            throw new JPDFiumException("EPDF_SetMetaText failed for " + key, t);
        }
        if (ok == 0) {
            throw new JPDFiumException("Failed to set document information " + key);
        }
    }

    /** NUL-terminated UTF-16LE string ({@code FPDF_WIDESTRING}). */
    private static MemorySegment wide(Arena arena, String value) {
        // The extra char holds the terminator: Arena.allocate zero-fills, so the last unit stays
        // 0. For "Ab" that is three 2-byte units, 6 bytes in all, ending in 00 00.
        MemorySegment s = arena.allocate(JAVA_CHAR_UNALIGNED, value.length() + 1L);
        for (int i = 0; i < value.length(); i++) {
            // The explicit little-endian layout keeps the bytes in UTF-16LE order whatever the
            // platform's native byte order is.
            s.setAtIndex(JAVA_CHAR_UNALIGNED.withOrder(ByteOrder.LITTLE_ENDIAN), i, value.charAt(i));
        }
        return s;
    }

    private void ensureOpen() {
        if (closed) {
            throw new IllegalStateException("PdfDocument is closed");
        }
    }

    @Override
    public void close() {
        if (!closed) {
            // closed is set before the native close, so a repeated close() does nothing and the
            // handle is released only once.
            closed = true;
            JpdfiumH.jpdfium_doc_close(handle);
        }
    }
}
