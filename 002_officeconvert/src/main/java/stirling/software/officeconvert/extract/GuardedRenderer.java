/*
 * Renders PDF pages through PDFBox while capping the work a hostile or broken page can cause. The
 * constructor runs FontGuard.check on the whole document before any page is drawn, and draw wraps
 * renderImage so stack exhaustion and memory exhaustion come out as checked failures. For each
 * render, createPageDrawer supplies a fresh Drawer holding its own OperatorBudget and counters for
 * annotations, Type 3 nesting and pattern painting. Whenever the Drawer skips content it sets a
 * sticky flag, readable through leftOut, while drawing of the rest of the page continues.
 */
package stirling.software.officeconvert.extract;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.fontbox.FontBoxFont;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDPattern;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDTransparencyGroup;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.PageDrawer;
import org.apache.pdfbox.rendering.PageDrawerParameters;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.Vector;

import stirling.software.officeconvert.memory.Admission;

/**
 * A renderer that limits operators, forms, images, annotations and Type 3 nesting, skips images
 * it cannot decode, and draws substitute outlines for some non-embedded Type 1 fonts.
 */
public class GuardedRenderer extends PDFRenderer {

    /** The most annotations drawn for one page. */
    public static final int MAX_ANNOTATIONS = 10_000;

    /** The deepest nesting of Type 3 glyphs that is drawn. */
    public static final int MAX_TYPE3_DEPTH = 8;

    /**
     * Handed unchanged to each Drawer's OperatorBudget.
     */
    private final String pass;

    public GuardedRenderer(PDDocument document, String pass) throws IOException {
        super(document);
        FontGuard.check(document);
        this.pass = pass;
    }

    public BufferedImage draw(int page, float scale, ImageType type) throws IOException {
        try {
            BufferedImage image = renderImage(page, scale, type);
            // Reached only after the whole page has rendered, just before the image is returned.
            PdfFiles.stopIfInterrupted();
            return image;
        } catch (StackOverflowError e) {
            // Deeply nested forms, patterns or glyphs can exhaust the call stack; the error
            // becomes an ordinary IOException so callers handle it like any unreadable page.
            throw new IOException("The page is nested too deeply to draw", e);
        } catch (OutOfMemoryError e) {
            throw Admission.NeedsMemory.causedBy(e);
        }
    }

    @Override
    protected PageDrawer createPageDrawer(PageDrawerParameters parameters) throws IOException {
        // A new Drawer per render, so every counter and the font cache start empty for each page.
        return new Drawer(parameters, pass);
    }

    public static class Drawer extends PageDrawer {

        /**
         * Cached for fonts without a usable built-in encoding; its length of zero makes every code
         * miss, so the lookup is not repeated for that font.
         */
        private static final String[] NONE = new String[0];

        /** The most non-embedded Type 1 fonts whose encodings are cached for one page. */
        private static final int MAX_FONTS = 256;

        /**
         * Painting operators whose runtime failures are caught, so a bad operand leaves the
         * drawing incomplete instead of failing the page.
         */
        private static final Set<String> PAINTS =
                Set.of("sh", "f", "F", "f*", "B", "B*", "b", "b*", "S", "s");

        /**
         * run decides per operator and form decides per form or transparency group; a false result
         * skips that item.
         */
        private final OperatorBudget budget;

        /**
         * Counts every annotation offered, including those past the cap.
         */
        private int annotations;
        /**
         * Current Type 3 nesting depth, not a total.
         */
        private int type3;
        private int patterns;
        /**
         * Once set it stays true for the rest of the page.
         */
        private boolean left;
        /**
         * Keyed by the font's COS dictionary, so separate font objects built from one dictionary
         * share an entry.
         */
        private final Map<COSDictionary, String[]> builtIn = new HashMap<>();

        public Drawer(PageDrawerParameters parameters, String pass) throws IOException {
            // Default limit handed to OperatorBudget for forms.
            this(parameters, pass, 50000);
        }

        Drawer(PageDrawerParameters parameters, String pass, int maxForms) throws IOException {
            super(parameters);
            this.budget = new OperatorBudget(pass, maxForms);
        }

        /** Whether something on the page was not drawn. */
        public boolean leftOut() {
            return left;
        }

        /** Whether a pattern is being painted. */
        protected boolean inPattern() {
            return patterns > 0;
        }

        /** Tracks while a pattern is being painted, for {@link #inPattern()}. */
        @Override
        protected Paint getPaint(PDColor color) throws IOException {
            if (!(color.getColorSpace() instanceof PDPattern)) {
                return super.getPaint(color);
            }
            patterns++;
            try {
                return super.getPaint(color);
            } finally {
                // In finally so an exception from painting cannot leave inPattern reporting true.
                patterns--;
            }
        }

        @Override
        protected void processOperator(Operator operator, List<COSBase> operands)
                throws IOException {
            // The budget is charged before anything else, painting operators included.
            if (!budget.run(operator)) {
                left = true;
                return;
            }
            // Exceptions from operators outside PAINTS propagate and fail the page.
            if (!PAINTS.contains(operator.getName())) {
                super.processOperator(operator, operands);
                return;
            }
            try {
                super.processOperator(operator, operands);
            } catch (RuntimeException e) {
                // The path may be left half-built when the operator throws.
                getLinePath().reset();
                left = true;
            }
        }

        @Override
        public void showForm(PDFormXObject form) throws IOException {
            // Forms and transparency groups draw on the same budget.form() allowance.
            if (budget.form()) super.showForm(form);
            else left = true;
        }

        @Override
        public void showTransparencyGroup(PDTransparencyGroup form) throws IOException {
            if (budget.form()) super.showTransparencyGroup(form);
            else left = true;
        }

        @Override
        public void drawImage(PDImage pdImage) throws IOException {
            // Only image XObjects are filtered here; one StrictFilters rejects is skipped without
            // setting left, and inline images go straight to ImageBudget.
            if (pdImage instanceof PDImageXObject x
                    && !StrictFilters.decodable(x.getCOSObject())) return;
            PDImage fitted = ImageBudget.fitted(pdImage);
            // A null from ImageBudget.fitted means the image is not drawn.
            if (fitted != null) super.drawImage(fitted);
            else left = true;
        }

        @Override
        public void showAnnotation(PDAnnotation annotation) throws IOException {
            // The pre-increment means annotations 1 through 10,000 are drawn and annotation 10,001
            // onward is skipped.
            if (++annotations <= MAX_ANNOTATIONS) super.showAnnotation(annotation);
            else left = true;
        }

        @Override
        protected void showFontGlyph(
                Matrix matrix, PDFont font, int code, Vector displacement) throws IOException {
            // Null means this glyph is not substituted and the engine draws it normally.
            Shape substitute = substitute(font, code, displacement);
            if (substitute == null) {
                super.showFontGlyph(matrix, font, code, displacement);
                return;
            }
            Graphics2D graphics = getGraphics();
            // The clip, the non-stroking composite and the non-stroking paint are applied by hand,
            // because the outline is filled directly on the graphics; only fill rendering modes
            // reach this path.
            setClip();
            graphics.setComposite(getGraphicsState().getNonStrokingJavaComposite());
            graphics.setPaint(getNonStrokingPaint());
            graphics.fill(matrix.createAffineTransform().createTransformedShape(substitute));
        }

        private Shape substitute(PDFont font, int code, Vector displacement) {
            // Substitution is limited to non-embedded Type 1 fonts in a filling, non-clipping text
            // rendering mode.
            if (!(font instanceof PDType1Font type1)
                    || font.isEmbedded()
                    || !getGraphicsState().getTextState().getRenderingMode().isFill()
                    || getGraphicsState().getTextState().getRenderingMode().isClip()) {
                return null;
            }
            // Once the cache is full, fonts not yet in it are drawn by the engine as usual.
            if (builtIn.size() >= MAX_FONTS && !builtIn.containsKey(font.getCOSObject())) {
                return null;
            }
            String[] encoding =
                    builtIn.computeIfAbsent(
                            font.getCOSObject(),
                            k -> {
                                // If the loaded program carries the font's own name, NONE is
                                // cached and the engine keeps drawing that font; otherwise the
                                // built-in encoding is looked up.
                                String[] found = ownProgram(type1) ? null : BuiltInEncodings.of(font);
                                return found == null ? NONE : found;
                            });
            // Negative codes, codes past the array's end and empty slots give null; with a
            // 256-entry encoding, code 300 falls back to the engine.
            String text = code >= 0 && code < encoding.length ? encoding[code] : null;
            // The glyph's horizontal displacement goes to SubstituteGlyphs.outline along with the
            // encoded name.
            return text == null
                    ? null
                    : SubstituteGlyphs.outline(font, text, displacement.getX());
        }

        /**
         * Whether the font's program has the font's own name (ignoring a subset prefix), rather
         * than being a fallback under another name.
         */
        private static boolean ownProgram(PDType1Font font) {
            FontBoxFont program = font.getFontBoxFont();
            try {
                // A null program counts as not the font's own, so its built-in encoding is looked
                // up.
                return program != null
                        && FontNames.stripSubset(font.getName()).equalsIgnoreCase(program.getName());
            } catch (IOException e) {
                // A name that cannot be read is also treated as not the font's own.
                return false;
            }
        }

        /** Draws a Type 3 glyph unless glyphs are already nested {@link #MAX_TYPE3_DEPTH} deep. */
        @Override
        protected void showType3Glyph(
                Matrix matrix, PDType3Font font, int code, Vector displacement)
                throws IOException {
            // With a limit of 8, glyphs nested up to eight levels deep are drawn; a ninth nested
            // level is skipped.
            if (type3 >= MAX_TYPE3_DEPTH) {
                left = true;
                return;
            }
            type3++;
            try {
                super.showType3Glyph(matrix, font, code, displacement);
            } finally {
                // In finally so a failing glyph still restores the depth for later glyphs.
                type3--;
            }
        }
    }
}
