/*
 * Walks the shapes of every slide, slide master and title master in an HSLF slideshow, descending
 * into groups, and rewrites freeform geometry in each shape's Escher option record in place. For a
 * shape with a vertices array, it first repairs a geometry rectangle whose right or bottom does
 * not exceed its left or top, moving negative vertices to zero and taking the far edges from the
 * vertex bounds. It then splits any line or curve segment entry whose count exceeds one into
 * single-count entries. Exceptions from one shape are dropped so the rest are still processed.
 */
package stirling.software.officeconvert.topdf.ppt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.ddf.AbstractEscherOptRecord;
import org.apache.poi.ddf.EscherArrayProperty;
import org.apache.poi.ddf.EscherPropertyTypes;
import org.apache.poi.ddf.EscherSimpleProperty;
import org.apache.poi.hslf.usermodel.HSLFGroupShape;
import org.apache.poi.hslf.usermodel.HSLFShape;
import org.apache.poi.hslf.usermodel.HSLFSheet;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.util.LittleEndian;

/** Repairs malformed PPT freeform geometry. */
final class Freeforms {
    /**
     * Groups nested deeper than this are skipped entirely, which bounds the recursion.
     */
    private static final int MAX_DEPTH = 64;
    /**
     * Once the expanded segment list grows past 65535 entries, split gives up and leaves the
     * original property.
     */
    private static final int MAX_SEGMENTS = 0xFFFF;
    /**
     * Segment type codes taken from the top three bits of a segment entry; only these two kinds
     * are split.
     */
    private static final int LINE = 0;
    private static final int CURVE = 1;

    private Freeforms() {}

    static void apply(HSLFSlideShow ss) {
        for (HSLFSheet slide : (List<HSLFSheet>) (List<?>) ss.getSlides()) {
            shapes(slide.getShapes(), 0);
        }
        for (HSLFSheet master : (List<HSLFSheet>) (List<?>) ss.getSlideMasters()) {
            shapes(master.getShapes(), 0);
        }
        for (HSLFSheet master : (List<HSLFSheet>) (List<?>) ss.getTitleMasters()) {
            shapes(master.getShapes(), 0);
        }
    }

    private static void shapes(List<HSLFShape> list, int depth) {
        if (list == null || depth > MAX_DEPTH) {
            return;
        }
        // A group is recursed into first, and then its own option record is fixed as well.
        for (HSLFShape shape : list) {
            if (shape instanceof HSLFGroupShape group) {
                shapes(group.getShapes(), depth + 1);
            }
            try {
                fix(shape.getEscherOptRecord());
            } catch (RuntimeException ignored) {
                // Best-effort cleanup only.
            }
        }
    }

    /**
     * Returns quietly when there is no record or no vertices array; segment splitting runs after
     * the extent repair and only when segment info is an array property.
     */
    static void fix(AbstractEscherOptRecord opt) {
        if (opt == null) {
            return;
        }
        EscherPropertyTypes vt = EscherPropertyTypes.GEOMETRY__VERTICES;
        if (!(opt.lookup(vt) instanceof EscherArrayProperty vertices)) {
            return;
        }
        extent(opt, vertices);
        EscherPropertyTypes st = EscherPropertyTypes.GEOMETRY__SEGMENTINFO;
        if (opt.lookup(st) instanceof EscherArrayProperty segments) {
            split(opt, segments);
        }
    }

    /**
     * A missing left or top reads as 0, and a missing right or bottom reads as Integer.MAX_VALUE.
     * A missing far edge therefore counts as valid, and the method returns early.
     */
    private static void extent(AbstractEscherOptRecord opt, EscherArrayProperty vertices) {
        int left = value(opt, EscherPropertyTypes.GEOMETRY__LEFT, 0);
        int top = value(opt, EscherPropertyTypes.GEOMETRY__TOP, 0);
        int right = value(opt, EscherPropertyTypes.GEOMETRY__RIGHT, Integer.MAX_VALUE);
        int bottom = value(opt, EscherPropertyTypes.GEOMETRY__BOTTOM, Integer.MAX_VALUE);
        if (right > left && bottom > top) {
            return;
        }
        long minX = Long.MAX_VALUE;
        long minY = Long.MAX_VALUE;
        long maxX = Long.MIN_VALUE;
        long maxY = Long.MIN_VALUE;
        boolean shortFormat = false;
        for (Iterator<byte[]> iterator = vertices.iterator(); iterator.hasNext(); ) {
            byte[] bytes = iterator.next();
            // Entries of 8 or more bytes hold two 32-bit coordinates and shorter ones two 16-bit
            // coordinates; a single short entry makes the range check below use the 16-bit span.
            boolean wide = bytes.length >= 8;
            shortFormat |= !wide;
            long x = wide ? (long) LittleEndian.getInt(bytes, 0) : LittleEndian.getShort(bytes, 0);
            long y = wide ? (long) LittleEndian.getInt(bytes, 4) : LittleEndian.getShort(bytes, 2);
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
        }
        long span = shortFormat ? Short.MAX_VALUE : Integer.MAX_VALUE;
        // An axis is shifted only if its extent is degenerate, its minimum is negative, and the
        // whole range still fits. Example: left and right both 0 with x from -100 to 400 gives dx
        // 100, left becomes 0 and right becomes 500.
        long dx = right <= left && minX < 0 && maxX - minX <= span ? -minX : 0;
        long dy = bottom <= top && minY < 0 && maxY - minY <= span ? -minY : 0;
        if (dx != 0 || dy != 0) {
            shift(vertices, (int) dx, (int) dy);
            if (dx != 0) {
                set(opt, EscherPropertyTypes.GEOMETRY__LEFT, 0);
                left = 0;
            }
            if (dy != 0) {
                set(opt, EscherPropertyTypes.GEOMETRY__TOP, 0);
                top = 0;
            }
        }
        // The far edge is written only while it is still degenerate and the shifted maximum lies
        // beyond the near edge.
        if (right <= left && maxX + dx > left) {
            set(opt, EscherPropertyTypes.GEOMETRY__RIGHT, (int) (maxX + dx));
        }
        if (bottom <= top && maxY + dy > top) {
            set(opt, EscherPropertyTypes.GEOMETRY__BOTTOM, (int) (maxY + dy));
        }
    }

    /**
     * Adds the offsets with wraparound; 16-bit sums are truncated to short, and entries under 4
     * bytes are written back unchanged.
     */
    private static void shift(EscherArrayProperty prop, int dx, int dy) {
        for (int i = 0; i < prop.getNumberOfElementsInArray(); i++) {
            byte[] b = prop.getElement(i);
            if (b.length >= 8) {
                LittleEndian.putInt(b, 0, LittleEndian.getInt(b, 0) + dx);
                LittleEndian.putInt(b, 4, LittleEndian.getInt(b, 4) + dy);
            } else if (b.length >= 4) {
                LittleEndian.putShort(b, 0, (short) (LittleEndian.getShort(b, 0) + dx));
                LittleEndian.putShort(b, 2, (short) (LittleEndian.getShort(b, 2) + dy));
            }
            prop.setElement(i, b);
        }
    }

    /**
     * Each entry's top three bits hold the type and its low 13 bits the count. Example: raw 0x2003
     * gives type 1 and count 3, so it becomes three copies headed 0x2001, each keeping the
     * remaining bytes.
     */
    private static void split(AbstractEscherOptRecord opt, EscherArrayProperty segments) {
        List<byte[]> out = new ArrayList<>();
        boolean changed = false;
        for (Iterator<byte[]> iterator = segments.iterator(); iterator.hasNext(); ) {
            byte[] bytes = iterator.next();
            // An entry too short for a header stops the repair and leaves the original property in
            // place.
            if (bytes.length < 2) {
                return;
            }
            int raw = LittleEndian.getUShort(bytes, 0);
            int type = raw >>> 13;
            int count = raw & 0x1fff;
            if ((type != LINE && type != CURVE) || count <= 1) {
                out.add(bytes);
            } else {
                changed = true;
                for (int i = 0; i < count; i++) {
                    byte[] copy = bytes.clone();
                    LittleEndian.putUShort(copy, 0, (type << 13) | 1);
                    out.add(copy);
                }
            }
            if (out.size() > MAX_SEGMENTS) {
                return;
            }
        }
        // The property is replaced only if some entry was split, and the first entry's length
        // becomes the element size for all entries.
        if (!changed) {
            return;
        }
        int width = out.getFirst().length;
        EscherArrayProperty repaired = new EscherArrayProperty(
                EscherPropertyTypes.GEOMETRY__SEGMENTINFO, false, 0);
        repaired.setNumberOfElementsInArray(out.size());
        repaired.setNumberOfElementsInMemory(out.size());
        repaired.setSizeOfElements(width);
        for (int i = 0; i < out.size(); i++) {
            repaired.setElement(i, out.get(i));
        }
        opt.removeEscherProperty(EscherPropertyTypes.GEOMETRY__SEGMENTINFO);
        opt.addEscherProperty(repaired);
        opt.sortProperties();
    }

    /**
     * Yields the default when the property is absent or is not a simple property.
     */
    private static int value(AbstractEscherOptRecord opt, EscherPropertyTypes type, int defaultValue) {
        return opt.lookup(type) instanceof EscherSimpleProperty simple ? simple.getPropertyValue() : defaultValue;
    }

    /**
     * Replaces any existing property of this type with a simple one and re-sorts the record.
     */
    private static void set(AbstractEscherOptRecord opt, EscherPropertyTypes type, int value) {
        opt.removeEscherProperty(type);
        opt.addEscherProperty(new EscherSimpleProperty(type, value));
        opt.sortProperties();
    }
}
