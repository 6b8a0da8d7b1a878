/*
 * Produces zlib-wrapped streams for the optimizer's efforts. baseline uses level 6, or quick's
 * level choice at FAST. best starts from a baseline and, except at FAST or for inputs under 32
 * bytes, also tries a level-9 FILTERED stream at MAX and a Squeeze stream with the effort's
 * settings at every other effort, keeping the shortest. The Squeeze stream is kept only if
 * inflatesTo shows it inflates back to the input; Deflater streams are used without that check.
 */
package stirling.software.officeconvert.optimize;

import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * {@code Deflater} wrapper: the zlib baseline and the effort-dependent extra candidates for the best-of.
 * A squeezed candidate is only taken after it has been inflated back to the input.
 */
final class Deflate {

  private Deflate() {}

  /** Squeeze settings used below MAX. */
  static final Squeeze.Settings DEFAULT_SQUEEZE = new Squeeze.Settings(2, 16, 258, 15);

  /** Squeeze settings used at MAX. */
  static final Squeeze.Settings MAX_SQUEEZE = new Squeeze.Settings(15, 1024, 258, 15);

  /** The zlib level of the baseline outside FAST. */
  static final int BASELINE_LEVEL = 6;

  /** The FAST compression: level 6 for repetitive input, level 9 otherwise. */
  static byte[] quick(byte[] data) {
    return zlib(data, repetitive(data) ? BASELINE_LEVEL : 9, Deflater.DEFAULT_STRATEGY);
  }

  /** The zlib baseline every effort starts from. */
  static byte[] baseline(byte[] data, PdfOptimizer.Effort effort) {
    return effort == PdfOptimizer.Effort.FAST
        ? quick(data)
        : zlib(data, BASELINE_LEVEL, Deflater.DEFAULT_STRATEGY);
  }

  /** Whether level 1 compresses the first 64 KiB to less than a sixteenth of their size. */
  static boolean repetitive(byte[] data) {
    // Inputs below 64 KiB are never treated as repetitive.
    if (data.length < 64 * 1024) {
      return false;
    }
    // Since shorter inputs returned above, the probe is always the first 64 KiB.
    int probe = Math.min(data.length, 64 * 1024);
    Deflater fast = new Deflater(1);
    try {
      fast.setInput(data, 0, probe);
      fast.finish();
      // The buffer is as large as the probe, so output that does not fit ends the loop unfinished
      // and the input is not repetitive.
      byte[] buf = new byte[probe];
      int total = 0;
      while (!fast.finished() && total < buf.length) {
        total += fast.deflate(buf, total, buf.length - total);
      }
      // For example, 65536 bytes deflating to 4000 gives 64000 < 65536, so the input counts as
      // repetitive.
      return fast.finished() && total * 16 < probe;
    } finally {
      fast.end();
    }
  }

  /** The best plain-deflate result: the baseline plus the effort's extra candidates. */
  static byte[] best(byte[] data, PdfOptimizer.Effort effort) throws InterruptedIOException {
    return best(data, baseline(data, effort), effort);
  }

  /** {@link #best(byte[], PdfOptimizer.Effort)} with the baseline supplied. */
  static byte[] best(byte[] data, byte[] base, PdfOptimizer.Effort effort)
      throws InterruptedIOException {
    byte[] best = base;
    if (effort == PdfOptimizer.Effort.FAST || data.length < 32) {
      return best;
    }
    if (effort == PdfOptimizer.Effort.MAX) {
      // smaller keeps the first argument on a tie, so the baseline wins equal lengths.
      best = smaller(best, zlib(data, 9, Deflater.FILTERED));
    }
    byte[] squeezed = Squeeze.zlib(data, effort == PdfOptimizer.Effort.MAX ? MAX_SQUEEZE : DEFAULT_SQUEEZE);
    if (squeezed.length < best.length && inflatesTo(squeezed, data)) {
      best = squeezed;
    }
    return best;
  }

  /** The smaller of two candidates. */
  static byte[] smaller(byte[] a, byte[] b) {
    return b != null && b.length < a.length ? b : a;
  }

  private static boolean inflatesTo(byte[] deflated, byte[] expected) {
    Inflater inf = new Inflater();
    try {
      inf.setInput(deflated);
      byte[] buf = new byte[64 * 1024];
      int total = 0;
      while (!inf.finished()) {
        int k = inf.inflate(buf);
        // A zero-length inflate without finishing means the stream is truncated or asks for a
        // dictionary.
        if (k == 0 && !inf.finished()) {
          return false;
        }
        // Each chunk must fit within the expected length and match it byte for byte at the current
        // offset.
        if (k > expected.length - total
            || !Arrays.equals(buf, 0, k, expected, total, total + k)) {
          return false;
        }
        total += k;
      }
      return total == expected.length;
    } catch (DataFormatException e) {
      return false;
    } finally {
      inf.end();
    }
  }

  static byte[] zlib(byte[] data, int level, int strategy) {
    Deflater def = new Deflater(level);
    try {
      def.setStrategy(strategy);
      def.setInput(data);
      def.finish();
      // Starts at a third of the input, at least 64 bytes, and doubles whenever full, capped just
      // below Integer.MAX_VALUE.
      byte[] out = new byte[Math.max(64, data.length / 3)];
      int n = 0;
      while (!def.finished()) {
        if (n == out.length) {
          out = Arrays.copyOf(out, (int) Math.min(Integer.MAX_VALUE - 16, out.length * 2L));
        }
        n += def.deflate(out, n, out.length - n);
      }
      // Trimmed to the bytes written unless the buffer is exactly full.
      return n == out.length ? out : Arrays.copyOf(out, n);
    } finally {
      // end() frees the Deflater's native memory, even when an exception is thrown.
      def.end();
    }
  }
}
