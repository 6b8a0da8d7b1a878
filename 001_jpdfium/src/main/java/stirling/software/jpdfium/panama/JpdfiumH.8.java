package stirling.software.jpdfium.panama;

import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.invoke.MethodHandle;

/*
 * Native downcall bindings for the qpdf-based PDF operations: inspect, set document info, sanitize,
 * merge, extract pages, encrypt and decrypt. Each binding has a descriptor, a symbol address and a
 * method handle, most also a wrapper method.
 */
public class JpdfiumH extends JpdfiumH$shared {

    static final SymbolLookup SYMBOL_LOOKUP =
        SymbolLookup.loaderLookup().or(Linker.nativeLinker().defaultLookup());

    private static class jpdfium_qpdf_inspect_file {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            JpdfiumH.C_INT,
            JpdfiumH.C_POINTER,
            JpdfiumH.C_POINTER,
            JpdfiumH.C_POINTER
        );

        public static final MemorySegment ADDR = SYMBOL_LOOKUP.find("jpdfium_qpdf_inspect_file")
            .orElse(null);

        public static final MethodHandle HANDLE = ADDR != null ? Linker.nativeLinker().downcallHandle(ADDR, DESC) : null;
    }

    public static FunctionDescriptor jpdfium_qpdf_inspect_file$descriptor() {
        return jpdfium_qpdf_inspect_file.DESC;
    }

    public static MethodHandle jpdfium_qpdf_inspect_file$handle() {
        return jpdfium_qpdf_inspect_file.HANDLE;
    }

    public static MemorySegment jpdfium_qpdf_inspect_file$address() {
        return jpdfium_qpdf_inspect_file.ADDR;
    }

    public static int jpdfium_qpdf_inspect_file(MemorySegment in_path, MemorySegment password, MemorySegment json) {
        var mh$ = jpdfium_qpdf_inspect_file.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_qpdf_inspect_file", in_path, password, json);
            }
            return (int) mh$.invokeExact(in_path, password, json);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class jpdfium_qpdf_set_docinfo {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            JpdfiumH.C_INT,
            JpdfiumH.C_POINTER,
            JpdfiumH.C_LONG,
            JpdfiumH.C_POINTER,
            JpdfiumH.C_POINTER,
            JpdfiumH.C_INT,
            JpdfiumH.C_POINTER,
            JpdfiumH.C_POINTER,
            JpdfiumH.C_POINTER
        );

        public static final MemorySegment ADDR = SYMBOL_LOOKUP.find("jpdfium_qpdf_set_docinfo")
            .orElse(null);

        public static final MethodHandle HANDLE = ADDR != null ? Linker.nativeLinker().downcallHandle(ADDR, DESC) : null;
    }

    public static FunctionDescriptor jpdfium_qpdf_set_docinfo$descriptor() {
        return jpdfium_qpdf_set_docinfo.DESC;
    }

    public static MethodHandle jpdfium_qpdf_set_docinfo$handle() {
        return jpdfium_qpdf_set_docinfo.HANDLE;
    }

    public static MemorySegment jpdfium_qpdf_set_docinfo$address() {
        return jpdfium_qpdf_set_docinfo.ADDR;
    }

    public static int jpdfium_qpdf_set_docinfo(
        MemorySegment input,
        long inputLen,
        MemorySegment keys,
        MemorySegment values,
        int count,
        MemorySegment password,
        MemorySegment output,
        MemorySegment outputLen
    ) {
        var mh$ = jpdfium_qpdf_set_docinfo.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall(
                    "jpdfium_qpdf_set_docinfo",
                    input,
                    inputLen,
                    keys,
                    values,
                    count,
                    password,
                    output,
                    outputLen
                );
            }
            return (int) mh$.invokeExact(input, inputLen, keys, values, count, password, output, outputLen);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class jpdfium_qpdf_set_docinfo_file {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            JpdfiumH.C_INT,
            JpdfiumH.C_POINTER,
            JpdfiumH.C_POINTER,
            JpdfiumH.C_POINTER,
            JpdfiumH.C_POINTER,
            JpdfiumH.C_INT,
            JpdfiumH.C_POINTER
        );

        public static final MemorySegment ADDR = SYMBOL_LOOKUP.find("jpdfium_qpdf_set_docinfo_file")
            .orElse(null);

        public static final MethodHandle HANDLE = ADDR != null ? Linker.nativeLinker().downcallHandle(ADDR, DESC) : null;
    }

    public static FunctionDescriptor jpdfium_qpdf_set_docinfo_file$descriptor() {
        return jpdfium_qpdf_set_docinfo_file.DESC;
    }

    public static MethodHandle jpdfium_qpdf_set_docinfo_file$handle() {
        return jpdfium_qpdf_set_docinfo_file.HANDLE;
    }

    public static MemorySegment jpdfium_qpdf_set_docinfo_file$address() {
        return jpdfium_qpdf_set_docinfo_file.ADDR;
    }

    public static int jpdfium_qpdf_set_docinfo_file(
        MemorySegment in_path,
        MemorySegment out_path,
        MemorySegment keys,
        MemorySegment values,
        int count,
        MemorySegment password
    ) {
        var mh$ = jpdfium_qpdf_set_docinfo_file.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall(
                    "jpdfium_qpdf_set_docinfo_file",
                    in_path,
                    out_path,
                    keys,
                    values,
                    count,
                    password
                );
            }
            return (int) mh$.invokeExact(in_path, out_path, keys, values, count, password);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class jpdfium_qpdf_sanitize {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            JpdfiumH.C_INT,
            JpdfiumH.C_POINTER,
            JpdfiumH.C_LONG,
            JpdfiumH.C_POINTER,
            JpdfiumH.C_POINTER,
            JpdfiumH.C_INT
        );

        public static final MemorySegment ADDR = SYMBOL_LOOKUP.find("jpdfium_qpdf_sanitize")
            .orElse(null);

        public static final MethodHandle HANDLE = ADDR != null ? Linker.nativeLinker().downcallHandle(ADDR, DESC) : null;
    }

    public static FunctionDescriptor jpdfium_qpdf_sanitize$descriptor() {
        return jpdfium_qpdf_sanitize.DESC;
    }

    public static MethodHandle jpdfium_qpdf_sanitize$handle() {
        return jpdfium_qpdf_sanitize.HANDLE;
    }

    public static MemorySegment jpdfium_qpdf_sanitize$address() {
        return jpdfium_qpdf_sanitize.ADDR;
    }

    public static int jpdfium_qpdf_sanitize(
        MemorySegment input,
        long inputLen,
        MemorySegment output,
        MemorySegment outputLen,
        int flags
    ) {
        var mh$ = jpdfium_qpdf_sanitize.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_qpdf_sanitize", input, inputLen, output, outputLen, flags);
            }
            return (int) mh$.invokeExact(input, inputLen, output, outputLen, flags);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class jpdfium_qpdf_sanitize_file {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            JpdfiumH.C_INT,
            JpdfiumH.C_POINTER,
            JpdfiumH.C_POINTER,
            JpdfiumH.C_INT
        );

        public static final MemorySegment ADDR = SYMBOL_LOOKUP.findOrThrow("jpdfium_qpdf_sanitize_file");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static FunctionDescriptor jpdfium_qpdf_sanitize_file$descriptor() {
        return jpdfium_qpdf_sanitize_file.DESC;
    }

    public static MethodHandle jpdfium_qpdf_sanitize_file$handle() {
        return jpdfium_qpdf_sanitize_file.HANDLE;
    }

    public static MemorySegment jpdfium_qpdf_sanitize_file$address() {
        return jpdfium_qpdf_sanitize_file.ADDR;
    }

    public static int jpdfium_qpdf_sanitize_file(MemorySegment in_path, MemorySegment out_path, int flags) {
        var mh$ = jpdfium_qpdf_sanitize_file.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_qpdf_sanitize_file", in_path, out_path, flags);
            }
            return (int) mh$.invokeExact(in_path, out_path, flags);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class jpdfium_qpdf_merge {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            JpdfiumH.C_INT,
            JpdfiumH.C_POINTER,
            JpdfiumH.C_POINTER,
            JpdfiumH.C_INT,
            JpdfiumH.C_POINTER,
            JpdfiumH.C_POINTER
        );

        public static final MemorySegment ADDR = SYMBOL_LOOKUP.find("jpdfium_qpdf_merge")
            .orElse(null);

        public static final MethodHandle HANDLE = ADDR != null ? Linker.nativeLinker().downcallHandle(ADDR, DESC) : null;
    }

    public static FunctionDescriptor jpdfium_qpdf_merge$descriptor() {
        return jpdfium_qpdf_merge.DESC;
    }

    public static MethodHandle jpdfium_qpdf_merge$handle() {
        return jpdfium_qpdf_merge.HANDLE;
    }

    public static MemorySegment jpdfium_qpdf_merge$address() {
        return jpdfium_qpdf_merge.ADDR;
    }

    public static int jpdfium_qpdf_merge(
        MemorySegment inputs,
        MemorySegment inputLens,
        int count,
        MemorySegment output,
        MemorySegment outputLen
    ) {
        var mh$ = jpdfium_qpdf_merge.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_qpdf_merge", inputs, inputLens, count, output, outputLen);
            }
            return (int) mh$.invokeExact(inputs, inputLens, count, output, outputLen);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class jpdfium_qpdf_merge_files {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            JpdfiumH.C_INT,
            JpdfiumH.C_POINTER,
            JpdfiumH.C_INT,
            JpdfiumH.C_POINTER
        );

        public static final MemorySegment ADDR = SYMBOL_LOOKUP.findOrThrow("jpdfium_qpdf_merge_files");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static FunctionDescriptor jpdfium_qpdf_merge_files$descriptor() {
        return jpdfium_qpdf_merge_files.DESC;
    }

    public static MethodHandle jpdfium_qpdf_merge_files$handle() {
        return jpdfium_qpdf_merge_files.HANDLE;
    }

    public static MemorySegment jpdfium_qpdf_merge_files$address() {
        return jpdfium_qpdf_merge_files.ADDR;
    }

    public static int jpdfium_qpdf_merge_files(MemorySegment paths, int count, MemorySegment out_path) {
        var mh$ = jpdfium_qpdf_merge_files.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_qpdf_merge_files", paths, count, out_path);
            }
            return (int) mh$.invokeExact(paths, count, out_path);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class jpdfium_qpdf_extract_pages {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            JpdfiumH.C_INT,
            JpdfiumH.C_POINTER,
            JpdfiumH.C_LONG,
            JpdfiumH.C_POINTER,
            JpdfiumH.C_INT,
            JpdfiumH.C_POINTER,
            JpdfiumH.C_POINTER
        );

        public static final MemorySegment ADDR = SYMBOL_LOOKUP.find("jpdfium_qpdf_extract_pages")
            .orElse(null);

        public static final MethodHandle HANDLE = ADDR != null ? Linker.nativeLinker().downcallHandle(ADDR, DESC) : null;
    }

    public static FunctionDescriptor jpdfium_qpdf_extract_pages$descriptor() {
        return jpdfium_qpdf_extract_pages.DESC;
    }

    public static MethodHandle jpdfium_qpdf_extract_pages$handle() {
        return jpdfium_qpdf_extract_pages.HANDLE;
    }

    public static MemorySegment jpdfium_qpdf_extract_pages$address() {
        return jpdfium_qpdf_extract_pages.ADDR;
    }

    public static int jpdfium_qpdf_extract_pages(
        MemorySegment input,
        long inputLen,
        MemorySegment pageIndices,
        int pageCount,
        MemorySegment output,
        MemorySegment outputLen
    ) {
        var mh$ = jpdfium_qpdf_extract_pages.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_qpdf_extract_pages", input, inputLen, pageIndices, pageCount, output, outputLen);
            }
            return (int) mh$.invokeExact(input, inputLen, pageIndices, pageCount, output, outputLen);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class jpdfium_qpdf_extract_pages_file {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            JpdfiumH.C_INT,
            JpdfiumH.C_POINTER,
            JpdfiumH.C_POINTER,
            JpdfiumH.C_INT,
            JpdfiumH.C_POINTER
        );

        public static final MemorySegment ADDR = SYMBOL_LOOKUP.findOrThrow("jpdfium_qpdf_extract_pages_file");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static FunctionDescriptor jpdfium_qpdf_extract_pages_file$descriptor() {
        return jpdfium_qpdf_extract_pages_file.DESC;
    }

    public static MethodHandle jpdfium_qpdf_extract_pages_file$handle() {
        return jpdfium_qpdf_extract_pages_file.HANDLE;
    }

    public static MemorySegment jpdfium_qpdf_extract_pages_file$address() {
        return jpdfium_qpdf_extract_pages_file.ADDR;
    }

    public static int jpdfium_qpdf_extract_pages_file(
        MemorySegment in_path,
        MemorySegment pageIndices,
        int pageCount,
        MemorySegment out_path
    ) {
        var mh$ = jpdfium_qpdf_extract_pages_file.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_qpdf_extract_pages_file", in_path, pageIndices, pageCount, out_path);
            }
            return (int) mh$.invokeExact(in_path, pageIndices, pageCount, out_path);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class jpdfium_qpdf_encrypt {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            JpdfiumH.C_INT,
            JpdfiumH.C_POINTER,
            JpdfiumH.C_LONG,
            JpdfiumH.C_POINTER,
            JpdfiumH.C_POINTER,
            JpdfiumH.C_INT,
            JpdfiumH.C_INT,
            JpdfiumH.C_POINTER,
            JpdfiumH.C_POINTER
        );

        public static final MemorySegment ADDR = SYMBOL_LOOKUP.find("jpdfium_qpdf_encrypt")
            .orElse(null);

        public static final MethodHandle HANDLE = ADDR != null ? Linker.nativeLinker().downcallHandle(ADDR, DESC) : null;
    }

    public static FunctionDescriptor jpdfium_qpdf_encrypt$descriptor() {
        return jpdfium_qpdf_encrypt.DESC;
    }

    public static MethodHandle jpdfium_qpdf_encrypt$handle() {
        return jpdfium_qpdf_encrypt.HANDLE;
    }

    public static MemorySegment jpdfium_qpdf_encrypt$address() {
        return jpdfium_qpdf_encrypt.ADDR;
    }

    public static int jpdfium_qpdf_encrypt(
        MemorySegment input,
        long inputLen,
        MemorySegment userPassword,
        MemorySegment ownerPassword,
        int permissions,
        int keyLength,
        MemorySegment output,
        MemorySegment outputLen
    ) {
        var mh$ = jpdfium_qpdf_encrypt.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall(
                    "jpdfium_qpdf_encrypt",
                    input,
                    inputLen,
                    userPassword,
                    ownerPassword,
                    permissions,
                    keyLength,
                    output,
                    outputLen
                );
            }
            return (int) mh$.invokeExact(
                input,
                inputLen,
                userPassword,
                ownerPassword,
                permissions,
                keyLength,
                output,
                outputLen
            );
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    private static class jpdfium_qpdf_decrypt {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            JpdfiumH.C_INT,
            JpdfiumH.C_POINTER,
            JpdfiumH.C_LONG,
            JpdfiumH.C_POINTER,
            JpdfiumH.C_POINTER,
            JpdfiumH.C_POINTER
        );

        public static final MemorySegment ADDR = SYMBOL_LOOKUP.find("jpdfium_qpdf_decrypt")
            .orElse(null);

        public static final MethodHandle HANDLE = ADDR != null ? Linker.nativeLinker().downcallHandle(ADDR, DESC) : null;
    }

    public static FunctionDescriptor jpdfium_qpdf_decrypt$descriptor() {
        return jpdfium_qpdf_decrypt.DESC;
    }

    public static MethodHandle jpdfium_qpdf_decrypt$handle() {
        return jpdfium_qpdf_decrypt.HANDLE;
    }

    public static MemorySegment jpdfium_qpdf_decrypt$address() {
        return jpdfium_qpdf_decrypt.ADDR;
    }

}
