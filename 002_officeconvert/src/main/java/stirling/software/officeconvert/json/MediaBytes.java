/*
 * Identifies a raster image from its leading bytes and reads its width and height from the
 * format's header without decoding it. Anything short, unrecognised, zero-sized or too large is
 * rejected. PNG and JPEG bytes are kept as they are, while GIF and BMP are decoded with ImageIO
 * and re-encoded as PNG under a tighter pixel limit. of() returns null for every rejected or
 * unreadable input.
 */
package stirling.software.officeconvert.json;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Sniffs an embedded raster's type and size; PNG and JPEG pass through, GIF and BMP are redrawn as PNG. */
public record MediaBytes(byte[] bytes, String ext, int pixelWidth, int pixelHeight) {

  public static final long MAX_PIXELS = 50_000_000L;

  private static final long MAX_REDRAWN_PIXELS = 25_000_000L;

  public static MediaBytes of(byte[] data) {
    // 26 bytes covers the fixed-offset reads below: PNG width and height at bytes 16–23, and BMP
    // width and height at 18–25.
    if (data == null || data.length < 26) return null;
    String kind;
    int[] size;
    if ((data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
      kind = "png";
      size = new int[] {be32(data, 16), be32(data, 20)};
    } else if ((data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) {
      kind = "jpeg";
      size = jpegSize(data);
    } else if (data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
      kind = "gif";
      size = gifFrame(data);
    } else if (data[0] == 'B' && data[1] == 'M') {
      kind = "bmp";
      // Height is taken as absolute because BMP stores top-down images with a negative height.
      size = wrapsJpegOrPng(data) ? null : new int[] {le32(data, 18), Math.abs(le32(data, 22))};
    } else {
      return null;
    }
    if (size == null || size[0] <= 0 || size[1] <= 0) return null;
    if ((long) size[0] * size[1] > MAX_PIXELS) return null;
    if (kind.equals("png") || kind.equals("jpeg"))
      return new MediaBytes(data, kind, size[0], size[1]);
    // Example: a 6000 × 5000 GIF (30 million pixels) passes the 50 million limit but is rejected
    // here, since it would have to be decoded in full.
    if ((long) size[0] * size[1] > MAX_REDRAWN_PIXELS) return null;
    return redrawn(data);
  }

  private static MediaBytes redrawn(byte[] data) {
    try {
      BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
      if (img == null) return null;
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      if (!ImageIO.write(img, "png", png)) return null;
      return new MediaBytes(png.toByteArray(), "png", img.getWidth(), img.getHeight());
    } catch (IOException | RuntimeException unreadable) {
      return null;
    }
  }

  private static int[] gifFrame(byte[] d) {
    int i = 13;
    // Skips the 13-byte header and, when the packed byte's top bit is set, a colour table of 3 ×
    // 2^(n+1) bytes. Low bits of 7 give 768 bytes, so scanning starts at 781.
    if ((d[10] & 0x80) != 0) i += 3 << ((d[10] & 7) + 1);
    while (i < d.length) {
      int block = d[i] & 0xff;
      // An image descriptor holds left, top, width and height as little-endian 16-bit values, so
      // width sits at offset 5 and height at offset 7.
      if (block == 0x2c) return i + 9 <= d.length ? new int[] {le16(d, i + 5), le16(d, i + 7)} : null;
      if (block != 0x21 || i + 2 >= d.length) return null;
      // Skips an extension's introducer and label, then its length-prefixed sub-blocks up to the
      // zero terminator.
      i += 2;
      while (i < d.length && (d[i] & 0xff) != 0) i += (d[i] & 0xff) + 1;
      i++;
    }
    return null;
  }

  private static boolean wrapsJpegOrPng(byte[] d) {
    // Headers shorter than 40 bytes have no compression field, so they cannot wrap another format.
    // A larger header cut off before that field is treated as wrapping and rejected.
    if (le32(d, 14) < 40) return false;
    if (d.length < 34) return true;
    int compression = le32(d, 30);
    return compression == 4 || compression == 5;
  }

  private static int[] jpegSize(byte[] d) {
    int i = 2;
    while (i + 9 < d.length) {
      if ((d[i] & 0xff) != 0xff) return null;
      int marker = d[i + 1] & 0xff;
      if (marker == 0xff) {
        i++;
        continue;
      }
      int len = ((d[i + 2] & 0xff) << 8) | (d[i + 3] & 0xff);
      // Start-of-frame markers, leaving out the markers in the same range that are not frames.
      // After a one-byte precision, the frame header stores height before width.
      boolean frame =
          marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc;
      if (frame)
        return new int[] {((d[i + 7] & 0xff) << 8) | (d[i + 8] & 0xff), ((d[i + 5] & 0xff) << 8) | (d[i + 6] & 0xff)};
      // A segment length counts its own two bytes, so a value below 2 is invalid and ends the
      // scan.
      if (len < 2) return null;
      i += 2 + len;
    }
    return null;
  }

  private static int be32(byte[] d, int o) {
    return ((d[o] & 0xff) << 24) | ((d[o + 1] & 0xff) << 16) | ((d[o + 2] & 0xff) << 8) | (d[o + 3] & 0xff);
  }

  private static int le16(byte[] d, int o) {
    return (d[o] & 0xff) | ((d[o + 1] & 0xff) << 8);
  }

  private static int le32(byte[] d, int o) {
    return le16(d, o) | (le16(d, o + 2) << 16);
  }
}
