package stirling.software.jpdfium.panama;

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_BYTE;
import static java.lang.foreign.ValueLayout.JAVA_INT;
import static java.lang.foreign.ValueLayout.JAVA_LONG;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.MemorySegment;
import java.lang.invoke.MethodHandle;

import stirling.software.jpdfium.exception.JPDFiumException;

/**
 * JPDFium colour functions: the page-object colour-space probe and the native PDF/X colour
 * preparation pass. Both are optional exports of the jpdfium library; the {@code *Available}
 * methods tell whether the loaded build has them.
 *
 * <p>Colour-space codes follow PDFium's {@code FPDF_COLORSPACE_*} values (1 DeviceGray,
 * 2 DeviceRGB, 3 DeviceCMYK, ...); a negative code means the probe failed.
 */
public final class ColorBindings {

    private ColorBindings() {}

    /** {@code int jpdfium_pageobj_fill_colorspace(FPDF_PAGEOBJECT)} */
    private static final MethodHandle FILL_COLOR_SPACE =
            NativeRuntime.optional("jpdfium_pageobj_fill_colorspace", FunctionDescriptor.of(JAVA_INT, ADDRESS));
    /** {@code int jpdfium_pageobj_stroke_colorspace(FPDF_PAGEOBJECT)} */
    private static final MethodHandle STROKE_COLOR_SPACE =
            NativeRuntime.optional("jpdfium_pageobj_stroke_colorspace", FunctionDescriptor.of(JAVA_INT, ADDRESS));
    /**
     * {@code int jpdfium_pdfx_prepare(const uint8_t* in, long inLen, int level, const uint8_t* lut,
     * long lutLen, int grid, int flags, int jpegQuality, uint8_t** out, long* outLen)}
     */
    private static final MethodHandle PDFX_PREPARE = NativeRuntime.optional("jpdfium_pdfx_prepare",
            FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_LONG, JAVA_INT, ADDRESS, JAVA_LONG, JAVA_INT, JAVA_INT,
                    JAVA_INT, ADDRESS, ADDRESS));
    /**
     * {@code int jpdfium_pdfx_prepare_file(const char* inPath, const char* outPath, int level,
     * const uint8_t* lut, long lutLen, int grid, int flags, int jpegQuality)}
     */
    private static final MethodHandle PDFX_PREPARE_FILE = NativeRuntime.optional("jpdfium_pdfx_prepare_file",
            FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS, JAVA_INT, ADDRESS, JAVA_LONG, JAVA_INT, JAVA_INT,
                    JAVA_INT));

    /** Whether the page-object colour-space probe is exported. */
    public static boolean colorSpaceAvailable() {
        return FILL_COLOR_SPACE != null && STROKE_COLOR_SPACE != null;
    }

    /** Whether the PDF/X preparation pass is exported. */
    public static boolean pdfxPrepareAvailable() {
        return PDFX_PREPARE != null && PDFX_PREPARE_FILE != null;
    }

    /** Colour space of the object's fill paint. */
    public static int fillColorSpace(MemorySegment pageObject) {
        return probe(FILL_COLOR_SPACE, pageObject);
    }

    /** Colour space of the object's stroke paint. */
    public static int strokeColorSpace(MemorySegment pageObject) {
        return probe(STROKE_COLOR_SPACE, pageObject);
    }

    private static int probe(MethodHandle handle, MemorySegment pageObject) {
        if (handle == null) {
            throw new JPDFiumException("The jpdfium colour-space probe is not available");
        }
        try {
            return (int) handle.invokeExact(pageObject);
        } catch (Throwable t) {
            NativeRuntime.rethrowFatal(t);
            throw new JPDFiumException("Colour-space probe failed", t);
        }
    }

    /** Runs the PDF/X colour preparation pass over {@code pdf} and returns the rewritten document. */
    public static byte[] pdfxPrepareBytes(byte[] pdf, int level, byte[] lut, int grid, int flags, int jpegQuality) {
        requirePrepare();
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment in = arena.allocateFrom(JAVA_BYTE, pdf);
            MemorySegment table = arena.allocateFrom(JAVA_BYTE, lut);
            MemorySegment out = arena.allocate(ADDRESS);
            MemorySegment outLen = arena.allocate(JAVA_LONG);
            int rc = (int) PDFX_PREPARE.invokeExact(in, (long) pdf.length, level, table, (long) lut.length, grid,
                    flags, jpegQuality, out, outLen);
            MemorySegment data = out.get(ADDRESS, 0);
            try {
                if (rc != 0 || data.equals(MemorySegment.NULL)) {
                    throw new JPDFiumException("PDF/X preparation failed (" + rc + ")");
                }
                return data.reinterpret(outLen.get(JAVA_LONG, 0)).toArray(JAVA_BYTE);
            } finally {
                if (!data.equals(MemorySegment.NULL)) {
                    JpdfiumH.jpdfium_free_buffer(data);
                }
            }
        } catch (JPDFiumException e) {
            throw e;
        } catch (Throwable t) {
            NativeRuntime.rethrowFatal(t);
            throw new JPDFiumException("PDF/X preparation failed", t);
        }
    }

    /** Runs the PDF/X colour preparation pass from {@code inPath} to {@code outPath} (may be the same file). */
    public static void pdfxPrepareFile(
            String inPath, String outPath, int level, byte[] lut, int grid, int flags, int jpegQuality) {
        requirePrepare();
        int rc;
        try (Arena arena = Arena.ofConfined()) {
            rc = (int) PDFX_PREPARE_FILE.invokeExact(arena.allocateFrom(inPath), arena.allocateFrom(outPath), level,
                    arena.allocateFrom(JAVA_BYTE, lut), (long) lut.length, grid, flags, jpegQuality);
        } catch (Throwable t) {
            NativeRuntime.rethrowFatal(t);
            throw new JPDFiumException("PDF/X preparation failed for " + inPath, t);
        }
        if (rc != 0) {
            throw new JPDFiumException("PDF/X preparation failed for " + inPath + " (" + rc + ")");
        }
    }

    private static void requirePrepare() {
        if (!pdfxPrepareAvailable()) {
            throw new JPDFiumException("The jpdfium PDF/X preparation pass is not available");
        }
        NativeRuntime.ensureLoaded();
    }
}
