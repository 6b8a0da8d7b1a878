/*
 * Chooses between a small indexed-colour PNG and a JPEG for a rendered cover. palettePng groups
 * pixels into 5-bit-per-channel buckets, averages the most populated buckets into a palette of up
 * to 64 colours and maps each bucket to its nearest entry. It returns null when there are too many
 * buckets or when the quantised picture strays too far from the original, overall or in any 16 ×
 * 16 tile. png and chunk then write the PNG stream by hand.
 */
package stirling.software.officeconvert;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

final class CoverPicture {

  static final int COLOURS = 64;
  static final int MAX_BUCKETS = 4096;
  static final double MAX_ERROR = 6;
  static final double MAX_TILE_ERROR = 12;
  /**
   * One bucket per combination of the top five bits of red, green and blue, as packed by bucket.
   */
  private static final int BUCKETS = 32 * 32 * 32;
  private static final int TILE = 16;
  static final double ZIPPED_JPEG = 0.85;

  private CoverPicture() {}

  static byte[] encode(BufferedImage image) throws IOException {
    byte[] png = palettePng(image);
    byte[] jpeg = PdfBook.jpeg(image);
    // The PNG wins if there is no JPEG, or if the PNG is at most 85% of the JPEG's size: beside a
    // 10000-byte JPEG, an 8500-byte PNG is kept and an 8600-byte one is not. If both are null the
    // result is null.
    return png != null && (jpeg == null || png.length <= jpeg.length * ZIPPED_JPEG)
        ? png
        : jpeg;
  }

  static boolean isPng(byte[] picture) {
    return picture != null
        && picture.length > 8
        && (picture[0] & 0xFF) == 0x89
        && picture[1] == 'P'
        && picture[2] == 'N'
        && picture[3] == 'G';
  }

  static byte[] palettePng(BufferedImage image) throws IOException {
    int w = image.getWidth();
    int h = image.getHeight();
    int[] rgb = image.getRGB(0, 0, w, h, null, 0, w);
    int[] count = new int[BUCKETS];
    long[] sums = new long[BUCKETS * 3];
    int buckets = 0;
    for (int p : rgb) {
      int k = bucket(p);
      // A bucket counts toward the limit only on its first pixel, and the 4097th distinct bucket
      // aborts the scan at once.
      if (count[k]++ == 0 && ++buckets > MAX_BUCKETS) {
        return null;
      }
      sums[k * 3] += (p >> 16) & 0xFF;
      sums[k * 3 + 1] += (p >> 8) & 0xFF;
      sums[k * 3 + 2] += p & 0xFF;
    }
    Integer[] used = new Integer[buckets];
    for (int k = 0, n = 0; k < BUCKETS; k++) {
      if (count[k] > 0) {
        used[n++] = k;
      }
    }
    // Sorting the most populated buckets first makes the palette the first COLOURS of them, and
    // closest, which keeps the lowest index on ties, then favours common colours.
    Arrays.sort(used, (i, j) -> Integer.compare(count[j], count[i]));
    int colours = Math.min(COLOURS, buckets);
    byte[] r = new byte[colours];
    byte[] g = new byte[colours];
    byte[] b = new byte[colours];
    for (int i = 0; i < colours; i++) {
      int k = used[i];
      r[i] = (byte) Math.round(sums[k * 3] / (double) count[k]);
      g[i] = (byte) Math.round(sums[k * 3 + 1] / (double) count[k]);
      b[i] = (byte) Math.round(sums[k * 3 + 2] / (double) count[k]);
    }
    byte[] nearest = new byte[BUCKETS];
    // Every used bucket, including those past the palette, is mapped once, so the pixel pass below
    // is a table lookup; at most 64 entries fit in a byte.
    for (int i = 0; i < buckets; i++) {
      int k = used[i];
      nearest[k] =
          (byte)
              closest(
                  r,
                  g,
                  b,
                  (int) (sums[k * 3] / count[k]),
                  (int) (sums[k * 3 + 1] / count[k]),
                  (int) (sums[k * 3 + 2] / count[k]));
    }
    byte[] indices = new byte[rgb.length];
    int across = (w + TILE - 1) / TILE;
    double[] tiles = new double[across * ((h + TILE - 1) / TILE)];
    double error = 0;
    for (int i = 0; i < rgb.length; i++) {
      int p = rgb[i];
      int c = nearest[bucket(p)] & 0xFF;
      indices[i] = (byte) c;
      int dr = ((p >> 16) & 0xFF) - (r[c] & 0xFF);
      int dg = ((p >> 8) & 0xFF) - (g[c] & 0xFF);
      int db = (p & 0xFF) - (b[c] & 0xFF);
      int d = dr * dr + dg * dg + db * db;
      error += d;
      // For w = 40 there are 3 tiles across, and pixel 700 (row 17, column 20) falls in tile 1 × 3
      // + 1 = 4.
      tiles[(i / w / TILE) * across + (i % w) / TILE] += d;
    }
    if (Math.sqrt(error / (rgb.length * 3.0)) > MAX_ERROR) {
      return null;
    }
    // squared error summed over the three channels of every pixel in a tile
    double tileLimit = MAX_TILE_ERROR * MAX_TILE_ERROR * TILE * TILE * 3;
    // The limit is 12 × 12 × 16 × 16 × 3 = 110592, and partial tiles at the right or bottom edge
    // are held to the same limit.
    for (double t : tiles) {
      if (t > tileLimit) {
        return null;
      }
    }
    // Uses the smallest PNG bit depth that holds every index: 3 colours need 2 bits, and 17 to 64
    // colours need 8.
    int bits = colours <= 2 ? 1 : colours <= 4 ? 2 : colours <= 16 ? 4 : 8;
    return png(w, h, bits, r, g, b, indices);
  }

  private static byte[] png(int w, int h, int bits, byte[] r, byte[] g, byte[] b, byte[] indices)
      throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.write(new byte[] {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A});
    ByteArrayOutputStream header = new ByteArrayOutputStream();
    DataOutputStream ihdr = new DataOutputStream(header);
    ihdr.writeInt(w);
    ihdr.writeInt(h);
    ihdr.writeByte(bits);
    // Colour type 3 is indexed colour, followed by compression method 0, filter method 0 and no
    // interlace.
    ihdr.writeByte(3);
    ihdr.writeByte(0);
    ihdr.writeByte(0);
    ihdr.writeByte(0);
    chunk(out, "IHDR", header.toByteArray());
    byte[] palette = new byte[r.length * 3];
    for (int i = 0; i < r.length; i++) {
      palette[i * 3] = r[i];
      palette[i * 3 + 1] = g[i];
      palette[i * 3 + 2] = b[i];
    }
    chunk(out, "PLTE", palette);
    int stride = (w * bits + 7) / 8;
    // Each row starts with filter byte 0 (none), followed by the packed indices rounded up to
    // whole bytes.
    byte[] row = new byte[stride + 1];
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION);
    try (DeflaterOutputStream z = new DeflaterOutputStream(data, deflater, 64 * 1024)) {
      for (int y = 0; y < h; y++) {
        java.util.Arrays.fill(row, (byte) 0);
        for (int x = 0; x < w; x++) {
          int bit = x * bits;
          // Indices are packed high bits first: with 4 bits, x = 3 gives bit 12, row byte 2, and a
          // shift of 8 - 4 - 4 = 0 into the low nibble.
          row[1 + (bit >> 3)] |=
              (byte) ((indices[y * w + x] & 0xFF) << (8 - bits - (bit & 7)));
        }
        z.write(row);
      }
    } finally {
      // The stream was given its own Deflater, so closing the stream does not free the Deflater's
      // native memory; end does.
      deflater.end();
    }
    chunk(out, "IDAT", data.toByteArray());
    chunk(out, "IEND", new byte[0]);
    return bytes.toByteArray();
  }

  /**
   * Writes the PNG chunk layout: body length, four-letter type, body, then a CRC-32 over the type
   * and body.
   */
  private static void chunk(DataOutputStream out, String type, byte[] body) throws IOException {
    byte[] name = type.getBytes(StandardCharsets.US_ASCII);
    out.writeInt(body.length);
    out.write(name);
    out.write(body);
    CRC32 crc = new CRC32();
    crc.update(name);
    crc.update(body);
    out.writeInt((int) crc.getValue());
  }

  private static int bucket(int p) {
    // Keeps the top five bits of each channel (red in bits 10–14, green in 5–9, blue in 0–4) and
    // drops alpha, so 0xFF8040 becomes 31·1024 + 16·32 + 8 = 32264.
    return ((p >> 9) & 0x7C00) | ((p >> 6) & 0x03E0) | ((p >> 3) & 0x001F);
  }

  private static int closest(byte[] r, byte[] g, byte[] b, int cr, int cg, int cb) {
    int best = 0;
    int bestDistance = Integer.MAX_VALUE;
    for (int i = 0; i < r.length; i++) {
      int dr = (r[i] & 0xFF) - cr;
      int dg = (g[i] & 0xFF) - cg;
      int db = (b[i] & 0xFF) - cb;
      int d = dr * dr + dg * dg + db * db;
      if (d < bestDistance) {
        bestDistance = d;
        best = i;
      }
    }
    return best;
  }
}
