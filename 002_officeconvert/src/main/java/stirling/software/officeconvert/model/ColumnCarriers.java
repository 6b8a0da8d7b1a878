/*
 * Holds back a paragraph that carries only a column break, so the break can ride on the next
 * paragraph instead of being written as a separate line. Each block passes through block(), which
 * either holds it as the new carrier, merges the held break into it, or writes the held carrier
 * unchanged and then the block. Merging changes the paragraph only for the duration of the write
 * and restores it in a finally. Callers must call flush() after the last block, or a trailing held
 * carrier is never written.
 */
package stirling.software.officeconvert.model;

import java.io.IOException;

public final class ColumnCarriers {

  /* Line height the spacer keeps when it carries the column break. */
  private static final float HAIRLINE = 1f;

  private final Write write;
  /**
   * The held column-break paragraph; null when no break is pending.
   */
  private Paragraph carrier;

  public ColumnCarriers(Write write) {
    this.write = write;
  }

  public void block(Block block) throws IOException {
    // A second carrier in a row writes the first one as it is before holding the new one.
    if (block instanceof Paragraph paragraph && carrier(paragraph)) {
      flush();
      carrier = paragraph;
      return;
    }
    if (carrier != null && block instanceof Paragraph paragraph && spacer(paragraph)) {
      carrier = null;
      spacerWithBreak(paragraph);
      return;
    }
    if (carrier != null && block instanceof Paragraph paragraph && takesBreak(paragraph)) {
      carrier = null;
      withBreakFirst(paragraph);
      return;
    }
    // Any other block, or a paragraph that fits neither merge, is written after the unchanged
    // carrier.
    flush();
    write.block(block);
  }

  /** Writes out the held carrier, if there is one. */
  public void flush() throws IOException {
    if (carrier != null) {
      write.block(carrier);
      carrier = null;
    }
  }

  /** The carrier's spacer: the exact line it reserved becomes the gap just past the carrier. */
  private void spacerWithBreak(Paragraph paragraph) throws IOException {
    float lineHeight = paragraph.lineHeight;
    float spaceBefore = paragraph.spaceBefore;
    float spaceAfter = paragraph.spaceAfter;
    paragraph.inlines.addFirst(new Inline.ColumnBreak());
    paragraph.spaceBefore = 0f;
    // Keeps the spacer's total height. With lineHeight 12, spaceBefore 2 and spaceAfter 3,
    // spaceAfter becomes 2 + 3 + 11 = 16 and lineHeight 1, so 1 + 16 = 17 = 12 + 2 + 3.
    paragraph.spaceAfter = spaceBefore + spaceAfter + Math.max(0f, lineHeight - HAIRLINE);
    paragraph.lineHeight = Math.min(lineHeight, HAIRLINE);
    try {
      write.block(paragraph);
    } finally {
      paragraph.inlines.removeFirst();
      paragraph.lineHeight = lineHeight;
      paragraph.spaceBefore = spaceBefore;
      paragraph.spaceAfter = spaceAfter;
    }
  }

  private void withBreakFirst(Paragraph paragraph) throws IOException {
    paragraph.inlines.addFirst(new Inline.ColumnBreak());
    try {
      write.block(paragraph);
    } finally {
      paragraph.inlines.removeFirst();
    }
  }

  /** A paragraph holding only a column break, with nothing else attached to it. */
  static boolean carrier(Paragraph paragraph) {
    // Any section end, bookmark, anchor or page break means the paragraph must be written as its
    // own block.
    return paragraph.inlines.size() == 1
        && paragraph.inlines.getFirst() instanceof Inline.ColumnBreak
        && paragraph.endsSection == null
        && paragraph.bookmark == null
        && paragraph.anchors.isEmpty()
        && !paragraph.pageBreakBefore;
  }

  /**
   * An empty exact-height paragraph with no list, shading or bottom border, whose reserved line
   * can be collapsed without visible change.
   */
  static boolean spacer(Paragraph paragraph) {
    return paragraph.inlines.isEmpty()
        && paragraph.lineRule == Paragraph.LineRule.EXACT
        && paragraph.endsSection == null
        && paragraph.bookmark == null
        && paragraph.anchors.isEmpty()
        && !paragraph.pageBreakBefore
        && paragraph.list == null
        && paragraph.shading < 0
        && paragraph.borderBottom <= 0f;
  }

  /**
   * Paragraphs that already start with a column break, or that break the page, are not given a
   * second break.
   */
  static boolean takesBreak(Paragraph paragraph) {
    return !paragraph.pageBreakBefore
        && !paragraph.inlines.isEmpty()
        && !(paragraph.inlines.getFirst() instanceof Inline.ColumnBreak);
  }

  public interface Write {
    void block(Block block) throws IOException;
  }
}
