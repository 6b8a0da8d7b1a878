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
}
