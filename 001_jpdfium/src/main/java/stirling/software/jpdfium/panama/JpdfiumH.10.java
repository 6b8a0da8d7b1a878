package stirling.software.jpdfium.panama;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.invoke.MethodHandle;

/**
 * Native bindings to jpdfium
 */
public class JpdfiumH extends JpdfiumH$shared {

    static final SymbolLookup SYMBOL_LOOKUP = SymbolLookup.loaderLookup()
            .or(Linker.nativeLinker().defaultLookup());

    /**
     * 1-N pages to one: Create a new document where source doc pages are arranged in a grid pattern.
     */
    private static class jpdfium_import_n_pages_to_one {

        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JpdfiumH.C_INT,
                JpdfiumH.C_POINTER,
                JpdfiumH.C_FLOAT,
                JpdfiumH.C_FLOAT,
                JpdfiumH.C_INT,
                JpdfiumH.C_INT,
                JpdfiumH.C_POINTER,
                JpdfiumH.C_POINTER
        );

        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_import_n_pages_to_one");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static FunctionDescriptor jpdfium_import_n_pages_to_one$descriptor() {
        return jpdfium_import_n_pages_to_one.DESC;
    }

    public static MethodHandle jpdfium_import_n_pages_to_one$handle() {
        return jpdfium_import_n_pages_to_one.HANDLE;
    }

    public static MemorySegment jpdfium_import_n_pages_to_one$address() {
        return jpdfium_import_n_pages_to_one.ADDR;
    }

    /**
     * 1-N pages to one: Create a new document where source doc pages are arranged in a grid pattern.
     *
     * @param srcDoc       source document
     * @param outputWidth  output page width
     * @param outputHeight output page height
     * @param cols         number of columns in grid
     * @param rows         number of rows in grid
     * @param output       pointer to store output PDF data
     * @param outputLen    pointer to store output length
     * @return status code
     */
    public static int jpdfium_import_n_pages_to_one(
            MemorySegment srcDoc,
            float outputWidth,
            float outputHeight,
            int cols,
            int rows,
            MemorySegment output,
            MemorySegment outputLen) {
        var mh$ = jpdfium_import_n_pages_to_one.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_import_n_pages_to_one", srcDoc, outputWidth, outputHeight, cols, rows, output, outputLen);
            }
            return (int) mh$.invokeExact(srcDoc, outputWidth, outputHeight, cols, rows, output, outputLen);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new AssertionError("should not reach here", ex);
        }
    }

    // ====== Signature info functions ======

    /**
     * Get the number of signatures in the document.
     */
    private static class jpdfium_signature_count {

        public static final FunctionDescriptor DESC = FunctionDescriptor.of(JpdfiumH.C_INT, JpdfiumH.C_LONG, JpdfiumH.C_POINTER);
        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_signature_count");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static FunctionDescriptor jpdfium_signature_count$descriptor() {
        return jpdfium_signature_count.DESC;
    }

    public static MethodHandle jpdfium_signature_count$handle() {
        return jpdfium_signature_count.HANDLE;
    }

    public static MemorySegment jpdfium_signature_count$address() {
        return jpdfium_signature_count.ADDR;
    }

    public static int jpdfium_signature_count(long doc, MemorySegment count) {
        var mh$ = jpdfium_signature_count.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_signature_count", doc, count);
            }
            return (int) mh$.invokeExact(doc, count);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new AssertionError("should not reach here", ex);
        }
    }

    /**
     * Get the number of signature revisions in the document.
     */
    private static class jpdfium_signature_revision_count {

        public static final FunctionDescriptor DESC = FunctionDescriptor.of(JpdfiumH.C_INT, JpdfiumH.C_LONG, JpdfiumH.C_POINTER);
        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_signature_revision_count");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static FunctionDescriptor jpdfium_signature_revision_count$descriptor() {
        return jpdfium_signature_revision_count.DESC;
    }

    public static MethodHandle jpdfium_signature_revision_count$handle() {
        return jpdfium_signature_revision_count.HANDLE;
    }

    public static MemorySegment jpdfium_signature_revision_count$address() {
        return jpdfium_signature_revision_count.ADDR;
    }

    public static int jpdfium_signature_revision_count(long doc, MemorySegment count) {
        var mh$ = jpdfium_signature_revision_count.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_signature_revision_count", doc, count);
            }
            return (int) mh$.invokeExact(doc, count);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new AssertionError("should not reach here", ex);
        }
    }

    /**
     * Get information about a signature by index, as a JSON string.
     */
    private static class jpdfium_signature_info {

        public static final FunctionDescriptor DESC = FunctionDescriptor.of(JpdfiumH.C_INT, JpdfiumH.C_LONG, JpdfiumH.C_INT, JpdfiumH.C_POINTER);
        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_signature_info");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static FunctionDescriptor jpdfium_signature_info$descriptor() {
        return jpdfium_signature_info.DESC;
    }

    public static MethodHandle jpdfium_signature_info$handle() {
        return jpdfium_signature_info.HANDLE;
    }

    public static MemorySegment jpdfium_signature_info$address() {
        return jpdfium_signature_info.ADDR;
    }

    public static int jpdfium_signature_info(long doc, int index, MemorySegment json) {
        var mh$ = jpdfium_signature_info.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_signature_info", doc, index, json);
            }
            return (int) mh$.invokeExact(doc, index, json);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new AssertionError("should not reach here", ex);
        }
    }

    /**
     * Get the digest of a signature using the specified algorithm.
     */
    private static class jpdfium_signature_digest {

        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JpdfiumH.C_INT,
                JpdfiumH.C_LONG,
                JpdfiumH.C_INT,
                JpdfiumH.C_INT,
                JpdfiumH.C_POINTER,
                JpdfiumH.C_POINTER
        );

        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_signature_digest");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static FunctionDescriptor jpdfium_signature_digest$descriptor() {
        return jpdfium_signature_digest.DESC;
    }

    public static MethodHandle jpdfium_signature_digest$handle() {
        return jpdfium_signature_digest.HANDLE;
    }

    public static MemorySegment jpdfium_signature_digest$address() {
        return jpdfium_signature_digest.ADDR;
    }

    /**
     * Get the digest of a signature using the specified algorithm.
     *
     * @param doc         Document handle
     * @param index       Signature index
     * @param algorithm   Digest algorithm
     * @param digest      Pointer to store digest data
     * @param len         Pointer to store digest length
     * @return status code
     */
    public static int jpdfium_signature_digest(
            long doc,
            int index,
            int algorithm,
            MemorySegment digest,
            MemorySegment len) {
        var mh$ = jpdfium_signature_digest.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_signature_digest", doc, index, algorithm, digest, len);
            }
            return (int) mh$.invokeExact(doc, index, algorithm, digest, len);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new AssertionError("should not reach here", ex);
        }
    }

    // ====== Image helpers ======

    /**
     * Add a new page containing a single image.
     * Creates a new page at the specified index.
     */
    private static class jpdfium_doc_add_image_page {

        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JpdfiumH.C_INT,
                JpdfiumH.C_LONG,
                JpdfiumH.C_POINTER,
                JpdfiumH.C_LONG,
                JpdfiumH.C_FLOAT,
                JpdfiumH.C_FLOAT,
                JpdfiumH.C_FLOAT,
                JpdfiumH.C_INT,
                JpdfiumH.C_INT,
                JpdfiumH.C_INT
        );

        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_doc_add_image_page");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static int jpdfium_doc_add_image_page(
            long doc,
            MemorySegment imageData,
            long imageLen,
            float pageWidth,
            float pageHeight,
            float margin,
            int position,
            int imageFormat,
            int insertAtIndex) {
        var mh$ = jpdfium_doc_add_image_page.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_doc_add_image_page", doc, imageData, imageLen, pageWidth, pageHeight, margin, position, imageFormat, insertAtIndex);
            }
            return (int) mh$.invokeExact(doc, imageData, imageLen, pageWidth, pageHeight, margin, position, imageFormat, insertAtIndex);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new AssertionError("should not reach here", ex);
        }
    }

    // ====== Compression ======

    private static class jpdfium_rust_compress_pdf {

        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JpdfiumH.C_INT,
                JpdfiumH.C_POINTER,   // input
                JpdfiumH.C_LONG,      // input_len
                JpdfiumH.C_POINTER,   // out_ptr (pointer to pointer)
                JpdfiumH.C_POINTER,   // out_len
                JpdfiumH.C_INT        // zopfli_iters
        );

        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_rust_compress_pdf");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static FunctionDescriptor jpdfium_rust_compress_pdf$descriptor() {
        return jpdfium_rust_compress_pdf.DESC;
    }

    public static MethodHandle jpdfium_rust_compress_pdf$handle() {
        return jpdfium_rust_compress_pdf.HANDLE;
    }

    public static MemorySegment jpdfium_rust_compress_pdf$address() {
        return jpdfium_rust_compress_pdf.ADDR;
    }

    /**
     * Compress a PDF.
     *
     * @param input        Pointer to the raw PDF data
     * @param input_len    Length of the input data
     * @param out_ptr      Pointer to receive the allocated output pointer
     * @param out_len      Pointer to receive the compressed size
     * @param zopfli_iters Zopfli compression iterations
     * @return status code
     */
    public static int jpdfium_rust_compress_pdf(
            MemorySegment input,
            long input_len,
            MemorySegment out_ptr,
            MemorySegment out_len,
            int zopfli_iters) {
        var mh$ = jpdfium_rust_compress_pdf.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_rust_compress_pdf", input, input_len, out_ptr, out_len, zopfli_iters);
            }
            return (int) mh$.invokeExact(input, input_len, out_ptr, out_len, zopfli_iters);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new AssertionError("should not reach here", ex);
        }
    }

    // ====== PDF Repair (lopdf) ======

    private static class jpdfium_rust_repair_lopdf {

        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JpdfiumH.C_INT,
                JpdfiumH.C_POINTER,   // input
                JpdfiumH.C_LONG,      // input_len
                JpdfiumH.C_POINTER,   // out_ptr (pointer to pointer)
                JpdfiumH.C_POINTER    // out_len
        );

        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_rust_repair_lopdf");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static FunctionDescriptor jpdfium_rust_repair_lopdf$descriptor() {
        return jpdfium_rust_repair_lopdf.DESC;
    }

    public static MethodHandle jpdfium_rust_repair_lopdf$handle() {
        return jpdfium_rust_repair_lopdf.HANDLE;
    }

    public static MemorySegment jpdfium_rust_repair_lopdf$address() {
        return jpdfium_rust_repair_lopdf.ADDR;
    }

    /**
     * Repair a PDF via lopdf.
     *
     * @param input     Pointer to the raw PDF data
     * @param input_len Length of the input data
     * @param out_ptr   Pointer to receive the allocated output pointer
     * @param out_len   Pointer to receive the repaired PDF size
     * @return status code
     */
    public static int jpdfium_rust_repair_lopdf(
            MemorySegment input,
            long input_len,
            MemorySegment out_ptr,
            MemorySegment out_len) {
        var mh$ = jpdfium_rust_repair_lopdf.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_rust_repair_lopdf", input, input_len, out_ptr, out_len);
            }
            return (int) mh$.invokeExact(input, input_len, out_ptr, out_len);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new AssertionError("should not reach here", ex);
        }
    }

    // ====== Image processing helpers ======

    private static class jpdfium_rust_resize_pixels {

        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JpdfiumH.C_INT,
                JpdfiumH.C_POINTER,   // src_pixels
                JpdfiumH.C_LONG,      // src_len
                JpdfiumH.C_INT,       // src_width
                JpdfiumH.C_INT,       // src_height
                JpdfiumH.C_INT,       // components
                JpdfiumH.C_INT,       // dst_width
                JpdfiumH.C_INT,       // dst_height
                JpdfiumH.C_POINTER,   // out_ptr
                JpdfiumH.C_POINTER    // out_len
        );

        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_rust_resize_pixels");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static FunctionDescriptor jpdfium_rust_resize_pixels$descriptor() {
        return jpdfium_rust_resize_pixels.DESC;
    }

    public static MethodHandle jpdfium_rust_resize_pixels$handle() {
        return jpdfium_rust_resize_pixels.HANDLE;
    }

    public static MemorySegment jpdfium_rust_resize_pixels$address() {
        return jpdfium_rust_resize_pixels.ADDR;
    }

    /**
     * Resize raw pixel data.
     *
     * @return status code
     */
    public static int jpdfium_rust_resize_pixels(
            MemorySegment src_pixels,
            long src_len,
            int src_width,
            int src_height,
            int components,
            int dst_width,
            int dst_height,
            MemorySegment out_ptr,
            MemorySegment out_len) {
        var mh$ = jpdfium_rust_resize_pixels.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_rust_resize_pixels",
                        src_pixels, src_len, src_width, src_height,
                        components, dst_width, dst_height, out_ptr, out_len);
            }
            return (int) mh$.invokeExact(src_pixels, src_len, src_width, src_height, components, dst_width, dst_height, out_ptr, out_len);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new AssertionError("should not reach here", ex);
        }
    }

    private static class jpdfium_rust_unpack_pixels {

        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JpdfiumH.C_INT,
                JpdfiumH.C_POINTER,   // src
                JpdfiumH.C_INT,       // width
                JpdfiumH.C_INT,       // height
                JpdfiumH.C_LONG,      // src_stride
                JpdfiumH.C_INT,       // format
                JpdfiumH.C_POINTER,   // dst
                JpdfiumH.C_LONG       // dst_len
        );

        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_rust_unpack_pixels");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(
                ADDR, DESC, Linker.Option.critical(true));
    }

    public static FunctionDescriptor jpdfium_rust_unpack_pixels$descriptor() {
        return jpdfium_rust_unpack_pixels.DESC;
    }

    public static MethodHandle jpdfium_rust_unpack_pixels$handle() {
        return jpdfium_rust_unpack_pixels.HANDLE;
    }

    public static MemorySegment jpdfium_rust_unpack_pixels$address() {
        return jpdfium_rust_unpack_pixels.ADDR;
    }

    /**
     * Unpack pixels from a strided bitmap buffer to interleaved pixel data.
     *
     * @param src        Source bitmap buffer
     * @param width      Image width in pixels
     * @param height     Image height in pixels
     * @param src_stride Bytes per row in source
     * @param format     Source pixel format
     * @param dst        Destination buffer
     * @param dst_len    Capacity of destination buffer
     * @return result code
     */
    public static int jpdfium_rust_unpack_pixels(
            MemorySegment src,
            int width,
            int height,
            long src_stride,
            int format,
            MemorySegment dst,
            long dst_len) {
        var mh$ = jpdfium_rust_unpack_pixels.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_rust_unpack_pixels",
                        src, width, height, src_stride, format, dst, dst_len);
            }
            return (int) mh$.invokeExact(src, width, height, src_stride, format, dst, dst_len);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new AssertionError("should not reach here", ex);
        }
    }

    // ====== SVG rendering helper ======

    private static class jpdfium_rust_svg_to_rgba {

        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JpdfiumH.C_INT,
                JpdfiumH.C_POINTER,   // svg_data
                JpdfiumH.C_LONG,      // svg_len
                JpdfiumH.C_INT,       // target_width
                JpdfiumH.C_INT,       // target_height
                JpdfiumH.C_POINTER,   // out_ptr
                JpdfiumH.C_POINTER,   // out_len
                JpdfiumH.C_POINTER,   // out_width
                JpdfiumH.C_POINTER    // out_height
        );

        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_rust_svg_to_rgba");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static FunctionDescriptor jpdfium_rust_svg_to_rgba$descriptor() {
        return jpdfium_rust_svg_to_rgba.DESC;
    }

    public static MethodHandle jpdfium_rust_svg_to_rgba$handle() {
        return jpdfium_rust_svg_to_rgba.HANDLE;
    }

    public static MemorySegment jpdfium_rust_svg_to_rgba$address() {
        return jpdfium_rust_svg_to_rgba.ADDR;
    }

    /**
     * Convert SVG data to RGBA pixels.
     *
     * @return status code
     */
    public static int jpdfium_rust_svg_to_rgba(
            MemorySegment svg_data,
            long svg_len,
            int target_width,
            int target_height,
            MemorySegment out_ptr,
            MemorySegment out_len,
            MemorySegment out_width,
            MemorySegment out_height) {
        var mh$ = jpdfium_rust_svg_to_rgba.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_rust_svg_to_rgba",
                        svg_data, svg_len, target_width, target_height,
                        out_ptr, out_len, out_width, out_height);
            }
            return (int) mh$.invokeExact(svg_data, svg_len, target_width, target_height,
                    out_ptr, out_len, out_width, out_height);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new AssertionError("should not reach here", ex);
        }
    }

    // ====== Free ======

    private static class jpdfium_rust_free {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
                JpdfiumH.C_POINTER    // ptr
        );

        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_rust_free");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static FunctionDescriptor jpdfium_rust_free$descriptor() {
        return jpdfium_rust_free.DESC;
    }

    public static MethodHandle jpdfium_rust_free$handle() {
        return jpdfium_rust_free.HANDLE;
    }

    public static MemorySegment jpdfium_rust_free$address() {
        return jpdfium_rust_free.ADDR;
    }

    /**
     * Free memory allocated by a jpdfium_rust_* function.
     *
     * @param ptr The pointer to free
     */
    public static void jpdfium_rust_free(MemorySegment ptr) {
        var mh$ = jpdfium_rust_free.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_rust_free", ptr);
            }
            mh$.invokeExact(ptr);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new AssertionError("should not reach here", ex);
        }
    }
}
