package stirling.software.jpdfium.panama;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.invoke.MethodHandle;

/**
 * Raw Panama FFI bindings for the jpdfium native bridge.
 */
public class JpdfiumH extends JpdfiumH$shared {

    static final SymbolLookup SYMBOL_LOOKUP = SymbolLookup.loaderLookup().or(Linker.nativeLinker().defaultLookup());

    private static class jpdfium_redact_words {
        public static final FunctionDescriptor DESC = FunctionDescriptor.of(
            JpdfiumH.C_INT,
            JpdfiumH.C_LONG,
            JpdfiumH.C_POINTER,
            JpdfiumH.C_INT,
            JpdfiumH.C_INT,
            JpdfiumH.C_FLOAT,
            JpdfiumH.C_INT,
            JpdfiumH.C_INT,
            JpdfiumH.C_INT
        );

        public static final MemorySegment ADDR = JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_redact_words");

        public static final MethodHandle HANDLE = Linker.nativeLinker().downcallHandle(ADDR, DESC);
    }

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

}
