package stirling.software.jpdfium.panama;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.invoke.MethodHandle;

/**
 * Java bindings for the native functions of the jpdfium library: descriptors, downcall handles,
 * addresses and invoking wrappers.
 */
public class JpdfiumH extends JpdfiumH$shared {

    JpdfiumH() {
        // Should not be called directly
    }

    static final Arena LIBRARY_ARENA = Arena.ofAuto();

    static final SymbolLookup SYMBOL_LOOKUP = SymbolLookup.loaderLookup()
            .or(Linker.nativeLinker().defaultLookup());

    private static class jpdfium_abi_version {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            JpdfiumH.C_INT
        );
        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_abi_version");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int jpdfium_abi_version()
     * }
     */
    public static FunctionDescriptor jpdfium_abi_version$descriptor() {
        return jpdfium_abi_version.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int jpdfium_abi_version()
     * }
     */
    public static MethodHandle jpdfium_abi_version$handle() {
        return jpdfium_abi_version.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int jpdfium_abi_version()
     * }
     */
    public static MemorySegment jpdfium_abi_version$address() {
        return jpdfium_abi_version.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int jpdfium_abi_version()
     * }
     */
    public static int jpdfium_abi_version() {
        var mh$ = jpdfium_abi_version.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_abi_version");
            }
            return (int)mh$.invokeExact();
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable x$) {
            throw new AssertionError("should not reach here", x$);
        }
    }

    private static class jpdfium_abi_query {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            JpdfiumH.C_LONG,
            JpdfiumH.C_INT
        );
        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_abi_query");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * long jpdfium_abi_query(int query)
     * }
     */
    public static FunctionDescriptor jpdfium_abi_query$descriptor() {
        return jpdfium_abi_query.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * long jpdfium_abi_query(int query)
     * }
     */
    public static MethodHandle jpdfium_abi_query$handle() {
        return jpdfium_abi_query.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * long jpdfium_abi_query(int query)
     * }
     */
    public static MemorySegment jpdfium_abi_query$address() {
        return jpdfium_abi_query.ADDR;
    }

    /**
     * {@snippet lang=c :
     * long jpdfium_abi_query(int query)
     * }
     */
    public static long jpdfium_abi_query(int query) {
        var mh$ = jpdfium_abi_query.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_abi_query", query);
            }
            return (long)mh$.invokeExact(query);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable x$) {
            throw new AssertionError("should not reach here", x$);
        }
    }

    private static class jpdfium_init {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            JpdfiumH.C_INT
        );
        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_init");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int jpdfium_init()
     * }
     */
    public static FunctionDescriptor jpdfium_init$descriptor() {
        return jpdfium_init.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int jpdfium_init()
     * }
     */
    public static MethodHandle jpdfium_init$handle() {
        return jpdfium_init.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int jpdfium_init()
     * }
     */
    public static MemorySegment jpdfium_init$address() {
        return jpdfium_init.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int jpdfium_init()
     * }
     */
    public static int jpdfium_init() {
        var mh$ = jpdfium_init.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_init");
            }
            return (int)mh$.invokeExact();
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable x$) {
            throw new AssertionError("should not reach here", x$);
        }
    }

    private static class jpdfium_init_ex {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            JpdfiumH.C_INT,
            JpdfiumH.C_INT
        );
        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_init_ex");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int jpdfium_init_ex(int renderer)
     * }
     */
    public static FunctionDescriptor jpdfium_init_ex$descriptor() {
        return jpdfium_init_ex.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int jpdfium_init_ex(int renderer)
     * }
     */
    public static MethodHandle jpdfium_init_ex$handle() {
        return jpdfium_init_ex.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int jpdfium_init_ex(int renderer)
     * }
     */
    public static MemorySegment jpdfium_init_ex$address() {
        return jpdfium_init_ex.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int jpdfium_init_ex(int renderer)
     * }
     */
    public static int jpdfium_init_ex(int renderer) {
        var mh$ = jpdfium_init_ex.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_init_ex", renderer);
            }
            return (int)mh$.invokeExact(renderer);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable x$) {
            throw new AssertionError("should not reach here", x$);
        }
    }

    private static class jpdfium_active_renderer {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            JpdfiumH.C_INT
        );
        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_active_renderer");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int jpdfium_active_renderer()
     * }
     */
    public static FunctionDescriptor jpdfium_active_renderer$descriptor() {
        return jpdfium_active_renderer.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int jpdfium_active_renderer()
     * }
     */
    public static MethodHandle jpdfium_active_renderer$handle() {
        return jpdfium_active_renderer.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int jpdfium_active_renderer()
     * }
     */
    public static MemorySegment jpdfium_active_renderer$address() {
        return jpdfium_active_renderer.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int jpdfium_active_renderer()
     * }
     */
    public static int jpdfium_active_renderer() {
        var mh$ = jpdfium_active_renderer.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_active_renderer");
            }
            return (int)mh$.invokeExact();
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable x$) {
            throw new AssertionError("should not reach here", x$);
        }
    }

    private static class jpdfium_destroy {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(
        );
        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_destroy");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * void jpdfium_destroy()
     * }
     */
    public static FunctionDescriptor jpdfium_destroy$descriptor() {
        return jpdfium_destroy.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * void jpdfium_destroy()
     * }
     */
    public static MethodHandle jpdfium_destroy$handle() {
        return jpdfium_destroy.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * void jpdfium_destroy()
     * }
     */
    public static MemorySegment jpdfium_destroy$address() {
        return jpdfium_destroy.ADDR;
    }

    /**
     * {@snippet lang=c :
     * void jpdfium_destroy()
     * }
     */
    public static void jpdfium_destroy() {
        var mh$ = jpdfium_destroy.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_destroy");
            }
            mh$.invokeExact();
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable x$) {
            throw new AssertionError("should not reach here", x$);
        }
    }

    private static class jpdfium_doc_raw_handle {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            JpdfiumH.C_LONG,
            JpdfiumH.C_LONG
        );
        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_doc_raw_handle");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * long jpdfium_doc_raw_handle(long doc)
     * }
     */
    public static FunctionDescriptor jpdfium_doc_raw_handle$descriptor() {
        return jpdfium_doc_raw_handle.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * long jpdfium_doc_raw_handle(long doc)
     * }
     */
    public static MethodHandle jpdfium_doc_raw_handle$handle() {
        return jpdfium_doc_raw_handle.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * long jpdfium_doc_raw_handle(long doc)
     * }
     */
    public static MemorySegment jpdfium_doc_raw_handle$address() {
        return jpdfium_doc_raw_handle.ADDR;
    }

    /**
     * {@snippet lang=c :
     * long jpdfium_doc_raw_handle(long doc)
     * }
     */
    public static long jpdfium_doc_raw_handle(long doc) {
        var mh$ = jpdfium_doc_raw_handle.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_doc_raw_handle", doc);
            }
            return (long)mh$.invokeExact(doc);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable x$) {
            throw new AssertionError("should not reach here", x$);
        }
    }

    private static class jpdfium_page_raw_handle {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            JpdfiumH.C_LONG,
            JpdfiumH.C_LONG
        );
        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_page_raw_handle");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * long jpdfium_page_raw_handle(long page)
     * }
     */
    public static FunctionDescriptor jpdfium_page_raw_handle$descriptor() {
        return jpdfium_page_raw_handle.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * long jpdfium_page_raw_handle(long page)
     * }
     */
    public static MethodHandle jpdfium_page_raw_handle$handle() {
        return jpdfium_page_raw_handle.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * long jpdfium_page_raw_handle(long page)
     * }
     */
    public static MemorySegment jpdfium_page_raw_handle$address() {
        return jpdfium_page_raw_handle.ADDR;
    }

    /**
     * {@snippet lang=c :
     * long jpdfium_page_raw_handle(long page)
     * }
     */
    public static long jpdfium_page_raw_handle(long page) {
        var mh$ = jpdfium_page_raw_handle.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_page_raw_handle", page);
            }
            return (long)mh$.invokeExact(page);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable x$) {
            throw new AssertionError("should not reach here", x$);
        }
    }

    private static class jpdfium_page_doc_raw_handle {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            JpdfiumH.C_LONG,
            JpdfiumH.C_LONG
        );
        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_page_doc_raw_handle");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * long jpdfium_page_doc_raw_handle(long page)
     * }
     */
    public static FunctionDescriptor jpdfium_page_doc_raw_handle$descriptor() {
        return jpdfium_page_doc_raw_handle.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * long jpdfium_page_doc_raw_handle(long page)
     * }
     */
    public static MethodHandle jpdfium_page_doc_raw_handle$handle() {
        return jpdfium_page_doc_raw_handle.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * long jpdfium_page_doc_raw_handle(long page)
     * }
     */
    public static MemorySegment jpdfium_page_doc_raw_handle$address() {
        return jpdfium_page_doc_raw_handle.ADDR;
    }

    /**
     * {@snippet lang=c :
     * long jpdfium_page_doc_raw_handle(long page)
     * }
     */
    public static long jpdfium_page_doc_raw_handle(long page) {
        var mh$ = jpdfium_page_doc_raw_handle.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_page_doc_raw_handle", page);
            }
            return (long)mh$.invokeExact(page);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable x$) {
            throw new AssertionError("should not reach here", x$);
        }
    }

    private static class jpdfium_doc_create {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            JpdfiumH.C_INT,
            JpdfiumH.C_POINTER
        );
        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_doc_create");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int jpdfium_doc_create(void** handle)
     * }
     */
    public static FunctionDescriptor jpdfium_doc_create$descriptor() {
        return jpdfium_doc_create.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int jpdfium_doc_create(void** handle)
     * }
     */
    public static MethodHandle jpdfium_doc_create$handle() {
        return jpdfium_doc_create.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int jpdfium_doc_create(void** handle)
     * }
     */
    public static MemorySegment jpdfium_doc_create$address() {
        return jpdfium_doc_create.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int jpdfium_doc_create(void** handle)
     * }
     */
    public static int jpdfium_doc_create(MemorySegment handle) {
        var mh$ = jpdfium_doc_create.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_doc_create", handle);
            }
            return (int)mh$.invokeExact(handle);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable x$) {
            throw new AssertionError("should not reach here", x$);
        }
    }

    private static class jpdfium_doc_open {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            JpdfiumH.C_INT,
            JpdfiumH.C_POINTER,
            JpdfiumH.C_POINTER
        );
        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_doc_open");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int jpdfium_doc_open(const char* path, void** handle)
     * }
     */
    public static FunctionDescriptor jpdfium_doc_open$descriptor() {
        return jpdfium_doc_open.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int jpdfium_doc_open(const char* path, void** handle)
     * }
     */
    public static MethodHandle jpdfium_doc_open$handle() {
        return jpdfium_doc_open.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int jpdfium_doc_open(const char* path, void** handle)
     * }
     */
    public static MemorySegment jpdfium_doc_open$address() {
        return jpdfium_doc_open.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int jpdfium_doc_open(const char* path, void** handle)
     * }
     */
    public static int jpdfium_doc_open(MemorySegment path, MemorySegment handle) {
        var mh$ = jpdfium_doc_open.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_doc_open", path, handle);
            }
            return (int)mh$.invokeExact(path, handle);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable x$) {
            throw new AssertionError("should not reach here", x$);
        }
    }

    private static class jpdfium_doc_open_bytes {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            JpdfiumH.C_INT,
            JpdfiumH.C_POINTER,
            JpdfiumH.C_LONG,
            JpdfiumH.C_POINTER
        );
        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_doc_open_bytes");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int jpdfium_doc_open_bytes(const uint8_t* data, long len, void** handle)
     * }
     */
    public static FunctionDescriptor jpdfium_doc_open_bytes$descriptor() {
        return jpdfium_doc_open_bytes.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int jpdfium_doc_open_bytes(const uint8_t* data, long len, void** handle)
     * }
     */
    public static MethodHandle jpdfium_doc_open_bytes$handle() {
        return jpdfium_doc_open_bytes.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int jpdfium_doc_open_bytes(const uint8_t* data, long len, void** handle)
     * }
     */
    public static MemorySegment jpdfium_doc_open_bytes$address() {
        return jpdfium_doc_open_bytes.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int jpdfium_doc_open_bytes(const uint8_t* data, long len, void** handle)
     * }
     */
    public static int jpdfium_doc_open_bytes(MemorySegment data, long len, MemorySegment handle) {
        var mh$ = jpdfium_doc_open_bytes.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_doc_open_bytes", data, len, handle);
            }
            return (int)mh$.invokeExact(data, len, handle);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable x$) {
            throw new AssertionError("should not reach here", x$);
        }
    }

    private static class jpdfium_doc_open_bytes_protected {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            JpdfiumH.C_INT,
            JpdfiumH.C_POINTER,
            JpdfiumH.C_LONG,
            JpdfiumH.C_POINTER,
            JpdfiumH.C_POINTER
        );
        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_doc_open_bytes_protected");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int jpdfium_doc_open_bytes_protected(const uint8_t* data, long len, const char* password, void**
     * handle)
     * }
     */
    public static FunctionDescriptor jpdfium_doc_open_bytes_protected$descriptor() {
        return jpdfium_doc_open_bytes_protected.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int jpdfium_doc_open_bytes_protected(const uint8_t* data, long len, const char* password, void**
     * handle)
     * }
     */
    public static MethodHandle jpdfium_doc_open_bytes_protected$handle() {
        return jpdfium_doc_open_bytes_protected.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int jpdfium_doc_open_bytes_protected(const uint8_t* data, long len, const char* password, void**
     * handle)
     * }
     */
    public static MemorySegment jpdfium_doc_open_bytes_protected$address() {
        return jpdfium_doc_open_bytes_protected.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int jpdfium_doc_open_bytes_protected(const uint8_t* data, long len, const char* password, void**
     * handle)
     * }
     */
    public static int jpdfium_doc_open_bytes_protected(MemorySegment data, long len, MemorySegment password, MemorySegment handle) {
        var mh$ = jpdfium_doc_open_bytes_protected.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_doc_open_bytes_protected", data, len, password, handle);
            }
            return (int)mh$.invokeExact(data, len, password, handle);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable x$) {
            throw new AssertionError("should not reach here", x$);
        }
    }

    private static class jpdfium_doc_open_protected {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            JpdfiumH.C_INT,
            JpdfiumH.C_POINTER,
            JpdfiumH.C_POINTER,
            JpdfiumH.C_POINTER
        );
        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_doc_open_protected");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int jpdfium_doc_open_protected(const char* path, const char* password, void** handle)
     * }
     */
    public static FunctionDescriptor jpdfium_doc_open_protected$descriptor() {
        return jpdfium_doc_open_protected.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int jpdfium_doc_open_protected(const char* path, const char* password, void** handle)
     * }
     */
    public static MethodHandle jpdfium_doc_open_protected$handle() {
        return jpdfium_doc_open_protected.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int jpdfium_doc_open_protected(const char* path, const char* password, void** handle)
     * }
     */
    public static MemorySegment jpdfium_doc_open_protected$address() {
        return jpdfium_doc_open_protected.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int jpdfium_doc_open_protected(const char* path, const char* password, void** handle)
     * }
     */
    public static int jpdfium_doc_open_protected(MemorySegment path, MemorySegment password, MemorySegment handle) {
        var mh$ = jpdfium_doc_open_protected.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_doc_open_protected", path, password, handle);
            }
            return (int)mh$.invokeExact(path, password, handle);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable x$) {
            throw new AssertionError("should not reach here", x$);
        }
    }

    private static class jpdfium_doc_page_count {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            JpdfiumH.C_INT,
            JpdfiumH.C_LONG,
            JpdfiumH.C_POINTER
        );
        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_doc_page_count");
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int jpdfium_doc_page_count(long, int*)
     * }
     */
    public static FunctionDescriptor jpdfium_doc_page_count$descriptor() {
        return jpdfium_doc_page_count.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int jpdfium_doc_page_count(long, int*)
     * }
     */
    public static MethodHandle jpdfium_doc_page_count$handle() {
        return jpdfium_doc_page_count.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int jpdfium_doc_page_count(long, int*)
     * }
     */
    public static MemorySegment jpdfium_doc_page_count$address() {
        return jpdfium_doc_page_count.ADDR;
    }

}
