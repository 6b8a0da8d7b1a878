package stirling.software.jpdfium.panama;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.invoke.MethodHandle;

public class JpdfiumH extends JpdfiumH$shared {

  static final SymbolLookup SYMBOL_LOOKUP =
      SymbolLookup.loaderLookup().or(Linker.nativeLinker().defaultLookup());

  private static class jpdfium_annot_get_redacts_json {

    public static final FunctionDescriptor DESC =
        FunctionDescriptor.of(C_INT, C_LONG, C_POINTER);

    public static final MemorySegment ADDR =
        JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_annot_get_redacts_json");

    public static final MethodHandle HANDLE =
        Linker.nativeLinker().downcallHandle(ADDR, DESC);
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

  private static class jpdfium_annot_remove_redact {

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

}
