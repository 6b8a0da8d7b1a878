package stirling.software.officeconvert.model;

import java.util.List;

/** The content of a paragraph. Positions and sizes are in points, colours 0xRRGGBB or -1 for none. */
public sealed interface Inline {

  /**
   * Text in one style; {@code link} a URL or null, {@code anchorPage} a 0-based page it links to, -1 for none;
   * {@code math} the OMML of the formula the text reads as, null outside formulas.
   */
  record Text(String text, RunStyle style, String link, int anchorPage, String math) implements Inline {
    public Text(String text, RunStyle style, String link, int anchorPage) {
      this(text, style, link, anchorPage, null);
    }
  }

  /** Text filled in per page from a named running element, {@code fallback} where there is none. */
  record RunningText(String name, String fallback, RunStyle style) implements Inline {}

  record Tab(RunStyle style) implements Inline {}

  record Break() implements Inline {}

  record ColumnBreak() implements Inline {}

  record PageBreak() implements Inline {}

  /** The page number, or with {@code total} the page count. */
  record PageNumber(RunStyle style, boolean total) implements Inline {}

  record Image(Picture picture) implements Inline {}

  /** A footnote reference in the text: the note's id and its marker. */
  record FootnoteRef(int id, String marker, boolean custom, RunStyle style) implements Inline {}

  /** The marker at the start of a footnote's own text. */
  record FootnoteMark(String marker, boolean custom, RunStyle style) implements Inline {}

  /** A floating box of paragraphs, turned by {@code rotation} degrees; {@code grow} lets it grow to its content. */
  record TextBox(
      float x,
      float y,
      float width,
      float height,
      int fillRgb,
      float insetLeft,
      float insetRight,
      float wrapGap,
      List<Paragraph> paragraphs,
      int lineRgb,
      float lineWidth,
      boolean rounded,
      boolean overlay,
      int direction,
      int groundRgb,
      boolean upright,
      float rotation,
      boolean fromParagraph,
      boolean grow)
      implements Inline {

    public TextBox(
        float x,
        float y,
        float width,
        float height,
        int fillRgb,
        float insetLeft,
        float insetRight,
        float wrapGap,
        List<Paragraph> paragraphs,
        int lineRgb,
        float lineWidth,
        boolean rounded,
        boolean overlay,
        int direction,
        int groundRgb,
        boolean upright) {
      this(x, y, width, height, fillRgb, insetLeft, insetRight, wrapGap, paragraphs, lineRgb,
          lineWidth, rounded, overlay, direction, groundRgb, upright, 0f, false, false);
    }
  }

  /** A drawn rectangle or ellipse. */
  record Shape(
      float x,
      float y,
      float width,
      float height,
      int rgb,
      int lineRgb,
      float lineWidth,
      boolean rounded,
      boolean ellipse,
      boolean fromParagraph,
      int z,
      float radius)
      implements Inline {

    public Shape(
        float x,
        float y,
        float width,
        float height,
        int rgb,
        int lineRgb,
        float lineWidth,
        boolean rounded,
        boolean ellipse,
        boolean fromParagraph,
        int z) {
      this(x, y, width, height, rgb, lineRgb, lineWidth, rounded, ellipse, fromParagraph, z, 0f);
    }

    /** A filled rectangle without an outline. */
    public Shape(float x, float y, float width, float height, int rgb) {
      this(x, y, width, height, rgb, -1, 0f, false, false, false, 0, 0f);
    }
  }

  /** A form control: the field it stands for (null for a button) and the paragraph it shows. */
  record FormControl(
      FormField field,
      Paragraph shown,
      float width,
      float height,
      float insetLeft,
      float insetTop,
      float insetRight,
      float insetBottom,
      int fillRgb,
      int lineRgb,
      float lineWidth,
      float radius,
      boolean radio,
      float lift,
      boolean face,
      boolean fixedHeight)
      implements Inline {}
}
