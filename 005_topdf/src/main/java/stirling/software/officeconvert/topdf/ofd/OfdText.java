/*
 * Renders an OFD TextObject onto a PdfCanvas. draw() reads the size, fill, stroke, font,
 * horizontal scale and directions. It builds a map from source index to glyph span using the
 * CGTransform children, then places each code point of every TextCode, using DeltaX and DeltaY or
 * the font advance. glyph() either writes real text in the embedded or system face, or paints
 * vector outlines from OfdOutlines with invisible text over them. faces() caches the chosen faces
 * per font ID and style, and parsed embedded programs go into the caller-supplied map keyed by
 * font file path. draw() applies ctm to the canvas without restoring it.
 */
package stirling.software.officeconvert.topdf.ofd;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

import stirling.software.officeconvert.topdf.font.FontFace;
import stirling.software.officeconvert.topdf.font.FontLibrary;
import stirling.software.officeconvert.topdf.io.Dom;
import stirling.software.officeconvert.topdf.io.OfficeZip;
import stirling.software.officeconvert.topdf.pdf.Fill;
import stirling.software.officeconvert.topdf.pdf.PdfCanvas;
import stirling.software.officeconvert.topdf.pdf.Stroke;
import stirling.software.officeconvert.topdf.pdf.TextStyle;

/**
 * Draws OFD glyphs. A run carries one source string for extraction; an optional
 * {@code CGTransform} selects or synthesizes the visible glyphs. Embedded fonts
 * are used directly when they declare the codepoint and as a glyph-outline
 * source otherwise.
 */
final class OfdText {
    /** More than any typographic run. */
    static final int MAX_CODES = 100_000;

    /**
     * embedded and outlines are null when no usable embedded program exists, and system comes from
     * the font library lookup.
     */
    private record Faces(FontFace embedded, OfdOutlines outlines, FontFace system) {
    }

    /** Parsed embedded-font programs. A null {@code face} keeps the outline source. */
    record Program(FontFace face, OfdOutlines outlines) {
    }

    /**
     * A single shared marker that draw() compares by identity; indexes mapped to it draw nothing
     * but still advance.
     */
    private static final Span INSIDE = new Span(new int[0], 0);

    /** Glyphs keyed by their first source index; later indexes of the span map to {@code INSIDE}. */
    private record Span(int[] glyphs, int codes) {
    }

    private final OfdPackage pkg;
    private final OfdResources res;
    private final FontLibrary library;
    private final Set<String> notes;
    /**
     * Keyed by font ID together with the bold and italic flags.
     */
    private final Map<String, Faces> faces = new HashMap<>();
    /**
     * Shared program cache keyed by resolved font file path; a failed parse is stored too, so it
     * is not retried.
     */
    private final Map<String, Program> embedded;

    OfdText(OfdPackage pkg, OfdResources res, FontLibrary library, Set<String> notes, Map<String, Program> embedded) {
        this.pkg = pkg;
        this.res = res;
        this.library = library;
        this.notes = notes;
        this.embedded = embedded;
    }

    void draw(PdfCanvas canvas, Element text, Element cursor, AffineTransform ctm, double tol, OfdPainter paint)
            throws IOException {
        double size = OfdNumbers.number(text.getAttribute("Size"), 0);
        // The size must lie strictly between 0 and 5000; NaN fails both tests.
        if (!(size > 0) || !(size < 5000)) {
            return;
        }
        boolean fill = OfdPainter.flag(text, "Fill", true);
        boolean stroke = OfdPainter.flag(text, "Stroke", false);
        if (!fill && !stroke) {
            return;
        }
        String fontId = text.getAttribute("Font").trim();
        OfdResources.Font font = res.font(fontId);
        // Bold when Weight (default 400) is at least 600 or the font resource is bold.
        Faces faces = faces(fontId, font,
                OfdNumbers.integer(text.getAttribute("Weight"), 400) >= 600 || font != null && font.bold(),
                OfdPainter.flag(text, "Italic", false) || font != null && font.italic());
        // The stroke color is used only when the run is not filled.
        Color paint0 = fill ? paint.fillColor(text, cursor, tol) : paint.strokeColor(text, cursor, tol);
        Fill pdfFill = fill ? Fill.solid(paint0) : null;
        Stroke pdfStroke = stroke ? paint.stroke(text, cursor, tol) : null;
        double scale = OfdNumbers.number(text.getAttribute("HScale"), 1);
        // An HScale outside (0.01, 100), or NaN, falls back to 1.
        if (!(scale > 0.01) || !(scale < 100)) {
            scale = 1;
        }
        int direction = direction(text.getAttribute("ReadDirection"));
        int chars = direction(text.getAttribute("CharDirection"));
        Map<Integer, Span> glyphs = glyphs(text);
        if (ctm != null) {
            canvas.transform(ctm);
        }
        TextStyle style = TextStyle.of(faces.system(), (float) size).color(paint0);
        double lastX = 0;
        double lastY = 0;
        // The index runs across all TextCode elements, matching CGTransform CodePosition.
        // Whitespace counts toward it, but TextCode elements that are empty after unescaping do
        // not.
        int global = 0;
        for (Element code : Dom.kids(text, "TextCode")) {
            String value = unescape(Dom.text(code));
            if (value.isEmpty()) {
                continue;
            }
            // Code points beyond MAX_CODES in one TextCode are dropped.
            int[] cps = value.codePoints().limit(MAX_CODES).toArray();
            // A missing X or Y takes the previous TextCode's origin (initially 0), not the pen
            // position where that run ended.
            double originX = OfdNumbers.number(code.getAttribute("X"), lastX);
            double originY = OfdNumbers.number(code.getAttribute("Y"), lastY);
            lastX = originX;
            lastY = originY;
            // One delta is expected per gap between consecutive code points.
            double[] dx = OfdNumbers.deltas(code.getAttribute("DeltaX"), cps.length - 1);
            double[] dy = OfdNumbers.deltas(code.getAttribute("DeltaY"), cps.length - 1);
            double x = originX;
            double y = originY;
            for (int i = 0; i < cps.length; i++, global++) {
                // Checks for interruption once every 1024 code points.
                if ((global & 0x3ff) == 0x3ff) {
                    OfficeZip.checkNotInterrupted();
                }
                int cp = cps[i];
                Span span = glyphs.get(global);
                // A multi-code span draws all its source codes, clamped to this TextCode, at the
                // first code's position. With CodePosition 3 and CodeCount 2, index 3 draws the
                // span and index 4 is INSIDE.
                if (span != null && span.codes() > 1) {
                    String source = new String(cps, i, Math.min(span.codes(), cps.length - i));
                    glyph(canvas, source, cp, span.glyphs(), x, y, faces, style,
                            scale, chars, pdfFill, pdfStroke);
                } else if (span != INSIDE && !Character.isWhitespace(cp) && !Character.isISOControl(cp)) {
                    glyph(canvas, new String(Character.toChars(cp)), cp,
                            span == null ? new int[0] : span.glyphs(), x, y, faces, style,
                            scale, chars, pdfFill, pdfStroke);
                }
                // When either delta list has an entry for this index, it replaces the font
                // advance, and the missing axis moves by 0.
                if (i < dx.length || i < dy.length) {
                    x += i < dx.length ? dx[i] : 0;
                    y += i < dy.length ? dy[i] : 0;
                    continue;
                }
                // The advance comes from the embedded face when it covers the code point,
                // otherwise from the system face.
                FontFace advanceFace = faces.embedded() != null && faces.embedded().covers(cp)
                        ? faces.embedded()
                        : faces.system();
                // Upright glyphs in a vertical run advance by the font size.
                double advance = (direction == 90 || direction == 270) && chars == 0
                        ? size
                        : advanceFace.advance(cp, (float) size) * scale;
                // Only 90, 180 and 270 change the axis or sign; every other direction moves along
                // +x.
                switch (direction) {
                    case 90 -> y += advance;
                    case 180 -> x -= advance;
                    case 270 -> y -= advance;
                    default -> x += advance;
                }
            }
        }
    }

    private void glyph(PdfCanvas canvas, String source, int cp, int[] glyphIds,
            double x, double y, Faces faces, TextStyle style, double scale, int chars,
            Fill fill, Stroke stroke) throws IOException {
        FontFace embeddedFace = faces.embedded();
        boolean embeddedCanonical = embeddedFace != null && embeddedFace.covers(cp);
        // A single glyph equal to the embedded font's own glyph for the code point is drawn as
        // real text rather than as an outline.
        boolean canonicalGlyph = glyphIds.length == 1
                && source.codePointCount(0, source.length()) == 1
                && embeddedCanonical && embeddedFace.glyph(cp) == glyphIds[0];
        boolean vector = glyphIds.length > 0 && faces.outlines() != null && !canonicalGlyph;
        Shape outline = vector ? outline(faces.outlines(), glyphIds) : null;
        // Private-use characters without an outline or font coverage draw nothing.
        boolean control = Character.getType(cp) == Character.PRIVATE_USE;
        // A private-use code point with no outline and no coverage in either face is skipped
        // entirely.
        if (outline == null && !embeddedCanonical && control && !faces.system().covers(cp)) {
            return;
        }
        TextStyle face = embeddedCanonical ? style.face(embeddedFace) : style;
        // Fast path with no outline, rotation or scaling: the text is placed directly, without
        // saving canvas state.
        if (outline == null && chars == 0 && scale == 1) {
            canvas.text(source, (float) x, (float) y, face);
            return;
        }
        canvas.save();
        try {
            canvas.translate((float) x, (float) y);
            if (chars != 0) {
                canvas.rotate(chars, 0, 0);
            }
            if (outline != null) {
                // Outline coordinates are multiplied by the font size, and HScale applies only to
                // x.
                AffineTransform fontCoordinates = AffineTransform.getScaleInstance(style.size() * scale,
                        style.size());
                canvas.draw(fontCoordinates.createTransformedShape(outline), fill, stroke);
                // Private-use code points get no hidden text; the hidden text uses the base style,
                // not the embedded face.
                if (!control) {
                    // Invisible text keeps the run searchable without painting it a second time.
                    boolean hidden = canvas.hideText(true);
                    canvas.text(source, 0, 0, style);
                    canvas.hideText(hidden);
                }
            } else {
                // horizontalScale takes a percentage, so an HScale of 0.8 becomes 80.
                canvas.text(source, 0, 0,
                        scale == 1 ? face : face.horizontalScale((float) (scale * 100)));
            }
        } finally {
            canvas.restore();
        }
    }

    private static Shape outline(OfdOutlines outlines, int[] glyphIds) {
        if (glyphIds.length == 1) {
            return outlines.outline(glyphIds[0]);
        }
        // Several glyphs are laid side by side using the outline advances. Glyphs without a shape
        // still advance, and if nothing was appended the method returns null.
        Path2D.Double path = new Path2D.Double();
        double advance = 0;
        for (int glyph : glyphIds) {
            Shape shape = outlines.outline(glyph);
            if (shape != null) {
                path.append(AffineTransform.getTranslateInstance(advance, 0).createTransformedShape(shape), false);
            }
            advance += outlines.advance(glyph);
        }
        return path.getCurrentPoint() == null ? null : path;
    }

    private static Map<Integer, Span> glyphs(Element text) {
        Map<Integer, Span> map = new HashMap<>();
        for (Element transform : Dom.kids(text, "CGTransform")) {
            if (map.size() >= MAX_CODES) {
                break;
            }
            double[] values = OfdNumbers.list(Dom.text(Dom.kid(transform, "Glyphs")));
            int position = OfdNumbers.integer(transform.getAttribute("CodePosition"), 0);
            // CodeCount and GlyphCount are at least 1. GlyphCount defaults to the number of listed
            // glyph values, and the transform is skipped when fewer values than that are given.
            int codeCount = Math.max(1, OfdNumbers.integer(transform.getAttribute("CodeCount"), 1));
            int glyphCount = transform.hasAttribute("GlyphCount")
                    ? Math.max(1, OfdNumbers.integer(transform.getAttribute("GlyphCount"), 1))
                    : Math.max(1, values.length);
            if (position < 0 || codeCount > MAX_CODES || glyphCount > MAX_CODES || values.length < glyphCount) {
                continue;
            }
            // Equal counts pair codes and glyphs one to one. putIfAbsent lets the earliest
            // transform win for each index.
            if (codeCount == glyphCount) {
                for (int i = 0; i < codeCount && map.size() < MAX_CODES; i++) {
                    map.putIfAbsent(position + i, new Span(new int[] {(int) values[i]}, 1));
                }
                continue;
            }
            // Unequal counts: the whole span sits at the first code, the rest are marked inside it.
            int[] ids = new int[glyphCount];
            for (int i = 0; i < glyphCount; i++) {
                ids[i] = (int) values[i];
            }
            // If the first position is already taken, the whole transform is ignored. With
            // CodeCount 3 and GlyphCount 1, position p holds the span and p+1 and p+2 become
            // INSIDE.
            if (map.putIfAbsent(position, new Span(ids, codeCount)) == null) {
                for (int i = 1; i < codeCount && map.size() < MAX_CODES; i++) {
                    map.putIfAbsent(position + i, INSIDE);
                }
            }
        }
        return map;
    }

    private Faces faces(String fontId, OfdResources.Font font, boolean bold, boolean italic) throws IOException {
        // The NUL separator and the two booleans give keys such as "F1\0truefalse".
        String key = fontId + '\0' + bold + italic;
        Faces cached = faces.get(key);
        if (cached != null) {
            return cached;
        }
        Program program = null;
        if (font != null && font.file() != null && pkg.exists(font.file())) {
            program = embedded.get(font.file());
            if (program == null) {
                FontFace face = null;
                byte[] bytes = null;
                try {
                    // Reads at most 32L << 20 = 33,554,432 bytes of the font file.
                    bytes = pkg.read(font.file(), 32L << 20);
                    face = FontLibrary.documentFont(bytes);
                } catch (InterruptedIOException e) {
                    throw e;
                } catch (IOException | RuntimeException ignored) {
                    face = null;
                }
                OfdOutlines outlines = bytes == null ? null
                        : face != null ? OfdOutlines.lazy(bytes) : OfdOutlines.of(bytes);
                if (face == null && outlines == null) {
                    notes.add("An embedded font in the OFD document could not be read; a substitute was used");
                }
                program = new Program(face, outlines);
                embedded.put(font.file(), program);
            }
        }
        String requested = family(font);
        FontFace system = library.find(requested, bold, italic);
        Faces result = program == null ? new Faces(null, null, system)
                : new Faces(program.face(), program.outlines(), system);
        faces.put(key, result);
        return result;
    }

    static String family(OfdResources.Font font) {
        if (font == null) {
            return "SimSun";
        }
        // FontName takes precedence over FamilyName. When both are empty, the Serif flag chooses
        // between two fixed default families.
        String name = !font.name().isEmpty() ? font.name() : font.family();
        if (name.isEmpty()) {
            return font.serif() ? "SimSun" : "SimHei";
        }
        String lower = name.toLowerCase(Locale.ROOT);
        // The suffix is matched case-insensitively and stripped, so "Kai_GB2312" gives "Kai".
        if (lower.endsWith("_gb2312")) {
            return name.substring(0, name.length() - "_gb2312".length());
        }
        return name;
    }

    static String unescape(String raw) {
        if (raw.indexOf('\\') < 0) {
            return raw;
        }
        StringBuilder out = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char ch = raw.charAt(i);
            // A backslash needs four following characters, all hex digits, and becomes one UTF-16
            // unit, so "a\0041b" gives "aAb". Any other backslash is kept as is.
            if (ch == '\\' && i + 4 < raw.length() && hex4(raw, i + 1)) {
                out.append((char) Integer.parseInt(raw.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                out.append(ch);
            }
        }
        return out.toString();
    }

    private static boolean hex4(String value, int at) {
        for (int i = at; i < at + 4; i++) {
            if (Character.digit(value.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    private static int direction(String value) {
        int degrees = OfdNumbers.integer(value, 0);
        // Values such as 360 or -90 map to 0.
        return switch (degrees) {
            case 90, 180, 270 -> degrees;
            default -> 0;
        };
    }
}
