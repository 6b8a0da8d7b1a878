/*
 * Turns a style map's background properties into one floating picture drawn behind a box. paint
 * resolves the URL through HtmlImages, then works out the drawn size, the top-left position within
 * the box and the per-axis repeat flags. The position depends on the size, so size must be
 * computed first. A placement that needs no tiling becomes one cropped picture. Otherwise the
 * tiles are painted with Java2D into one PNG mosaic, which is looked up by a geometry key via
 * images.tile and registered under that same key through images.png.
 */
package stirling.software.officeconvert.topdf.html;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import stirling.software.officeconvert.model.Inline;
import stirling.software.officeconvert.model.Picture;

/**
 * Background images painted behind content, as floating pictures rather than inline glyphs.
 * Honours {@code background-size} (including {@code cover} and {@code contain}), {@code
 * background-position} and {@code background-repeat}. Single placements are cropped to the box;
 * repeated backgrounds are baked as one mosaic covering the box and cached by their geometry.
 */
final class Backgrounds {

  /** Ceiling on the pixel count of a tiled mosaic; larger boxes are rendered at a lower scale. */
  private static final long MAX_CANVAS_PIXELS = 6_000_000L;

  /** Ceiling on the total number of tiles drawn into one mosaic. */
  private static final int MAX_TILES = 20_000;

  /**
   * Holds only static helpers and is never instantiated.
   */
  private Backgrounds() {}

  /** The declared background image URL, or null for none. */
  static String url(Map<String, String> style) {
    String value = style.get("background-url");
    // The keyword none, in any letter case, counts as no background.
    return value != null && !value.equalsIgnoreCase("none") ? value : null;
  }

  /** True when the style has a background image that resolves to a usable source. */
  static boolean drawable(Map<String, String> style, HtmlImages images) {
    String url = url(style);
    // Uses the same lookup as paint, so true here means paint will find a source, though a box
    // smaller than a point still paints nothing.
    return url != null && images.source(url) != null;
  }

  /**
   * Paints the background over a box at the page display origin {@code (x, y)}, sized {@code
   * width} x {@code height} points. Returns one picture or a tile mosaic, or nothing when the image
   * is unusable or the box is degenerate.
   */
  static List<Inline> paint(
      Map<String, String> style,
      Look look,
      HtmlImages images,
      float x,
      float y,
      float width,
      float height,
      boolean fromParagraph)
      throws IOException {
    List<Inline> out = new ArrayList<>();
    HtmlImages.Source source = images.source(url(style));
    // A box smaller than one point on either axis paints nothing.
    if (source == null || width < 1f || height < 1f) return out;

    float[] size = size(style.get("background-size"), look, source, width, height);
    // A drawn size under half a point on either axis paints nothing; the position is resolved
    // against the free space, which needs this size.
    if (size[0] < 0.5f || size[1] < 0.5f) return out;
    float[] pos = position(style.get("background-position"), look, width, height, size);
    boolean[] repeat = repeat(style.get("background-repeat"));
    // An axis already spanned by one image, within a 0.01 tolerance, needs no tiling even when it
    // repeats; for example, pos 0 with size 200 in a 200-wide box counts as covered.
    boolean coversX = pos[0] <= 0.01f && pos[0] + size[0] >= width - 0.01f;
    boolean coversY = pos[1] <= 0.01f && pos[1] + size[1] >= height - 0.01f;

    Picture picture;
    // A mosaic is baked only when a repeating axis still leaves part of the box uncovered.
    if ((repeat[0] && !coversX) || (repeat[1] && !coversY)) {
      picture = tiled(source, look, images, pos, size, width, height, repeat);
      if (picture == null) return out;
      picture.x = x;
      // The mosaic spans the whole box, so it sits at the box origin.
      picture.y = y;
    } else {
      picture = single(source, look, images, pos, size, width, height);
      if (picture == null) return out;
      // A single placement is cropped to the box, so its origin moves by the clamped position and
      // never lands before the box edge.
      picture.x = x + Math.max(0, pos[0]);
      picture.y = y + Math.max(0, pos[1]);
    }
    // Floats with no text wrap and draws behind content.
    picture.wrap = Picture.Wrap.NONE;
    picture.behind = true;
    picture.fromParagraph = fromParagraph;
    out.add(new Inline.Image(picture));

    return out;
  }

  /** The visible part of one background placement, with its geometry cropped to the box. */
  private static Picture single(
      HtmlImages.Source source,
      Look look,
      HtmlImages images,
      float[] pos,
      float[] size,
      float width,
      float height)
      throws IOException {
    float left = Math.max(0, pos[0]);
    float top = Math.max(0, pos[1]);
    float right = Math.min(width, pos[0] + size[0]);
    float bottom = Math.min(height, pos[1] + size[1]);
    // Intersects the image rectangle with the box; a visible part under half a point yields null.
    if (right - left < 0.5f || bottom - top < 0.5f) return null;

    Picture picture = images.picture(source, size[0], size[1], look);
    if (picture == null) return null;
    // Crops are fractions of the full drawn size. Example: pos -50, size 200 in a 100 box gives
    // left 0 and right 100, crops of 0.25 on both sides, and a width of 100.
    picture.cropLeft = (left - pos[0]) / size[0];
    picture.cropTop = (top - pos[1]) / size[1];
    picture.cropRight = (pos[0] + size[0] - right) / size[0];
    picture.cropBottom = (pos[1] + size[1] - bottom) / size[1];
    picture.width = right - left;
    picture.height = bottom - top;

    return picture;
  }

  /**
   * Bakes a repeating background into one mosaic image sized to the box — one picture instead of
   * one per tile.
   */
  private static Picture tiled(
      HtmlImages.Source source,
      Look look,
      HtmlImages images,
      float[] pos,
      float[] size,
      float width,
      float height,
      boolean[] repeat)
      throws IOException {
    // Mosaic geometry is a pure function of these inputs, so a key built from them is safe to
    // cache.
    String key =
        "bgtile:"
            + source.key()
            + "|"
            + size[0]
            + "x"
            + size[1]
            + "|"
            + pos[0]
            + ","
            + pos[1]
            + "|"
            + width
            + "x"
            + height
            + "|"
            + repeat[0]
            + repeat[1]
            + "|"
            + look.color;
    Picture.MediaRef cached = images.tile(key);
    // On a cache hit the stored mosaic is reused, and no pixels are decoded or charged.
    if (cached != null) return new Picture(cached, width, height);

    BufferedImage tile = images.pixels(source, size[0], size[1], look);
    if (tile == null) return null;

    // Pixels per point taken from the decoded tile, clamped to 1..2. Example: a 300px tile drawn
    // at 100 points gives 3, which clamps to 2.
    double scale = Math.max(1.0, Math.min(2.0, (double) tile.getWidth() / size[0]));
    // Cap the mosaic's pixel count by lowering the render scale.
    if (width * height * scale * scale > MAX_CANVAS_PIXELS) {
      // This can drop below 1. Example: a 3000x2000 box at scale 2 needs 24M pixels, so the scale
      // becomes sqrt(6M/6M) = 1.
      scale = Math.sqrt(MAX_CANVAS_PIXELS / ((double) width * height));
    }
    int canvasWidth = Math.max(1, (int) Math.round(width * scale));
    int canvasHeight = Math.max(1, (int) Math.round(height * scale));

    // Origin of the first tile, pulled back so the tiles cover the canvas from its edge.
    float startX = repeat[0] ? pos[0] - (float) Math.ceil(pos[0] / size[0]) * size[0] : pos[0];
    float startY = repeat[1] ? pos[1] - (float) Math.ceil(pos[1] / size[1]) * size[1] : pos[1];
    // A non-repeating axis draws exactly one tile at its own position.
    int nx = repeat[0] ? (int) Math.ceil((width - startX) / size[0]) : 1;
    int ny = repeat[1] ? (int) Math.ceil((height - startY) / size[1]) : 1;
    // Check the tile count and the raster budget before allocating the canvas.
    if ((long) nx * ny > MAX_TILES || !images.chargeTile((long) canvasWidth * canvasHeight)) {
      return null;
    }

    BufferedImage canvas = new BufferedImage(canvasWidth, canvasHeight, BufferedImage.TYPE_INT_ARGB);

    Graphics2D g = canvas.createGraphics();
    try {
      g.setRenderingHint(
          RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      for (int ty = 0; ty < ny; ty++) {
        for (int tx = 0; tx < nx; tx++) {
          // Both edges are rounded from the unrounded float positions, so neighbouring tiles share
          // the same pixel edge and leave no gaps or overlaps.
          int x0 = (int) Math.round((startX + tx * size[0]) * scale);
          int y0 = (int) Math.round((startY + ty * size[1]) * scale);
          int x1 = (int) Math.round((startX + (tx + 1) * size[0]) * scale);
          int y1 = (int) Math.round((startY + (ty + 1) * size[1]) * scale);
          g.drawImage(tile, x0, y0, x1 - x0, y1 - y0, null);
        }
      }
    } finally {
      g.dispose();
    }

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ImageOutputStream stream = new MemoryCacheImageOutputStream(out)) {
      // ImageIO.write returns false when no PNG writer is found; the mosaic is then dropped.
      if (!ImageIO.write(canvas, "png", stream)) return null;
    }
    // The PNG carries canvas pixels, while the picture is sized to the box in points.
    return new Picture(images.png(out.toByteArray(), canvasWidth, canvasHeight, key), width, height);
  }

  /**
   * The image's drawn size honouring {@code background-size}. {@code auto} keeps the natural size,
   * {@code cover} and {@code contain} scale proportionally, and one value sizes the width with the
   * height kept proportional (CSS default) — two explicit values stretch.
   */
  static float[] size(
      String value, Look look, HtmlImages.Source source, float width, float height) {
    // A non-positive natural dimension falls back to the box dimension.
    float natW = source.width() > 0 ? source.width() : width;
    float natH = source.height() > 0 ? source.height() : height;
    String mode = value == null ? "auto" : value.strip().toLowerCase(Locale.ROOT);
    if (mode.equals("cover") || mode.equals("contain")) {
      // Cover takes the larger factor and contain the smaller. Example: a 400x200 image in a
      // 100x100 box gives 200x100 for cover and 100x50 for contain.
      float factor =
          mode.equals("cover")
              ? Math.max(width / natW, height / natH)
              : Math.min(width / natW, height / natH);
      return new float[] {natW * factor, natH * factor};
    }
    List<String> parts = Css.tokens(mode);
    // Each value is null for auto, or when it does not resolve to a positive length.
    Float w = parts.isEmpty() ? null : length(parts.get(0), look, width);
    Float h = parts.size() < 2 ? null : length(parts.get(1), look, height);
    if (w == null && h == null) return new float[] {natW, natH};
    if (h == null) {
      // A single value, or a width followed by auto, keeps the aspect ratio. Example: 50px on a
      // 400x200 image gives 50x25. A second token that is present but unresolved leaves the
      // natural height.
      boolean lone = parts.size() < 2 || parts.get(1).equals("auto");
      return new float[] {w, lone ? w * natH / natW : natH};
    }
    if (w == null) return new float[] {h * natW / natH, h};
    return new float[] {w, h};
  }

  /**
   * A size token's points, or null for {@code auto} and for lengths that don't resolve to a
   * positive value.
   */
  private static Float length(String token, Look look, float base) {
    if (token.equals("auto")) return null;
    Float resolved = Css.length(token, look.size, base);
    // The negated comparison also rejects NaN.
    return resolved != null && !(resolved <= 0f) ? resolved : null;
  }

  /**
   * Position keywords; in the multi-value form a keyword followed by another keyword has no
   * offset.
   */
  private static final java.util.Set<String> PLACE =
      java.util.Set.of("left", "right", "top", "bottom", "center");

  /**
   * The image's top-left within the box: {@code background-position} resolved against the free
   * space (box minus image), so {@code right} means the image's right edge meets the box's. Accepts
   * one to four keyword/length tokens. Missing axes default to centre.
   */
  static float[] position(
      String value, Look look, float width, float height, float[] size) {
    float freeW = width - size[0];
    float freeH = height - size[1];
    List<String> tokens = value == null ? List.of() : Css.tokens(value.strip().toLowerCase(Locale.ROOT));
    // An absent or empty value places the image at the top-left, not at the centre.
    if (tokens.isEmpty()) return new float[] {0, 0};
    if (tokens.size() >= 3) {
      // Three- and four-value form: keywords, each optionally followed by an offset.
      Float x = null;
      Float y = null;
      for (int i = 0; i < tokens.size() && i < 4; i++) {
        String word = tokens.get(i);
        Float offset = 0f;
        // An offset is consumed only when the next token is not a keyword. It is resolved against
        // the free space on the keyword's axis. Tokens from the fifth on are ignored. Example:
        // right 10px bottom 20px gives freeW-10 and freeH-20.
        if (i + 1 < tokens.size() && !PLACE.contains(tokens.get(i + 1))) {
          offset = Css.length(tokens.get(++i), look.size,
              word.equals("left") || word.equals("right") ? freeW : freeH);
          if (offset == null) offset = 0f;
        }
        // center and unknown words set nothing, so their axis ends up centred.
        switch (word) {
          case "left" -> x = offset;
          case "right" -> x = freeW - offset;
          case "top" -> y = offset;
          case "bottom" -> y = freeH - offset;
          default -> {}
        }
      }
      return new float[] {x == null ? freeW / 2f : x, y == null ? freeH / 2f : y};
    }
    String first = tokens.get(0);
    // With one value, the other axis is centred.
    String second = tokens.size() > 1 ? tokens.get(1) : "center";
    // The axes can come in either order: a vertical keyword in the first slot, or a horizontal
    // one in the second, swaps them.
    if (first.equals("top") || first.equals("bottom") || second.equals("left") || second.equals("right")) {
      String swap = first;
      first = second;
      second = swap;
    }
    float x = along(first, "left", "right", look, freeW);
    float y = along(second, "top", "bottom", look, freeH);
    return new float[] {x, y};
  }

  /**
   * Resolves one axis: the start keyword gives 0 and the end keyword gives the full free space.
   * Lengths and percentages resolve against the free space, so 50% lands where center does, and an
   * unresolvable token gives 0.
   */
  private static float along(String token, String start, String end, Look look, float free) {
    if (token.equals(start)) return 0f;
    if (token.equals(end)) return free;
    if (token.equals("center")) return free / 2f;
    Float value = Css.length(token, look.size, free);
    return value == null ? 0f : value;
  }

  /** {@code background-repeat} as {@code [repeat-x, repeat-y]}. */
  static boolean[] repeat(String value) {
    // An absent or empty value repeats on both axes.
    if (value == null) return new boolean[] {true, true};
    List<String> parts = Css.tokens(value.strip().toLowerCase(java.util.Locale.ROOT));
    if (parts.isEmpty()) return new boolean[] {true, true};
    // The first token decides x, and any word other than repeat-x, repeat-y or no-repeat counts as
    // repeating. A second token can only turn y off, by being no-repeat. repeat-x and repeat-y
    // ignore any second token.
    return switch (parts.get(0)) {
      case "repeat-x" -> new boolean[] {true, false};
      case "repeat-y" -> new boolean[] {false, true};
      case "no-repeat" ->
          parts.size() > 1
              ? new boolean[] {false, !parts.get(1).equals("no-repeat")}
              : new boolean[] {false, false};
      default ->
          parts.size() > 1
              ? new boolean[] {true, !parts.get(1).equals("no-repeat")}
              : new boolean[] {true, true};
    };
  }
}
