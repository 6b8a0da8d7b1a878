package stirling.software.jpdfium.panama;

import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import stirling.software.jpdfium.exception.JPDFiumException;

/**
 * Loads the jpdfium native library (the JPDFium shim linked against PDFium) once per process and
 * hands out downcall handles for its symbols.
 *
 * <p>The library is taken from the file named by the system property {@code jpdfium.library}, or
 * else found as {@code jpdfium} on {@code java.library.path}. When it cannot be loaded, required
 * handles throw a {@link JPDFiumException} naming the cause when invoked, and optional handles are
 * {@code null}.
 */
public final class NativeRuntime {

    private static final Linker LINKER = Linker.nativeLinker();
    private static final Throwable LOAD_FAILURE = load();
    private static volatile boolean initialized;

    private NativeRuntime() {}

    private static Throwable load() {
        try {
            String file = System.getProperty("jpdfium.library");
            if (file != null && !file.isBlank()) {
                System.load(file);
            } else {
                System.loadLibrary("jpdfium");
            }
            return null;
        } catch (UnsatisfiedLinkError | SecurityException e) {
            return e;
        }
    }

    /** True when the jpdfium native library is loaded. */
    public static boolean isAvailable() {
        return LOAD_FAILURE == null;
    }

    /** Loads and initialises the native library, or throws a {@link JPDFiumException} saying why not. */
    public static void ensureLoaded() {
        if (LOAD_FAILURE != null) {
            throw new JPDFiumException(
                    "jpdfium native library is not available: " + LOAD_FAILURE.getMessage(), LOAD_FAILURE);
        }
        if (!initialized) {
            synchronized (NativeRuntime.class) {
                if (!initialized) {
                    int rc = JpdfiumH.jpdfium_init();
                    if (rc != 0) {
                        throw new JPDFiumException("jpdfium_init failed (" + rc + ")");
                    }
                    initialized = true;
                }
            }
        }
    }

    /** Symbols of the loaded native library and its dependencies, then the platform defaults. */
    static SymbolLookup lookup() {
        return SymbolLookup.loaderLookup().or(LINKER.defaultLookup());
    }

    /** Downcall handle for {@code name}, or {@code null} when the symbol is absent. */
    static MethodHandle optional(String name, FunctionDescriptor desc) {
        return lookup().find(name).map(addr -> LINKER.downcallHandle(addr, desc)).orElse(null);
    }

    /**
     * Downcall handle for {@code name}; when the symbol is absent, a handle of the same type that
     * throws a {@link JPDFiumException}.
     */
    static MethodHandle required(String name, FunctionDescriptor desc) {
        MethodHandle handle = optional(name, desc);
        if (handle != null) {
            return handle;
        }
        MethodType type = desc.toMethodType();
        try {
            MethodHandle fail = MethodHandles.lookup()
                    .findStatic(NativeRuntime.class, "missing", MethodType.methodType(Object.class, String.class));
            fail = MethodHandles.insertArguments(fail, 0, name).asType(MethodType.methodType(type.returnType()));
            return MethodHandles.dropArguments(fail, 0, type.parameterList());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unused")
    private static Object missing(String name) {
        String why = LOAD_FAILURE == null ? "symbol not exported" : LOAD_FAILURE.getMessage();
        throw new JPDFiumException("Native function " + name + " is not available: " + why, LOAD_FAILURE);
    }

    /** Reads the NUL-terminated UTF-8 string at {@code address}; {@code null} for a NULL pointer. */
    static String string(MemorySegment address) {
        if (address.equals(MemorySegment.NULL)) {
            return null;
        }
        return address.reinterpret(Long.MAX_VALUE).getString(0);
    }

    /**
     * Rethrows {@code t} when it is a fatal VM error that must not be swallowed; returns otherwise so
     * the caller can handle an ordinary native-call failure.
     */
    public static void rethrowFatal(Throwable t) {
        if (t instanceof VirtualMachineError e) {
            throw e;
        }
        if (t instanceof LinkageError e) {
            throw e;
        }
    }
}
