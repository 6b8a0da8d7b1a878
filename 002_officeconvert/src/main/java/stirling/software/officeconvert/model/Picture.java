package stirling.software.officeconvert.model;

/** A picture placed in the text: its media, its size in points and how text wraps around it. */
public final class Picture {

  /** Media stored once in the output, under {@code name}, with its MIME type and pixel size. */
  public record MediaRef(String name, String contentType, int pixelWidth, int pixelHeight) {}

  public enum Wrap { INLINE, SQUARE, TOP_BOTTOM, NONE }

  public final MediaRef media;
  public float width;
  public float height;
  public Wrap wrap = Wrap.INLINE;
  /** Offset of a floating picture from its anchor, in points. */
  public float x;
  public float y;
  public boolean behind;
  public boolean backdrop;
  public int z;
  public int paintOrder = -1;
  public boolean fromParagraph;
  public float wrapGap;
  /** Fractions of the picture cut off each side. */
  public float cropLeft;
  public float cropTop;
  public float cropRight;
  public float cropBottom;
  /** Clockwise rotation in degrees. */
  public int rotation;
  public boolean flipH;
  public float baselineShift;
  public String description = "";

  public Picture(MediaRef media, float width, float height) {
    this.media = media;
    this.width = width;
    this.height = height;
  }
}
