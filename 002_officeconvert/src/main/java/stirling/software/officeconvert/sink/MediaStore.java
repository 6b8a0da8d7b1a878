/*
 * Stores picture bytes in memory under generated names, numbered image1, image2 and so on in the
 * order they are added, with an optional caller key so that a repeated key returns the first
 * reference. shaped decodes a picture's bytes, applies its crop, then a horizontal flip, then a
 * quarter-turn rotation, and re-encodes the result. It stores the result through add under a
 * string key, so later calls reuse it. When pictures are set to NONE nothing is stored and add
 * returns null. close empties all four maps and lists, so numbering starts again at image1.
 */
package stirling.software.officeconvert.sink;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import stirling.software.officeconvert.Pictures;
import stirling.software.officeconvert.model.Picture;

/**
 * The pictures of a document being written, each stored once and named image1, image2, ...; a
 * picture with a crop, rotation or flip gets a shaped copy.
 */
public final class MediaStore implements Closeable {

  private final Pictures pictures;
  /**
   * Holds caller keys and also the string keys that shaped passes to add, so get can find shaped
   * copies too.
   */
  private final Map<Object, Picture.MediaRef> byKey = new HashMap<>();
  private final Map<String, byte[]> bytes = new HashMap<>();
  private final List<Picture.MediaRef> all = new ArrayList<>();
  private final Map<String, Picture.MediaRef> shapes = new HashMap<>();

  public MediaStore(Pictures pictures) {
    this.pictures = pictures;
  }

  /** Stores a picture (ext png, jpeg, jpg, gif, bmp...) under {@code key}; null when pictures are left out. */
  public Picture.MediaRef add(byte[] data, String ext, int pixelWidth, int pixelHeight, Object key) {
    if (pictures == Pictures.NONE || data == null) {
      return null;
    }
    Picture.MediaRef known = key == null ? null : byKey.get(key);
    if (known != null) {
      return known;
    }
    // The name comes from the list size, so names stay unique as long as all only grows; the third
    // picture added becomes image3.
    Picture.MediaRef ref =
        new Picture.MediaRef("image" + (all.size() + 1), contentType(ext), pixelWidth, pixelHeight);
    bytes.put(ref.name(), data);
    all.add(ref);
    if (key != null) {
      byKey.put(key, ref);
    }
    return ref;
  }

  public Picture.MediaRef get(Object key) {
    return key == null ? null : byKey.get(key);
  }

  public List<Picture.MediaRef> all() {
    return List.copyOf(all);
  }

  public byte[] bytes(Picture.MediaRef ref) {
    return bytes.get(ref.name());
  }

  /**
   * The media as the picture shows it: with its crop, quarter-turn rotation and flip applied to the
   * pixels. The picture's own media when it has none of these or cannot be decoded.
   */
  public Picture.MediaRef shaped(Picture pic) throws IOException {
    Picture.MediaRef ref = pic.media;
    if (ref == null || bytes(ref) == null) {
      return null;
    }
    // Folds any rotation into 0..359, for example -90 becomes 270.
    int turn = ((pic.rotation % 360) + 360) % 360;
    boolean crop = pic.cropLeft > 0 || pic.cropTop > 0 || pic.cropRight > 0 || pic.cropBottom > 0;
    // A rotation that is not a multiple of 90, such as 45, is never applied to the pixels; with no
    // crop or flip the picture's own media comes back.
    if (!crop && !pic.flipH && (turn == 0 || turn % 90 != 0)) {
      return ref;
    }
    String key =
        ref.name() + ':' + pic.cropLeft + ':' + pic.cropTop + ':' + pic.cropRight + ':'
            + pic.cropBottom + ':' + turn + ':' + pic.flipH;
    Picture.MediaRef done = shapes.get(key);
    if (done != null) {
      return done;
    }
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes(ref)));
    if (image == null) {
      return ref;
    }
    int w = image.getWidth();
    int h = image.getHeight();
    // Each crop fraction is capped at 0.99, and x1 and y1 are kept at least one past x0 and y0.
    // For w=100 with left and right 0.25, the kept columns are 25..74; with both at 0.6, x0=60 and
    // x1=max(61,40)=61, so one column is kept.
    int x0 = Math.round(w * Math.min(pic.cropLeft, 0.99f));
    int y0 = Math.round(h * Math.min(pic.cropTop, 0.99f));
    int x1 = Math.max(x0 + 1, w - Math.round(w * Math.min(pic.cropRight, 0.99f)));
    int y1 = Math.max(y0 + 1, h - Math.round(h * Math.min(pic.cropBottom, 0.99f)));
    BufferedImage out = image.getSubimage(x0, y0, Math.min(w, x1) - x0, Math.min(h, y1) - y0);
    if (pic.flipH) {
      // Maps x to width minus x, mirroring the image left to right.
      AffineTransform flip = new AffineTransform(-1, 0, 0, 1, out.getWidth(), 0);
      out = new AffineTransformOp(flip, AffineTransformOp.TYPE_NEAREST_NEIGHBOR).filter(out, null);
    }
    if (turn % 90 == 0 && turn != 0) {
      out = quarterTurns(out, turn / 90);
    }
    boolean jpeg = ref.contentType().equals("image/jpeg");
    ByteArrayOutputStream encoded = new ByteArrayOutputStream();
    if (jpeg) {
      // JPEG output cannot carry alpha, and quarterTurns yields ARGB, so the pixels are drawn onto
      // an opaque RGB image first.
      BufferedImage rgb = new BufferedImage(out.getWidth(), out.getHeight(), BufferedImage.TYPE_INT_RGB);
      rgb.createGraphics().drawImage(out, 0, 0, null);
      out = rgb;
    }
    // ImageIO.write returns false when no writer fits, and then the unshaped media is used.
    if (!ImageIO.write(out, jpeg ? "jpeg" : "png", encoded)) {
      return ref;
    }
    done = add(encoded.toByteArray(), jpeg ? "jpeg" : "png", out.getWidth(), out.getHeight(), key);
    shapes.put(key, done);
    return done;
  }

  /**
   * Turns the image clockwise by 90 degrees per turn, and the default case covers three turns. For
   * w=3 and h=2 with one turn, pixel (0,0) goes to (1,0), the top right of the 2x3 result.
   */
  private static BufferedImage quarterTurns(BufferedImage in, int turns) {
    int w = in.getWidth();
    int h = in.getHeight();
    boolean swap = turns % 2 != 0;
    BufferedImage out =
        new BufferedImage(swap ? h : w, swap ? w : h, BufferedImage.TYPE_INT_ARGB);
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        int argb = in.getRGB(x, y);
        switch (turns) {
          case 1 -> out.setRGB(h - 1 - y, x, argb);
          case 2 -> out.setRGB(w - 1 - x, h - 1 - y, argb);
          default -> out.setRGB(y, w - 1 - x, argb);
        }
      }
    }
    return out;
  }

  static String contentType(String ext) {
    // A value that already starts with image/ is passed through lowercased; null or an unknown
    // extension gives image/png.
    String e = ext == null ? "" : ext.toLowerCase(Locale.ROOT);
    if (e.startsWith("image/")) {
      return e;
    }
    return switch (e) {
      case "jpg", "jpeg" -> "image/jpeg";
      case "gif" -> "image/gif";
      case "bmp" -> "image/bmp";
      case "tif", "tiff" -> "image/tiff";
      case "svg" -> "image/svg+xml";
      case "emf" -> "image/emf";
      case "wmf" -> "image/wmf";
      default -> "image/png";
    };
  }

  @Override
  public void close() {
    bytes.clear();
    byKey.clear();
    shapes.clear();
    all.clear();
  }
}
