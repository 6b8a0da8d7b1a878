package stirling.software.officeconvert.html;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;

import stirling.software.officeconvert.extract.PdfFiles;

/**
 * The TrueType fonts embedded in a PDF's pages, shipped as CSS web fonts for the faces the HTML
 * text uses. A face is shipped only when its own Unicode cmap covers every character shown in it,
 * so a subset never draws wrong glyphs; the text otherwise falls back to the fonts named by CSS.
 */
public final class PdfWebFonts {

  private static final int MAX_FONT_BYTES = 4 << 20;
  private static final long MAX_FONTS_BYTES = 16L << 20;

  private record Face(String family, boolean bold, boolean italic) {}

  private final Map<Face, byte[]> embedded = new LinkedHashMap<>();
  private final Map<Face, Set<Integer>> used = new LinkedHashMap<>();

  private PdfWebFonts() {}

  /** The embedded fonts of pages first..last (1-based, as {@link PdfFiles#pageRange}). */
  public static PdfWebFonts of(PDDocument doc, int first, int last) throws IOException {
    PdfWebFonts fonts = new PdfWebFonts();
    int[] range = PdfFiles.pageRange(doc.getNumberOfPages(), first, last);
    Set<Object> seen = new HashSet<>();
    for (int i = range[0]; i < range[1]; i++) {
      PDResources res = doc.getPage(i).getResources();
      if (res == null) {
        continue;
      }
      for (COSName name : res.getFontNames()) {
        PDFont font;
        try {
          font = res.getFont(name);
        } catch (IOException | RuntimeException e) {
          continue; // A broken font is simply not shipped.
        }
        if (font == null || !seen.add(font.getCOSObject())) {
          continue;
        }
        fonts.add(font);
      }
    }
    return fonts;
  }

  private void add(PDFont font) {
    PDFontDescriptor fd = font.getFontDescriptor();
    PDStream file = fd == null ? null : fd.getFontFile2();
    if (file == null) {
      return;
    }
    try (InputStream in = file.createInputStream()) {
      byte[] bytes = in.readNBytes(MAX_FONT_BYTES + 1);
      if (bytes.length > 0 && bytes.length <= MAX_FONT_BYTES) {
        embedded.putIfAbsent(face(font.getName(), fd), bytes);
      }
    } catch (IOException | RuntimeException e) {
      // Unreadable font data: not shipped.
    }
  }

  private static Face face(String pdfName, PDFontDescriptor fd) {
    String lower = pdfName == null ? "" : pdfName.toLowerCase(java.util.Locale.ROOT);
    boolean bold = lower.contains("bold") || lower.contains("black") || lower.contains("heavy")
        || (fd != null && (fd.isForceBold() || fd.getFontWeight() >= 600));
    boolean italic = lower.contains("italic") || lower.contains("oblique")
        || (fd != null && (fd.isItalic() || fd.getItalicAngle() != 0));
    return new Face(family(pdfName), bold, italic);
  }

  /** The family a PDF font name stands for: without subset tag, style suffix and "MT". */
  public static String family(String pdfName) {
    String name = pdfName;
    if (name == null) {
      return null;
    }
    if (name.length() > 7 && name.charAt(6) == '+') {
      name = name.substring(7);
    }
    int dash = name.indexOf('-');
    int cut = dash > 0 ? dash : name.indexOf(',');
    if (cut > 0) {
      name = name.substring(0, cut);
    }
    return name.endsWith("MT") ? name.substring(0, name.length() - 2) : name;
  }

  /** Notes that {@code text} is shown in the given face. */
  public void use(String font, boolean bold, boolean italic, String text) {
    if (font == null || text == null) {
      return;
    }
    Face f = new Face(font, bold, italic);
    if (embedded.containsKey(f)) {
      Set<Integer> cps = used.computeIfAbsent(f, k -> new HashSet<>());
      text.codePoints().filter(c -> !Character.isWhitespace(c)).forEach(cps::add);
    }
  }

  /** Appends an {@code @font-face} rule for each used face whose font covers its text. */
  public void faces(StringBuilder sb) {
    long total = 0;
    for (Map.Entry<Face, Set<Integer>> e : used.entrySet()) {
      byte[] bytes = embedded.get(e.getKey());
      if (bytes == null || total + bytes.length > MAX_FONTS_BYTES || !covers(bytes, e.getValue())) {
        continue;
      }
      total += bytes.length;
      sb.append("@font-face{font-family:'")
          .append(HtmlText.name(e.getKey().family()))
          .append("';font-weight:")
          .append(e.getKey().bold() ? "bold" : "normal")
          .append(";font-style:")
          .append(e.getKey().italic() ? "italic" : "normal")
          .append(";src:url(data:font/ttf;base64,")
          .append(Base64.getEncoder().encodeToString(bytes))
          .append(") format('truetype')}\n");
    }
  }

  /** Whether the font parses, has the tables browsers ask for, and maps every code point to a glyph. */
  private static boolean covers(byte[] bytes, Set<Integer> codePoints) {
    try (TrueTypeFont ttf = new TTFParser(true).parse(new RandomAccessReadBuffer(bytes))) {
      for (String table : new String[] {"cmap", "OS/2", "name", "post", "hhea", "hmtx", "maxp", "head"}) {
        if (!ttf.getTableMap().containsKey(table)) {
          return false;
        }
      }
      CmapLookup cmap = ttf.getUnicodeCmapLookup(false);
      if (cmap == null) {
        return false;
      }
      for (int cp : codePoints) {
        if (cmap.getGlyphId(cp) <= 0) {
          return false;
        }
      }
      return true;
    } catch (IOException | RuntimeException e) {
      return false;
    }
  }
}
