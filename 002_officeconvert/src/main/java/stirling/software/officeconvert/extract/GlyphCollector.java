package stirling.software.officeconvert.extract;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Locale;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDPattern;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDGraphicsState;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.apache.pdfbox.util.Matrix;

/** Glyphs as a page's text operators draw them, before layout. */
public final class GlyphCollector extends PDFTextStripper {

    private final HiddenContent hidden;
    private final ClipArea clipArea = new ClipArea();
    private final TextClips textClips = new TextClips();
    private final List<RawGlyph> raw = new ArrayList<>();
    /** Glyphs standing for control bytes of TeX bitmap fonts, read once the page is known. */
    private final Set<Glyph> placeholders = Collections.newSetFromMap(new IdentityHashMap<>());
    /** One FontInfo a font, so that layout can tell fonts apart by identity. */
    private final Map<PDFont, FontInfo> fonts = new IdentityHashMap<>();
    private final Map<PDType0Font, Optional<CollectionText>> collections = new IdentityHashMap<>();
    /** How far each Type 3 font's painted glyphs are scaled from nominal. */
    private final Map<PDType3Font, Float> type3Scales = new IdentityHashMap<>();
    /** How far each embedded TrueType font's outlines stand from its declared metrics. */
    private final Map<PDFont, Float> outlineScales = new IdentityHashMap<>();
    private final UnmappedGlyphs unmapped = new UnmappedGlyphs(TextPositions.GLYPHS);

    private GlyphCollector(PDDocument document) {
        hidden = HiddenContent.of(document);
        ClipOperators.all(this, new ClipPath()).forEach(this::addOperator);
        PdfColours.fillOperators(this).forEach(this::addOperator);
    }

    /**
     * One drawn glyph with its writing direction in degrees, whether it is drawn invisibly
     * (render mode 3 or clipped away), and its origin in page space.
     */
    record RawGlyph(Glyph glyph, int direction, boolean invisible, float originX, float originY) {}

    /**
     * The glyphs each 0-based page from {@code from} to before {@code to} shows, in drawing order,
     * without those drawn invisibly and without shadow copies. Calibrated colour spaces are adapted first.
     */
    public static List<List<Glyph>> pages(PDDocument document, int from, int to) throws IOException {
        CalibratedColours.seed(document);
        List<List<Glyph>> pages = new ArrayList<>();
        for (int i = from; i < to; i++) {
            PdfFiles.stopIfInterrupted();
            pages.add(glyphs(document, i));
        }
        return pages;
    }

    private static List<Glyph> glyphs(PDDocument document, int page) throws IOException {
        GlyphCollector c = new GlyphCollector(document);
        c.setStartPage(page + 1);
        c.setEndPage(page + 1);
        c.writeText(document, Writer.nullWriter());
        TexControlCodes.resolve(c.raw, c.placeholders);
        List<Glyph> shown = new ArrayList<>();
        for (RawGlyph r : c.raw) {
            // Text drawn only as a clip shows where a later operator paints through it.
            if (!r.invisible() || !r.glyph().invisible && c.textClips.painted(r.glyph())) {
                shown.add(r.glyph());
            }
        }
        return composed(ShadowText.drop(shown));
    }

    /** The glyphs with each spacing accent drawn just before or after the letter it sits over composed with it. */
    private static List<Glyph> composed(List<Glyph> glyphs) {
        List<Glyph> out = new ArrayList<>(glyphs);
        for (int i = 0; i < out.size(); i++) {
            Glyph mark = out.get(i);
            for (int k = i - 1; WordContext.mark(mark.text) && k <= i + 1; k += 2) {
                String letter = k < 0 || k >= out.size() ? null : WordContext.composed(out.get(k), mark);
                if (letter != null) {
                    out.set(k, out.get(k).withText(letter));
                    out.remove(i--);
                    break;
                }
            }
        }
        return out;
    }

    @Override
    protected void processOperator(Operator operator, List<COSBase> operands) throws IOException {
        hidden.operator(operator.getName(), operands, getResources());
        switch (operator.getName()) {
            case "q" -> textClips.save();
            case "Q" -> textClips.restore();
            default -> textClips.operator(operator.getName(), () -> PdfColours.toRgb(getGraphicsState().getNonStrokingColor(), 0));
        }
        super.processOperator(operator, operands);
    }

    @Override
    public void showForm(PDFormXObject form) throws IOException {
        if (!hidden.hidden(form)) {
            super.showForm(form);
        }
    }

    @Override
    protected void processTextPosition(TextPosition tp) {
        // Text at a slant (a stamp or a diagonal watermark) would scramble the lines it crosses.
        if (SkewedText.skewed(tp.getTextMatrix())) {
            return;
        }
        String u = tp.getUnicode();
        int[] codes = tp.getCharacterCodes();
        if (codes != null && codes.length == 1) {
            // CJK collection text for codes passed through as Unicode, and ligature names the engine cannot read.
            CollectionText collection = tp.getFont() instanceof PDType0Font t0
                    ? collections.computeIfAbsent(t0, f -> Optional.ofNullable(CollectionText.of(f))).orElse(null) : null;
            String alternative = collection == null || u == null ? null : collection.text(codes[0], u);
            // The engine passes the raw code through where the font maps it to no Unicode.
            if (alternative == null && tp.getFont() != null && tp.getFont().toUnicode(codes[0]) == null) {
                alternative = LigatureNames.text(tp.getFont(), codes[0], TextPositions.GLYPHS);
            }
            u = alternative != null ? alternative : u;
        }
        String placeholder = TexControlCodes.placeholder(tp, u);
        u = placeholder != null ? placeholder : u;
        if (u == null || u.isEmpty()) {
            return;
        }
        PDGraphicsState gs = getGraphicsState();
        Matrix m = tp.getTextMatrix();
        boolean invisible = gs.getTextState().getRenderingMode() == RenderingMode.NEITHER || hidden.active()
                || !clipArea.of(gs.getCurrentClippingPaths()).contains(m.getTranslateX(), m.getTranslateY());
        PDFont font = tp.getFont();
        float scale = font instanceof PDType3Font t3 ? type3Scales.computeIfAbsent(t3, f -> Type3Size.scale(f, unmapped)) : 1f;
        float size = Math.round(tp.getFontSizeInPt() * scale * 2f) / 2f;
        String name = font == null ? null : font.getName();
        String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
        PDFontDescriptor fd = font == null ? null : font.getFontDescriptor();
        boolean bold = lower.contains("bold") || lower.contains("black") || lower.contains("heavy")
                || (fd != null && (fd.isForceBold() || fd.getFontWeight() >= 600));
        boolean italic = lower.contains("italic") || lower.contains("oblique")
                || (fd != null && (fd.isItalic() || fd.getItalicAngle() != 0));
        PDColor colour = gs.getNonStrokingColor();
        int rgb = colour.getColorSpace() instanceof PDPattern
                ? Math.max(0, PatternPaint.at(colour, getResources(), m.getTranslateX(), m.getTranslateY()))
                : PdfColours.toRgb(colour, 0);
        // The font's own ascent and descent where it gives them, scaled to its outlines, else the height the engine measured.
        float outline = fd == null ? 1f : outlineScales.computeIfAbsent(font, OutlineScale::of);
        float ascent = fd != null && fd.getAscent() > 0 ? fd.getAscent() / 1000f * size * outline : Math.max(tp.getHeightDir(), 1f);
        float descent = fd != null && fd.getDescent() < 0 ? -fd.getDescent() / 1000f * size * outline : size * 0.2f;
        Glyph g = new Glyph(u, tp.getXDirAdj(), tp.getWidthDirAdj(), tp.getYDirAdj(), size, ascent, descent,
                fonts.computeIfAbsent(font, f -> new FontInfo(name)), rgb, raw.size(), tp.getWidthOfSpace(), bold, italic);
        g.invisible = invisible;
        boolean clipOnly = gs.getTextState().getRenderingMode() == RenderingMode.NEITHER_CLIP;
        if (clipOnly) {
            textClips.clip(g);
        }
        if (placeholder != null) {
            placeholders.add(g);
        }
        raw.add(new RawGlyph(g, Math.round(tp.getDir()), invisible || clipOnly, tp.getXDirAdj(), tp.getYDirAdj()));
    }
}
