package stirling.software.jpdfium.model;

/**
 * Render flag presets passed to PDFium.
 */
public record RenderQuality(int flags) {

  /** Print render with annotations (annotations + printing flags). */
  public static final RenderQuality PRINT = new RenderQuality(2049);

  /** Standard screen render with annotations and LCD text. */
  public static final RenderQuality SCREEN = new RenderQuality(3);

  /** Quick render with annotations and text, image and path smoothing disabled. */
  public static final RenderQuality FAST = new RenderQuality(28673);

  /** Create a custom quality mode. */
  public static RenderQuality custom(int flags) {
    return new RenderQuality(flags);
  }
}
