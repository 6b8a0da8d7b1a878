/*
 * Undoes the PDF stream predictors (TIFF predictor 2 and PNG predictors 10 to 15) on data that has
 * already been inflated, and produces PNG-filtered rows for image bytes so that Deflate sees small
 * residuals. Layout turns a decode-parameters dictionary into the row and pixel byte counts that
 * every routine shares. decode dispatches to png or tiff. encodePng materialises all filtered
 * rows, while deflatePng filters and deflates one block of rows at a time. Both encoders use
 * choose to pick a filter per row when ADAPTIVE is requested, and filterRow to write the
 * residuals. paeth is shared by the decoder, the encoder and the heuristic.
 */
package stirling.software.officeconvert.optimize;

import java.util.zip.Deflater;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

/**
 * PDF predictor decoding and PNG row-filter encoding.
 *
 * <p>The decoders apply a named predictor to a stream's already-decompressed data and fail closed
 * when the parameters do not describe a rectangular sample array. The encoders turn an image into
 * PNG-filtered rows so Flate can exploit the horizontal and vertical correlation a filtered scan
 * carries.
 */
final class Predictors {

  /**
   * PNG row filter type codes; each filtered row begins with one of these, png switches on them,
   * and filterRow produces the matching residuals.
   */
  static final int NONE = 0;
  static final int SUB = 1;
  static final int UP = 2;
  static final int AVERAGE = 3;
  static final int PAETH = 4;

  /** Adaptive: pick a row filter by the minimum-sum-of-absolutes heuristic. */
  static final int ADAPTIVE = -1;

  /**
   * Sample geometry shared by the decoders and encoders; for example, 3 colours at 8 bits over 100
   * columns give 300 row bytes, and 1 colour at 1 bit over 10 columns gives 2.
   */
  record Layout(int colors, int bitsPerComponent, int columns) {

    /** Bytes in one packed image row. */
    int rowBytes() {
      // The product is taken in long because 32 colours times 16 bits times 2^24 columns is 2^33
      // bits, which overflows int; the result, at most 2^30 bytes, fits back into int.
      return (int) (((long) colors * bitsPerComponent * columns + 7) >> 3);
    }

    /** Bytes in one pixel — the PNG {@code bpp}, never less than 1. */
    int pixelBytes() {
      // Sub-byte pixels still count as 1, so the left neighbour is the previous byte; 3 colours at
      // 16 bits give (48 + 7) >> 3 = 6.
      return Math.max(1, (colors * bitsPerComponent + 7) >> 3);
    }

    /**
     * The layout named by the {@code /Colors} {@code /BitsPerComponent} {@code /Columns} of a
     * decode-parameters dictionary, defaulted per the PDF spec.
     */
    static Layout of(COSDictionary parms) throws Filters.Undecodable {
      // Absent entries default to 1 colour, 8 bits and 1 column.
      int colors = parms.getInt(COSName.COLORS, 1);
      int bitsPerComponent = parms.getInt(COSName.BITS_PER_COMPONENT, 8);
      int columns = parms.getInt(COSName.COLUMNS, 1);
      // These bounds keep rowBytes within int and reject bit depths that no predictor can
      // describe.
      if (colors < 1
          || colors > 32
          || columns < 1
          || columns > (1 << 24)
          || (bitsPerComponent != 1
              && bitsPerComponent != 2
              && bitsPerComponent != 4
              && bitsPerComponent != 8
              && bitsPerComponent != 16)) {
        throw new Filters.Undecodable("the predictor parameters are out of range");
      }
      return new Layout(colors, bitsPerComponent, columns);
    }
  }

  private Predictors() {}

  /**
   * The data with its predictor undone, or the data unchanged when no predictor applies.
   *
   * @throws Filters.Undecodable when the parameters name a predictor this build cannot apply, or
   *     describe something other than a rectangular sample array
   */
  static byte[] decode(byte[] data, COSDictionary parms, long maxOutput)
      throws Filters.Undecodable {
    // A null dictionary or an absent Predictor counts as 1, and the input array itself is returned
    // untouched.
    int predictor = parms == null ? 1 : parms.getInt(COSName.PREDICTOR, 1);
    if (predictor == 1) {
      return data;
    }
    // The layout is validated only once a real predictor is named, so odd Columns values on
    // unpredicted data do not fail.
    Layout layout = Layout.of(parms);
    if (predictor == 2) {
      return tiff(data, layout);
    }
    // Any value from 10 to 15 is decoded the same way, because each row's own filter byte selects
    // the reconstruction.
    if (predictor >= 10 && predictor <= 15) {
      return png(data, layout);
    }
    throw new Filters.Undecodable("predictor " + predictor + " is not defined");
  }

  /**
   * PNG row filters: each row carries its own filter byte and the reconstruction reads up to one
   * whole pixel to the left. A trailing partial row is a malformed stream and is rejected rather
   * than guessed at.
   */
  private static byte[] png(byte[] data, Layout layout) throws Filters.Undecodable {
    int rowBytes = layout.rowBytes();
    int pixelBytes = layout.pixelBytes();
    // Each row carries one extra filter byte; with 300 row bytes the stride is 301, so 602 input
    // bytes are 2 rows and 600 bytes are rejected.
    long stride = rowBytes + 1L;
    if (data.length % stride != 0) {
      throw new Filters.Undecodable("the PNG predicted data is not a whole number of rows");
    }
    int rows = (int) (data.length / stride);
    // The output is one byte per row shorter than the input, so it never exceeds the input size.
    byte[] out = new byte[rows * rowBytes];
    for (int row = 0; row < rows; row++) {
      int in = (int) (row * stride);
      int filter = data[in] & 0xff;
      int o = row * rowBytes;
      // On the first row above is negative, but it is read only when row > 0.
      int above = o - rowBytes;
      for (int i = 0; i < rowBytes; i++) {
        int x = data[in + 1 + i] & 0xff;
        // Neighbours are taken from the already reconstructed output, as PNG predicts from decoded
        // values; positions beyond the left or top edge read as 0.
        int left = i >= pixelBytes ? out[o + i - pixelBytes] & 0xff : 0;
        int up = row > 0 ? out[above + i] & 0xff : 0;
        int upLeft = row > 0 && i >= pixelBytes ? out[above + i - pixelBytes] & 0xff : 0;
        int value =
            switch (filter) {
              case NONE -> x;
              case SUB -> x + left;
              case UP -> x + up;
              case AVERAGE -> x + ((left + up) >>> 1);
              case PAETH -> x + paeth(left, up, upLeft);
              default ->
                  throw new Filters.Undecodable("PNG row filter " + filter + " is not defined");
            };
        // The byte cast reduces the sum modulo 256: x = 200 with left = 100 gives 300, which is
        // stored as 44.
        out[o + i] = (byte) value;
      }
    }
    return out;
  }

  /**
   * TIFF predictor 2: horizontal differencing per colour component. Only the byte-sample depths
   * are reconstructed; a sub-byte depth is rejected.
   */
  private static byte[] tiff(byte[] data, Layout layout) throws Filters.Undecodable {
    int rowBytes = layout.rowBytes();
    // Unlike PNG rows, TIFF rows carry no filter byte, so the length must be an exact multiple of
    // rowBytes.
    if (data.length % rowBytes != 0) {
      throw new Filters.Undecodable("the TIFF predicted data is not a whole number of rows");
    }
    // Reconstruction runs in place on a copy from left to right, so each addition already sees the
    // restored sample to its left, and the caller's array is left intact.
    byte[] out = data.clone();
    int colors = layout.colors();
    if (layout.bitsPerComponent() == 8) {
      for (int row = 0; row < out.length; row += rowBytes) {
        // The first pixel of each row is stored as is; every later byte adds the same component
        // one pixel to the left, wrapping modulo 256.
        for (int i = colors; i < rowBytes; i++) {
          out[row + i] = (byte) (out[row + i] + out[row + i - colors]);
        }
      }
      return out;
    }
    if (layout.bitsPerComponent() == 16) {
      for (int row = 0; row < out.length; row += rowBytes) {
        // Samples are big-endian byte pairs; the sum overflows harmlessly, so 0xFFFF plus 0x0002
        // gives 0x10001, which is written as 0x00 0x01.
        for (int i = 2 * colors; i + 1 < rowBytes; i += 2) {
          int sample =
              ((out[row + i] & 0xff) << 8 | out[row + i + 1] & 0xff)
                  + ((out[row + i - 2 * colors] & 0xff) << 8
                      | out[row + i - 2 * colors + 1] & 0xff);
          out[row + i] = (byte) (sample >>> 8);
          out[row + i + 1] = (byte) sample;
        }
      }
      return out;
    }
    // Depths of 1, 2 and 4 bits reach this point and are rejected.
    throw new Filters.Undecodable("TIFF prediction below 8 bits is not decoded");
  }

  /** The Paeth neighbour closest to {@code a + b - c}, ties resolved to {@code a}, then {@code b}. */
  static int paeth(int a, int b, int c) {
    // For a = 10, b = 20, c = 15, p is 15, so the distances are 5, 5 and 0 and c wins; for c = 5,
    // p is 25 and b wins with distance 5.
    int p = a + b - c;
    int pa = Math.abs(p - a);
    int pb = Math.abs(p - b);
    int pc = Math.abs(p - c);
    return pa <= pb && pa <= pc ? a : pb <= pc ? b : c;
  }

  /**
   * The whole image laid out as PNG rows, each prefixed with its filter byte.
   *
   * @param data the raw image, {@code rowBytes * rows} bytes
   * @param filter a {@code NONE}..{@code PAETH} code, or {@link #ADAPTIVE}
   */
  static byte[] encodePng(byte[] data, Layout layout, int filter) {
    int rowBytes = layout.rowBytes();
    int pixelBytes = layout.pixelBytes();
    // Integer division drops any trailing bytes that do not fill a whole row.
    int rows = data.length / rowBytes;
    byte[] out = new byte[rows * (rowBytes + 1)];
    for (int row = 0; row < rows; row++) {
      int o = row * rowBytes;
      int out0 = row * (rowBytes + 1);
      // row > 0 tells the filters whether an upper row exists; the first row treats up and up-left
      // as zeros, matching what the decoder assumes.
      int chosen = filter == ADAPTIVE ? choose(data, o, rowBytes, pixelBytes, row > 0) : filter;
      out[out0] = (byte) chosen;
      filterRow(data, o, rowBytes, pixelBytes, row > 0, chosen, out, out0 + 1);
    }
    return out;
  }

  /**
   * {@link #encodePng} deflated a block of rows at a time — the full filtered image is never
   * materialised. Each block of filtered rows is staged in a buffer of about 64 KiB.
   */
  static byte[] deflatePng(byte[] data, Layout layout, int filter, int level) {
    int rowBytes = layout.rowBytes();
    int pixelBytes = layout.pixelBytes();
    int rows = data.length / rowBytes;
    // With 300-byte rows a block is 65536 / 301 = 217 rows; a row wider than 64 KiB still gives
    // one row per block.
    int rowsPerBlock = Math.max(1, 64 * 1024 / (rowBytes + 1));
    byte[] scratch = new byte[rowsPerBlock * (rowBytes + 1)];
    Bytes out = new Bytes(Math.max(64, data.length / 8));
    byte[] block = new byte[64 * 1024];
    Deflater deflater = new Deflater(level);
    try {
      for (int row = 0; row < rows; ) {
        int length = 0;
        for (int i = 0; i < rowsPerBlock && row < rows; i++, row++) {
          int o = row * rowBytes;
          int chosen =
              filter == ADAPTIVE ? choose(data, o, rowBytes, pixelBytes, row > 0) : filter;
          scratch[length] = (byte) chosen;
          filterRow(data, o, rowBytes, pixelBytes, row > 0, chosen, scratch, length + 1);
          length += rowBytes + 1;
        }
        // The scratch buffer can be refilled for the next block only because this loop drains the
        // deflater until needsInput reports that the whole input has been consumed.
        deflater.setInput(scratch, 0, length);
        while (!deflater.needsInput()) {
          out.write(block, 0, deflater.deflate(block));
        }
      }
      // finish flushes the buffered compressed data, which the loop drains until the stream end
      // has been written.
      deflater.finish();
      while (!deflater.finished()) {
        out.write(block, 0, deflater.deflate(block));
      }
      return out.toByteArray();
    } finally {
      // end frees the deflater's native memory even when filtering or deflating throws.
      deflater.end();
    }
  }

  /**
   * The filter the minimum-sum-of-absolute-differences heuristic favours for one row, treating
   * each residual as a signed byte.
   */
  private static int choose(byte[] data, int row, int rowBytes, int pixelBytes, boolean hasUp) {
    // One running cost per filter, kept in long so wide rows cannot overflow.
    long none = 0;
    long sub = 0;
    long up = 0;
    long average = 0;
    long paeth = 0;
    int above = row - rowBytes;
    for (int i = 0; i < rowBytes; i++) {
      int x = data[row + i] & 0xff;
      int left = i >= pixelBytes ? data[row + i - pixelBytes] & 0xff : 0;
      int u = hasUp ? data[above + i] & 0xff : 0;
      int upLeft = hasUp && i >= pixelBytes ? data[above + i - pixelBytes] & 0xff : 0;
      // Casting to byte makes a residual signed, so 250 counts as -6 with cost 6, and residuals
      // near 0 or near 256 are both cheap.
      none += Math.abs((byte) x);
      sub += Math.abs((byte) (x - left));
      up += Math.abs((byte) (x - u));
      average += Math.abs((byte) (x - ((left + u) >>> 1)));
      paeth += Math.abs((byte) (x - paeth(left, u, upLeft)));
    }
    // Only a strictly smaller sum replaces the current choice, so ties go to the lower filter
    // code, starting with NONE.
    int best = NONE;
    long bestCost = none;
    if (sub < bestCost) {
      bestCost = sub;
      best = SUB;
    }
    if (up < bestCost) {
      bestCost = up;
      best = UP;
    }
    if (average < bestCost) {
      bestCost = average;
      best = AVERAGE;
    }
    if (paeth < bestCost) {
      best = PAETH;
    }
    return best;
  }

  /**
   * Writes the residual of x against the prediction from the unfiltered neighbours in data, which
   * are exactly the values the decoder will have reconstructed; NONE and any unlisted code copy x
   * unchanged.
   */
  private static void filterRow(
      byte[] data,
      int row,
      int rowBytes,
      int pixelBytes,
      boolean hasUp,
      int filter,
      byte[] out,
      int o) {
    int above = row - rowBytes;
    for (int i = 0; i < rowBytes; i++) {
      int x = data[row + i] & 0xff;
      int left = i >= pixelBytes ? data[row + i - pixelBytes] & 0xff : 0;
      int up = hasUp ? data[above + i] & 0xff : 0;
      int upLeft = hasUp && i >= pixelBytes ? data[above + i - pixelBytes] & 0xff : 0;
      int value =
          switch (filter) {
            case SUB -> x - left;
            case UP -> x - up;
            case AVERAGE -> x - ((left + up) >>> 1);
            case PAETH -> x - paeth(left, up, upLeft);
            default -> x;
          };
      out[o + i] = (byte) value;
    }
  }
}
