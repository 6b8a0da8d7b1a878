/*
 * Exposes each native function of the jpdfium library to Java through the foreign function and
 * memory API. For every native function, a private nested holder class builds a FunctionDescriptor
 * from the shared C layouts, resolves the symbol through SYMBOL_LOOKUP and links a downcall
 * MethodHandle. Public $descriptor, $handle and $address accessors hand out those three fields. A
 * static wrapper of the same name optionally traces the call and then invokes the handle with
 * invokeExact. Each holder is its own class, so its lookup and linking run only when one of its
 * members is first touched, and the native library must be loaded by then. Results come back as
 * raw int or long values, and other outputs are written by native code through pointer segments
 * the caller supplies.
 */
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

    /**
     * Every binding in this class is static, so an instance would hold nothing. Package-private
     * access still lets code in this package create one, so keeping instances out relies on
     * convention.
     */
    JpdfiumH() {
        // Should not be called directly
    }

    /**
     * An automatic arena: segments allocated from it are released by the garbage collector once
     * they become unreachable, and it cannot be closed explicitly. Because it is held in a static
     * final field, the arena stays reachable for as long as this class stays loaded.
     */
    static final Arena LIBRARY_ARENA = Arena.ofAuto();

    /**
     * Names are searched first in the libraries that this class's loader has loaded through
     * System.load or System.loadLibrary, then in the linker's default lookup of common system
     * libraries. The jpdfium library must therefore be loaded before any holder class below
     * initializes. If it is not, every findOrThrow call fails on first use.
     */
    static final SymbolLookup SYMBOL_LOOKUP = SymbolLookup.loaderLookup()
            .or(Linker.nativeLinker().defaultLookup());

    /**
     * Holds the three linked objects for one native function. The static fields initialize
     * together the first time any of them is read, in declaration order: DESC, then ADDR, then
     * HANDLE, which needs the other two. If the symbol is absent, findOrThrow throws
     * NoSuchElementException inside the class initializer. That surfaces as
     * ExceptionInInitializerError on the first access and as NoClassDefFoundError on every later
     * access to this holder.
     */
    private static class jpdfium_abi_version {
        /**
         * No argument layouts and one int result, so the linked handle has type ()int. The
         * wrapper's call site has to reproduce that type exactly.
         */
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            JpdfiumH.C_INT
        );
        /**
         * This runs during holder initialization, not when JpdfiumH loads. A library missing this
         * one symbol only breaks code that touches this binding.
         */
        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_abi_version");
        /**
         * downcallHandle derives the handle's Java type from the descriptor's layouts and binds it
         * to the address. Calling the handle then transfers control to the native entry point with
         * arguments laid out by the platform's C calling convention.
         */
        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    /**
     * Function descriptor for:
     * {@snippet lang=c :
     * int jpdfium_abi_version()
     * }
     */
    public static FunctionDescriptor jpdfium_abi_version$descriptor() {
        // Reading DESC initializes the whole holder, ADDR lookup included. So even this accessor
        // throws when the symbol cannot be found, although the descriptor itself needs no lookup.
        return jpdfium_abi_version.DESC;
    }

    /**
     * Downcall method handle for:
     * {@snippet lang=c :
     * int jpdfium_abi_version()
     * }
     */
    public static MethodHandle jpdfium_abi_version$handle() {
        // Returns the linked handle for callers that want to adapt, bind or cache it. Invoking it
        // directly skips the trace hook that the wrapper below applies.
        return jpdfium_abi_version.HANDLE;
    }

    /**
     * Address for:
     * {@snippet lang=c :
     * int jpdfium_abi_version()
     * }
     */
    public static MemorySegment jpdfium_abi_version$address() {
        // The raw symbol address. It can be passed to native code as a function pointer, or
        // relinked with a different descriptor through Linker.nativeLinker().downcallHandle.
        return jpdfium_abi_version.ADDR;
    }

    /**
     * {@snippet lang=c :
     * int jpdfium_abi_version()
     * }
     */
    public static int jpdfium_abi_version() {
        // Reading the handle here is what triggers holder initialization. The symbol is therefore
        // resolved on the first call to this wrapper, and a missing symbol shows up as an error at
        // that point.
        var mh$ = jpdfium_abi_version.HANDLE;
        try {
            // TRACE_DOWNCALLS and traceDowncall come from the shared base class. Tracing runs
            // before the native call, so a trace entry exists even when the call then fails or
            // brings the process down.
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_abi_version");
            }
            // invokeExact demands that the call site's symbolic type equal the handle type
            // exactly. The (int) cast sets the symbolic return type to int, matching ()int. A
            // mismatch would raise WrongMethodTypeException at run time rather than converting
            // anything.
            return (int)mh$.invokeExact();
        } catch (Error | RuntimeException ex) {
            // Unchecked throwables pass through unchanged. A WrongMethodTypeException, an
            // IllegalArgumentException from the linker, or an Error raised during holder
            // initialization therefore reaches the caller as is.
            throw ex;
        } catch (Throwable x$) {
            // invokeExact is declared to throw Throwable. A downcall is not expected to raise a
            // checked exception, so any that does appear is wrapped in an AssertionError. This
            // keeps every wrapper free of a throws clause.
            throw new AssertionError("should not reach here", x$);
        }
    }

    /**
     * The descriptor is (int)long. The selector goes in as a C int and the answer comes back as a
     * C long, which is why this wrapper returns long where most others return an int status.
     */
    private static class jpdfium_abi_query {
        /**
         * The first layout given to FunctionDescriptor.of is always the return layout and the rest
         * are arguments, so here C_LONG is the result and C_INT is the single parameter.
         */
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
        // The holder initializes here on the first call. A later call reuses the already linked
        // handle with no further symbol lookup.
        var mh$ = jpdfium_abi_query.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                // The query value is passed to the tracer and then to invokeExact in the same
                // position. Both follow the order of the descriptor's argument layouts.
                traceDowncall("jpdfium_abi_query", query);
            }
            // The (long) cast gives this call site a long return to match the handle. The int
            // parameter already matches C_INT, so no boxing or widening happens between the Java
            // call and the native one.
            return (long)mh$.invokeExact(query);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable x$) {
            throw new AssertionError("should not reach here", x$);
        }
    }

    /**
     * Descriptor ()int, the same shape as the ABI version binding. The int that comes back is
     * handed to the caller without any check in Java.
     */
    private static class jpdfium_init {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            JpdfiumH.C_INT
        );
        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_init");
        /**
         * Linking happens once per holder. Later calls to jpdfium_init reuse this handle, however
         * many times the wrapper runs.
         */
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
        // The wrapper neither remembers nor guards against repeated calls. Calling it twice
        // performs two native downcalls, and any once-only rule belongs to the native side.
        var mh$ = jpdfium_init.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_init");
            }
            // No status check happens here. A caller has to inspect the returned int itself,
            // because a failing native initializer does not raise a Java exception.
            return (int)mh$.invokeExact();
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable x$) {
            throw new AssertionError("should not reach here", x$);
        }
    }

    /**
     * Same as the plain initializer plus one int argument, giving the handle type (int)int.
     */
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
        // The handle is taken from the holder before the trace check. The trace itself therefore
        // also happens only after the symbol has been resolved.
        var mh$ = jpdfium_init_ex.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_init_ex", renderer);
            }
            // renderer reaches native code unchanged. No range check is done on the Java side, so
            // any int value is accepted here.
            return (int)mh$.invokeExact(renderer);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable x$) {
            throw new AssertionError("should not reach here", x$);
        }
    }

    /**
     * Descriptor ()int. The value is fetched from native code on every call and never cached in
     * Java, so it reflects whatever native state exists at that moment.
     */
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
        // Each call goes through the same handle. Nothing in this wrapper synchronizes, so
        // concurrent calls reach native code concurrently.
        var mh$ = jpdfium_active_renderer.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_active_renderer");
            }
            // The (int) cast again aligns the call-site type with ()int. Without it the symbolic
            // return type would be Object and would not match the handle.
            return (int)mh$.invokeExact();
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable x$) {
            throw new AssertionError("should not reach here", x$);
        }
    }

    /**
     * FunctionDescriptor.ofVoid with no layouts yields a ()void handle, so this binding has no
     * status to report.
     */
    private static class jpdfium_destroy {
        /**
         * ofVoid is used instead of of because there is no return layout. The argument list that
         * follows is empty.
         */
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
        // This wrapper returns nothing, so failure inside the native function cannot be reported
        // through it. Only Java-side exceptions from the call itself reach the caller.
        var mh$ = jpdfium_destroy.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_destroy");
            }
            // A void downcall is invoked as a plain statement. A call site with no assignment has
            // symbolic return type void, which matches the ()void handle exactly.
            mh$.invokeExact();
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable x$) {
            throw new AssertionError("should not reach here", x$);
        }
    }

    /**
     * Argument and result both use the C long layout, so the Java signature is (long)long.
     * Document and page handles travel through most of this class as plain longs rather than as
     * MemorySegments.
     */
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
        // The method's long parameter fixes the type reaching invokeExact, whatever integral type
        // the caller started with.
        var mh$ = jpdfium_doc_raw_handle.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_doc_raw_handle", doc);
            }
            // Worked example: jpdfium_doc_raw_handle(7) with an int literal widens to 7L at the
            // Java method boundary. invokeExact therefore still sees a long, and the exact type
            // match holds.
            return (long)mh$.invokeExact(doc);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable x$) {
            throw new AssertionError("should not reach here", x$);
        }
    }

    /**
     * (long)long, mirroring the document variant. Some bindings further down, such as
     * jpdfium_render_page_into, take the page as a MemorySegment pointer instead. Turning a long
     * into such a segment, for example with MemorySegment.ofAddress, is up to the caller.
     */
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
            // The (long) cast matches the handle's long result. An (int) cast here would not
            // narrow the value; it would fail the exact type check instead.
            return (long)mh$.invokeExact(page);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable x$) {
            throw new AssertionError("should not reach here", x$);
        }
    }

    /**
     * Same (long)long shape as the two bindings above, but it receives a page handle. What the
     * returned long refers to is decided entirely on the native side.
     */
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
            // The page handle goes in and a long comes back unchanged, with no interpretation in
            // Java.
            return (long)mh$.invokeExact(page);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable x$) {
            throw new AssertionError("should not reach here", x$);
        }
    }

    /**
     * The only argument is a C pointer; per the C signature in the Javadoc it is a void**. The
     * caller passes a segment at least one pointer wide, and native code writes the new document
     * handle into it.
     */
    private static class jpdfium_doc_create {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            JpdfiumH.C_INT,
            JpdfiumH.C_POINTER
        );
        /**
         * Like every other required symbol, this one is looked up with findOrThrow, so a missing
         * export makes this holder fail on first use.
         */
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
            // The int result is a status. The created handle is not returned here; it has to be
            // read back from the handle segment after a successful call, for example as a long.
            return (int)mh$.invokeExact(handle);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable x$) {
            throw new AssertionError("should not reach here", x$);
        }
    }

    /**
     * Two pointers: the path as a C string, which must be NUL-terminated native memory such as
     * that from Arena.allocateFrom(String), and the void** slot that receives the handle.
     */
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
            // Both arguments are MemorySegments. Swapping path and handle would still satisfy
            // invokeExact, so only matching the C signature keeps the order right.
            return (int)mh$.invokeExact(path, handle);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable x$) {
            throw new AssertionError("should not reach here", x$);
        }
    }

    /**
     * A data pointer, its byte length as a C long, then the out slot. Native code receives only
     * the address, because a segment passed as C_POINTER carries no size. For a 2048-byte PDF the
     * call is (segment, 2048L, slot).
     */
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
            // len is a Java long to match C_LONG. A caller holding an int size can pass it
            // directly, and it widens at the method call before invokeExact sees it.
            return (int)mh$.invokeExact(data, len, handle);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable x$) {
            throw new AssertionError("should not reach here", x$);
        }
    }

    /**
     * Adds a C string password between the length and the out slot, so the handle type is
     * (MemorySegment, long, MemorySegment, MemorySegment)int.
     */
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
            // The password is passed by address only. Its memory has to stay valid at least until
            // this downcall returns, so a confined arena should not be closed before then.
            return (int)mh$.invokeExact(data, len, password, handle);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable x$) {
            throw new AssertionError("should not reach here", x$);
        }
    }

    /**
     * Path, password and out slot are all pointers. This is the file-path counterpart of the
     * in-memory protected open above.
     */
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
            // Three MemorySegments in a row. As with the unprotected open, their order is checked
            // only against the C signature, not by invokeExact.
            return (int)mh$.invokeExact(path, password, handle);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable x$) {
            throw new AssertionError("should not reach here", x$);
        }
    }

    /**
     * Takes the document as a long and an int* output. The page total is written into the segment,
     * while the returned int stays a status code, so the segment must be at least the size of
     * C_INT.
     */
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

  
  /**
   * After the call the page total is read back from count, for example with
   * count.get(ValueLayout.JAVA_INT, 0). The return value alone does not carry it.
   */
  public static int jpdfium_doc_page_count(long doc,MemorySegment count
) {
    var mh$ = jpdfium_doc_page_count.HANDLE;
    try {
      if (TRACE_DOWNCALLS) {
        traceDowncall("jpdfium_doc_page_count",doc, count);
      }
      // doc and count are passed in descriptor order: (long, MemorySegment)int.
      return (int)mh$.invokeExact(doc, count);
    } catch (Error | RuntimeException ex) {
      throw ex;
    } catch (Throwable throwable$) {
      throw new AssertionError("should not reach here", throwable$);
    }
  }
  /**
   * A document handle plus a C string path. This holder names its fields in the qualified form
   * jpdfium_doc_save.ADDR; that resolves to the same static fields the unqualified form uses
   * elsewhere.
   */
  private static class jpdfium_doc_save {
    public static final FunctionDescriptor DESC =
            FunctionDescriptor.of(
                    JpdfiumH.C_INT,
                    JpdfiumH.C_LONG,
                    JpdfiumH.C_POINTER);

    public static final MemorySegment ADDR =
            JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_doc_save");

    /**
     * Within the class initializer, DESC and ADDR are assigned before this line runs, so reading
     * them here sees their final values.
     */
    public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(jpdfium_doc_save.ADDR,
                    jpdfium_doc_save.DESC);
  }

  public static FunctionDescriptor jpdfium_doc_save$descriptor() {
    return jpdfium_doc_save.DESC;
  }

  public static MethodHandle jpdfium_doc_save$handle() {
    return jpdfium_doc_save.HANDLE;
  }

  public static MemorySegment jpdfium_doc_save$address() {
    return jpdfium_doc_save.ADDR;
  }
  
  public static int jpdfium_doc_save(long doc,MemorySegment path
) {
    var mh$ = jpdfium_doc_save.HANDLE;
    try {
      if (TRACE_DOWNCALLS) {
        traceDowncall("jpdfium_doc_save",doc, path);
      }
      // The path is read by native code during the call only through the address passed here, so a
      // Java String must be copied to native memory first.
      return (int)mh$.invokeExact(doc, path);
    } catch (Error | RuntimeException ex) {
      throw ex;
    } catch (Throwable throwable$) {
      throw new AssertionError("should not reach here", throwable$);
    }
  }
  /**
   * Both pointer arguments are outputs. The first receives the address of the saved bytes and the
   * second their length, so the caller supplies two writable slots and reads the data through the
   * returned address.
   */
  private static class jpdfium_doc_save_bytes {
    public static final FunctionDescriptor DESC =
            FunctionDescriptor.of(
                    JpdfiumH.C_INT,
                    JpdfiumH.C_LONG,
                    JpdfiumH.C_POINTER,
                    JpdfiumH.C_POINTER);

    public static final MemorySegment ADDR =
            JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_doc_save_bytes");

    public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(jpdfium_doc_save_bytes.ADDR,
                    jpdfium_doc_save_bytes.DESC);
  }

  public static FunctionDescriptor jpdfium_doc_save_bytes$descriptor() {
    return jpdfium_doc_save_bytes.DESC;
  }

  public static MethodHandle jpdfium_doc_save_bytes$handle() {
    return jpdfium_doc_save_bytes.HANDLE;
  }

  public static MemorySegment jpdfium_doc_save_bytes$address() {
    return jpdfium_doc_save_bytes.ADDR;
  }
  
  /**
   * The parameter named len is a MemorySegment, not a long: it is where the size arrives, not an
   * input size. Once both values are read, the address can be wrapped with reinterpret(length) to
   * view the bytes.
   */
  public static int jpdfium_doc_save_bytes(long doc,MemorySegment data,MemorySegment len
) {
    var mh$ = jpdfium_doc_save_bytes.HANDLE;
    try {
      if (TRACE_DOWNCALLS) {
        traceDowncall("jpdfium_doc_save_bytes",doc, data, len);
      }
      // Argument order is doc, data slot, len slot, matching (long, pointer, pointer)int.
      return (int)mh$.invokeExact(doc, data, len);
    } catch (Error | RuntimeException ex) {
      throw ex;
    } catch (Throwable throwable$) {
      throw new AssertionError("should not reach here", throwable$);
    }
  }
  /**
   * Handle, path, a long byte limit and an out pointer. The long in third place makes the
   * descriptor (long, pointer, long, pointer)int, so max_bytes cannot be passed as an int-typed
   * value at the invokeExact site.
   */
  private static class jpdfium_doc_save_to_file {
    public static final FunctionDescriptor DESC =
            FunctionDescriptor.of(
                    JpdfiumH.C_INT,
                    JpdfiumH.C_LONG,
                    JpdfiumH.C_POINTER,
                    JpdfiumH.C_LONG,
                    JpdfiumH.C_POINTER);

    public static final MemorySegment ADDR =
            JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_doc_save_to_file");

    public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(jpdfium_doc_save_to_file.ADDR,
                    jpdfium_doc_save_to_file.DESC);
  }

  public static FunctionDescriptor jpdfium_doc_save_to_file$descriptor() {
    return jpdfium_doc_save_to_file.DESC;
  }

  public static MethodHandle jpdfium_doc_save_to_file$handle() {
    return jpdfium_doc_save_to_file.HANDLE;
  }

  public static MemorySegment jpdfium_doc_save_to_file$address() {
    return jpdfium_doc_save_to_file.ADDR;
  }
  
  public static int jpdfium_doc_save_to_file(long doc,MemorySegment path,long max_bytes,MemorySegment out_bytes
) {
    var mh$ = jpdfium_doc_save_to_file.HANDLE;
    try {
      if (TRACE_DOWNCALLS) {
        traceDowncall("jpdfium_doc_save_to_file",doc, path, max_bytes, out_bytes);
      }
      // max_bytes is forwarded as given. Zero or negative values are not rejected in Java and
      // reach native code unchanged.
      return (int)mh$.invokeExact(doc, path, max_bytes, out_bytes);
    } catch (Error | RuntimeException ex) {
      throw ex;
    } catch (Throwable throwable$) {
      throw new AssertionError("should not reach here", throwable$);
    }
  }
  /**
   * The setting is an int rather than a boolean, because C_INT corresponds to Java int and
   * invokeExact will not accept a boolean in that position. Callers map their flag to an int value
   * themselves.
   */
  private static class jpdfium_doc_set_sanitize_on_save {
    public static final FunctionDescriptor DESC =
            FunctionDescriptor.of(
                    JpdfiumH.C_INT,
                    JpdfiumH.C_LONG,
                    JpdfiumH.C_INT);

    public static final MemorySegment ADDR =
            JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_doc_set_sanitize_on_save");

    public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(jpdfium_doc_set_sanitize_on_save.ADDR,
                    jpdfium_doc_set_sanitize_on_save.DESC);
  }

  public static FunctionDescriptor jpdfium_doc_set_sanitize_on_save$descriptor() {
    return jpdfium_doc_set_sanitize_on_save.DESC;
  }

  public static MethodHandle jpdfium_doc_set_sanitize_on_save$handle() {
    return jpdfium_doc_set_sanitize_on_save.HANDLE;
  }

  public static MemorySegment jpdfium_doc_set_sanitize_on_save$address() {
    return jpdfium_doc_set_sanitize_on_save.ADDR;
  }
  
  public static int jpdfium_doc_set_sanitize_on_save(long doc,int enable
) {
    var mh$ = jpdfium_doc_set_sanitize_on_save.HANDLE;
    try {
      if (TRACE_DOWNCALLS) {
        traceDowncall("jpdfium_doc_set_sanitize_on_save",doc, enable);
      }
      // doc and enable go through in descriptor order, with the int status returned unchanged.
      return (int)mh$.invokeExact(doc, enable);
    } catch (Error | RuntimeException ex) {
      throw ex;
    } catch (Throwable throwable$) {
      throw new AssertionError("should not reach here", throwable$);
    }
  }
  /**
   * ofVoid with one long argument, so closing reports no status. The Java long the caller holds is
   * not cleared, and the caller must stop using it afterwards.
   */
  private static class jpdfium_doc_close {
    public static final FunctionDescriptor DESC =
            FunctionDescriptor.ofVoid(
                    JpdfiumH.C_LONG);

    public static final MemorySegment ADDR =
            JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_doc_close");

    public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(jpdfium_doc_close.ADDR,
                    jpdfium_doc_close.DESC);
  }

  public static FunctionDescriptor jpdfium_doc_close$descriptor() {
    return jpdfium_doc_close.DESC;
  }

  public static MethodHandle jpdfium_doc_close$handle() {
    return jpdfium_doc_close.HANDLE;
  }

  public static MemorySegment jpdfium_doc_close$address() {
    return jpdfium_doc_close.ADDR;
  }
  
  public static void jpdfium_doc_close(long doc
) {
    var mh$ = jpdfium_doc_close.HANDLE;
    try {
      if (TRACE_DOWNCALLS) {
        traceDowncall("jpdfium_doc_close",doc);
      }
      // Invoked as a statement to match the ()void return of the handle; only Java-side exceptions
      // from the call can be observed.
      mh$.invokeExact(doc);
    } catch (Error | RuntimeException ex) {
      throw ex;
    } catch (Throwable throwable$) {
      throw new AssertionError("should not reach here", throwable$);
    }
  }
  /**
   * A document handle, a page index as a C int and a void** slot for the page handle. The new page
   * handle is read from that slot, not from the return value.
   */
  private static class jpdfium_page_open {
    public static final FunctionDescriptor DESC =
            FunctionDescriptor.of(
                    JpdfiumH.C_INT,
                    JpdfiumH.C_LONG,
                    JpdfiumH.C_INT,
                    JpdfiumH.C_POINTER);

    public static final MemorySegment ADDR =
            JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_page_open");

    public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(jpdfium_page_open.ADDR,
                    jpdfium_page_open.DESC);
  }

  public static FunctionDescriptor jpdfium_page_open$descriptor() {
    return jpdfium_page_open.DESC;
  }

  public static MethodHandle jpdfium_page_open$handle() {
    return jpdfium_page_open.HANDLE;
  }

  public static MemorySegment jpdfium_page_open$address() {
    return jpdfium_page_open.ADDR;
  }
  
  public static int jpdfium_page_open(long doc,int idx,MemorySegment handle
) {
    var mh$ = jpdfium_page_open.HANDLE;
    try {
      if (TRACE_DOWNCALLS) {
        traceDowncall("jpdfium_page_open",doc, idx, handle);
      }
      // idx is not checked against the page count here; any int, negative values included, is
      // passed to native code.
      return (int)mh$.invokeExact(doc, idx, handle);
    } catch (Error | RuntimeException ex) {
      throw ex;
    } catch (Throwable throwable$) {
      throw new AssertionError("should not reach here", throwable$);
    }
  }
  /**
   * The result is a status, and the width is written through the pointer argument. The type of
   * value written there is set by native code, not by this descriptor, which only says pointer.
   */
  private static class jpdfium_page_width {
    public static final FunctionDescriptor DESC =
            FunctionDescriptor.of(
                    JpdfiumH.C_INT,
                    JpdfiumH.C_LONG,
                    JpdfiumH.C_POINTER);

    public static final MemorySegment ADDR =
            JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_page_width");

    public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(jpdfium_page_width.ADDR,
                    jpdfium_page_width.DESC);
  }

  public static FunctionDescriptor jpdfium_page_width$descriptor() {
    return jpdfium_page_width.DESC;
  }

  public static MethodHandle jpdfium_page_width$handle() {
    return jpdfium_page_width.HANDLE;
  }

  public static MemorySegment jpdfium_page_width$address() {
    return jpdfium_page_width.ADDR;
  }
  
  public static int jpdfium_page_width(long page,MemorySegment width
) {
    var mh$ = jpdfium_page_width.HANDLE;
    try {
      if (TRACE_DOWNCALLS) {
        traceDowncall("jpdfium_page_width",page, width);
      }
      // page and width are passed as (long, MemorySegment). The width segment must stay valid
      // until the call returns.
      return (int)mh$.invokeExact(page, width);
    } catch (Error | RuntimeException ex) {
      throw ex;
    } catch (Throwable throwable$) {
      throw new AssertionError("should not reach here", throwable$);
    }
  }
  /**
   * Same shape as the width binding: a page handle in, a status out, and the value delivered
   * through the pointer.
   */
  private static class jpdfium_page_height {
    public static final FunctionDescriptor DESC =
            FunctionDescriptor.of(
                    JpdfiumH.C_INT,
                    JpdfiumH.C_LONG,
                    JpdfiumH.C_POINTER);

    public static final MemorySegment ADDR =
            JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_page_height");

    public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(jpdfium_page_height.ADDR,
                    jpdfium_page_height.DESC);
  }

  public static FunctionDescriptor jpdfium_page_height$descriptor() {
    return jpdfium_page_height.DESC;
  }

  public static MethodHandle jpdfium_page_height$handle() {
    return jpdfium_page_height.HANDLE;
  }

  public static MemorySegment jpdfium_page_height$address() {
    return jpdfium_page_height.ADDR;
  }
  
  public static int jpdfium_page_height(long page,MemorySegment height
) {
    var mh$ = jpdfium_page_height.HANDLE;
    try {
      if (TRACE_DOWNCALLS) {
        traceDowncall("jpdfium_page_height",page, height);
      }
      return (int)mh$.invokeExact(page, height);
    } catch (Error | RuntimeException ex) {
      throw ex;
    } catch (Throwable throwable$) {
      throw new AssertionError("should not reach here", throwable$);
    }
  }
  /**
   * Fetches both dimensions in one downcall through two out pointers. That saves one native
   * transition compared with calling the width and height bindings separately.
   */
  private static class jpdfium_page_info {
    public static final FunctionDescriptor DESC =
            FunctionDescriptor.of(
                    JpdfiumH.C_INT,
                    JpdfiumH.C_LONG,
                    JpdfiumH.C_POINTER,
                    JpdfiumH.C_POINTER);

    public static final MemorySegment ADDR =
            JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_page_info");

    public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(jpdfium_page_info.ADDR,
                    jpdfium_page_info.DESC);
  }

  public static FunctionDescriptor jpdfium_page_info$descriptor() {
    return jpdfium_page_info.DESC;
  }

  public static MethodHandle jpdfium_page_info$handle() {
    return jpdfium_page_info.HANDLE;
  }

  public static MemorySegment jpdfium_page_info$address() {
    return jpdfium_page_info.ADDR;
  }
  
  public static int jpdfium_page_info(long page,MemorySegment width,MemorySegment height
) {
    var mh$ = jpdfium_page_info.HANDLE;
    try {
      if (TRACE_DOWNCALLS) {
        traceDowncall("jpdfium_page_info",page, width, height);
      }
      // width and height are separate segments. Passing the same segment twice would let the
      // second write overwrite the first.
      return (int)mh$.invokeExact(page, width, height);
    } catch (Error | RuntimeException ex) {
      throw ex;
    } catch (Throwable throwable$) {
      throw new AssertionError("should not reach here", throwable$);
    }
  }
  /**
   * Void with a single long argument. Like the document close, it returns nothing to check, and
   * the caller's long is left as it was.
   */
  private static class jpdfium_page_close {
    public static final FunctionDescriptor DESC =
            FunctionDescriptor.ofVoid(
                    JpdfiumH.C_LONG);

    public static final MemorySegment ADDR =
            JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_page_close");

    public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(jpdfium_page_close.ADDR,
                    jpdfium_page_close.DESC);
  }

  public static FunctionDescriptor jpdfium_page_close$descriptor() {
    return jpdfium_page_close.DESC;
  }

  public static MethodHandle jpdfium_page_close$handle() {
    return jpdfium_page_close.HANDLE;
  }

  public static MemorySegment jpdfium_page_close$address() {
    return jpdfium_page_close.ADDR;
  }
  
  public static void jpdfium_page_close(long page
) {
    var mh$ = jpdfium_page_close.HANDLE;
    try {
      if (TRACE_DOWNCALLS) {
        traceDowncall("jpdfium_page_close",page);
      }
      // A statement call matching the ()void handle type, the same pattern as the other void
      // bindings.
      mh$.invokeExact(page);
    } catch (Error | RuntimeException ex) {
      throw ex;
    } catch (Throwable throwable$) {
      throw new AssertionError("should not reach here", throwable$);
    }
  }
  /**
   * A page handle, dpi as int, then three out pointers for the pixel buffer and its width and
   * height. As arithmetic for sizing such a buffer: an RGBA image of 1224 by 1584 pixels at four
   * bytes per pixel takes 1224 × 1584 × 4 = 7,755,264 bytes.
   */
  private static class jpdfium_render_page {
    public static final FunctionDescriptor DESC =
            FunctionDescriptor.of(
                    JpdfiumH.C_INT,
                    JpdfiumH.C_LONG,
                    JpdfiumH.C_INT,
                    JpdfiumH.C_POINTER,
                    JpdfiumH.C_POINTER,
                    JpdfiumH.C_POINTER);

    public static final MemorySegment ADDR =
            JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_render_page");

    public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(jpdfium_render_page.ADDR,
                    jpdfium_render_page.DESC);
  }

  public static FunctionDescriptor jpdfium_render_page$descriptor() {
    return jpdfium_render_page.DESC;
  }

  public static MethodHandle jpdfium_render_page$handle() {
    return jpdfium_render_page.HANDLE;
  }

  public static MemorySegment jpdfium_render_page$address() {
    return jpdfium_render_page.ADDR;
  }
  
  public static int jpdfium_render_page(long page,int dpi,MemorySegment rgba,MemorySegment width,MemorySegment height
) {
    var mh$ = jpdfium_render_page.HANDLE;
    try {
      if (TRACE_DOWNCALLS) {
        traceDowncall("jpdfium_render_page",page, dpi, rgba, width, height);
      }
      // All three outputs are MemorySegments. The rendered dimensions come back through width and
      // height, not through the returned status.
      return (int)mh$.invokeExact(page, dpi, rgba, width, height);
    } catch (Error | RuntimeException ex) {
      throw ex;
    } catch (Throwable throwable$) {
      throw new AssertionError("should not reach here", throwable$);
    }
  }
  /**
   * Identical to the plain render binding except for an extra int of flags between dpi and the
   * output pointers. Both are ints, so swapping dpi and flags would still pass the exact type
   * check.
   */
  private static class jpdfium_render_page_flags {
    public static final FunctionDescriptor DESC =
            FunctionDescriptor.of(
                    JpdfiumH.C_INT,
                    JpdfiumH.C_LONG,
                    JpdfiumH.C_INT,
                    JpdfiumH.C_INT,
                    JpdfiumH.C_POINTER,
                    JpdfiumH.C_POINTER,
                    JpdfiumH.C_POINTER);

    public static final MemorySegment ADDR =
            JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_render_page_flags");

    public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(jpdfium_render_page_flags.ADDR,
                    jpdfium_render_page_flags.DESC);
  }

  public static FunctionDescriptor jpdfium_render_page_flags$descriptor() {
    return jpdfium_render_page_flags.DESC;
  }

  public static MethodHandle jpdfium_render_page_flags$handle() {
    return jpdfium_render_page_flags.HANDLE;
  }

  public static MemorySegment jpdfium_render_page_flags$address() {
    return jpdfium_render_page_flags.ADDR;
  }
  
  public static int jpdfium_render_page_flags(long page,int dpi,int flags,MemorySegment rgba,MemorySegment width,MemorySegment height
) {
    var mh$ = jpdfium_render_page_flags.HANDLE;
    try {
      if (TRACE_DOWNCALLS) {
        traceDowncall("jpdfium_render_page_flags",page, dpi, flags, rgba, width, height);
      }
      // Six arguments in descriptor order; the int result is a status only.
      return (int)mh$.invokeExact(page, dpi, flags, rgba, width, height);
    } catch (Error | RuntimeException ex) {
      throw ex;
    } catch (Throwable throwable$) {
      throw new AssertionError("should not reach here", throwable$);
    }
  }
  /**
   * Renders into caller memory. The page arrives as a raw pointer, not as the long handle,
   * followed by the target buffer, its capacity as a C long, and width, height, stride and flags
   * as ints.
   */
  private static class jpdfium_render_page_into {
    public static final FunctionDescriptor DESC =
            FunctionDescriptor.of(
                    JpdfiumH.C_INT,
                    JpdfiumH.C_POINTER,
                    JpdfiumH.C_POINTER,
                    JpdfiumH.C_LONG,
                    JpdfiumH.C_INT,
                    JpdfiumH.C_INT,
                    JpdfiumH.C_INT,
                    JpdfiumH.C_INT);

    public static final MemorySegment ADDR =
            JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_render_page_into");

    public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(jpdfium_render_page_into.ADDR,
                    jpdfium_render_page_into.DESC);
  }

  public static FunctionDescriptor jpdfium_render_page_into$descriptor() {
    return jpdfium_render_page_into.DESC;
  }

  public static MethodHandle jpdfium_render_page_into$handle() {
    return jpdfium_render_page_into.HANDLE;
  }

  public static MemorySegment jpdfium_render_page_into$address() {
    return jpdfium_render_page_into.ADDR;
  }
  
  /**
   * Stride is bytes per row and can exceed width times bytes per pixel when rows are padded. A
   * buffer for height rows of stride bytes spans stride × height bytes: 600 rows of 3200 bytes is
   * 1,920,000. target_capacity passes that size along, since the address alone carries none.
   */
  public static int jpdfium_render_page_into(MemorySegment fpdf_page,MemorySegment target,long target_capacity,int width,int height,int stride,int flags
) {
    var mh$ = jpdfium_render_page_into.HANDLE;
    try {
      if (TRACE_DOWNCALLS) {
        traceDowncall("jpdfium_render_page_into",fpdf_page, target, target_capacity, width, height, stride, flags);
      }
      // target_capacity is a long at the call site, matching C_LONG. An int capacity would have
      // been widened when entering this method.
      return (int)mh$.invokeExact(fpdf_page, target, target_capacity, width, height, stride, flags);
    } catch (Error | RuntimeException ex) {
      throw ex;
    } catch (Throwable throwable$) {
      throw new AssertionError("should not reach here", throwable$);
    }
  }

    /**
     * Like render_page_into with one more pointer, form, between the page and the target. The
     * remaining six arguments keep the same order and types.
     */
    private static class jpdfium_render_page_form_into {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(JpdfiumH.C_INT, JpdfiumH.C_POINTER,
                JpdfiumH.C_POINTER, JpdfiumH.C_POINTER, JpdfiumH.C_LONG, JpdfiumH.C_INT, JpdfiumH.C_INT, JpdfiumH.C_INT,
                JpdfiumH.C_INT);
        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_render_page_form_into");
        public static final MethodHandle HANDLE = Linker.nativeLinker()
                .downcallHandle(jpdfium_render_page_form_into.ADDR, jpdfium_render_page_form_into.DESC);
    }

    public static FunctionDescriptor jpdfium_render_page_form_into$descriptor() {
        return jpdfium_render_page_form_into.DESC;
    }

    public static MethodHandle jpdfium_render_page_form_into$handle() {
        return jpdfium_render_page_form_into.HANDLE;
    }

    public static MemorySegment jpdfium_render_page_form_into$address() {
        return jpdfium_render_page_form_into.ADDR;
    }

    public static int jpdfium_render_page_form_into(MemorySegment fpdf_page, MemorySegment form, MemorySegment target,
            long target_capacity, int width, int height, int stride, int flags) {
        // Declared as MethodHandle rather than var. Either way the local's static type is
        // MethodHandle, so invokeExact behaves the same.
        MethodHandle mh$ = jpdfium_render_page_form_into.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_render_page_form_into", fpdf_page, form, target, target_capacity, width, height,
                        stride, flags);
            }
            return (int) mh$.invokeExact(fpdf_page, form, target, target_capacity, width, height, stride, flags);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * Starts a render that may span several calls. It takes the same buffer arguments as
     * render_page_into plus a trailing pointer, cancel_flag. That flag is passed by address, so
     * native code sees the flag's memory rather than a copy of its value.
     */
    private static class jpdfium_render_page_progressive_start {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(JpdfiumH.C_INT, JpdfiumH.C_POINTER,
                JpdfiumH.C_POINTER, JpdfiumH.C_LONG, JpdfiumH.C_INT, JpdfiumH.C_INT, JpdfiumH.C_INT, JpdfiumH.C_INT,
                JpdfiumH.C_POINTER);
        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_render_page_progressive_start");
        public static final MethodHandle HANDLE = Linker.nativeLinker()
                .downcallHandle(jpdfium_render_page_progressive_start.ADDR, jpdfium_render_page_progressive_start.DESC);
    }

    public static FunctionDescriptor jpdfium_render_page_progressive_start$descriptor() {
        return jpdfium_render_page_progressive_start.DESC;
    }

    public static MethodHandle jpdfium_render_page_progressive_start$handle() {
        return jpdfium_render_page_progressive_start.HANDLE;
    }

    public static MemorySegment jpdfium_render_page_progressive_start$address() {
        return jpdfium_render_page_progressive_start.ADDR;
    }

    /**
     * Only this start binding receives the target buffer and its dimensions; continue and close
     * receive just the page pointer. Any render state is therefore found again from fpdf_page, and
     * the intended order is start, then continue as needed, then close.
     */
    public static int jpdfium_render_page_progressive_start(MemorySegment fpdf_page, MemorySegment target,
            long target_capacity, int width, int height, int stride, int flags, MemorySegment cancel_flag) {
        MethodHandle mh$ = jpdfium_render_page_progressive_start.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_render_page_progressive_start", fpdf_page, target, target_capacity, width,
                        height, stride, flags, cancel_flag);
            }
            return (int) mh$.invokeExact(fpdf_page, target, target_capacity, width, height, stride, flags, cancel_flag);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * No buffer is passed here, so pixels written during this step go to memory recorded at start.
     * That target memory must stay allocated until the progressive render is closed.
     */
    private static class jpdfium_render_page_progressive_continue {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(JpdfiumH.C_INT, JpdfiumH.C_POINTER,
                JpdfiumH.C_POINTER);
        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_render_page_progressive_continue");
        public static final MethodHandle HANDLE = Linker.nativeLinker()
                .downcallHandle(jpdfium_render_page_progressive_continue.ADDR,
                jpdfium_render_page_progressive_continue.DESC);
    }

    public static FunctionDescriptor jpdfium_render_page_progressive_continue$descriptor() {
        return jpdfium_render_page_progressive_continue.DESC;
    }

    public static MethodHandle jpdfium_render_page_progressive_continue$handle() {
        return jpdfium_render_page_progressive_continue.HANDLE;
    }

    public static MemorySegment jpdfium_render_page_progressive_continue$address() {
        return jpdfium_render_page_progressive_continue.ADDR;
    }

    /**
     * The same fpdf_page used at start has to be supplied. The cancel flag segment is passed again
     * on every step.
     */
    public static int jpdfium_render_page_progressive_continue(MemorySegment fpdf_page, MemorySegment cancel_flag) {
        MethodHandle mh$ = jpdfium_render_page_progressive_continue.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_render_page_progressive_continue", fpdf_page, cancel_flag);
            }
            return (int) mh$.invokeExact(fpdf_page, cancel_flag);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * Void with a single pointer: the same page pointer that ties start and continue together.
     */
    private static class jpdfium_render_page_progressive_close {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(JpdfiumH.C_POINTER);
        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_render_page_progressive_close");
        public static final MethodHandle HANDLE = Linker.nativeLinker()
                .downcallHandle(jpdfium_render_page_progressive_close.ADDR, jpdfium_render_page_progressive_close.DESC);
    }

    public static FunctionDescriptor jpdfium_render_page_progressive_close$descriptor() {
        return jpdfium_render_page_progressive_close.DESC;
    }

    public static MethodHandle jpdfium_render_page_progressive_close$handle() {
        return jpdfium_render_page_progressive_close.HANDLE;
    }

    public static MemorySegment jpdfium_render_page_progressive_close$address() {
        return jpdfium_render_page_progressive_close.ADDR;
    }

    /**
     * After this call, the target memory given to start is no longer referenced by these bindings,
     * which lets the caller release it.
     */
    public static void jpdfium_render_page_progressive_close(MemorySegment fpdf_page) {
        MethodHandle mh$ = jpdfium_render_page_progressive_close.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_render_page_progressive_close", fpdf_page);
            }
            mh$.invokeExact(fpdf_page);
            return;
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * Void with one pointer argument. Only the segment's address reaches native code; a C_POINTER
     * argument carries no size, so a zero-length segment with the right address is enough.
     */
    private static class jpdfium_free_buffer {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(JpdfiumH.C_POINTER);
        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_free_buffer");
        public static final MethodHandle HANDLE = Linker.nativeLinker()
                .downcallHandle(jpdfium_free_buffer.ADDR, jpdfium_free_buffer.DESC);
    }

    public static FunctionDescriptor jpdfium_free_buffer$descriptor() {
        return jpdfium_free_buffer.DESC;
    }

    public static MethodHandle jpdfium_free_buffer$handle() {
        return jpdfium_free_buffer.HANDLE;
    }

    public static MemorySegment jpdfium_free_buffer$address() {
        return jpdfium_free_buffer.ADDR;
    }

    /**
     * The buffer's address is forwarded as is. This wrapper does not record it anywhere, so it
     * does not notice if the same address is passed twice.
     */
    public static void jpdfium_free_buffer(MemorySegment buffer) {
        MethodHandle mh$ = jpdfium_free_buffer.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_free_buffer", buffer);
            }
            mh$.invokeExact(buffer);
            return;
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * A page handle plus an out pointer named json. The result text is not returned directly; its
     * address arrives in that slot and is read after the call.
     */
    private static class jpdfium_text_get_chars {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(JpdfiumH.C_INT, JpdfiumH.C_LONG,
                JpdfiumH.C_POINTER);
        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_text_get_chars");
        public static final MethodHandle HANDLE = Linker.nativeLinker()
                .downcallHandle(jpdfium_text_get_chars.ADDR, jpdfium_text_get_chars.DESC);
    }

    public static FunctionDescriptor jpdfium_text_get_chars$descriptor() {
        return jpdfium_text_get_chars.DESC;
    }

    public static MethodHandle jpdfium_text_get_chars$handle() {
        return jpdfium_text_get_chars.HANDLE;
    }

    public static MemorySegment jpdfium_text_get_chars$address() {
        return jpdfium_text_get_chars.ADDR;
    }

    public static int jpdfium_text_get_chars(long page, MemorySegment json) {
        MethodHandle mh$ = jpdfium_text_get_chars.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_text_get_chars", page, json);
            }
            // The returned int is a status. Reading the text means dereferencing the pointer
            // written into json, for example with reinterpret and getString.
            return (int) mh$.invokeExact(page, json);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * Adds a query C string before the json slot. Only the query's address is passed, so it must
     * be NUL-terminated native memory.
     */
    private static class jpdfium_text_find {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(JpdfiumH.C_INT, JpdfiumH.C_LONG,
                JpdfiumH.C_POINTER, JpdfiumH.C_POINTER);
        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_text_find");
        public static final MethodHandle HANDLE = Linker.nativeLinker()
                .downcallHandle(jpdfium_text_find.ADDR, jpdfium_text_find.DESC);
    }

    public static FunctionDescriptor jpdfium_text_find$descriptor() {
        return jpdfium_text_find.DESC;
    }

    public static MethodHandle jpdfium_text_find$handle() {
        return jpdfium_text_find.HANDLE;
    }

    public static MemorySegment jpdfium_text_find$address() {
        return jpdfium_text_find.ADDR;
    }

    public static int jpdfium_text_find(long page, MemorySegment query, MemorySegment json) {
        MethodHandle mh$ = jpdfium_text_find.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_text_find", page, query, json);
            }
            // page, query and json are passed in that order; query and json are both
            // MemorySegments, so the order is not type-checked.
            return (int) mh$.invokeExact(page, query, json);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * Void with one pointer. As with the buffer release, only the segment's address reaches native
     * code.
     */
    private static class jpdfium_free_string {
        public static final FunctionDescriptor DESC = FunctionDescriptor.ofVoid(JpdfiumH.C_POINTER);
        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_free_string");
        public static final MethodHandle HANDLE = Linker.nativeLinker()
                .downcallHandle(jpdfium_free_string.ADDR, jpdfium_free_string.DESC);
    }

    public static FunctionDescriptor jpdfium_free_string$descriptor() {
        return jpdfium_free_string.DESC;
    }

    public static MethodHandle jpdfium_free_string$handle() {
        return jpdfium_free_string.HANDLE;
    }

    public static MemorySegment jpdfium_free_string$address() {
        return jpdfium_free_string.ADDR;
    }

    /**
     * No check happens in Java that the address came from native allocation; the wrapper only
     * forwards it.
     */
    public static void jpdfium_free_string(MemorySegment str) {
        MethodHandle mh$ = jpdfium_free_string.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_free_string", str);
            }
            mh$.invokeExact(str);
            return;
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * A rectangle as four C floats, then a packed colour int and an int flag. Java float
     * corresponds to C_FLOAT, so the values cross without conversion.
     */
    private static class jpdfium_redact_region {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(JpdfiumH.C_INT, JpdfiumH.C_LONG,
                JpdfiumH.C_FLOAT, JpdfiumH.C_FLOAT, JpdfiumH.C_FLOAT, JpdfiumH.C_FLOAT, JpdfiumH.C_INT, JpdfiumH.C_INT);
        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_redact_region");
        public static final MethodHandle HANDLE = Linker.nativeLinker()
                .downcallHandle(jpdfium_redact_region.ADDR, jpdfium_redact_region.DESC);
    }

    public static FunctionDescriptor jpdfium_redact_region$descriptor() {
        return jpdfium_redact_region.DESC;
    }

    public static MethodHandle jpdfium_redact_region$handle() {
        return jpdfium_redact_region.HANDLE;
    }

    public static MemorySegment jpdfium_redact_region$address() {
        return jpdfium_redact_region.ADDR;
    }

    /**
     * Int literals such as 10 widen to 10.0f at this Java call. A double expression, though, has
     * to be cast to float first, because the parameters are declared float.
     */
    public static int jpdfium_redact_region(long page, float x, float y, float width, float height, int argb,
            int remove_content) {
        MethodHandle mh$ = jpdfium_redact_region.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_redact_region", page, x, y, width, height, argb, remove_content);
            }
            return (int) mh$.invokeExact(page, x, y, width, height, argb, remove_content);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * A page handle and a rectangle of four floats, with no colour or flag, unlike the region
     * redaction binding that starts with the same arguments.
     */
    private static class jpdfium_crop_remove_content {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(JpdfiumH.C_INT, JpdfiumH.C_LONG,
                JpdfiumH.C_FLOAT, JpdfiumH.C_FLOAT, JpdfiumH.C_FLOAT, JpdfiumH.C_FLOAT);
        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_crop_remove_content");
        public static final MethodHandle HANDLE = Linker.nativeLinker()
                .downcallHandle(jpdfium_crop_remove_content.ADDR, jpdfium_crop_remove_content.DESC);
    }

    public static FunctionDescriptor jpdfium_crop_remove_content$descriptor() {
        return jpdfium_crop_remove_content.DESC;
    }

    public static MethodHandle jpdfium_crop_remove_content$handle() {
        return jpdfium_crop_remove_content.HANDLE;
    }

    public static MemorySegment jpdfium_crop_remove_content$address() {
        return jpdfium_crop_remove_content.ADDR;
    }

    public static int jpdfium_crop_remove_content(long page, float x, float y, float width, float height) {
        MethodHandle mh$ = jpdfium_crop_remove_content.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_crop_remove_content", page, x, y, width, height);
            }
            return (int) mh$.invokeExact(page, x, y, width, height);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * Adds a fifth float, margin, after the rectangle. That trailing float is the only difference
     * from the plain crop descriptor.
     */
    private static class jpdfium_crop_remove_content_ex {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(JpdfiumH.C_INT, JpdfiumH.C_LONG,
                JpdfiumH.C_FLOAT, JpdfiumH.C_FLOAT, JpdfiumH.C_FLOAT, JpdfiumH.C_FLOAT, JpdfiumH.C_FLOAT);
        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_crop_remove_content_ex");
        public static final MethodHandle HANDLE = Linker.nativeLinker()
                .downcallHandle(jpdfium_crop_remove_content_ex.ADDR, jpdfium_crop_remove_content_ex.DESC);
    }

    public static FunctionDescriptor jpdfium_crop_remove_content_ex$descriptor() {
        return jpdfium_crop_remove_content_ex.DESC;
    }

    public static MethodHandle jpdfium_crop_remove_content_ex$handle() {
        return jpdfium_crop_remove_content_ex.HANDLE;
    }

    public static MemorySegment jpdfium_crop_remove_content_ex$address() {
        return jpdfium_crop_remove_content_ex.ADDR;
    }

    public static int jpdfium_crop_remove_content_ex(long page, float x, float y, float width, float height,
            float margin) {
        MethodHandle mh$ = jpdfium_crop_remove_content_ex.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_crop_remove_content_ex", page, x, y, width, height, margin);
            }
            return (int) mh$.invokeExact(page, x, y, width, height, margin);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * Takes a C string pattern, a colour int and a content flag. The pattern is passed by address,
     * so it must remain valid native memory for the duration of the call.
     */
    private static class jpdfium_redact_pattern {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(JpdfiumH.C_INT, JpdfiumH.C_LONG,
                JpdfiumH.C_POINTER, JpdfiumH.C_INT, JpdfiumH.C_INT);
        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_redact_pattern");
        public static final MethodHandle HANDLE = Linker.nativeLinker()
                .downcallHandle(jpdfium_redact_pattern.ADDR, jpdfium_redact_pattern.DESC);
    }

    public static FunctionDescriptor jpdfium_redact_pattern$descriptor() {
        return jpdfium_redact_pattern.DESC;
    }

    public static MethodHandle jpdfium_redact_pattern$handle() {
        return jpdfium_redact_pattern.HANDLE;
    }

    public static MemorySegment jpdfium_redact_pattern$address() {
        return jpdfium_redact_pattern.ADDR;
    }

    /**
     * Argument order is page, pattern, argb, remove_content; argb and remove_content are both
     * ints, so swapping them would go unnoticed by invokeExact.
     */
    public static int jpdfium_redact_pattern(long page, MemorySegment pattern, int argb, int remove_content) {
        MethodHandle mh$ = jpdfium_redact_pattern.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_redact_pattern", page, pattern, argb, remove_content);
            }
            return (int) mh$.invokeExact(page, pattern, argb, remove_content);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * Takes a pointer to the words plus an explicit count. Native code receives only an address
     * and cannot learn from it how many entries sit there, so for three words the count is 3.
     */
    private static class jpdfium_redact_words {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(JpdfiumH.C_INT, JpdfiumH.C_LONG,
                JpdfiumH.C_POINTER, JpdfiumH.C_INT, JpdfiumH.C_INT, JpdfiumH.C_FLOAT, JpdfiumH.C_INT, JpdfiumH.C_INT,
                JpdfiumH.C_INT);
        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_redact_words");
        public static final MethodHandle HANDLE = Linker.nativeLinker()
                .downcallHandle(jpdfium_redact_words.ADDR, jpdfium_redact_words.DESC);
    }

    public static FunctionDescriptor jpdfium_redact_words$descriptor() {
        return jpdfium_redact_words.DESC;
    }

    public static MethodHandle jpdfium_redact_words$handle() {
        return jpdfium_redact_words.HANDLE;
    }

    public static MemorySegment jpdfium_redact_words$address() {
        return jpdfium_redact_words.ADDR;
    }

    /**
     * The parameter order must match the descriptor exactly. After the pointer come int, int,
     * float, int, int, int, and padding is the only float among them.
     */
    public static int jpdfium_redact_words(
        long page,
        java.lang.foreign.MemorySegment words,
        int wordCount,
        int argb,
        float padding,
        int wholeWord,
        int useRegex,
        int remove_content
    ) {
        var mh$ = jpdfium_redact_words.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall(
                    "jpdfium_redact_words",
                    page,
                    words,
                    wordCount,
                    argb,
                    padding,
                    wholeWord,
                    useRegex,
                    remove_content
                );
            }
            // invokeExact checks types only. wholeWord, useRegex and remove_content are all ints,
            // so exchanging any two of them would compile and link without complaint.
            return (int) mh$.invokeExact(
                page,
                words,
                wordCount,
                argb,
                padding,
                wholeWord,
                useRegex,
                remove_content
            );
        } catch (Error | RuntimeException ex) {
             throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * Extends the words binding with caseSensitive and a trailing matchCount out pointer, for ten
     * arguments in all.
     */
    private static class jpdfium_redact_words_ex {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            JpdfiumH.C_INT,
            JpdfiumH.C_LONG,
            JpdfiumH.C_POINTER,
            JpdfiumH.C_INT,
            JpdfiumH.C_INT,
            JpdfiumH.C_FLOAT,
            JpdfiumH.C_INT,
            JpdfiumH.C_INT,
            JpdfiumH.C_INT,
            JpdfiumH.C_INT,
            JpdfiumH.C_POINTER
        );

        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_redact_words_ex");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static FunctionDescriptor jpdfium_redact_words_ex$descriptor() {
        return jpdfium_redact_words_ex.DESC;
    }

    public static MethodHandle jpdfium_redact_words_ex$handle() {
        return jpdfium_redact_words_ex.HANDLE;
    }

    public static MemorySegment jpdfium_redact_words_ex$address() {
        return jpdfium_redact_words_ex.ADDR;
    }

    /**
     * matchCount is the only output. The returned int stays a status, so the number of matches has
     * to be read from that segment after the call.
     */
    public static int jpdfium_redact_words_ex(
        long page,
        java.lang.foreign.MemorySegment words,
        int wordCount,
        int argb,
        float padding,
        int wholeWord,
        int useRegex,
        int remove_content,
        int caseSensitive,
        java.lang.foreign.MemorySegment matchCount
    ) {
        var mh$ = jpdfium_redact_words_ex.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall(
                    "jpdfium_redact_words_ex",
                    page,
                    words,
                    wordCount,
                    argb,
                    padding,
                    wholeWord,
                    useRegex,
                    remove_content,
                    caseSensitive,
                    matchCount
                );
            }
            // Ten arguments passed in descriptor order, ending with the matchCount segment.
            return (int) mh$.invokeExact(
                page,
                words,
                wordCount,
                argb,
                padding,
                wholeWord,
                useRegex,
                remove_content,
                caseSensitive,
                matchCount
            );
        } catch (Error | RuntimeException ex) {
             throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * (long)int on a single page handle. The document-wide annotation flattening further down
     * takes a document handle instead.
     */
    private static class jpdfium_page_flatten {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            JpdfiumH.C_INT,
            JpdfiumH.C_LONG
        );

        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_page_flatten");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static FunctionDescriptor jpdfium_page_flatten$descriptor() {
        return jpdfium_page_flatten.DESC;
    }

    public static MethodHandle jpdfium_page_flatten$handle() {
        return jpdfium_page_flatten.HANDLE;
    }

    public static MemorySegment jpdfium_page_flatten$address() {
        return jpdfium_page_flatten.ADDR;
    }

    public static int jpdfium_page_flatten(long page) {
        var mh$ = jpdfium_page_flatten.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_page_flatten", page);
            }
            return (int) mh$.invokeExact(page);
        } catch (Error | RuntimeException ex) {
             throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * Takes a document handle and a page index instead of a page handle, plus dpi, so no page has
     * to be opened through jpdfium_page_open for this call.
     */
    private static class jpdfium_page_to_image {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            JpdfiumH.C_INT,
            JpdfiumH.C_LONG,
            JpdfiumH.C_INT,
            JpdfiumH.C_INT
        );

        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_page_to_image");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static FunctionDescriptor jpdfium_page_to_image$descriptor() {
        return jpdfium_page_to_image.DESC;
    }

    public static MethodHandle jpdfium_page_to_image$handle() {
        return jpdfium_page_to_image.HANDLE;
    }

    public static MemorySegment jpdfium_page_to_image$address() {
        return jpdfium_page_to_image.ADDR;
    }

    /**
     * doc is a long, while pageIndex and dpi are ints, matching (long, int, int)int.
     */
    public static int jpdfium_page_to_image(long doc, int pageIndex, int dpi) {
        var mh$ = jpdfium_page_to_image.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_page_to_image", doc, pageIndex, dpi);
            }
            return (int) mh$.invokeExact(doc, pageIndex, dpi);
        } catch (Error | RuntimeException ex) {
             throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * (long)int on a document handle; only a status comes back.
     */
    private static class jpdfium_doc_rebuild_clean {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            JpdfiumH.C_INT,
            JpdfiumH.C_LONG
        );

        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_doc_rebuild_clean");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static FunctionDescriptor jpdfium_doc_rebuild_clean$descriptor() {
        return jpdfium_doc_rebuild_clean.DESC;
    }

    public static MethodHandle jpdfium_doc_rebuild_clean$handle() {
        return jpdfium_doc_rebuild_clean.HANDLE;
    }

    public static MemorySegment jpdfium_doc_rebuild_clean$address() {
        return jpdfium_doc_rebuild_clean.ADDR;
    }

    public static int jpdfium_doc_rebuild_clean(long doc) {
        var mh$ = jpdfium_doc_rebuild_clean.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_doc_rebuild_clean", doc);
            }
            return (int) mh$.invokeExact(doc);
        } catch (Error | RuntimeException ex) {
             throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * A document, a page index, JPEG bytes with their length as a C long, and two floats for the
     * page size. The bytes are passed as address plus separate length, so a 50,000-byte image goes
     * in as (segment, 50000L).
     */
    private static class jpdfium_page_replace_with_jpeg {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            JpdfiumH.C_INT,
            JpdfiumH.C_LONG,
            JpdfiumH.C_INT,
            JpdfiumH.C_POINTER,
            JpdfiumH.C_LONG,
            JpdfiumH.C_FLOAT,
            JpdfiumH.C_FLOAT
        );

        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_page_replace_with_jpeg");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static FunctionDescriptor jpdfium_page_replace_with_jpeg$descriptor() {
        return jpdfium_page_replace_with_jpeg.DESC;
    }

    public static MethodHandle jpdfium_page_replace_with_jpeg$handle() {
        return jpdfium_page_replace_with_jpeg.HANDLE;
    }

    public static MemorySegment jpdfium_page_replace_with_jpeg$address() {
        return jpdfium_page_replace_with_jpeg.ADDR;
    }

    /**
     * jpegLen must be a long at the invokeExact site. The method parameter enforces that and
     * widens an int argument when needed.
     */
    public static int jpdfium_page_replace_with_jpeg(
        long doc,
        int pageIndex,
        java.lang.foreign.MemorySegment jpegData,
        long jpegLen,
        float wPt,
        float hPt
    ) {
        var mh$ = jpdfium_page_replace_with_jpeg.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall(
                    "jpdfium_page_replace_with_jpeg",
                    doc,
                    pageIndex,
                    jpegData,
                    jpegLen,
                    wPt,
                    hPt
                );
            }
            return (int) mh$.invokeExact(
                doc,
                pageIndex,
                jpegData,
                jpegLen,
                wPt,
                hPt
            );
        } catch (Error | RuntimeException ex) {
             throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * (long)int on a document handle, the document-wide counterpart to the page flatten binding.
     */
    private static class jpdfium_doc_flatten_annotations {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            JpdfiumH.C_INT,
            JpdfiumH.C_LONG
        );

        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_doc_flatten_annotations");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static FunctionDescriptor jpdfium_doc_flatten_annotations$descriptor() {
        return jpdfium_doc_flatten_annotations.DESC;
    }

    public static MethodHandle jpdfium_doc_flatten_annotations$handle() {
        return jpdfium_doc_flatten_annotations.HANDLE;
    }

    public static MemorySegment jpdfium_doc_flatten_annotations$address() {
        return jpdfium_doc_flatten_annotations.ADDR;
    }

    public static int jpdfium_doc_flatten_annotations(long doc) {
        var mh$ = jpdfium_doc_flatten_annotations.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_doc_flatten_annotations", doc);
            }
            return (int) mh$.invokeExact(doc);
        } catch (Error | RuntimeException ex) {
             throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * (long, int)int: a document and a dpi. The per-page image binding above takes an explicit
     * page index instead.
     */
    private static class jpdfium_doc_flatten_to_images {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            JpdfiumH.C_INT,
            JpdfiumH.C_LONG,
            JpdfiumH.C_INT
        );

        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_doc_flatten_to_images");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static FunctionDescriptor jpdfium_doc_flatten_to_images$descriptor() {
        return jpdfium_doc_flatten_to_images.DESC;
    }

    public static MethodHandle jpdfium_doc_flatten_to_images$handle() {
        return jpdfium_doc_flatten_to_images.HANDLE;
    }

    public static MemorySegment jpdfium_doc_flatten_to_images$address() {
        return jpdfium_doc_flatten_to_images.ADDR;
    }

    public static int jpdfium_doc_flatten_to_images(long doc, int dpi) {
        var mh$ = jpdfium_doc_flatten_to_images.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_doc_flatten_to_images", doc, dpi);
            }
            return (int) mh$.invokeExact(doc, dpi);
        } catch (Error | RuntimeException ex) {
             throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * Same shape as jpdfium_text_get_chars: a page handle and a json out slot, with the text's
     * address delivered through the slot.
     */
    private static class jpdfium_text_get_char_positions {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            JpdfiumH.C_INT,
            JpdfiumH.C_LONG,
            JpdfiumH.C_POINTER
        );

        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_text_get_char_positions");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static FunctionDescriptor jpdfium_text_get_char_positions$descriptor() {
        return jpdfium_text_get_char_positions.DESC;
    }

    public static MethodHandle jpdfium_text_get_char_positions$handle() {
        return jpdfium_text_get_char_positions.HANDLE;
    }

    public static MemorySegment jpdfium_text_get_char_positions$address() {
        return jpdfium_text_get_char_positions.ADDR;
    }

    public static int jpdfium_text_get_char_positions(long page, java.lang.foreign.MemorySegment json) {
        var mh$ = jpdfium_text_get_char_positions.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_text_get_char_positions", page, json);
            }
            return (int) mh$.invokeExact(page, json);
        } catch (Error | RuntimeException ex) {
             throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * Rectangle floats and a colour, plus an out pointer annot_index of C_POINTER type. The
     * removal binding further down takes an int of the same name, so the value read from this slot
     * can be passed there.
     */
    private static class jpdfium_annot_create_redact {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            JpdfiumH.C_INT,
            JpdfiumH.C_LONG,
            JpdfiumH.C_FLOAT,
            JpdfiumH.C_FLOAT,
            JpdfiumH.C_FLOAT,
            JpdfiumH.C_FLOAT,
            JpdfiumH.C_INT,
            JpdfiumH.C_POINTER
        );

        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_annot_create_redact");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static FunctionDescriptor jpdfium_annot_create_redact$descriptor() {
        return jpdfium_annot_create_redact.DESC;
    }

    public static MethodHandle jpdfium_annot_create_redact$handle() {
        return jpdfium_annot_create_redact.HANDLE;
    }

    public static MemorySegment jpdfium_annot_create_redact$address() {
        return jpdfium_annot_create_redact.ADDR;
    }

    /**
     * w and h are floats like x and y; all four must be float at the call, so a double has to be
     * cast explicitly.
     */
    public static int jpdfium_annot_create_redact(
        long page,
        float x,
        float y,
        float w,
        float h,
        int argb,
        java.lang.foreign.MemorySegment annot_index
    ) {
        var mh$ = jpdfium_annot_create_redact.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_annot_create_redact", page, x, y, w, h, argb, annot_index);
            }
            return (int) mh$.invokeExact(page, x, y, w, h, argb, annot_index);
        } catch (Error | RuntimeException ex) {
             throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * Uses the same word-list inputs as jpdfium_redact_words_ex but in a different order. padding
     * follows wordCount directly, argb comes after caseSensitive, and there is no remove_content,
     * so arguments cannot be copied across unchanged.
     */
    private static class jpdfium_redact_mark_words {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            JpdfiumH.C_INT,
            JpdfiumH.C_LONG,
            JpdfiumH.C_POINTER,
            JpdfiumH.C_INT,
            JpdfiumH.C_FLOAT,
            JpdfiumH.C_INT,
            JpdfiumH.C_INT,
            JpdfiumH.C_INT,
            JpdfiumH.C_INT,
            JpdfiumH.C_POINTER
        );

        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_redact_mark_words");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static FunctionDescriptor jpdfium_redact_mark_words$descriptor() {
        return jpdfium_redact_mark_words.DESC;
    }

    public static MethodHandle jpdfium_redact_mark_words$handle() {
        return jpdfium_redact_mark_words.HANDLE;
    }

    public static MemorySegment jpdfium_redact_mark_words$address() {
        return jpdfium_redact_mark_words.ADDR;
    }

    /**
     * Nine arguments. The only output is matchCount; the returned int is a status.
     */
    public static int jpdfium_redact_mark_words(
        long page,
        java.lang.foreign.MemorySegment words,
        int wordCount,
        float padding,
        int wholeWord,
        int useRegex,
        int caseSensitive,
        int argb,
        java.lang.foreign.MemorySegment matchCount
    ) {
        var mh$ = jpdfium_redact_mark_words.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_redact_mark_words", page, words, wordCount, padding, wholeWord, useRegex, caseSensitive, argb, matchCount);
            }
            return (int) mh$.invokeExact(page, words, wordCount, padding, wholeWord, useRegex, caseSensitive, argb, matchCount);
        } catch (Error | RuntimeException ex) {
             throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * (long, pointer)int. The count is written through the pointer, not returned.
     */
    private static class jpdfium_annot_count_redacts {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            JpdfiumH.C_INT,
            JpdfiumH.C_LONG,
            JpdfiumH.C_POINTER
        );

        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_annot_count_redacts");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static FunctionDescriptor jpdfium_annot_count_redacts$descriptor() {
        return jpdfium_annot_count_redacts.DESC;
    }

    public static MethodHandle jpdfium_annot_count_redacts$handle() {
        return jpdfium_annot_count_redacts.HANDLE;
    }

    public static MemorySegment jpdfium_annot_count_redacts$address() {
        return jpdfium_annot_count_redacts.ADDR;
    }

    public static int jpdfium_annot_count_redacts(long page, java.lang.foreign.MemorySegment count) {
        var mh$ = jpdfium_annot_count_redacts.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_annot_count_redacts", page, count);
            }
            return (int) mh$.invokeExact(page, count);
        } catch (Error | RuntimeException ex) {
             throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * A page handle and a json out slot. The text's address is written there and read after the
     * call.
     */
    private static class jpdfium_annot_get_redacts_json {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            JpdfiumH.C_INT,
            JpdfiumH.C_LONG,
            JpdfiumH.C_POINTER
        );

        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_annot_get_redacts_json");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static FunctionDescriptor jpdfium_annot_get_redacts_json$descriptor() {
        return jpdfium_annot_get_redacts_json.DESC;
    }

    public static MethodHandle jpdfium_annot_get_redacts_json$handle() {
        return jpdfium_annot_get_redacts_json.HANDLE;
    }

  public static MemorySegment jpdfium_annot_get_redacts_json$address() {
    return jpdfium_annot_get_redacts_json.ADDR;
  }

  public static int jpdfium_annot_get_redacts_json(long page, MemorySegment json) {
    var mh$ = jpdfium_annot_get_redacts_json.HANDLE;
    try {
      if (TRACE_DOWNCALLS) {
        traceDowncall("jpdfium_annot_get_redacts_json", page, json);
      }
      return (int) mh$.invokeExact(page, json);
    } catch (Error | RuntimeException ex) {
      throw ex;
    } catch (Throwable ex$) {
      throw new AssertionError("should not reach here", ex$);
    }
  }

  /**
   * Takes an int index, the same name as the output slot of the create binding above. This binding
   * receives the value itself, not a pointer to it.
   */
  private static class jpdfium_annot_remove_redact {

    /**
     * Uses the layout constants unqualified, as C_INT rather than JpdfiumH.C_INT. Both spellings
     * refer to the same fields visible from the enclosing class.
     */
    public static final FunctionDescriptor DESC =
        FunctionDescriptor.of(C_INT, C_LONG, C_INT);

    public static final MemorySegment ADDR =
        JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_annot_remove_redact");

    public static final MethodHandle HANDLE =
        Linker.nativeLinker().downcallHandle(ADDR, DESC);
  }

  public static FunctionDescriptor jpdfium_annot_remove_redact$descriptor() {
    return jpdfium_annot_remove_redact.DESC;
  }

  public static MethodHandle jpdfium_annot_remove_redact$handle() {
    return jpdfium_annot_remove_redact.HANDLE;
  }

  public static MemorySegment jpdfium_annot_remove_redact$address() {
    return jpdfium_annot_remove_redact.ADDR;
  }

  /**
   * annot_index is not validated in Java; any int, negative ones included, reaches native code.
   */
  public static int jpdfium_annot_remove_redact(long page, int annot_index) {
    var mh$ = jpdfium_annot_remove_redact.HANDLE;
    try {
      if (TRACE_DOWNCALLS) {
        traceDowncall("jpdfium_annot_remove_redact", page, annot_index);
      }
      return (int) mh$.invokeExact(page, annot_index);
    } catch (Error | RuntimeException ex) {
      throw ex;
    } catch (Throwable ex$) {
      throw new AssertionError("should not reach here", ex$);
    }
  }

  /**
   * (long)int: a page handle only, with a status returned.
   */
  private static class jpdfium_annot_clear_redacts {

    public static final FunctionDescriptor DESC =
        FunctionDescriptor.of(C_INT, C_LONG);

    public static final MemorySegment ADDR =
        JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_annot_clear_redacts");

    public static final MethodHandle HANDLE =
        Linker.nativeLinker().downcallHandle(ADDR, DESC);
  }

  public static FunctionDescriptor jpdfium_annot_clear_redacts$descriptor() {
    return jpdfium_annot_clear_redacts.DESC;
  }

  public static MethodHandle jpdfium_annot_clear_redacts$handle() {
    return jpdfium_annot_clear_redacts.HANDLE;
  }

  public static MemorySegment jpdfium_annot_clear_redacts$address() {
    return jpdfium_annot_clear_redacts.ADDR;
  }

  public static int jpdfium_annot_clear_redacts(long page) {
    var mh$ = jpdfium_annot_clear_redacts.HANDLE;
    try {
      if (TRACE_DOWNCALLS) {
        traceDowncall("jpdfium_annot_clear_redacts", page);
      }
      return (int) mh$.invokeExact(page);
    } catch (Error | RuntimeException ex) {
      throw ex;
    } catch (Throwable ex$) {
      throw new AssertionError("should not reach here", ex$);
    }
  }

  /**
   * (long, int, int, pointer)int: a colour, a content flag and commitCount as an output slot. It
   * takes no word list and no rectangle, so what it applies must already be present on the page.
   */
  private static class jpdfium_redact_commit {

    public static final FunctionDescriptor DESC =
        FunctionDescriptor.of(C_INT, C_LONG, C_INT, C_INT, C_POINTER);

    public static final MemorySegment ADDR =
        JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_redact_commit");

    public static final MethodHandle HANDLE =
        Linker.nativeLinker().downcallHandle(ADDR, DESC);
  }

  public static FunctionDescriptor jpdfium_redact_commit$descriptor() {
    return jpdfium_redact_commit.DESC;
  }

  public static MethodHandle jpdfium_redact_commit$handle() {
    return jpdfium_redact_commit.HANDLE;
  }

  public static MemorySegment jpdfium_redact_commit$address() {
    return jpdfium_redact_commit.ADDR;
  }

  /**
   * commitCount is written by native code. The returned int remains a status.
   */
  public static int jpdfium_redact_commit(long page, int argb, int remove_content, MemorySegment commitCount) {
    var mh$ = jpdfium_redact_commit.HANDLE;
    try {
      if (TRACE_DOWNCALLS) {
        traceDowncall("jpdfium_redact_commit", page, argb, remove_content, commitCount);
      }
      return (int) mh$.invokeExact(page, argb, remove_content, commitCount);
    } catch (Error | RuntimeException ex) {
      throw ex;
    } catch (Throwable ex$) {
      throw new AssertionError("should not reach here", ex$);
    }
  }

  /**
   * A document handle and a json out slot, the same output pattern as the text bindings.
   */
  private static class jpdfium_doc_sanitize_report {

    public static final FunctionDescriptor DESC =
        FunctionDescriptor.of(C_INT, C_LONG, C_POINTER);

    public static final MemorySegment ADDR =
        JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_doc_sanitize_report");

    public static final MethodHandle HANDLE =
        Linker.nativeLinker().downcallHandle(ADDR, DESC);
  }

  public static FunctionDescriptor jpdfium_doc_sanitize_report$descriptor() {
    return jpdfium_doc_sanitize_report.DESC;
  }

  public static MethodHandle jpdfium_doc_sanitize_report$handle() {
    return jpdfium_doc_sanitize_report.HANDLE;
  }

  public static MemorySegment jpdfium_doc_sanitize_report$address() {
    return jpdfium_doc_sanitize_report.ADDR;
  }

  public static int jpdfium_doc_sanitize_report(long doc, MemorySegment json) {
    var mh$ = jpdfium_doc_sanitize_report.HANDLE;
    try {
      if (TRACE_DOWNCALLS) {
        traceDowncall("jpdfium_doc_sanitize_report", doc, json);
      }
      return (int) mh$.invokeExact(doc, json);
    } catch (Error | RuntimeException ex) {
      throw ex;
    } catch (Throwable ex$) {
      throw new AssertionError("should not reach here", ex$);
    }
  }

  /**
   * Same shape as jpdfium_doc_save_bytes: a document plus two output slots, one for the buffer
   * address and one for its length.
   */
  private static class jpdfium_doc_save_incremental {

    public static final FunctionDescriptor DESC =
        FunctionDescriptor.of(C_INT, C_LONG, C_POINTER, C_POINTER);

    public static final MemorySegment ADDR =
        JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_doc_save_incremental");

    public static final MethodHandle HANDLE =
        Linker.nativeLinker().downcallHandle(ADDR, DESC);
  }

  public static FunctionDescriptor jpdfium_doc_save_incremental$descriptor() {
    return jpdfium_doc_save_incremental.DESC;
  }

  public static MethodHandle jpdfium_doc_save_incremental$handle() {
    return jpdfium_doc_save_incremental.HANDLE;
  }

  public static MemorySegment jpdfium_doc_save_incremental$address() {
    return jpdfium_doc_save_incremental.ADDR;
  }

  public static int jpdfium_doc_save_incremental(long doc, MemorySegment data, MemorySegment len) {
    var mh$ = jpdfium_doc_save_incremental.HANDLE;
    try {
      if (TRACE_DOWNCALLS) {
        traceDowncall("jpdfium_doc_save_incremental", doc, data, len);
      }
      return (int) mh$.invokeExact(doc, data, len);
    } catch (Error | RuntimeException ex) {
      throw ex;
    } catch (Throwable ex$) {
      throw new AssertionError("should not reach here", ex$);
    }
  }

  /**
   * A pattern C string, int flags and an out slot for the compiled handle. The match and free
   * bindings later take that handle as a long, so the caller reads the slot as a long.
   */
  private static class jpdfium_pcre2_compile {

    public static final FunctionDescriptor DESC =
        FunctionDescriptor.of(C_INT, C_POINTER, C_INT, C_POINTER);

    public static final MemorySegment ADDR =
        JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_pcre2_compile");

    public static final MethodHandle HANDLE =
        Linker.nativeLinker().downcallHandle(ADDR, DESC);
  }

  public static FunctionDescriptor jpdfium_pcre2_compile$descriptor() {
    return jpdfium_pcre2_compile.DESC;
  }

  public static MethodHandle jpdfium_pcre2_compile$handle() {
    return jpdfium_pcre2_compile.HANDLE;
  }

  public static MemorySegment jpdfium_pcre2_compile$address() {
    return jpdfium_pcre2_compile.ADDR;
  }

  /**
   * pattern and handle are both MemorySegments; only the descriptor order keeps them apart.
   */
  public static int jpdfium_pcre2_compile(MemorySegment pattern, int flags, MemorySegment handle) {
    var mh$ = jpdfium_pcre2_compile.HANDLE;
    try {
      if (TRACE_DOWNCALLS) {
        traceDowncall("jpdfium_pcre2_compile", pattern, flags, handle);
      }
      return (int) mh$.invokeExact(pattern, flags, handle);
    } catch (Error | RuntimeException ex) {
      throw ex;
    } catch (Throwable ex$) {
      throw new AssertionError("should not reach here", ex$);
    }
  }

  /**
   * (long, pointer, pointer)int: the compiled handle as a long, the text as a C string and a json
   * result slot.
   */
  private static class jpdfium_pcre2_match_all {

    public static final FunctionDescriptor DESC =
        FunctionDescriptor.of(C_INT, C_LONG, C_POINTER, C_POINTER);

    public static final MemorySegment ADDR =
        JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_pcre2_match_all");

    public static final MethodHandle HANDLE =
        Linker.nativeLinker().downcallHandle(ADDR, DESC);
  }

  public static FunctionDescriptor jpdfium_pcre2_match_all$descriptor() {
    return jpdfium_pcre2_match_all.DESC;
  }

  public static MethodHandle jpdfium_pcre2_match_all$handle() {
    return jpdfium_pcre2_match_all.HANDLE;
  }

  public static MemorySegment jpdfium_pcre2_match_all$address() {
    return jpdfium_pcre2_match_all.ADDR;
  }

  /**
   * pattern_handle has to come from jpdfium_pcre2_compile and must not yet have been freed.
   * Nothing in Java tracks which handles are live.
   */
  public static int jpdfium_pcre2_match_all(long pattern_handle, MemorySegment text, MemorySegment json_result) {
    var mh$ = jpdfium_pcre2_match_all.HANDLE;
    try {
      if (TRACE_DOWNCALLS) {
        traceDowncall("jpdfium_pcre2_match_all", pattern_handle, text, json_result);
      }
      return (int) mh$.invokeExact(pattern_handle, text, json_result);
    } catch (Error | RuntimeException ex) {
      throw ex;
    } catch (Throwable ex$) {
      throw new AssertionError("should not reach here", ex$);
    }
  }

  /**
   * Void with one long. After it runs, the caller's long still holds its old value, so nothing
   * here prevents it being passed again.
   */
  private static class jpdfium_pcre2_free {

    public static final FunctionDescriptor DESC =
        FunctionDescriptor.ofVoid(C_LONG);

    public static final MemorySegment ADDR =
        JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_pcre2_free");

    public static final MethodHandle HANDLE =
        Linker.nativeLinker().downcallHandle(ADDR, DESC);
  }

  public static FunctionDescriptor jpdfium_pcre2_free$descriptor() {
    return jpdfium_pcre2_free.DESC;
  }

  public static MethodHandle jpdfium_pcre2_free$handle() {
    return jpdfium_pcre2_free.HANDLE;
  }

  public static MemorySegment jpdfium_pcre2_free$address() {
    return jpdfium_pcre2_free.ADDR;
  }

  /**
   * Invoked as a statement to match the void handle type.
   */
  public static void jpdfium_pcre2_free(long pattern_handle) {
    var mh$ = jpdfium_pcre2_free.HANDLE;
    try {
      if (TRACE_DOWNCALLS) {
        traceDowncall("jpdfium_pcre2_free", pattern_handle);
      }
      mh$.invokeExact(pattern_handle);
    } catch (Error | RuntimeException ex) {
      throw ex;
    } catch (Throwable ex$) {
      throw new AssertionError("should not reach here", ex$);
    }
  }

  /**
   * (pointer)int: the number is passed as a C string address, so a Java String has to be copied
   * into native memory before the call.
   */
  private static class jpdfium_luhn_validate {

    public static final FunctionDescriptor DESC =
        FunctionDescriptor.of(C_INT, C_POINTER);

    public static final MemorySegment ADDR =
        JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_luhn_validate");

    public static final MethodHandle HANDLE =
        Linker.nativeLinker().downcallHandle(ADDR, DESC);
  }

  public static FunctionDescriptor jpdfium_luhn_validate$descriptor() {
    return jpdfium_luhn_validate.DESC;
  }

  public static MethodHandle jpdfium_luhn_validate$handle() {
    return jpdfium_luhn_validate.HANDLE;
  }

  public static MemorySegment jpdfium_luhn_validate$address() {
    return jpdfium_luhn_validate.ADDR;
  }

  /**
   * Only the address is forwarded. The string must be NUL-terminated, because no length
   * accompanies it.
   */
  public static int jpdfium_luhn_validate(MemorySegment number) {
    var mh$ = jpdfium_luhn_validate.HANDLE;
    try {
      if (TRACE_DOWNCALLS) {
        traceDowncall("jpdfium_luhn_validate", number);
      }
      return (int) mh$.invokeExact(number);
    } catch (Error | RuntimeException ex) {
      throw ex;
    } catch (Throwable ex$) {
      throw new AssertionError("should not reach here", ex$);
    }
  }

  /**
   * A (pointer)int out slot for a matcher handle. The add, find and free bindings below take that
   * handle as a long.
   */
  private static class jpdfium_flashtext_create {

    public static final FunctionDescriptor DESC =
        FunctionDescriptor.of(C_INT, C_POINTER);

    public static final MemorySegment ADDR =
        JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_flashtext_create");

    public static final MethodHandle HANDLE =
        Linker.nativeLinker().downcallHandle(ADDR, DESC);
  }

  public static FunctionDescriptor jpdfium_flashtext_create$descriptor() {
    return jpdfium_flashtext_create.DESC;
  }

  public static MethodHandle jpdfium_flashtext_create$handle() {
    return jpdfium_flashtext_create.HANDLE;
  }

  public static MemorySegment jpdfium_flashtext_create$address() {
    return jpdfium_flashtext_create.ADDR;
  }

  /**
   * The new handle is read from the segment after the call; the int returned is a status.
   */
  public static int jpdfium_flashtext_create(MemorySegment handle) {
    var mh$ = jpdfium_flashtext_create.HANDLE;
    try {
      if (TRACE_DOWNCALLS) {
        traceDowncall("jpdfium_flashtext_create", handle);
      }
      return (int) mh$.invokeExact(handle);
    } catch (Error | RuntimeException ex) {
      throw ex;
    } catch (Throwable ex$) {
      throw new AssertionError("should not reach here", ex$);
    }
  }

  /**
   * A handle as long plus two C strings, keyword and label, each passed by address.
   */
  private static class jpdfium_flashtext_add_keyword {

    public static final FunctionDescriptor DESC =
        FunctionDescriptor.of(C_INT, C_LONG, C_POINTER, C_POINTER);

    public static final MemorySegment ADDR =
        JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_flashtext_add_keyword");

    public static final MethodHandle HANDLE =
        Linker.nativeLinker().downcallHandle(ADDR, DESC);
  }

  public static FunctionDescriptor jpdfium_flashtext_add_keyword$descriptor() {
    return jpdfium_flashtext_add_keyword.DESC;
  }

  public static MethodHandle jpdfium_flashtext_add_keyword$handle() {
    return jpdfium_flashtext_add_keyword.HANDLE;
  }

  public static MemorySegment jpdfium_flashtext_add_keyword$address() {
    return jpdfium_flashtext_add_keyword.ADDR;
  }

  /**
   * keyword and label are both MemorySegments, so their order is checked only against the
   * descriptor.
   */
  public static int jpdfium_flashtext_add_keyword(long handle, MemorySegment keyword, MemorySegment label) {
    var mh$ = jpdfium_flashtext_add_keyword.HANDLE;
    try {
      if (TRACE_DOWNCALLS) {
        traceDowncall("jpdfium_flashtext_add_keyword", handle, keyword, label);
      }
      return (int) mh$.invokeExact(handle, keyword, label);
    } catch (Error | RuntimeException ex) {
      throw ex;
    } catch (Throwable ex$) {
      throw new AssertionError("should not reach here", ex$);
    }
  }

  /**
   * One C string carries the input instead of a keyword and label pair, so a single downcall
   * replaces several.
   */
  private static class jpdfium_flashtext_add_keywords_json {

    public static final FunctionDescriptor DESC =
        FunctionDescriptor.of(C_INT, C_LONG, C_POINTER);

    public static final MemorySegment ADDR =
        JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_flashtext_add_keywords_json");

    public static final MethodHandle HANDLE =
        Linker.nativeLinker().downcallHandle(ADDR, DESC);
  }

  public static FunctionDescriptor jpdfium_flashtext_add_keywords_json$descriptor() {
    return jpdfium_flashtext_add_keywords_json.DESC;
  }

  public static MethodHandle jpdfium_flashtext_add_keywords_json$handle() {
    return jpdfium_flashtext_add_keywords_json.HANDLE;
  }

  public static MemorySegment jpdfium_flashtext_add_keywords_json$address() {
    return jpdfium_flashtext_add_keywords_json.ADDR;
  }

  public static int jpdfium_flashtext_add_keywords_json(long handle, MemorySegment json) {
    var mh$ = jpdfium_flashtext_add_keywords_json.HANDLE;
    try {
      if (TRACE_DOWNCALLS) {
        traceDowncall("jpdfium_flashtext_add_keywords_json", handle, json);
      }
      return (int) mh$.invokeExact(handle, json);
    } catch (Error | RuntimeException ex) {
      throw ex;
    } catch (Throwable ex$) {
      throw new AssertionError("should not reach here", ex$);
    }
  }

  /**
   * (long, pointer, pointer)int: the handle, a text C string and a json result slot.
   */
  private static class jpdfium_flashtext_find {

    public static final FunctionDescriptor DESC =
        FunctionDescriptor.of(C_INT, C_LONG, C_POINTER, C_POINTER);

    public static final MemorySegment ADDR =
        JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_flashtext_find");

    public static final MethodHandle HANDLE =
        Linker.nativeLinker().downcallHandle(ADDR, DESC);
  }

  public static FunctionDescriptor jpdfium_flashtext_find$descriptor() {
    return jpdfium_flashtext_find.DESC;
  }

  public static MethodHandle jpdfium_flashtext_find$handle() {
    return jpdfium_flashtext_find.HANDLE;
  }

  public static MemorySegment jpdfium_flashtext_find$address() {
    return jpdfium_flashtext_find.ADDR;
  }

    /**
     * The text is read by native code through its address. The json result comes back through
     * json_result, not the return value.
     */
    public static int jpdfium_flashtext_find(long handle, MemorySegment text, MemorySegment json_result) {
        var mh$ = jpdfium_flashtext_find.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_flashtext_find", handle, text, json_result);
            }
            return (int) mh$.invokeExact(handle, text, json_result);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * Void with one long, mirroring the compiled pattern release.
     */
    private static class jpdfium_flashtext_free {

        public static final FunctionDescriptor DESC =
                FunctionDescriptor.ofVoid(C_LONG);

        /**
         * Unqualified SYMBOL_LOOKUP resolves to the enclosing class's static field, the same one
         * that JpdfiumH.SYMBOL_LOOKUP names.
         */
        public static final MemorySegment ADDR = SYMBOL_LOOKUP.findOrThrow("jpdfium_flashtext_free");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static FunctionDescriptor jpdfium_flashtext_free$descriptor() {
        return jpdfium_flashtext_free.DESC;
    }

    public static MethodHandle jpdfium_flashtext_free$handle() {
        return jpdfium_flashtext_free.HANDLE;
    }

    public static MemorySegment jpdfium_flashtext_free$address() {
        return jpdfium_flashtext_free.ADDR;
    }

    public static void jpdfium_flashtext_free(long handle) {
        var mh$ = jpdfium_flashtext_free.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_flashtext_free", handle);
            }
            mh$.invokeExact(handle);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * A page handle, a font index, then two outputs for the address and length of the font bytes.
     */
    private static class jpdfium_font_get_data {

        public static final FunctionDescriptor DESC =
                FunctionDescriptor.of(C_INT, C_LONG, C_INT, C_POINTER, C_POINTER);

        public static final MemorySegment ADDR = SYMBOL_LOOKUP.findOrThrow("jpdfium_font_get_data");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static FunctionDescriptor jpdfium_font_get_data$descriptor() {
        return jpdfium_font_get_data.DESC;
    }

    public static MethodHandle jpdfium_font_get_data$handle() {
        return jpdfium_font_get_data.HANDLE;
    }

    public static MemorySegment jpdfium_font_get_data$address() {
        return jpdfium_font_get_data.ADDR;
    }

    /**
     * font_index is an int position. It is not checked against the number of fonts on the page
     * here.
     */
    public static int jpdfium_font_get_data(long page, int font_index, MemorySegment data, MemorySegment len) {
        var mh$ = jpdfium_font_get_data.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_font_get_data", page, font_index, data, len);
            }
            return (int) mh$.invokeExact(page, font_index, data, len);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * Takes font bytes as address and length rather than a page. The bytes can therefore come from
     * jpdfium_font_get_data or from any other source.
     */
    private static class jpdfium_font_classify {

        public static final FunctionDescriptor DESC =
                FunctionDescriptor.of(C_INT, C_POINTER, C_LONG, C_POINTER);

        public static final MemorySegment ADDR = SYMBOL_LOOKUP.findOrThrow("jpdfium_font_classify");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static FunctionDescriptor jpdfium_font_classify$descriptor() {
        return jpdfium_font_classify.DESC;
    }

    public static MethodHandle jpdfium_font_classify$handle() {
        return jpdfium_font_classify.HANDLE;
    }

    public static MemorySegment jpdfium_font_classify$address() {
        return jpdfium_font_classify.ADDR;
    }

    public static int jpdfium_font_classify(MemorySegment data, long len, MemorySegment json) {
        var mh$ = jpdfium_font_classify.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_font_classify", data, len, json);
            }
            return (int) mh$.invokeExact(data, len, json);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * A codepoints pointer with an int count and an out pointer for the coverage result. For a
     * two-character text the caller supplies two code points and a count of 2.
     */
    private static class jpdfium_font_covers_text {

        public static final FunctionDescriptor DESC =
                FunctionDescriptor.of(C_INT, C_POINTER, C_LONG, C_POINTER, C_INT, C_POINTER);

        public static final MemorySegment ADDR = SYMBOL_LOOKUP.findOrThrow("jpdfium_font_covers_text");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static FunctionDescriptor jpdfium_font_covers_text$descriptor() {
        return jpdfium_font_covers_text.DESC;
    }

    public static MethodHandle jpdfium_font_covers_text$handle() {
        return jpdfium_font_covers_text.HANDLE;
    }

    public static MemorySegment jpdfium_font_covers_text$address() {
        return jpdfium_font_covers_text.ADDR;
    }

    /**
     * count is the only bound native code gets for codepoints; a value larger than the array
     * length would make it read past the data.
     */
    public static int jpdfium_font_covers_text(MemorySegment data, long len, MemorySegment codepoints, int count, MemorySegment out_covered) {
        var mh$ = jpdfium_font_covers_text.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_font_covers_text", data, len, codepoints, count, out_covered);
            }
            return (int) mh$.invokeExact(data, len, codepoints, count, out_covered);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * Font bytes and length, a UTF-8 C string, a float size and a json output. The text must be
     * NUL-terminated, since only its address is passed.
     */
    private static class jpdfium_text_shape {

        public static final FunctionDescriptor DESC =
                FunctionDescriptor.of(C_INT, C_POINTER, C_LONG, C_POINTER, C_FLOAT, C_POINTER);

        public static final MemorySegment ADDR = SYMBOL_LOOKUP.findOrThrow("jpdfium_text_shape");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static FunctionDescriptor jpdfium_text_shape$descriptor() {
        return jpdfium_text_shape.DESC;
    }

    public static MethodHandle jpdfium_text_shape$handle() {
        return jpdfium_text_shape.HANDLE;
    }

    public static MemorySegment jpdfium_text_shape$address() {
        return jpdfium_text_shape.ADDR;
    }

    /**
     * font_size is a float. A double size has to be cast to float before the call, since the
     * descriptor uses C_FLOAT.
     */
    public static int jpdfium_text_shape(MemorySegment font_data, long font_len, MemorySegment utf8_text, float font_size, MemorySegment json) {
        var mh$ = jpdfium_text_shape.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_text_shape", font_data, font_len, utf8_text, font_size, json);
            }
            return (int) mh$.invokeExact(font_data, font_len, utf8_text, font_size, json);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * A document plus a page index rather than a page handle, and an out slot, fonts_fixed.
     */
    private static class jpdfium_font_fix_tounicode {

        public static final FunctionDescriptor DESC =
                FunctionDescriptor.of(C_INT, C_LONG, C_INT, C_POINTER);

        public static final MemorySegment ADDR = SYMBOL_LOOKUP.findOrThrow("jpdfium_font_fix_tounicode");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static FunctionDescriptor jpdfium_font_fix_tounicode$descriptor() {
        return jpdfium_font_fix_tounicode.DESC;
    }

    public static MethodHandle jpdfium_font_fix_tounicode$handle() {
        return jpdfium_font_fix_tounicode.HANDLE;
    }

    public static MemorySegment jpdfium_font_fix_tounicode$address() {
        return jpdfium_font_fix_tounicode.ADDR;
    }

    public static int jpdfium_font_fix_tounicode(long doc, int page_index, MemorySegment fonts_fixed) {
        var mh$ = jpdfium_font_fix_tounicode.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_font_fix_tounicode", doc, page_index, fonts_fixed);
            }
            return (int) mh$.invokeExact(doc, page_index, fonts_fixed);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * Same (long, int, pointer)int shape as the ToUnicode binding, with its own count slot.
     */
    private static class jpdfium_font_repair_widths {

        public static final FunctionDescriptor DESC =
                FunctionDescriptor.of(C_INT, C_LONG, C_INT, C_POINTER);

        public static final MemorySegment ADDR = SYMBOL_LOOKUP.findOrThrow("jpdfium_font_repair_widths");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static FunctionDescriptor jpdfium_font_repair_widths$descriptor() {
        return jpdfium_font_repair_widths.DESC;
    }

    public static MethodHandle jpdfium_font_repair_widths$handle() {
        return jpdfium_font_repair_widths.HANDLE;
    }

    public static MemorySegment jpdfium_font_repair_widths$address() {
        return jpdfium_font_repair_widths.ADDR;
    }

    public static int jpdfium_font_repair_widths(long doc, int page_index, MemorySegment fonts_fixed) {
        var mh$ = jpdfium_font_repair_widths.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_font_repair_widths", doc, page_index, fonts_fixed);
            }
            return (int) mh$.invokeExact(doc, page_index, fonts_fixed);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * Same shape again, except that the output slot is named json and receives a text result.
     */
    private static class jpdfium_font_normalize_page {

        public static final FunctionDescriptor DESC =
                FunctionDescriptor.of(C_INT, C_LONG, C_INT, C_POINTER);

        public static final MemorySegment ADDR = SYMBOL_LOOKUP.findOrThrow("jpdfium_font_normalize_page");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static FunctionDescriptor jpdfium_font_normalize_page$descriptor() {
        return jpdfium_font_normalize_page.DESC;
    }

    public static MethodHandle jpdfium_font_normalize_page$handle() {
        return jpdfium_font_normalize_page.HANDLE;
    }

    public static MemorySegment jpdfium_font_normalize_page$address() {
        return jpdfium_font_normalize_page.ADDR;
    }

    public static int jpdfium_font_normalize_page(long doc, int page_index, MemorySegment json) {
        var mh$ = jpdfium_font_normalize_page.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_font_normalize_page", doc, page_index, json);
            }
            return (int) mh$.invokeExact(doc, page_index, json);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * Seven arguments: font bytes and length, a codepoints pointer with its count, an int
     * retain_gids, and two outputs for the subset's bytes and length.
     */
    private static class jpdfium_font_subset {

        public static final FunctionDescriptor DESC =
                FunctionDescriptor.of(C_INT, C_POINTER, C_LONG, C_POINTER, C_INT, C_INT, C_POINTER, C_POINTER);

        public static final MemorySegment ADDR = SYMBOL_LOOKUP.findOrThrow("jpdfium_font_subset");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static FunctionDescriptor jpdfium_font_subset$descriptor() {
        return jpdfium_font_subset.DESC;
    }

    public static MethodHandle jpdfium_font_subset$handle() {
        return jpdfium_font_subset.HANDLE;
    }

    public static MemorySegment jpdfium_font_subset$address() {
        return jpdfium_font_subset.ADDR;
    }

    /**
     * num_codepoints bounds how much of codepoints native code reads. retain_gids is an int and
     * not a boolean, because of C_INT.
     */
    public static int jpdfium_font_subset(MemorySegment font_data, long font_len, MemorySegment codepoints, int num_codepoints, int retain_gids, MemorySegment out_data, MemorySegment out_len) {
        var mh$ = jpdfium_font_subset.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_font_subset", font_data, font_len, codepoints, num_codepoints, retain_gids, out_data, out_len);
            }
            return (int) mh$.invokeExact(font_data, font_len, codepoints, num_codepoints, retain_gids, out_data, out_len);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * Takes a words pointer and count, a colour, a padding float, one int flags field instead of
     * separate wholeWord and useRegex ints, and two outputs: a match count and a json result.
     */
    private static class jpdfium_redact_glyph_aware {

        public static final FunctionDescriptor DESC =
                FunctionDescriptor.of(C_INT, C_LONG, C_POINTER, C_INT, C_INT, C_FLOAT, C_INT, C_POINTER, C_POINTER);

        public static final MemorySegment ADDR = SYMBOL_LOOKUP.findOrThrow("jpdfium_redact_glyph_aware");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static FunctionDescriptor jpdfium_redact_glyph_aware$descriptor() {
        return jpdfium_redact_glyph_aware.DESC;
    }

    public static MethodHandle jpdfium_redact_glyph_aware$handle() {
        return jpdfium_redact_glyph_aware.HANDLE;
    }

    public static MemorySegment jpdfium_redact_glyph_aware$address() {
        return jpdfium_redact_glyph_aware.ADDR;
    }

    /**
     * Eight arguments; match_count and result_json are both written by native code.
     */
    public static int jpdfium_redact_glyph_aware(long page, MemorySegment words, int word_count, int argb, float padding, int flags, MemorySegment match_count, MemorySegment result_json) {
        var mh$ = jpdfium_redact_glyph_aware.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_redact_glyph_aware", page, words, word_count, argb, padding, flags, match_count, result_json);
            }
            return (int) mh$.invokeExact(page, words, word_count, argb, padding, flags, match_count, result_json);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * A document, a patterns pointer with its count, and a fields_redacted output slot.
     */
    private static class jpdfium_xmp_redact_patterns {

        public static final FunctionDescriptor DESC =
                FunctionDescriptor.of(C_INT, C_LONG, C_POINTER, C_INT, C_POINTER);

        public static final MemorySegment ADDR = SYMBOL_LOOKUP.findOrThrow("jpdfium_xmp_redact_patterns");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static FunctionDescriptor jpdfium_xmp_redact_patterns$descriptor() {
        return jpdfium_xmp_redact_patterns.DESC;
    }

    public static MethodHandle jpdfium_xmp_redact_patterns$handle() {
        return jpdfium_xmp_redact_patterns.HANDLE;
    }

    public static MemorySegment jpdfium_xmp_redact_patterns$address() {
        return jpdfium_xmp_redact_patterns.ADDR;
    }

    public static int jpdfium_xmp_redact_patterns(long doc, MemorySegment patterns, int pattern_count, MemorySegment fields_redacted) {
        var mh$ = jpdfium_xmp_redact_patterns.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_xmp_redact_patterns", doc, patterns, pattern_count, fields_redacted);
            }
            return (int) mh$.invokeExact(doc, patterns, pattern_count, fields_redacted);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    /**
     * A keys pointer with key_count. A count of 0 still passes the address, and what native code
     * does with an empty list is not decided in Java.
     */
    private static class jpdfium_metadata_strip {

        public static final FunctionDescriptor DESC =
                FunctionDescriptor.of(C_INT, C_LONG, C_POINTER, C_INT);

        public static final MemorySegment ADDR = SYMBOL_LOOKUP.findOrThrow("jpdfium_metadata_strip");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static FunctionDescriptor jpdfium_metadata_strip$descriptor() {
        return jpdfium_metadata_strip.DESC;
    }

    public static MethodHandle jpdfium_metadata_strip$handle() {
        return jpdfium_metadata_strip.HANDLE;
    }

    public static MemorySegment jpdfium_metadata_strip$address() {
        return jpdfium_metadata_strip.ADDR;
    }

    /**
     * key_count bounds the keys array; it is not checked against the array's real size here.
     */
    public static int jpdfium_metadata_strip(long doc, MemorySegment keys, int key_count) {
        var mh$ = jpdfium_metadata_strip.HANDLE;
        try {
            if (TRACE_DOWNCALLS) {
                traceDowncall("jpdfium_metadata_strip", doc, keys, key_count);
            }
            return (int) mh$.invokeExact(doc, keys, key_count);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

    // ==================== Metadata Strip ====================

    private static class jpdfium_metadata_strip_all {
      /**
       * (long)int with no key list, unlike the keyed strip above.
       */
      public static final FunctionDescriptor DESC = FunctionDescriptor.of(
        C_INT,
        C_LONG
      );

      /**
       * A required symbol: findOrThrow makes this holder fail on first use if the export is
       * missing.
       */
      public static final MemorySegment ADDR = SYMBOL_LOOKUP.findOrThrow("jpdfium_metadata_strip_all");

      public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static FunctionDescriptor jpdfium_metadata_strip_all$descriptor() {
      return jpdfium_metadata_strip_all.DESC;
    }

    public static MethodHandle jpdfium_metadata_strip_all$handle() {
      return jpdfium_metadata_strip_all.HANDLE;
    }

    public static MemorySegment jpdfium_metadata_strip_all$address() {
      return jpdfium_metadata_strip_all.ADDR;
    }

    public static int jpdfium_metadata_strip_all(long doc) {
      var mh$ = jpdfium_metadata_strip_all.HANDLE;
      try {
        if (TRACE_DOWNCALLS) {
          traceDowncall("jpdfium_metadata_strip_all", doc);
        }
        return (int)mh$.invokeExact(doc);
      } catch (Error | RuntimeException ex) {
       throw ex;
      } catch (Throwable ex$) {
       throw new AssertionError("should not reach here", ex$);
      }
    }

    // ==================== ICU ====================

    private static class jpdfium_icu_normalize_nfc {
      /**
       * Text in and result out, both pointers. The result has to be an output slot, because NFC
       * normalization can change the text's length.
       */
      public static final FunctionDescriptor DESC = FunctionDescriptor.of(
        C_INT,
        C_POINTER,
        C_POINTER
      );

      public static final MemorySegment ADDR = SYMBOL_LOOKUP.findOrThrow("jpdfium_icu_normalize_nfc");

      public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static FunctionDescriptor jpdfium_icu_normalize_nfc$descriptor() {
      return jpdfium_icu_normalize_nfc.DESC;
    }

    public static MethodHandle jpdfium_icu_normalize_nfc$handle() {
      return jpdfium_icu_normalize_nfc.HANDLE;
    }

    public static MemorySegment jpdfium_icu_normalize_nfc$address() {
      return jpdfium_icu_normalize_nfc.ADDR;
    }

    public static int jpdfium_icu_normalize_nfc(MemorySegment text, MemorySegment result) {
      var mh$ = jpdfium_icu_normalize_nfc.HANDLE;
      try {
        if (TRACE_DOWNCALLS) {
          traceDowncall("jpdfium_icu_normalize_nfc", text, result);
        }
        return (int)mh$.invokeExact(text, result);
      } catch (Error | RuntimeException ex) {
       throw ex;
      } catch (Throwable ex$) {
       throw new AssertionError("should not reach here", ex$);
      }
    }

    private static class jpdfium_icu_break_sentences {
      /**
       * Text and a json result slot, both passed by address.
       */
      public static final FunctionDescriptor DESC = FunctionDescriptor.of(
        C_INT,
        C_POINTER,
        C_POINTER
      );

      public static final MemorySegment ADDR = SYMBOL_LOOKUP.findOrThrow("jpdfium_icu_break_sentences");

      public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static FunctionDescriptor jpdfium_icu_break_sentences$descriptor() {
      return jpdfium_icu_break_sentences.DESC;
    }

    public static MethodHandle jpdfium_icu_break_sentences$handle() {
      return jpdfium_icu_break_sentences.HANDLE;
    }

    public static MemorySegment jpdfium_icu_break_sentences$address() {
      return jpdfium_icu_break_sentences.ADDR;
    }

    public static int jpdfium_icu_break_sentences(MemorySegment text, MemorySegment json_result) {
      var mh$ = jpdfium_icu_break_sentences.HANDLE;
      try {
        if (TRACE_DOWNCALLS) {
          traceDowncall("jpdfium_icu_break_sentences", text, json_result);
        }
        return (int)mh$.invokeExact(text, json_result);
      } catch (Error | RuntimeException ex) {
       throw ex;
      } catch (Throwable ex$) {
       throw new AssertionError("should not reach here", ex$);
      }
    }

    private static class jpdfium_icu_bidi_reorder {
      /**
       * Text in and result out through pointers, the same shape as the normalization binding.
       */
      public static final FunctionDescriptor DESC = FunctionDescriptor.of(
        C_INT,
        C_POINTER,
        C_POINTER
      );

      public static final MemorySegment ADDR = SYMBOL_LOOKUP.findOrThrow("jpdfium_icu_bidi_reorder");

      public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static FunctionDescriptor jpdfium_icu_bidi_reorder$descriptor() {
      return jpdfium_icu_bidi_reorder.DESC;
    }

    public static MethodHandle jpdfium_icu_bidi_reorder$handle() {
      return jpdfium_icu_bidi_reorder.HANDLE;
    }

    public static MemorySegment jpdfium_icu_bidi_reorder$address() {
      return jpdfium_icu_bidi_reorder.ADDR;
    }

    public static int jpdfium_icu_bidi_reorder(MemorySegment text, MemorySegment result) {
      var mh$ = jpdfium_icu_bidi_reorder.HANDLE;
      try {
        if (TRACE_DOWNCALLS) {
          traceDowncall("jpdfium_icu_bidi_reorder", text, result);
        }
        return (int)mh$.invokeExact(text, result);
      } catch (Error | RuntimeException ex) {
       throw ex;
      } catch (Throwable ex$) {
       throw new AssertionError("should not reach here", ex$);
      }
    }

    // ==================== PDF Repair ====================

    private static class jpdfium_repair_pdf {
      /**
       * Input bytes as address and length, two output slots for the repaired bytes and their
       * length, and an int flags value last.
       */
      public static final FunctionDescriptor DESC = FunctionDescriptor.of(
        C_INT,
        C_POINTER,
        C_LONG,
        C_POINTER,
        C_POINTER,
        C_INT
      );

      public static final MemorySegment ADDR = SYMBOL_LOOKUP.findOrThrow("jpdfium_repair_pdf");

      public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static FunctionDescriptor jpdfium_repair_pdf$descriptor() {
      return jpdfium_repair_pdf.DESC;
    }

    public static MethodHandle jpdfium_repair_pdf$handle() {
      return jpdfium_repair_pdf.HANDLE;
    }

    public static MemorySegment jpdfium_repair_pdf$address() {
      return jpdfium_repair_pdf.ADDR;
    }

    /**
     * inputLen is a long, matching C_LONG. The output arrives through output and outputLen, not
     * the return value.
     */
    public static int jpdfium_repair_pdf(MemorySegment input, long inputLen, MemorySegment output, MemorySegment outputLen, int flags) {
      var mh$ = jpdfium_repair_pdf.HANDLE;
      try {
        if (TRACE_DOWNCALLS) {
          traceDowncall("jpdfium_repair_pdf", input, inputLen, output, outputLen, flags);
        }
        return (int)mh$.invokeExact(input, inputLen, output, outputLen, flags);
      } catch (Error | RuntimeException ex) {
       throw ex;
      } catch (Throwable ex$) {
       throw new AssertionError("should not reach here", ex$);
      }
    }

    private static class jpdfium_repair_inspect {
      /**
       * Input bytes as address and length, plus a json slot for a diagnostic result.
       */
      public static final FunctionDescriptor DESC = FunctionDescriptor.of(
        C_INT,
        C_POINTER,
        C_LONG,
        C_POINTER
      );

      public static final MemorySegment ADDR = SYMBOL_LOOKUP.findOrThrow("jpdfium_repair_inspect");

      public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

    public static FunctionDescriptor jpdfium_repair_inspect$descriptor() {
      return jpdfium_repair_inspect.DESC;
    }

    public static MethodHandle jpdfium_repair_inspect$handle() {
      return jpdfium_repair_inspect.HANDLE;
    }

    public static MemorySegment jpdfium_repair_inspect$address() {
      return jpdfium_repair_inspect.ADDR;
    }

    public static int jpdfium_repair_inspect(MemorySegment input, long inputLen, MemorySegment diagnosticJson) {
      var mh$ = jpdfium_repair_inspect.HANDLE;
      try {
        if (TRACE_DOWNCALLS) {
          traceDowncall("jpdfium_repair_inspect", input, inputLen, diagnosticJson);
        }
        return (int)mh$.invokeExact(input, inputLen, diagnosticJson);
      } catch (Error | RuntimeException ex) {
       throw ex;
      } catch (Throwable ex$) {
       throw new AssertionError("should not reach here", ex$);
      }
    }

    // ==================== qpdf (optional symbols) ====================

    private static class jpdfium_qpdf_optimize {
      /**
       * Nine arguments: input address and length, two output slots, then five ints for flags,
       * compression level and three mode settings.
       */
      public static final FunctionDescriptor DESC = FunctionDescriptor.of(
        C_INT,
        C_POINTER,
        C_LONG,
        C_POINTER,
        C_POINTER,
        C_INT,
        C_INT,
        C_INT,
        C_INT,
        C_INT
      );

      /**
       * find returns an empty Optional instead of throwing, so a library built without this symbol
       * still lets the holder initialize, with ADDR set to null.
       */
      public static final MemorySegment ADDR = SYMBOL_LOOKUP.find("jpdfium_qpdf_optimize").orElse(null);

      /**
       * Links only when the address exists. Otherwise HANDLE stays null, and $handle() and
       * $address() return null, which callers can test before calling the wrapper.
       */
      public static final MethodHandle HANDLE = ADDR != null
        ? Linker.nativeLinker().downcallHandle(ADDR, DESC)
        : null;
    }

    public static FunctionDescriptor jpdfium_qpdf_optimize$descriptor() {
      return jpdfium_qpdf_optimize.DESC;
    }

    /**
     * Returns null when the symbol is absent. Checking this first tells a caller whether the
     * optimize binding can be used with the loaded library.
     */
    public static MethodHandle jpdfium_qpdf_optimize$handle() {
      return jpdfium_qpdf_optimize.HANDLE;
    }

    public static MemorySegment jpdfium_qpdf_optimize$address() {
      return jpdfium_qpdf_optimize.ADDR;
    }

    public static int jpdfium_qpdf_optimize(MemorySegment input, long inputLen, MemorySegment output, MemorySegment outputLen, int flags, int compressionLevel, int objectStreamMode, int streamDataMode, int decodeLevel) {
      // If HANDLE is null, invokeExact below throws NullPointerException. The RuntimeException
      // branch passes that on unchanged.
      var mh$ = jpdfium_qpdf_optimize.HANDLE;
      try {
        if (TRACE_DOWNCALLS) {
          traceDowncall("jpdfium_qpdf_optimize", input, inputLen, output, outputLen, flags, compressionLevel, objectStreamMode, streamDataMode, decodeLevel);
        }
        // Nine arguments in descriptor order. The five trailing ints are easy to transpose, and
        // invokeExact would not detect it.
        return (int)mh$.invokeExact(input, inputLen, output, outputLen, flags, compressionLevel, objectStreamMode, streamDataMode, decodeLevel);
      } catch (Error | RuntimeException ex) {
       throw ex;
      } catch (Throwable ex$) {
       throw new AssertionError("should not reach here", ex$);
      }
    }

    private static class jpdfium_qpdf_optimize_file {
      /**
       * File form: two path strings replace the input buffer and output slots. compressionLevel is
       * absent, leaving four ints after the paths.
       */
      public static final FunctionDescriptor DESC = FunctionDescriptor.of(
        C_INT,
        C_POINTER,
        C_POINTER,
        C_INT,
        C_INT,
        C_INT,
        C_INT
      );

      /**
       * An optional lookup, like the in-memory form, so a missing symbol leaves ADDR and HANDLE
       * null.
       */
      public static final MemorySegment ADDR = SYMBOL_LOOKUP.find("jpdfium_qpdf_optimize_file").orElse(null);

      public static final MethodHandle HANDLE = ADDR != null
        ? Linker.nativeLinker().downcallHandle(ADDR, DESC)
        : null;
    }

    public static FunctionDescriptor jpdfium_qpdf_optimize_file$descriptor() {
      return jpdfium_qpdf_optimize_file.DESC;
    }

    public static MethodHandle jpdfium_qpdf_optimize_file$handle() {
      return jpdfium_qpdf_optimize_file.HANDLE;
    }

    public static MemorySegment jpdfium_qpdf_optimize_file$address() {
      return jpdfium_qpdf_optimize_file.ADDR;
    }

    public static int jpdfium_qpdf_optimize_file(MemorySegment in_path, MemorySegment out_path, int flags, int objectStreamMode, int streamDataMode, int decodeLevel) {
      var mh$ = jpdfium_qpdf_optimize_file.HANDLE;
      try {
        if (TRACE_DOWNCALLS) {
          traceDowncall("jpdfium_qpdf_optimize_file", in_path, out_path, flags, objectStreamMode, streamDataMode, decodeLevel);
        }
        return (int)mh$.invokeExact(in_path, out_path, flags, objectStreamMode, streamDataMode, decodeLevel);
      } catch (Error | RuntimeException ex) {
       throw ex;
      } catch (Throwable ex$) {
       throw new AssertionError("should not reach here", ex$);
      }
    }

    private static class jpdfium_qpdf_optimize_ex {
      /**
       * Adds jpegQuality as a sixth trailing int to the optimize descriptor, for ten arguments in
       * all.
       */
      public static final FunctionDescriptor DESC = FunctionDescriptor.of(
        C_INT,
        C_POINTER,
        C_LONG,
        C_POINTER,
        C_POINTER,
        C_INT,
        C_INT,
        C_INT,
        C_INT,
        C_INT,
        C_INT
      );

      /**
       * An optional symbol: ADDR is null when the export is missing, and the HANDLE line below
       * checks for that.
       */
      public static final MemorySegment ADDR = SYMBOL_LOOKUP.find("jpdfium_qpdf_optimize_ex").orElse(null);

      public static final MethodHandle HANDLE = ADDR != null
        ? Linker.nativeLinker().downcallHandle(ADDR, DESC)
        : null;
    }

    public static FunctionDescriptor jpdfium_qpdf_optimize_ex$descriptor() {
      return jpdfium_qpdf_optimize_ex.DESC;
    }

    public static MethodHandle jpdfium_qpdf_optimize_ex$handle() {
      return jpdfium_qpdf_optimize_ex.HANDLE;
    }

    public static MemorySegment jpdfium_qpdf_optimize_ex$address() {
      return jpdfium_qpdf_optimize_ex.ADDR;
    }

    public static int jpdfium_qpdf_optimize_ex(MemorySegment input, long inputLen, MemorySegment output, MemorySegment outputLen, int flags, int compressionLevel, int objectStreamMode, int streamDataMode, int decodeLevel, int jpegQuality) {
      var mh$ = jpdfium_qpdf_optimize_ex.HANDLE;
      try {
        if (TRACE_DOWNCALLS) {
          traceDowncall("jpdfium_qpdf_optimize_ex", input, inputLen, output, outputLen, flags, compressionLevel, objectStreamMode, streamDataMode, decodeLevel, jpegQuality);
        }
        return (int)mh$.invokeExact(input, inputLen, output, outputLen, flags, compressionLevel, objectStreamMode, streamDataMode, decodeLevel, jpegQuality);
      } catch (Error | RuntimeException ex) {
       throw ex;
      } catch (Throwable ex$) {
       throw new AssertionError("should not reach here", ex$);
      }
    }

    private static class jpdfium_qpdf_optimize_ex_file {
      /**
       * Two paths plus six ints, including compressionLevel and jpegQuality, which the plain file
       * form lacks.
       */
      public static final FunctionDescriptor DESC = FunctionDescriptor.of(
        C_INT,
        C_POINTER,
        C_POINTER,
        C_INT,
        C_INT,
        C_INT,
        C_INT,
        C_INT,
        C_INT
      );

      public static final MemorySegment ADDR = SYMBOL_LOOKUP.find("jpdfium_qpdf_optimize_ex_file").orElse(null);

      public static final MethodHandle HANDLE = ADDR != null
        ? Linker.nativeLinker().downcallHandle(ADDR, DESC)
        : null;
    }

    public static FunctionDescriptor jpdfium_qpdf_optimize_ex_file$descriptor() {
      return jpdfium_qpdf_optimize_ex_file.DESC;
    }

    public static MethodHandle jpdfium_qpdf_optimize_ex_file$handle() {
      return jpdfium_qpdf_optimize_ex_file.HANDLE;
    }

    public static MemorySegment jpdfium_qpdf_optimize_ex_file$address() {
      return jpdfium_qpdf_optimize_ex_file.ADDR;
    }

    public static int jpdfium_qpdf_optimize_ex_file(MemorySegment in_path, MemorySegment out_path, int flags, int compressionLevel, int objectStreamMode, int streamDataMode, int decodeLevel, int jpegQuality) {
      var mh$ = jpdfium_qpdf_optimize_ex_file.HANDLE;
      try {
        if (TRACE_DOWNCALLS) {
          traceDowncall("jpdfium_qpdf_optimize_ex_file", in_path, out_path, flags, compressionLevel, objectStreamMode, streamDataMode, decodeLevel, jpegQuality);
        }
        return (int)mh$.invokeExact(in_path, out_path, flags, compressionLevel, objectStreamMode, streamDataMode, decodeLevel, jpegQuality);
      } catch (Error | RuntimeException ex) {
       throw ex;
      } catch (Throwable ex$) {
       throw new AssertionError("should not reach here", ex$);
      }
    }

    private static class jpdfium_qpdf_inspect {
      /**
       * Input bytes and length, a password C string, and a json output slot.
       */
      public static final FunctionDescriptor DESC = FunctionDescriptor.of(
        C_INT,
        C_POINTER,
        C_LONG,
        C_POINTER,
        C_POINTER
      );

      public static final MemorySegment ADDR = SYMBOL_LOOKUP.find("jpdfium_qpdf_inspect").orElse(null);

      public static final MethodHandle HANDLE = ADDR != null
        ? Linker.nativeLinker().downcallHandle(ADDR, DESC)
        : null;
    }

    public static FunctionDescriptor jpdfium_qpdf_inspect$descriptor() {
      return jpdfium_qpdf_inspect.DESC;
    }

    public static MethodHandle jpdfium_qpdf_inspect$handle() {
      return jpdfium_qpdf_inspect.HANDLE;
    }

    public static MemorySegment jpdfium_qpdf_inspect$address() {
      return jpdfium_qpdf_inspect.ADDR;
    }

    /**
     * When the symbol is missing the handle is null, so this call throws NullPointerException
     * rather than reaching native code.
     */
    public static int jpdfium_qpdf_inspect(MemorySegment input, long inputLen, MemorySegment password, MemorySegment json) {
      var mh$ = jpdfium_qpdf_inspect.HANDLE;
      try {
        if (TRACE_DOWNCALLS) {
          traceDowncall("jpdfium_qpdf_inspect", input, inputLen, password, json);
        }
        return (int)mh$.invokeExact(input, inputLen, password, json);
      } catch (Error | RuntimeException ex) {
       throw ex;
      } catch (Throwable ex$) {
       throw new AssertionError("should not reach here", ex$);
      }
    }

    private static class jpdfium_qpdf_inspect_file {
        /**
         * Path, password and json, all pointers: the file-based counterpart of the in-memory
         * inspection.
         */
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
        /**
         * keys and values are passed by address with one shared count, so both must hold at least
         * count entries. With count 2, native code receives two keys and two values.
         */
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

    /**
     * Eight arguments: the input buffer, the key and value arrays with their count, a password,
     * and two outputs for the rewritten bytes.
     */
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
        /**
         * Input and output paths take the place of the buffers; keys, values, count and password
         * keep the same order as the in-memory form.
         */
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
        /**
         * Input bytes and length, two output slots and an int flags value, the same shape as
         * jpdfium_repair_pdf.
         */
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

        /**
         * Unlike the optional symbols around it, this one uses findOrThrow. The holder therefore
         * fails to initialize when the library lacks it.
         */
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
        /**
         * inputs and inputLens are passed by address with one count, so each must have count
         * entries. Merging two PDFs of 1000 and 2500 bytes passes count 2 with lengths 1000 and
         * 2500 in matching positions.
         */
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

    /**
     * inputLens is a MemorySegment rather than a long, because it carries one length per input.
     */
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

        /**
         * A required lookup, although the in-memory merge above is optional. A missing export
         * fails this holder on first use.
         */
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
        /**
         * Input bytes and length, a pageIndices pointer with pageCount entries, and two outputs
         * for the extracted document.
         */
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

    /**
     * pageCount is the only bound on pageIndices that native code receives.
     */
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

        /**
         * A required lookup, unlike the optional in-memory extraction above.
         */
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
        /**
         * Input bytes and length, user and owner password strings, int permissions and keyLength,
         * and two outputs for the encrypted bytes.
         */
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

    /**
     * permissions and keyLength are adjacent ints, so their order is enforced only by the
     * descriptor.
     */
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

        /**
         * An optional symbol, so ADDR and HANDLE may both be null.
         */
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

    public static int jpdfium_qpdf_decrypt(java.lang.foreign.MemorySegment input, long inputLen, java.lang.foreign.MemorySegment password, java.lang.foreign.MemorySegment output, java.lang.foreign.MemorySegment outputLen) {
        // The handle is held in a local named handle. The call behaves exactly like the var-based
        // wrappers elsewhere.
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
        /**
         * Blank finals assigned in the static block below. Each must be assigned exactly once, and
         * the order there keeps DESC and ADDR ready before HANDLE is linked.
         */
        public static final FunctionDescriptor DESC;
        public static final MemorySegment ADDR;
        public static final MethodHandle HANDLE;

        static {
            // Two paths, two password strings, then permissions and keyLength as ints.
            DESC = FunctionDescriptor.of(JpdfiumH.C_INT, JpdfiumH.C_POINTER, JpdfiumH.C_POINTER, JpdfiumH.C_POINTER, JpdfiumH.C_POINTER, JpdfiumH.C_INT, JpdfiumH.C_INT);
            // A required lookup, although the in-memory encrypt is optional.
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
        /**
         * Blank finals again, assigned once in the static block in dependency order.
         */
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

    /**
     * Compressed bytes as address and length, plus output slots for the decoded bytes and their
     * length.
     */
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

    /**
     * Same descriptor as the decode binding: compressed input in, and a different output written
     * through the two slots.
     */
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

    /**
     * Input bytes and length, two output slots, and a third output, pagesRecovered, written by
     * native code.
     */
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

    /**
     * Three output segments follow the input; pagesRecovered is read separately after the call.
     */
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

    /**
     * Profile bytes and length, an int expectedComponents, and a json result slot.
     */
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

    /**
     * (int, pointer, pointer)int: there is no input buffer, and the profile is produced from
     * numComponents alone.
     */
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

    /**
     * numComponents is passed unchecked. The produced bytes and their length come back through the
     * two output segments.
     */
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

    /**
     * Stream bytes as address and length, with a json slot for the validation result.
     */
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

    /**
     * Input bytes and length, then five outputs: the raw data, its length, width, height and
     * components. As arithmetic, 100 by 50 pixels with 3 one-byte components is 15,000 bytes.
     */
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

    /**
     * Seven arguments. The five outputs are all MemorySegments, and each is written by native
     * code.
     */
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

    /**
     * Image bytes and length, three floats for page width, height and margin, two ints, and
     * doc_handle as a pointer slot. The add-image-page binding instead takes an existing document
     * as a long.
     */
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

    /**
     * doc_handle is written by native code. The new handle is read from it after the call, not
     * returned.
     */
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

    /**
     * The wrapper for this holder appears further down, after the signature bindings. Its position
     * does not affect lazy initialization.
     */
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

    /**
     * 1-N pages to one: Create a new document where source doc pages are arranged in a grid pattern.
     */
    private static class jpdfium_import_n_pages_to_one {

        /**
         * The source document is a pointer (C_POINTER) here, unlike most document bindings, which
         * pass a long. cols and rows are ints.
         */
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

        /**
         * A required symbol, resolved on first use of this holder.
         */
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
        // Seven arguments in descriptor order. The output data and its length arrive through the
        // two trailing segments.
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

        /**
         * (long, pointer)int: a document handle and a count slot.
         */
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

    /**
     * The signature count is read from the count segment, not from the returned int.
     */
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

        /**
         * The same shape as the signature count binding, with a different symbol.
         */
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

        /**
         * A document, an int index and a json out slot.
         */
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

    /**
     * index is not checked against the signature count here.
     */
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

        /**
         * A document, a signature index, an int algorithm selector and two outputs for the digest
         * bytes and their length.
         */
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
        // Five arguments; the digest and its length arrive through the two segments.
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

    /**
     * Nine arguments: a long document, image bytes with a long length, three floats, then
     * position, imageFormat and insertAtIndex as ints.
     */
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

        /**
         * out_ptr is a pointer to a pointer. The caller reads the result address from it, and that
         * function's Javadoc says memory from jpdfium_rust_* functions is released with
         * jpdfium_rust_free.
         */
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
                JpdfiumH.C_INT,
                JpdfiumH.C_POINTER,   // input
                JpdfiumH.C_LONG,      // input_len
                JpdfiumH.C_POINTER,   // out_ptr (pointer to pointer)
                JpdfiumH.C_POINTER,   // out_len
                JpdfiumH.C_INT        // zopfli_iters
        );

        /**
         * A required lookup; a library without this export fails this holder on first use.
         */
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
        // zopfli_iters is passed unchecked. The compressed bytes come back through out_ptr and
        // out_len.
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

        /**
         * Input bytes and length, then out_ptr for the result address and out_len for its size.
         */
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
        // Four arguments. The repaired bytes are reached through the address written into out_ptr.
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

        /**
         * Source pixels with their length and dimensions, components, target dimensions, and two
         * outputs. As arithmetic, 200 by 100 pixels with 3 one-byte components is 60,000 bytes.
         */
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
        // Nine arguments in descriptor order. The five ints sit next to each other, so transposing
        // width and height would still pass invokeExact.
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

        /**
         * No output pointer: native code writes into dst, and dst_len gives its capacity as a C
         * long.
         */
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
        /**
         * Linker.Option.critical(true) links a critical downcall that allows heap access. src and
         * dst may be heap segments backed by Java arrays, the call skips the usual thread-state
         * transition, and garbage collection can be held off while it runs. The native routine
         * therefore has to be short and must not call back into Java.
         */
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
        // Worked numbers: 300 rows at a src_stride of 4000 bytes span 1,200,000 bytes, and a width
        // of 1000 at four bytes per pixel fills exactly 4000 bytes of each row.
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

        /**
         * SVG bytes with a long length, target width and height as ints, then four outputs: the
         * pixel address, its length, and the produced width and height.
         */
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
        // The produced dimensions come back through out_width and out_height, and the pixel buffer
        // through out_ptr.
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
        /**
         * Void with one pointer, the release counterpart of the out_ptr results above.
         */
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
        // Only the segment's address is forwarded; its size and its arena play no part in the
        // call.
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
