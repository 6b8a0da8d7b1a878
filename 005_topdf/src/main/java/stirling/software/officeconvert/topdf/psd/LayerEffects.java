/*
 * Turns a layer's float coverage window into 8-bit masks for each layer effect. `build` is the
 * only entry point. It makes the stroke and drop-shadow masks first, constructs the instance with
 * the window geometry, then fills the other mask fields through `bevel` and the offset-and-blur
 * helper `soft`. Every mask uses the same width×height row-major layout, and `at` maps canvas
 * coordinates into it. Two shared tools do most of the work: an exact Euclidean distance transform
 * (`distance` with `pass`) measures how far a pixel is from a shape edge, and a Gaussian blur made
 * of three box blurs (`gauss`, `radii`, `blur`, `box`) feathers the results.
 */
package stirling.software.officeconvert.topdf.psd;

import java.util.Arrays;
import java.util.List;

/**
 * Renders layer styles into coverage bitmaps: stroke, drop shadow, bevel/emboss, outer glow,
 * inner shadow, inner glow and satin. Each bitmap stays null when its effect is absent or has
 * zero size.
 */
final class LayerEffects {
    static final long MAX_PIXELS = 4L * 1024 * 1024;
    /**
     * Used as "unreachable" in the distance transform. It is finite, so parabola arithmetic never
     * produces NaN, and its square root (about 1e10) makes any `size + 1 - d` ramp clamp to 0.
     */
    static final double INF = 1e20;

    /**
     * A position of `InsF` or `CtrF` selects an inside or centre stroke. Any other value, `OutF`
     * included, is drawn as an outside stroke. `size` is in pixels.
     */
    record Stroke(
            float size,
            String position,
            float[] color,
            float opacity,
            int blend,
            Descriptor gradient) {}

    /**
     * Shared by drop shadow, outer glow, inner shadow, inner glow and satin. `angle` (degrees) is
     * used only when `global` is false. `spread` is a 0..1 fraction of `size`. `conceal` inverts
     * inner glow and satin.
     */
    record Shadow(
            float[] color,
            float opacity,
            int blend,
            double angle,
            boolean global,
            float distance,
            float size,
            float spread,
            boolean conceal) {}

    /**
     * `style` picks the height profile (`OtrB`, `Embs`, `PlEb`, anything else) and the drawn
     * region (`OtrB` outside the shape, `InrB` inside, otherwise everywhere). `depth` times `size`
     * scales the slopes, and `up` sets their sign.
     */
    record Bevel(
            String style,
            float size,
            float depth,
            boolean up,
            double angle,
            boolean global,
            float altitude,
            float[] light,
            float lightOpacity,
            int lightBlend,
            float[] dark,
            float darkOpacity,
            int darkBlend) {}

    /**
     * `stroke` and `shadow` are fixed by the constructor. The other masks are assigned by `build`
     * afterwards and stay null when their effect is absent. Each non-null mask holds width×height
     * bytes, read through `at`.
     */
    final byte[] stroke;
    final byte[] shadow;
    byte[] highlight;
    byte[] lowlight;
    byte[] glow;
    byte[] innerShadow;
    byte[] innerGlow;
    byte[] satin;
    // Additional strokes, rendered like the primary one.
    byte[][] strokes = new byte[0][];
    // True when the primary stroke is an outside stroke.
    final boolean strokeUnder;
    // Bitmap window position and size in canvas coordinates.
    final int left;
    final int top;
    final int width;
    final int height;

    private LayerEffects(
            int left,
            int top,
            int width,
            int height,
            byte[] stroke,
            byte[] shadow,
            boolean strokeUnder) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.stroke = stroke;
        this.shadow = shadow;
        this.strokeUnder = strokeUnder;
    }

    /** Margin (device pixels) the effect window needs so no effect is clipped. */
    static int extent(
            Stroke stroke,
            Shadow shadow,
            Bevel bevel,
            Shadow glow,
            Shadow innerShadow) {
        // Starts at 2, so even a layer with no effects gets a two-pixel margin.
        double e = 2;
        if (innerShadow != null) {
            // Blurred effects reach about 1.5×size beyond their offset. For example, distance 10
            // and size 8 give 10 + 12 + 2 = 24.
            e = Math.max(e, innerShadow.distance() + innerShadow.size() * 1.5 + 2);
        }
        if (glow != null) {
            e = Math.max(e, glow.size() * 1.5 + 2);
        }
        if (bevel != null) {
            e = Math.max(e, bevel.size() + 2);
        }
        if (stroke != null) {
            e = Math.max(e, stroke.size() + 2);
        }
        if (shadow != null) {
            e = Math.max(e, shadow.distance() + shadow.size() * 1.5 + 2);
        }
        // Rounds up and caps the margin at 4096 pixels, whatever the effect sizes.
        return (int) Math.min(4096, Math.ceil(e));
    }

    /**
     * @param alpha per-pixel coverage of the layer, row-major (width×height)
     * @param left  canvas x of the bitmap window
     * @param top   canvas y of the bitmap window
     * @param angle global light angle, degrees
     */
    static LayerEffects build(
            float[] alpha,
            int left,
            int top,
            int width,
            int height,
            Stroke stroke,
            Shadow shadow,
            Bevel bevel,
            Shadow glow,
            Shadow innerShadow,
            Shadow innerGlow,
            Shadow satin,
            List<Stroke> extraStrokes,
            double angle,
            boolean vectorFill,
            int excluded) {
        // `stroke` returns null for a non-positive size, which also keeps `under` false.
        byte[] strokeImage =
                stroke == null ? null : stroke(alpha, width, height, stroke, vectorFill);
        boolean under = strokeImage != null && stroke.position().equals("OutF");
        // The drop shadow is the layer alpha shifted, spread and blurred; the global `angle`
        // applies only when the shadow's `global` flag is set.
        byte[] shadowImage =
                shadow == null
                        ? null
                        : bytes(soft(alpha, width, height, shadow, angle));

        LayerEffects fx =
                new LayerEffects(left, top, width, height, strokeImage, shadowImage, under);
        // A zero-size bevel is skipped: the height profiles divide by `size`, and both highlight
        // and lowlight stay null.
        if (bevel != null && bevel.size() > 0) {
            fx.bevel(alpha, bevel, angle);
        }
        if (glow != null) {
            fx.glow = bytes(soft(alpha, width, height, glow, angle));
        }
        // Built once and shared by inner shadow and inner glow. It is 1 where the layer is empty,
        // so blurring it bleeds inward across the shape edge.
        float[] inverted = null;
        if (innerShadow != null || innerGlow != null) {
            inverted = new float[alpha.length];
            for (int i = 0; i < alpha.length; i++) {
                inverted[i] = 1 - alpha[i];
            }
        }
        if (innerShadow != null) {
            // `excluded` becomes the edge mask. Samples beyond a flagged side read as 1 (empty in
            // the inverted field), so the inner shadow also runs along that window edge.
            float[] v = soft(inverted, width, height, innerShadow, angle, excluded);
            for (int i = 0; i < v.length; i++) {
                // Multiplying by alpha keeps the inner effect inside the shape.
                v[i] = alpha[i] * clamp(v[i]);
            }
            fx.innerShadow = bytes(v);
        }
        if (innerGlow != null) {
            float[] v = soft(inverted, width, height, innerGlow, angle);
            for (int i = 0; i < v.length; i++) {
                float p = clamp(v[i]);
                // With p = 0.25, conceal gives 2p = 0.5 and otherwise 1 − 2p = 0.5. Without
                // conceal, any p ≥ 0.5 gives 0.
                v[i] = alpha[i] * clamp(innerGlow.conceal() ? 2 * p : 1 - 2 * p);
            }
            fx.innerGlow = bytes(v);
        }
        // Additional strokes, each rendered like the primary one.
        fx.strokes = new byte[extraStrokes.size()][];
        for (int s = 0; s < extraStrokes.size(); s++) {
            fx.strokes[s] = stroke(alpha, width, height, extraStrokes.get(s), vectorFill);
        }
        if (satin != null) {
            // Two offset copies subtracted: soft bands aligned to the light
            // direction, masked to the layer shape.
            float[] a = soft(alpha, width, height, satin, 0);
            // A second copy with the angle turned 180°, global off and no spread. This copy always
            // uses `satin.angle()` + 180, even when copy a fell back to 0°.
            float[] b =
                    soft(
                            alpha,
                            width,
                            height,
                            new Shadow(
                                    satin.color(),
                                    satin.opacity(),
                                    satin.blend(),
                                    satin.angle() + 180,
                                    false,
                                    satin.distance(),
                                    satin.size(),
                                    0,
                                    satin.conceal()),
                            0);
            for (int i = 0; i < a.length; i++) {
                // The difference is large where only one copy covers. For example a = 0.9 and b =
                // 0.2 give 0.7, or 0.3 with conceal.
                float v = Math.abs(a[i] - b[i]);
                a[i] = alpha[i] * clamp(satin.conceal() ? 1 - v : v);
            }
            fx.satin = bytes(a);
        }
        return fx;
    }

    /** Coverage mask for one stroke at its position (inside, centre or outside). */
    private static byte[] stroke(
            float[] alpha, int width, int height, Stroke s, boolean vectorFill) {
        // Written as a negation so that a NaN size is rejected too.
        if (!(s.size() > 0)) {
            return null;
        }
        float max = 0;
        long filled = 0;
        long interior = 0;
        // Half an 8-bit step. Values above it round to a nonzero byte.
        float threshold = 0.5f / 255.0f;
        for (int i = 0; i < alpha.length; i++) {
            float value = alpha[i];
            max = Math.max(max, value);
            if (value > threshold) {
                filled++;
                int x = i % width;
                // A translucent pixel whose four neighbours are all covered belongs to
                // a soft body rather than an antialiased edge.
                if (value < 0.98f && x > 0 && x < width - 1 && i >= width && i < alpha.length - width
                        && alpha[i - 1] > threshold && alpha[i + 1] > threshold
                        && alpha[i - width] > threshold && alpha[i + width] > threshold) {
                    interior++;
                }
            }
        }
        // An outside stroke keeps the soft body when the layer reaches opaque and more than a
        // quarter of covered pixels are interior. For example, 30 interior of 100 filled gives 120
        // > 100.
        boolean keepShape = s.position().equals("OutF")
                && max >= 0.999f
                && interior * 4 > filled;
        // Opaque vector fills are covered with 1 under an outside stroke; otherwise covered pixels
        // get 0.
        float fillValue = max >= 0.999f && vectorFill ? 1 : 0;
        float[] shape = alpha;
        // `distance` treats values of 0.5 and above as inside. A layer that never reaches opaque,
        // or a kept soft body, is therefore thresholded at half a byte step first. Otherwise the
        // original alpha's 0.5 contour defines the edge.
        if (max < 0.999f || keepShape) {
            shape = new float[alpha.length];
            for (int i = 0; i < alpha.length; i++) {
                shape[i] = alpha[i] > 0.5f / 255.0f ? 1 : 0;
            }
        }
        // `outside` is the distance to the nearest covered pixel (0 on the shape). `inside` is the
        // distance to the nearest uncovered pixel, and is skipped for outside strokes, which never
        // read it.
        float[] outside = distance(shape, width, height, true);
        float[] inside =
                s.position().equals("OutF") ? null : distance(shape, width, height, false);
        byte[] mask = new byte[width * height];
        float size = s.size();
        for (int i = 0; i < mask.length; i++) {
            float m =
                    switch (s.position()) {
                        // The ramp `size + 1 − d` is full up to d = size and fades to 0 at d =
                        // size + 1. For example, size 3 and d = 3.5 give 0.5.
                        case "InsF" -> clamp(size + 1 - inside[i]) * shape[i];
                        // A centre stroke spends half its width on each side of the edge. Size 4
                        // gives 2 pixels inside and 2 outside, each with a one-pixel fade.
                        case "CtrF" ->
                                shape[i] >= 0.5f
                                        ? clamp(size / 2 + 1 - inside[i])
                                        : clamp(size / 2 + 1 - outside[i]);
                        default ->
                                // Outside stroke: a soft body is stroked only where the
                                // original alpha leaves room; otherwise covered pixels
                                // take fillValue and the stroke surrounds the shape.
                                keepShape
                                        ? clamp(size + 1 - outside[i]) * (1 - alpha[i])
                                        : shape[i] >= 0.5f
                                        ? fillValue
                                        : Math.max(shape[i], clamp(size + 1 - outside[i]));
                    };
            // Values above 127 wrap negative as signed bytes; `at` masks them back with 0xFF.
            mask[i] = (byte) Math.round(m * 255);
        }
        return mask;
    }

    /**
     * Clamps each value to 0..1 before scaling, so out-of-range floats saturate rather than wrap.
     */
    private static byte[] bytes(float[] values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Math.round(clamp(values[i]) * 255);
        }
        return out;
    }

    /** Blurred, offset, spread-thresholded copy of the layer alpha (drop shadow). */
    private static float[] soft(
            float[] alpha, int width, int height, Shadow s, double angle) {
        return soft(alpha, width, height, s, angle, 0);
    }

    /**
     * Blurred, offset, spread-thresholded grayscale of {@code field}. Samples outside the window
     * normally read as 0; {@code edgeMask} bits (1 left, 2 top, 4 right, 8 bottom) force 1 on
     * that outward side instead.
     */
    private static float[] soft(
            float[] field,
            int width,
            int height,
            Shadow s,
            double angle,
            int edgeMask) {
        // Adding 0.5 and flooring rounds half up. The 1e-9 stops exact halves from dropping a
        // pixel through sine or cosine rounding. For example, angle 120° and distance 10 give dx =
        // 5 and dy = 9, moving the copy right and down.
        double useAngle = Math.toRadians(s.global() ? angle : s.angle());
        int dx = (int) Math.floor(-Math.cos(useAngle) * s.distance() + 0.5 + 1e-9);
        int dy = (int) Math.floor(Math.sin(useAngle) * s.distance() + 0.5 + 1e-9);
        // For size 10 and spread 0.3, the mask is dilated by 3 pixels and then blurred with sigma
        // 10 × 0.7 × 0.4 = 2.8.
        float ramp = Math.max(0, Math.min(1, s.spread()));
        float spread = s.size() * ramp;
        float[] hard = field;
        if (ramp > 0) {
            // Spread grows the effect outward before blurring: dilate the hard
            // mask by `spread` pixels.
            float[] binary = new float[field.length];
            for (int i = 0; i < field.length; i++) {
                binary[i] = field[i] > 0.5f / 255.0f ? 1 : 0;
            }
            hard = binary;
            // With size 0 the spread is 0 even when ramp > 0, so `hard` stays the plain binary
            // mask.
            if (spread > 0) {
                float[] dist = distance(binary, width, height, true);
                hard = new float[field.length];
                for (int i = 0; i < dist.length; i++) {
                    // Pixels within `spread` of the shape become 1, with a one-pixel fade beyond.
                    hard[i] = binary[i] > 0 ? 1 : clamp(spread + 1 - dist[i]);
                }
            }
        }
        float[] out = new float[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int sx = x - dx;
                int sy = y - dy;
                // Each output pixel reads from its source position. Beyond the window it reads 0
                // via `sample`, unless that side is flagged in `edgeMask`.
                boolean outward =
                        (sx < 0 && (edgeMask & 1) != 0)
                                || (sy < 0 && (edgeMask & 2) != 0)
                                || (sx >= width && (edgeMask & 4) != 0)
                                || (sy >= height && (edgeMask & 8) != 0);
                out[y * width + x] = outward ? 1 : sample(hard, width, height, sx, sy);
            }
        }
        // Blur uses the unspread ramp; the spread portion is already sharp, so
        // scale the Gaussian by the feathered remainder.
        gauss(out, width, height, s.size() * (1 - ramp) * 0.4);
        return out;
    }

    // Bevel/emboss: a distance-based height field, blurred and lit by a
    // directional light into highlight and shadow masks.
    private void bevel(float[] alpha, Bevel b, double angle) {
        int n = width * height;
        float[] binary = new float[n];
        for (int i = 0; i < n; i++) {
            // Thresholds at half coverage, unlike the half-byte threshold in `stroke`.
            binary[i] = alpha[i] >= 0.5f ? 1 : 0;
        }
        // Here `outside` holds, on covered pixels, the distance to the nearest uncovered pixel.
        // `inside` holds, on uncovered pixels, the distance to the nearest covered pixel.
        float[] outside = distance(binary, width, height, false);
        float[] inside = distance(binary, width, height, true);
        float size = b.size();
        String style = b.style();
        float radius = Math.max(0.5f, size / 2);
        float[] d3 = new float[n];
        for (int i = 0; i < n; i++) {
            boolean in = binary[i] > 0;
            // With size 10, the default profile gives 0.4 at a pixel 4 pixels inside and 0
            // outside. `OtrB` is 1 on the shape and falls to 0 at `size` outside. `Embs` is 0.5 at
            // the edge. `PlEb` rises from 0 at the edge on both sides.
            float v =
                    switch (style) {
                        case "OtrB" -> in ? 1 : 1 - clamp(inside[i] / size);
                        case "Embs" ->
                                in
                                        ? 0.5f + 0.5f * clamp(outside[i] / radius)
                                        : 0.5f - 0.5f * clamp(inside[i] / radius);
                        case "PlEb" -> in ? clamp(outside[i] / radius) : clamp(inside[i] / radius);
                        default -> in ? clamp(outside[i] / size) : 0;
                    };
            d3[i] = v;
        }
        // Smooth the height field before taking its slopes.
        gauss(d3, width, height, Math.max(0.5, size / 4));
        double a = Math.toRadians(b.global() ? angle : b.angle());
        double alt = Math.toRadians(b.altitude());
        // Unit light vector. The y term is negated because rows grow downward. Altitude 90° gives
        // straight overhead light (0, 0, 1).
        double lx = Math.cos(alt) * Math.cos(a);
        double ly = -Math.cos(alt) * Math.sin(a);
        double lz = Math.sin(alt);
        // A down bevel flips the sign, which swaps lit and shaded slopes.
        double s = size * b.depth() * (b.up() ? 1 : -1);
        highlight = new byte[n];
        lowlight = new byte[n];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                float region =
                        switch (style) {
                            case "OtrB" -> 1 - alpha[i];
                            case "InrB" -> alpha[i];
                            default -> 1;
                        };
                // Pixels outside the style's region keep 0 in both masks.
                if (region <= 0) {
                    continue;
                }
                // Central difference. Indices are clamped at the borders, so edge pixels use a
                // one-sided difference that is still halved.
                double dx =
                        (d3[y * width + Math.min(width - 1, x + 1)]
                                        - d3[y * width + Math.max(0, x - 1)])
                                / 2;
                double dy =
                        (d3[Math.min(height - 1, y + 1) * width + x]
                                        - d3[Math.max(0, y - 1) * width + x])
                                / 2;
                double nx = -dx * s;
                double ny = -dy * s;
                // Cosine between the light and the surface normal (nx, ny, 1). A flat pixel gives
                // exactly lz and lights neither mask.
                double face = (nx * lx + ny * ly + lz) / Math.sqrt(nx * nx + ny * ny + 1);
                // `h` maps face lz..1 to 0..1, and `low` maps lz..0 to 0..1. For example, with lz
                // = 0.5 a face of 0.75 gives h = 0.5, and a face of 0.25 gives low = 0.5. The 1e-6
                // floors avoid division by zero at altitudes of 90° and 0°.
                float h = clamp((float) ((face - lz) / Math.max(1e-6, 1 - lz)));
                float low = clamp((float) ((lz - face) / Math.max(1e-6, lz)));
                highlight[i] = (byte) Math.round(h * region * 255);
                lowlight[i] = (byte) Math.round(low * region * 255);
            }
        }
    }

    /** Value of {@code image} at canvas {@code (x, y)}, 0..1; 0 outside the window. */
    float at(byte[] image, int x, int y) {
        int sx = x - left;
        int sy = y - top;
        if (image == null || sx < 0 || sy < 0 || sx >= width || sy >= height) {
            return 0;
        }
        // `& 0xFF` turns the signed byte back into 0..255.
        return (image[sy * width + sx] & 0xFF) / 255f;
    }

    private static float clamp(float v) {
        // A NaN fails both comparisons and becomes 0.
        return v > 0 ? (v < 1 ? v : 1) : 0;
    }

    private static float sample(float[] a, int w, int h, int x, int y) {
        return x < 0 || y < 0 || x >= w || y >= h ? 0 : a[y * w + x];
    }

    /**
     * Box radii for three passes approximating a Gaussian. Sigma 2: w = floor(√17) = 4, made odd
     * to 3. Then m = round(−24 / −16) = 2, so two boxes of width 3 and one of width 5 give radii
     * [1, 1, 2].
     */
    private static int[] radii(double sigma) {
        int w = (int) Math.floor(Math.sqrt(12 * sigma * sigma / 3 + 1));
        if (w % 2 == 0) {
            w--;
        }
        int upper = w + 2;
        long m = Math.round((12 * sigma * sigma - 3 * w * w - 12 * w - 9) / (-4.0 * w - 4));
        int[] r = new int[3];
        for (int i = 0; i < 3; i++) {
            r[i] = Math.max(0, ((i < m ? w : upper) - 1) / 2);
        }
        return r;
    }

    /** Gaussian approximated by three successive box blurs. */
    static void gauss(float[] a, int w, int h, double sigma) {
        // Very small sigmas leave the image untouched.
        if (sigma <= 0.2) {
            return;
        }
        for (int r : radii(sigma)) {
            if (r <= 0) {
                continue;
            }
            blur(a, w, h, r);
        }
    }

    static void blur(float[] a, int w, int h, int r) {
        // One scratch line sized for the longer side, reused for every row and column.
        float[] line = new float[Math.max(w, h)];
        for (int y = 0; y < h; y++) {
            // Rows first, then columns. The box filter is separable, so two 1D passes make one 2D
            // box.
            box(a, y * w, 1, w, r, line);
        }
        for (int x = 0; x < w; x++) {
            box(a, x, w, h, r, line);
        }
    }

    /**
     * Copies the line first so in-place writes don't corrupt the running sum. Indices past either
     * end repeat the edge value. The cost is linear in `length` for any `r`.
     */
    private static void box(float[] a, int start, int stride, int length, int r, float[] line) {
        for (int i = 0; i < length; i++) {
            line[i] = a[start + i * stride];
        }
        float sum = 0;
        int n = 2 * r + 1;
        for (int i = -r; i <= r; i++) {
            sum += line[Math.max(0, Math.min(length - 1, i))];
        }
        for (int i = 0; i < length; i++) {
            a[start + i * stride] = sum / n;
            sum =
                    sum
                            - line[Math.max(0, Math.min(length - 1, i - r))]
                            + line[Math.max(0, Math.min(length - 1, i + r + 1))];
        }
    }

    /**
     * Felzenszwalb–Huttenlocher Euclidean distance transform, in pixels: distance to the nearest
     * pixel whose coverage side ({@code >= 0.5}) equals {@code innerSide}.
     */
    static float[] distance(float[] a, int w, int h, boolean innerSide) {
        // Scratch buffers fit the longer side. `z` has one extra slot for the right-hand sentinel.
        double[] f = new double[Math.max(w, h)];
        double[] d = new double[f.length];
        int[] v = new int[f.length];
        double[] z = new double[f.length + 1];
        double[] grid = new double[w * h];
        for (int i = 0; i < grid.length; i++) {
            // 0 at target pixels and INF elsewhere. The grid holds squared distances until the
            // final square root.
            grid[i] = (a[i] >= 0.5f) == innerSide ? 0 : INF;
        }
        // A column pass, then a row pass over its result, gives exact 2D squared Euclidean
        // distances.
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                f[y] = grid[y * w + x];
            }
            pass(f, h, d, v, z);
            for (int y = 0; y < h; y++) {
                grid[y * w + x] = d[y];
            }
        }
        for (int y = 0; y < h; y++) {
            System.arraycopy(grid, y * w, f, 0, w);
            pass(f, w, d, v, z);
            System.arraycopy(d, 0, grid, y * w, w);
        }
        float[] out = new float[w * h];
        for (int i = 0; i < out.length; i++) {
            out[i] = (float) Math.sqrt(grid[i]);
        }
        return out;
    }

    /**
     * One 1D pass: builds the lower envelope of parabolas rooted at each sample. `v` holds their
     * vertices and `z` the boundaries between them.
     */
    private static void pass(double[] f, int n, double[] d, int[] v, double[] z) {
        int k = 0;
        v[0] = 0;
        z[0] = -INF;
        z[1] = INF;
        for (int q = 1; q < n; q++) {
            // Where parabola q crosses the envelope's last parabola. If that point is at or left
            // of that parabola's start boundary, the parabola is hidden and gets popped.
            double s = ((f[q] + (double) q * q) - (f[v[k]] + (double) v[k] * v[k])) / (2.0 * q - 2.0 * v[k]);
            while (s <= z[k]) {
                k--;
                s = ((f[q] + (double) q * q) - (f[v[k]] + (double) v[k] * v[k])) / (2.0 * q - 2.0 * v[k]);
            }
            k++;
            v[k] = q;
            z[k] = s;
            z[k + 1] = INF;
        }
        int p = 0;
        for (int i = 0; i < n; i++) {
            // Advances to the parabola whose interval contains `i`. Because `i` only grows, `p`
            // never moves back.
            while (z[p + 1] < i) {
                p++;
            }
            d[i] = (double) (i - v[p]) * (i - v[p]) + f[v[p]];
        }
        // Zeroes the part of `z` this pass used, before the buffer is reused for the next line.
        Arrays.fill(z, 0, Math.min(z.length, n + 1), 0);
    }

}
