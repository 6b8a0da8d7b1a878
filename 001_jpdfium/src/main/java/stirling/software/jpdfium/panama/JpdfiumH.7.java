package stirling.software.jpdfium.panama;

import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.invoke.MethodHandle;

/**
 * Binds native jpdfium functions through the foreign function API.
 */
public class JpdfiumH extends JpdfiumH$shared {

    // Symbols are looked up in libraries loaded by the class loader first, then in the default native libraries.
    static final SymbolLookup SYMBOL_LOOKUP = SymbolLookup.loaderLookup()
            .or(Linker.nativeLinker().defaultLookup());

    // ==================== Metadata Strip ====================

    private static class jpdfium_metadata_strip_all {
      public static final FunctionDescriptor DESC = FunctionDescriptor.of(
        C_INT,
        C_LONG
      );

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

      public static final MemorySegment ADDR = SYMBOL_LOOKUP.find("jpdfium_qpdf_optimize").orElse(null);

      public static final MethodHandle HANDLE = ADDR != null
        ? Linker.nativeLinker().downcallHandle(ADDR, DESC)
        : null;
    }

    public static FunctionDescriptor jpdfium_qpdf_optimize$descriptor() {
      return jpdfium_qpdf_optimize.DESC;
    }

    public static MethodHandle jpdfium_qpdf_optimize$handle() {
      return jpdfium_qpdf_optimize.HANDLE;
    }

    public static MemorySegment jpdfium_qpdf_optimize$address() {
      return jpdfium_qpdf_optimize.ADDR;
    }

    public static int jpdfium_qpdf_optimize(MemorySegment input, long inputLen, MemorySegment output, MemorySegment outputLen, int flags, int compressionLevel, int objectStreamMode, int streamDataMode, int decodeLevel) {
      var mh$ = jpdfium_qpdf_optimize.HANDLE;
      try {
        if (TRACE_DOWNCALLS) {
          traceDowncall("jpdfium_qpdf_optimize", input, inputLen, output, outputLen, flags, compressionLevel, objectStreamMode, streamDataMode, decodeLevel);
        }
        return (int)mh$.invokeExact(input, inputLen, output, outputLen, flags, compressionLevel, objectStreamMode, streamDataMode, decodeLevel);
      } catch (Error | RuntimeException ex) {
       throw ex;
      } catch (Throwable ex$) {
       throw new AssertionError("should not reach here", ex$);
      }
    }

    private static class jpdfium_qpdf_optimize_file {
      public static final FunctionDescriptor DESC = FunctionDescriptor.of(
        C_INT,
        C_POINTER,
        C_POINTER,
        C_INT,
        C_INT,
        C_INT,
        C_INT
      );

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
}
