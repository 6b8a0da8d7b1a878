package stirling.software.officeconvert.model;

import java.util.ArrayList;
import java.util.List;

/** A table: column widths in points, rows of cells. */
public final class Table implements Block {

  public enum VAlign { TOP, CENTER, BOTTOM }

  /** A cell edge: width in points, 0xRRGGBB colour, doubled line. */
  public record Border(float width, int rgb, boolean doubled) {
    public static final Border NONE = new Border(0f, 0, false);

    public Border(float width, int rgb) {
      this(width, rgb, false);
    }

    public boolean visible() {
      return width > 0f;
    }
  }

  /** A table inside a cell, standing after the cell's first {@code before} paragraphs. */
  public record Nested(int before, Table table) {}

  public static final class Row {
    public float height;
    public boolean header;
    public boolean exactHeight;
    public boolean splits;
    public final List<Cell> cells = new ArrayList<>();
  }

  public static final class Cell {
    public int gridSpan = 1;
    /** 0 no vertical merge, 1 starts a merge, 2 continues the one above. */
    public int vMerge;
    public Border top = Border.NONE;
    public Border bottom = Border.NONE;
    public Border left = Border.NONE;
    public Border right = Border.NONE;
    /** Background colour, -1 for none. */
    public int shading = -1;
    public VAlign vAlign = VAlign.TOP;
    public final List<Paragraph> paragraphs = new ArrayList<>();
    public final List<Nested> tables = new ArrayList<>();

    /** Appends a block after what the cell holds. */
    public void add(Block block) {
      if (block instanceof Table table) {
        tables.add(new Nested(paragraphs.size(), table));
      } else {
        paragraphs.add((Paragraph) block);
      }
    }

    /** The paragraphs and nested tables in reading order. */
    public List<Block> blocks() {
      List<Block> out = new ArrayList<>(paragraphs.size() + tables.size());
      int t = 0;
      for (int p = 0; p <= paragraphs.size(); p++) {
        while (t < tables.size() && tables.get(t).before() <= p) {
          out.add(tables.get(t++).table());
        }
        if (p < paragraphs.size()) {
          out.add(paragraphs.get(p));
        }
      }
      while (t < tables.size()) {
        out.add(tables.get(t++).table());
      }
      return out;
    }

    public boolean empty() {
      return paragraphs.isEmpty() && tables.isEmpty();
    }

    /** Every paragraph of the cell, those of nested tables included, in reading order. */
    public List<Paragraph> flatParagraphs() {
      List<Paragraph> out = new ArrayList<>();
      for (Block b : blocks()) {
        if (b instanceof Paragraph p) {
          out.add(p);
        } else {
          out.addAll(((Table) b).flatParagraphs());
        }
      }
      return out;
    }
  }

  public final List<Float> columnWidths = new ArrayList<>();
  public final List<Row> rows = new ArrayList<>();
  public float indent;
  public float indentEnd;
  public float cellMarginLeft = 2f;
  public float cellMarginRight = 2f;
  public boolean pageBreakBefore;
  public boolean rightToLeft;
  /** Position of a floating table; {@code floatY} NaN for a table in the flow. */
  public float floatX = Float.NaN;
  public float floatY = Float.NaN;
  public float floatRoom;

  public boolean floating() {
    return !Float.isNaN(floatY);
  }

  /** How many rows the cell starting a vertical merge at grid column {@code col} of row {@code r} spans. */
  public int rowSpan(int r, int col) {
    int span = 1;
    for (int i = r + 1; i < rows.size(); i++) {
      Cell c = cellAt(rows.get(i), col);
      if (c == null || c.vMerge != 2) {
        break;
      }
      span++;
    }
    return span;
  }

  private static Cell cellAt(Row row, int col) {
    int at = 0;
    for (Cell c : row.cells) {
      if (at == col) {
        return c;
      }
      at += c.gridSpan;
      if (at > col) {
        return null;
      }
    }
    return null;
  }

  /** The paragraphs of every cell, row by row. */
  public List<Paragraph> flatParagraphs() {
    List<Paragraph> out = new ArrayList<>();
    for (Row row : rows) {
      for (Cell cell : row.cells) {
        out.addAll(cell.flatParagraphs());
      }
    }
    return out;
  }
}
