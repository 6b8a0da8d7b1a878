package stirling.software.jpdfium.panama;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.invoke.MethodHandle;

public class JpdfiumH extends JpdfiumH$shared {

  static final SymbolLookup SYMBOL_LOOKUP =
          SymbolLookup.loaderLookup()
                  .or(Linker.nativeLinker().defaultLookup());

  private static class jpdfium_doc_page_count {
    public static final FunctionDescriptor DESC =
            FunctionDescriptor.of(
                    JpdfiumH.C_INT,
                    JpdfiumH.C_LONG,
                    JpdfiumH.C_POINTER);

    public static final MemorySegment ADDR =
            JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_doc_page_count");

    public static final MethodHandle HANDLE =
            Linker.nativeLinker().downcallHandle(jpdfium_doc_page_count.ADDR,
                    jpdfium_doc_page_count.DESC);
  }

  
  public static int jpdfium_doc_page_count(long doc,MemorySegment count
) {
    var mh$ = jpdfium_doc_page_count.HANDLE;
    try {
      if (TRACE_DOWNCALLS) {
        traceDowncall("jpdfium_doc_page_count",doc, count);
      }
      return (int)mh$.invokeExact(doc, count);
    } catch (Error | RuntimeException ex) {
      throw ex;
    } catch (Throwable throwable$) {
      throw new AssertionError("should not reach here", throwable$);
    }
  }
  private static class jpdfium_doc_save {
    public static final FunctionDescriptor DESC =
            FunctionDescriptor.of(
                    JpdfiumH.C_INT,
                    JpdfiumH.C_LONG,
                    JpdfiumH.C_POINTER);

    public static final MemorySegment ADDR =
            JpdfiumH.SYMBOL_LOOKUP.findOrThrow("jpdfium_doc_save");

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
      return (int)mh$.invokeExact(doc, path);
    } catch (Error | RuntimeException ex) {
      throw ex;
    } catch (Throwable throwable$) {
      throw new AssertionError("should not reach here", throwable$);
    }
  }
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
  
  public static int jpdfium_doc_save_bytes(long doc,MemorySegment data,MemorySegment len
) {
    var mh$ = jpdfium_doc_save_bytes.HANDLE;
    try {
      if (TRACE_DOWNCALLS) {
        traceDowncall("jpdfium_doc_save_bytes",doc, data, len);
      }
      return (int)mh$.invokeExact(doc, data, len);
    } catch (Error | RuntimeException ex) {
      throw ex;
    } catch (Throwable throwable$) {
      throw new AssertionError("should not reach here", throwable$);
    }
  }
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
      return (int)mh$.invokeExact(doc, path, max_bytes, out_bytes);
    } catch (Error | RuntimeException ex) {
      throw ex;
    } catch (Throwable throwable$) {
      throw new AssertionError("should not reach here", throwable$);
    }
  }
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
      return (int)mh$.invokeExact(doc, enable);
    } catch (Error | RuntimeException ex) {
      throw ex;
    } catch (Throwable throwable$) {
      throw new AssertionError("should not reach here", throwable$);
    }
  }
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
      mh$.invokeExact(doc);
    } catch (Error | RuntimeException ex) {
      throw ex;
    } catch (Throwable throwable$) {
      throw new AssertionError("should not reach here", throwable$);
    }
  }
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
      return (int)mh$.invokeExact(doc, idx, handle);
    } catch (Error | RuntimeException ex) {
      throw ex;
    } catch (Throwable throwable$) {
      throw new AssertionError("should not reach here", throwable$);
    }
  }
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
      return (int)mh$.invokeExact(page, width);
    } catch (Error | RuntimeException ex) {
      throw ex;
    } catch (Throwable throwable$) {
      throw new AssertionError("should not reach here", throwable$);
    }
  }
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
      return (int)mh$.invokeExact(page, width, height);
    } catch (Error | RuntimeException ex) {
      throw ex;
    } catch (Throwable throwable$) {
      throw new AssertionError("should not reach here", throwable$);
    }
  }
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
      mh$.invokeExact(page);
    } catch (Error | RuntimeException ex) {
      throw ex;
    } catch (Throwable throwable$) {
      throw new AssertionError("should not reach here", throwable$);
    }
  }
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
      return (int)mh$.invokeExact(page, dpi, rgba, width, height);
    } catch (Error | RuntimeException ex) {
      throw ex;
    } catch (Throwable throwable$) {
      throw new AssertionError("should not reach here", throwable$);
    }
  }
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
      return (int)mh$.invokeExact(page, dpi, flags, rgba, width, height);
    } catch (Error | RuntimeException ex) {
      throw ex;
    } catch (Throwable throwable$) {
      throw new AssertionError("should not reach here", throwable$);
    }
  }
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
  
  public static int jpdfium_render_page_into(MemorySegment fpdf_page,MemorySegment target,long target_capacity,int width,int height,int stride,int flags
) {
    var mh$ = jpdfium_render_page_into.HANDLE;
    try {
      if (TRACE_DOWNCALLS) {
        traceDowncall("jpdfium_render_page_into",fpdf_page, target, target_capacity, width, height, stride, flags);
      }
      return (int)mh$.invokeExact(fpdf_page, target, target_capacity, width, height, stride, flags);
    } catch (Error | RuntimeException ex) {
      throw ex;
    } catch (Throwable throwable$) {
      throw new AssertionError("should not reach here", throwable$);
    }
  }
}
