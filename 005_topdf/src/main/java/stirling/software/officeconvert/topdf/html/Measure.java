/*
 * Estimates text widths and laid-out heights without rendering anything. The per-character guess
 * from advance feeds width, and width feeds the unwrapped-width, longest-word and height
 * estimates. The public height walks a block list, while the private overloads wrap paragraphs
 * greedily and recurse through table cells. All methods are static and pure, with no shared state,
 * so they can be called in any order.
 */
package stirling.software.officeconvert.topdf.html;

import java.util.List;

import stirling.software.officeconvert.model.Block;
import stirling.software.officeconvert.model.Inline;
import stirling.software.officeconvert.model.Paragraph;
import stirling.software.officeconvert.model.Picture;
import stirling.software.officeconvert.model.RunStyle;
import stirling.software.officeconvert.model.Table;

/**
 * Text and block size estimates. All numbers are points.
 *
 * <p>Widths are character-class averages as fractions of the font size, lifted to the measured
 * glyph width when that is wider.
 */
final class Measure {

  private Measure() {}

  /** Estimated advance of one character (incl. style spacing). */
  static float advance(char c, RunStyle style) {
    // Each branch picks a share of the font size. Order matters: "mwMW" is tested before
    // isUpperCase, so 'M' gets 0.86, and the narrow set catches 'I' first, so it gets 0.28 rather
    // than 0.68.
    float f;
    if (c == ' ' || c == '\u00A0') {
      f = 0.278f;
    } else if ("iljtfI.,:;'|!".indexOf(c) >= 0) {
      f = 0.28f;
    } else if ("mwMW".indexOf(c) >= 0) {
      f = 0.86f;
    } else if (Character.isUpperCase(c)) {
      f = 0.68f;
    } else if (Character.isDigit(c)) {
      f = 0.556f;
    } else if (Character.isLetter(c) && c > 0x2E80) {
      f = 1.0f; // CJK / fullwidth
    } else {
      f = 0.52f; // rough average Latin lowercase
    }
    // Bold widens glyphs by 7% before letter spacing is added once per character, e.g. 'a' at 10pt
    // bold with 1pt spacing gives 0.52*10*1.07+1 = 6.564.
    return f * style.size() * (style.bold() ? 1.07f : 1.0f) + style.spacing();
  }

  /**
   * Width of {@code text} at {@code style}: the larger of the summed per-character advances and the
   * measured glyph width — under-estimating width is what makes lines overflow their boxes.
   */
  static float width(String text, RunStyle style) {
    float sum = 0;
    for (int i = 0; i < text.length(); i++) sum += advance(text.charAt(i), style);
    // Spacing is added per code point here but per char in the summed loop, so a surrogate pair
    // counts its spacing once here and twice in the sum.
    float glyphs =
        Glyphs.measured(text, style.size(), style.font(), style.bold(), style.italic())
            + text.codePointCount(0, text.length()) * style.spacing();
    return Math.max(sum, glyphs);
  }

  /** Widest line width if the page were infinitely wide: sums whole runs between breaks. */
  static float unwrapped(List<Paragraph> paragraphs) {
    float widest = 0;
    for (Paragraph p : paragraphs) {
      float line = 0;
      for (Inline in : p.inlines) {
        if (in instanceof Inline.Text t) {
          line += width(t.text(), t.style());
        } else if (in instanceof Inline.Image img && img.picture().wrap == Picture.Wrap.INLINE) {
          line += img.picture().width;
        } else if (in instanceof Inline.Break) {
          // A break ends the current line, so only the widest run between breaks counts.
          widest = Math.max(widest, line);
          line = 0;
        }
      }
      // Negative indents are clamped to zero, and they are added only to the segment after the
      // last break.
      widest =
          Math.max(
              widest,
              line
                  + Math.max(0, p.indentLeft)
                  + Math.max(0, p.indentRight)
                  + Math.max(0, p.indentFirst));
    }
    return widest;
  }

  /** Longest single word (or inline image). */
  static float longestWord(List<Paragraph> paragraphs) {
    float w = 0;
    for (Paragraph p : paragraphs) {
      for (Inline in : p.inlines) {
        if (in instanceof Inline.Text t) {
          for (String word : t.text().split("[ \u00A0\t\n]+")) {
            w = Math.max(w, width(word, t.style()));
          }
        } else if (in instanceof Inline.Image img && img.picture().wrap == Picture.Wrap.INLINE) {
          w = Math.max(w, img.picture().width);
        }
      }
    }
    return w;
  }

  /** Estimated laid-out height of a block list wrapped to {@code maxWidth}, without rendering. */
  static float height(List<? extends Block> blocks, float maxWidth) {
    float h = 0;
    for (Block b : blocks) {
      h +=
          switch (b) {
            case Paragraph p ->
                p.spaceBefore
                    + height(p, Math.max(12f, maxWidth - p.indentLeft - p.indentRight));
            case Table t -> height(t, maxWidth);
          };
    }
    return h;
  }

  private static float height(Table t, float maxWidth) {
    float h = 0;
    for (Table.Row row : t.rows) {
      // The declared row height is a minimum that the tallest cell can raise.
      float rowH = row.height;
      for (int i = 0; i < row.cells.size(); i++) {
        // Cells beyond the known column widths are measured at the full available width.
        float w = i < t.columnWidths.size() ? t.columnWidths.get(i) : maxWidth;
        rowH = Math.max(rowH, height(row.cells.get(i).blocks(), w));
      }
      h += rowH;
    }
    return h;
  }

  /** Estimated height of a paragraph greedily wrapped at {@code maxWidth}. */
  private static float height(Paragraph p, float maxWidth) {
    float h = 0;
    // The first line starts already filled by the first-line indent.
    float lineW = Math.max(0, p.indentFirst);
    float lineH = 0;
    float lineMaxFont = 0;
    boolean any = false;
    for (Inline in : p.inlines) {
      if (in instanceof Inline.Text t) {
        lineMaxFont = Math.max(lineMaxFont, t.style().size());
        // The lookbehind keeps each trailing space with its word, so "a b c" yields "a ", "b ",
        // "c".
        for (String part : t.text().split("(?<= )")) {
          float w = width(part, t.style());
          // The lineW > 0 test places a word wider than the box on an empty line instead of
          // emitting empty lines forever.
          if (lineW + w > maxWidth && lineW > 0) {
            h += line(p, lineMaxFont, lineH);
            lineW = 0;
            lineH = 0;
          }
          // The line height is the taller of the style's line height and the font's glyph line
          // height.
          lineH =
              Math.max(
                  lineH,
                  Math.max(
                      t.style().lineHeight(),
                      Glyphs.lineHeight(
                          t.style().size(),
                          t.style().font(),
                          t.style().bold(),
                          t.style().italic())));
          lineW += w;
          any = true;
        }
      } else if (in instanceof Inline.Image i && i.picture().wrap == Picture.Wrap.INLINE) {
        float w = i.picture().width;
        if (lineW + w > maxWidth && lineW > 0) {
          h += line(p, lineMaxFont, lineH);
          lineW = 0;
          lineH = 0;
        }
        lineW += w;
        lineH = Math.max(lineH, i.picture().height);
        any = true;
      } else if (in instanceof Inline.Break) {
        h += line(p, lineMaxFont, lineH);
        lineW = 0;
        lineH = 0;
        // The any flag is cleared so that a paragraph ending in a break adds no extra empty line.
        any = false;
      }
    }
    // The final open line is added, and an empty paragraph still yields one line because h is
    // zero.
    if (any || h == 0) h += line(p, lineMaxFont, lineH);
    return h;
  }

  private static float line(Paragraph p, float maxFont, float lineH) {
    // Without text the natural height falls back to 12pt, giving 12*1.15 = 13.8; EXACT ignores
    // content entirely and AT_LEAST only raises it.
    float natural = Math.max(lineH, (maxFont > 0 ? maxFont : 12f) * 1.15f);
    return switch (p.lineRule) {
      case EXACT -> p.lineHeight;
      case AT_LEAST -> Math.max(p.lineHeight, natural);
      case AUTO -> natural;
    };
  }
}
