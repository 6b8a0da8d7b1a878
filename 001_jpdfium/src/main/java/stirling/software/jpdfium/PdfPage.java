/*
 * Wraps one jpdfium page handle and reads or writes its page boxes through PDFium bindings. Each
 * box access turns the handle into the raw FPDF_PAGE through rawHandle, which refuses a closed
 * page. It then passes four float out-parameters to the getter. A missing box comes back as an
 * empty Optional, except the MediaBox, which falls back to the page size.
 */
package stirling.software.jpdfium;

import static java.lang.foreign.ValueLayout.JAVA_FLOAT;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.invoke.MethodHandle;
import java.util.Optional;

import stirling.software.jpdfium.exception.JPDFiumException;
import stirling.software.jpdfium.model.Rect;
import stirling.software.jpdfium.panama.JpdfiumH;
import stirling.software.jpdfium.panama.NativeRuntime;
import stirling.software.jpdfium.panama.PageEditBindings;

/** One open page of a {@link PdfDocument}; close it to release the native page. */
public final class PdfPage implements AutoCloseable {

    /**
     * jpdfium page handle from PdfDocument.page, which never passes 0.
     */
    private final long handle;
    private boolean closed;

    /**
     * Package-private, so pages are created by PdfDocument.page and not by outside callers.
     */
    PdfPage(long handle) {
        this.handle = handle;
    }

    /** The underlying {@code FPDF_PAGE}, for editing PDFium calls. */
    public MemorySegment rawHandle() {
        if (closed) {
            throw new IllegalStateException("PdfPage is closed");
        }
        return MemorySegment.ofAddress(JpdfiumH.jpdfium_page_raw_handle(handle));
    }

    /** The underlying {@code FPDF_PAGE}, for read-only PDFium calls. */
    public MemorySegment rawHandleForRead() {
        // Returns exactly what rawHandle returns, including its closed check.
        return rawHandle();
    }

    /** The MediaBox; the page size from the origin when the page has none. */
    public Rect getMediaBox() {
        // A 0 result from the getter means there is no MediaBox. The fallback builds one from
        // jpdfium_page_info at the origin, so a 612 by 792 page gives Rect(0, 0, 612, 792).
        return box(PageEditBindings.FPDFPage_GetMediaBox, "MediaBox").orElseGet(() -> {
            try (Arena arena = Arena.ofConfined()) {
                MemorySegment w = arena.allocate(JAVA_FLOAT);
                MemorySegment h = arena.allocate(JAVA_FLOAT);
                int rc = JpdfiumH.jpdfium_page_info(handle, w, h);
                if (rc != 0) {
                    throw new JPDFiumException("Failed to read page size (" + rc + ")");
                }
                return new Rect(0f, 0f, w.get(JAVA_FLOAT, 0), h.get(JAVA_FLOAT, 0));
            }
        });
    }

    public Optional<Rect> getCropBox() {
        return box(PageEditBindings.FPDFPage_GetCropBox, "CropBox");
    }

    public Optional<Rect> getTrimBox() {
        return box(PageEditBindings.FPDFPage_GetTrimBox, "TrimBox");
    }

    public Optional<Rect> getArtBox() {
        return box(PageEditBindings.FPDFPage_GetArtBox, "ArtBox");
    }

    public void setTrimBox(Rect box) {
        try {
            PageEditBindings.FPDFPage_SetTrimBox.invokeExact(
                    rawHandle(), box.left(), box.bottom(), box.right(), box.top());
        } catch (Throwable t) {
            NativeRuntime.rethrowFatal(t);
            throw new JPDFiumException("FPDFPage_SetTrimBox failed", t);
        }
    }

    private Optional<Rect> box(MethodHandle getter, String name) {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment l = arena.allocate(JAVA_FLOAT);
            MemorySegment b = arena.allocate(JAVA_FLOAT);
            MemorySegment r = arena.allocate(JAVA_FLOAT);
            MemorySegment t = arena.allocate(JAVA_FLOAT);
            // The getter returns nonzero when the box exists and fills l, b, r and t. invokeExact
            // needs the (int) cast to match the handle's return type.
            int ok = (int) getter.invokeExact(rawHandle(), l, b, r, t);
            if (ok == 0) {
                return Optional.empty();
            }
            return Optional.of(new Rect(l.get(JAVA_FLOAT, 0), b.get(JAVA_FLOAT, 0), r.get(JAVA_FLOAT, 0),
                    t.get(JAVA_FLOAT, 0)));
        } catch (JPDFiumException e) {
            throw e;
        } catch (Throwable e) {
            NativeRuntime.rethrowFatal(e);
            throw new JPDFiumException("Failed to read " + name, e);
        }
    }

    @Override
    public void close() {
        if (!closed) {
            // The flag is set first, so a second close() does nothing and the native page is
            // closed only once.
            closed = true;
            JpdfiumH.jpdfium_page_close(handle);
        }
    }
}
