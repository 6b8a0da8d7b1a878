package stirling.software.officeconvert.model;

/**
 * The look of a run of text. Colours are 0xRRGGBB, -1 for none; {@code vertAlign} is 1 for
 * superscript, -1 for subscript; {@code spacing} is extra letter spacing in points and
 * {@code scale} the horizontal scale in percent; {@code lineHeight} a line height the run asks
 * for, 0 for none.
 */
public record RunStyle(
    String font,
    float size,
    boolean bold,
    boolean italic,
    boolean underline,
    boolean strike,
    int rgb,
    int highlight,
    int vertAlign,
    boolean symbol,
    float spacing,
    int scale,
    boolean smallCaps,
    int border,
    float lineHeight) {

  public RunStyle(
      String font,
      float size,
      boolean bold,
      boolean italic,
      boolean underline,
      boolean strike,
      int rgb,
      int highlight,
      int vertAlign,
      boolean symbol,
      float spacing,
      int scale,
      boolean smallCaps,
      int border) {
    this(font, size, bold, italic, underline, strike, rgb, highlight, vertAlign, symbol, spacing,
        scale, smallCaps, border, 0f);
  }

  public RunStyle(
      String font,
      float size,
      boolean bold,
      boolean italic,
      boolean underline,
      boolean strike,
      int rgb,
      int highlight,
      int vertAlign,
      boolean symbol,
      float spacing,
      int scale,
      boolean smallCaps) {
    this(font, size, bold, italic, underline, strike, rgb, highlight, vertAlign, symbol, spacing,
        scale, smallCaps, -1, 0f);
  }

  public RunStyle(
      String font,
      float size,
      boolean bold,
      boolean italic,
      boolean underline,
      boolean strike,
      int rgb,
      int highlight,
      int vertAlign,
      boolean symbol) {
    this(font, size, bold, italic, underline, strike, rgb, highlight, vertAlign, symbol, 0f, 100,
        false, -1);
  }

  public RunStyle withFont(String font) {
    return new RunStyle(font, size, bold, italic, underline, strike, rgb, highlight, vertAlign,
        symbol, spacing, scale, smallCaps, border, lineHeight);
  }

  public RunStyle withSize(float size) {
    return new RunStyle(font, size, bold, italic, underline, strike, rgb, highlight, vertAlign,
        symbol, spacing, scale, smallCaps, border, lineHeight);
  }

  public RunStyle withLineHeight(float lineHeight) {
    return new RunStyle(font, size, bold, italic, underline, strike, rgb, highlight, vertAlign,
        symbol, spacing, scale, smallCaps, border, lineHeight);
  }
}
