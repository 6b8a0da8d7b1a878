/*
 * Lays out and paints the characters of an SVG text element onto a PdfCanvas, with an outline and
 * a bounding box also available from the same layout. layout flattens the text subtree into one Ch
 * record per code point plus Span ranges, collapses whitespace, spreads x/y/dx/dy/rotate lists
 * over kept characters and picks a face for each character. It then places them either
 * horizontally (chunks, shaping, kerning, textLength, text-anchor, baseline shifts, textPath
 * placement) or in vertical columns. draw, bbox and outline each run a fresh layout and read its
 * positions; draw joins compatible characters into runs, paints shaped units on their own and adds
 * decorations last. Resolved faces and flattened paths are memoized in instance maps that persist
 * across calls, and work is reported to the shared SvgDraw budget.
 */
package stirling.software.officeconvert.topdf.html;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.text.Bidi;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

import stirling.software.officeconvert.topdf.font.FontFace;
import stirling.software.officeconvert.topdf.font.FontMetrics;
import stirling.software.officeconvert.topdf.font.GlyphRun;
import stirling.software.officeconvert.topdf.pdf.PdfCanvas;
import stirling.software.officeconvert.topdf.pdf.TextStyle;

/**
 * SVG text layout and drawing: x/y/dx/dy/rotate positioning, text-anchor, textLength,
 * textPath, vertical writing modes and per-character font fallback.
 */
final class SvgText {
  /**
   * Caps the characters collected, the tokens parsed per length list, the tref text taken and the
   * points sampled from a textPath's geometry.
   */
  static final int MAX_CHARS = 200000;

  /**
   * Supplies the document, viewport sizes, font lookup, canvas, paints and the work budget shared
   * with the rest of the SVG drawing.
   */
  private final SvgDraw draw;

  SvgText(SvgDraw draw) {
    this.draw = draw;
  }

  /**
   * One code point of the flattened text, mutated in place by each layout phase: x/y start as the
   * pen origin and are later moved by textLength, anchoring and path placement. Skipped records
   * stay in the list so span indices remain valid, but every later phase ignores them.
   */
  private static final class Ch {
    int cp;
    SvgStyle style;
    Element owner; // null when whitespace is preserved
    FontFace face;
    float size;
    float x;
    float y;
    float rotate; // degrees
    float advance; // advance width in user units
    float shift; // baseline offset added to y when drawing
    boolean hidden; // visibility:hidden → positions but draws nothing
    boolean onPath; // placed along a textPath
    boolean skipped; // collapsed whitespace or not drawn
    float pathAngle; // tangent angle (radians) for a textPath glyph
    Element path; // textPath element this glyph flows along, or null
    int anchorIndex; // vertical text: inline end position, times 1000
    float inlineStart; // vertical text: inline start position
    float scaleX = 1f; // textLength spacingAndGlyphs horizontal scale
    float scaleY = 1f; // textLength spacingAndGlyphs vertical scale (upright glyphs)
    float opacity = 1f; // accumulated ancestor opacity
    GlyphRun shaped; // when set, this grapheme draws this run (already width-measured)
    boolean inUnit; // middle of a shaped unit — skip, keep x/y
  }

  /** A source segment's characters plus the layout-affecting attrs of its element. */
  private record Span(Element element, SvgStyle style, int start, int end, float opacity) {}

  /**
   * chars are in document order; spans hold [start, end) ranges into chars. A parent's span is
   * reserved before its children are collected, so parents precede children in spans and their
   * ranges contain the children's.
   */
  private static final class Layout {
    final List<Ch> chars = new ArrayList<>();
    final List<Span> spans = new ArrayList<>();
  }

  /** Flatten the text subtree into per-character records in document order. */
  private Layout layout(Element text, SvgStyle style) {
    Layout l = new Layout();
    collect(text, style, l, false, new int[] {0}, null, 1f);
    // Each collected character costs 8 units of the shared budget; once the budget is spent the
    // layout is emptied, so draw, bbox and outline all find nothing to place.
    draw.charge(l.chars.size() * 8L);
    if (draw.spent()) { l.chars.clear(); return l; }
    whitespace(l, text);
    if (l.chars.isEmpty()) return l;

    // Arrays are indexed like chars. NaN in ax, ay and rot means no value was given, which
    // position() must tell apart from an explicit 0; dx and dy default to 0, meaning no offset.
    int n = l.chars.size();
    float[] ax = filled(n);
    float[] ay = filled(n);
    float[] dx = new float[n];
    float[] dy = new float[n];
    float[] rot = filled(n);
    // Spans come parent first, so an inner element's values overwrite its ancestors' for the same
    // characters. Example: <text x="10 20"><tspan x="5">ab</tspan>c</text> first gives ax = [10,
    // 20, NaN], then the tspan sets ax[0] = 5, ending with [5, 20, NaN].
    for (Span sp : l.spans) {
      // A span's values start at its first kept character; a span with none is skipped.
      int first = -1;
      for (int i = sp.start(); i < sp.end(); i++)
        if (!l.chars.get(i).skipped) { first = i; break; }
      if (first < 0) continue;
      Element e = sp.element();
      SvgStyle st = sp.style();
      // A textPath's own x/y/dx/dy/rotate are ignored.
      if (SvgDoc.local(e).equals("textpath")) continue;
      // x and dx resolve against the viewport width, y and dy against its height, each with the
      // span's own font size for font-relative units.
      float[] x = lengths(SvgDoc.attr(e, "x"), st, draw.vw());
      float[] y = lengths(SvgDoc.attr(e, "y"), st, draw.vh());
      float[] ddx = lengths(SvgDoc.attr(e, "dx"), st, draw.vw());
      float[] ddy = lengths(SvgDoc.attr(e, "dy"), st, draw.vh());
      // rotate is a bare number list and is the only list whose last value carries on to the rest
      // of the span.
      float[] rr = SvgDraw.numbers(SvgDoc.attr(e, "rotate"));
      assign(ax, x, l, first, sp.end(), false);
      assign(ay, y, l, first, sp.end(), false);
      assign(dx, ddx, l, first, sp.end(), false);
      assign(dy, ddy, l, first, sp.end(), false);
      assign(rot, rr, l, first, sp.end(), true);
    }

    // Faces and sizes must be set before either placement pass, since both take advances and
    // metrics from c.face.
    fonts(l);
    if (vertical(style)) {
      vertical(l, ax, ay, dx, dy, rot, text, style);
      return l;
    }
    position(l, ax, ay, dx, dy, rot, text, style);
    return l;
  }

  /**
   * NaN marks "not given" so an explicit 0 still starts a new chunk.
   */
  private static float[] filled(int n) {
    float[] a = new float[n];
    Arrays.fill(a, Float.NaN);
    return a;
  }

  /** A value list applies to the first N kept characters of its span; skipped chars consume none. */
  private static void assign(
      float[] dst, float[] vals, Layout l, int from, int to, boolean repeatLast) {
    // Example: vals [1, 2] over a span with kept chars a, skipped b, kept c, d gives a=1, c=2; d
    // keeps its earlier value unless repeatLast, when it also gets 2. An empty list changes
    // nothing.
    if (vals.length == 0) return;
    int v = 0;
    for (int i = from; i < to; i++) {
      if (l.chars.get(i).skipped) continue;
      if (v < vals.length) dst[i] = vals[v];
      else if (repeatLast) dst[i] = vals[vals.length - 1];
      else return;
      v++;
    }
  }

  private float[] lengths(String s, SvgStyle st, float axis) {
    if (s == null || s.isBlank()) return new float[0];
    // Entries split on any run of whitespace or commas, and at most MAX_CHARS are parsed. Example:
    // "10, 20 q 30" yields [10, 20], since the entry "q" ends the list.
    String[] tok = s.strip().split("[\\s,]+");
    float[] out = new float[Math.min(tok.length, MAX_CHARS)];
    int n = 0;
    for (int i = 0; i < out.length; i++) {
      // A malformed entry ends the list; the values before it stay.
      float v = SvgDraw.length(tok[i], st.fontSize, axis, Float.NaN);
      if (Float.isNaN(v)) return Arrays.copyOf(out, n);
      out[n++] = v;
    }
    return Arrays.copyOf(out, n);
  }

  /** Depth- and size-limited descent into {@link #spans}. */
  private void collect(
      Element parent,
      SvgStyle style,
      Layout l,
      boolean inheritedPreserve,
      int[] depth,
      Element onPath,
      float opacity) {
    // depth is one shared counter passed as an array so every level of recursion sees it; the
    // finally block restores it even if collecting throws. Past 64 levels, or once MAX_CHARS
    // characters exist, a subtree adds nothing.
    if (depth[0] > 64 || l.chars.size() >= MAX_CHARS) return;
    depth[0]++;
    try {
      spans(parent, style, l, inheritedPreserve, depth, onPath, opacity);
    } finally {
      depth[0]--;
    }
  }

  private void spans(
      Element parent,
      SvgStyle style,
      Layout l,
      boolean inheritedPreserve,
      int[] depth,
      Element onPath,
      float opacity) {
    String xs = SvgDoc.attr(parent, "xml:space");
    // An empty xml:space inherits the parent's setting; any other value than "preserve", such as
    // "default", switches preservation off for this subtree.
    boolean preserve = xs.isEmpty() ? inheritedPreserve : xs.equalsIgnoreCase("preserve");
    // CSS white-space:pre/pre-wrap/break-spaces preserves newlines and spaces even
    // without xml:space.
    String ws = SvgDoc.lower(style.get("white-space"));
    if (ws.equals("pre") || ws.equals("pre-wrap") || ws.equals("break-spaces")) preserve = true;
    int spanStart = l.chars.size();
    int spanSlot = l.spans.size();
    // The slot keeps this element's span ahead of its descendants'; it is filled at the end once
    // the span's end index is known.
    l.spans.add(null); // reserve order slot
    for (Node node : parent.childNodes()) {
      if (node instanceof TextNode tn) {
        String text = tn.getWholeText();
        for (int i = 0; i < text.length() && l.chars.size() < MAX_CHARS; ) {
          int cp = text.codePointAt(i);
          i += Character.charCount(cp);
          Ch c = new Ch();
          c.cp = cp;
          c.style = style;
          // A null owner is how whitespace() recognizes preserved characters.
          c.owner = preserve ? null : parent;
          c.hidden = !style.visible();
          c.opacity = opacity;
          c.path = onPath;
          l.chars.add(c);
        }
      } else if (node instanceof Element child) {
        String ln = SvgDoc.local(child);
        // A child whose conditional attributes fail, or whose own display is none, contributes
        // neither characters nor spans, and neither do its descendants; unlisted element types
        // fall to the empty default case.
        if (!SvgDraw.conditionsPass(child)) continue;
        SvgStyle cs = style.child(draw.doc.specified(child));
        if (cs.own("display", "inline").equalsIgnoreCase("none")) continue;
        // Opacity multiplies down the tree; each character and span stores the product of its
        // ancestors' values.
        float opacity2 = opacity * Css.opacity(cs.own("opacity", "1"));
        switch (ln) {
          case "tspan", "a" -> collect(child, cs, l, preserve, depth, onPath, opacity2);
          case "textpath" -> {
            // Only the outermost textPath carries the path; a nested one is dropped.
            if (onPath == null) collect(child, cs, l, preserve, depth, child, opacity2);
          }
          case "tref" -> {
            // The referenced element's string flows here, styled as the tref's own.
            Element ref = draw.doc.target(child);
            // The referenced string is charged by its UTF-16 length and cut to MAX_CHARS units
            // before splitting into code points. The tref span is added directly after its
            // characters because it has no children to precede.
            if (ref != null && SvgDoc.known(ref) && l.chars.size() < MAX_CHARS
                && !draw.spent()) {
              String t = ref.text();
              draw.charge(t.length());
              if (t.length() > MAX_CHARS) t = t.substring(0, MAX_CHARS);
              int ts = l.chars.size();
              for (int i = 0; i < t.length() && l.chars.size() < MAX_CHARS; ) {
                int cp = t.codePointAt(i);
                i += Character.charCount(cp);
                Ch c = new Ch();
                c.cp = cp;
                c.style = cs;
                c.owner = preserve ? null : child;
                c.hidden = !cs.visible();
                c.opacity = opacity2;
                c.path = onPath;
                l.chars.add(c);
              }
              l.spans.add(new Span(child, cs, ts, l.chars.size(), opacity2));
            }
          }
          default -> {}
        }
      }
    }
    l.spans.set(spanSlot, new Span(parent, style, spanStart, l.chars.size(), opacity));
  }

  /** XML whitespace handling: collapse runs, trim the line ends (unless xml:space=preserve). */
  private static void whitespace(Layout l, Element root) {
    // Example for a collapsible run "  a \n b ": both leading spaces are skipped, a and the space
    // after it are kept, the newline is dropped, the next space is skipped because one was just
    // kept, b is kept, and the trailing space is trimmed below, leaving "a b".
    boolean prevSpace = true; // drop leading
    for (Ch c : l.chars) {
      // Preserved characters are never skipped; newlines and tabs just become spaces. They still
      // update prevSpace, so a collapsible space right after a preserved one is dropped.
      if (c.owner == null) {
        if (c.cp == '\n' || c.cp == '\r' || c.cp == '\t') c.cp = ' ';
        prevSpace = c.cp == ' ';
        continue;
      }
      // Newlines vanish rather than turn into spaces, so "a\nb" lays out as "ab".
      if (c.cp == '\n' || c.cp == '\r') {
        c.skipped = true;
        continue;
      }
      if (c.cp == '\t') c.cp = ' ';
      if (c.cp == ' ') {
        if (prevSpace) c.skipped = true;
        else prevSpace = true;
      } else prevSpace = false;
    }
    // Trailing collapsible spaces are trimmed; preserved ones stay.
    for (int i = l.chars.size() - 1; i >= 0; i--) {
      Ch c = l.chars.get(i);
      if (c.skipped) continue;
      // A preserved character or any non-space stops the trim.
      if (c.owner != null && c.cp == ' ') c.skipped = true;
      else break;
    }
  }

  /** CSS font-weight → numeric. */
  private static int weight(String w) {
    // Keywords map to fixed weights ("bolder" is 700, not relative to the parent). Numbers round
    // to the nearest hundred: "550" gives 600; values outside 1..1000 give 400.
    return switch (w) {
      case "bold", "bolder" -> 700;
      case "normal", "" -> 400;
      case "lighter" -> 300;
      default -> {
        float v = SvgDraw.number(w, 400);
        yield (v >= 1 && v <= 1000) ? Math.round(v / 100f) * 100 : 400;
      }
    };
  }

  /**
   * Style name fragments for a CSS weight, for font families named with the weight
   * included ("Noto Sans JP Medium").
   */
  private static List<String> weightNames(int w) {
    // 400 and 700 have no fragments, so those weights resolve only through the plain family with
    // the bold flag.
    return switch (w) {
      case 100 -> List.of("Thin", "Hairline");
      case 200 -> List.of("ExtraLight", "Extra Light", "UltraLight");
      case 300 -> List.of("Light");
      case 500 -> List.of("Medium");
      case 600 -> List.of("SemiBold", "Semi Bold", "DemiBold");
      case 800 -> List.of("ExtraBold", "Extra Bold", "UltraBold");
      case 900 -> List.of("Black", "Heavy");
      default -> List.of();
    };
  }

  /**
   * First available face in the style's font-family fallback list; the serif family
   * if none match (the SVG initial font). Memoized per (family, weight, italic).
   */
  FontFace face(SvgStyle st) {
    String fam = st.get("font-family");
    // Weights of 600 and up count as bold for families without a weight-named variant.
    int w = weight(SvgDoc.lower(st.get("font-weight")));
    boolean bold = w >= 600;
    String sty = SvgDoc.lower(st.get("font-style"));
    boolean italic = sty.startsWith("italic") || sty.startsWith("oblique");
    // The key is the raw family string plus rounded weight and italic flag, so styles differing in
    // anything else share one cached face.
    String key = fam + "|" + w + "|" + italic;
    FontFace cached = cache.get(key);
    if (cached != null) return cached;

    FontFace found = null;
    String first = null;
    for (String raw : Css.splitTopLevel(fam, ',')) {
      // One leading and one trailing quote are stripped, so "'Noto Sans'" becomes Noto Sans.
      String name = raw.strip().replaceAll("^[\"']|[\"']$", "").strip();
      if (name.isEmpty()) continue;
      if (first == null) first = name;
      if ((found = resolve(name, w, bold, italic)) != null) break;
    }
    // No listed family resolved: try the serif candidates, then look up the first
    // named family (or Times New Roman).
    if (found == null) {
      for (String g : candidates("serif")) {
        FontFace ff = draw.fonts.exact(g, bold, italic);
        if (ff != null) {
          found = ff;
          break;
        }
      }
    }
    if (found == null)
      found = draw.fonts.find(first == null ? "Times New Roman" : first, bold, italic);
    cache.put(key, found);
    return found;
  }

  /**
   * Weight-named variants are looked up with bold false because the weight is already in the name.
   * Example: weight 500 and "Noto Sans JP" tries "Noto Sans JP Medium", then "Noto Sans JP" with
   * bold false, since 500 is below 600.
   */
  private FontFace resolve(String name, int weight, boolean bold, boolean italic) {
    for (String family : candidates(name)) {
      // Try the family with the weight's name appended before the family itself.
      for (String ws : weightNames(weight)) {
        FontFace w = draw.fonts.exact(family + " " + ws, false, italic);
        if (w != null) return w;
      }
      FontFace ff = draw.fonts.exact(family, bold, italic);
      if (ff != null) return ff;
    }
    return null;
  }

  /** Concrete families to try for a family name; generic families expand to a list. */
  private static List<String> candidates(String generic) {
    // Matching is case-insensitive; for aliases and the default the author's spelling is tried
    // first, as given.
    return switch (generic.toLowerCase(Locale.ROOT)) {
      case "serif" -> List.of("Noto Serif", "Times New Roman", "DejaVu Serif", "Liberation Serif",
          "Times");
      case "sans-serif" -> List.of("Noto Sans", "Arial", "Helvetica", "DejaVu Sans",
          "Liberation Sans");
      case "monospace" -> List.of("Noto Mono", "Noto Sans Mono", "Courier New", "DejaVu Sans Mono",
          "Liberation Mono");
      case "cursive" -> List.of("Yellowtail", "Comic Sans MS", "URW Chancery L");
      case "fantasy" -> List.of("Sedgwick Ave Display", "Impact", "Papyrus");
      // Common Windows families → metric-compatible open equivalents.
      case "arial", "helvetica", "arimo" -> List.of(generic, "Liberation Sans", "Arimo");
      case "courier new", "courier", "cousine" -> List.of(generic, "Liberation Mono", "Cousine");
      default -> List.of(generic);
    };
  }

  /**
   * Face memo keyed as in face(); it lives as long as this SvgText.
   */
  private final Map<String, FontFace> cache = new HashMap<>();
  /** Resolved faces of each font-family list, keyed like {@link #face}. */
  private final Map<String, List<FontFace>> listed = new HashMap<>();

  /** All faces down the font-family list, resolved and without duplicates. */
  private List<FontFace> listed(SvgStyle st) {
    // Unlike face(), no serif or find fallback is applied, so the list holds only faces that some
    // listed name resolved to and can be empty.
    String fam = st.get("font-family");
    int w = weight(SvgDoc.lower(st.get("font-weight")));
    String sty = SvgDoc.lower(st.get("font-style"));
    boolean italic = sty.startsWith("italic") || sty.startsWith("oblique");
    String key = fam + "|" + w + "|" + italic;
    List<FontFace> hit = listed.get(key);
    if (hit != null) return hit;
    List<FontFace> out = new ArrayList<>();
    for (String raw : Css.splitTopLevel(fam, ',')) {
      String name = raw.strip().replaceAll("^[\"']|[\"']$", "").strip();
      if (name.isEmpty()) continue;
      FontFace ff = resolve(name, w, w >= 600, italic);
      if (ff != null && !out.contains(ff)) out.add(ff);
    }
    listed.put(key, out);
    return out;
  }

  /** Pick fallback faces and font sizes for the whole run. */
  private void fonts(Layout l) {
    // Example with font-family "Arial, Noto Sans JP" and the character あ: if the Arial face lacks
    // it, the list is searched (skipping that same face), then draw.fonts.fallback; if nothing
    // covers it the primary face stays. Whitespace and control characters always keep the primary
    // face.
    for (Ch c : l.chars) {
      if (c.skipped) continue;
      FontFace ff = face(c.style);
      if (!ff.covers(c.cp) && !Character.isWhitespace(c.cp) && !Character.isISOControl(c.cp)) {
        // Other families of the author's list come before the global fallback.
        FontFace hit = null;
        for (FontFace alt : listed(c.style)) {
          if (alt != ff && alt.covers(c.cp)) { hit = alt; break; }
        }
        if (hit == null) hit = draw.fonts.fallback(c.cp, ff);
        if (hit != null) ff = hit;
      }
      c.face = ff;
      c.size = c.style.fontSize;
    }
  }

  private float spacing(SvgStyle st, String prop) {
    String v = st.get(prop).strip();
    // Empty or "normal" means no extra spacing; em and percent values resolve against the font
    // size, and an unparseable value gives the 0 fallback.
    if (v.isEmpty() || v.equalsIgnoreCase("normal")) return 0;
    return SvgDraw.length(v, st.fontSize, st.fontSize, 0);
  }

  /**
   * Offset of the character's origin for a dominant-baseline/alignment-baseline value,
   * in user units, from the font's ascent, descent and x-height (0.5 em when unset).
   */
  private static float baseline(Ch c, String db) {
    // The result is added to y, so positive values move the glyph down. Example at size 20 with
    // ascent 16 and descent -4: central gives (16 - 4) / 2 = 6 and text-before-edge gives 16.
    FontFace ff = c.face;
    FontMetrics m = ff.metrics();
    float upem = ff.unitsPerEm();
    float asc = (m.useTypoMetrics() ? m.typoAscender() : m.hheaAscender()) / upem * c.size;
    float dsc = (m.useTypoMetrics() ? m.typoDescender() : m.hheaDescender()) / upem * c.size;
    float xh = (m.xHeight() > 0 ? m.xHeight() / upem : 0.5f) * c.size;
    return switch (db) {
      case "middle" -> xh / 2; // x-height middle, not the em's
      case "central" -> (asc + dsc) / 2;
      case "hanging" -> asc * 0.8f;
      case "text-before-edge", "text-top", "before-edge" -> asc;
      case "text-after-edge", "text-bottom", "after-edge", "ideographic" -> dsc;
      case "mathematical" -> xh / 2 + 0.05f * c.size;
      default -> 0; // alphabetic, auto, baseline, use-script, no-change
    };
  }

  private void position(
      Layout l,
      float[] ax,
      float[] ay,
      float[] dx,
      float[] dy,
      float[] rot,
      Element text,
      SvgStyle style) {
    // cx, cy is the running pen. A new chunk starts at the first kept character, at any explicit x
    // or y, and at entering or leaving a textPath; chunks collects each as inclusive [first, last]
    // indices for anchor().
    float cx = 0;
    float cy = 0; // running pen position
    int chunkFirst = -1;
    int chunkLast = -1;
    List<int[]> chunks = new ArrayList<>(); // [first,last] char indices per text chunk
    for (int i = 0; i < l.chars.size(); i++) {
      Ch c = l.chars.get(i);
      if (c.skipped) continue;
      boolean newChunk = chunkFirst < 0;
      if (!Float.isNaN(ax[i])) {
        // x/y override the dx-accumulated position and anchor the new chunk.
        cx = ax[i];
        newChunk = true;
      }
      // On a path the character's y later becomes its offset across the path, so only dy adjusts
      // it.
      if (!Float.isNaN(ay[i]) && c.path == null) {
        // On a path, y is not an absolute position.
        cy = ay[i];
        newChunk = true;
      }
      Element prev = chunkLast >= 0 ? l.chars.get(chunkLast).path : null;
      // The last placed character's path is compared with this one's; for the very first character
      // only entering a path counts.
      if (chunkLast >= 0 ? c.path != prev : c.path != null) {
        // Entering a path restarts the pen at x (default 0) and y 0.
        newChunk = true;
        if (c.path != null) {
          // A textPath without usable geometry hides each of its characters.
          if (flat(c.path) == null) { c.skipped = true; continue; } // no valid geometry
          if (Float.isNaN(ax[i])) cx = 0;
          cy = 0;
        } else if (prev != null) {
          // Leaving a path: resume at the point the pen reached along it.
          float[] end = pathEnd(prev, cx);
          if (end != null) {
            if (Float.isNaN(ax[i])) cx = end[0];
            if (Float.isNaN(ay[i])) cy = end[1];
          }
        }
      }
      if (newChunk) {
        if (chunkFirst >= 0) chunks.add(new int[] {chunkFirst, chunkLast});
        chunkFirst = i;
        // Chunks that need shaping lay out as a whole when rotation is uniform and
        // no per-character offset lands inside.
        int end2 = chunkEnd(l, i, ax, ay);
        if (c.path == null && shapeable(l, i, end2, dx, dy, rot)) {
          float sx = cx + dx[i];
          cy += dy[i];
          cx = shapeChunk(l, i, end2, sx, cy, Float.isNaN(rot[i]) ? 0 : rot[i]);
          for (int k = i; k < end2; k++) if (!l.chars.get(k).skipped) chunkLast = k;
          i = end2 - 1;
          continue;
        }
      }
      cx += dx[i];
      cy += dy[i];
      c.x = cx;
      c.y = cy;
      c.rotate = Float.isNaN(rot[i]) ? 0 : rot[i];
      // Advances come from the chosen face at the character's size; control characters take no
      // width.
      float adv = c.face.advance(c.cp, c.size);
      if (Character.isISOControl(c.cp)) adv = 0;
      // OpenType pair kerning within a contiguous same-face run, honoring the
      // kerning / font-kerning properties.
      if (!newChunk
          && chunkLast >= 0
          && l.chars.get(chunkLast).face == c.face
          && !SvgDoc.lower(c.style.get("font-kerning")).equals("none")
          && !SvgDoc.lower(c.style.get("kerning")).equals("0")) {
        int k = c.face.pairKerning(l.chars.get(chunkLast).cp, c.cp);
        if (k != 0) {
          float kd = k * c.size / c.face.unitsPerEm();
          cx += kd;
          c.x += kd; // the kerned character moves right, not just the pen after it
        }
      }
      // CSS letter-spacing/word-spacing widen the pen step but never change the origin.
      float ls = spacing(c.style, "letter-spacing");
      float ws = c.cp == ' ' ? spacing(c.style, "word-spacing") : 0f;
      c.advance = adv;
      cx += adv + ls + ws;
      chunkLast = i;
    }
    if (chunkFirst >= 0) chunks.add(new int[] {chunkFirst, chunkLast});
    // Spans with their own textLength adjust their characters; if none applied, the
    // text element's textLength covers the whole run.
    boolean consumed = false;
    // Span-level textLength runs first; if any applied, the text element's own textLength is
    // ignored. Both run before anchoring so text-anchor sees the final widths.
    for (Span sp : l.spans)
      if (sp.element() != text && SvgDoc.has(sp.element(), "textLength"))
        consumed |= textLength(l, sp.element(), sp.style(), sp.start(), sp.end());
    if (!consumed) textLength(l, text, style, 0, l.chars.size());
    for (int[] ck : chunks) anchor(l, ck[0], ck[1]);

    // Baseline offset: the baseline-shift of every enclosing span below the text
    // element, plus the character's alignment or dominant baseline.
    for (int i = 0; i < l.chars.size(); i++) {
      Ch c = l.chars.get(i);
      if (c.skipped) continue;
      float shift = 0;
      for (Span sp : l.spans)
        if (i >= sp.start() && i < sp.end() && sp.element() != text) shift += shiftOf(sp.style());
      String db = SvgDoc.lower(c.style.own("alignment-baseline", ""));
      if (db.isEmpty() || db.equals("auto") || db.equals("baseline"))
        db = SvgDoc.lower(c.style.get("dominant-baseline"));
      c.shift = shift + baseline(c, db);
    }
    paths(l);
  }

  /** Does this style flow characters in vertical columns? */
  static boolean vertical(SvgStyle st) {
    // Any other writing-mode value lays out horizontally.
    String wm = SvgDoc.lower(st.get("writing-mode"));
    return wm.equals("tb") || wm.equals("tb-rl") || wm.equals("vertical-rl") || wm.equals("vertical-lr");
  }

  /** CJK ideographs and kana stand upright in vertical text; all else rotates 90°. */
  private static boolean upright(int cp) {
    // Script decides first; otherwise only the CJK symbols block U+3000–U+303F and the
    // halfwidth/fullwidth block U+FF00–U+FFEF stand upright. Latin letters and digits rotate.
    Character.UnicodeScript s = Character.UnicodeScript.of(cp);
    return switch (s) {
      case HAN, HIRAGANA, KATAKANA, HANGUL, BOPOMOFO, YI -> true;
      // CJK symbols and punctuation, halfwidth and fullwidth forms.
      default -> (cp >= 0x3000 && cp <= 0x303F) || (cp >= 0xFF00 && cp <= 0xFFEF);
    };
  }

  /**
   * Vertical flow: x/dx place the column, y/dy advance down it. Upright glyphs keep
   * their orientation; all others rotate 90° along the column.
   */
  private void vertical(Layout l, float[] ax, float[] ay, float[] dx, float[] dy, float[] rot,
      Element text, SvgStyle style) {
    // cx places the column across the page; cy is the pen down the column. A chunk starts at the
    // first kept character or at any explicit x or y, and dy moves only the current glyph and
    // everything after it through pen.
    float cx = 0, cy = 0;
    int chunkFirst = -1, chunkLast = -1;
    List<int[]> chunks = new ArrayList<>();
    for (int i = 0; i < l.chars.size(); i++) {
      Ch c = l.chars.get(i);
      if (c.skipped) continue;
      if (c.path != null) { c.skipped = true; continue; } // no textPath in vertical text
      boolean newChunk = chunkFirst < 0;
      if (!Float.isNaN(ax[i])) {
        cx = ax[i];
        newChunk = true;
      }
      if (!Float.isNaN(ay[i])) { cy = ay[i]; newChunk = true; }
      if (newChunk) {
        if (chunkFirst >= 0) chunks.add(new int[] {chunkFirst, chunkLast});
        chunkFirst = i;
      }
      cx += dx[i];
      float glyphY = cy + dy[i];
      FontMetrics m = c.face.metrics();
      float upem = c.face.unitsPerEm();
      float asc = (m.useTypoMetrics() ? m.typoAscender() : m.hheaAscender()) / upem * c.size;
      float dsc = (m.useTypoMetrics() ? m.typoDescender() : m.hheaDescender()) / upem * c.size;
      float adv = Character.isISOControl(c.cp) ? 0 : c.face.advance(c.cp, c.size);
      float rotDeg = Float.isNaN(rot[i]) ? 0 : rot[i];
      double r = Math.toRadians(rotDeg);
      float rcos = (float) Math.cos(r), rsin = (float) Math.sin(r);
      float pen;
      // Rotation turns the offset (h, v) about the pen. Example at size 20, ascent 16, descent -4:
      // v = 6 + 10 = 16, so the baseline sits 16 below the pen and inlineStart is 4 above it. The
      // pen always moves a full em, whatever the advance.
      if (upright(c.cp)) {
        // Upright glyph centered on the column, its em box below the pen.
        float h = -adv / 2;
        float v = (asc + dsc) / 2 + c.size / 2;
        c.x = cx + h * rcos - v * rsin;
        c.y = glyphY + h * rsin + v * rcos;
        c.inlineStart = glyphY + v - c.size;
        c.rotate = rotDeg;
        c.advance = adv;
        pen = glyphY + c.size;
      } else {
        // A run of complex-script characters without per-character overrides
        // shapes once and lies sideways along the column.
        if (complex(c.cp) && c.face.shapeable() && Float.isNaN(rot[i])) {
          int j = i + 1;
          StringBuilder run = new StringBuilder().appendCodePoint(c.cp);
          while (j < l.chars.size()) {
            Ch n = l.chars.get(j);
            if (n.skipped || n.path != null || n.face != c.face || n.style != c.style
                || !complex(n.cp) || !Float.isNaN(ax[j]) || !Float.isNaN(ay[j]) || dx[j] != 0
                || dy[j] != 0 || !Float.isNaN(rot[j])) break;
            run.appendCodePoint(n.cp);
            j++;
          }
          byte bd = Character.getDirectionality(c.cp);
          boolean rtl = bd == Character.DIRECTIONALITY_RIGHT_TO_LEFT
              || bd == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
          GlyphRun gr = c.face.shape(run.toString(), rtl);
          float w = gr.width(c.size);
          float mid = (asc + dsc) / 2;
          for (int k = i; k < j; k++) {
            Ch kc = l.chars.get(k);
            kc.x = cx - mid;
            kc.y = glyphY;
            kc.inlineStart = glyphY;
            kc.rotate = 90;
            kc.advance = k == i ? w : 0;
            kc.inUnit = k != i;
            kc.anchorIndex = Math.round((glyphY + w) * 1000);
          }
          c.shaped = gr;
          cy = glyphY + (w + spacing(c.style, "letter-spacing"));
          chunkLast = j - 1;
          i = j - 1;
          continue;
        }
        // Pair kerning between sideways glyphs of the same face.
        if (chunkLast >= 0 && l.chars.get(chunkLast).face == c.face
            && !upright(l.chars.get(chunkLast).cp)
            && !SvgDoc.lower(c.style.get("font-kerning")).equals("none"))
          glyphY += c.face.pairKerning(l.chars.get(chunkLast).cp, c.cp) * c.size
              / c.face.unitsPerEm();
        // Sideways glyph: rotated 90°, its ascent/descent band centered on the column.
        float s = (asc + dsc) / 2;
        c.x = cx - s * rcos;
        c.y = glyphY - s * rsin;
        c.inlineStart = glyphY;
        c.rotate = 90 + rotDeg;
        c.advance = adv;
        pen = glyphY + adv;
      }
      // The inline end is stored as an integer in thousandths: pen 12.3456 gives 12346.
      // verticalLength and the anchoring below read it back divided by 1000.
      c.anchorIndex = Math.round(pen * 1000);
      float ls = spacing(c.style, "letter-spacing");
      float ws = c.cp == ' ' ? spacing(c.style, "word-spacing") : 0f;
      cy = pen + (ls + ws);
      chunkLast = i;
    }
    if (chunkFirst >= 0) chunks.add(new int[] {chunkFirst, chunkLast});
    // Only the text element's own textLength applies in vertical text, and it runs before
    // anchoring.
    verticalLength(l, text, style);
    // text-anchor per column chunk, over its inline extent.
    for (int[] ck : chunks) {
      Ch c0 = l.chars.get(ck[0]);
      float lo = Float.NaN, hi = Float.NaN;
      String anc = SvgDoc.lower(c0.style.get("text-anchor"));
      for (int i = ck[0]; i <= ck[1]; i++) {
        Ch c = l.chars.get(i);
        if (c.skipped) continue;
        float s2 = c.inlineStart, e = c.anchorIndex / 1000f;
        lo = Float.isNaN(lo) ? s2 : Math.min(lo, s2);
        hi = Float.isNaN(hi) ? e : Math.max(hi, e);
      }
      if (Float.isNaN(lo)) continue;
      float shift = anc.equals("middle") ? -(hi - lo) / 2 : anc.equals("end") ? -(hi - lo) : 0;
      shift += c0.inlineStart - lo; // measured from the chunk's first character
      if (shift == 0) continue;
      for (int i = ck[0]; i <= ck[1]; i++) {
        Ch c = l.chars.get(i);
        c.y += shift;
        c.inlineStart += shift;
      }
    }
  }

  /** textLength for vertical text: fits the inline extent along y. */
  private void verticalLength(Layout l, Element e, SvgStyle style) {
    // A missing, unparseable or negative textLength leaves the layout unchanged, as does an extent
    // that is not positive.
    float tl = SvgDraw.length(SvgDoc.attr(e, "textLength"), style.fontSize, draw.vh(), Float.NaN);
    if (!(tl >= 0)) return;
    int first = -1, last = -1, caps = 0;
    for (int i = 0; i < l.chars.size(); i++) {
      Ch c = l.chars.get(i);
      // caps counts unit heads only, so a shaped run counts as one character.
      if (c.skipped || c.inUnit) continue; // shaped-unit members ride their head
      if (first < 0) first = i;
      last = i;
      caps++;
    }
    if (first < 0) return;
    float start = l.chars.get(first).inlineStart;
    float current = l.chars.get(last).anchorIndex / 1000f - start;
    if (!(current > 0)) return;
    if (SvgDoc.lower(SvgDoc.attr(e, "lengthAdjust")).equals("spacingandglyphs")) {
      // Scale about the extent's start; upright glyphs stretch vertically, sideways
      // glyphs along their own x.
      float s = tl / current;
      for (Ch c : l.chars) {
        if (c.skipped) continue;
        c.y = start + (c.y - start) * s;
        c.inlineStart = start + (c.inlineStart - start) * s;
        c.anchorIndex = Math.round((start + (c.anchorIndex / 1000f - start) * s) * 1000);
        if (upright(c.cp)) c.scaleY = s;
        else {
          c.scaleX = s;
          c.advance *= s;
        }
      }
    } else if (caps > 1) {
      // Spacing adjusted: an equal gap after each character but the last.
      float delta = (tl - current) / (caps - 1);
      int k = -1;
      for (Ch c : l.chars) {
        if (c.skipped) continue;
        if (!c.inUnit) k++;
        c.y += delta * k;
        c.inlineStart += delta * k;
        c.anchorIndex += Math.round(delta * k * 1000);
      }
    }
  }

  /** One past the last char before the next explicit x/y or path change after {@code i}. */
  private static int chunkEnd(Layout l, int i, float[] ax, float[] ay) {
    // Skipped characters never end a chunk.
    Element p = l.chars.get(i).path;
    for (int k = i + 1; k < l.chars.size(); k++) {
      Ch c = l.chars.get(k);
      if (c.skipped) continue;
      if (!Float.isNaN(ax[k]) || !Float.isNaN(ay[k]) || c.path != p) return k;
    }
    return l.chars.size();
  }

  /** Scripts that need shaping. */
  private static boolean complex(int cp) {
    // Latin text with combining marks is handled through marked() instead.
    Character.UnicodeScript s = Character.UnicodeScript.of(cp);
    return switch (s) {
      case ARABIC, HEBREW, SYRIAC, THAANA, NKO, DEVANAGARI, BENGALI, GURMUKHI, GUJARATI, ORIYA,
          TAMIL, TELUGU, KANNADA, MALAYALAM, SINHALA, THAI, LAO, TIBETAN, MYANMAR, KHMER -> true;
      default -> false;
    };
  }

  /** Non-spacing and enclosing marks. */
  private static boolean marked(int cp) {
    int t = Character.getType(cp);
    return t == Character.NON_SPACING_MARK || t == Character.ENCLOSING_MARK;
  }

  /** A chunk takes the shaping path only when it needs shaping and has no inner offsets or rotation changes. */
  private static boolean shapeable(
      Layout l, int i, int end, float[] dx, float[] dy, float[] rot) {
    // Example: an Arabic word with dx only on its first character qualifies; a dx on its third
    // does not, nor does a rotate value differing from the first character's. Plain Latin with no
    // marks never qualifies.
    boolean script = false;
    for (int k = i; k < end; k++) {
      Ch c = l.chars.get(k);
      if (c.skipped) continue;
      if (k > i && (dx[k] != 0 || dy[k] != 0)
          || (!Float.isNaN(rot[k]) && rot[k] != rot[i])) return false;
      if (complex(c.cp) || marked(c.cp)) script = true;
    }
    return script;
  }

  /**
   * Lays out one chunk that needs shaping: bidi runs in visual order, each split into
   * segments of one face and style. Returns the pen's end position.
   */
  private float shapeChunk(Layout l, int i, int end, float x, float y, float rot) {
    // members are the kept character indices; offs gives each one's UTF-16 offset plus a final end
    // offset, so Bidi's offsets can be mapped back to characters.
    List<Integer> members = new ArrayList<>();
    StringBuilder sb = new StringBuilder();
    List<Integer> offs = new ArrayList<>(); // UTF-16 offsets, for Bidi segmentation
    for (int k = i; k < end; k++) {
      Ch c = l.chars.get(k);
      if (c.skipped) continue;
      members.add(k);
      offs.add(sb.length());
      sb.appendCodePoint(c.cp);
    }
    offs.add(sb.length());
    // direction:rtl sets the paragraph base for reordering.
    boolean dirRtl = SvgDoc.lower(l.chars.get(members.get(0)).style.get("direction")).equals("rtl");
    Bidi bidi = new Bidi(sb.toString(), dirRtl ? Bidi.DIRECTION_RIGHT_TO_LEFT : 0);
    // Runs are reordered into visual order from their levels; map[r] is then the logical run drawn
    // r-th from the left.
    int n = bidi.getRunCount();
    byte[] levels = new byte[n];
    Integer[] map = new Integer[n];
    for (int r = 0; r < n; r++) {
      levels[r] = (byte) bidi.getRunLevel(r);
      map[r] = r;
    }
    Bidi.reorderVisually(levels, 0, map, 0, n);

    float pen = x;
    for (int r : map) {
      int rs = bidi.getRunStart(r), re = bidi.getRunLimit(r);
      boolean rtl = (bidi.getRunLevel(r) & 1) == 1;
      // Split the bidi run by face/style so each segment draws in its own font, then
      // shape whole logical segments.
      List<int[]> segs = new ArrayList<>(); // [firstMember, endMember)
      // Example: members a, U+1F600 (two UTF-16 units), b give offs [0, 1, 3, 4]; a run over
      // offsets 1..4 maps to members 1 through 2 (lo 1, hi 3).
      int segStart = -1, lo = lowerBound(offs, rs, members.size()), hi = lowerBound(offs, re, members.size());
      for (int m = lo; m < hi; m++) {
        Ch c = l.chars.get(members.get(m));
        if (segStart >= 0 && (l.chars.get(members.get(segStart)).face != c.face
            || l.chars.get(members.get(segStart)).style != c.style)) {
          segs.add(new int[] {segStart, m});
          segStart = m;
        } else if (segStart < 0) segStart = m;
      }
      if (segStart >= 0) segs.add(new int[] {segStart, hi});
      // Segments are reversed so the visually leftmost one is laid out first; glyph order inside a
      // segment is left to the shaper via the rtl flag.
      if (rtl) Collections.reverse(segs); // segments run right to left
      for (int[] sg : segs) {
        Ch c0 = l.chars.get(members.get(sg[0]));
        StringBuilder s = new StringBuilder();
        // Any RTL segment is shaped even without complex characters. Marks-only segments with
        // extra spacing take the cluster branch; other shapeable segments are shaped whole; the
        // rest use plain advances.
        boolean script = rtl, complex = rtl;
        for (int m = sg[0]; m < sg[1]; m++) {
          int cp = l.chars.get(members.get(m)).cp;
          s.appendCodePoint(cp);
          script |= complex(cp) || marked(cp);
          complex |= complex(cp);
        }
        if (script && !complex && c0.face.shapeable()
            && (spacing(c0.style, "letter-spacing") != 0
                || spacing(c0.style, "word-spacing") != 0)) {
          // With extra spacing, each base shapes together with its combining marks
          // and the spacing follows each such cluster.
          for (int g = sg[0]; g < sg[1]; ) {
            int ge = g + 1;
            while (ge < sg[1] && marked(l.chars.get(members.get(ge)).cp)) ge++;
            Ch gh = l.chars.get(members.get(g));
            float adv;
            if (ge - g > 1) {
              StringBuilder gb = new StringBuilder();
              for (int m = g; m < ge; m++) gb.appendCodePoint(l.chars.get(members.get(m)).cp);
              GlyphRun gr = gh.face.shape(gb.toString(), false);
              adv = gr.width(gh.size);
              gh.shaped = gr;
            } else adv = Character.isISOControl(gh.cp) ? 0 : gh.face.advance(gh.cp, gh.size);
            for (int m = g; m < ge; m++) {
              Ch ch = l.chars.get(members.get(m));
              ch.x = pen;
              ch.y = y;
              ch.rotate = rot;
              ch.advance = m == g ? adv : 0;
              ch.inUnit = m != g;
            }
            pen += adv + spacing(gh.style, "letter-spacing")
                + (gh.cp == ' ' ? spacing(gh.style, "word-spacing") : 0);
            g = ge;
          }
          continue;
        }
        if (script && c0.face.shapeable()) {
          GlyphRun gr = c0.face.shape(s.toString(), rtl);
          float adv = gr.width(c0.size);
          for (int m = sg[0]; m < sg[1]; m++) {
            Ch ch = l.chars.get(members.get(m));
            ch.x = pen;
            ch.y = y;
            ch.rotate = rot;
            ch.advance = 0;
            ch.inUnit = m != sg[0];
          }
          // Members after the head are inUnit with zero advance, so later phases and draw() treat
          // the segment as one unit.
          c0.shaped = gr; // the first character draws the whole run
          c0.advance = adv;
          pen += adv; // no letter/word-spacing on shaped runs
        } else for (int m = sg[0]; m < sg[1]; m++) {
          // Unshaped text: plain advances, characters reversed within RTL runs.
          Ch ch = l.chars.get(members.get(rtl ? sg[1] - 1 - (m - sg[0]) : m));
          ch.x = pen;
          ch.y = y;
          ch.rotate = rot;
          ch.advance = Character.isISOControl(ch.cp) ? 0 : ch.face.advance(ch.cp, ch.size);
          pen += ch.advance + spacing(ch.style, "letter-spacing")
              + (ch.cp == ' ' ? spacing(ch.style, "word-spacing") : 0);
        }
      }
    }
    return pen;
  }

  /** Index of the first of the first {@code size} entries that is ≥ {@code v} (entries ascend). */
  private static int lowerBound(List<Integer> a, int v, int size) {
    // Standard binary search over the first size entries; returns size when every entry is below
    // v.
    int lo = 0, hi = size;
    while (lo < hi) {
      int mid = (lo + hi) >>> 1;
      if (a.get(mid) < v) lo = mid + 1;
      else hi = mid;
    }
    return lo;
  }

  /** Baseline-shift offset for one span (down for sub, up for super). */
  private float shiftOf(SvgStyle st) {
    // Only the span's own baseline-shift counts. The variable named upem holds the font size: sub
    // moves down by the face's subscript offset times that size, super moves up. A length such as
    // "5" moves up 5 units, percentages resolve against the font size.
    String v = SvgDoc.lower(st.own("baseline-shift", "0"));
    float upem = st.fontSize;
    return switch (v) {
      case "sub" -> face(st).subscriptOffset() * upem;
      case "super" -> -face(st).superscriptOffset() * upem;
      case "baseline", "0", "" -> 0;
      default -> -SvgDraw.length(v, st.fontSize, st.fontSize, 0);
    };
  }

  /**
   * Applies {@code e}'s textLength to the characters [from, to): spacing adds an equal
   * gap between characters, spacingAndGlyphs scales them horizontally. Returns whether
   * a textLength applied.
   */
  private boolean textLength(Layout l, Element e, SvgStyle style, int from, int to) {
    // The band runs from the first head's origin to the last head's right edge. Example for
    // spacingAndGlyphs: band 80, textLength 100 gives s = 1.25, and a character 40 past the start
    // moves to 50 past it with scaleX 1.25.
    float tl = SvgDraw.length(SvgDoc.attr(e, "textLength"), style.fontSize, draw.vw(), Float.NaN);
    if (!(tl >= 0)) return false;
    int first = -1, last = -1, caps = 0;
    for (int i = from; i < to; i++) {
      Ch c = l.chars.get(i);
      if (c.skipped || c.inUnit) continue; // shaped-unit members ride their head
      if (first < 0) first = i;
      last = i;
      caps++;
    }
    if (first < 0) return false;
    Ch a = l.chars.get(first), b = l.chars.get(last);
    float current = b.x + b.advance - a.x;
    if (!(current > 0)) return false;
    if (SvgDoc.lower(SvgDoc.attr(e, "lengthAdjust")).equals("spacingandglyphs")) {
      // Scale positions and advances about the first character's origin; anchor()
      // runs after this, on the scaled band.
      float s = tl / current;
      for (int i = first; i < to; i++) {
        Ch c = l.chars.get(i);
        if (c.skipped) continue;
        c.x = a.x + (c.x - a.x) * s;
        c.scaleX = s;
        c.advance *= s;
      }
    } else if (caps > 1) {
      // Spacing adjusted: an equal gap after each character but the last, so the
      // first origin stays put and the band ends exactly at textLength.
      float delta = (tl - current) / (caps - 1);
      // Example: band 70, textLength 100, 4 heads: delta 10, so heads move 0, 10, 20, 30 and the
      // band ends exactly at 100.
      int k = -1;
      for (int i = first; i < to; i++) {
        Ch c = l.chars.get(i);
        if (c.skipped) continue;
        if (!c.inUnit) k++;
        c.x += delta * k;
      }
    }
    return true;
  }

  /** text-anchor on the leading segment, over the laid-out band. */
  private void anchor(Layout l, int from, int to) {
    // Under rtl an unset anchor counts as start and therefore anchors the right edge. Example:
    // band 10..70 whose first character starts at 10, anchor end: dx = -60, so the band ends at
    // the first character's origin.
    Ch first = l.chars.get(from);
    String anchor = SvgDoc.lower(first.style.get("text-anchor"));
    // In rtl, "start" means the right edge and "end" the left.
    if (SvgDoc.lower(first.style.get("direction")).equals("rtl"))
      anchor = anchor.equals("end") ? "start" : (anchor.equals("start") || anchor.isEmpty()) ? "end" : anchor;
    float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
    for (int i = from; i <= to; i++) {
      Ch c = l.chars.get(i);
      if (c.skipped) continue;
      lo = Math.min(lo, c.x);
      hi = Math.max(hi, c.x + c.advance);
    }
    // A chunk whose characters were all skipped leaves lo above hi and is not moved.
    if (lo > hi) return;
    float dx =
        (anchor.equals("middle") ? -(hi - lo) / 2 : anchor.equals("end") ? -(hi - lo) : 0)
            // measured from the chunk's first character, not the band's left edge
            + (first.x - lo);
    for (int i = from; i <= to; i++) l.chars.get(i).x += dx;
  }

  /** A flattened path: user-space points, each tagged with its start arc length. */
  private record Flat(float[] xs, float[] ys, float[] lens, float total) {}

  /**
   * Memo per textPath element; null entries are stored too, so containsKey tells a known missing
   * geometry from an unvisited one.
   */
  private final Map<Element, Flat> flats = new HashMap<>();

  /** The textPath's geometry ({@code path} attribute or referenced element), flattened. */
  private Flat flat(Element tp) {
    if (flats.containsKey(tp)) return flats.get(tp);
    Shape shape = null;
    String d = SvgDoc.attr(tp, "path");
    // The path attribute is charged by its length, and strings over that length are cached as
    // having no geometry.
    draw.charge(d.length());
    if (d.length() > 8000000) { flats.put(tp, null); return null; }
    if (!d.isBlank()) {
      shape = SvgPath.parse(d);
    } else {
      // A referenced element's geometry is built from its own style with its own transform
      // applied.
      Element ref = draw.doc.target(tp);
      if (ref != null) {
        String ln = SvgDoc.local(ref);
        SvgStyle rs = draw.domStyle(ref);
        shape = draw.geometry(ref, rs, ln);
        AffineTransform m = draw.transform(rs, ref);
        if (shape != null && m != null) shape = m.createTransformedShape(shape);
      }
    }
    if (shape == null) {
      flats.put(tp, null);
      return null;
    }
    List<float[]> pts = new ArrayList<>();
    Rectangle2D b = shape.getBounds2D();
    // Flatness is 1/2000 of the larger bounding dimension, at least 1e-6: a 400 by 100 path is
    // flattened to within 0.2 units.
    PathIterator it =
        shape.getPathIterator(null, Math.max(1e-6, Math.max(b.getWidth(), b.getHeight()) / 2000));
    float[] c = new float[6], start = new float[2];
    boolean open = false;
    while (!it.isDone() && pts.size() < MAX_CHARS) {
      switch (it.currentSegment(c)) {
        case PathIterator.SEG_MOVETO -> {
          start[0] = c[0];
          start[1] = c[1];
          // The third entry marks a moveto after an earlier subpath, which the arc-length pass
          // treats as a jump.
          if (open) pts.add(new float[] {c[0], c[1], 1}); // jump marker
          else pts.add(new float[] {c[0], c[1]});
          open = true;
        }
        case PathIterator.SEG_LINETO -> pts.add(new float[] {c[0], c[1]});
        case PathIterator.SEG_CLOSE -> {
          // A close segment adds its subpath's starting point again.
          if (!pts.isEmpty()) pts.add(new float[] {start[0], start[1]});
        }
        default -> {}
      }
      it.next();
    }
    // Fewer than two points give no arc length to place glyphs on.
    if (pts.size() < 2) {
      flats.put(tp, null);
      return null;
    }
    float[] x = new float[pts.size()], y = new float[pts.size()], len = new float[pts.size()];
    for (int i = 0; i < pts.size(); i++) {
      x[i] = pts.get(i)[0];
      y[i] = pts.get(i)[1];
      if (i > 0) {
        boolean jump = pts.get(i).length > 2;
        // A jump (new moveto) starts a new subpath at nearly the same arc length —
        // a negligible epsilon separates the samples.
        len[i] = len[i - 1] + (jump ? 1e-4f : (float) Math.hypot(x[i] - x[i - 1], y[i] - y[i - 1]));
      }
    }
    Flat f = new Flat(x, y, len, len[len.length - 1]);
    flats.put(tp, f);
    return f;
  }

  /** The point {@code along} past the textPath's start offset, clamped to the path; null without geometry. */
  private float[] pathEnd(Element tp, float along) {
    // The arc position is clamped to [0, total], found by binary search in the cumulative lengths
    // (exact hit or insertion point) and interpolated on the segment ending there. Example:
    // lengths [0, 10, 30] and position 20 give segment 2 with t = 0.5, its midpoint.
    Flat f = flat(tp);
    if (f == null) return null;
    float at = Math.max(0f, Math.min(f.total(), offset(tp, f) + along));
    int s = Arrays.binarySearch(f.lens(), at);
    int seg = Math.max(1, Math.min(f.lens().length - 1, s < 0 ? -s - 1 : s));
    float span = f.lens()[seg] - f.lens()[seg - 1];
    float t = span > 0 ? (at - f.lens()[seg - 1]) / span : 0;
    return new float[] {f.xs()[seg - 1] + (f.xs()[seg] - f.xs()[seg - 1]) * t,
        f.ys()[seg - 1] + (f.ys()[seg] - f.ys()[seg - 1]) * t};
  }

  /** The textPath's effective startOffset distance in user units (no clamping). */
  private float offset(Element tp, Flat f) {
    // A percentage scales the path's total; other values resolve as a length against the total.
    // Example: startOffset 50 on a referenced path with pathLength 100 and real length 200 gives
    // 100.
    SvgStyle st = draw.domStyle(tp);
    String off = SvgDoc.attr(tp, "startOffset").strip();
    // A percentage is already proportional to the path's length.
    if (off.endsWith("%"))
      return SvgDraw.number(off.substring(0, off.length() - 1), 0) / 100f * f.total();
    float start = SvgDraw.length(off, st.fontSize, f.total(), 0);
    // A referenced path's pathLength maps the offset onto its real length.
    Element ref = SvgDoc.attr(tp, "path").isBlank() ? draw.doc.target(tp) : null;
    float pl = ref == null ? Float.NaN : SvgDraw.number(SvgDoc.attr(ref, "pathLength"), Float.NaN);
    return pl > 0 ? start * f.total() / pl : start;
  }

  /**
   * Each character's advance midpoint is placed on the path; if it falls outside [0, total] the
   * character is hidden.
   */
  private void paths(Layout l) {
    for (int i = 0; i < l.chars.size(); i++) {
      Ch c = l.chars.get(i);
      if (c.skipped || c.path == null) continue;
      Flat f = flat(c.path);
      if (f == null) { c.skipped = true; continue; } // textPath with no geometry → invisible
      float at = offset(c.path, f) + c.x + c.advance / 2;
      if (at < 0 || at > f.total()) { c.skipped = true; continue; } // beyond the geometry: paints nothing
      int s = Arrays.binarySearch(f.lens(), at);
      int seg = Math.max(1, Math.min(f.lens().length - 1, s < 0 ? -s - 1 : s));
      float span = f.lens()[seg] - f.lens()[seg - 1];
      float t = span > 0 ? (at - f.lens()[seg - 1]) / span : 0;
      float x0 = f.xs()[seg - 1], y0 = f.ys()[seg - 1], x1 = f.xs()[seg], y1 = f.ys()[seg];
      float px = x0 + (x1 - x0) * t, py = y0 + (y1 - y0) * t;
      float tan = (float) Math.atan2(y1 - y0, x1 - x0);
      c.onPath = true;
      c.pathAngle = tan;
      // Center the glyph on its mid-advance, riding the tangent, with the char's
      // y plus baseline offset as the normal offset.
      double cs = Math.cos(tan), sn = Math.sin(tan);
      // y plus shift becomes the offset across the path, and shift is cleared so draw() does not
      // add it again; the origin is then set half an advance back along the tangent.
      float half = c.advance / 2, dy = c.y + c.shift;
      c.shift = 0;
      c.x = (float) (px - cs * half - sn * dy);
      c.y = (float) (py - sn * half + cs * dy);
    }
  }

  void draw(Element text, SvgStyle style, float opacity) throws IOException {
    Layout l = layout(text, style);
    if (l.chars.isEmpty()) return;
    // The union of character boxes is the object bounding box for paint servers in both run() and
    // shapedRun().
    Rectangle2D bbox = bounds(l);

    // Coalesce adjacent characters that share face, size, style and placement and
    // follow on from each other into runs drawn as one string.
    for (int i = 0; i < l.chars.size(); ) {
      Ch c = l.chars.get(i);
      if (c.skipped || c.inUnit) { i++; continue; }
      if (c.shaped != null) { shapedRun(c, bbox, opacity); i++; continue; }
      int j = i + 1;
      // Joining requires the next kept character to start within 0.01 of where this one's advance
      // and spacing end, on the same y, with identical face, style, size, shift, scales,
      // visibility and opacity; any rotation, path or shaped unit breaks the run. Skipped
      // characters inside [i, j) are dropped by run().
      float nextX = c.x + c.advance + extra(c);
      while (j < l.chars.size()) {
        Ch n = l.chars.get(j);
        if (n.skipped) { j++; continue; }
        if (n.inUnit || n.shaped != null || n.face != c.face || n.style != c.style
            || n.size != c.size || n.rotate != 0 || c.rotate != 0 || n.onPath
            || c.onPath || Math.abs(n.x - nextX) > .01f || n.y != c.y
            || n.shift != c.shift || n.scaleX != c.scaleX
            || n.scaleY != c.scaleY
            || n.hidden != c.hidden || n.opacity != c.opacity) break;
        nextX = n.x + n.advance + extra(n);
        j++;
      }
      run(l, i, j, bbox, opacity);
      i = j;
    }
    // Decorations are painted after all glyphs.
    decorations(l, text, style, bbox, opacity);
  }

  /** CSS letter-spacing/word-spacing applied after a character's advance. */
  private float extra(Ch c) {
    return spacing(c.style, "letter-spacing") + (c.cp == ' ' ? spacing(c.style, "word-spacing") : 0);
  }

  /** Draw one same-run slice [a, b) with its shared style. */
  private void run(Layout l, int a, int b, Rectangle2D bbox, float opacity) throws IOException {
    Ch first = l.chars.get(a);
    StringBuilder sb = new StringBuilder();
    for (int i = a; i < b; i++) {
      Ch c = l.chars.get(i);
      if (!c.skipped) sb.appendCodePoint(c.cp);
    }
    String s = sb.toString();
    // A run of only whitespace paints nothing unless it contains a no-break space.
    if (s.isBlank() && !s.contains("\u00a0")) return;

    SvgStyle st = first.style;
    AffineTransform raw = draw.raw();
    SvgDraw.Paint fill = draw.paint(st.get("fill"), st).inContext(raw, bbox);
    SvgDraw.Paint stroke = draw.paint(st.get("stroke"), st).inContext(raw, bbox);
    float sw = draw.strokeWidth(st);
    boolean vis = !first.hidden;
    float fillA = opacity * first.opacity * Css.opacity(st.get("fill-opacity"));
    float strokeA = opacity * first.opacity * Css.opacity(st.get("stroke-opacity"));
    // Plain solid fill without stroke or path draws as real text.
    boolean plain =
        fill.server() == null
            && (stroke.none() || sw <= 0)
            && !first.onPath;

    PdfCanvas canvas = draw.canvas;
    canvas.save();
    try {
      // Translate, path angle, rotate and scale are applied in the same order as place below, so
      // gb maps the text's bounding box into this run's local space.
      canvas.translate(first.x, first.y + first.shift);
      if (first.onPath) canvas.transform(AffineTransform.getRotateInstance(first.pathAngle));
      if (first.rotate != 0)
        canvas.transform(AffineTransform.getRotateInstance(Math.toRadians(first.rotate)));
      if (first.scaleX != 1 || first.scaleY != 1) canvas.scale(first.scaleX, first.scaleY);
      float ls = spacing(st, "letter-spacing");
      float wsp = spacing(st, "word-spacing");
      // The font size is clamped to [0.01, 10000]; the black color is replaced by the fill color
      // in the visible-text branch.
      TextStyle ts =
          new TextStyle(
              first.face, Math.max(0.01f, Math.min(10000f, first.size)), Color.BLACK,
              ls, 100f, wsp, false);

      if (plain && vis && !fill.none()) {
        float alpha = fillA * fill.alpha();
        // Returning here still restores the canvas through the finally block. Alpha below 1 goes
        // through an extended graphics state's non-stroking alpha.
        if (alpha <= 0) return;
        if (alpha < 1) {
          PDExtendedGraphicsState gs = new PDExtendedGraphicsState();
          gs.setNonStrokingAlphaConstant(alpha);
          canvas.stream().setGraphicsStateParameters(gs);
        }
        canvas.text(s, 0, 0, ts.color(new Color(fill.rgb())));
      } else {
        // Otherwise the text goes in invisibly and the glyph outlines are painted.
        boolean prev = canvas.hideText(true);
        canvas.text(s, 0, 0, ts);
        canvas.hideText(prev);
        if (!vis) return; // hidden text paints nothing
        Path2D glyphOutlines = outline(l, a, b, first);
        if (glyphOutlines == null) return;
        AffineTransform place = new AffineTransform();
        place.translate(first.x, first.y + first.shift);
        if (first.onPath) place.rotate(first.pathAngle);
        if (first.rotate != 0) place.rotate(Math.toRadians(first.rotate));
        if (first.scaleX != 1 || first.scaleY != 1) place.scale(first.scaleX, first.scaleY);
        Rectangle2D gb;
        try {
          gb = place.createInverse().createTransformedShape(bbox).getBounds2D();
        } catch (NoninvertibleTransformException ex) {
          return;
        }
        // paint-order decides whether fill or stroke is painted first over the outlines.
        for (String op : SvgDraw.paintOrder(st.get("paint-order")))
          if (op.equals("fill") && !fill.none()) draw.fill(glyphOutlines, fill, fillA, gb, st);
          else if (op.equals("stroke") && !stroke.none() && sw > 0)
            draw.stroke(glyphOutlines, stroke, strokeA, gb, st, sw);
      }
    } finally {
      canvas.restore();
    }
  }

  /** Draw one shaped unit (a run or a base with its combining marks) at its angle. */
  private void shapedRun(Ch c, Rectangle2D bbox, float opacity) throws IOException {
    // Shaped units are never on a path, so no path angle is applied. Unlike run(), a hidden unit
    // returns before writing any text; spacing is 0 because layout already spent it.
    SvgStyle st = c.style;
    if (c.hidden) return;
    AffineTransform raw = draw.raw();
    SvgDraw.Paint fill = draw.paint(st.get("fill"), st).inContext(raw, bbox);
    SvgDraw.Paint stroke = draw.paint(st.get("stroke"), st).inContext(raw, bbox);
    float sw = draw.strokeWidth(st);
    float fillA = opacity * c.opacity * Css.opacity(st.get("fill-opacity"));
    float strokeA = opacity * c.opacity * Css.opacity(st.get("stroke-opacity"));
    boolean plain = fill.server() == null && (stroke.none() || sw <= 0);
    PdfCanvas canvas = draw.canvas;
    canvas.save();
    try {
      canvas.translate(c.x, c.y + c.shift);
      if (c.rotate != 0) canvas.transform(AffineTransform.getRotateInstance(Math.toRadians(c.rotate)));
      if (c.scaleX != 1 || c.scaleY != 1) canvas.scale(c.scaleX, c.scaleY);
      TextStyle ts = new TextStyle(c.face, Math.max(0.01f, Math.min(10000f, c.size)),
          Color.BLACK, 0, 100f, 0, false);
      if (plain && !fill.none()) {
        float a = fillA * fill.alpha();
        if (a <= 0) return;
        if (a < 1) {
          PDExtendedGraphicsState gs = new PDExtendedGraphicsState();
          gs.setNonStrokingAlphaConstant(a);
          canvas.stream().setGraphicsStateParameters(gs);
        }
        canvas.drawGlyphs(c.shaped, 0, 0, ts.color(new Color(fill.rgb())));
      } else {
        boolean prev = canvas.hideText(true);
        canvas.drawGlyphs(c.shaped, 0, 0, ts);
        canvas.hideText(prev);
        Path2D glyphOutlines = outline(c);
        AffineTransform place = new AffineTransform();
        place.translate(c.x, c.y + c.shift);
        if (c.rotate != 0) place.rotate(Math.toRadians(c.rotate));
        if (c.scaleX != 1 || c.scaleY != 1) place.scale(c.scaleX, c.scaleY);
        Rectangle2D gb;
        try {
          gb = place.createInverse().createTransformedShape(bbox).getBounds2D();
        } catch (NoninvertibleTransformException ex) {
          return;
        }
        for (String op : SvgDraw.paintOrder(st.get("paint-order")))
          if (op.equals("fill") && !fill.none()) draw.fill(glyphOutlines, fill, fillA, gb, st);
          else if (op.equals("stroke") && !stroke.none() && sw > 0)
            draw.stroke(glyphOutlines, stroke, strokeA, gb, st, sw);
      }
    } finally {
      canvas.restore();
    }
  }

  /** The shaped glyphs as one path, scaled to the font size. */
  private static Path2D outline(Ch lead) {
    // Glyph offsets from the GlyphRun are in font units and are scaled by size / unitsPerEm with
    // the outlines.
    Path2D.Float path = new Path2D.Float(Path2D.WIND_NON_ZERO);
    float sc = lead.size / lead.face.unitsPerEm();
    for (int i = 0; i < lead.shaped.size(); i++) {
      Shape g = lead.face.glyphOutline(lead.shaped.glyph(i));
      if (g == null) continue;
      AffineTransform at = AffineTransform.getTranslateInstance(lead.shaped.x(i) * sc,
          lead.shaped.y(i) * sc);
      at.scale(sc, sc);
      path.append(at.createTransformedShape(g), false);
    }
    return path;
  }

  /** The run's glyphs as one path, each at its offset from the run's first character. */
  private Path2D outline(Layout l, int a, int b, Ch first) {
    // Each glyph is offset from the run's first origin and divided by scaleX because the caller's
    // transform scales afterwards; the vertical offset is 0 since joined characters share y.
    Path2D.Float path = new Path2D.Float(Path2D.WIND_NON_ZERO);
    float penX = first.x;
    for (int i = a; i < b; i++) {
      Ch c = l.chars.get(i);
      if (c.skipped) continue;
      Shape g = c.face.glyphOutline(c.face.glyph(c.cp));
      if (g != null) {
        float sc = c.size / c.face.unitsPerEm();
        // Offset in the run's local space, undoing its horizontal scale.
        AffineTransform at = AffineTransform.getTranslateInstance((c.x - penX) / first.scaleX, 0);
        at.scale(sc, sc);
        path.append(at.createTransformedShape(g), false);
      }
    }
    return path;
  }

  /** text-decoration lines under/over/through a span's laid characters. */
  private static Set<String> decorationLines(String dec) {
    // Example: "underline red" gives {underline}; "underline foo" gives an empty set when
    // Css.color("foo") returns null.
    Set<String> set = new HashSet<>();
    for (String tok : SvgDoc.lower(dec).strip().split("\\s+"))
      switch (tok) {
        case "underline", "overline", "line-through" -> set.add(tok);
        case "none", "", "blink" -> {}
        // A token that neither names a line nor parses as a color/style makes the
        // whole value invalid, and that reverts the line to none.
        default -> {
          if (!tok.startsWith("#") && !tok.startsWith("rgb") && Css.color(tok) == null
              && !tok.equals("solid") && !tok.equals("double") && !tok.equals("dotted")
              && !tok.equals("dashed") && !tok.equals("wavy"))
            return new HashSet<>();
        }
      }
    return set;
  }

  private void decorations(Layout l, Element root, SvgStyle rootStyle, Rectangle2D bbox, float opacity)
      throws IOException {
    // Each span paints its own decorations over its whole range, so a parent's line also runs
    // under its children's characters.
    for (Span sp : l.spans) {
      // The text element also takes the decorations specified on its ancestors.
      Set<String> dec =
          decorationLines(sp.style().own("text-decoration", sp.style().own("text-decoration-line", "")));
      if (sp.element() == root) {
        int hops = 0;
        for (Element a = root.parent(); a != null && hops++ < 64; a = a.parent()) {
          Map<String, String> as = draw.doc.specified(a);
          dec.addAll(decorationLines(as.getOrDefault("text-decoration",
              as.getOrDefault("text-decoration-line", ""))));
        }
      }
      if (dec.isEmpty()) continue;
      SvgStyle st = sp.style();
      if (vertical(rootStyle)) {
        verticalDecorations(l, sp, dec, st, bbox, opacity);
        continue;
      }
      // Characters on the same y, off any path and unrotated (after the first) form one bar from
      // the first character's origin to the furthest right edge; the first character's face
      // supplies the metrics.
      for (int i = sp.start(); i < sp.end(); ) {
        Ch c = l.chars.get(i);
        if (c.skipped || c.onPath) { i++; continue; }
        int j = i + 1;
        float endX = c.x + c.advance;
        while (j < sp.end()) {
          Ch n = l.chars.get(j);
          if (n.skipped) { j++; continue; }
          if (n.y != c.y || n.onPath || n.rotate != 0) break;
          endX = Math.max(endX, n.x + n.advance);
          j++;
        }
        FontMetrics m = c.face.metrics();
        float upem = c.face.unitsPerEm();
        float size = c.size;
        // Thickness is at least a twentieth of the font size.
        float thick = Math.max(size / 20, m.underlineThickness() / upem * size);
        List<Float> ys = new ArrayList<>();
        // Font positions count upward while y grows down, hence the subtraction.
        if (dec.contains("underline")) ys.add(c.y - m.underlinePosition() / upem * size);
        if (dec.contains("overline"))
          ys.add(c.y - (m.useTypoMetrics() ? m.typoAscender() : m.hheaAscender()) / upem * size);
        if (dec.contains("line-through"))
          // OS/2 strikeout position when the font sets it; else a 30% fallback.
          ys.add(c.y - (m.strikeoutPosition() > 0 ? m.strikeoutPosition() / upem * size : size * .3f));
        for (float y : ys) {
          Path2D.Float bar = new Path2D.Float();
          bar.moveTo(c.x, y - thick / 2);
          bar.lineTo(endX, y - thick / 2);
          bar.lineTo(endX, y + thick / 2);
          bar.lineTo(c.x, y + thick / 2);
          bar.closePath();
          // Bars of invisible spans are still built but not painted.
          if (st.visible()) draw.paintShape(bar, sp.element(), st, opacity * sp.opacity(), false);
        }
        i = j;
      }
    }
  }

  /**
   * Vertical decoration: per character, a bar along the column at a fixed offset
   * across it; all bars of the span are merged and painted as one shape.
   */
  private void verticalDecorations(Layout l, Span sp, Set<String> dec, SvgStyle st, Rectangle2D bbox,
      float opacity) throws IOException {
    // Thickness and offsets use the span's font size, not each character's. Bars run along each
    // character's extent at a fixed offset across the column.
    float size = st.fontSize;
    Path2D.Float bar = new Path2D.Float();
    for (int i = sp.start(); i < sp.end(); i++) {
      Ch c = l.chars.get(i);
      if (c.skipped || c.onPath || c.inUnit || c.face == null) continue;
      FontMetrics m = c.face.metrics();
      float upem = c.face.unitsPerEm();
      float asc = (m.useTypoMetrics() ? m.typoAscender() : m.hheaAscender()) / upem * size;
      float dsc = (m.useTypoMetrics() ? m.typoDescender() : m.hheaDescender()) / upem * size;
      float thick = Math.max(size / 20, m.underlineThickness() / upem * size);
      boolean cjk = upright(c.cp);
      // Column center and the character's extent along the column.
      float center = cjk ? c.x + c.advance / 2 : c.x + (asc + dsc) / 2;
      float top = cjk ? c.y - c.size * c.scaleY : c.y;
      float bottom = cjk ? c.y : c.y + c.advance;
      float base = center - (asc + dsc) / 2;
      List<Float> xs = new ArrayList<>();
      if (dec.contains("underline")) xs.add(base + m.underlinePosition() / upem * size);
      if (dec.contains("overline")) xs.add(base + asc);
      if (dec.contains("line-through"))
        xs.add(base + (m.strikeoutPosition() > 0
            ? m.strikeoutPosition() / upem * size : size * .3f));
      for (float x : xs) {
        bar.moveTo(x - thick / 2, top);
        bar.lineTo(x + thick / 2, top);
        bar.lineTo(x + thick / 2, bottom);
        bar.lineTo(x - thick / 2, bottom);
        bar.closePath();
      }
    }
    // No current point means no bar was added; merging through Area unions overlapping bars before
    // painting.
    if (st.visible() && bar.getCurrentPoint() != null) {
      Area merged = new Area(bar);
      draw.paintShape(new Path2D.Float(merged), sp.element(), st, opacity * sp.opacity(), false);
    }
  }

  /** Union of the laid-out characters' ascent-to-descent boxes. */
  private static Rectangle2D bounds(Layout l) {
    // Each box spans ascent to descent, scaled by scaleY, with a width of at least 0.001 so
    // zero-advance members still count; rotated or path glyphs contribute the bounds of the box
    // turned about their origin. Returns null when nothing is laid out.
    Rectangle2D acc = null;
    for (Ch c : l.chars) {
      if (c.skipped || c.face == null) continue;
      FontMetrics m = c.face.metrics();
      float upem = c.face.unitsPerEm();
      float asc = (m.useTypoMetrics() ? m.typoAscender() : m.hheaAscender()) / upem * c.size;
      float dsc = (m.useTypoMetrics() ? m.typoDescender() : m.hheaDescender()) / upem * c.size;
      Rectangle2D box = new Rectangle2D.Float(c.x, c.y + c.shift - asc * c.scaleY,
          Math.max(c.advance, .001f), (asc - dsc) * c.scaleY);
      if (c.onPath || c.rotate != 0) {
        AffineTransform m2 = AffineTransform.getTranslateInstance(c.x, c.y + c.shift);
        m2.rotate(c.onPath ? c.pathAngle : Math.toRadians(c.rotate));
        m2.translate(-c.x, -(c.y + c.shift));
        box = m2.createTransformedShape(box).getBounds2D();
      }
      acc = acc == null ? box : acc.createUnion(box);
    }
    return acc;
  }

  /** Bounds of a laid-out text element tree. */
  Rectangle2D bbox(Element text, SvgStyle style) {
    // Runs a full layout, which is charged to the budget again.
    return bounds(layout(text, style));
  }

  /** All laid-out glyphs as one path in user space, placed as {@link #draw} places them. */
  Shape outline(Element text, SvgStyle style) {
    // Placement mirrors draw(): translate by position plus shift, path angle, rotation, then the
    // font scale combined with scaleX and scaleY; a shaped head contributes its whole run.
    Layout l = layout(text, style);
    Path2D.Float out = new Path2D.Float(Path2D.WIND_NON_ZERO);
    for (Ch c : l.chars) {
      if (c.skipped || c.inUnit || c.face == null) continue; // joined marks ride their head
      if (c.shaped != null) {
        AffineTransform place = AffineTransform.getTranslateInstance(c.x, c.y + c.shift);
        if (c.rotate != 0) place.rotate(Math.toRadians(c.rotate));
        if (c.scaleX != 1 || c.scaleY != 1) place.scale(c.scaleX, c.scaleY);
        out.append(place.createTransformedShape(outline(c)), false);
        continue;
      }
      Shape g = c.face.glyphOutline(c.face.glyph(c.cp));
      if (g == null) continue;
      float sc = c.size / c.face.unitsPerEm();
      AffineTransform place = AffineTransform.getTranslateInstance(c.x, c.y + c.shift);
      if (c.onPath) place.rotate(c.pathAngle);
      if (c.rotate != 0) place.rotate(Math.toRadians(c.rotate));
      place.scale(sc * c.scaleX, sc * c.scaleY);
      out.append(place.createTransformedShape(g), false);
    }
    return out;
  }
}
