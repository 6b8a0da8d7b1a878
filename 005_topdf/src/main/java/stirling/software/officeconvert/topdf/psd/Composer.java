package stirling.software.officeconvert.topdf.psd;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Composites a document's layer tree into one image, bottom to top, for a document that holds no
 * merged picture.
 * <p>
 * Layers, blend modes and effects it cannot draw are left out, and their names come back in the
 * notes so the result can be flagged.
 */
final class Composer {

    /** Longest layer side that is read; a longer plane reads as outside everywhere. */
    static final long MAX_LAYER_SIDE = 1_200_000;

    /** Largest tile, in pixels, that a feathered mask or a layer style is rasterized on. */
    private static final long MAX_TILE_CELLS = 4_194_304L;

    /** PSD colour mode codes as the header stores them. */
    private static final int GRAYSCALE = 1, RGB = 3, CMYK = 4, DUOTONE = 8, LAB = 9;

    private final Source src;
    private final PsdDocument doc;
    private final int n, stride, width;
    private final boolean rgb;
    /** While a shape's style tile is drawn, its fill counts as opaque and its vector mask applies. */
    private boolean shapeOnly;
    /** Decode scratch reused across rows; grows to the widest channel scanline actually met. */
    private byte[] scratch = new byte[64];

    private final Set<String> effects = new LinkedHashSet<>();
    private final Set<String> skipped = new LinkedHashSet<>();
    /** A channel's data was short or its compression was not read. */
    private boolean damaged;

    /** Spare colour rows, each a full row of channels plus alpha. */
    private final List<float[]> pool = new ArrayList<>();
    private Node top;
    /** Spare single-value rows for coverage. */
    private final List<float[]> shapes = new ArrayList<>();
    /** The columns the last coverage call can have touched. */
    private int spanLo, spanHi;
    /** The overlay and shape stroke of the layer being read are drawn later by restyle. */
    private boolean styleLater;
    /** The backdrops a shallow and a deep knockout reveal. */
    private float[] shallowBase, deepBase;
    private float[] maskRow, maskTmp;
    /** The product of the pixel masks alone, set when the last mask call had any. */
    private float[] pixelMask;
    private boolean pixelMasked;
    /** The pixel masks kept for a restyled shape stroke. */
    private float[] laterMask;
    /** The row being drawn. */
    private int y;

    private Composer(Source src, PsdDocument doc) {
        this.src = src;
        this.doc = doc;
        this.n = doc.colorChannels();
        this.stride = n + 1;
        this.width = doc.width;
        this.rgb = doc.mode == RGB;
    }

    /** Whether the compositor can draw this document's colour mode. */
    static boolean supports(PsdDocument d) {
        return switch (d.mode) {
            case GRAYSCALE, RGB, CMYK, DUOTONE, LAB -> true;
            default -> false;
        };
    }

    static COSStream draw(Source src, PsdDocument doc, Layers tree, PDDocument pd,
            List<String> notes, boolean[] damaged) throws IOException {
        Composer c = new Composer(src, doc);
        c.patternBlocks = tree.patterns;
        Node top = c.build(tree.root, 0);
        try {
            return c.render(top, pd, notes, damaged);
        } finally {
            c.close(top);
        }
    }

    private COSStream render(Node top, PDDocument pd, List<String> notes, boolean[] flagged) throws IOException {
        this.top = top;
        cacheRows(top, false);
        // Pixels the feather and style tiles may take in total.
        long[] budget = {16777216L};
        feathers(top, budget);
        effects(top, budget);
        int bits = doc.depth == 32 ? 16 : doc.depth;
        Plan plan = Plan.of(doc, -1);
        float[] row = new float[width * stride];
        byte[] color = new byte[width * n * (bits / 8)];
        byte[] alpha = new byte[width * (bits / 8)];
        boolean translucent = false;
        boolean invert = doc.mode == CMYK;
        boolean encode = doc.depth == 32 && plan.profile == null;
        try (ImageStream image = new ImageStream(pd, width, doc.height, n, bits, plan.colorSpace(pd, doc),
                PsdPage.level(doc));
                ImageStream mask = new ImageStream(pd, width, doc.height, 1, bits, Spaces.device(1),
                        PsdPage.level(doc))) {
            for (int y = 0; y < doc.height; y++) {
                if ((y & 15) == 0) {
                    PsdPage.checkpoint();
                }
                this.y = y;
                Arrays.fill(row, 0f);
                children(top, row);
                translucent |= write(row, color, alpha, bits, invert, encode);
                image.row(color);
                mask.row(alpha);
            }
            image.finish();
            mask.finish();
            COSStream stream = image.stream();
            if (translucent) {
                stream.setItem(COSName.SMASK, mask.stream());
            }
            if (!effects.isEmpty()) {
                notes.add("Layer effects that could not be drawn were left out: " + String.join(", ", effects));
            }
            if (!skipped.isEmpty()) {
                notes.add("Some layers could not be drawn and were left out: " + String.join(", ", skipped));
            }
            if (damaged) {
                notes.add("Part of the PSD document's layer data is damaged or missing and was left blank");
            }
            flagged[0] = !effects.isEmpty() || !skipped.isEmpty() || damaged;
            notes.add("The PSD document holds no merged picture, so its layers were composited; it may differ from how the authoring app shows it");
            return stream;
        }
    }

    /** Packs one composited row into colour and alpha samples; true if any pixel is not opaque. */
    private boolean write(float[] row, byte[] color, byte[] alpha, int bits, boolean invert, boolean encode) {
        boolean translucent = false;
        int o = 0;
        for (int x = 0; x < width; x++) {
            int p = x * stride;
            float a = row[p + n];
            if (a < 0.99999f) {
                translucent = true;
            }
            for (int c = 0; c < n; c++) {
                float v = a > 0 ? row[p + c] : 1;
                // Lab's a and b sit at the middle where nothing was drawn.
                if (doc.mode == LAB && c > 0 && a <= 0) {
                    v = 0.5f;
                }
                if (encode) {
                    v = Colors.encode(v);
                }
                float clamped = Colors.clamp(v);
                if (invert) {
                    clamped = 1 - clamped;
                }
                if (bits == 8) {
                    color[o++] = (byte) Math.round(clamped * 255f);
                } else {
                    int word = Math.round(clamped * 65535f);
                    color[o++] = (byte) (word >> 8);
                    color[o++] = (byte) word;
                }
            }
            float clamped = Colors.clamp(a);
            if (bits == 8) {
                alpha[x] = (byte) Math.round(clamped * 255f);
            } else {
                int word = Math.round(clamped * 65535f);
                alpha[2 * x] = (byte) (word >> 8);
                alpha[2 * x + 1] = (byte) word;
            }
        }
        return translucent;
    }

    private static class Node {
        Layers.Layer layer;
        /** Layers clipped to this one, drawn above it. */
        final List<Node> clipped = new ArrayList<>();
        final List<Plane> masks = new ArrayList<>();
        /** This layer's vector mask. */
        VectorMask vector;
        /** The vector mask's density, 0 to 1. */
        float vectorDensity = 1.0f;
        /** The vector mask is already in the layer's pixels, so it is not applied again. */
        boolean vectorBaked;
        /** The rasterized effects, built once the layer's bounds are known. */
        LayerEffects fx;
        /** A gradient-filled stroke's ramp, built on first use. */
        Gradient strokeGradient;
        /** A gradient-filled glow's ramp. */
        Gradient glowGradient;
    }

    private static final class Group extends Node {
        final List<Node> children = new ArrayList<>();
        /** The artboard's background colour. */
        float[] background;
        /** The artboard's left, top, right and bottom. */
        int[] board;
    }

    private static final class Adjust extends Node {
        Adjustments adjustment;
    }

    private static final class Pixels extends Node {
        Plane[] color;
        Plane transparency;
        float[] solid;
        Gradient gradient;
        /** The vector mask's stroke. */
        VectorMask line;
        /** The gradient overlay's ramp, built on first use. */
        Gradient overlayGradient;
        Pattern pattern;
        /** The pattern's placement: its reference point's x and y and its scale as a fraction. */
        double[] patternPlace;
        /** The pattern overlay's pattern, separate from the fill's. */
        Pattern overlayPattern;
        double[] overlayPlace;
        float[] lineColor;
        float lineOpacity;
        /** The shape's fill is disabled, so only its stroke draws. */
        boolean noFill;
    }

    /** One channel plane of a layer, decoded a scanline at a time. */
    private final class Plane {
        final Layers.Channel channel;
        final int top, left, bottom, right, fill;
        Rows rows;
        int next;
        boolean done, cacheable;
        /** The channel's opacity, 0 to 1. */
        float density = 1;
        boolean fromVector;
        /** Gaussian softness in pixels. */
        double feather;
        /** The plane blurred whole, read in place of the channel. */
        float[] raster;
        int rx, ry, rw, rh;
        /** The last row read, kept in full so a plane read more than once per row decodes once. */
        float[] cache;
        int cachedRow = -1;

        Plane(Layers.Channel channel, int top, int left, int bottom, int right, int fill) {
            this.channel = channel;
            this.top = top;
            this.left = left;
            this.bottom = bottom;
            this.right = right;
            this.fill = fill;
        }

        boolean covers(int row) {
            return row >= top && row < bottom && right > left
                    && (long) right - left <= MAX_LAYER_SIDE
                    && (long) bottom - top <= MAX_LAYER_SIDE;
        }

        int lineBytes() {
            return (int) (((long) (right - left) * doc.depth + 7) / 8);
        }

        /** Decode the next row, reusing the scratch buffer; null if the plane has no data. */
        byte[] line(int row) throws IOException {
            if (rows == null && !done) {
                open();
            }
            if (rows == null) {
                return null;
            }
            int bytes = lineBytes();
            if (scratch.length < bytes) {
                scratch = new byte[bytes];
            }
            // Rows skipped since the last read decode and discard, so a scattered stride still
            // walks the stream in order.
            long skip = (long) row - top - next;
            if (skip > 0) {
                rows.skip(skip, scratch);
                next += (int) skip;
            }
            rows.next(scratch);
            next++;
            damaged |= rows.damaged;
            if (next >= bottom - top) {
                rows.close();
                rows = null;
                done = true;
            }
            return scratch;
        }

        private void open() throws IOException {
            done = true;
            if (channel == null || channel.length() < 2) {
                return;
            }
            long start = channel.start();
            long end = Math.min(src.size, start + channel.length());
            if (start + 2 > end) {
                damaged = true;
                return;
            }
            int comp = src.cursor(start, start + 2, 16).u16();
            int bytes = lineBytes();
            int height = bottom - top;
            rows = switch (comp) {
                case 0 -> Rows.raw(src.cursor(start + 2, end, 8192), bytes);
                case 1 -> {
                    long rleStart = start + 2 + (long) height * (doc.big ? 4 : 2);
                    if (rleStart > end) {
                        damaged = true;
                        yield null;
                    }
                    yield Rows.rle(
                            src.cursor(start + 2, rleStart, 1024),
                            src.cursor(rleStart, end, 8192),
                            doc.big,
                            bytes);
                }
                case 2,
                        3 ->
                        Rows.zip(src.cursor(start + 2, end, 8192),
                                bytes, comp == 3, doc.depth, right - left);
                default -> {
                    damaged = true;
                    yield null;
                }
            };
            done = rows == null;
        }

        void close() {
            if (rows != null) {
                rows.close();
                rows = null;
            }
        }

        /** One sample of a decoded row as a float; one-bit data reads 0 as white. */
        float sample(byte[] d, int x) {
            return switch (doc.depth) {
                case 8 -> (d[x] & 0xFF) / 255f;
                case 16 -> ((d[2 * x] & 0xFF) << 8 | d[2 * x + 1] & 0xFF) / 65535f;
                case 32 -> {
                    float v = Samples.float32(d, x);
                    yield Float.isNaN(v) ? 0f : v;
                }
                default -> (d[x >> 3] >> (7 - (x & 7)) & 1) == 0 ? 1f : 0f;
            };
        }

        void read(float[] row, int offset, int step, float outside) throws IOException {
            if (raster != null) {
                int y = Composer.this.y - ry;
                for (int x = 0; x < width; x++) {
                    int tx = x - rx;
                    row[x * step + offset] =
                            y >= 0 && y < rh && tx >= 0 && tx < rw ? raster[y * rw + tx] : outside;
                }
                return;
            }
            if (cache != null && cachedRow == Composer.this.y) {
                for (int x = 0; x < width; x++) {
                    row[x * step + offset] = cache[x];
                }
                return;
            }
            load(row, offset, step, outside);
            if (cacheable) {
                if (cache == null) {
                    cache = new float[width];
                }
                for (int x = 0; x < width; x++) {
                    cache[x] = row[x * step + offset];
                }
                cachedRow = Composer.this.y;
            }
        }

        private void load(float[] row, int offset, int step, float outside) throws IOException {
            int y = Composer.this.y;
            if (!covers(y)) {
                for (int x = 0; x < width; x++) {
                    row[x * step + offset] = outside;
                }
                return;
            }
            byte[] d = line(y);
            int lo = Math.max(0, Math.min(width, left));
            int hi = Math.max(lo, Math.min(width, right));
            for (int x = 0; x < lo; x++) {
                row[x * step + offset] = outside;
            }
            for (int x = hi; x < width; x++) {
                row[x * step + offset] = outside;
            }
            if (d == null) {
                for (int x = lo; x < hi; x++) {
                    row[x * step + offset] = fill / 255f;
                }
                return;
            }
            if (doc.depth == 8) {
                for (int x = lo; x < hi; x++) {
                    row[x * step + offset] = UNIT[d[x - left] & 0xFF];
                }
            } else {
                for (int x = lo; x < hi; x++) {
                    row[x * step + offset] = sample(d, x - left);
                }
            }
        }
    }

    /** A byte's value as a unit float, built once since every eight-bit channel goes through it. */
    private static final float[] UNIT = new float[256];

    static {
        for (int i = 0; i < 256; i++) {
            UNIT[i] = i / 255f;
        }
    }

    private Node build(Layers.Layer layer, int depth) {
        if (layer.group) {
            Group group = new Group();
            group.layer = layer;
            masks(group, layer);
            artboard(group, layer);
            Node anchor = null;
            for (Layers.Layer child : layer.children) {
                Node built = build(child, depth + 1);
                if (built == null) {
                    continue;
                }
                if (child.clipped && anchor != null) {
                    anchor.clipped.add(built);
                } else {
                    group.children.add(built);
                    anchor = built;
                }
            }
            // The root is the document itself and carries no style.
            if (depth > 0) {
                effects(layer);
            }
            return group;
        }
        Pixels node = new Pixels();
        node.layer = layer;
        masks(node, layer);
        if (layer.adjustment != null) {
            Adjustments adj = Adjustments.of(layer.adjustment, layer.adjustData, layer.generator, doc.mode, doc.depth);
            if (adj == null) {
                if (!layer.hidden) {
                    skipped.add("adjustment layer '" + layer.name + "'");
                }
                return null;
            }
            Adjust node2 = new Adjust();
            node2.layer = layer;
            node2.adjustment = adj;
            masks(node2, layer);
            // An unknown blend mode on an adjustment draws as normal, unreported.
            if (!Blend.known(layer.blend)) {
                layer.blend = Blend.NORMAL;
            }
            return node2;
        }

        // The layer's own pixels draw unless it is a solid fill under a soft mask, which draws
        // from its colour instead.
        boolean hasPixels = !layer.empty() && layer.channel(0) != null
                && layer.channel(0).length() > 2;
        // A vector mask with partial density or a feather is soft.
        boolean vectorShaped = layer.vectorMask && layer.vector != null
                && (layer.vectorDensity < 255 || layer.vectorFeather > 0);
        boolean softSolid = layer.solid != null && (vectorShaped || layer.masks.stream()
                .anyMatch(mask -> !mask.disabled && mask.feather > 0));
        if (!softSolid && hasPixels) {
            // When the layer's pixels already hold the shape's stroke, it is not drawn apart.
            if (layer.strokeApart && strokeInPixels(node, layer)) {
                layer.strokeApart = false;
            }
            boolean strokeAway = layer.strokeApart && layer.vectorStroke != null
                    && layer.vectorStroke.flag("strokeEnabled", false);
            // A vector mask at full density and no feather is already in the pixel channels of a
            // fill layer, so it must not multiply again.
            node.vectorBaked |= (layer.fill || layer.solid != null)
                    && !strokeAway && layer.vectorDensity >= 255 && !(layer.vectorFeather > 0);
            node.color = new Plane[n];
            for (int c = 0; c < n; c++) {
                node.color[c] = new Plane(layer.channel(c), layer.top, layer.left, layer.bottom, layer.right, 0);
            }
            // Channel -1 is the layer's transparency.
            Layers.Channel alpha = layer.channel(-1);
            if (alpha != null) {
                node.transparency = new Plane(alpha, layer.top, layer.left, layer.bottom, layer.right, 0);
            }
        } else if (layer.solid != null) {
            node.solid = solid(layer.solid);
        } else if (layer.fill) {
            node.gradient = layer.gradient == null
                    ? null
                    : Gradient.of(Descriptor.read(layer.gradient, 4), n, this::solid);
            if (node.gradient == null && layer.pattern != null) {
                Descriptor pd = Descriptor.read(layer.pattern, 4);
                node.pattern = pattern(pd);
                node.patternPlace = place(pd, 0, 0);
            }
            if (node.gradient == null && node.pattern == null) {
                if (!layer.hidden) {
                    skipped.add("gradient or pattern fill layer '" + layer.name + "'");
                }
                return null;
            }
        }
        if (!Blend.known(layer.blend)) {
            skipped.add("blend mode of '" + layer.name + "'");
            layer.blend = Blend.NORMAL;
        }

        vectorStroke(node, layer);
        if (layer.overlay != null && layer.overlay.pattern() != null
                && pattern(layer.overlay.pattern()) == null) {
            // Present but undecodable behaves like absent: the named effect is not claimed drawn.
            if (!layer.hidden) {
                effects.add("pattern overlay");
            }
            layer.overlay = null;
        }
        effects(layer);
        return node;
    }

    /**
     * Whether the layer's pixels already hold the shape's stroke: its transparency is set just above
     * the shape's top edge, or a centered stroke of the shape's colour shows just inside it.
     */
    private boolean strokeInPixels(Pixels node, Layers.Layer layer) {
        Layers.Channel alpha = layer.channel(-1);
        if (alpha == null || node.vector == null) {
            return false;
        }
        Rectangle2D shape = node.vector.shape();
        int y = (int) Math.floor(shape.getMinY()) - 1;
        int x = (int) Math.floor(shape.getCenterX());
        if (shape.isEmpty() || y < layer.top || y >= layer.bottom
                || x < layer.left || x >= layer.right) {
            return false;
        }
        Plane plane = new Plane(alpha, layer.top, layer.left, layer.bottom, layer.right, 0);
        if (!plane.covers(y)) {
            return false;
        }
        try {
            byte[] line = plane.line(y);
            if (line != null && plane.sample(line, x - layer.left) > 0) {
                return true;
            }
        } catch (IOException ignored) {
            return false;
        } finally {
            plane.close();
        }
        // Nothing drawn above the outline: a centered stroke still shows on its inner half.
        return snapped(layer, y + 1, x);
    }

    /** Whether the pixels at this point show a centered stroke in the shape's stroke colour. */
    private boolean snapped(Layers.Layer layer, int y, int x) {
        Descriptor stroke = layer.vectorStroke;
        Descriptor paint = stroke == null ? null : stroke.object("strokeStyleContent");
        float[] rgb = paint == null ? null : paint.color("Clr ");
        if (rgb == null || !(this.rgb || doc.mode == GRAYSCALE)
                || y >= layer.bottom) {
            return false;
        }
        if (!"strokeStyleAlignCenter".equals(
                stroke.get("strokeStyleLineAlignment") instanceof Descriptor.Enum e
                        ? e.value() : null)) {
            return false;
        }
        float[] expected = solid(rgb);
        for (int c = -1; c < n; c++) {
            Layers.Channel ch = layer.channel(c);
            if (ch == null) {
                return false;
            }
            Plane plane = new Plane(ch, layer.top, layer.left, layer.bottom, layer.right, 0);
            try {
                if (!plane.covers(y)) {
                    return false;
                }
                byte[] line = plane.line(y);
                float v = line == null ? -1 : plane.sample(line, x - layer.left);
                // Alpha must be opaque and each colour channel within two levels of the stroke's.
                boolean contradicts = c < 0 ? v < 1 : Math.abs(v - expected[c]) > 2 / 255f;
                if (contradicts) {
                    return false;
                }
            } catch (IOException ignored) {
                return false;
            } finally {
                plane.close();
            }
        }
        return true;
    }

    /** Total bytes of decoded patterns kept across all layers. */
    static final long MAX_PATTERN_BYTES = 64L << 20;
    private final Map<String, Pattern> patterns = new HashMap<>();
    private long patternBytes;
    private List<long[]> patternBlocks = List.of();

    /** The pattern a descriptor names, or null; an unreadable pattern behaves as absent. */
    private Pattern pattern(Descriptor d) {
        Descriptor p = d == null ? null : d.object("Ptrn");
        if (!((p == null ? null : p.get("Idnt")) instanceof String id)) {
            return null;
        }
        String key = id.replace("\u0000", "");
        if (patterns.containsKey(key)) {
            return patterns.get(key);
        }
        Pattern made;
        try {
            made = Pattern.find(src, patternBlocks, key, doc);
        } catch (IOException | RuntimeException e) {
            // An unreadable pattern is treated as absent.
            made = null;
        }
        if (made != null && patternBytes + made.bytes() > MAX_PATTERN_BYTES) {
            made = null;
        }
        if (made != null) {
            patternBytes += made.bytes();
        }
        patterns.put(key, made);
        return made;
    }

    /**
     * A pattern's placement: the reference point plus the descriptor's phase, and its scale as a
     * fraction.
     */
    private static double[] place(Descriptor d, double rx, double ry) {
        Descriptor phase = d == null ? null : d.object("phase");
        double scale = d == null ? 100 : d.number("Scl ", 100);
        double hx = phase == null ? 0 : phase.number("Hrzn", 0);
        double vx = phase == null ? 0 : phase.number("Vrtc", 0);
        return new double[] {
            rx + hx, ry + vx, Math.max(1, Math.min(1000, scale)) / 100
        };
    }

    /** The layer's footprint: its own pixels when it has them, else its vector mask's bounds. */
    private double[] bounds(Pixels p) {
        Layers.Layer l = p.layer;
        if (p.color != null) {
            return new double[] {l.left, l.top, l.right, l.bottom};
        }
        if (p.vector != null) {
            Rectangle2D shape = p.vector.shape();
            if (shape.getWidth() > 0 && shape.getHeight() > 0) {
                return new double[] {shape.getMinX(), shape.getMinY(), shape.getMaxX(), shape.getMaxY()};
            }
        }
        return new double[] {0, 0, width, doc.height};
    }

    /** Prepares the shape's stroke from the layer's vector stroke settings. */
    private void vectorStroke(Pixels node, Layers.Layer layer) {
        Descriptor stroke = layer.vectorStroke;
        if (stroke == null || node.vector == null || node.color != null && !layer.strokeApart) {
            return;
        }
        node.noFill = node.color == null && !stroke.flag("fillEnabled", true);
        if (!stroke.flag("strokeEnabled", false)) {
            return;
        }
        Descriptor content = stroke.object("strokeStyleContent");
        float[] rgb = content == null ? null : content.color("Clr ");
        if (rgb == null) {
            // A stroke painted with anything but a plain colour is not drawn.
            effects.add("shape stroke");
            return;
        }
        double width = stroke.number("strokeStyleLineWidth", 1);
        if (stroke.get("strokeStyleLineWidth") instanceof Descriptor.Unit u && u.unit().equals("#Pnt")) {
            width = width * doc.xDpi / 72;
        }
        String alignment = stroke.get("strokeStyleLineAlignment") instanceof Descriptor.Enum e ? e.value() : null;
        node.line = node.vector.stroke(Math.max(0, width), alignment);
        node.lineColor = solid(rgb);
        node.lineOpacity = (float) (stroke.number("strokeStyleOpacity", 100) / 100);
    }

    private void effects(Layers.Layer layer) {
        // A hidden layer's style is not reported.
        if (layer.hidden) {
            return;
        }
        effects.addAll(layer.effects);
        if (layer.blendRangeFlags != 0) {
            effects.add("blend if ranges");
        }
    }

    private float[] solid(float[] c) {
        float[] out = new float[n];
        if (c.length == 6 && doc.mode == LAB) {
            System.arraycopy(c, 3, out, 0, 3);
        } else if (c.length == 5) {
            float r = (1 - c[0]) * (1 - c[3]), g = (1 - c[1]) * (1 - c[3]), b = (1 - c[2]) * (1 - c[3]);
            fillFrom(out, new float[] {r, g, b}, c);
        } else if (c.length == 1) {
            fillFrom(out, new float[] {c[0], c[0], c[0]}, null);
        } else {
            fillFrom(out, c, null);
        }
        return out;
    }

    private void fillFrom(float[] out, float[] rgb, float[] cmyk) {
        switch (doc.mode) {
            case RGB -> System.arraycopy(rgb, 0, out, 0, 3);
            case CMYK -> {
                if (cmyk != null) {
                    for (int i = 0; i < 4; i++) {
                        out[i] = 1 - cmyk[i];
                    }
                } else {
                    // Full undercolour removal: black takes the share all three colours have.
                    float k = 1 - Math.max(rgb[0], Math.max(rgb[1], rgb[2]));
                    for (int i = 0; i < 3; i++) {
                        out[i] = k >= 1 ? 1 : 1 - (1 - rgb[i] - k) / (1 - k);
                    }
                    out[3] = 1 - k;
                }
            }
            case LAB -> System.arraycopy(Colors.toLab(rgb), 0, out, 0, 3);
            // Luminance with 0.30/0.59/0.11 weights.
            default -> out[0] = 0.30f * rgb[0] + 0.59f * rgb[1] + 0.11f * rgb[2];
        }
    }

    private void masks(Node node, Layers.Layer layer) {
        // Channel -3 is the mask made from the vector mask.
        boolean vectors = false;
        for (Layers.Mask m : layer.masks) {
            vectors |= m.channel == -3 && !m.disabled;
        }
        for (Layers.Mask m : layer.masks) {
            if (m.disabled) {
                continue;
            }
            if (vectors && m.fromVector && layer.vectorMask && layer.vector != null) {
                continue;
            }
            Layers.Channel channel = layer.channel(m.channel);
            if (channel == null) {
                continue;
            }
            boolean vector = m.fromVector && layer.vectorMask && layer.vector != null;
            if (m.fromVector && !vector) {
                continue;
            }
            Plane plane = new Plane(channel, m.top, m.left, m.bottom, m.right, m.fill);
            plane.density = (vector ? layer.vectorDensity : m.density) / 255f;
            plane.fromVector = vector || m.channel == -3 && layer.vectorMask && layer.vector != null;
            // A mask made from the vector mask takes the vector mask's density and feather.
            double feather = vector ? layer.vectorFeather : m.feather;
            plane.feather = Double.isFinite(feather) ? Math.min(1000, Math.max(0, feather)) : 0;
            node.masks.add(plane);
            node.vectorBaked |= vector;
        }
        if (layer.vectorMask && layer.vector != null) {
            node.vector = VectorMask.of(layer.vector, doc.width, doc.height);
            node.vectorDensity = layer.vectorDensity / 255f;
        }
    }

    /** A coverage row from the pool. */
    private float[] shapeRow() {
        return shapes.isEmpty() ? new float[width] : shapes.remove(shapes.size() - 1);
    }

    private void releaseShape(float[] row) {
        if (row != null && row.length == width && shapes.size() < 64) {
            shapes.add(row);
        }
    }

    /** A colour row from the pool. */
    private float[] acquire() {
        return pool.isEmpty() ? new float[width * stride] : pool.remove(pool.size() - 1);
    }

    private void release(float[] row) {
        if (pool.size() < 16) {
            pool.add(row);
        }
    }

    /** An artboard's background colour and rectangle, when it has a background. */
    private void artboard(Group group, Layers.Layer layer) {
        Descriptor board = layer.artboard != null && layer.artboard.length >= 8
                ? Descriptor.read(layer.artboard, 4) : null;
        Descriptor rect = board == null ? null : board.object("artboardRect");
        if (rect == null) {
            return;
        }
        float[] rgb = switch ((int) board.number("artboardBackgroundType", 3)) {
            case 1 -> new float[] {1, 1, 1};
            case 2 -> new float[] {0, 0, 0};
            case 4 -> board.color("Clr ");
            default -> null;
        };
        if (rgb == null) {
            return;
        }
        group.background = solid(rgb);
        group.board = new int[] {
            (int) Math.round(rect.number("Left", 0)),
            (int) Math.round(rect.number("Top ", 0)),
            (int) Math.round(rect.number("Rght", 0)),
            (int) Math.round(rect.number("Btom", 0))
        };
    }

    /** Draws a group's children over the row, keeping the backdrops its knockouts reveal. */
    private void children(Node node, float[] buffer) throws IOException {
        Group group = (Group) node;
        if (group.background != null && y >= group.board[1] && y < group.board[3]) {
            for (int x = Math.max(0, group.board[0]); x < Math.min(width, group.board[2]); x++) {
                int p = x * stride;
                System.arraycopy(group.background, 0, buffer, p, n);
                buffer[p + n] = 1;
            }
        }
        List<Node> children = group.children;
        float[] outerShallow = shallowBase;
        boolean root = node == top;
        boolean ownShallow = false;
        if (!root && knocks(children, 1)) {
            shallowBase = acquire();
            System.arraycopy(buffer, 0, shallowBase, 0, buffer.length);
            ownShallow = true;
        }
        try {
            for (int i = 0; i < children.size(); i++) {
                Node child = children.get(i);
                if (child.layer.hidden) {
                    continue;
                }
                item(child, buffer);
                // A plain bottom layer of the document is the backdrop a deep knockout reveals.
                if (root && i == 0 && background(child)) {
                    deepBase = acquire();
                    System.arraycopy(buffer, 0, deepBase, 0, buffer.length);
                    shallowBase = deepBase;
                }
            }
        } finally {
            if (ownShallow) {
                release(shallowBase);
            }
            if (root && deepBase != null) {
                release(deepBase);
                deepBase = null;
            }
            shallowBase = outerShallow;
        }
    }

    /** Whether a visible adjustment sits among the group's children. */
    private static boolean adjusts(Group g) {
        for (Node child : g.children) {
            if (child instanceof Adjust && !child.layer.hidden) {
                return true;
            }
        }
        return false;
    }

    /** Whether a visible layer in the list, other than an adjustment, knocks out at this level. */
    private static boolean knocks(List<Node> list, int level) {
        for (Node node : list) {
            if (node.layer.knockout == level && !node.layer.hidden && !(node instanceof Adjust)) {
                return true;
            }
        }
        return false;
    }

    private static boolean background(Node node) {
        return node instanceof Pixels p
                && p.color != null
                && p.transparency == null
                && node.layer.masks.isEmpty()
                && node.vector == null
                && node.layer.blend == Blend.NORMAL;
    }

    private void knockout(Node node, float[] buffer) throws IOException {
        Layers.Layer l = node.layer;
        // Without a base the layer knocks out to transparency.
        float[] base = l.knockout == 1 ? shallowBase : deepBase;
        float[] shape = acquire();
        float[] mix = acquire();
        float[] knockAlpha = null;
        try {
            knockAlpha = coverage(node, shape);
            if (base == null) {
                Arrays.fill(mix, 0f);
            } else {
                System.arraycopy(base, 0, mix, 0, mix.length);
            }
            // A pass-through group composites as normal here.
            composite(
                    mix,
                    shape,
                    l.blend == Blend.PASS_THROUGH ? Blend.NORMAL : l.blend,
                    node instanceof Group ? l.fillOpacity / 255f : 1,
                    null);
            // The result replaces the backdrop by the layer's coverage and opacity.
            float opacity = l.opacity / 255f;
            for (int x = 0; x < width; x++) {
                float sc = knockAlpha[x] * opacity;
                if (sc <= 0) {
                    continue;
                }
                int p = x * stride;
                float da = buffer[p + n], sa = mix[p + n];
                float out = da + (sa - da) * sc;
                for (int c = 0; c < n; c++) {
                    float pre = buffer[p + c] * da, srcPre = mix[p + c] * sa;
                    buffer[p + c] = out <= 0 ? mix[p + c] : (pre + (srcPre - pre) * sc) / out;
                }
                buffer[p + n] = out;
            }
        } finally {
            release(shape);
            release(mix);
            releaseShape(knockAlpha);
        }
    }

    private void item(Node node, float[] buffer) throws IOException {
        // Channels the layer locks keep their old values wherever the backdrop was already painted.
        int locked = node.layer.restricted & (1 << n) - 1;
        if (locked == 0) {
            draw(node, buffer);
            return;
        }
        float[] saved = acquire();
        System.arraycopy(buffer, 0, saved, 0, width * stride);
        try {
            draw(node, buffer);
        } finally {
            for (int x = 0; x < width; x++) {
                int p = x * stride;
                if (saved[p + n] <= 0) {
                    continue;
                }
                for (int c = 0; c < n; c++) {
                    if ((locked & 1 << c) != 0) {
                        buffer[p + c] = saved[p + c];
                    }
                }
            }
            release(saved);
        }
    }

    private void draw(Node node, float[] buffer) throws IOException {
        Layers.Layer l = node.layer;
        if (node instanceof Adjust a) {
            if (node.clipped.isEmpty()) {
                adjust(a, buffer, null, null);
                return;
            }
            float[] shape = shapeRow();
            float[] own = mask(a);
            for (int x = 0; x < width; x++) {
                shape[x] = own == null ? 1 : own[x];
            }
            adjust(a, buffer, null, shape);
            // Adjustments clipped to it apply within its mask.
            for (Node c : node.clipped) {
                if (c instanceof Adjust later && !c.layer.hidden) {
                    adjust(later, buffer, shape, null);
                }
            }
            releaseShape(shape);
            return;
        }
        if (l.knockout != 0 && node.clipped.isEmpty()) {
            knockout(node, buffer);
            return;
        }

        float opacity = l.opacity / 255f * (node instanceof Group ? l.fillOpacity / 255f : 1);
        if (node instanceof Group g
                && l.blend == Blend.PASS_THROUGH
                && (l.fillOpacity >= 255 || !adjusts(g))
                // With adjustments inside, a group with partial fill or clipped layers draws
                // isolated instead.
                && (node.clipped.isEmpty() || !adjusts(g))) {
            if (node.clipped.isEmpty()) {
                // The group's style draws around its children.
                LayerEffects eff = node.fx;
                float a = l.opacity / 255f;
                if (eff != null && eff.shadow != null) {
                    drawEffect(
                            buffer,
                            eff,
                            eff.shadow,
                            l.shadow.color(),
                            l.shadow.opacity(),
                            l.shadow.blend(),
                            a,
                            null);
                }
                drawGlow(buffer, node, a, null);
                drawStrokes(buffer, node, a, null, true);
                passThrough(g, buffer, opacity);
                drawBevel(buffer, node, a, null);
                drawStrokes(buffer, node, a, null, false);
                return;
            }
            // Clipped layers draw over the group's own coverage.
            float[] cut = acquire();
            float[] coverage = coverage(g, cut);
            release(cut);
            passThrough(g, buffer, opacity);
            for (Node clipper : node.clipped) {
                if (clipper.layer.hidden) {
                    continue;
                }
                atop(clipper, buffer, coverage);
            }
            releaseShape(coverage);
            return;
        }

        if (node.clipped.isEmpty()) {
            LayerEffects eff = node.fx;
            float a = l.opacity / 255f;
            float[] picture = acquire();
            float[] written = coverage(node, picture);
            // The columns the layer can touch, as the coverage call left them.
            int lo = spanLo;
            int hi = spanHi;
            if (eff != null && eff.shadow != null) {
                drawEffect(
                        buffer,
                        eff,
                        eff.shadow,
                        l.shadow.color(),
                        l.shadow.opacity(),
                        l.shadow.blend(),
                        a,
                        l.shadow.conceal() && !(l.shadow.spread() > 0) ? written : null);
            }
            drawGlow(buffer, node, a, null);
            drawStrokes(buffer, node, a, null, true);
            releaseShape(written);
            float[] inner = isolate(buffer, node, a);
            float contour = inner == null ? 1 : a;
            composite(buffer, picture, l.blend, opacity / contour, null, lo, hi);
            release(picture);
            drawBevel(buffer, node, a / contour, null);
            settle(buffer, inner, a);
            drawStrokes(buffer, node, a, null, false);
        } else {
            LayerEffects eff = node.fx;
            float a = l.opacity / 255f;
            float[] picture = acquire();
            // A base whose clipped layers blend with it takes its overlay and shape stroke after
            // they have drawn.
            boolean pending = l.blendClipped
                    && node instanceof Pixels p
                    && l.fillOpacity >= 255
                    && (l.overlay != null || p.line != null);
            styleLater = pending;
            float[] alpha;
            try {
                alpha = coverage(node, picture);
            } finally {
                styleLater = false;
            }
            // The drop shadow draws under the base.
            if (eff != null && eff.shadow != null) {
                drawEffect(
                        buffer,
                        eff,
                        eff.shadow,
                        l.shadow.color(),
                        l.shadow.opacity(),
                        l.shadow.blend(),
                        a,
                        l.shadow.conceal() && !(l.shadow.spread() > 0) ? alpha : null);
            }
            drawGlow(buffer, node, a, null);
            drawStrokes(buffer, node, a, null, true);
            float[] inner = isolate(buffer, node, a);
            float contour = inner == null ? 1 : a;
            if (!l.blendClipped) {
                // Each clipped layer draws onto the backdrop within the base's coverage.
                composite(buffer, picture, l.blend, opacity / contour, null);
                for (Node clipper : node.clipped) {
                    if (clipper.layer.hidden) {
                        continue;
                    }
                    atop(clipper, buffer, alpha);
                }
            } else {
                for (Node clipper : node.clipped) {
                    if (clipper.layer.hidden) {
                        continue;
                    }
                    if (clipper instanceof Adjust adj) {
                        // An adjustment inside the subtree recolours the accumulated base.
                        adjust(adj, picture, null, null);
                    } else {
                        atop(clipper, picture);
                    }
                }
                if (pending) {
                    restyle((Pixels) node, picture);
                }
                // The clipped layers drew into the base, which then composites as one.
                composite(buffer, picture, l.blend, opacity / contour, null);
            }
            release(picture);
            releaseShape(alpha);
            drawBevel(buffer, node, a / contour, null);
            settle(buffer, inner, a);
            drawStrokes(buffer, node, a, null, false);
        }
    }

    /** Composite a clipping layer onto the shared base, confined to its coverage. */
    private void atop(Node node, float[] buffer) throws IOException {
        atop(node, buffer, null);
    }

    private void atop(Node node, float[] buffer, float[] group) throws IOException {
        // While the clipped layer draws, the base's alpha reads as full wherever it is painted and
        // its coverage rides as a scale instead; a group's coverage further limits that scale.
        // The alpha is restored afterwards.
        float[] saved = shapeRow();
        float[] scale = shapeRow();
        for (int x = 0; x < width; x++) {
            int alpha = x * stride + n;
            saved[x] = buffer[alpha];
            scale[x] = saved[x] <= 0
                    ? 0
                    : group == null ? 1 : Math.min(1, group[x] / saved[x]);
            buffer[alpha] = saved[x] > 0 ? 1 : 0;
        }
        try {
            clip(node, buffer, scale);
        } finally {
            for (int x = 0; x < width; x++) {
                buffer[x * stride + n] = saved[x];
            }
            releaseShape(scale);
            releaseShape(saved);
        }
    }

    /** Draw one clipped item over the backdrop, its footprint scaled by the clip row. */
    private void clip(Node node, float[] buffer, float[] clip) throws IOException {
        if (node instanceof Adjust a) {
            adjust(a, buffer, clip, null);
            return;
        }
        Layers.Layer l = node.layer;
        LayerEffects eff = node.fx;
        float a = l.opacity / 255f;
        float[] picture = acquire();
        float[] written = coverage(node, picture);
        int lo = spanLo;
        int hi = spanHi;
        if (eff != null && eff.shadow != null) {
            drawEffect(
                    buffer,
                    eff,
                    eff.shadow,
                    l.shadow.color(),
                    l.shadow.opacity(),
                    l.shadow.blend(),
                    a,
                    l.shadow.conceal() && !(l.shadow.spread() > 0) ? written : null,
                    clip);
        }
        releaseShape(written);
        drawGlow(buffer, node, a, clip);
        drawStrokes(buffer, node, a, clip, true);
        float[] inner = isolate(buffer, node, a);
        float contour = inner == null ? 1 : a;
        composite(buffer, picture, l.blend, a / contour, clip, lo, hi);
        release(picture);
        drawBevel(buffer, node, a / contour, clip);
        settle(buffer, inner, a);
        drawStrokes(buffer, node, a, clip, false);
    }

    /** Applies an adjustment to the pixels below, weighted by its opacity, masks and clip. */
    private void adjust(Adjust a, float[] buffer, float[] clip, float[] base) throws IOException {
        Layers.Layer l = a.layer;
        float[] mask = base != null ? base : mask(a);
        float opacity = l.opacity / 255f * l.fillOpacity / 255f;
        float[] out = new float[Math.max(n, 3)];
        float[] surface = new float[3];
        // Non-separable modes blend the adjusted colour with the backdrop, in RGB only.
        boolean whole = Blend.whole(l.blend) && rgb;
        boolean exact = Blend.separable(l.blend) && doc.mode != LAB;
        for (int x = 0; x < width; x++) {
            int p = x * stride;
            float weight = opacity * (mask == null ? 1 : mask[x]) * (clip == null ? 1 : clip[x]);
            if (weight <= 0) {
                continue;
            }
            if (buffer[p + n] <= 0) {
                continue;
            }
            a.adjustment.apply(buffer, p, n, out);
            if (whole) {
                float[] top = {out[0], out[1], out[2]};
                Blend.pixel(l.blend, buffer, p, top, 0, surface);
            }
            for (int c = 0; c < n; c++) {
                float prev = buffer[p + c];
                float after = whole
                        ? Colors.clamp(surface[c])
                        : exact ? Blend.channel(l.blend, prev, out[c]) : out[c];
                buffer[p + c] = prev + (after - prev) * weight;
            }
        }
    }

    /**
     * PassThrough draws the group straight onto the backdrop, then mixes the result back by the
     * group's opacity and mask; an opaque unmasked group needs no mixing.
     */
    private void passThrough(Group g, float[] buffer, float opacity) throws IOException {
        boolean cutout = !g.masks.isEmpty() || g.vector != null;
        if (opacity >= 1 && !cutout) {
            children(g, buffer);
            return;
        }
        float[] saved = acquire();
        System.arraycopy(buffer, 0, saved, 0, buffer.length);
        children(g, buffer);
        float[] mask = mask(g);
        for (int x = 0; x < width; x++) {
            float weight = opacity * (mask == null ? 1 : mask[x]);
            if (weight >= 1) {
                continue;
            }
            int p = x * stride;
            float da = saved[p + n], sa = buffer[p + n];
            float out = da + (sa - da) * weight;
            for (int c = 0; c < n; c++) {
                float pre = saved[p + c] * da + (buffer[p + c] * sa - saved[p + c] * da) * weight;
                buffer[p + c] = out > 0 ? pre / out : saved[p + c];
            }
            buffer[p + n] = out;
        }
        release(saved);
    }

    /** A node's masks multiplied into one coverage row, or null when it has none to apply. */
    private float[] mask(Node node) throws IOException {
        pixelMasked = false;
        boolean vectorBaked = node.vectorBaked && !shapeOnly;
        if (node.masks.isEmpty() && (node.vector == null || vectorBaked)) {
            return null;
        }
        if (maskRow == null) {
            maskRow = new float[width];
            maskTmp = new float[width];
        }
        float[] m = maskRow;
        java.util.Arrays.fill(m, 1f);
        float[] tmp = maskTmp;
        // The pixel masks' product is also kept apart, for the shape stroke.
        if (node.masks.stream().anyMatch(p -> !p.fromVector)) {
            if (pixelMask == null) {
                pixelMask = new float[width];
            }
            java.util.Arrays.fill(pixelMask, 1f);
            pixelMasked = true;
        }
        for (Plane plane : node.masks) {
            plane.read(tmp, 0, 1, plane.fill / 255f);
            for (int x = 0; x < width; x++) {
                float v = 1 - plane.density * (1 - tmp[x]);
                m[x] *= v;
                if (!plane.fromVector) {
                    pixelMask[x] *= v;
                }
            }
        }
        if (node.vector != null && !vectorBaked) {
            node.vector.row(y, tmp);
            for (int x = 0; x < width; x++) {
                m[x] *= 1 - node.vectorDensity * (1 - tmp[x]);
            }
        }
        return m;
    }

    /**
     * Reads a layer's row into the colour buffer with its fill opacity applied, and returns its
     * masked shape, before fill opacity, as a coverage row.
     */
    private float[] coverage(Node node, float[] picture) throws IOException {
        Layers.Layer l = node.layer;
        if (node instanceof Group g) {
            Arrays.fill(picture, 0f);
            float[] outerDeep = deepBase;
            float[] outerShallow = shallowBase;
            deepBase = null;
            shallowBase = null;
            try {
                children(g, picture);
            } finally {
                deepBase = outerDeep;
                shallowBase = outerShallow;
            }
            float[] m = mask(g);
            if (m != null) {
                for (int x = 0; x < width; x++) {
                    picture[x * stride + n] *= m[x];
                }
            }
            float[] shape = shapeRow();
            for (int x = 0; x < width; x++) {
                shape[x] = picture[x * stride + n];
            }
            spanLo = 0;
            spanHi = width;
            return shape;
        }
        Pixels pixels = (Pixels) node;
        float fill = l.fillOpacity / 255f;
        // With interior blending, fill opacity also scales the overlay; otherwise only the body.
        float body = l.interior ? 1 : fill;
        float styled = l.interior ? fill : 1;
        if (pixels.color != null) {
            for (int c = 0; c < n; c++) {
                pixels.color[c].read(picture, c, stride, 0);
            }
            if (shapeOnly && l.fill && l.vectorMask) {
                for (int x = 0; x < width; x++) {
                    picture[x * stride + n] = 1;
                }
            } else if (pixels.transparency != null) {
                pixels.transparency.read(picture, n, stride, 0);
            } else {
                for (int x = 0; x < width; x++) {
                    picture[x * stride + n] =
                            x >= l.left && x < l.right && y >= l.top && y < l.bottom ? 1 : 0;
                }
            }
        } else if (pixels.gradient != null) {
            double[] box = bounds(pixels);
            pixels.gradient.row(y, width, box[0], box[1], box[2], box[3], picture, stride, n);
            if (shapeOnly && l.vectorMask) {
                for (int x = 0; x < width; x++) {
                    picture[x * stride + n] = 1;
                }
            }
        } else if (pixels.pattern != null) {
            pixels.pattern.row(y, width, pixels.patternPlace[0], pixels.patternPlace[1], pixels.patternPlace[2],
                    picture, stride, n);
        } else if (pixels.solid == null) {
            Arrays.fill(picture, 0f);
            float[] shape = shapeRow();
            Arrays.fill(shape, 0f);
            spanLo = 0;
            spanHi = 0;
            return shape;
        } else {
            for (int x = 0; x < width; x++) {
                int p = x * stride;
                System.arraycopy(pixels.solid, 0, picture, p, n);
                picture[p + n] = 1;
            }
        }
        float[] m = mask(node);
        float[] shape = shapeRow();
        for (int x = 0; x < width; x++) {
            int a = x * stride + n;
            float v = picture[a] * (m == null ? 1 : m[x]);
            shape[x] = v;
            picture[a] = v * fill;
        }
        boolean later = styleLater && fill >= 1;
        float[] pixelOnly = m != null && pixelMasked ? pixelMask : null;
        if (later) {
            // The pixel masks are kept for the stroke that draws later.
            laterMask = pixelOnly == null ? null : shapeRow();
            if (pixelOnly != null) {
                System.arraycopy(pixelOnly, 0, laterMask, 0, width);
            }
        } else {
            overlay(pixels, picture, shape, body, styled);
        }
        if (pixels.noFill) {
            for (int x = 0; x < width; x++) {
                picture[x * stride + n] = 0;
                shape[x] = 0;
            }
        }
        if (!later) {
            line(pixels, picture, shape, pixelOnly);
        }
        if (l.blend == Blend.DISSOLVE) {
            // Dissolve keeps a pixel whole or drops it, by its alpha against a fixed noise.
            for (int x = 0; x < width; x++) {
                int a = x * stride + n;
                float v = picture[a] * l.opacity / 255f;
                picture[a] = noise(x, y) < v ? 255f / Math.max(1, l.opacity) : 0;
            }
        }
        if (pixels.color != null && pixels.line == null) {
            boolean inRows = y >= l.top && y < l.bottom;
            spanLo = inRows ? Math.max(0, Math.min(width, l.left)) : 0;
            spanHi = inRows ? Math.max(spanLo, Math.min(width, l.right)) : 0;
        } else {
            spanLo = 0;
            spanHi = width;
        }
        return shape;
    }

    /** Draws the overlay and shape stroke held back while clipped layers drew into the base. */
    private void restyle(Pixels pixels, float[] picture) {
        float[] shape = shapeRow();
        for (int x = 0; x < width; x++) {
            shape[x] = picture[x * stride + n];
        }
        overlay(pixels, picture, shape, 1, 1);
        releaseShape(shape);
        float[] pixelOnly = laterMask;
        laterMask = null;
        line(pixels, picture, null, pixelOnly);
        releaseShape(pixelOnly);
    }

    /** Paints the colour, gradient or pattern overlay over the layer's own pixels. */
    private void overlay(Pixels pixels, float[] picture, float[] shape, float body, float styled) {
        Effects.Overlay overlay = pixels.layer.overlay;
        float[] color = overlay != null && overlay.color() != null ? solid(overlay.color()) : null;
        float[] paint = null;
        if (overlay != null && overlay.gradient() != null) {
            if (pixels.overlayGradient == null) {
                pixels.overlayGradient = Gradient.of(overlay.gradient(), n, this::solid);
            }
            if (pixels.overlayGradient == null) {
                effects.add("gradient overlay");
            } else {
                paint = acquire();
                double[] box = bounds(pixels);
                pixels.overlayGradient.row(y, width, box[0], box[1], box[2], box[3], paint, stride, n);
            }
        }
        if (overlay != null && overlay.pattern() != null) {
            if (pixels.overlayPattern == null) {
                pixels.overlayPattern = pattern(overlay.pattern());
                double[] box = pixels.layer.reference != null ? pixels.layer.reference : bounds(pixels);
                boolean align = overlay.pattern().flag("Algn", true);
                pixels.overlayPlace = place(overlay.pattern(), align ? box[0] : 0, align ? box[1] : 0);
            }
            if (pixels.overlayPattern != null) {
                paint = acquire();
                pixels.overlayPattern.row(y, width, pixels.overlayPlace[0], pixels.overlayPlace[1],
                        pixels.overlayPlace[2], paint, stride, n);
            }
        }
        if (color == null && paint == null) {
            return;
        }
        float[] mixed = new float[3];
        float[] tone = new float[n];
        for (int x = 0; x < width; x++) {
            int a = x * stride + n;
            float s = shape[x];
            int p = x * stride;
            float opacity = overlay.opacity();
            if (paint != null) {
                System.arraycopy(paint, p, tone, 0, n);
                color = tone;
                opacity *= paint[p + n];
            }
            if (Blend.whole(overlay.blend()) && rgb) {
                Blend.pixel(overlay.blend(), picture, p, color, 0, mixed);
            }
            for (int c = 0; c < n; c++) {
                float under = picture[p + c];
                float over = Blend.whole(overlay.blend()) && rgb
                        ? Colors.clamp(mixed[c])
                        : Blend.separable(overlay.blend()) ? Blend.channel(overlay.blend(), under, color[c]) : color[c];
                float kept = s * body;
                float laid = s * opacity;
                float total = laid + kept * (1 - opacity);
                picture[p + c] = total <= 0 ? under : (over * laid + under * kept * (1 - opacity)) / total;
            }
            picture[a] = (s * body + (1 - body) * s * opacity) * styled;
        }
        if (paint != null) {
            release(paint);
        }
    }

    /** Paints the shape's stroke over the row, limited by the pixel masks when given. */
    private void line(Pixels pixels, float[] picture, float[] shape, float[] pixelOnly) {
        if (pixels.line == null) {
            return;
        }
        float[] ink = new float[width];
        pixels.line.row(y, ink);
        for (int x = 0; x < width; x++) {
            if (pixelOnly != null) {
                ink[x] *= pixelOnly[x];
            }
            float a = ink[x] * pixels.lineOpacity;
            if (a <= 0) {
                continue;
            }
            int p = x * stride;
            float under = picture[p + n];
            float out = a + under * (1 - a);
            for (int c = 0; c < n; c++) {
                picture[p + c] = (pixels.lineColor[c] * a + picture[p + c] * under * (1 - a)) / out;
            }
            picture[p + n] = out;
            if (shape != null) {
                shape[x] = Math.max(shape[x], ink[x]);
            }
        }
    }

    /** A fixed pseudo-random value in [0, 1) for a pixel, for dissolve. */
    private static float noise(int x, int y) {
        int h = x * 374761393 + y * 668265263;
        h = (h ^ h >>> 13) * 1274126177;
        return ((h ^ h >>> 16) & 0xFFFFFF) / 16777216f;
    }

    /** Whether every pixel in the span is fully opaque; false for an empty span. */
    private boolean opaque(float[] row, int lo, int hi) {
        for (int x = lo; x < hi; x++) {
            if (row[x * stride + n] != 1) {
                return false;
            }
        }
        return hi > lo;
    }

    private void composite(float[] backdrop, float[] source, int blend, float opacity, float[] clip) {
        composite(backdrop, source, blend, opacity, clip, 0, width);
    }

    /** Composites the source row over the backdrop in the given mode, over columns lo to hi. */
    private void composite(float[] backdrop, float[] source, int blend, float opacity, float[] clip, int lo, int hi) {
        boolean cmyk = doc.mode == CMYK;
        float[] mixed = new float[4];
        boolean whole = Blend.whole(blend) && (rgb || cmyk);
        boolean separable = Blend.separable(blend) && doc.mode != LAB;
        if (!whole && !separable) {
            if (opacity == 1 && clip == null && opaque(source, lo, hi)) {
                System.arraycopy(source, lo * stride, backdrop, lo * stride, (hi - lo) * stride);
                return;
            }
            for (int x = lo; x < hi; x++) {
                int p = x * stride;
                float sa = source[p + n] * opacity * (clip == null ? 1 : clip[x]);
                if (sa <= 0) {
                    continue;
                }
                if (sa >= 1) {
                    System.arraycopy(source, p, backdrop, p, n);
                    backdrop[p + n] = 1;
                } else {
                    float da = backdrop[p + n] * (1 - sa);
                    float out = sa + da;
                    for (int c = 0; c < n; c++) {
                        backdrop[p + c] = (da * backdrop[p + c] + sa * source[p + c]) / out;
                    }
                    backdrop[p + n] = out;
                }
            }
            return;
        }
        for (int x = lo; x < hi; x++) {
            int p = x * stride;
            float sa = source[p + n] * opacity * (clip == null ? 1 : clip[x]);
            if (sa <= 0) {
                continue;
            }
            float da = backdrop[p + n];
            if (separable && da >= 1) {
                // Over an opaque backdrop a separable mode is a plain mix toward the blend.
                if (blend == Blend.MULTIPLY) {
                    for (int c = 0; c < n; c++) {
                        float b = backdrop[p + c];
                        backdrop[p + c] = b + (b * source[p + c] - b) * sa;
                    }
                } else if (blend == Blend.SCREEN) {
                    for (int c = 0; c < n; c++) {
                        float b = backdrop[p + c];
                        float s = source[p + c];
                        backdrop[p + c] = b + (b + s - b * s - b) * sa;
                    }
                } else {
                    for (int c = 0; c < n; c++) {
                        float b = backdrop[p + c];
                        backdrop[p + c] = b + (Blend.channel(blend, b, source[p + c]) - b) * sa;
                    }
                }
            } else {
                float out = sa + da - sa * da;
                if (whole && da > 0) {
                    if (cmyk) {
                        Blend.pixelCmyk(blend, backdrop, p, source, p, mixed);
                    } else {
                        Blend.pixel(blend, backdrop, p, source, p, mixed);
                    }
                }
                for (int c = 0; c < n; c++) {
                    float b = backdrop[p + c];
                    float s = source[p + c];
                    float blended;
                    if (whole) {
                        blended = da > 0 ? Colors.clamp(mixed[c]) : s;
                    } else if (separable) {
                        blended = Blend.channel(blend, b, s);
                    } else {
                        blended = s;
                    }
                    backdrop[p + c] = ((1 - sa) * da * b + sa * (1 - da) * s + sa * da * blended) / out;
                }
                backdrop[p + n] = out;
            }
        }
    }

    /** Hands the blurred mask planes of a tree to its rebuilt copy, pairing nodes by position. */
    private static void feathered(Node src, Node dst) {
        int base = dst.masks.size();
        for (int i = 0; i < src.masks.size(); i++) {
            Plane plane = src.masks.get(i);
            if (plane.raster == null) {
                continue;
            }
            if (i < base) {
                dst.masks.set(i, plane);
            } else {
                dst.masks.add(plane);
                // The added plane is the blurred vector mask, so the vector itself no longer applies.
                dst.vector = null;
            }
        }
        if (src instanceof Group sg && dst instanceof Group dg && sg.children.size() == dg.children.size()) {
            for (int i = 0; i < sg.children.size(); i++) {
                feathered(sg.children.get(i), dg.children.get(i));
            }
        }
        if (src.clipped.size() == dst.clipped.size()) {
            for (int i = 0; i < src.clipped.size(); i++) {
                feathered(src.clipped.get(i), dst.clipped.get(i));
            }
        }
    }

    /** Accumulates the visible pixel bounds of a group's subtree; false means no content. */
    private static boolean extent(Group g, int[] bounds) {
        boolean any = false;
        for (Node n : g.children) {
            if (n.layer.hidden) {
                continue;
            }
            if (n instanceof Group sub) {
                any |= extent(sub, bounds);
            } else if (n instanceof Pixels p && p.color != null) {
                bounds[0] = Math.min(bounds[0], n.layer.left);
                bounds[1] = Math.min(bounds[1], n.layer.top);
                bounds[2] = Math.max(bounds[2], n.layer.right);
                bounds[3] = Math.max(bounds[3], n.layer.bottom);
                any = true;
            } else if (!(n instanceof Adjust)) {
                // Fills without pixels of their own count as covering the page.
                bounds[0] = Math.min(bounds[0], 0);
                bounds[1] = Math.min(bounds[1], 0);
                bounds[2] = Math.max(bounds[2], 0x3FFFFFFF);
                bounds[3] = Math.max(bounds[3], 0x3FFFFFFF);
                any = true;
            }
        }
        return any;
    }

    /** Blurs each feathered mask once, whole, before drawing starts. */
    private void feathers(Node node, long[] budget) throws IOException {
        if (node != top && node.layer.hidden) {
            return;
        }
        if (node instanceof Group g) {
            for (Node child : g.children) {
                feathers(child, budget);
            }
        }
        for (Node clipper : node.clipped) {
            feathers(clipper, budget);
        }
        if (node.layer.hidden) {
            return;
        }
        for (Plane plane : node.masks) {
            if (plane.feather > 0
                    && !blurred(plane, plane.top, plane.left, plane.bottom, plane.right, plane.feather, budget, null)) {
                // The mask then draws unfeathered.
                effects.add("mask feathering");
            }
        }
        // A feathered vector mask is drawn into a plane of its own bounds and blurred the same way.
        double feather = node.layer.vectorFeather;
        if (node.vector != null && !node.vectorBaked && Double.isFinite(feather) && feather > 0) {
            Rectangle2D shape = node.vector.shape();
            Plane plane = new Plane(null, 0, 0, 0, 0, 0);
            plane.density = node.vectorDensity;
            plane.fromVector = true;
            if (blurred(
                    plane,
                    (int) Math.floor(shape.getMinY()),
                    (int) Math.floor(shape.getMinX()),
                    (int) Math.ceil(shape.getMaxY()),
                    (int) Math.ceil(shape.getMaxX()),
                    Math.min(1000, feather),
                    budget,
                    node.vector)) {
                node.vector = null;
                node.masks.add(plane);
            } else {
                effects.add("mask feathering");
            }
        }
    }

    private boolean blurred(
            Plane plane, int top, int left, int bottom, int right, double feather, long[] budget, VectorMask shape)
            throws IOException {
        // The halo spreads roughly three standard deviations past the plane's own box.
        int halo = (int) Math.ceil(feather * 3) + 2;
        int x0 = Math.max(0, left - halo), y0 = Math.max(0, top - halo);
        int x1 = Math.min(width, right + halo), y1 = Math.min(doc.height, bottom + halo);
        long cells = (long) Math.max(0, x1 - x0) * Math.max(0, y1 - y0);
        if (cells == 0) {
            return true;
        }
        if (cells > MAX_TILE_CELLS || cells > budget[0]) {
            return false;
        }
        budget[0] -= cells;
        int tw = x1 - x0, th = y1 - y0;
        float[] tile = new float[(int) cells];
        float[] row = new float[width];
        try {
            for (int y = y0; y < y1; y++) {
                if ((y & 63) == 0) {
                    PsdPage.checkpoint();
                }
                this.y = y;
                if (shape != null) {
                    shape.row(y, row);
                } else {
                    plane.read(row, 0, 1, plane.fill / 255f);
                }
                System.arraycopy(row, x0, tile, (y - y0) * tw, tw);
            }
        } finally {
            this.y = 0;
            plane.close();
        }
        // Three box passes approximate the gaussian.
        int r = (int) Math.max(1, Math.round(Math.sqrt(feather * feather + 0.25) - 0.5));
        for (int i = 0; i < 3; i++) {
            LayerEffects.blur(tile, tw, th, r);
        }
        plane.raster = tile;
        plane.rx = x0;
        plane.ry = y0;
        plane.rw = tw;
        plane.rh = th;
        return true;
    }

    private void drawGlow(float[] buffer, Node node, float base, float[] clip) {
        LayerEffects eff = node.fx;
        LayerEffects.Shadow glow = node.layer.glow;
        if (eff == null || glow == null || eff.glow == null) {
            return;
        }
        // A gradient glow maps its alpha across the ramp, from the outside in.
        if (node.layer.glowGradient == null) {
            drawEffect(buffer, eff, eff.glow, glow.color(), glow.opacity(), glow.blend(), base, null, clip);
            return;
        }
        if (node.glowGradient == null) {
            return;
        }
        float[] paint = acquire();
        for (int x = 0; x < width; x++) {
            int p = x * stride;
            float alpha = eff.at(eff.glow, x, y);
            float ramp = alpha <= 0 ? 0 : node.glowGradient.at(1 - alpha, paint, p, n);
            paint[p + n] = ramp * glow.opacity();
        }
        composite(buffer, paint, glow.blend(), base, clip);
        release(paint);
    }

    /** Rasterizes each styled layer's effects once, on a tile around its footprint. */
    private void effects(Node node, long[] budget) throws IOException {
        if (node != top && node.layer.hidden) {
            return;
        }
        for (Node clipper : node.clipped) {
            effects(clipper, budget);
        }
        if (node instanceof Group g) {
            for (Node child : g.children) {
                effects(child, budget);
            }
        }
        if (!(node instanceof Pixels) && !(node instanceof Group)) {
            return;
        }
        // The document root carries no style.
        if (node == top) {
            return;
        }
        Layers.Layer l = node.layer;
        if (l.hidden
                || l.stroke == null
                        && l.strokes.isEmpty()
                        && l.shadow == null
                        && l.bevel == null
                        && l.glow == null
                        && l.innerShadow == null
                        && l.innerGlow == null
                        && l.satin == null) {
            return;
        }
        // A glow gradient that cannot be read drops the glow.
        if (l.glow != null && l.glowGradient != null && node.glowGradient == null) {
            node.glowGradient = Gradient.of(l.glowGradient, n, this::solid);
            if (node.glowGradient == null) {
                effects.add("outer glow");
                l.glow = null;
                l.glowGradient = null;
            }
        }
        // The tile reaches as far as the widest style.
        int reach = LayerEffects.extent(l.stroke, l.shadow, l.bevel, l.glow, l.innerShadow);
        for (LayerEffects.Stroke s : l.strokes) {
            reach = Math.max(reach, LayerEffects.extent(s, null, null, null, null));
        }
        // The layer's footprint: its pixels, its group's contents or its shape; else the page.
        int lo = 0, lt = 0, hi = width, ht = doc.height;
        if (node instanceof Group g) {
            int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
            if (extent(g, box)) {
                lo = box[0];
                lt = box[1];
                hi = box[2];
                ht = box[3];
            }
        } else if (node instanceof Pixels p && p.color != null) {
            lo = l.left;
            lt = l.top;
            hi = l.right;
            ht = l.bottom;
        } else if (node instanceof Pixels p2 && p2.vector != null) {
            Rectangle2D shape = p2.vector.shape();
            lo = (int) Math.floor(shape.getMinX());
            lt = (int) Math.floor(shape.getMinY());
            hi = (int) Math.ceil(shape.getMaxX());
            ht = (int) Math.ceil(shape.getMaxY());
        }
        int tileLeft = lo, tileTop = lt, tileRight = hi, tileBottom = ht;

        // A plain shape reaching past the page is painted there from its outline, so its style
        // still sees the edge that lies off the page.
        Pixels pixels = node instanceof Pixels p3 ? p3 : null;
        VectorMask carried = pixels != null
                && pixels.vector != null
                && pixels.layer.masks.isEmpty()
                && (pixels.layer.fill || pixels.layer.solid != null)
                && pixels.vector.outside(this.width, doc.height)
                ? pixels.vector
                : null;
        int fx = Math.max(0, tileLeft - reach);
        int fy = Math.max(0, tileTop - reach);
        int fr = Math.min(width, tileRight + reach);
        int fb = Math.min(doc.height, tileBottom + reach);
        if (carried != null) {
            Rectangle2D whole = carried.whole();
            tileLeft = Math.max(-reach, Math.min(tileLeft, (int) Math.floor(whole.getMinX())) - reach);
            tileTop = Math.max(-reach, Math.min(tileTop, (int) Math.floor(whole.getMinY())) - reach);
            tileRight = Math.min(
                    width + reach, Math.max(tileRight, (int) Math.ceil(whole.getMaxX())) + reach);
            tileBottom = Math.min(
                    doc.height + reach,
                    Math.max(tileBottom, (int) Math.ceil(whole.getMaxY())) + reach);
            long shapeCells = (long) Math.max(0, tileRight - tileLeft) * Math.max(0, tileBottom - tileTop);
            if (shapeCells > MAX_TILE_CELLS || shapeCells > budget[0]) {
                carried = null;
            }
        }
        if (carried == null) {
            tileLeft = fx;
            tileTop = fy;
            tileRight = fr;
            tileBottom = fb;
        }
        long cells = (long) Math.max(0, tileRight - tileLeft) * Math.max(0, tileBottom - tileTop);
        if (cells == 0 || cells > MAX_TILE_CELLS || cells > budget[0]) {
            if (l.stroke != null || !l.strokes.isEmpty()) {
                effects.add("stroke");
            }
            if (l.shadow != null) {
                effects.add("drop shadow");
            }
            if (l.bevel != null) {
                effects.add("bevel and emboss");
            }
            if (l.glow != null) {
                effects.add("outer glow");
            }
            if (l.innerShadow != null) {
                effects.add("inner shadow");
            }
            if (l.innerGlow != null) {
                effects.add("inner glow");
            }
            if (l.satin != null) {
                effects.add("satin");
            }
            l.stroke = null;
            l.strokes = List.of();
            l.shadow = null;
            l.bevel = null;
            l.glow = null;
            l.innerShadow = null;
            l.innerGlow = null;
            l.satin = null;
            return;
        }
        budget[0] -= cells;
        Node tile = build(l, node instanceof Group ? 1 : 0);
        if (tile == null) {
            return;
        }
        // The copy reuses the blurred masks of the drawn tree.
        feathered(node, tile);
        cacheRows(tile, false);
        int w = tileRight - tileLeft, h = tileBottom - tileTop;
        float[] alpha = new float[(int) cells];
        float[] picture = new float[width * stride];
        int fill = l.fillOpacity;
        Effects.Overlay overlay = l.overlay;
        l.fillOpacity = 255;
        l.overlay = null;
        boolean bake = l.fill && l.vectorMask && l.solid == null && node instanceof Pixels pv && pv.vector != null;
        shapeOnly = bake;
        byte[] ink = carried == null
                ? null
                : carried.paint(tileLeft, tileTop, tileRight - tileLeft, tileBottom - tileTop);
        try {
            for (int y = tileTop; y < tileBottom; y++) {
                if ((y & 63) == 0) {
                    PsdPage.checkpoint();
                }
                int row = (y - tileTop) * w;
                if (y >= 0 && y < doc.height) {
                    this.y = y;
                    float[] shape = coverage(tile, picture);
                    // Only the columns on the page are read from the layers.
                    int tx0 = Math.max(0, tileLeft);
                    System.arraycopy(shape, tx0, alpha, row + tx0 - tileLeft,
                            Math.max(0, Math.min(width, tileRight) - tx0));
                    releaseShape(shape);
                }
                if (ink != null) {
                    for (int x = tileLeft; x < tileRight; x++) {
                        if (x >= 0 && x < width && y >= 0 && y < doc.height) {
                            continue; // On the page, the layer read already set this sample.
                        }
                        alpha[row + x - tileLeft] = (ink[row + x - tileLeft] & 0xFF) / 255f;
                    }
                }
            }
        } finally {
            l.fillOpacity = fill;
            l.overlay = overlay;
            shapeOnly = false;
            this.y = 0;
            close(tile);
        }
        // Which sides of the layer's own pixels lie within the tile.
        int clipped = node instanceof Pixels pv2 && pv2.color != null
                ? (lo >= tileLeft ? 1 : 0)
                        | (lt >= tileTop ? 2 : 0)
                        | (hi <= tileRight ? 4 : 0)
                        | (ht <= tileBottom ? 8 : 0)
                : 0;
        node.fx = LayerEffects.build(
                alpha,
                tileLeft,
                tileTop,
                w,
                h,
                l.stroke,
                l.shadow,
                l.bevel,
                l.glow,
                l.innerShadow,
                l.innerGlow,
                l.satin,
                l.strokes,
                doc.globalAngle,
                l.fillOpacity >= 255 && !bake,
                clipped);
    }

    /**
     * Saves the backdrop when interior styles must draw at full strength before the layer's
     * opacity is applied by mixing back.
     */
    private float[] isolate(float[] buffer, Node node, float base) {
        if (base <= 0 || base >= 1 || node.layer.blend == Blend.DISSOLVE) {
            return null;
        }
        if (!inner(node)) {
            return null;
        }
        float[] rest = acquire();
        System.arraycopy(buffer, 0, rest, 0, width * stride);
        return rest;
    }

    private void settle(float[] buffer, float[] rest, float base) {
        if (rest == null) {
            return;
        }
        mix(buffer, rest, base);
        release(rest);
    }

    private static boolean inner(Node node) {
        Layers.Layer l = node.layer;
        LayerEffects eff = node.fx;
        return eff != null
                && ((l.satin != null && eff.satin != null)
                        || (l.innerShadow != null && eff.innerShadow != null)
                        || (l.innerGlow != null && eff.innerGlow != null)
                        || (l.bevel != null && eff.highlight != null));
    }

    /** Mixes the drawn row with the saved backdrop by the layer's opacity. */
    private void mix(float[] buffer, float[] rest, float base) {
        for (int x = 0; x < width; x++) {
            int p = x * stride;
            float alpha = rest[p + n] * (1 - base);
            float src = buffer[p + n] * base;
            float out = alpha + src;
            if (out <= 0) {
                buffer[p + n] = 0;
                continue;
            }
            for (int c = 0; c < n; c++) {
                buffer[p + c] = (alpha * rest[p + c] + src * buffer[p + c]) / out;
            }
            buffer[p + n] = out;
        }
    }

    private void drawBevel(float[] buffer, Node node, float a, float[] clip) {
        LayerEffects eff = node.fx;
        Layers.Layer l = node.layer;
        if (eff != null && l.satin != null && eff.satin != null) {
            drawEffect(buffer, eff, eff.satin, l.satin.color(), l.satin.opacity(), l.satin.blend(), a, null, clip);
        }
        if (eff != null && l.innerShadow != null && eff.innerShadow != null) {
            drawEffect(
                    buffer,
                    eff,
                    eff.innerShadow,
                    l.innerShadow.color(),
                    l.innerShadow.opacity(),
                    l.innerShadow.blend(),
                    a,
                    null,
                    clip);
        }
        if (eff != null && l.innerGlow != null && eff.innerGlow != null) {
            drawEffect(
                    buffer,
                    eff,
                    eff.innerGlow,
                    l.innerGlow.color(),
                    l.innerGlow.opacity(),
                    l.innerGlow.blend(),
                    a,
                    null,
                    clip);
        }
        LayerEffects.Bevel b = l.bevel;
        if (eff != null && b != null && eff.highlight != null) {
            drawEffect(buffer, eff, eff.lowlight, b.dark(), b.darkOpacity(), b.darkBlend(), a, null, clip);
            drawEffect(buffer, eff, eff.highlight, b.light(), b.lightOpacity(), b.lightBlend(), a, null, clip);
        }
    }

    private void drawStrokes(float[] buffer, Node node, float a, float[] clip, boolean outsideFrame) {
        LayerEffects eff = node.fx;
        if (eff == null) {
            return;
        }
        List<LayerEffects.Stroke> all = node.layer.strokes;
        for (int i = Math.min(all.size(), eff.strokes.length) - 1; i >= 0; i--) {
            LayerEffects.Stroke stroke = all.get(i);
            if (eff.strokes[i] == null || stroke.position().equals("OutF") != outsideFrame) {
                continue;
            }
            drawEffect(
                    buffer,
                    eff,
                    eff.strokes[i],
                    stroke.color(),
                    stroke.opacity(),
                    stroke.blend(),
                    a,
                    null,
                    clip);
        }
        if (eff.stroke != null && eff.strokeUnder == outsideFrame) {
            drawStroke(buffer, node, a, clip);
        }
    }

    private void drawStroke(float[] buffer, Node node, float a, float[] clip) {
        Layers.Layer l = node.layer;
        LayerEffects eff = node.fx;
        // A gradient-filled stroke takes its colour from the gradient laid over the layer's
        // footprint; a gradient that cannot be read falls back to the stroke's colour.
        if (l.stroke.gradient() == null) {
            drawEffect(buffer, eff, eff.stroke, l.stroke.color(), l.stroke.opacity(), l.stroke.blend(), a, null, clip);
            return;
        }
        if (node.strokeGradient == null) {
            node.strokeGradient = Gradient.of(l.stroke.gradient(), n, this::solid);
            if (node.strokeGradient == null) {
                drawEffect(buffer, eff, eff.stroke, l.stroke.color(), l.stroke.opacity(), l.stroke.blend(), a, null, clip);
                return;
            }
        }
        double[] box = node instanceof Pixels p
                ? bounds(p)
                : new double[] {eff.left, eff.top, eff.left + eff.width, eff.top + eff.height};
        float[] paint = acquire();
        node.strokeGradient.row(y, width, box[0], box[1], box[2], box[3], paint, stride, n);
        for (int x = 0; x < width; x++) {
            paint[x * stride + n] *= eff.at(eff.stroke, x, y) * l.stroke.opacity();
        }
        composite(buffer, paint, l.stroke.blend(), a, clip);
        release(paint);
    }

    /** Composites a style's alpha map in one colour over the buffer. */
    private void drawEffect(
            float[] buffer, LayerEffects eff, byte[] alpha, float[] rgb, float max, int blend, float context, float[] cover) {
        drawEffect(buffer, eff, alpha, rgb, max, blend, context, cover, null);
    }

    /**
     * Composites a style's alpha map in one colour over the buffer; {@code cover} hides it where the
     * layer itself is (a concealed shadow) and {@code clip} scales it as a clipping base does.
     */
    private void drawEffect(
            float[] buffer, LayerEffects eff, byte[] alpha, float[] rgb, float max, int blend, float context, float[] cover, float[] clip) {
        float[] paint = acquire();
        float[] color = solid(rgb);
        float neutral = this.rgb || doc.mode == GRAYSCALE ? Blend.neutral(blend) : -1;
        boolean favored = neutral >= 0;
        for (int x = 0; x < width; x++) {
            int p = x * stride;
            System.arraycopy(color, 0, paint, p, n);
            float opacity = eff.at(alpha, x, y) * max * (cover == null ? 1 : 1 - cover[x]);
            // Over an opaque backdrop the colour fades toward the mode's neutral colour, painted
            // at full alpha, instead of fading by alpha.
            if (favored && opacity > 0 && buffer[p + n] >= 1) {
                for (int c = 0; c < n; c++) {
                    paint[p + c] = neutral + opacity * (color[c] - neutral);
                }
                opacity = 1;
            }
            paint[p + n] = opacity;
        }
        composite(buffer, paint, blend, context, clip);
        release(paint);
    }

    /** Marks the planes of a subtree read more than once per row, so they keep their last row. */
    private void cacheRows(Node node, boolean shared) {
        boolean shared2 = shared
            || (node instanceof Group g
                && g.layer.blend == Blend.PASS_THROUGH
                && !g.clipped.isEmpty());
        if (shared2) {
            for (Plane plane : node.masks) {
                plane.cacheable = true;
            }
            if (node instanceof Pixels p) {
                if (p.color != null) {
                    for (Plane plane : p.color) {
                        plane.cacheable = true;
                    }
                }
                if (p.transparency != null) {
                    p.transparency.cacheable = true;
                }
            }
        }
        if (node instanceof Group g) {
            for (Node child : g.children) {
                cacheRows(child, shared2);
            }
        }
        for (Node clipper : node.clipped) {
            cacheRows(clipper, shared);
        }
    }

    private void close(Node node) {
        if (node instanceof Group g) {
            for (Node child : g.children) {
                close(child);
            }
        }
        for (Node clipper : node.clipped) {
            close(clipper);
        }
        for (Plane plane : node.masks) {
            plane.close();
        }
        if (node instanceof Pixels p) {
            if (p.color != null) {
                for (Plane plane : p.color) {
                    plane.close();
                }
            }
            if (p.transparency != null) {
                p.transparency.close();
            }
        }
    }
}
