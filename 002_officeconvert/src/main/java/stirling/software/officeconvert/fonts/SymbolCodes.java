package stirling.software.officeconvert.fonts;

import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;
import org.apache.pdfbox.pdmodel.font.encoding.SymbolEncoding;

/**
 * Text in the Symbol font as plain Unicode. Office documents keep Symbol characters in the
 * private-use range U+F020..U+F0FF (the font's code plus 0xF000), which only that font can show.
 */
public final class SymbolCodes {

  private SymbolCodes() {}

  /** The text with Symbol-font private-use codes turned into their Unicode characters; other text unchanged. */
  public static String plain(String text, String font) {
    if (text == null || font == null || !font.toLowerCase(java.util.Locale.ROOT).contains("symbol")) {
      return text;
    }
    StringBuilder sb = null;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      String mapped = null;
      if (c >= 0xF020 && c <= 0xF0FF) {
        String name = SymbolEncoding.INSTANCE.getName(c - 0xF000);
        mapped = name == null || ".notdef".equals(name) ? null : GlyphList.getAdobeGlyphList().toUnicode(name);
      }
      if (mapped != null && sb == null) {
        sb = new StringBuilder(text.length()).append(text, 0, i);
      }
      if (sb != null) {
        sb.append(mapped != null ? mapped : String.valueOf(c));
      }
    }
    return sb == null ? text : sb.toString();
  }
}
