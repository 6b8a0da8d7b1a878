/*
 * Turns UOF text frames into DrawingML `p:txBody` markup, built as strings. The constructor
 * indexes the root's paragraph and run styles by identifier and loads the font table. `textBody`
 * writes body properties from the frame's attributes, then calls `paragraph` for each paragraph
 * element. `paragraph` resolves alignment and spacing through `paragraphProperty` and builds each
 * run's `a:rPr` in `runProps`, which asks `runProperty` for every attribute. Text is escaped with
 * `Uof.esc` before it is appended.
 */
package stirling.software.officeconvert.topdf.uof;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/** Run and paragraph property/style resolution for UOF DrawingML output. Package-private. */
final class UofRuns {

  /**
   * Keyed by the "标识符" attribute; `putIfAbsent` keeps the first style when identifiers repeat, and
   * styles without one are skipped.
   */
  private final Map<String, Element> paragraphStyles = new HashMap<>();
  private final Map<String, Element> runStyles = new HashMap<>();
  /**
   * Font table from `UofText.fonts`, read through `Uof.font` when typefaces are written.
   */
  private final Map<String, String> fonts;

  UofRuns(Element root) {
    Element styles = Uof.kid(root, "式样集");
    for (Element s : Uof.kids(styles, "段落式样")) {
      String id = Uof.attr(s, "标识符");
      if (id != null) paragraphStyles.putIfAbsent(id, s);
    }
    for (Element s : Uof.kids(styles, "句式样")) {
      String id = Uof.attr(s, "标识符");
      if (id != null) runStyles.putIfAbsent(id, s);
    }
    this.fonts = UofText.fonts(root);
  }

  /**
   * First non-null wins, in this order: a direct child of `run`, the run style chain, the "句属性"
   * child of `para`, then the "句属性" inside the paragraph style chain. Returns null when all of
   * them miss.
   */
  Element runProperty(Element run, Element para, String name) {
    Element direct = Uof.kid(run, name);
    if (direct != null) return direct;
    Element runStyle = fromChain(runStyles, Uof.attr(run, "式样引用"), name, false);
    if (runStyle != null) return runStyle;
    Element paraProps = Uof.kid(Uof.kid(para, "句属性"), name);
    if (paraProps != null) return paraProps;
    return fromChain(paragraphStyles, Uof.attr(para, "式样引用"), name, true);
  }

  /**
   * Looks for a direct child, then walks the paragraph style chain. For example, if style A is
   * based on B and only B has the property, the second lookup returns B's element. The walk stops
   * with null at an unknown style identifier.
   */
  Element paragraphProperty(Element props, String name) {
    Element direct = Uof.kid(props, name);
    if (direct != null) return direct;
    String style = Uof.attr(props, "式样引用");
    // `depth++ < 16` allows at most 16 lookups, so a cycle such as A→B→A ends with null.
    for (int depth = 0; style != null && depth++ < 16; ) {
      Element found = paragraphStyles.get(style);
      if (found == null) return null;
      Element value = Uof.kid(found, name);
      if (value != null) return value;
      String base = Uof.attr(found, "基式样引用");
      // A style whose base names itself ends the chain at once.
      style = base != null && !base.equals(style) ? base : null;
    }
    return null;
  }

  // Walks the base-style chain; the depth limit stops cyclic references.
  private static Element fromChain(
      Map<String, Element> styles, String id, String name, boolean runProps) {
    for (int depth = 0; id != null && depth++ < 16; ) {
      Element style = styles.get(id);
      if (style == null) return null;
      // Paragraph styles keep run attributes under "句属性", while run styles hold them directly.
      Element value = Uof.kid(runProps ? Uof.kid(style, "句属性") : style, name);
      if (value != null) return value;
      String base = Uof.attr(style, "基式样引用");
      id = base != null && !base.equals(id) ? base : null;
    }
    return null;
  }

  String textBody(Element frame, String role) {
    StringBuilder out = new StringBuilder("<p:txBody><a:bodyPr wrap=\"square\"");
    if (frame != null) {
      for (String[] pad : new String[][] {{"左边距", "lIns"}, {"右边距", "rIns"}, {"上边距", "tIns"}, {"下边距", "bIns"}}) {
        double value = Uof.number(Uof.attr(frame, pad[0]));
        // Multiplying by 360000 (EMU per centimetre) turns 0.25 into 90000. Negative values,
        // values of 100 or more and NaN fail the test, so that inset is left out.
        if (value >= 0 && value < 100) out.append(' ').append(pad[1]).append("=\"").append(Math.round(value * 360000)).append('"');
      }
      String anchor =
          switch (String.valueOf(Uof.attr(frame, "垂直对齐"))) {
            case "center", "middle" -> "ctr";
            case "bottom" -> "b";
            default -> "t";
          };
      out.append(" anchor=\"").append(anchor).append('"');
      if (String.valueOf(Uof.attr(frame, "文字排列方向")).startsWith("vert")) {
        out.append(" vert=\"eaVert\"");
      }
    }
    out.append("><a:normAutofit/></a:bodyPr><a:lstStyle/>");
    boolean empty = true;
    for (Element paragraph : Uof.kids(frame, "段落")) {
      empty = false;
      out.append(paragraph(paragraph, role));
    }
    // DrawingML needs at least one `a:p` in a text body, so a frame with no paragraphs gets an
    // empty one.
    if (empty) out.append("<a:p><a:endParaRPr lang=\"zh-CN\"/></a:p>");
    out.append("</p:txBody>");
    return out.toString();
  }

  private String paragraph(Element paragraph, String role) {
    Element props = Uof.kid(paragraph, "段落属性");
    StringBuilder out = new StringBuilder("<a:p><a:pPr");
    String align =
        switch (String.valueOf(Uof.attr(paragraphProperty(props, "对齐"), "水平对齐"))) {
          case "center" -> "ctr";
          case "right" -> "r";
          case "justified" -> "just";
          case "distributed" -> "dist";
          default -> "l";
        };
    out.append(" algn=\"").append(align).append("\">");
    Element spacing = paragraphProperty(props, "行距");
    double value = Uof.number(Uof.attr(spacing, "值"));
    // Only the "multi-lines" type is converted: 1.5 becomes `spcPct` 150000 (150%). Values outside
    // the open range 0 to 10 are dropped.
    if ("multi-lines".equals(Uof.attr(spacing, "类型")) && value > 0 && value < 10) {
      out.append("<a:lnSpc><a:spcPct val=\"").append(Math.round(value * 100000)).append("\"/></a:lnSpc>");
    }
    // Bullets need numbering info directly on the paragraph properties, not through a style, and
    // the "object" role.
    out.append(Uof.kid(props, "自动编号信息") != null && "object".equals(role)
            ? "<a:buFont typeface=\"Arial\"/><a:buChar char=\"•\"/>"
            : "<a:buNone/>")
        .append("</a:pPr>");
    // Stays empty when the paragraph has no runs, so no end-paragraph properties are written.
    String lastRpr = "";
    for (Element run : Uof.kids(paragraph, "句")) {
      String rpr = runProps(Uof.kid(run, "句属性"), props, role);
      lastRpr = rpr;
      for (Element child : Uof.kids(run)) {
        switch (Uof.name(child)) {
          case "文本串" -> {
            String text = child.getTextContent();
            if (!text.isEmpty()) out.append("<a:r>").append(rpr).append("<a:t>").append(Uof.esc(text)).append("</a:t></a:r>");
          }
          case "制表符" -> out.append("<a:r>").append(rpr).append("<a:t>\t</a:t></a:r>");
          case "换行符" -> out.append("<a:br>").append(rpr).append("</a:br>");
          case "空格符" -> {
            double count = Uof.number(Uof.attr(child, "个数"));
            // NaN gives one space. Any other count is clamped to 1..200 and truncated, so 3.7
            // gives three spaces.
            out.append("<a:r>").append(rpr).append("<a:t>").append(" ".repeat(Double.isNaN(count) ? 1 : (int) Math.clamp(count, 1.0, 200.0))).append("</a:t></a:r>");
          }
        }
      }
    }
    // Reuses the last run's properties as the paragraph-end properties by renaming the tags.
    out.append(lastRpr.replace("<a:rPr", "<a:endParaRPr").replace("</a:rPr>", "</a:endParaRPr>"));
    return out.append("</a:p>").toString();
  }

  private String runProps(Element rawProps, Element para, String role) {
    StringBuilder out = new StringBuilder("<a:rPr lang=\"zh-CN\"");
    Element font = runProperty(rawProps, para, "字体");
    double size = Uof.number(Uof.attr(font, "字号"));
    // Sizes outside the open range 0 to 4000, or NaN, fall back to 44 for "title" and 18
    // otherwise. `sz` is in hundredths of a point, so 10.5 becomes 1050.
    if (!(size > 0 && size < 4000)) size = "title".equals(role) ? 44 : 18;
    out.append(" sz=\"").append(Math.round(size * 100)).append('"');
    if (Uof.truth(runProperty(rawProps, para, "粗体"))) out.append(" b=\"1\"");
    if (Uof.truth(runProperty(rawProps, para, "斜体"))) out.append(" i=\"1\"");
    Element underline = runProperty(rawProps, para, "下划线");
    String type = String.valueOf(Uof.attr(underline, "类型"));
    // The "null" check catches a missing "类型" attribute after `String.valueOf`.
    if (underline != null && !type.equals("none") && !type.equals("null") && !type.isEmpty()) {
      out.append(" u=\"").append(type.equals("double") ? "dbl" : "sng").append('"');
    }
    Element strike = runProperty(rawProps, para, "删除线");
    String strikeType = String.valueOf(Uof.attr(strike, "类型"));
    if (strike != null && !strikeType.equals("none") && !strikeType.equals("null") && !strikeType.isEmpty()) {
      out.append(" strike=\"sngStrike\"");
    }
    String position = Uof.text(runProperty(rawProps, para, "位置")).strip();
    // `baseline` is in thousandths of a percent: 30000 raises the text by 30%, and -25000 lowers
    // it by 25%.
    if (position.startsWith("super")) out.append(" baseline=\"30000\"");
    else if (position.startsWith("sub")) out.append(" baseline=\"-25000\"");
    out.append('>');
    // Colour is read only from the resolved font element and is written only when `Uof.colour`
    // returns a value.
    String color = font == null ? null : Uof.colour(Uof.attr(font, "颜色"));
    if (color != null) out.append("<a:solidFill><a:srgbClr val=\"").append(color).append("\"/></a:solidFill>");
    String latin = Uof.font(fonts, Uof.attr(font, "西文字体引用"));
    String east = Uof.font(fonts, Uof.attr(font, "中文字体引用"));
    if (latin != null) out.append("<a:latin typeface=\"").append(Uof.esc(latin)).append("\"/>");
    if (east != null) out.append("<a:ea typeface=\"").append(Uof.esc(east)).append("\"/>");
    return out.append("</a:rPr>").toString();
  }
}
