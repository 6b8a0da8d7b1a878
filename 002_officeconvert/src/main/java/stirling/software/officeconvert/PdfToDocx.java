package stirling.software.officeconvert;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.ImageType;

import stirling.software.officeconvert.build.DocSink;
import stirling.software.officeconvert.extract.FontGuard;
import stirling.software.officeconvert.extract.Glyph;
import stirling.software.officeconvert.extract.GlyphCollector;
import stirling.software.officeconvert.extract.GuardedRenderer;
import stirling.software.officeconvert.extract.ImageBudget;
import stirling.software.officeconvert.extract.Jpeg;
import stirling.software.officeconvert.extract.PageData;
import stirling.software.officeconvert.extract.PageGraphics;
import stirling.software.officeconvert.extract.PdfColours;
import stirling.software.officeconvert.extract.PdfFiles;
import stirling.software.officeconvert.extract.StrictFilters;
import stirling.software.officeconvert.extract.TouchingDots;
import stirling.software.officeconvert.html.PdfWebFonts;
import stirling.software.officeconvert.layout.Box;
import stirling.software.officeconvert.layout.CodeMarks;
import stirling.software.officeconvert.layout.DropCaps;
import stirling.software.officeconvert.layout.FormulaLines;
import stirling.software.officeconvert.layout.LinkMarker;
import stirling.software.officeconvert.model.Block;
import stirling.software.officeconvert.model.ColumnCarriers;
import stirling.software.officeconvert.model.Inline;
import stirling.software.officeconvert.model.Numbering;
import stirling.software.officeconvert.model.Paragraph;
import stirling.software.officeconvert.model.Picture;
import stirling.software.officeconvert.model.RunStyle;
import stirling.software.officeconvert.model.Section;
import stirling.software.officeconvert.model.StyleSheet;
import stirling.software.officeconvert.model.Table;
import stirling.software.officeconvert.sink.KeepOpen;

/**
 * Reads the text of a PDF into the document model (headings, list items and paragraphs) and
 * replays it onto a {@link DocSink}, the writer the caller opens on the output.
 */
public final class PdfToDocx {

  private PdfToDocx() {}

  /** The 1-based page range to read (a last past the end means the last page) and the pictures setting. */
  public record Options(int firstPage, int lastPage, Pictures pictures) {}

  /** Opens the writer on an output stream. */
  @FunctionalInterface
  public interface SinkFactory {
    DocSink open(OutputStream out) throws IOException;
  }

  /** Gives the writer factory for a parsed document. */
  @FunctionalInterface
  public interface DocumentSinks {
    SinkFactory forDocument(PDDocument doc) throws IOException;
  }

  private static final Pattern BULLET = Pattern.compile("^\\s*([\u2022\u25E6\u25AA\u25CF\u2023\u2043\u00B7\u2013\uF0B7\uF0A7*-])\\s+(\\S.*)$");
  private static final Pattern ORDERED = Pattern.compile("^\\s*(\\d{1,3}|[a-z]|[ivx]{1,5})([.)])\\s+(\\S.*)$");

  /** Converts the PDF at {@code pdf} into {@code target} with the writer {@code sinks} opens. */
  public static void convert(Path pdf, Path target, Options options, SinkFactory sinks) throws IOException {
    convertWithDocument(pdf, target, options, doc -> sinks);
  }

  /**
   * Converts the PDF at {@code pdf} into {@code target}, with a writer that may depend on the
   * parsed document. The output goes to a temporary file in the destination folder first.
   */
  public static void convertWithDocument(Path pdf, Path target, Options options, DocumentSinks sinks)
      throws IOException {
    Path part = Files.createTempFile(PdfFiles.outputFolder(target), ".office-convert-", ".part");
    try {
      try (PDDocument doc = PdfFiles.open(pdf, null);
          OutputStream out = Files.newOutputStream(part)) {
        convert(doc, out, options, sinks.forDocument(doc));
      }
      PdfFiles.moveIntoPlace(part, target);
    } finally {
      Files.deleteIfExists(part);
    }
  }

  /** Converts a parsed PDF into {@code out}, which is left open. */
  public static void convert(PDDocument doc, OutputStream out, Options options, SinkFactory sinks)
      throws IOException {
    PdfFiles.checkOpen(doc);
    FontGuard.check(doc);
    int[] range = PdfFiles.pageRange(doc.getNumberOfPages(), options.firstPage(), options.lastPage());
    List<Drawn> drawn = drawn(doc, range);
    List<Line> lines = lines(doc, range, drawn);
    KeepOpen kept = new KeepOpen(out);
    DocSink sink = sinks.open(kept);
    try {
      replay(doc, range, lines, placed(drawn, lines, sink, options.pictures()), sink);
    } finally {
      if (sink instanceof Closeable c) {
        c.close();
      }
      out.flush();
    }
  }

  /** One line of text as the page shows it, cut into runs of one look. */
  /** {@code band} numbers a stretch of the document read in columns and {@code column} the line's column there; -1 outside. */
  private record Line(int page, float left, float right, float top, float bottom, float size, List<Run> runs,
      int band, int column) {
    Line in(int band, int column) {
      return new Line(page, left, right, top, bottom, size, runs, band, column);
    }

    String text() {
      StringBuilder sb = new StringBuilder();
      for (Run r : runs) {
        sb.append(r.text);
      }
      return sb.toString();
    }
  }

  private static final class Run {
    final StringBuilder text = new StringBuilder();
    final RunStyle style;
    /** A URI, or {@code #page} and the 0-based page a link goes to; null outside links. */
    final String link;
    /** The OMML of the formula the run reads as, null outside formulas. */
    final String math;

    Run(RunStyle style, String link, String math) {
      this.style = style;
      this.link = link;
      this.math = math;
    }
  }

  /**
   * The lines of the pages, each page read column by column, from the glyphs the steps left and marked;
   * formulas are read with the page's rules and fills, and the bars they take leave its rules.
   */
  private static List<Line> lines(PDDocument doc, int[] range, List<Drawn> drawn) throws IOException {
    List<Line> lines = new ArrayList<>();
    List<List<Glyph>> pages = GlyphCollector.pages(doc, range[0], range[1]);
    for (int i = range[0]; i < range[1]; i++) {
      int at = i;
      Drawn graphics = drawn.stream().filter(d -> d.page == at && d.rules != null).findFirst().orElseThrow();
      FormulaLines.Rebuilt formulas = FormulaLines.rebuild(pages.get(i - range[0]), graphics.rules, graphics.fills,
          graphics.marks);
      graphics.rules.removeIf(formulas.consumed()::contains);
      List<Glyph> glyphs = new ArrayList<>(DropCaps.fold(formulas.glyphs()));
      LinkMarker.mark(glyphs, PageData.links(doc, i));
      glyphs.sort(Comparator.comparingDouble((Glyph g) -> g.baseline).thenComparingDouble(g -> g.x));
      List<Line> page = new ArrayList<>();
      List<Glyph> row = new ArrayList<>();
      for (Glyph g : glyphs) {
        if (!row.isEmpty() && g.baseline - row.getFirst().baseline > Math.max(row.getFirst().size, 1f) * 0.5f) {
          segments(i, row, page);
          row.clear();
        }
        row.add(g);
      }
      segments(i, row, page);
      lines.addAll(columns(page));
    }
    return lines;
  }

  /** The lines of one row of glyphs, cut where a gap wider than two font sizes stands between columns. */
  private static void segments(int page, List<Glyph> row, List<Line> out) {
    row.sort(Comparator.comparingDouble(g -> g.x));
    int from = 0;
    for (int k = 1; k <= row.size(); k++) {
      if (k == row.size() || row.get(k).x - row.get(k - 1).right() > Math.max(row.get(k).size, 1f) * 2f) {
        Line line = line(page, row.subList(from, k));
        if (line != null) {
          out.add(line);
        }
        from = k;
      }
    }
  }

  /**
   * The page's lines in reading order: where a gutter that no narrow line crosses parts the page,
   * the lines between two lines that span it are read column by column.
   */
  private static List<Line> columns(List<Line> page) {
    float leftmost = Float.MAX_VALUE;
    float rightmost = -Float.MAX_VALUE;
    for (Line l : page) {
      leftmost = Math.min(leftmost, l.left);
      rightmost = Math.max(rightmost, l.right);
    }
    float span = rightmost - leftmost;
    List<Line> narrow = new ArrayList<>(page.stream().filter(l -> l.right - l.left < span * 0.6f).toList());
    narrow.sort(Comparator.comparingDouble(l -> l.left));
    List<Float> gutters = new ArrayList<>();
    float reach = -Float.MAX_VALUE;
    for (Line l : narrow) {
      if (reach > -Float.MAX_VALUE && l.left - reach >= l.size) {
        gutters.add((reach + l.left) / 2);
      }
      reach = Math.max(reach, l.right);
    }
    if (gutters.isEmpty()) {
      return page;
    }
    List<Line> out = new ArrayList<>();
    List<Line> band = new ArrayList<>();
    for (Line l : page) {
      boolean spans = gutters.stream().anyMatch(x -> l.left < x && l.right > x);
      if (spans) {
        band(band, gutters, page.getFirst().page * 1000 + out.size(), out);
        out.add(l);
      } else {
        band.add(l);
      }
    }
    band(band, gutters, page.getFirst().page * 1000 + out.size(), out);
    return out;
  }

  /** Adds the band's lines column by column, numbered as band {@code id} when they stand in more than one column. */
  private static void band(List<Line> band, List<Float> gutters, int id, List<Line> out) {
    band.sort(Comparator.comparingInt((Line b) -> column(gutters, b)).thenComparingDouble(b -> b.top));
    boolean columned = !band.isEmpty() && column(gutters, band.getFirst()) != column(gutters, band.getLast());
    for (Line b : band) {
      out.add(columned ? b.in(id, column(gutters, b)) : b);
    }
    band.clear();
  }

  /** The section of the band's lines: {@code base} with a column for each column the lines stand in. */
  private static Section columned(Section base, List<Line> lines, int band) {
    Section s = base.copy();
    TreeMap<Integer, float[]> columns = new TreeMap<>();
    for (Line l : lines) {
      if (l.band == band) {
        columns.merge(l.column, new float[] {l.left, l.right},
            (a, b) -> new float[] {Math.min(a[0], b[0]), Math.max(a[1], b[1])});
      }
    }
    float[] before = null;
    for (float[] c : columns.values()) {
      if (before != null) {
        s.columns.getLast()[1] = c[0] - before[1];
      }
      s.columns.add(new float[] {c[1] - c[0], 0f});
      before = c;
    }
    return s;
  }

  /** The number of gutters left of the line. */
  private static int column(List<Float> gutters, Line l) {
    return (int) gutters.stream().filter(x -> x <= l.left).count();
  }

  private static Line line(int page, List<Glyph> glyphs) {
    float left = Float.MAX_VALUE;
    float right = -Float.MAX_VALUE;
    float top = Float.MAX_VALUE;
    float bottom = -Float.MAX_VALUE;
    float size = 0f;
    List<Run> runs = new ArrayList<>();
    Run run = null;
    Glyph prev = null;
    for (Glyph g : glyphs) {
      left = Math.min(left, g.x);
      right = Math.max(right, g.right());
      top = Math.min(top, g.top());
      bottom = Math.max(bottom, g.baseline);
      size = Math.max(size, g.size);
      RunStyle style = style(g);
      // A formula is one run, whatever the looks of its glyphs.
      if (run == null || run.math != g.math || g.math == null && (!run.style.equals(style) || !Objects.equals(run.link, g.link))) {
        run = new Run(style, g.link, g.math);
        runs.add(run);
      }
      // A gap wider than half the space width between glyphs is a word space.
      if (prev != null && !g.isSpace() && run.text.length() > 0
          && run.text.charAt(run.text.length() - 1) != ' '
          && g.x - prev.right() > Math.max(prev.spaceWidth, 1f) * 0.5f) {
        run.text.append(' ');
      }
      run.text.append(g.text);
      prev = g;
    }
    if (runs.isEmpty()) {
      return null;
    }
    return new Line(page, left, right, top, bottom, size, runs, -1, -1);
  }

  private static RunStyle style(Glyph g) {
    String name = g.font.postScriptName();
    if (name != null && name.length() > 7 && name.charAt(6) == '+') {
      name = name.substring(7);
    }
    String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
    String family = PdfWebFonts.family(name);
    boolean symbol = lower.matches(".*(symbol|dings|webdings).*");
    return new RunStyle(family, g.size, g.bold, g.italic, false, false, g.rgb, -1, 0, symbol);
  }

  private static void replay(PDDocument doc, int[] range, List<Line> lines, List<Placed> placed, DocSink sink) throws IOException {
    float body = bodySize(lines);
    // Sizes clearly above the body text are heading levels, largest first.
    TreeSet<Float> bigger = new TreeSet<>((a, b) -> Float.compare(b, a));
    for (Line l : lines) {
      if (l.size >= body * 1.15f && l.text().strip().length() < 200) {
        bigger.add(l.size);
      }
    }
    List<Float> levels = new ArrayList<>(bigger);
    RunStyle normal = lines.isEmpty()
        ? new RunStyle("Times New Roman", 12f, false, false, false, false, 0, -1, 0, false)
        : firstStyleOfSize(lines, body);
    StyleSheet styles = new StyleSheet(normal);
    for (int i = 0; i < Math.min(levels.size(), 6); i++) {
      styles.use("Heading" + (i + 1), normal.withSize(levels.get(i)));
    }
    DocSink.HeaderFooterSet running =
        new DocSink.HeaderFooterSet(List.of(), List.of(), List.of(), List.of(), false);
    sink.begin(styles, running);

    Section section = new Section();
    PDRectangle box = doc.getPage(range[0]).getMediaBox();
    section.pageWidth = box.getWidth();
    section.pageHeight = box.getHeight();
    float left = Float.MAX_VALUE;
    for (Line l : lines) {
      left = Math.min(left, l.left);
    }
    section.marginLeft = section.marginRight = lines.isEmpty() ? 72f : Math.max(0f, left);
    section.marginTop = section.marginBottom = 72f;
    // Column breaks go onto the paragraph after them; a stretch read in columns is a section of its own.
    ColumnCarriers carriers = new ColumnCarriers(sink::block);
    boolean firstSection = true;
    Numbering numbering = new Numbering();
    Numbering.Instance list = null;
    float listLeft = 0f;
    Paragraph p = null;
    Line last = null;
    float textLeft = 0f;
    for (Line l : lines) {
      if (last != null && (l.band != last.band || l.column != last.column)) {
        if (p != null && l.band != last.band) {
          p.endsSection = last.band >= 0 ? columned(section, lines, last.band) : section.copy();
          p.endsSection.continuous = !firstSection;
          firstSection = false;
        }
        if (p != null) {
          carriers.block(p);
          p = null;
          list = null;
        }
        if (l.band == last.band) {
          Paragraph carrier = new Paragraph();
          carrier.inlines.add(new Inline.ColumnBreak());
          carriers.block(carrier);
        }
      }
      while (!placed.isEmpty() && placed.getFirst().before(l)) {
        if (p != null) {
          carriers.block(p);
        }
        carriers.block(placed.removeFirst().block());
        p = null;
        list = null;
      }
      String text = l.text();
      if (text.isBlank()) {
        continue;
      }
      int level = levels.indexOf(l.size);
      Matcher bullet = BULLET.matcher(text);
      Matcher ordered = ORDERED.matcher(text);
      boolean item = level < 0 && (bullet.matches() || ordered.matches());
      boolean heading = level >= 0 && level < 6;
      float gap = last == null ? 0f : l.top - last.bottom;
      boolean joins = p != null && !item && !heading && last.page == l.page
          && levels.indexOf(last.size) < 0
          && gap < Math.max(last.size, l.size) * 0.9f
          && Math.abs(l.left - textLeft) < Math.max(l.size, 1f) * 3f
          // A list item goes on only with lines indented under its text.
          && (p.list == null || l.left - textLeft > l.size * 0.5f);
      boolean joinsHeading = p != null && heading && last.page == l.page && last.size == l.size
          && p.style.equals("Heading" + (level + 1)) && gap < l.size * 0.6f;
      if (joins || joinsHeading) {
        appendLine(p, l, false);
      } else {
        if (p != null) {
          carriers.block(p);
        }
        p = new Paragraph();
        p.sourceTop = l.top;
        // The first paragraph of a page holds the bookmark page links go to.
        if (last == null || last.page != l.page) {
          p.bookmark = "_Pg" + (l.page + 1);
        }
        if (heading) {
          p.style = "Heading" + (level + 1);
          p.keepNext = true;
          list = null;
        } else if (item) {
          boolean isBullet = bullet.matches();
          String kind = isBullet ? "bullet" : format(ordered.group(1));
          int depth = list == null ? 0 : Math.max(0, Math.min(8, Math.round((l.left - listLeft) / 18f)));
          Numbering.Level top = list == null ? null : list.definition.levels[0];
          if (list == null || (depth == 0 && top != null && !top.format().equals(kind))) {
            list = numbering.create();
            listLeft = l.left;
            depth = 0;
          }
          Numbering.Level lv = list.definition.levels[depth];
          if (lv == null) {
            lv = isBullet
                ? new Numbering.Level("bullet", "\u2022", null, 18f * (depth + 1), 18f)
                : new Numbering.Level(kind, "%" + (depth + 1) + ordered.group(2), null, 18f * (depth + 1), 18f);
            list.definition.levels[depth] = lv;
            if (!isBullet) {
              list.starts[depth] = start(kind, ordered.group(1));
            }
          }
          p.list = new Paragraph.ListRef(list.numId, depth);
          p.indentLeft = lv.indentLeft();
          p.indentFirst = -lv.hanging();
          String rest = isBullet ? bullet.group(2) : ordered.group(3);
          l = withoutMarker(l, text.length() - rest.length());
        }
        if (!item) {
          list = null;
        }
        appendLine(p, l, true);
        textLeft = l.left;
      }
      last = l;
    }
    if (p != null) {
      carriers.block(p);
    }
    for (Placed d : placed) {
      carriers.block(d.block());
    }
    carriers.flush();
    if (last != null && last.band >= 0) {
      section = columned(section, lines, last.band);
    }
    section.continuous = !firstSection;
    PDDocumentInformation info = doc.getDocumentInformation();
    sink.finish(section, running, numbering, styles, info == null ? null : info.getTitle(),
        info == null ? null : info.getAuthor());
  }

  /** The font size most of the text has. */
  private static float bodySize(List<Line> lines) {
    Map<Float, Integer> count = new HashMap<>();
    for (Line l : lines) {
      for (Run r : l.runs) {
        count.merge(r.style.size(), r.text.length(), Integer::sum);
      }
    }
    float best = 12f;
    int most = -1;
    for (Map.Entry<Float, Integer> e : count.entrySet()) {
      if (e.getValue() > most) {
        most = e.getValue();
        best = e.getKey();
      }
    }
    return best;
  }

  private static RunStyle firstStyleOfSize(List<Line> lines, float size) {
    for (Line l : lines) {
      for (Run r : l.runs) {
        if (r.style.size() == size && !r.style.bold() && !r.style.italic()) {
          return r.style;
        }
      }
    }
    RunStyle s = lines.get(0).runs.get(0).style;
    return new RunStyle(s.font(), size, false, false, false, false, 0, -1, 0, false);
  }

  private static String format(String number) {
    if (number.matches("\\d+")) {
      return "decimal";
    }
    if (number.matches("[ivx]+") && !number.equals("v") && !number.equals("x") || number.equals("i")) {
      return "lowerRoman";
    }
    return "lowerLetter";
  }

  private static int start(String format, String number) {
    return switch (format) {
      case "decimal" -> Integer.parseInt(number);
      case "lowerLetter" -> number.charAt(0) - 'a' + 1;
      default -> 1;
    };
  }

  /** The line without its first {@code chars} characters (the list marker and the space after it). */
  private static Line withoutMarker(Line l, int chars) {
    List<Run> runs = new ArrayList<>();
    int skip = chars;
    for (Run r : l.runs) {
      if (skip >= r.text.length()) {
        skip -= r.text.length();
        continue;
      }
      Run copy = new Run(r.style, r.link, r.math);
      copy.text.append(r.text, skip, r.text.length());
      skip = 0;
      runs.add(copy);
    }
    return new Line(l.page, l.left, l.right, l.top, l.bottom, l.size, runs, l.band, l.column);
  }

  /** Adds the line's runs to the paragraph, joining it to the text before with a space or across a hyphen. */
  private static void appendLine(Paragraph p, Line l, boolean first) {
    if (!first && !p.inlines.isEmpty() && p.inlines.getLast() instanceof Inline.Text t) {
      String before = t.text();
      String next = l.text();
      if (before.endsWith("-") && before.length() > 1 && Character.isLetter(before.charAt(before.length() - 2))
          && !next.isEmpty() && Character.isLowerCase(next.charAt(0))) {
        p.inlines.set(p.inlines.size() - 1,
            new Inline.Text(before.substring(0, before.length() - 1), t.style(), t.link(), t.anchorPage(), t.math()));
      } else if (!before.endsWith(" ")) {
        p.inlines.set(p.inlines.size() - 1, new Inline.Text(before + " ", t.style(), t.link(), t.anchorPage(), t.math()));
      }
    }
    for (Run r : l.runs) {
      String text = first && p.inlines.isEmpty() ? r.text.toString().stripLeading() : r.text.toString();
      if (!text.isEmpty()) {
        int page = r.link != null && r.link.startsWith("#page") ? Integer.parseInt(r.link.substring(5)) : -1;
        p.inlines.add(new Inline.Text(text, r.style, page >= 0 ? null : r.link, page, r.math));
      }
    }
    p.sourceBottom = l.bottom;
  }

  /**
   * An image, or the ruling lines, filled rectangles and other shapes (slanted or curved) of one page, in page
   * space with y growing downwards.
   */
  private record Drawn(int page, PDImageXObject image, float x, float top, float width, float height,
      List<PageGraphics.Rule> rules, List<PageGraphics.Fill> fills, List<PageGraphics.VectorMark> marks) {}

  /** A picture or table standing in the text above the first line below its top. */
  private record Placed(int page, float top, Block block) {
    boolean before(Line l) {
      return page < l.page || (page == l.page && top <= l.top);
    }
  }

  /** The images each page draws and the straight lines and thin rectangles it strokes or fills. */
  private static List<Drawn> drawn(PDDocument doc, int[] range) throws IOException {
    List<Drawn> drawn = new ArrayList<>();
    for (int i = range[0]; i < range[1]; i++) {
      PdfFiles.stopIfInterrupted();
      int page = i;
      PDRectangle crop = doc.getPage(i).getCropBox();
      List<PageGraphics.Rule> rules = new ArrayList<>();
      List<PageGraphics.Fill> fills = new ArrayList<>();
      List<PageGraphics.VectorMark> marks = new ArrayList<>();
      List<PageGraphics.Fill> dots = new ArrayList<>();
      List<float[]> path = new ArrayList<>(); // x0, y0, x1, y1 in page space, y down
      float[] at = new float[2];
      // The bounds of the path drawn, and whether it goes slanted or curved.
      float[] bounds = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
      boolean[] shape = new boolean[2];
      var engine = new PDFGraphicsStreamEngine(doc.getPage(i)) {
        float x(double x) {
          return (float) x - crop.getLowerLeftX();
        }

        float y(double y) {
          return crop.getUpperRightY() - (float) y;
        }

        @Override
        public void appendRectangle(Point2D p0, Point2D p1, Point2D p2, Point2D p3) {
          path.add(new float[] {x(p0.getX()), y(p0.getY()), x(p2.getX()), y(p2.getY()), 1});
        }

        @Override
        public void drawImage(PDImage image) {
          if (image instanceof PDImageXObject x && StrictFilters.decodable(x.getCOSObject())
              && ImageBudget.affordable(x)) {
            org.apache.pdfbox.util.Matrix m = getGraphicsState().getCurrentTransformationMatrix();
            java.awt.geom.Rectangle2D b = m.createAffineTransform()
                .createTransformedShape(new java.awt.Rectangle(0, 0, 1, 1)).getBounds2D();
            drawn.add(new Drawn(page, x, x(b.getMinX()), y(b.getMaxY()), (float) b.getWidth(),
                (float) b.getHeight(), null, null, null));
          }
        }

        @Override
        public void moveTo(float x, float y) {
          at[0] = x(x);
          at[1] = y(y);
          bounds[0] = Math.min(bounds[0], at[0]);
          bounds[1] = Math.min(bounds[1], at[1]);
          bounds[2] = Math.max(bounds[2], at[0]);
          bounds[3] = Math.max(bounds[3], at[1]);
        }

        @Override
        public void lineTo(float x, float y) {
          path.add(new float[] {at[0], at[1], x(x), y(y), 0});
          shape[0] |= Math.abs(x(x) - at[0]) >= 1f && Math.abs(y(y) - at[1]) >= 1f;
          moveTo(x, y);
        }

        /** Keeps the path drawn as a mark when it goes slanted or curved, and starts the next. */
        void mark() {
          if (shape[0] || shape[1]) {
            marks.add(new PageGraphics.VectorMark(bounds[0], bounds[1], bounds[2], bounds[3], shape[0], shape[1]));
          }
          bounds[0] = bounds[1] = Float.MAX_VALUE;
          bounds[2] = bounds[3] = -Float.MAX_VALUE;
          shape[0] = shape[1] = false;
        }

        @Override
        public void strokePath() {
          mark();
          for (float[] s : path) {
            float[][] sides = s[4] == 0 ? new float[][] {s} : new float[][] {
                {s[0], s[1], s[2], s[1]}, {s[0], s[3], s[2], s[3]}, {s[0], s[1], s[0], s[3]}, {s[2], s[1], s[2], s[3]}};
            for (float[] d : sides) {
              rule(d[0], d[1], d[2], d[3]);
            }
          }
          path.clear();
        }

        @Override
        public void fillPath(int windingRule) {
          mark();
          int rgb = PdfColours.toRgb(getGraphicsState().getNonStrokingColor(), 0);
          for (float[] s : path) {
            PageGraphics.Fill f = new PageGraphics.Fill(Math.min(s[0], s[2]), Math.min(s[1], s[3]),
                Math.max(s[0], s[2]), Math.max(s[1], s[3]), rgb);
            // A dot at most 3pt across waits to be kept only where it touches another.
            if (s[4] == 1 && f.right() - f.x() <= 3f && f.bottom() - f.top() <= 3f) {
              dots.add(f);
            } else if (s[4] == 1) {
              fill(f);
            }
          }
          path.clear();
        }

        void fill(PageGraphics.Fill f) {
          fills.add(f);
          // A filled rectangle at most 3pt across is a rule along its middle.
          if (f.bottom() - f.top() <= 3f) {
            rule(f.x(), (f.top() + f.bottom()) / 2, f.right(), (f.top() + f.bottom()) / 2);
          } else if (f.right() - f.x() <= 3f) {
            rule((f.x() + f.right()) / 2, f.top(), (f.x() + f.right()) / 2, f.bottom());
          }
        }

        void rule(float x0, float y0, float x1, float y1) {
          if (Math.abs(y1 - y0) < 1f && Math.abs(x1 - x0) >= 1f) {
            rules.add(new PageGraphics.Rule(true, y0, Math.min(x0, x1), Math.max(x0, x1), 1f, 0));
          } else if (Math.abs(x1 - x0) < 1f && Math.abs(y1 - y0) >= 1f) {
            rules.add(new PageGraphics.Rule(false, x0, Math.min(y0, y1), Math.max(y0, y1), 1f, 0));
          }
        }

        @Override
        public void fillAndStrokePath(int windingRule) {
          strokePath();
        }

        @Override
        public void clip(int windingRule) {}

        @Override
        public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
          shape[1] = true;
          moveTo(x1, y1);
          moveTo(x2, y2);
          moveTo(x3, y3);
          path.clear();
        }

        @Override
        public Point2D getCurrentPoint() {
          return new Point2D.Float(at[0], at[1]);
        }

        @Override
        public void closePath() {}

        @Override
        public void endPath() {
          shape[0] = shape[1] = false; // a path only clipped with is no mark
          mark();
          path.clear();
        }

        @Override
        public void shadingFill(COSName shadingName) {}
      };
      engine.processPage(doc.getPage(i));
      TouchingDots.keep(dots).forEach(engine::fill);
      codes(doc, i, rules, fills, drawn);
      drawn.add(new Drawn(page, null, 0, 0, 0, 0, rules, fills, marks));
    }
    return drawn;
  }

  /**
   * The areas of the page drawn as matrix codes or barcodes, as pictures of the rendered page; their
   * rules are taken out of {@code rules}.
   */
  private static void codes(PDDocument doc, int page, List<PageGraphics.Rule> rules, List<PageGraphics.Fill> fills,
      List<Drawn> drawn) throws IOException {
    List<Box> codes = new ArrayList<>(CodeMarks.regions(rules, fills));
    for (Box b : CodeMarks.strips(rules, fills)) {
      if (codes.stream().noneMatch(c -> c.x() < b.right() && b.x() < c.right() && c.top() < b.bottom() && b.top() < c.bottom())) {
        codes.add(b);
      }
    }
    if (codes.isEmpty()) {
      return;
    }
    float scale = 2f;
    BufferedImage shot = new GuardedRenderer(doc, "drawing a code").draw(page, scale, ImageType.RGB);
    for (Box b : codes) {
      rules.removeIf(r -> (r.horizontal() ? r.pos() >= b.top() && r.pos() <= b.bottom() && r.start() >= b.x() - 1f
          && r.end() <= b.right() + 1f : r.pos() >= b.x() && r.pos() <= b.right() && r.start() >= b.top() - 1f
          && r.end() <= b.bottom() + 1f));
      int x = Math.clamp((int) (b.x() * scale), 0, shot.getWidth() - 1);
      int y = Math.clamp((int) (b.top() * scale), 0, shot.getHeight() - 1);
      BufferedImage area = shot.getSubimage(x, y, Math.clamp((int) Math.ceil((b.right() - b.x()) * scale), 1, shot.getWidth() - x),
          Math.clamp((int) Math.ceil((b.bottom() - b.top()) * scale), 1, shot.getHeight() - y));
      drawn.add(new Drawn(page, LosslessFactory.createFromImage(doc, area), b.x(), b.top(), b.right() - b.x(),
          b.bottom() - b.top(), null, null, null));
    }
  }

  /**
   * The pictures (unless left out) and the tables of the pages, in reading order; the lines that
   * went into a table are taken out of {@code lines}.
   */
  private static List<Placed> placed(List<Drawn> drawn, List<Line> lines, DocSink sink, Pictures pictures)
      throws IOException {
    List<Placed> placed = new ArrayList<>();
    for (Drawn d : drawn) {
      if (d.rules != null) {
        ruledTables(d.page, d.rules, lines, placed);
      } else if (pictures != Pictures.NONE && sink.showsPictures() && d.width >= 1f && d.height >= 1f) {
        Picture.MediaRef ref = sink.media(d.image.getCOSObject());
        if (ref == null) {
          byte[] jpeg = d.image.getSuffix().equals("jpg") && d.image.getCOSObject().getItem(COSName.SMASK) == null
              && d.image.getCOSObject().getItem(COSName.MASK) == null
              ? d.image.getStream().createInputStream(List.of(COSName.DCT_DECODE.getName())).readAllBytes() : null;
          Jpeg.Frame frame = Jpeg.frame(jpeg);
          if (frame != null && frame.components() != 4) {
            ref = sink.media(jpeg, "jpeg", frame.width(), frame.height(), d.image.getCOSObject());
          } else {
            BufferedImage image = d.image.getImage();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            ref = sink.media(png.toByteArray(), "png", image.getWidth(), image.getHeight(), d.image.getCOSObject());
          }
        }
        if (ref != null) {
          Paragraph p = new Paragraph();
          p.inlines.add(new Inline.Image(new Picture(ref, d.width, d.height)));
          p.sourceTop = d.top;
          p.sourceBottom = d.top + d.height;
          placed.add(new Placed(d.page, d.top, p));
        }
      }
    }
    placed.sort(Comparator.comparingInt(Placed::page).thenComparing(Placed::top));
    return placed;
  }

  /** Positions 2pt or more apart, sorted. */
  private static List<Float> distinct(List<Float> at) {
    List<Float> out = new ArrayList<>();
    at.stream().sorted().forEach(v -> {
      if (out.isEmpty() || v - out.getLast() > 2f) {
        out.add(v);
      }
    });
    return out;
  }

  /** Grids of horizontal and vertical rules (three or more of one kind, two of the other) as tables of the text inside. */
  private static void ruledTables(int page, List<PageGraphics.Rule> rules, List<Line> lines, List<Placed> placed) {
    // Rules that touch, 2pt apart at most, belong to one grid.
    List<List<PageGraphics.Rule>> grids = new ArrayList<>();
    for (PageGraphics.Rule r : rules) {
      List<PageGraphics.Rule> joined = new ArrayList<>(List.of(r));
      for (var it = grids.iterator(); it.hasNext(); ) {
        List<PageGraphics.Rule> g = it.next();
        if (g.stream().anyMatch(o -> o.horizontal() != r.horizontal()
            && o.pos() >= r.start() - 2f && o.pos() <= r.end() + 2f && r.pos() >= o.start() - 2f && r.pos() <= o.end() + 2f)) {
          joined.addAll(g);
          it.remove();
        }
      }
      grids.add(joined);
    }
    for (List<PageGraphics.Rule> g : grids) {
      List<Float> ys = distinct(g.stream().filter(PageGraphics.Rule::horizontal).map(PageGraphics.Rule::pos).toList());
      List<Float> xs = distinct(g.stream().filter(r -> !r.horizontal()).map(PageGraphics.Rule::pos).toList());
      if (ys.size() < 2 || xs.size() < 2 || ys.size() + xs.size() < 5) {
        continue;
      }
      Table t = new Table();
      for (int c = 1; c < xs.size(); c++) {
        t.columnWidths.add(xs.get(c) - xs.get(c - 1));
      }
      Table.Border line = new Table.Border(0.5f, 0);
      for (int r = 1; r < ys.size(); r++) {
        Table.Row row = new Table.Row();
        row.height = ys.get(r) - ys.get(r - 1);
        float mid = (ys.get(r) + ys.get(r - 1)) / 2;
        for (int c = 1; c < xs.size(); c++) {
          Table.Cell cell = new Table.Cell();
          cell.top = cell.bottom = cell.left = cell.right = line;
          // A column edge with no rule across this row joins the cells on either side.
          while (c < xs.size() - 1 && !ruled(g, xs.get(c), mid)) {
            cell.gridSpan++;
            c++;
          }
          float left = xs.get(c - cell.gridSpan);
          float right = xs.get(c);
          float top = ys.get(r - 1);
          float bottom = ys.get(r);
          Paragraph p = null;
          for (var it = lines.iterator(); it.hasNext(); ) {
            Line l = it.next();
            float cx = (l.left + l.right) / 2;
            float cy = (l.top + l.bottom) / 2;
            if (l.page == page && cx > left && cx < right && cy > top && cy < bottom) {
              if (p == null) {
                p = new Paragraph();
                cell.add(p);
              }
              appendLine(p, l, p.inlines.isEmpty());
              it.remove();
            }
          }
          row.cells.add(cell);
        }
        t.rows.add(row);
      }
      placed.add(new Placed(page, ys.getFirst(), t));
    }
  }

  /** Whether a vertical rule of the grid at {@code x} crosses {@code y}. */
  private static boolean ruled(List<PageGraphics.Rule> grid, float x, float y) {
    return grid.stream().anyMatch(r -> !r.horizontal() && Math.abs(r.pos() - x) <= 2f && r.start() <= y && r.end() >= y);
  }
}
