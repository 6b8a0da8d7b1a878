package stirling.software.officeconvert.model;

import java.util.ArrayList;
import java.util.List;

/** Page settings of a section, in points. */
public final class Section {
  public float pageWidth;
  public float pageHeight;
  public float marginTop;
  public float marginBottom;
  public float marginLeft;
  public float marginRight;
  public float headerDistance;
  public float footerDistance;
  /** Starts on the same page as the section before it. */
  public boolean continuous;
  public boolean titlePage;
  public int pageNumberStart = 1;
  /** Text columns: each {width, gap after}. Empty for one column across the page. */
  public final List<float[]> columns = new ArrayList<>();
  /** A rule drawn between the columns. */
  public boolean columnRule;
  /** How far text may run into the bottom margin, in points. */
  public float tailStretch;

  /** A copy with its own column list. */
  public Section copy() {
    Section s = new Section();
    s.pageWidth = pageWidth;
    s.pageHeight = pageHeight;
    s.marginTop = marginTop;
    s.marginBottom = marginBottom;
    s.marginLeft = marginLeft;
    s.marginRight = marginRight;
    s.headerDistance = headerDistance;
    s.footerDistance = footerDistance;
    s.continuous = continuous;
    s.titlePage = titlePage;
    s.pageNumberStart = pageNumberStart;
    for (float[] c : columns) {
      s.columns.add(c.clone());
    }
    s.columnRule = columnRule;
    s.tailStretch = tailStretch;
    return s;
  }
}
