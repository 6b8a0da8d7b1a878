/*
 * Runs qpdf work in two ways. Document information, version forcing and PDF/X output intents drive
 * libqpdf's C API directly through a short-lived Session, while inspection and font embedding call
 * helpers exported by the jpdfium library. Every operation first passes the matching is*Supported
 * result to require, so a missing library or function fails with a message saying which. A Session
 * is read from bytes or a file, edited, then written to bytes or a file; writer options are
 * collected during editing and applied between qpdf_init_write* and qpdf_write. Native memory for
 * each operation lives in a confined arena closed when it ends.
 */
package stirling.software.jpdfium.panama;

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_BYTE;
import static java.lang.foreign.ValueLayout.JAVA_INT;
import static java.lang.foreign.ValueLayout.JAVA_LONG;

import java.io.IOException;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.invoke.MethodHandle;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import stirling.software.jpdfium.exception.JPDFiumException;

/**
 * qpdf operations. Document information, version forcing and PDF/X output intents go through
 * qpdf's C API ({@code libqpdf}, loaded at first use); structural inspection and font embedding go
 * through the jpdfium library's qpdf bridge. The {@code is*Supported} methods tell which parts are
 * present in this process.
 */
public final class QpdfLib {

    private QpdfLib() {}

    private static final Linker LINKER = Linker.nativeLinker();
    /**
     * The automatic arena keeps libqpdf loaded for as long as this class holds the lookup; it is
     * never closed explicitly.
     */
    private static final Arena LIBRARY_ARENA = Arena.ofAuto();
    /**
     * Null when no candidate library loads, which leaves every qpdf-backed handle below null.
     */
    private static final SymbolLookup QPDF = openQpdf();

    /**
     * Uses only the configured path when jpdfium.qpdf.library is set; otherwise it tries the
     * listed platform library names in order and returns the first that loads.
     */
    private static SymbolLookup openQpdf() {
        String configured = System.getProperty("jpdfium.qpdf.library");
        String[] names = configured != null && !configured.isBlank()
                ? new String[] {configured}
                : new String[] {"libqpdf.so", "libqpdf.so.30", "libqpdf.so.29", "libqpdf.so.28", "libqpdf.dylib",
                        "qpdf29.dll", "qpdf.dll"};
        for (String name : names) {
            try {
                // libraryLookup throws IllegalArgumentException when a name cannot be loaded, so
                // the loop moves on to the next candidate.
                return SymbolLookup.libraryLookup(name, LIBRARY_ARENA);
            } catch (IllegalArgumentException | IllegalCallerException e) {
                // try the next name
            }
        }
        return null;
    }

    /**
     * Returns null rather than throwing when the library or the symbol is absent. The is*Supported
     * checks test these nulls before any handle is invoked.
     */
    private static MethodHandle qpdf(String name, FunctionDescriptor desc) {
        return QPDF == null ? null : QPDF.find(name).map(a -> LINKER.downcallHandle(a, desc)).orElse(null);
    }

    /**
     * qpdf object handles are ints scoped to one qpdf_data, which is why the object functions
     * below take and return JAVA_INT.
     */
    private static final MethodHandle INIT = qpdf("qpdf_init", FunctionDescriptor.of(ADDRESS));
    private static final MethodHandle CLEANUP = qpdf("qpdf_cleanup", FunctionDescriptor.ofVoid(ADDRESS));
    private static final MethodHandle HAS_ERROR = qpdf("qpdf_has_error", FunctionDescriptor.of(JAVA_INT, ADDRESS));
    private static final MethodHandle GET_ERROR = qpdf("qpdf_get_error", FunctionDescriptor.of(ADDRESS, ADDRESS));
    private static final MethodHandle ERROR_TEXT =
            qpdf("qpdf_get_error_full_text", FunctionDescriptor.of(ADDRESS, ADDRESS, ADDRESS));
    private static final MethodHandle SET_SUPPRESS_WARNINGS =
            qpdf("qpdf_set_suppress_warnings", FunctionDescriptor.ofVoid(ADDRESS, JAVA_INT));
    private static final MethodHandle READ =
            qpdf("qpdf_read", FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS, ADDRESS));
    /**
     * Arguments are the session, a description string, the data pointer, its length and the
     * password.
     */
    private static final MethodHandle READ_MEMORY = qpdf("qpdf_read_memory",
            FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS, ADDRESS, JAVA_LONG, ADDRESS));
    private static final MethodHandle INIT_WRITE =
            qpdf("qpdf_init_write", FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS));
    private static final MethodHandle INIT_WRITE_MEMORY =
            qpdf("qpdf_init_write_memory", FunctionDescriptor.of(JAVA_INT, ADDRESS));
    private static final MethodHandle FORCE_VERSION =
            qpdf("qpdf_force_pdf_version", FunctionDescriptor.ofVoid(ADDRESS, ADDRESS));
    private static final MethodHandle OBJECT_STREAM_MODE =
            qpdf("qpdf_set_object_stream_mode", FunctionDescriptor.ofVoid(ADDRESS, JAVA_INT));
    private static final MethodHandle WRITE = qpdf("qpdf_write", FunctionDescriptor.of(JAVA_INT, ADDRESS));
    private static final MethodHandle BUFFER_LENGTH =
            qpdf("qpdf_get_buffer_length", FunctionDescriptor.of(JAVA_LONG, ADDRESS));
    private static final MethodHandle BUFFER = qpdf("qpdf_get_buffer", FunctionDescriptor.of(ADDRESS, ADDRESS));
    private static final MethodHandle GET_ROOT = qpdf("qpdf_get_root", FunctionDescriptor.of(JAVA_INT, ADDRESS));
    private static final MethodHandle NEW_DICTIONARY =
            qpdf("qpdf_oh_new_dictionary", FunctionDescriptor.of(JAVA_INT, ADDRESS));
    private static final MethodHandle NEW_ARRAY = qpdf("qpdf_oh_new_array", FunctionDescriptor.of(JAVA_INT, ADDRESS));
    private static final MethodHandle NEW_NAME =
            qpdf("qpdf_oh_new_name", FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS));
    private static final MethodHandle NEW_UNICODE_STRING =
            qpdf("qpdf_oh_new_unicode_string", FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS));
    private static final MethodHandle NEW_INTEGER =
            qpdf("qpdf_oh_new_integer", FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_LONG));
    private static final MethodHandle NEW_NULL = qpdf("qpdf_oh_new_null", FunctionDescriptor.of(JAVA_INT, ADDRESS));
    private static final MethodHandle NEW_STREAM =
            qpdf("qpdf_oh_new_stream", FunctionDescriptor.of(JAVA_INT, ADDRESS));
    /**
     * Arguments are the session, the stream handle, the data pointer and its length, then handles
     * for the new /Filter and /DecodeParms.
     */
    private static final MethodHandle REPLACE_STREAM_DATA = qpdf("qpdf_oh_replace_stream_data",
            FunctionDescriptor.ofVoid(ADDRESS, JAVA_INT, ADDRESS, JAVA_LONG, JAVA_INT, JAVA_INT));
    private static final MethodHandle GET_DICT =
            qpdf("qpdf_oh_get_dict", FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT));
    private static final MethodHandle REPLACE_KEY =
            qpdf("qpdf_oh_replace_key", FunctionDescriptor.ofVoid(ADDRESS, JAVA_INT, ADDRESS, JAVA_INT));
    private static final MethodHandle APPEND_ITEM =
            qpdf("qpdf_oh_append_item", FunctionDescriptor.ofVoid(ADDRESS, JAVA_INT, JAVA_INT));
    private static final MethodHandle GET_TRAILER =
            qpdf("qpdf_get_trailer", FunctionDescriptor.of(JAVA_INT, ADDRESS));
    private static final MethodHandle GET_KEY =
            qpdf("qpdf_oh_get_key", FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, ADDRESS));
    private static final MethodHandle IS_DICTIONARY =
            qpdf("qpdf_oh_is_dictionary", FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT));
    private static final MethodHandle REMOVE_KEY =
            qpdf("qpdf_oh_remove_key", FunctionDescriptor.ofVoid(ADDRESS, JAVA_INT, ADDRESS));
    private static final MethodHandle MAKE_INDIRECT =
            qpdf("qpdf_make_indirect_object", FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT));

    /**
     * {@code int jpdfium_qpdf_embed_fonts(const uint8_t* in, long inLen, const char** names,
     * const uint8_t** programs, const long* lengths, int count, int missingOnly, uint8_t** out,
     * long* outLen)}: stores each program as the font file of the fonts with that /BaseFont.
     */
    private static final MethodHandle EMBED_FONTS = NativeRuntime.optional("jpdfium_qpdf_embed_fonts",
            FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_LONG, ADDRESS, ADDRESS, ADDRESS, JAVA_INT, JAVA_INT,
                    ADDRESS, ADDRESS));
    /** File form of {@code jpdfium_qpdf_embed_fonts}. */
    private static final MethodHandle EMBED_FONTS_FILE = NativeRuntime.optional("jpdfium_qpdf_embed_fonts_file",
            FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS, ADDRESS, ADDRESS, ADDRESS, JAVA_INT, JAVA_INT));

    /**
     * These are the handles every Session path relies on: creating and freeing a session, reading
     * from memory or file, writing to memory or file, fetching the written buffer and checking for
     * errors.
     */
    private static boolean core() {
        return INIT != null && CLEANUP != null && READ != null && READ_MEMORY != null && WRITE != null
                && INIT_WRITE != null && INIT_WRITE_MEMORY != null && BUFFER != null && BUFFER_LENGTH != null
                && HAS_ERROR != null;
    }

    public static boolean isForceVersionSupported() {
        return core() && FORCE_VERSION != null;
    }

    /**
     * Has the same requirements as the byte form, because both share Session reading and writing.
     */
    public static boolean isForceVersionFileSupported() {
        return core() && FORCE_VERSION != null;
    }

    /**
     * Adds what setInfo uses to find or create the trailer's /Info dictionary and to set or remove
     * its keys.
     */
    public static boolean isSetDocInfoSupported() {
        return core() && GET_TRAILER != null && GET_KEY != null && IS_DICTIONARY != null && REMOVE_KEY != null
                && REPLACE_KEY != null && NEW_DICTIONARY != null && NEW_UNICODE_STRING != null
                && MAKE_INDIRECT != null;
    }

    public static boolean isSetDocInfoFileSupported() {
        return isSetDocInfoSupported();
    }

    /** Whether output intents and PDF/X document information can be written. */
    public static boolean isPdfxMetadataSupported() {
        // Starts from isSetDocInfoSupported because addOutputIntent ends by calling setInfo for
        // the GTS entries.
        return isSetDocInfoSupported() && OBJECT_STREAM_MODE != null && GET_ROOT != null
                && NEW_DICTIONARY != null && NEW_ARRAY != null && NEW_NAME != null && NEW_UNICODE_STRING != null
                && NEW_INTEGER != null && NEW_NULL != null && NEW_STREAM != null && REPLACE_STREAM_DATA != null
                && GET_DICT != null && REPLACE_KEY != null && APPEND_ITEM != null && MAKE_INDIRECT != null;
    }

    /**
     * Depends only on the jpdfium library, not on libqpdf, so it can be true even when libqpdf
     * failed to load.
     */
    public static boolean isInspectSupported() {
        return NativeRuntime.isAvailable()
                && JpdfiumH.jpdfium_qpdf_inspect$handle() != null
                && JpdfiumH.jpdfium_qpdf_inspect_file$handle() != null;
    }

    public static boolean isFontReplacementSupported() {
        // Both handles come from NativeRuntime.optional, so both are null when the jpdfium library
        // is not loaded or lacks that export.
        return EMBED_FONTS != null && EMBED_FONTS_FILE != null;
    }

    // ── document information and version ─────────────────────────────

    /** Returns {@code input} with the document-information entries set (an empty value removes one). */
    public static byte[] setDocInfo(byte[] input, Map<String, String> fields, String password) {
        // Throws JPDFiumException on any qpdf failure. Try-with-resources closes the Session on
        // every path, after writeBytes has already copied the result out.
        require(isSetDocInfoSupported(), "qpdf document-information editing");
        try (Session s = Session.read(input, password)) {
            s.setInfo(fields);
            return s.writeBytes();
        }
    }

    /** File form of {@link #setDocInfo(byte[], Map, String)}; false when qpdf reported an error. */
    public static boolean setDocInfoToFile(Path input, Path output, Map<String, String> fields, String password) {
        // require sits outside the try, so a missing capability still throws instead of returning
        // false.
        require(isSetDocInfoFileSupported(), "qpdf document-information editing");
        try (Session s = Session.read(input, password)) {
            s.setInfo(fields);
            return s.writeFile(output);
        } catch (JPDFiumException e) {
            // Non-fatal read, edit and write failures all arrive here as JPDFiumException, because
            // Session funnels them through fail. writeFile itself never returns false.
            return false;
        }
    }

    /** Rewrites {@code input} declaring PDF version {@code version} (such as {@code "1.6"}). */
    public static byte[] forceVersion(byte[] input, String version) {
        require(isForceVersionSupported(), "qpdf version forcing");
        try (Session s = Session.read(input, null)) {
            // Only records the version; it takes effect when writeBytes configures the writer.
            s.forceVersion(version);
            return s.writeBytes();
        }
    }

    /** File form of {@link #forceVersion(byte[], String)}; false when qpdf reported an error. */
    public static boolean forceVersionFile(Path input, Path output, String version) {
        require(isForceVersionFileSupported(), "qpdf version forcing");
        try (Session s = Session.read(input, null)) {
            s.forceVersion(version);
            return s.writeFile(output);
        } catch (JPDFiumException e) {
            return false;
        }
    }

    // ── PDF/X output intent ───────────────────────────────────────────

    /**
     * Adds a {@code /GTS_PDFX} output intent carrying {@code profile} and sets the
     * {@code GTS_PDFXVersion} (and, when given, {@code GTS_PDFXConformance}) document information.
     * Object streams are not used, so the markers stay readable in the file.
     */
    public static byte[] applyPdfxMetadata(byte[] input, byte[] profile, String condition, String info,
            String gtsVersion, String gtsConformance) {
        // profile must be non-null because its length is read. A null condition is written as an
        // empty string.
        require(isPdfxMetadataSupported(), "qpdf PDF/X metadata");
        try (Session s = Session.read(input, null)) {
            s.addOutputIntent(profile, condition, info, gtsVersion, gtsConformance);
            return s.writeBytes();
        }
    }

    /** File form of {@link #applyPdfxMetadata(byte[], byte[], String, String, String, String)}. */
    public static boolean applyPdfxMetadata(Path input, Path output, byte[] profile, String condition, String info,
            String gtsVersion, String gtsConformance) {
        require(isPdfxMetadataSupported(), "qpdf PDF/X metadata");
        try (Session s = Session.read(input, null)) {
            s.addOutputIntent(profile, condition, info, gtsVersion, gtsConformance);
            return s.writeFile(output);
        } catch (JPDFiumException e) {
            return false;
        }
    }

    // ── inspection (jpdfium qpdf bridge) ──────────────────────────────

    public static String inspect(byte[] input) {
        return inspect(input, null);
    }

    /** JSON description of the document structure. */
    public static String inspect(byte[] input, String password) {
        require(isInspectSupported(), "qpdf inspection");
        try (Arena arena = Arena.ofConfined()) {
            // A one-pointer slot that the native call fills with the address of the JSON string it
            // allocates.
            MemorySegment json = arena.allocate(ADDRESS);
            int rc = JpdfiumH.jpdfium_qpdf_inspect(arena.allocateFrom(JAVA_BYTE, input), input.length,
                    password == null ? MemorySegment.NULL : arena.allocateFrom(password), json);
            // takeString validates rc and the pointer and frees the native string; the arena frees
            // the input copy, the password and the slot when the try ends.
            return takeString(rc, json.get(ADDRESS, 0), "qpdf inspection");
        }
    }

    public static String inspect(Path path) throws IOException {
        return inspect(path, null);
    }

    /** JSON description of the structure of the file at {@code path}. */
    public static String inspect(Path path, String password) throws IOException {
        require(isInspectSupported(), "qpdf inspection");
        // Checked here so that an unreadable path surfaces as an IOException rather than as a
        // native failure code.
        if (!Files.isReadable(path)) {
            throw new IOException("Cannot read " + path);
        }
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment json = arena.allocate(ADDRESS);
            int rc = JpdfiumH.jpdfium_qpdf_inspect_file(arena.allocateFrom(path.toString()),
                    password == null ? MemorySegment.NULL : arena.allocateFrom(password), json);
            return takeString(rc, json.get(ADDRESS, 0), "qpdf inspection of " + path);
        }
    }

    /**
     * Throws when rc is nonzero or no string came back, so rc 0 with a NULL pointer still fails as
     * "(0)". The finally block frees any returned string, even on a failure code, after its text
     * has been copied into a Java String.
     */
    private static String takeString(int rc, MemorySegment str, String what) {
        try {
            if (rc != 0 || str.equals(MemorySegment.NULL)) {
                throw new JPDFiumException(what + " failed (" + rc + ")");
            }
            return NativeRuntime.string(str);
        } finally {
            if (!str.equals(MemorySegment.NULL)) {
                JpdfiumH.jpdfium_free_string(str);
            }
        }
    }

    // ── font embedding (jpdfium qpdf bridge) ──────────────────────────

    /**
     * Stores each {@code /BaseFont -> program} as the font file of the matching fonts; with
     * {@code missingOnly} only fonts without an embedded program are touched.
     *
     * @return the rewritten PDF, or {@code null} when no font matched
     */
    public static byte[] embedFonts(byte[] pdf, Map<String, byte[]> fonts, boolean missingOnly) {
        require(isFontReplacementSupported(), "qpdf font embedding");
        // Resolving the handles does not initialise the library, so jpdfium_init runs here (once
        // per process) before the native call.
        NativeRuntime.ensureLoaded();
        try (Arena arena = Arena.ofConfined()) {
            // table[0], table[1] and table[2] are parallel arrays of names, program pointers and
            // lengths, filled in map iteration order.
            MemorySegment[] table = fontTable(arena, fonts);
            MemorySegment out = arena.allocate(ADDRESS);
            MemorySegment outLen = arena.allocate(JAVA_LONG);
            // invokeExact needs argument and result types to match the descriptor exactly, hence
            // the int cast on the result and the long cast on the length.
            int rc = (int) EMBED_FONTS.invokeExact(arena.allocateFrom(JAVA_BYTE, pdf), (long) pdf.length, table[0],
                    table[1], table[2], fonts.size(), missingOnly ? 1 : 0, out, outLen);
            // Read before the checks so the finally block can free whatever buffer the native side
            // returned, whatever rc was.
            MemorySegment data = out.get(ADDRESS, 0);
            try {
                // A negative rc is an error and zero means no font matched. A positive rc with a
                // buffer yields outLen bytes copied to the heap; for example, rc 2 with outLen
                // 1000 gives a 1000-byte array.
                if (rc < 0) {
                    throw new JPDFiumException("qpdf font embedding failed (" + rc + ")");
                }
                if (rc == 0 || data.equals(MemorySegment.NULL)) {
                    return null;
                }
                return data.reinterpret(outLen.get(JAVA_LONG, 0)).toArray(JAVA_BYTE);
            } finally {
                if (!data.equals(MemorySegment.NULL)) {
                    JpdfiumH.jpdfium_free_buffer(data);
                }
            }
        } catch (JPDFiumException e) {
            // Rethrown unchanged so the catch below does not wrap it a second time.
            throw e;
        } catch (Throwable t) {
            // Fatal VM and linkage errors escape. Every other failure, including the Throwable
            // declared by invokeExact, becomes a JPDFiumException.
            NativeRuntime.rethrowFatal(t);
            throw new JPDFiumException("qpdf font embedding failed", t);
        }
    }

    /** File form of {@link #embedFonts}; false when no font matched. */
    public static boolean embedFontsToFile(Path input, Path output, Map<String, byte[]> fonts, boolean missingOnly) {
        require(isFontReplacementSupported(), "qpdf font embedding");
        NativeRuntime.ensureLoaded();
        int rc;
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment[] table = fontTable(arena, fonts);
            rc = (int) EMBED_FONTS_FILE.invokeExact(arena.allocateFrom(input.toString()),
                    arena.allocateFrom(output.toString()), table[0], table[1], table[2], fonts.size(),
                    missingOnly ? 1 : 0);
        } catch (Throwable t) {
            NativeRuntime.rethrowFatal(t);
            throw new JPDFiumException("qpdf font embedding failed for " + input, t);
        }
        // rc is tested after the try has closed the arena, so this exception is thrown outside the
        // catch and is not rewrapped.
        if (rc < 0) {
            throw new JPDFiumException("qpdf font embedding failed for " + input + " (" + rc + ")");
        }
        // Any positive rc gives true and zero gives false.
        return rc > 0;
    }

    /**
     * Builds the three C arrays that the embed calls take alongside fonts.size().
     */
    private static MemorySegment[] fontTable(Arena arena, Map<String, byte[]> fonts) {
        // At least one slot is allocated, so an empty map still yields valid pointers; the count
        // passed with them is then 0.
        MemorySegment names = arena.allocate(ADDRESS, Math.max(1, fonts.size()));
        MemorySegment programs = arena.allocate(ADDRESS, Math.max(1, fonts.size()));
        MemorySegment lengths = arena.allocate(JAVA_LONG, Math.max(1, fonts.size()));
        int i = 0;
        for (Map.Entry<String, byte[]> e : fonts.entrySet()) {
            // Each name is stored NUL-terminated and each program is copied byte for byte, all in
            // the caller's arena, so they stay valid only until that arena closes.
            names.setAtIndex(ADDRESS, i, arena.allocateFrom(e.getKey()));
            programs.setAtIndex(ADDRESS, i, arena.allocateFrom(JAVA_BYTE, e.getValue()));
            lengths.setAtIndex(JAVA_LONG, i, e.getValue().length);
            i++;
        }
        return new MemorySegment[] {names, programs, lengths};
    }

    /**
     * The stated reason depends only on whether libqpdf loaded, not on which check failed.
     */
    private static void require(boolean supported, String what) {
        if (!supported) {
            throw new JPDFiumException(what + " is not available: "
                    + (QPDF == null ? "libqpdf could not be loaded" : "a required function is missing"));
        }
    }

    /** One qpdf_data object: a read document waiting to be written. */
    private static final class Session implements AutoCloseable {
        /**
         * Owns every native string and buffer the session allocates, including the input copy qpdf
         * reads from, and is closed last in close().
         */
        private final Arena arena = Arena.ofConfined();
        /**
         * The qpdf_data handle from qpdf_init; object handles obtained through it are meaningful
         * only within this session.
         */
        private final MemorySegment qpdf;
        // Writer settings: qpdf accepts them only after qpdf_init_write*.
        private String forcedVersion;
        /**
         * Set by addOutputIntent; it makes configureWriter turn object streams off.
         */
        private boolean noObjectStreams;

        private Session() {
            try {
                // If init or the warning setting throws, the arena is closed here, because no
                // Session is returned for the caller to close.
                qpdf = (MemorySegment) INIT.invokeExact();
                if (SET_SUPPRESS_WARNINGS != null) {
                    // Suppressing warnings is optional; without the symbol, qpdf keeps its default
                    // warning behaviour.
                    SET_SUPPRESS_WARNINGS.invokeExact(qpdf, 1);
                }
            } catch (Throwable t) {
                arena.close();
                throw fail("qpdf_init", t);
            }
        }

        static Session read(byte[] input, String password) {
            // Rejected before any session is created, since a null or empty array gives qpdf
            // nothing to parse.
            if (input == null || input.length == 0) {
                throw new JPDFiumException("qpdf requires non-empty PDF bytes");
            }
            Session s = new Session();
            try {
                // The PDF is copied into the session arena, so the copy lives exactly as long as
                // the qpdf session that reads it.
                MemorySegment buf = s.arena.allocateFrom(JAVA_BYTE, input);
                // "input" is only the description qpdf gives this in-memory source in its
                // messages.
                s.check((int) READ_MEMORY.invokeExact(s.qpdf, s.arena.allocateFrom("input"), buf,
                        (long) input.length, s.password(password)), "read");
                return s;
            } catch (Throwable t) {
                // Closing cleans up the qpdf session and frees the arena before the failure is
                // rethrown, since the caller never receives s.
                s.close();
                throw fail("qpdf read", t);
            }
        }

        /**
         * File-based read: qpdf opens the path itself, so no PDF bytes are copied into the arena.
         */
        static Session read(Path input, String password) {
            Session s = new Session();
            try {
                s.check((int) READ.invokeExact(s.qpdf, s.arena.allocateFrom(input.toString()), s.password(password)),
                        "read " + input);
                return s;
            } catch (Throwable t) {
                s.close();
                throw fail("qpdf read " + input, t);
            }
        }

        /**
         * NULL tells qpdf that no password was given.
         */
        private MemorySegment password(String password) {
            return password == null ? MemorySegment.NULL : arena.allocateFrom(password);
        }

        /** Sets document-information entries as text strings; an empty or null value removes the entry. */
        void setInfo(Map<String, String> fields) {
            try {
                int trailer = (int) GET_TRAILER.invokeExact(qpdf);
                // A missing /Info key yields a null object, which fails the dictionary test below
                // and triggers creation of a new one.
                int info = (int) GET_KEY.invokeExact(qpdf, trailer, arena.allocateFrom("/Info"));
                if ((int) IS_DICTIONARY.invokeExact(qpdf, info) == 0) {
                    // The new dictionary is made indirect before it is stored, since the trailer's
                    // /Info entry is an indirect reference in PDF.
                    info = (int) MAKE_INDIRECT.invokeExact(qpdf, (int) NEW_DICTIONARY.invokeExact(qpdf));
                    REPLACE_KEY.invokeExact(qpdf, trailer, arena.allocateFrom("/Info"), info);
                }
                for (Map.Entry<String, String> e : fields.entrySet()) {
                    // Keys are accepted with or without the leading slash, so "Title" and "/Title"
                    // both name /Title.
                    MemorySegment key = arena.allocateFrom(e.getKey().startsWith("/") ? e.getKey() : "/" + e.getKey());
                    String value = e.getValue();
                    if (value == null || value.isEmpty()) {
                        REMOVE_KEY.invokeExact(qpdf, info, key);
                    } else {
                        // allocateFrom encodes the value as UTF-8, the form
                        // qpdf_oh_new_unicode_string takes.
                        REPLACE_KEY.invokeExact(qpdf, info, key, text(value));
                    }
                }
            } catch (Throwable t) {
                throw fail("qpdf document information", t);
            }
            // The object calls above return no status, so qpdf's recorded error state is checked
            // once after all of them.
            checkError("set document information");
        }

        void forceVersion(String version) {
            // Only stored here; it is applied in configureWriter once the writer has been
            // initialised.
            forcedVersion = version;
        }

        void addOutputIntent(byte[] profile, String condition, String info, String gtsVersion, String gtsConformance) {
            try {
                // The ICC profile becomes a new stream holding the raw profile bytes, unfiltered
                // as the null /Filter and /DecodeParms handles specify.
                int icc = (int) NEW_STREAM.invokeExact(qpdf);
                MemorySegment data = arena.allocateFrom(JAVA_BYTE, profile);
                int none = (int) NEW_NULL.invokeExact(qpdf);
                REPLACE_STREAM_DATA.invokeExact(qpdf, icc, data, (long) profile.length, none, none);
                int iccDict = (int) GET_DICT.invokeExact(qpdf, icc);
                // /N 4 declares a four-component profile in the ICC stream dictionary.
                REPLACE_KEY.invokeExact(qpdf, iccDict, arena.allocateFrom("/N"), (int) NEW_INTEGER.invokeExact(qpdf, 4L));

                int intent = (int) NEW_DICTIONARY.invokeExact(qpdf);
                REPLACE_KEY.invokeExact(qpdf, intent, arena.allocateFrom("/Type"), name("/OutputIntent"));
                REPLACE_KEY.invokeExact(qpdf, intent, arena.allocateFrom("/S"), name("/GTS_PDFX"));
                // A null condition is written as an empty string, so the key is always present.
                REPLACE_KEY.invokeExact(qpdf, intent, arena.allocateFrom("/OutputConditionIdentifier"),
                        text(condition == null ? "" : condition));
                if (info != null && !info.isEmpty()) {
                    REPLACE_KEY.invokeExact(qpdf, intent, arena.allocateFrom("/Info"), text(info));
                }
                REPLACE_KEY.invokeExact(qpdf, intent, arena.allocateFrom("/DestOutputProfile"), icc);
                // A fresh one-element array replaces any /OutputIntents already present in the
                // catalog.
                int intents = (int) NEW_ARRAY.invokeExact(qpdf);
                APPEND_ITEM.invokeExact(qpdf, intents, (int) MAKE_INDIRECT.invokeExact(qpdf, intent));
                int root = (int) GET_ROOT.invokeExact(qpdf);
                REPLACE_KEY.invokeExact(qpdf, root, arena.allocateFrom("/OutputIntents"), intents);
                // Recorded so that configureWriter disables object streams when the document is
                // written.
                noObjectStreams = true;
            } catch (Throwable t) {
                throw fail("qpdf output intent", t);
            }
            // Checked before setInfo so that a failure here is reported as an output-intent
            // failure.
            checkError("add output intent");
            // Insertion order puts GTS_PDFXVersion before GTS_PDFXConformance. A null gtsVersion
            // reaches setInfo as a removal of that key.
            java.util.LinkedHashMap<String, String> fields = new java.util.LinkedHashMap<>();
            fields.put("GTS_PDFXVersion", gtsVersion);
            if (gtsConformance != null) {
                fields.put("GTS_PDFXConformance", gtsConformance);
            }
            setInfo(fields);
        }

        private int name(String name) throws Throwable {
            return (int) NEW_NAME.invokeExact(qpdf, arena.allocateFrom(name));
        }

        private int text(String value) throws Throwable {
            return (int) NEW_UNICODE_STRING.invokeExact(qpdf, arena.allocateFrom(value));
        }

        byte[] writeBytes() {
            try {
                // The order is fixed: initialise the in-memory writer, apply the collected
                // settings, write, then copy the result out.
                check((int) INIT_WRITE_MEMORY.invokeExact(qpdf), "init write");
                configureWriter();
                check((int) WRITE.invokeExact(qpdf), "write");
                long length = (long) BUFFER_LENGTH.invokeExact(qpdf);
                MemorySegment buffer = (MemorySegment) BUFFER.invokeExact(qpdf);
                // The buffer belongs to the qpdf session and is released by qpdf_cleanup, so it is
                // copied into a Java array before close; a length of 0 gives an empty array.
                return buffer.reinterpret(length).toArray(JAVA_BYTE);
            } catch (Throwable t) {
                throw fail("qpdf write", t);
            }
        }

        /**
         * Returns true or throws; no path returns false.
         */
        boolean writeFile(Path output) {
            try {
                check((int) INIT_WRITE.invokeExact(qpdf, arena.allocateFrom(output.toString())), "init write " + output);
                configureWriter();
                check((int) WRITE.invokeExact(qpdf), "write " + output);
                return true;
            } catch (Throwable t) {
                throw fail("qpdf write " + output, t);
            }
        }

        private void configureWriter() throws Throwable {
            if (noObjectStreams) {
                OBJECT_STREAM_MODE.invokeExact(qpdf, 0);
            }
            if (forcedVersion != null) {
                FORCE_VERSION.invokeExact(qpdf, arena.allocateFrom(forcedVersion));
            }
        }

        /** Only the error bit fails; warnings alone are accepted. */
        private void check(int code, String what) {
            // Tests bit value 2: a code of 1 (warnings only) passes, while 2 or 3 throws with
            // qpdf's error text.
            if ((code & 2) != 0) {
                throw new JPDFiumException("qpdf " + what + " failed: " + errorText());
            }
        }

        private void checkError(String what) {
            try {
                if ((int) HAS_ERROR.invokeExact(qpdf) != 0) {
                    throw new JPDFiumException("qpdf " + what + " failed: " + errorText());
                }
            } catch (JPDFiumException e) {
                // Kept separate so the exception raised just above is not rewrapped as a
                // qpdf_has_error failure.
                throw e;
            } catch (Throwable t) {
                throw fail("qpdf_has_error", t);
            }
        }

        /**
         * Always returns a string, so building a failure message never fails itself; non-fatal
         * throwables fall back to "unknown error".
         */
        private String errorText() {
            if (GET_ERROR == null || ERROR_TEXT == null) {
                return "unknown error";
            }
            try {
                MemorySegment error = (MemorySegment) GET_ERROR.invokeExact(qpdf);
                if (error.equals(MemorySegment.NULL)) {
                    return "unknown error";
                }
                String text = NativeRuntime.string((MemorySegment) ERROR_TEXT.invokeExact(qpdf, error));
                return text == null ? "unknown error" : text;
            } catch (Throwable t) {
                NativeRuntime.rethrowFatal(t);
                return "unknown error";
            }
        }

        /**
         * Returns rather than throws so callers can write throw fail(...). An existing
         * JPDFiumException passes through unwrapped, and fatal errors escape through rethrowFatal.
         */
        private static JPDFiumException fail(String what, Throwable t) {
            if (t instanceof JPDFiumException e) {
                return e;
            }
            NativeRuntime.rethrowFatal(t);
            return new JPDFiumException(what + " failed", t);
        }

        @Override
        public void close() {
            try {
                // qpdf_cleanup takes a pointer to the qpdf_data variable, so the handle is first
                // placed in a one-pointer slot.
                MemorySegment holder = arena.allocate(ADDRESS);
                holder.set(ADDRESS, 0, qpdf);
                CLEANUP.invokeExact(holder);
            } catch (Throwable t) {
                // A non-fatal cleanup failure is dropped, so close throws only fatal errors.
                NativeRuntime.rethrowFatal(t);
            } finally {
                // The arena closes last, after qpdf has been cleaned up and no longer uses the
                // memory it holds.
                arena.close();
            }
        }
    }
}
