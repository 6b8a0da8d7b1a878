/*
 * Collects glyph records and advance widths in two parallel lists indexed by glyph id. Records
 * come either from paths encoded as simple glyphs or from records sliced out of a source font's
 * 'glyf' table, and point, contour and byte totals are tracked as they are added. build lays out
 * glyf, loca and hmtx from those lists and takes head, hhea, OS/2, post, maxp and the hinting
 * tables from the source, from the caller, or from SfntTables fed by metrics(). It then patches
 * the glyph counts and format fields, adds a name table and assembles the file. Ids are handed out
 * in call order, so callers keep the returned id for each glyph.
 */
package stirling.software.officeconvert.pdfa;

import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.fontbox.ttf.HorizontalMetricsTable;
import org.apache.fontbox.ttf.TTFTable;
import org.apache.fontbox.ttf.TrueTypeFont;

/**
 * Writes a TrueType program glyph by glyph: outlines given as paths (cubic curves approximated by
 * quadratics), or glyph records copied unchanged from an existing program. Glyph 0 is .notdef.
 */
final class TrueTypeWriter {

    /** The measured bounds and advances of all glyphs written. */
    record Metrics(int xMin, int yMin, int xMax, int yMax, int maxAdvance, int minLsb, int minRsb,
            int maxExtent, int averageAdvance) {}

    /**
     * Bit 0 of a simple glyph's point flags marks a point on the curve.
     */
    private static final int ON_CURVE = 1;
    /** Pieces each cubic segment is cut into before each is approximated by one quadratic. */
    private static final int CUBIC_PIECES = 4;

    private final int unitsPerEm;
    private final TrueTypeFont source;
    private final byte[] sourceBytes;
    /**
     * glyphs and advances stay the same length; an empty record is a glyph with no outline.
     */
    private final List<byte[]> glyphs = new ArrayList<>();
    private final List<Integer> advances = new ArrayList<>();
    /**
     * Sum of the unpadded record lengths, kept current by every add or replacement.
     */
    private long glyphBytes;
    /**
     * Largest point and contour counts over simple records, written into maxp by build; they only
     * grow, so replacing .notdef never lowers them.
     */
    private int maxPoints;
    private int maxContours;

    /** A writer for outlines drawn in {@code unitsPerEm}; glyph 0 starts as an empty .notdef. */
    TrueTypeWriter(int unitsPerEm) {
        this.unitsPerEm = unitsPerEm;
        this.source = null;
        this.sourceBytes = null;
        // .notdef has no outline until replaceNotdef gives it one.
        glyphs.add(new byte[0]);
        advances.add(0);
    }

    /** A writer copying glyph records from {@code ttf}, whose file is {@code bytes}; glyph 0 is copied at once. */
    TrueTypeWriter(TrueTypeFont ttf, byte[] bytes) throws IOException {
        this.unitsPerEm = ttf.getUnitsPerEm();
        this.source = ttf;
        this.sourceBytes = bytes;
        HorizontalMetricsTable hmtx = ttf.getHorizontalMetrics();
        // Copying source glyph 0 first keeps .notdef at id 0 with its source advance; with no hmtx
        // the advance is 0.
        addCopy(0, hmtx == null ? 0 : hmtx.getAdvanceWidth(0));
    }

    int unitsPerEm() {
        return unitsPerEm;
    }

    /** Glyphs written so far. */
    int size() {
        return glyphs.size();
    }

    long glyphBytes() {
        return glyphBytes;
    }

    /** Adds a glyph drawn by {@code path} and returns its id. */
    int addOutline(GeneralPath path, int advance) {
        glyphs.add(encode(path));
        advances.add(advance);
        glyphBytes += glyphs.get(glyphs.size() - 1).length;
        return glyphs.size() - 1;
    }

    /** Sets the outline of .notdef. */
    void replaceNotdef(GeneralPath path, int advance) {
        byte[] g = encode(path);
        // glyphBytes moves by the change in length, so it keeps matching the records held.
        glyphBytes += g.length - glyphs.get(0).length;
        glyphs.set(0, g);
        advances.set(0, advance);
    }

    /** Appends a copy of the source's glyph record {@code gid}. */
    void addCopy(int gid, int advance) throws IOException {
        long[] offsets = source.getIndexToLocation().getOffsets();
        TTFTable glyf = source.getTableMap().get("glyf");
        byte[] g = new byte[0];
        // loca offsets are relative to the glyf table, and glyph gid spans offsets[gid] to
        // offsets[gid+1]. An id past the loca array, an empty span, or a span outside the file or
        // the glyf table leaves an empty record.
        if (glyf != null && gid + 1 < offsets.length) {
            long from = glyf.getOffset() + offsets[gid];
            long to = glyf.getOffset() + offsets[gid + 1];
            if (to > from && from >= 0 && to <= sourceBytes.length && to <= glyf.getOffset() + glyf.getLength()) {
                g = Arrays.copyOfRange(sourceBytes, (int) from, (int) to);
            }
        }
        // A record shorter than the 10-byte header counts as empty. For a simple glyph, the last
        // endPtsOfContours entry plus one is its point count, so end points 4 and 9 give 10
        // points; composite and zero-contour records leave the maxima alone.
        if (g.length >= 10) {
            int contours = ByteBuffer.wrap(g).getShort(0);
            if (contours > 0 && g.length >= 10 + 2 * contours) {
                maxContours = Math.max(maxContours, contours);
                maxPoints = Math.max(maxPoints, (ByteBuffer.wrap(g).getShort(10 + 2 * (contours - 1)) & 0xFFFF) + 1);
            }
        } else {
            g = new byte[0];
        }
        glyphs.add(g);
        advances.add(advance);
        glyphBytes += g.length;
    }

    /** Copies, in order, further source glyphs until every component a copied composite names is present. */
    void keepComponentIds() throws IOException {
        // needed starts one past the highest component id any record names, and it is capped at
        // the source's glyph count. Each glyph appended is source glyph glyphs.size(), so it lands
        // at its own source id, which is where the unchanged component ids in copied composites
        // point. A newly copied glyph can be a composite too, so needed is raised again after each
        // copy. With no source, count equals the current size and nothing is copied.
        HorizontalMetricsTable hmtx = source == null ? null : source.getHorizontalMetrics();
        int needed = 0;
        for (int i = 0; i < glyphs.size(); i++) {
            needed = Math.max(needed, maxComponent(glyphs.get(i)) + 1);
        }
        int count = source == null ? glyphs.size() : source.getNumberOfGlyphs();
        while (glyphs.size() < Math.min(needed, count)) {
            int gid = glyphs.size();
            addCopy(gid, hmtx == null ? 0 : hmtx.getAdvanceWidth(gid));
            needed = Math.max(needed, maxComponent(glyphs.get(gid)) + 1);
        }
    }

    // The highest glyph id a composite record names, or -1.
    private static int maxComponent(byte[] g) {
        // Only a negative contour count marks a composite. Each entry holds flags, a glyph index,
        // and two arguments of 2 bytes each when flag 0x1 is set or 1 byte each otherwise. An
        // optional scale follows: 2 bytes for 0x8, 4 for 0x40, 8 for 0x80. Flag 0x20 says another
        // entry follows, so flags 0x21 step 8 bytes and continue.
        if (g.length < 10 || ByteBuffer.wrap(g).getShort(0) >= 0) {
            return -1;
        }
        ByteBuffer b = ByteBuffer.wrap(g);
        int at = 10;
        int max = -1;
        while (at + 4 <= g.length) {
            int flags = b.getShort(at) & 0xFFFF;
            max = Math.max(max, b.getShort(at + 2) & 0xFFFF);
            at += 4 + ((flags & 1) != 0 ? 4 : 2);
            at += (flags & 8) != 0 ? 2 : (flags & 0x40) != 0 ? 4 : (flags & 0x80) != 0 ? 8 : 0;
            if ((flags & 0x20) == 0) {
                break;
            }
        }
        return max;
    }

    // A simple glyph record for the path: contours of on- and off-curve points, no instructions.
    private byte[] encode(GeneralPath path) {
        // Points are {x, y, on} in rounded font units. A segment that arrives with no open contour
        // starts one at the pen position through open, and SEG_CLOSE sets current to null so the
        // next segment opens a fresh contour.
        List<List<int[]>> contours = new ArrayList<>();
        List<int[]> current = null;
        double[] c = new double[6];
        double x = 0, y = 0;
        if (path != null) {
            for (PathIterator it = path.getPathIterator(null); !it.isDone(); it.next()) {
                switch (it.currentSegment(c)) {
                    case PathIterator.SEG_MOVETO -> {
                        current = new ArrayList<>();
                        contours.add(current);
                        current.add(point(c[0], c[1], true));
                        x = c[0];
                        y = c[1];
                    }
                    case PathIterator.SEG_LINETO -> {
                        current = open(contours, current, x, y);
                        current.add(point(c[0], c[1], true));
                        x = c[0];
                        y = c[1];
                    }
                    case PathIterator.SEG_QUADTO -> {
                        current = open(contours, current, x, y);
                        current.add(point(c[0], c[1], false));
                        current.add(point(c[2], c[3], true));
                        x = c[2];
                        y = c[3];
                    }
                    case PathIterator.SEG_CUBICTO -> {
                        current = open(contours, current, x, y);
                        cubic(current, x, y, c);
                        x = c[4];
                        y = c[5];
                    }
                    default -> current = null;
                }
            }
        }
        List<int[]> points = new ArrayList<>();
        List<Integer> ends = new ArrayList<>();
        for (List<int[]> contour : contours) {
            // A closing point that repeats an on-curve start is dropped because TrueType contours
            // close on their own; contours left with fewer than two points are skipped.
            if (contour.size() > 1) {
                int[] first = contour.get(0);
                int[] last = contour.get(contour.size() - 1);
                if (first[0] == last[0] && first[1] == last[1] && last[2] == 1) {
                    contour.remove(contour.size() - 1);
                }
            }
            if (contour.size() < 2) {
                continue;
            }
            points.addAll(contour);
            ends.add(points.size() - 1);
        }
        // A path with no usable contour becomes an empty record, so the glyph is drawn with no
        // outline.
        if (points.isEmpty()) {
            return new byte[0];
        }
        maxPoints = Math.max(maxPoints, points.size());
        maxContours = Math.max(maxContours, ends.size());
        int xMin = Integer.MAX_VALUE, yMin = Integer.MAX_VALUE, xMax = Integer.MIN_VALUE, yMax = Integer.MIN_VALUE;
        for (int[] p : points) {
            xMin = Math.min(xMin, p[0]);
            yMin = Math.min(yMin, p[1]);
            xMax = Math.max(xMax, p[0]);
            yMax = Math.max(yMax, p[1]);
        }
        // The capacity covers a 10-byte header, 2 bytes per end point and 2 for the zero
        // instruction length, plus per point one flag byte and 2-byte x and y deltas. The flags
        // never set the short or repeat bits, so every coordinate is a signed 16-bit delta from
        // the previous point, starting from 0.
        ByteBuffer b = ByteBuffer.allocate(12 + 2 * ends.size() + points.size() * 5);
        b.putShort((short) ends.size());
        b.putShort((short) xMin).putShort((short) yMin).putShort((short) xMax).putShort((short) yMax);
        for (int e : ends) {
            b.putShort((short) e);
        }
        b.putShort((short) 0);
        for (int[] p : points) {
            b.put((byte) (p[2] == 1 ? ON_CURVE : 0));
        }
        int prev = 0;
        for (int[] p : points) {
            b.putShort((short) (p[0] - prev));
            prev = p[0];
        }
        prev = 0;
        for (int[] p : points) {
            b.putShort((short) (p[1] - prev));
            prev = p[1];
        }
        byte[] out = Arrays.copyOf(b.array(), b.position());
        // An odd-length record gets one trailing zero byte, so every record comes out even.
        return (out.length & 1) == 0 ? out : Arrays.copyOf(out, out.length + 1);
    }

    /**
     * Returns the open contour, or starts a new one whose first on-curve point is the pen position
     * (x, y).
     */
    private static List<int[]> open(List<List<int[]>> contours, List<int[]> current, double x, double y) {
        if (current != null) {
            return current;
        }
        List<int[]> fresh = new ArrayList<>();
        fresh.add(point(x, y, true));
        contours.add(fresh);
        return fresh;
    }

    /**
     * Coordinates are rounded to the nearest unit; the third element is 1 for on-curve and 0 for
     * off-curve.
     */
    private static int[] point(double x, double y, boolean on) {
        return new int[] {(int) Math.round(x), (int) Math.round(y), on ? 1 : 0};
    }

    // Cuts the cubic from (x0,y0) into pieces and gives each one quadratic with the control point the
    // piece's two control points imply.
    private static void cubic(List<int[]> out, double x0, double y0, double[] c) {
        // Each quarter of the cubic is rebuilt as its own cubic from its end points and the
        // derivative at each end scaled by a third of its span. It is then replaced by the
        // quadratic whose control (3(c1+c2) − p0 − p3)/4 averages the controls that match each
        // end's tangent. A piece from (0,0) through (1,0) and (2,0) to (3,0) gets its control at
        // 1.5, which rounds to 2. Every cubic adds 8 points.
        for (int i = 0; i < CUBIC_PIECES; i++) {
            double t0 = i / (double) CUBIC_PIECES;
            double t1 = (i + 1) / (double) CUBIC_PIECES;
            double[] p0 = at(x0, y0, c, t0);
            double[] p3 = at(x0, y0, c, t1);
            double[] d0 = derivative(x0, y0, c, t0);
            double[] d1 = derivative(x0, y0, c, t1);
            double h = (t1 - t0) / 3;
            double c1x = p0[0] + d0[0] * h, c1y = p0[1] + d0[1] * h;
            double c2x = p3[0] - d1[0] * h, c2y = p3[1] - d1[1] * h;
            double qx = (3 * (c1x + c2x) - p0[0] - p3[0]) / 4;
            double qy = (3 * (c1y + c2y) - p0[1] - p3[1]) / 4;
            out.add(point(qx, qy, false));
            out.add(point(p3[0], p3[1], true));
        }
    }

    /**
     * The Bernstein form of the cubic from (x0,y0), with c[0..5] holding the first control, the
     * second control and the end point.
     */
    private static double[] at(double x0, double y0, double[] c, double t) {
        double u = 1 - t;
        double a = u * u * u, b = 3 * u * u * t, d = 3 * u * t * t, e = t * t * t;
        return new double[] {a * x0 + b * c[0] + d * c[2] + e * c[4], a * y0 + b * c[1] + d * c[3] + e * c[5]};
    }

    /**
     * The first derivative of that cubic at t.
     */
    private static double[] derivative(double x0, double y0, double[] c, double t) {
        double u = 1 - t;
        return new double[] {
            3 * u * u * (c[0] - x0) + 6 * u * t * (c[2] - c[0]) + 3 * t * t * (c[4] - c[2]),
            3 * u * u * (c[1] - y0) + 6 * u * t * (c[3] - c[1]) + 3 * t * t * (c[5] - c[3])
        };
    }

    /** The bounds and advances measured over every glyph written. */
    Metrics metrics() {
        // Every advance counts toward maxAdvance, but the average takes only positive ones, so
        // advances 0, 500 and 700 average 600. The bounds, bearings and extent come only from
        // records with a header, read from its stored box. With no such record the bounds stay 0
        // and the bearing minima fall back to 0.
        int xMin = 0, yMin = 0, xMax = 0, yMax = 0, maxAdvance = 0, maxExtent = 0;
        int minLsb = Integer.MAX_VALUE, minRsb = Integer.MAX_VALUE;
        long sum = 0;
        int counted = 0;
        boolean any = false;
        for (int i = 0; i < glyphs.size(); i++) {
            int adv = advances.get(i);
            maxAdvance = Math.max(maxAdvance, adv);
            if (adv > 0) {
                sum += adv;
                counted++;
            }
            byte[] g = glyphs.get(i);
            if (g.length < 10) {
                continue;
            }
            ByteBuffer b = ByteBuffer.wrap(g);
            int gx0 = b.getShort(2), gy0 = b.getShort(4), gx1 = b.getShort(6), gy1 = b.getShort(8);
            xMin = any ? Math.min(xMin, gx0) : gx0;
            yMin = any ? Math.min(yMin, gy0) : gy0;
            xMax = any ? Math.max(xMax, gx1) : gx1;
            yMax = any ? Math.max(yMax, gy1) : gy1;
            any = true;
            minLsb = Math.min(minLsb, gx0);
            // The right bearing is the advance less xMax; an advance of 600 with xMax 550 gives
            // 50.
            minRsb = Math.min(minRsb, adv - gx1);
            maxExtent = Math.max(maxExtent, gx1);
        }
        return new Metrics(xMin, yMin, xMax, yMax, maxAdvance,
                minLsb == Integer.MAX_VALUE ? 0 : minLsb, minRsb == Integer.MAX_VALUE ? 0 : minRsb,
                maxExtent, counted == 0 ? 0 : (int) (sum / counted));
    }

    /**
     * The whole program: the glyphs, a name table for {@code name}, the given cmap table and the given
     * tables; what is not given is taken from the copied program or made from the metrics.
     */
    byte[] build(String name, byte[] cmap, Map<String, byte[]> given) throws IOException {
        // Source tables are copied from the raw file bytes when their extent fits inside it.
        // Tables the caller passes then override them, and cmap is always the argument.
        Metrics m = metrics();
        TreeMap<String, byte[]> tables = new TreeMap<>();
        if (source != null) {
            for (String tag : List.of("head", "hhea", "OS/2", "post", "maxp", "cvt ", "fpgm", "prep", "gasp")) {
                TTFTable t = source.getTableMap().get(tag);
                if (t != null && t.getOffset() + t.getLength() <= sourceBytes.length) {
                    tables.put(tag, Arrays.copyOfRange(sourceBytes, (int) t.getOffset(),
                            (int) (t.getOffset() + t.getLength())));
                }
            }
        }
        tables.putAll(given);
        tables.put("cmap", cmap);
        ByteArrayOutputStream glyf = new ByteArrayOutputStream();
        ByteBuffer loca = ByteBuffer.allocate(4 * (glyphs.size() + 1));
        // Each record's glyf offset goes into a 32-bit loca entry, with each record padded to 4
        // bytes and one more entry for the end. Records of 0, 22 and 10 bytes get the offsets 0,
        // 0, 24 and 36.
        for (byte[] g : glyphs) {
            loca.putInt(glyf.size());
            glyf.write(g);
            if ((g.length & 3) != 0) {
                glyf.write(new byte[4 - (g.length & 3)]);
            }
        }
        loca.putInt(glyf.size());
        tables.put("glyf", glyf.toByteArray());
        tables.put("loca", loca.array());
        // hmtx holds an advance and left-bearing pair for every glyph, the bearing being the
        // record's xMin, or 0 for an empty record; hhea's numberOfHMetrics is set to the glyph
        // count to match.
        ByteBuffer hmtx = ByteBuffer.allocate(4 * glyphs.size());
        for (int i = 0; i < glyphs.size(); i++) {
            byte[] g = glyphs.get(i);
            hmtx.putShort((short) (int) advances.get(i));
            hmtx.putShort(g.length >= 10 ? ByteBuffer.wrap(g).getShort(2) : 0);
        }
        tables.put("hmtx", hmtx.array());
        // A head of at least 54 bytes is cloned so the source and the caller's arrays stay
        // unchanged; otherwise one comes from SfntTables.head. The checksum adjustment is zeroed
        // for assemble to fill, unitsPerEm is set to this writer's, and indexToLocFormat (offset
        // 50) is set to 1 to match the 32-bit loca.
        byte[] head = tables.containsKey("head") && tables.get("head").length >= 54
                ? tables.get("head").clone() : SfntTables.head(m, 0);
        ByteBuffer hb = ByteBuffer.wrap(head);
        hb.putInt(8, 0);
        hb.putShort(18, (short) unitsPerEm);
        hb.putShort(50, (short) 1);
        tables.put("head", head);
        // Offset 34 is numberOfHMetrics. A made-up hhea uses an ascent of at least 4/5 em and a
        // descent of at most −1/5 em; at 1000 units with glyphs spanning −150..900 these are 900
        // and −200.
        byte[] hhea = tables.containsKey("hhea") && tables.get("hhea").length >= 36
                ? tables.get("hhea").clone()
                : SfntTables.hhea(m, Math.max(m.yMax(), unitsPerEm * 4 / 5), Math.min(m.yMin(), -unitsPerEm / 5),
                        glyphs.size());
        ByteBuffer.wrap(hhea).putShort(34, (short) glyphs.size());
        tables.put("hhea", hhea);
        if (!tables.containsKey("OS/2")) {
            tables.put("OS/2", SfntTables.os2(m, Math.max(m.yMax(), unitsPerEm * 4 / 5),
                    Math.min(m.yMin(), -unitsPerEm / 5), new TreeMap<>(), 0, unitsPerEm, 0));
        }
        if (!tables.containsKey("post")) {
            tables.put("post", SfntTables.post(0));
        }
        // maxp is forced to version 1.0 with the glyph count. The point and contour maxima keep
        // the larger of the stored and the measured value, and a zero maxZones (offset 14) becomes
        // 2.
        byte[] maxp = tables.containsKey("maxp") && tables.get("maxp").length >= 32
                ? tables.get("maxp").clone() : new byte[32];
        ByteBuffer mb = ByteBuffer.wrap(maxp);
        mb.putInt(0, 0x00010000);
        mb.putShort(4, (short) glyphs.size());
        mb.putShort(6, (short) Math.max(mb.getShort(6) & 0xFFFF, maxPoints));
        mb.putShort(8, (short) Math.max(mb.getShort(8) & 0xFFFF, maxContours));
        if (mb.getShort(14) == 0) {
            mb.putShort(14, (short) 2);
        }
        tables.put("maxp", maxp);
        tables.put("name", nameTable(name));
        return assemble(tables);
    }

    // A name table with the family, style, full and PostScript names in Windows Unicode.
    private static byte[] nameTable(String name) {
        String ps = name == null || name.isBlank() ? "Font" : name.replaceAll("[^!-~]|[\\[\\](){}<>/%]", "");
        String[] values = {ps, "Regular", ps, ps, ps};
        // One cleaned name serves as family (1), unique id (3), full name (4) and PostScript name
        // (6), with subfamily (2) set to Regular. Each record is platform 3, encoding 1, language
        // 0x409, pointing at its UTF-16BE string; with five records the strings start at byte 66.
        int[] ids = {1, 2, 3, 4, 6};
        ByteArrayOutputStream strings = new ByteArrayOutputStream();
        ByteBuffer b = ByteBuffer.allocate(6 + 12 * ids.length);
        b.putShort((short) 0).putShort((short) ids.length).putShort((short) (6 + 12 * ids.length));
        for (int i = 0; i < ids.length; i++) {
            byte[] s = values[i].getBytes(StandardCharsets.UTF_16BE);
            b.putShort((short) 3).putShort((short) 1).putShort((short) 0x409).putShort((short) ids[i]);
            b.putShort((short) s.length).putShort((short) strings.size());
            strings.writeBytes(s);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(b.array());
        out.writeBytes(strings.toByteArray());
        return out.toByteArray();
    }

    // The sfnt file: directory, 4-aligned tables, and the head checksum adjustment.
    private static byte[] assemble(TreeMap<String, byte[]> tables) {
        // build always adds several tables, so n is at least 1 and pow is defined. head arrives
        // with its adjustment already zeroed, so both its directory checksum and the file sum are
        // taken with that field at zero.
        int n = tables.size();
        int pow = Integer.highestOneBit(n);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ByteBuffer dir = ByteBuffer.allocate(12 + 16 * n);
        dir.putInt(0x00010000).putShort((short) n).putShort((short) (pow * 16))
                .putShort((short) Integer.numberOfTrailingZeros(pow)).putShort((short) (n * 16 - pow * 16));
        int offset = 12 + 16 * n;
        int headOffset = -1;
        for (var e : tables.entrySet()) {
            byte[] t = e.getValue();
            dir.put(e.getKey().getBytes(StandardCharsets.ISO_8859_1));
            dir.putInt((int) checksum(t));
            dir.putInt(offset + body.size());
            dir.putInt(t.length);
            if ("head".equals(e.getKey())) {
                headOffset = offset + body.size();
            }
            body.writeBytes(t);
            // (4 − len&3)&3 pads a 54-byte table by 2 bytes and a 36-byte table by 0.
            body.writeBytes(new byte[(4 - (t.length & 3)) & 3]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(dir.array());
        out.writeBytes(body.toByteArray());
        byte[] font = out.toByteArray();
        if (headOffset >= 0) {
            // The long difference is cast to int, wrapping modulo 2^32, so the whole file sums to
            // 0xB1B0AFBA.
            ByteBuffer.wrap(font).putInt(headOffset + 8, (int) (0xB1B0AFBAL - checksum(font)));
        }
        return font;
    }

    /**
     * Unsigned 32-bit big-endian word sum, masked after each addition, with a short last word
     * zero-padded.
     */
    private static long checksum(byte[] data) {
        long sum = 0;
        for (int i = 0; i < data.length; i += 4) {
            long word = 0;
            for (int k = 0; k < 4; k++) {
                word = (word << 8) | (i + k < data.length ? data[i + k] & 0xFF : 0);
            }
            sum = (sum + word) & 0xFFFFFFFFL;
        }
        return sum;
    }
}
