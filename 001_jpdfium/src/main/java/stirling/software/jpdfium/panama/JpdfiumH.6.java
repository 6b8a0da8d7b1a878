package stirling.software.jpdfium.panama;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.invoke.MethodHandle;

/**
 * Downcall bindings for the jpdfium native API (Panama FFM).
 *
 * <p>Each jpdfium_* function becomes a static method backed by a {@link MethodHandle}.
 * Symbols are looked up through the class loader's lookup first and then through the
 * native linker's default lookup.
 */
public class JpdfiumH extends JpdfiumH$shared {

    static final SymbolLookup SYMBOL_LOOKUP =
            SymbolLookup.loaderLookup().or(Linker.nativeLinker().defaultLookup());

    private static class jpdfium_flashtext_find {

        public static final FunctionDescriptor DESC =
                FunctionDescriptor.of(C_INT, C_LONG, C_POINTER, C_POINTER);

        public static final MemorySegment ADDR = SYMBOL_LOOKUP.findOrThrow("jpdfium_flashtext_find");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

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

    private static class jpdfium_flashtext_free {

        public static final FunctionDescriptor DESC =
                FunctionDescriptor.ofVoid(C_LONG);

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
}
