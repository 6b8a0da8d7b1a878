/*
 * Formats a 0xRRGGBB colour as six hex digits, lower or upper case.
 */
package stirling.software.officeconvert.sink;

import java.util.HexFormat;

/** A 0xRRGGBB colour as six hex digits. */
public final class ColourHex {

  private ColourHex() {}

  public static String lower(int rgb) {
    // The mask keeps only 24 bits, so -1 gives ffffff.
    return HexFormat.of().toHexDigits(rgb & 0xFFFFFF, 6);
  }

  public static String upper(int rgb) {
    return HexFormat.of().withUpperCase().toHexDigits(rgb & 0xFFFFFF, 6);
  }
}
