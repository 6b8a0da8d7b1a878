package stirling.software.jpdfium.panama;

import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.invoke.MethodHandle;

public class JpdfiumH extends JpdfiumH$shared {
    // Resolves symbols from libraries loaded by this class loader, then from the platform defaults.
    static final SymbolLookup SYMBOL_LOOKUP = SymbolLookup.loaderLookup().or(Linker.nativeLinker().defaultLookup());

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
            return (int) mh$.invokeExact(page, json);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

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
            return (int) mh$.invokeExact(page, query, json);
        } catch (Error | RuntimeException ex) {
            throw ex;
        } catch (Throwable ex$) {
            throw new AssertionError("should not reach here", ex$);
        }
    }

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
}
