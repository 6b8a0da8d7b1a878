/*
 * Writes a PDF content stream into a 32 KiB byte buffer that is drained to the given stream, while
 * tracking the current transform and skipping redundant output. A q call only counts a pending
 * save. The q bytes are written by begin, or by the first write outside path tracing, a paint
 * operator or an RGB fill colour, so a Q whose save is still pending writes nothing. Same-colour
 * axis-aligned boxes are queued and merged where they stack vertically, then written as one filled
 * path once anything else is written, a state is restored or the queue fills. Fill and stroke
 * colours are cached so repeated settings are skipped, and resource names are allocated in the
 * page's resources dictionary.
 */
package stirling.software.officeconvert.topdf.xps;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDResources;

final class XpsOps {
    private final OutputStream out;
    final PDResources resources;
    final Rectangle2D bounds;
    /**
     * Bytes collect here; len counts the buffered bytes and bytes counts those already written to
     * out.
     */
    private final byte[] buf = new byte[1 << 15];
    private int len;
    /**
     * Keyed by identity, so two equal but distinct objects get separate resource names.
     */
    private final Map<COSBase, COSName> names = new IdentityHashMap<>();
    private int counter;
    /**
     * Right after q this is the same object as the top of saved; shared records that so cm copies
     * it before changing it.
     */
    AffineTransform ctm = new AffineTransform();
    private final Deque<AffineTransform> saved = new ArrayDeque<>();
    private boolean shared;
    /**
     * Saves counted by q whose q bytes are not yet written; Q uses these up first and writes
     * nothing for them.
     */
    private int pending;
    /**
     * While set, writes do not call begin, so pending saves stay unwritten.
     */
    private boolean quiet;
    private boolean pathOpen;
    private final double[] coords = new double[6];
    private final float[] fillRgb = new float[3];

    static final int MAX_BOXES = 1 << 12;
    /**
     * Four doubles per queued box: x0, y0, x1, y1.
     */
    private double[] boxes = new double[0];
    private final float[] boxRgb = new float[3];
    /**
     * Slot table size: zero, or a power of two from 64 up, kept at least twice the box count so
     * probing finds a free slot.
     */
    private int slots;
    private double[] slotX0, slotX1;
    private int[] slotBox, slotGeneration;
    /**
     * A slot is live only when its generation equals this; each flush bumps it, which empties the
     * table without clearing the arrays.
     */
    private int generation = 1;
    private int boxCount;
    /**
     * Set during flushBoxes so the writes it makes do not flush the queue again.
     */
    private boolean flushing;
    private final float[] strokeRgb = new float[3];
    private float[] fill;
    private COSName fillSpace, strokeSpace;
    private float[] strokeColor;
    private long bytes;

    static final int LEVEL = Deflater.BEST_SPEED;

    /**
     * Marks the stream as FlateDecode and compresses into its raw stream; closing the returned
     * stream also ends the Deflater, releasing its native memory even if the close fails.
     */
    static OutputStream flate(COSStream stream) throws IOException {
        stream.setItem(COSName.FILTER, COSName.FLATE_DECODE);
        Deflater deflater = new Deflater(LEVEL);
        return new DeflaterOutputStream(stream.createRawOutputStream(), deflater, 1 << 16) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    deflater.end();
                }
            }
        };
    }

    XpsOps(OutputStream out, PDResources resources, Rectangle2D bounds) {
        this.out = out;
        this.resources = resources;
        this.bounds = bounds;
    }

    /**
     * Counts buffered bytes too, so the result grows before anything reaches out.
     */
    long written() {
        return bytes + len;
    }

    /**
     * Includes saves whose q is still pending.
     */
    int depth() {
        return saved.size();
    }

    /**
     * Writes nothing; the pushed transform is the live ctm object, which cm copies before its next
     * change.
     */
    void q() throws IOException {
        saved.push(ctm);
        shared = true;
        pending++;
    }

    void Q() throws IOException {
        if (saved.isEmpty()) {
            return;
        }
        ctm = saved.pop();
        shared = true;
        // A pending save had no q written, so there is no Q to write, and the colour cache stays
        // valid.
        if (pending > 0) {
            pending--;
            return;
        }
        // Queued boxes were meant for the state being restored, so they must be written before Q.
        if (boxCount > 0 && !flushing) {
            flushBoxes();
        }
        // Q restores colours the cache cannot see, so the next colour set is always written.
        fill = null;
        strokeColor = null;
        op("Q\n");
    }

    /**
     * Queues a box drawn later in the transform current at flush time. A box with the same x0 and
     * x1 whose y1 equals this y0 is stretched to y1 instead: boxes (0,0)-(5,2) then (0,2)-(5,4)
     * become one box (0,0)-(5,4).
     */
    void box(double x0, double y0, double x1, double y1, float[] rgb) throws IOException {
        if (boxCount > 0
                && (boxRgb[0] != rgb[0]
                        || boxRgb[1] != rgb[1]
                        || boxRgb[2] != rgb[2])) {
            flushBoxes();
        }
        if (boxCount == 0) {
            System.arraycopy(rgb, 0, boxRgb, 0, 3);
        }
        // Extend a box with the same horizontal extent that ends where this one starts.
        if (boxCount > 0) {
            int i = 4 * (boxCount - 1);
            if (boxes[i] == x0 && boxes[i + 2] == x1 && boxes[i + 3] == y0) {
                boxes[i + 3] = y1;
                return;
            }
        }
        // The slot holds the newest box with this horizontal extent; it is stretched only if it
        // ends exactly at y0.
        if (slots > 0) {
            int slot = slot(x0, x1);
            if (slotGeneration[slot] == generation && boxes[4 * slotBox[slot] + 3] == y0) {
                boxes[4 * slotBox[slot] + 3] = y1;
                return;
            }
        }
        // At the cap the queue is written out and restarted with this colour.
        if (boxCount == MAX_BOXES) {
            flushBoxes();
            System.arraycopy(rgb, 0, boxRgb, 0, 3);
        }
        // Keeps the table at most half full; the first box grows it from 0 to 64 slots.
        if (2L * (boxCount + 1) > slots) {
            grow();
        }
        int slot = slot(x0, x1);
        int i = 4 * boxCount;
        if (i + 4 > boxes.length) {
            // Doubles the array, starting at 256 doubles (64 boxes), never beyond the cap.
            boxes = Arrays.copyOf(boxes, Math.min(4 * MAX_BOXES, Math.max(256, boxes.length * 2)));
        }
        boxes[i] = x0;
        boxes[i + 1] = y0;
        boxes[i + 2] = x1;
        boxes[i + 3] = y1;
        slotX0[slot] = x0;
        slotX1[slot] = x1;
        slotBox[slot] = boxCount;
        slotGeneration[slot] = generation;
        boxCount++;
    }

    /**
     * Rebuilds the table at twice the size, reinserting every queued box; with boxes sharing an
     * extent, the later one ends up in the slot.
     */
    private void grow() {
        slots = Math.max(64, 2 * slots);
        slotX0 = new double[slots];
        slotX1 = new double[slots];
        slotBox = new int[slots];
        slotGeneration = new int[slots];
        for (int i = 0; i < boxCount; i++) {
            double x0 = boxes[4 * i];
            double x1 = boxes[4 * i + 2];
            int slot = slot(x0, x1);
            slotX0[slot] = x0;
            slotX1[slot] = x1;
            slotBox[slot] = i;
            slotGeneration[slot] = generation;
        }
    }

    // Open-addressing lookup keyed by the horizontal extent of a box.
    private int slot(double x0, double x1) {
        // Mixes both coordinates' bit patterns so nearby values spread over the table.
        long h = Double.doubleToLongBits(x0) * 31L + Double.doubleToLongBits(x1);
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;
        h ^= h >>> 33;
        h *= 0xc4ceb9fe1a85ec53L;
        h ^= h >>> 33;
        // Masking works only because slots is a power of two.
        int i = (int) h & (slots - 1);
        // Linear probing stops at the matching extent or at a slot not used in this generation.
        while (slotGeneration[i] == generation && (slotX0[i] != x0 || slotX1[i] != x1)) {
            i = (i + 1) & (slots - 1);
        }
        return i;
    }

    /**
     * Writes every queued box as a four-corner subpath under one fill colour and a single nonzero
     * fill. quiet keeps pending saves unwritten, so the boxes land in the enclosing state.
     */
    private void flushBoxes() throws IOException {
        if (boxCount == 0 || flushing) {
            return;
        }
        flushing = true;
        boolean quiet = this.quiet;
        this.quiet = true;
        try {
            fillColor(boxRgb);
            for (int i = 0; i < boxCount; i++) {
                int i1 = 4 * i;
                double x0 = boxes[i1], y0 = boxes[i1 + 1], x1 = boxes[i1 + 2], y1 = boxes[i1 + 3];
                num(x0).num(y0).op("m\n");
                num(x1).num(y0).op("l\n");
                num(x1).num(y1).op("l\n");
                num(x0).num(y1).op("l\n");
            }
            op("f\n");
        } finally {
            this.quiet = quiet;
            flushing = false;
            boxCount = 0;

            // Before the counter would overflow, all slots are zeroed and the count restarts at 1,
            // so no old slot looks live.
            if (generation == Integer.MAX_VALUE) {
                Arrays.fill(slotGeneration, 0);
                generation = 0;
            }
            generation++;
        }
    }

    /**
     * Writes queued boxes, then one q line for each pending save.
     */
    void begin() throws IOException {
        if (boxCount > 0 && !flushing) {
            flushBoxes();
        }
        if (pending == 0) {
            return;
        }
        // A q cannot be written in the middle of a path, so tracing that began with saves pending
        // must be painted first.
        if (pathOpen) {
            throw new IllegalStateException("A graphics state was saved inside a path");
        }
        int n = pending;
        pending = 0;
        for (int i = 0; i < n; i++) {
            put('q');
            put('\n');
        }
    }

    /**
     * Called before each write so a pending save is written before the first output that depends
     * on it.
     */
    private void guard() throws IOException {
        if (pending > 0 && !quiet) {
            begin();
        }
    }

    /**
     * Writes the matrix with seven decimals and applies it to ctm, so points go through t first
     * and then the old ctm, as the cm operator does. Null or identity writes nothing.
     */
    void cm(AffineTransform t) throws IOException {
        if (t == null || t.isIdentity()) {
            return;
        }
        precise(t.getScaleX())
                .precise(t.getShearY())
                .precise(t.getShearX())
                .precise(t.getScaleY())
                .precise(t.getTranslateX())
                .precise(t.getTranslateY())
                .op("cm\n");
        // Copy on write: concatenating in place would also change the transform kept on saved.
        if (shared) {
            ctm = new AffineTransform(ctm);
            shared = false;
        }
        ctm.concatenate(t);
    }

    /**
     * Four decimals, for coordinates and colour components.
     */
    XpsOps num(double d) throws IOException {
        return num(d, 10_000, 4);
    }

    XpsOps precise(double d) throws IOException {
        return num(d, 10_000_000, 7);
    }

    /**
     * Writes d as fixed-point text with no trailing zeros, then a space; places is not read. With
     * scale 10000, -1.23456 rounds to v = -12346 and prints as -1.2346, and 1.5 prints as 1.5.
     */
    private XpsOps num(double d, int scale, int places) throws IOException {
        if (boxCount > 0 && !flushing) {
            flushBoxes();
        }
        guard();
        // NaN and infinities print as 0; other values are clamped to ±1e9 so the product fits in a
        // long.
        if (!Double.isFinite(d)) {
            d = 0;
        }
        long v = Math.round(Math.max(-1e9, Math.min(1e9, d)) * scale);
        // 32 bytes of room covers a sign, ten integer digits, a point, seven decimals and a space.
        if (len + 32 > buf.length) {
            flush();
        }
        int n = len;
        byte[] b = buf;
        if (v < 0) {
            b[n++] = '-';
            v = -v;
        }
        long w = v / scale;
        int f = (int) (v % scale);
        n = digits(b, n, w);
        // The loop ends once the remainder is zero, which drops trailing zeros.
        if (f != 0) {
            b[n++] = '.';
            for (int div = scale / 10; div > 0 && f != 0; f %= div, div /= 10) {
                b[n++] = (byte) ('0' + f / div);
            }
        }
        b[n++] = ' ';
        len = n;
        return this;
    }

    /**
     * Writes v in decimal followed by a space; 24 bytes of room covers a sign, 19 digits and the
     * space.
     */
    XpsOps integer(long v) throws IOException {
        if (boxCount > 0 && !flushing) {
            flushBoxes();
        }
        guard();
        if (len + 24 > buf.length) {
            flush();
        }
        int n = len;
        byte[] b = buf;
        if (v < 0) {
            b[n++] = '-';
            v = -v;
        }
        n = digits(b, n, v);
        b[n++] = ' ';
        len = n;
        return this;
    }

    /**
     * Writes the decimal digits of a non-negative v at n, filling from the right, and returns the
     * index after them.
     */
    private static int digits(byte[] b, int n, long v) {
        if (v < 10) {
            b[n] = (byte) ('0' + v);
            return n + 1;
        }
        int digits = 0;
        for (long t = v; t > 0; t /= 10) {
            digits++;
        }
        for (int i = n + digits - 1; i >= n; i--) {
            b[i] = (byte) ('0' + v % 10);
            v /= 10;
        }
        return n + digits;
    }

    /**
     * Writes op raw, each char cut to its low byte.
     */
    XpsOps op(String op) throws IOException {
        if (boxCount > 0 && !flushing) {
            flushBoxes();
        }
        // A paint operator does not write pending saves and ends the open path.
        boolean paints = paints(op);
        boolean quiet = this.quiet;
        this.quiet |= paints;
        try {
            guard();
            for (int i = 0; i < op.length(); i++) {
                put(op.charAt(i));
            }
        } finally {
            this.quiet = quiet;
        }
        if (paints) {
            pathOpen = false;
        }
        return this;
    }

    /**
     * n ends a path without painting it but still counts, since it closes the path just the same.
     */
    private static boolean paints(String op) {
        return switch (op) {
            case "f\n", "f*\n", "S\n", "B\n", "B*\n", "b\n", "b*\n", "s\n", "n\n" -> true;
            default -> false;
        };
    }

    /**
     * Writes a slash, the name's characters without escaping, and a space.
     */
    XpsOps name(COSName name) throws IOException {
        if (boxCount > 0 && !flushing) {
            flushBoxes();
        }
        guard();
        put('/');
        op(name.getName());
        put(' ');
        return this;
    }

    /**
     * Writes the low 16 bits as four uppercase hex digits with no separator: 0x01AF writes 01AF.
     */
    void hex4(int value) throws IOException {
        if (boxCount > 0 && !flushing) {
            flushBoxes();
        }
        guard();
        put("0123456789ABCDEF".charAt(value >> 12 & 15));
        put("0123456789ABCDEF".charAt(value >> 8 & 15));
        put("0123456789ABCDEF".charAt(value >> 4 & 15));
        put("0123456789ABCDEF".charAt(value & 15));
    }

    private void put(char c) throws IOException {
        if (len == buf.length) {
            flush();
        }
        buf[len++] = (byte) c;
    }

    /**
     * Always call before reading from the target stream, since written bytes may still sit in buf.
     */
    void flush() throws IOException {
        out.write(buf, 0, len);
        bytes += len;
        len = 0;
    }

    /**
     * Writes queued boxes and unwinds every saved state, so each q written gets its Q; out is
     * closed even on failure.
     */
    void close() throws IOException {
        try {
            flushBoxes();
            while (!saved.isEmpty()) {
                Q();
            }
            flush();
        } finally {
            out.close();
        }
    }

    /**
     * Writes the outline of shape transformed by t and reports whether it has any subpath. Pending
     * saves stay unwritten while tracing; if any are pending and something was written, pathOpen
     * makes begin fail until the path is painted.
     */
    boolean path(Shape shape, AffineTransform t) throws IOException {
        boolean quiet = this.quiet;
        this.quiet = true;
        try {
            boolean paints = trace(shape, t);

            if (paints && pending > 0) {
                pathOpen = true;
            }
            return paints;
        } finally {
            this.quiet = quiet;
        }
    }

    private boolean trace(Shape shape, AffineTransform t) throws IOException {
        PathIterator it = shape.getPathIterator(t);
        double[] c = coords;
        boolean any = false;
        double x = 0, y = 0, sx = 0, sy = 0;
        while (!it.isDone()) {
            switch (it.currentSegment(c)) {
                case PathIterator.SEG_MOVETO:
                    num(c[0]).num(c[1]).op("m\n");
                    sx = x = c[0];
                    sy = y = c[1];
                    any = true;
                    break;
                case PathIterator.SEG_LINETO:
                    // A line to the current point is dropped.
                    if (c[0] == x && c[1] == y) {
                        break;
                    }
                    num(c[0]).num(c[1]).op("l\n");
                    x = c[0];
                    y = c[1];
                    break;
                // A quadratic becomes a cubic whose control points lie two thirds of the way
                // toward the quadratic control point: from (0,0) via (3,3) to (6,0) gives (2,2),
                // (4,2), (6,0).
                case PathIterator.SEG_QUADTO:
                    num(x + 2.0 / 3.0 * (c[0] - x))
                            .num(y + 2.0 / 3.0 * (c[1] - y))
                            .num(c[2] + 2.0 / 3.0 * (c[0] - c[2]))
                            .num(c[3] + 2.0 / 3.0 * (c[1] - c[3]))
                            .num(c[2])
                            .num(c[3])
                            .op("c\n");
                    x = c[2];
                    y = c[3];
                    break;
                case PathIterator.SEG_CUBICTO:
                    num(c[0]).num(c[1]).num(c[2]).num(c[3]).num(c[4]).num(c[5]).op("c\n");
                    x = c[4];
                    y = c[5];
                    break;
                // After a close the current point returns to the subpath start, so the zero-length
                // test stays correct.
                case PathIterator.SEG_CLOSE:
                    op("h\n");
                    x = sx;
                    y = sy;
                    break;
                default:
                    break;
            }
            it.next();
        }
        return any;
    }

    /**
     * Writes x, y, width and height for the re operator.
     */
    void rect(Rectangle2D r) throws IOException {
        num(r.getX()).num(r.getY()).num(r.getWidth()).num(r.getHeight()).op("re\n");
    }

    /**
     * Sets a device RGB fill with rg, skipped when the last fill set was the same RGB. Written
     * quietly, so the colour stays in force after a Q whose save was still pending, matching the
     * cache.
     */
    void fillColor(float[] c) throws IOException {
        if (boxCount > 0 && !flushing) {
            flushBoxes();
        }
        if (fill != null
                && fillSpace == null
                && fill[0] == c[0]
                && fill[1] == c[1]
                && fill[2] == c[2]) {
            return;
        }
        boolean quiet = this.quiet;
        this.quiet = true;
        try {
            num(c[0]).num(c[1]).num(c[2]).op("rg\n");
        } finally {
            this.quiet = quiet;
        }
        // The values are copied, so the caller may reuse its array.
        System.arraycopy(c, 0, fillRgb, 0, 3);
        fill = fillRgb;
        fillSpace = null;
    }

    /**
     * Same as the RGB fill setter but with RG, and its write can emit pending saves.
     */
    void strokeColor(float[] c) throws IOException {
        if (boxCount > 0 && !flushing) {
            flushBoxes();
        }
        if (strokeColor != null
                && strokeSpace == null
                && strokeColor[0] == c[0]
                && strokeColor[1] == c[1]
                && strokeColor[2] == c[2]) {
            return;
        }
        num(c[0]).num(c[1]).num(c[2]).op("RG\n");
        System.arraycopy(c, 0, strokeRgb, 0, 3);
        strokeColor = strokeRgb;
        strokeSpace = null;
    }

    /**
     * Selects the colour space with cs and sets components with scn; skipped only for the same
     * space and equal components.
     */
    void fillColor(COSName space, float[] c) throws IOException {
        if (boxCount > 0 && !flushing) {
            flushBoxes();
        }
        if (fill != null && space.equals(fillSpace) && Arrays.equals(fill, c)) {
            return;
        }
        name(space).op("cs ");
        for (float v : c) {
            num(v);
        }
        op("scn\n");
        fill = c.clone();
        fillSpace = space;
    }

    /**
     * Stroke version of the colour-space setter, using CS and SCN.
     */
    void strokeColor(COSName space, float[] c) throws IOException {
        if (boxCount > 0 && !flushing) {
            flushBoxes();
        }
        if (strokeColor != null
                && space.equals(strokeSpace)
                && Arrays.equals(strokeColor, c)) {
            return;
        }
        name(space).op("CS ");
        for (float v : c) {
            num(v);
        }
        op("SCN\n");
        strokeColor = c.clone();
        strokeSpace = space;
    }

    /**
     * Drops both cached colours, so the next colour set is always written.
     */
    void forgetColors() throws IOException {
        if (boxCount > 0 && !flushing) {
            flushBoxes();
        }

        fill = null;
        strokeColor = null;
    }

    /**
     * Returns the name under which object sits in the given resource category, adding it on first
     * use. Names are prefix plus a counter shared by all categories, skipping any already in the
     * dictionary: with prefix F and F1 taken, the next name is F2.
     */
    COSName resource(COSName category, String prefix, COSBase object) {
        COSName name = names.get(object);
        if (name != null) {
            return name;
        }
        COSDictionary resources = this.resources.getCOSObject();
        COSDictionary dictionary = resources.getCOSDictionary(category);
        if (dictionary == null) {
            dictionary = new COSDictionary();
            resources.setItem(category, dictionary);
        }
        do {
            name = COSName.getPDFName(prefix + ++counter);
        } while (dictionary.containsKey(name));
        dictionary.setItem(name, object);
        names.put(object, name);
        return name;
    }
}
