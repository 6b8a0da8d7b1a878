package stirling.software.jpdfium.panama;

import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.invoke.MethodHandle;

public class JpdfiumH extends JpdfiumH$shared {
    static final SymbolLookup SYMBOL_LOOKUP = SymbolLookup.loaderLookup().or(Linker.nativeLinker().defaultLookup());

    private static class jpdfium_qpdf_decrypt {
        public static final FunctionDescriptor DESC;
        public static final MemorySegment ADDR;
        public static final MethodHandle HANDLE;

        static {
            DESC = FunctionDescriptor.of(C_INT, C_POINTER, C_LONG, C_POINTER, C_POINTER, C_POINTER);
            // Optional symbol: the handle stays null when the native library does not export it
            ADDR = (MemorySegment)JpdfiumH.SYMBOL_LOOKUP.find("jpdfium_qpdf_decrypt").orElse(null);
            HANDLE = ADDR != null ? Linker.nativeLinker().downcallHandle(ADDR, DESC) : null;
        }
    }

    public static int jpdfium_qpdf_decrypt(java.lang.foreign.MemorySegment input, long inputLen, java.lang.foreign.MemorySegment password, java.lang.foreign.MemorySegment output, java.lang.foreign.MemorySegment outputLen) {
        MethodHandle handle = jpdfium_qpdf_decrypt.HANDLE;

        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_qpdf_decrypt", input, inputLen, password, output, outputLen);
            }

            int result = (int)handle.invokeExact(input, inputLen, password, output, outputLen);
            return result;
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable t) {
            throw new AssertionError("should not reach here", t);
        }
    }

    private static class jpdfium_qpdf_encrypt_file {
        public static final FunctionDescriptor DESC;
        public static final MemorySegment ADDR;
        public static final MethodHandle HANDLE;

        static {
            DESC = FunctionDescriptor.of(JpdfiumH.C_INT, JpdfiumH.C_POINTER, JpdfiumH.C_POINTER, JpdfiumH.C_POINTER, JpdfiumH.C_POINTER, JpdfiumH.C_INT, JpdfiumH.C_INT);
            ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_qpdf_encrypt_file");
            HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
        }
    }

    public static FunctionDescriptor jpdfium_qpdf_encrypt_file$descriptor() {
        return jpdfium_qpdf_encrypt_file.DESC;
    }

    public static MethodHandle jpdfium_qpdf_encrypt_file$handle() {
        return jpdfium_qpdf_encrypt_file.HANDLE;
    }

    public static MemorySegment jpdfium_qpdf_encrypt_file$address() {
        return jpdfium_qpdf_encrypt_file.ADDR;
    }

    public static int jpdfium_qpdf_encrypt_file(java.lang.foreign.MemorySegment in_path, java.lang.foreign.MemorySegment out_path, java.lang.foreign.MemorySegment userPassword, java.lang.foreign.MemorySegment ownerPassword, int permissions, int keyLength) {
        MethodHandle handle = jpdfium_qpdf_encrypt_file.HANDLE;

        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_qpdf_encrypt_file", in_path, out_path, userPassword, ownerPassword, permissions, keyLength);
            }

            int result = (int)handle.invokeExact(in_path, out_path, userPassword, ownerPassword, permissions, keyLength);
            return result;
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable t) {
            throw new AssertionError("should not reach here", t);
        }
    }

    private static class jpdfium_qpdf_decrypt_file {
        public static final FunctionDescriptor DESC;
        public static final MemorySegment ADDR;
        public static final MethodHandle HANDLE;

        static {
            DESC = FunctionDescriptor.of(JpdfiumH.C_INT, JpdfiumH.C_POINTER, JpdfiumH.C_POINTER, JpdfiumH.C_POINTER);
            ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_qpdf_decrypt_file");
            HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
        }
    }

    public static FunctionDescriptor jpdfium_qpdf_decrypt_file$descriptor() {
        return jpdfium_qpdf_decrypt_file.DESC;
    }

    public static MethodHandle jpdfium_qpdf_decrypt_file$handle() {
        return jpdfium_qpdf_decrypt_file.HANDLE;
    }

    public static MemorySegment jpdfium_qpdf_decrypt_file$address() {
        return jpdfium_qpdf_decrypt_file.ADDR;
    }

    public static int jpdfium_qpdf_decrypt_file(java.lang.foreign.MemorySegment in_path, java.lang.foreign.MemorySegment out_path, java.lang.foreign.MemorySegment password) {
        MethodHandle handle = jpdfium_qpdf_decrypt_file.HANDLE;

        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_qpdf_decrypt_file", in_path, out_path, password);
            }

            int result = (int)handle.invokeExact(in_path, out_path, password);
            return result;
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable t) {
            throw new AssertionError("should not reach here", t);
        }
    }

    private static class jpdfium_brotli_decode {
        public static final FunctionDescriptor DESC;
        public static final MemorySegment ADDR;
        public static final MethodHandle HANDLE;

        static {
            DESC = FunctionDescriptor.of(JpdfiumH.C_INT, JpdfiumH.C_POINTER, JpdfiumH.C_LONG, JpdfiumH.C_POINTER, JpdfiumH.C_POINTER);
            ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_brotli_decode");
            HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
        }
    }

    public static FunctionDescriptor jpdfium_brotli_decode$descriptor() {
        return jpdfium_brotli_decode.DESC;
    }

    public static MethodHandle jpdfium_brotli_decode$handle() {
        return jpdfium_brotli_decode.HANDLE;
    }

    public static MemorySegment jpdfium_brotli_decode$address() {
        return jpdfium_brotli_decode.ADDR;
    }

    public static int jpdfium_brotli_decode(java.lang.foreign.MemorySegment compressed, long compressedLen, java.lang.foreign.MemorySegment output, java.lang.foreign.MemorySegment outputLen) {
        MethodHandle handle = jpdfium_brotli_decode.HANDLE;

        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_brotli_decode", compressed, compressedLen, output, outputLen);
            }

            int result = (int)handle.invokeExact(compressed, compressedLen, output, outputLen);
            return result;
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable t) {
            throw new AssertionError("should not reach here", t);
        }
    }

    private static class jpdfium_brotli_to_flate {
        public static final FunctionDescriptor DESC;
        public static final MemorySegment ADDR;
        public static final MethodHandle HANDLE;

        static {
            DESC = FunctionDescriptor.of(JpdfiumH.C_INT, JpdfiumH.C_POINTER, JpdfiumH.C_LONG, JpdfiumH.C_POINTER, JpdfiumH.C_POINTER);
            ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_brotli_to_flate");
            HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
        }
    }

    public static FunctionDescriptor jpdfium_brotli_to_flate$descriptor() {
        return jpdfium_brotli_to_flate.DESC;
    }

    public static MethodHandle jpdfium_brotli_to_flate$handle() {
        return jpdfium_brotli_to_flate.HANDLE;
    }

    public static MemorySegment jpdfium_brotli_to_flate$address() {
        return jpdfium_brotli_to_flate.ADDR;
    }

    public static int jpdfium_brotli_to_flate(java.lang.foreign.MemorySegment compressed, long compressedLen, java.lang.foreign.MemorySegment flateOutput, java.lang.foreign.MemorySegment flateLen) {
        MethodHandle handle = jpdfium_brotli_to_flate.HANDLE;

        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_brotli_to_flate", compressed, compressedLen, flateOutput, flateLen);
            }

            int result = (int)handle.invokeExact(compressed, compressedLen, flateOutput, flateLen);
            return result;
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable t) {
            throw new AssertionError("should not reach here", t);
        }
    }

    private static class jpdfium_pdfio_try_repair {
        public static final FunctionDescriptor DESC;
        public static final MemorySegment ADDR;
        public static final MethodHandle HANDLE;

        static {
            DESC = FunctionDescriptor.of(JpdfiumH.C_INT, JpdfiumH.C_POINTER, JpdfiumH.C_LONG, JpdfiumH.C_POINTER, JpdfiumH.C_POINTER, JpdfiumH.C_POINTER);
            ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_pdfio_try_repair");
            HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
        }
    }

    public static FunctionDescriptor jpdfium_pdfio_try_repair$descriptor() {
        return jpdfium_pdfio_try_repair.DESC;
    }

    public static MethodHandle jpdfium_pdfio_try_repair$handle() {
        return jpdfium_pdfio_try_repair.HANDLE;
    }

    public static MemorySegment jpdfium_pdfio_try_repair$address() {
        return jpdfium_pdfio_try_repair.ADDR;
    }

    public static int jpdfium_pdfio_try_repair(java.lang.foreign.MemorySegment input, long inputLen, java.lang.foreign.MemorySegment output, java.lang.foreign.MemorySegment outputLen, java.lang.foreign.MemorySegment pagesRecovered) {
        MethodHandle handle = jpdfium_pdfio_try_repair.HANDLE;

        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_pdfio_try_repair", input, inputLen, output, outputLen, pagesRecovered);
            }

            int result = (int)handle.invokeExact(input, inputLen, output, outputLen, pagesRecovered);
            return result;
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable t) {
            throw new AssertionError("should not reach here", t);
        }
    }

    private static class jpdfium_validate_icc_profile {
        public static final FunctionDescriptor DESC;
        public static final MemorySegment ADDR;
        public static final MethodHandle HANDLE;

        static {
            DESC = FunctionDescriptor.of(JpdfiumH.C_INT, JpdfiumH.C_POINTER, JpdfiumH.C_LONG, JpdfiumH.C_INT, JpdfiumH.C_POINTER);
            ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_validate_icc_profile");
            HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
        }
    }

    public static FunctionDescriptor jpdfium_validate_icc_profile$descriptor() {
        return jpdfium_validate_icc_profile.DESC;
    }

    public static MethodHandle jpdfium_validate_icc_profile$handle() {
        return jpdfium_validate_icc_profile.HANDLE;
    }

    public static MemorySegment jpdfium_validate_icc_profile$address() {
        return jpdfium_validate_icc_profile.ADDR;
    }

    public static int jpdfium_validate_icc_profile(java.lang.foreign.MemorySegment data, long len, int expectedComponents, java.lang.foreign.MemorySegment json) {
        MethodHandle handle = jpdfium_validate_icc_profile.HANDLE;

        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_validate_icc_profile", data, len, expectedComponents, json);
            }

            int result = (int)handle.invokeExact(data, len, expectedComponents, json);
            return result;
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable t) {
            throw new AssertionError("should not reach here", t);
        }
    }

    private static class jpdfium_generate_replacement_icc {
        public static final FunctionDescriptor DESC;
        public static final MemorySegment ADDR;
        public static final MethodHandle HANDLE;

        static {
            DESC = FunctionDescriptor.of(JpdfiumH.C_INT, JpdfiumH.C_INT, JpdfiumH.C_POINTER, JpdfiumH.C_POINTER);
            ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_generate_replacement_icc");
            HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
        }
    }

    public static FunctionDescriptor jpdfium_generate_replacement_icc$descriptor() {
        return jpdfium_generate_replacement_icc.DESC;
    }

    public static MethodHandle jpdfium_generate_replacement_icc$handle() {
        return jpdfium_generate_replacement_icc.HANDLE;
    }

    public static MemorySegment jpdfium_generate_replacement_icc$address() {
        return jpdfium_generate_replacement_icc.ADDR;
    }

    public static int jpdfium_generate_replacement_icc(int numComponents, java.lang.foreign.MemorySegment output, java.lang.foreign.MemorySegment outputLen) {
        MethodHandle handle = jpdfium_generate_replacement_icc.HANDLE;

        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_generate_replacement_icc", numComponents, output, outputLen);
            }

            int result = (int)handle.invokeExact(numComponents, output, outputLen);
            return result;
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable t) {
            throw new AssertionError("should not reach here", t);
        }
    }

    private static class jpdfium_validate_jpx_stream {
        public static final FunctionDescriptor DESC;
        public static final MemorySegment ADDR;
        public static final MethodHandle HANDLE;

        static {
            DESC = FunctionDescriptor.of(JpdfiumH.C_INT, JpdfiumH.C_POINTER, JpdfiumH.C_LONG, JpdfiumH.C_POINTER);
            ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_validate_jpx_stream");
            HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
        }
    }

    public static FunctionDescriptor jpdfium_validate_jpx_stream$descriptor() {
        return jpdfium_validate_jpx_stream.DESC;
    }

    public static MethodHandle jpdfium_validate_jpx_stream$handle() {
        return jpdfium_validate_jpx_stream.HANDLE;
    }

    public static MemorySegment jpdfium_validate_jpx_stream$address() {
        return jpdfium_validate_jpx_stream.ADDR;
    }

    public static int jpdfium_validate_jpx_stream(java.lang.foreign.MemorySegment data, long len, java.lang.foreign.MemorySegment json) {
        MethodHandle handle = jpdfium_validate_jpx_stream.HANDLE;

        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_validate_jpx_stream", data, len, json);
            }

            int result = (int)handle.invokeExact(data, len, json);
            return result;
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable t) {
            throw new AssertionError("should not reach here", t);
        }
    }

    private static class jpdfium_jpx_to_raw {
        public static final FunctionDescriptor DESC;
        public static final MemorySegment ADDR;
        public static final MethodHandle HANDLE;

        static {
            DESC = FunctionDescriptor.of(JpdfiumH.C_INT, JpdfiumH.C_POINTER, JpdfiumH.C_LONG, JpdfiumH.C_POINTER, JpdfiumH.C_POINTER, JpdfiumH.C_POINTER, JpdfiumH.C_POINTER, JpdfiumH.C_POINTER);
            ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_jpx_to_raw");
            HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
        }
    }

    public static FunctionDescriptor jpdfium_jpx_to_raw$descriptor() {
        return jpdfium_jpx_to_raw.DESC;
    }

    public static MethodHandle jpdfium_jpx_to_raw$handle() {
        return jpdfium_jpx_to_raw.HANDLE;
    }

    public static MemorySegment jpdfium_jpx_to_raw$address() {
        return jpdfium_jpx_to_raw.ADDR;
    }

    public static int jpdfium_jpx_to_raw(java.lang.foreign.MemorySegment data, long len, java.lang.foreign.MemorySegment output, java.lang.foreign.MemorySegment outputLen, java.lang.foreign.MemorySegment width, java.lang.foreign.MemorySegment height, java.lang.foreign.MemorySegment components) {
        MethodHandle handle = jpdfium_jpx_to_raw.HANDLE;

        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_jpx_to_raw", data, len, output, outputLen, width, height, components);
            }

            int result = (int)handle.invokeExact(data, len, output, outputLen, width, height, components);
            return result;
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable t) {
            throw new AssertionError("should not reach here", t);
        }
    }

    private static class jpdfium_image_to_pdf {
        public static final FunctionDescriptor DESC;
        public static final MemorySegment ADDR;
        public static final MethodHandle HANDLE;

        static {
            DESC = FunctionDescriptor.of(JpdfiumH.C_INT, JpdfiumH.C_POINTER, JpdfiumH.C_LONG, JpdfiumH.C_FLOAT, JpdfiumH.C_FLOAT, JpdfiumH.C_FLOAT, JpdfiumH.C_INT, JpdfiumH.C_INT, JpdfiumH.C_POINTER);
            ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_image_to_pdf");
            HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
        }
    }

    public static FunctionDescriptor jpdfium_image_to_pdf$descriptor() {
        return jpdfium_image_to_pdf.DESC;
    }

    public static MethodHandle jpdfium_image_to_pdf$handle() {
        return jpdfium_image_to_pdf.HANDLE;
    }

    public static MemorySegment jpdfium_image_to_pdf$address() {
        return jpdfium_image_to_pdf.ADDR;
    }

    public static int jpdfium_image_to_pdf(java.lang.foreign.MemorySegment image_data, long image_len, float page_width, float page_height, float margin, int position, int image_format, java.lang.foreign.MemorySegment doc_handle) {
        MethodHandle handle = jpdfium_image_to_pdf.HANDLE;

        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_image_to_pdf", image_data, image_len, page_width, page_height, margin, position, image_format, doc_handle);
            }

            int result = (int)handle.invokeExact(image_data, image_len, page_width, page_height, margin, position, image_format, doc_handle);
            return result;
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable t) {
            throw new AssertionError("should not reach here", t);
        }
    }

    private static class jpdfium_doc_add_image_page {
        public static final FunctionDescriptor DESC;
        public static final MemorySegment ADDR;
        public static final MethodHandle HANDLE;

        static {
            DESC = FunctionDescriptor.of(JpdfiumH.C_INT, JpdfiumH.C_LONG, JpdfiumH.C_POINTER, JpdfiumH.C_LONG, JpdfiumH.C_FLOAT, JpdfiumH.C_FLOAT, JpdfiumH.C_FLOAT, JpdfiumH.C_INT, JpdfiumH.C_INT, JpdfiumH.C_INT);
            ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_doc_add_image_page");
            HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
        }
    }

    public static FunctionDescriptor jpdfium_doc_add_image_page$descriptor() {
        return jpdfium_doc_add_image_page.DESC;
    }

    public static MethodHandle jpdfium_doc_add_image_page$handle() {
        return jpdfium_doc_add_image_page.HANDLE;
    }

    public static MemorySegment jpdfium_doc_add_image_page$address() {
        return jpdfium_doc_add_image_page.ADDR;
    }
}
