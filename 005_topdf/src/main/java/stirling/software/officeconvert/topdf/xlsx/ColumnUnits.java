/*
 * Converts a font family and point size into the pixel advance of one digit, the unit Excel column
 * widths count, by delegating to FontMeasure with both boolean flags false.
 */
package stirling.software.officeconvert.topdf.xlsx;

import stirling.software.officeconvert.topdf.font.FontLibrary;

/**
 * Excel column widths are not in points: they count the maximum digit width of one font. This
 * exposes that digit's screen advance through the engine's font measurement.
 */
public final class ColumnUnits {

  private ColumnUnits() {}

  /**
   * @return the digit advance in screen pixels at the given size (10 pt when not positive)
   */
  public static int screenDigit(FontLibrary fontLibrary, String googleFamily, double pt) {
    return FontMeasure.of(fontLibrary, googleFamily, false, false)
        .screenDigit(pt > 0 ? pt : 10.0);
  }
}
