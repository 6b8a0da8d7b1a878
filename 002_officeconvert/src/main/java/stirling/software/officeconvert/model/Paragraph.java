package stirling.software.officeconvert.model;

import java.util.ArrayList;
import java.util.List;

/** A paragraph: its inline content and its paragraph properties, in points. */
public final class Paragraph implements Block {

  public enum Align { LEFT, CENTER, RIGHT, JUSTIFY }

  /** How {@link #lineHeight} is read: a multiple of single spacing (in 240ths), exact, or a minimum. */
  public enum LineRule { AUTO, EXACT, AT_LEAST }

  /** The list a paragraph belongs to: a {@link Numbering} instance id and the level, 0-8. */
  public record ListRef(int numId, int level) {}

  /** A tab stop at {@code pos} points from the left margin, with its leader character (0 for none). */
  public record TabStop(float pos, Kind kind, char leader) {
    public enum Kind { LEFT, CENTER, RIGHT, DECIMAL }
  }

  public String style = "Normal";
  public Align align = Align.LEFT;
  public float indentLeft;
  public float indentRight;
  public float indentFirst;
  public float spaceBefore;
  public float spaceAfter;
  public float lineHeight;
  public LineRule lineRule = LineRule.AUTO;
  public ListRef list;
  public boolean pageBreakBefore;
  public boolean keepNext;
  public boolean keepLines;
  public boolean bidi;
  public boolean noHangingPunctuation;
  /** Background colour, -1 for none. */
  public int shading = -1;
  /** Width of the bottom border in points, 0 for none. */
  public float borderBottom;
  public int borderBottomRgb;
  public boolean borderBottomDouble;
  /** Gap between the text and the bottom border, in points. */
  public float borderBottomSpace;
  public boolean hyphenate;
  /** Extra space between East Asian and Latin letters, and between East Asian letters and digits. */
  public boolean autoSpaceLetters;
  public boolean autoSpaceDigits;
  /** Lines kept together at the top and the bottom of a page. */
  public int widows = 2;
  public int orphans = 2;
  /** Leading split evenly above and below each line. */
  public boolean halfLeading;
  /** Where the paragraph stood on its source page (NaN where unknown), and its widest line. */
  public float sourceTop = Float.NaN;
  public float sourceBottom = Float.NaN;
  public float textWidth;
  public String bookmark;
  /** The style of the list marker, null to take the level's. */
  public RunStyle markStyle;
  public final List<TabStop> tabs = new ArrayList<>();
  /** The section this paragraph closes, null if none ends here. */
  public Section endsSection;
  public final List<String> anchors = new ArrayList<>();
  public final List<Inline> inlines = new ArrayList<>();
}
