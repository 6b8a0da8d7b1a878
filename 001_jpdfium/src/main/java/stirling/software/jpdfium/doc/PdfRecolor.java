package stirling.software.jpdfium.doc;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.util.Objects;
import java.util.Set;

import stirling.software.jpdfium.PdfDocument;
import stirling.software.jpdfium.PdfPage;
import stirling.software.jpdfium.exception.JPDFiumException;
import stirling.software.jpdfium.panama.ColorBindings;
import stirling.software.jpdfium.panama.NativeRuntime;
import stirling.software.jpdfium.panama.PageEditBindings;

/**
 * Recolour a PDF document's <strong>vector</strong> content (text and path fills/strokes) using
 * PDFium editing APIs.
 *
 * <p>Each affected object's <em>fill</em>/<em>stroke</em> colour is read with
 * {@code FPDFPageObj_GetFillColor} / {@code FPDFPageObj_GetStrokeColor}, remapped by a
 * {@link RecolorOptions#map map} policy (invert, tint, or high-contrast) and written back with
 * {@code FPDFPageObj_SetFillColor} / {@code FPDFPageObj_SetStrokeColor}. The alpha channel is
 * preserved verbatim. Pages with changed objects have their content stream regenerated.
 *
 * <p><b>Scope and limitations</b>
 * <ul>
 *   <li><b>Vector content only.</b> Raster images are not touched.</li>
 *   <li><b>Text.</b> Text objects are recoloured through the same fill/stroke-colour interface as
 *       paths; which of fill and stroke is changed follows the text render mode.</li>
 *   <li><b>Colour spaces.</b> Only colours in the colour spaces accepted by the colour-space probe
 *       are remapped; all other fills and strokes are left unchanged.</li>
 * </ul>
 */
public final class PdfRecolor {

    private PdfRecolor() {}

    /** Colour-mapping strategy for {@link #apply}. */
    public enum Mode {
        /** Invert each channel ({@code 255 - v}); near-white colours are preserved by default. */
        INVERT,
        /** Linearly blend each colour towards a configurable tint by a strength percentage. */
        TINT,
        /** Adjust contrast, or binarise to pure black/white when a threshold is set. */
        HIGH_CONTRAST
    }

    /** Inverts all vector content on {@code doc} (skipping near-white colours). */
    public static int invert(PdfDocument doc) {
        return apply(doc, RecolorOptions.builder().mode(Mode.INVERT).build());
    }

    /** Inverts all vector content on the given pages of {@code doc}. */
    public static int invert(PdfDocument doc, Set<Integer> pageIndices) {
        return apply(doc, RecolorOptions.builder().mode(Mode.INVERT).build(), pageIndices);
    }

    /**
     * Tints all vector content towards the given RGB colour by {@code strength} ({@code 0..100}).
     */
    public static int tint(PdfDocument doc, int r, int g, int b, int strength) {
        return apply(
                doc,
                RecolorOptions.builder().mode(Mode.TINT).tintColor(r, g, b).strength(strength).build());
    }

    /** Changes the contrast of all vector content by {@code factor}. */
    public static int highContrast(PdfDocument doc, double factor) {
        return apply(doc, RecolorOptions.builder().mode(Mode.HIGH_CONTRAST).contrastFactor(factor).build());
    }

    /** Binarises all vector colours to pure black or white at the given luminance {@code threshold}. */
    public static int binarize(PdfDocument doc, int threshold) {
        return apply(doc, RecolorOptions.builder().mode(Mode.HIGH_CONTRAST).threshold(threshold).build());
    }

    /**
     * Whether the JPDFium colour-space-type probe is present, i.e. whether recolouring is supported by
     * the loaded PDFium build.
     */
    public static boolean isSupported() {
        return ColorBindings.colorSpaceAvailable();
    }

    private static void requireSupported() {
        if (!isSupported()) {
            throw new JPDFiumException(
                    "PdfRecolor requires the JPDFium colour-space probe; this PDFium build cannot"
                            + " distinguish DeviceRGB from CMYK/spot colours");
        }
    }

    /**
     * Recolours all vector content on every page of {@code doc} using the supplied {@code options}.
     *
     * @return the number of page objects whose fill and/or stroke colour was changed
     */
    @SuppressWarnings("resource")
    public static int apply(PdfDocument doc, RecolorOptions options) {
        Objects.requireNonNull(doc, "doc");
        Objects.requireNonNull(options, "options");
        requireSupported();
        int total = 0;
        int pages = doc.pageCount();
        for (int i = 0; i < pages; i++) {
            try (PdfPage page = doc.page(i)) {
                total += recolorPage(page.rawHandle(), options);
            }
        }
        return total;
    }

    /** Recolours all vector content on the given pages of {@code doc}; out-of-range indices are ignored. */
    @SuppressWarnings("resource")
    public static int apply(PdfDocument doc, RecolorOptions options, Set<Integer> pageIndices) {
        Objects.requireNonNull(doc, "doc");
        Objects.requireNonNull(options, "options");
        Objects.requireNonNull(pageIndices, "pageIndices");
        requireSupported();
        int total = 0;
        int pages = doc.pageCount();
        for (int i : pageIndices) {
            if (i < 0 || i >= pages) {
                continue;
            }
            try (PdfPage page = doc.page(i)) {
                total += recolorPage(page.rawHandle(), options);
            }
        }
        return total;
    }

    /** Recolours every path/text object on one page; regenerates its content if anything changed. */
    private static int recolorPage(MemorySegment rawPage, RecolorOptions options) {
        int count;
        try {
            count = (int) PageEditBindings.FPDFPage_CountObjects.invokeExact(rawPage);
        } catch (Throwable t) {
            NativeRuntime.rethrowFatal(t);
            throw new JPDFiumException("FPDFPage_CountObjects failed", t);
        }
        if (count <= 0) {
            return 0;
        }
        int changed = 0;
        boolean dirty = false;
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment r = arena.allocate(ValueLayout.JAVA_INT);
            MemorySegment g = arena.allocate(ValueLayout.JAVA_INT);
            MemorySegment b = arena.allocate(ValueLayout.JAVA_INT);
            MemorySegment a = arena.allocate(ValueLayout.JAVA_INT);
            MemorySegment fillFlag = arena.allocate(ValueLayout.JAVA_INT);
            MemorySegment strokeFlag = arena.allocate(ValueLayout.JAVA_INT);
            int[] mapped = new int[3];
            for (int i = 0; i < count; i++) {
                MemorySegment obj;
                try {
                    obj = (MemorySegment) PageEditBindings.FPDFPage_GetObject.invokeExact(rawPage, i);
                } catch (Throwable t) {
                    NativeRuntime.rethrowFatal(t);
                    throw new JPDFiumException("FPDFPage_GetObject failed", t);
                }
                if (obj.equals(MemorySegment.NULL)) {
                    continue;
                }
                int type;
                try {
                    type = (int) PageEditBindings.FPDFPageObj_GetType.invokeExact(obj);
                } catch (Throwable t) {
                    NativeRuntime.rethrowFatal(t);
                    throw new JPDFiumException("FPDFPageObj_GetType failed", t);
                }
                // 1 = text object, 2 = path object
                if (type != 1 && type != 2) {
                    continue; // image, shading, form, …: skipped
                }
                // Only recolour the paints this object actually renders with: for text, based on its
                // render mode; for paths, based on the fill and stroke flags of its draw mode.
                boolean doFill = true;
                boolean doStroke = true;
                try {
                    if (type == 1) {
                        int renderMode = (int) PageEditBindings.FPDFTextObj_GetTextRenderMode.invokeExact(obj);
                        doFill = renderMode == 0 || renderMode == 2 || renderMode == 4 || renderMode == 6;
                        doStroke = renderMode == 1 || renderMode == 2 || renderMode == 5 || renderMode == 6;
                    } else {
                        int got = (int) PageEditBindings.FPDFPath_GetDrawMode.invokeExact(obj, fillFlag, strokeFlag);
                        if (got != 0) {
                            doFill = fillFlag.get(ValueLayout.JAVA_INT, 0L) != 0;
                            doStroke = strokeFlag.get(ValueLayout.JAVA_INT, 0L) != 0;
                        }
                    }
                } catch (Throwable t) {
                    NativeRuntime.rethrowFatal(t); // fall back to trying both fill and stroke
                }
                boolean objChanged = false;
                if (doFill && recolorOne(obj, options, r, g, b, a, mapped, true)) {
                    objChanged = true;
                }
                if (doStroke && recolorOne(obj, options, r, g, b, a, mapped, false)) {
                    objChanged = true;
                }
                if (objChanged) {
                    dirty = true;
                    changed++;
                }
            }
        }
        if (dirty) {
            // Regenerate the content stream so the new colours are written to the page.
            int ok;
            try {
                ok = (int) PageEditBindings.FPDFPage_GenerateContent.invokeExact(rawPage);
            } catch (Throwable t) {
                NativeRuntime.rethrowFatal(t);
                throw new JPDFiumException("FPDFPage_GenerateContent failed", t);
            }
            if (ok == 0) {
                throw new JPDFiumException("FPDFPage_GenerateContent failed");
            }
        }
        return changed;
    }

    /**
     * Recolours a single paint (fill when {@code fill} is true, otherwise stroke) of {@code obj}.
     * Returns true if the colour was set (i.e. it was modified).
     */
    private static boolean recolorOne(
            MemorySegment obj,
            RecolorOptions options,
            MemorySegment r,
            MemorySegment g,
            MemorySegment b,
            MemorySegment a,
            int[] mapped,
            boolean fill) {
        try {
            // Only colour-space codes 1 and 2 from the probe are remapped; every other colour space
            // (or a failed probe) leaves the colour unchanged.
            int sourceSpace = fill ? ColorBindings.fillColorSpace(obj) : ColorBindings.strokeColorSpace(obj);
            if (sourceSpace < 0) {
                return false;
            }
            if (sourceSpace != 1 && sourceSpace != 2) {
                return false;
            }
            int ok = fill
                    ? (int) PageEditBindings.FPDFPageObj_GetFillColor.invokeExact(obj, r, g, b, a)
                    : (int) PageEditBindings.FPDFPageObj_GetStrokeColor.invokeExact(obj, r, g, b, a);
            if (ok == 0) {
                return false; // colour could not be read — leave unchanged
            }
            int ri = r.get(ValueLayout.JAVA_INT, 0);
            int gi = g.get(ValueLayout.JAVA_INT, 0);
            int bi = b.get(ValueLayout.JAVA_INT, 0);
            int ai = a.get(ValueLayout.JAVA_INT, 0);
            if (!options.map(ri, gi, bi, mapped)) {
                return false;
            }
            int setOk = fill
                    ? (int) PageEditBindings.FPDFPageObj_SetFillColor.invokeExact(
                            obj, mapped[0], mapped[1], mapped[2], ai)
                    : (int) PageEditBindings.FPDFPageObj_SetStrokeColor.invokeExact(
                            obj, mapped[0], mapped[1], mapped[2], ai);
            return setOk != 0;
        } catch (Throwable t) {
            NativeRuntime.rethrowFatal(t);
            throw new JPDFiumException("Recolour downcall failed", t);
        }
    }

    /** A channel-mapping policy: how {@link #apply} remaps each colour. */
    public static final class RecolorOptions {
        private final Mode mode;
        private final int tintR;
        private final int tintG;
        private final int tintB;
        private final int strength;
        private final double contrastFactor;
        private final int threshold;
        private final boolean preserveWhite;

        private RecolorOptions(Builder b) {
            this.mode = b.mode;
            this.tintR = b.tintR;
            this.tintG = b.tintG;
            this.tintB = b.tintB;
            this.strength = b.strength;
            this.contrastFactor = b.contrastFactor;
            this.threshold = b.threshold;
            this.preserveWhite = b.preserveWhite;
        }

        public Mode mode() {
            return mode;
        }

        public int tintColorR() {
            return tintR;
        }

        public int tintColorG() {
            return tintG;
        }

        public int tintColorB() {
            return tintB;
        }

        public int strength() {
            return strength;
        }

        public double contrastFactor() {
            return contrastFactor;
        }

        public int threshold() {
            return threshold;
        }

        public boolean preserveWhite() {
            return preserveWhite;
        }

        /**
         * Maps {@code (r,g,b)} to {@code out[0..2]}. Returns {@code true} if the output differs from the
         * input (i.e. the colour should be written back).
         */
        boolean map(int r, int g, int b, int[] out) {
            boolean changed =
                    switch (mode) {
                        case INVERT -> invert(r, g, b, out);
                        case TINT -> tint(r, g, b, out);
                        case HIGH_CONTRAST -> contrast(r, g, b, out);
                    };
            return changed && (out[0] != r || out[1] != g || out[2] != b);
        }

        private boolean invert(int r, int g, int b, int[] out) {
            if (preserveWhite && r >= 250 && g >= 250 && b >= 250) {
                return false;
            }
            out[0] = 255 - r;
            out[1] = 255 - g;
            out[2] = 255 - b;
            return true;
        }

        private boolean tint(int r, int g, int b, int[] out) {
            if (strength <= 0) {
                return false;
            }
            int t = Math.clamp(strength, 0, 100);
            if (t == 100) {
                out[0] = tintR;
                out[1] = tintG;
                out[2] = tintB;
                return true;
            }
            int inv = 100 - t;
            out[0] = (r * inv + tintR * t) / 100;
            out[1] = (g * inv + tintG * t) / 100;
            out[2] = (b * inv + tintB * t) / 100;
            return true;
        }

        private boolean contrast(int r, int g, int b, int[] out) {
            if (threshold >= 0) {
                int luma = Math.clamp(Math.round(0.2126f * r + 0.7152f * g + 0.0722f * b), 0, 255);
                int v = luma <= threshold ? 0 : 255;
                if (r == v && g == v && b == v) {
                    return false;
                }
                out[0] = v;
                out[1] = v;
                out[2] = v;
                return true;
            }
            double f = contrastFactor;
            if (f == 1.0) {
                return false;
            }
            out[0] = stretch(r, f);
            out[1] = stretch(g, f);
            out[2] = stretch(b, f);
            return true;
        }

        private static int stretch(int v, double factor) {
            double centred = 128.0 + ((v) - 128.0) * factor;
            return Math.clamp(Math.round(centred), 0, 255);
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private Mode mode = Mode.INVERT;
            private int tintR = 255;
            private int tintG = 255;
            private int tintB = 255;
            private int strength = 50;
            private double contrastFactor = 1.5;
            private int threshold = -1;
            private boolean preserveWhite = true;

            private Builder() {}

            public Builder mode(Mode m) {
                this.mode = Objects.requireNonNull(m, "mode");
                return this;
            }

            public Builder tintColor(int r, int g, int b) {
                this.tintR = Math.clamp(r, 0, 255);
                this.tintG = Math.clamp(g, 0, 255);
                this.tintB = Math.clamp(b, 0, 255);
                return this;
            }

            public Builder strength(int s) {
                this.strength = Math.clamp(s, 0, 100);
                return this;
            }

            public Builder contrastFactor(double f) {
                if (!Double.isFinite(f) || f < 0) {
                    throw new IllegalArgumentException("contrastFactor must be finite and >= 0");
                }
                this.contrastFactor = f;
                return this;
            }

            public Builder threshold(int t) {
                this.threshold = Math.clamp(t, 0, 255);
                return this;
            }

            public Builder preserveWhite(boolean v) {
                this.preserveWhite = v;
                return this;
            }

            public RecolorOptions build() {
                return new RecolorOptions(this);
            }
        }
    }

    // Preserve whites by default so a plain invert keeps backgrounds from turning black.
    private static final int WHITE_FLOOR = 250;
}
