package stirling.software.officeconvert.topdf.dml;

/** Conversions from DrawingML EMU units. */
public final class Emu {
  /** EMU per PDF point (1/72 inch). */
  public static final double PER_POINT = 12700.0;

  /** EMU per twentieth-of-a-point (twip). */
  public static final long PER_TWIP = 635L;

  private Emu() {}
}
