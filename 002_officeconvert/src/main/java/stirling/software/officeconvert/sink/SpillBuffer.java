package stirling.software.officeconvert.sink;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

/**
 * Text written in order, kept in memory up to a limit and spilled to a temporary file past it.
 * Placeholders ({@code \0key\0}) are resolved when the text is copied out.
 */
public final class SpillBuffer implements Closeable {

  /** Characters held in memory before the text moves to a file. */
  private static final int IN_MEMORY = 4 << 20;

  private StringBuilder held = new StringBuilder();
  private Path file;
  private Writer spill;
  private boolean empty = true;

  public void append(CharSequence text) throws IOException {
    if (text.length() == 0) {
      return;
    }
    empty = false;
    if (spill != null) {
      spill.append(text);
      return;
    }
    held.append(text);
    if (held.length() > IN_MEMORY) {
      file = Files.createTempFile("office-convert-", ".spill");
      spill = Files.newBufferedWriter(file, StandardCharsets.UTF_8);
      spill.append(held);
      held = null;
    }
  }

  /** A mark resolved by the function handed to {@link #copyTo}. */
  public void placeholder(String key) throws IOException {
    append("\0" + key + "\0");
  }

  public boolean isEmpty() {
    return empty;
  }

  /** Writes the text out, each placeholder replaced by {@code resolve} of its key. */
  public void copyTo(Writer out, Function<String, String> resolve) throws IOException {
    if (spill == null) {
      copy(held, out, resolve);
      return;
    }
    spill.flush();
    char[] buf = new char[1 << 16];
    StringBuilder key = null;
    try (BufferedReader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
      int n;
      while ((n = in.read(buf)) > 0) {
        int from = 0;
        for (int i = 0; i < n; i++) {
          if (buf[i] != '\0') {
            if (key != null) {
              key.append(buf[i]);
            }
            continue;
          }
          if (key == null) {
            out.write(buf, from, i - from);
            key = new StringBuilder();
          } else {
            out.write(resolve.apply(key.toString()));
            key = null;
          }
          from = i + 1;
        }
        if (key == null && from < n) {
          out.write(buf, from, n - from);
        }
      }
    }
  }

  private static void copy(CharSequence text, Writer out, Function<String, String> resolve)
      throws IOException {
    int from = 0;
    while (from < text.length()) {
      int open = indexOf(text, from);
      if (open < 0) {
        out.append(text, from, text.length());
        return;
      }
      out.append(text, from, open);
      int close = indexOf(text, open + 1);
      if (close < 0) {
        return;
      }
      out.write(resolve.apply(text.subSequence(open + 1, close).toString()));
      from = close + 1;
    }
  }

  private static int indexOf(CharSequence text, int from) {
    for (int i = from; i < text.length(); i++) {
      if (text.charAt(i) == '\0') {
        return i;
      }
    }
    return -1;
  }

  @Override
  public void close() throws IOException {
    try {
      if (spill != null) {
        spill.close();
      }
    } finally {
      spill = null;
      held = new StringBuilder();
      if (file != null) {
        Files.deleteIfExists(file);
        file = null;
      }
    }
  }
}
