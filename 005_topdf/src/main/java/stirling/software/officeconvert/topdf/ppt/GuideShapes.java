/*
 * Replaces formula-driven custom geometry in a binary PowerPoint slideshow with fixed vertex and
 * segment tables. apply walks the shapes on slides, slide masters and title masters, descending
 * into groups, and passes each shape's option record to fix. fix decodes the guide formula table
 * and evaluates it against the shape's adjust values and geometry bounds. It then resolves guide
 * references in the vertex list and retraces the segment commands into a path of moves, lines,
 * closes and ends, flattening curves and arcs into line steps. The path is shifted so the bounds
 * start at the origin and written back over the old vertices, segment info and guides; failures
 * found before writing leave the record unchanged.
 */
package stirling.software.officeconvert.topdf.ppt;

import static org.apache.poi.ddf.EscherPropertyTypes.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ddf.AbstractEscherOptRecord;
import org.apache.poi.ddf.EscherArrayProperty;
import org.apache.poi.ddf.EscherComplexProperty;
import org.apache.poi.ddf.EscherPropertyTypes;
import org.apache.poi.ddf.EscherSimpleProperty;
import org.apache.poi.hslf.usermodel.HSLFGroupShape;
import org.apache.poi.hslf.usermodel.HSLFShape;
import org.apache.poi.hslf.usermodel.HSLFSheet;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.util.LittleEndian;

final class GuideShapes {

    /**
     * Group nesting deeper than this is not visited, which bounds the recursion in shapes.
     */
    private static final int MAX_DEPTH = 64;
    /**
     * Largest guide table accepted; elements and evaluate both reject anything bigger.
     */
    private static final int MAX_GUIDES = 4096;
    /**
     * Cap on output points and segment entries, checked after every segment command in trace so
     * that flattened arcs and curves cannot grow the path without limit.
     */
    private static final int MAX_POINTS = 65535;
    /**
     * Scale of fixed-point angles: formula operands give angles as degrees times 65536, so 90
     * degrees is 5898240.
     */
    private static final double FIXED = 65536;
    /**
     * Line steps for a full 360-degree arc; shorter sweeps get a proportional share, never fewer
     * than two.
     */
    private static final int ARC_STEPS_PER_TURN = 180;
    /**
     * Adjust values 1 to 10 in order; special operand codes 327 to 336 index this array.
     */
    private static final EscherPropertyTypes[] ADJUST = {
        GEOMETRY__ADJUSTVALUE,
        GEOMETRY__ADJUST2VALUE,
        GEOMETRY__ADJUST3VALUE,
        GEOMETRY__ADJUST4VALUE,
        GEOMETRY__ADJUST5VALUE,
        GEOMETRY__ADJUST6VALUE,
        GEOMETRY__ADJUST7VALUE,
        GEOMETRY__ADJUST8VALUE,
        GEOMETRY__ADJUST9VALUE,
        GEOMETRY__ADJUST10VALUE
    };

    private GuideShapes() {}

    /**
     * Notes pages are not visited, only slides, slide masters and title masters.
     */
    static void apply(HSLFSlideShow show) {
        for (HSLFSheet sheet : show.getSlides()) {
            shapes(sheet.getShapes(), 0);
        }
        for (HSLFSheet sheet : show.getSlideMasters()) {
            shapes(sheet.getShapes(), 0);
        }
        for (HSLFSheet sheet : show.getTitleMasters()) {
            shapes(sheet.getShapes(), 0);
        }
    }

    /**
     * Depth starts at 0 for a sheet and grows by one per group level, so shapes nested more than
     * 64 groups deep are left alone.
     */
    private static void shapes(List<HSLFShape> shapeList, int depth) {
        if (shapeList == null || depth > MAX_DEPTH) {
            return;
        }
        for (HSLFShape shape : shapeList) {
            if (shape
                    instanceof HSLFGroupShape group) {
                // Children are handled before the group's own record, and the group record goes
                // through fix as well.
                shapes(group.getShapes(), depth + 1);
            }
            // Any RuntimeException from one shape, such as the IllegalArgumentException thrown by
            // coordinate for a missing guide, is swallowed so the remaining shapes are still
            // processed.
            try {
                fix(shape.getEscherOptRecord());
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Does nothing unless the record has a guide table, a vertex array and a segment array, and at
     * least one vertex uses a guide.
     */
    static void fix(AbstractEscherOptRecord record) {
        if (record == null
                || !(record.lookup(GEOMETRY__PGUIDES)
                        instanceof EscherComplexProperty guides)
                || !(record.lookup(GEOMETRY__VERTICES)
                        instanceof EscherArrayProperty vertices)
                || !(record.lookup(GEOMETRY__SEGMENTINFO)
                        instanceof EscherArrayProperty segments)
                || !referencesGuides(vertices)) {
            return;
        }
        // Either step returns null on malformed data, an unknown operand code or formula, or a
        // non-finite result; the record is then left untouched.
        List<byte[]> elementList = elements(guides.getComplexData());
        double[] guideValues =
                elementList == null ? null : evaluate(record, elementList);
        if (guideValues == null) {
            return;
        }
        List<double[]> points = new ArrayList<>();
        // Unlike referencesGuides, which skips short elements, a single vertex under 8 bytes
        // abandons the whole record here.
        for (byte[] bytes : vertices) {
            if (bytes.length < 8) {
                return;
            }
            points.add(
                    new double[] {
                        coordinate(LittleEndian.getInt(bytes, 0), guideValues),
                        coordinate(LittleEndian.getInt(bytes, 4), guideValues)
                    });
        }
        // path collects integer points and segmentTypes one 16-bit output command per entry; both
        // are filled by trace and only written back if everything succeeds.
        List<int[]> path = new ArrayList<>();
        List<Integer> segmentTypes = new ArrayList<>();
        try {
            if (!trace(segments, points, path, segmentTypes)) {
                return;
            }
        } catch (ArithmeticException malformed) {
            // Coordinates outside the int range leave the record unchanged.
            return;
        }
        // Shift the path so that the geometry bounds start at the origin.
        int left = (int) value(record, GEOMETRY__LEFT, 0);
        int top = (int) value(record, GEOMETRY__TOP, 0);
        // A missing right or bottom bound defaults to 21600, matching the frame values evaluate
        // uses.
        int right = (int) value(record, GEOMETRY__RIGHT, 21600);
        int bottom = (int) value(record, GEOMETRY__BOTTOM, 21600);
        // Empty or inverted bounds, or a width or height that overflows int, cancel the rewrite.
        if (right <= left
                || bottom <= top
                || (long) right - left > Integer.MAX_VALUE
                || (long) bottom - top > Integer.MAX_VALUE) {
            return;
        }
        // Every point is checked before any is shifted, so an overflow stops the rewrite without a
        // half-shifted path; for example left 100, top 200 moves (150, 260) to (50, 60).
        for (int[] point : path) {
            if ((long) point[0] - left > Integer.MAX_VALUE
                    || (long) point[1] - top > Integer.MAX_VALUE
                    || (long) point[0] - left < Integer.MIN_VALUE
                    || (long) point[1] - top < Integer.MIN_VALUE) {
                return;
            }
        }
        for (int[] point : path) {
            point[0] -= left;
            point[1] -= top;
        }
        // Bounds become 0, 0, width, height to match the shifted path; with left 100 and right
        // 21700 the new right is 21600.
        write(record, path, segmentTypes);
        set(record, GEOMETRY__LEFT, 0);
        set(record, GEOMETRY__TOP, 0);
        set(record, GEOMETRY__RIGHT, right - left);
        set(record, GEOMETRY__BOTTOM, bottom - top);
        // Needed again because set appended the bound properties after write sorted.
        record.sortProperties();
    }

    /**
     * Removing first keeps one property per type instead of adding a duplicate.
     */
    private static void set(AbstractEscherOptRecord record, EscherPropertyTypes type, int value) {
        record.removeEscherProperty(type);
        record.addEscherProperty(new EscherSimpleProperty(type, value));
    }

    /**
     * Lets fix skip records whose vertices are all literal coordinates.
     */
    private static boolean referencesGuides(EscherArrayProperty vertices) {
        for (byte[] bytes : vertices) {
            if (bytes.length >= 8
                    && (guide(LittleEndian.getInt(bytes, 0))
                            || guide(LittleEndian.getInt(bytes, 4)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A value is a guide reference when its high half is exactly 0x8000; 0x80000003 names guide 3,
     * while a negative literal such as -1 (high half 0xFFFF) stays a coordinate.
     */
    private static boolean guide(int encoded) {
        return (encoded & 0xFFFF0000) == Integer.MIN_VALUE;
    }

    /**
     * Literal values pass through unchanged; a reference past the evaluated table throws instead
     * of returning a default.
     */
    private static double coordinate(int encoded, double[] guideValues) {
        if (!guide(encoded)) {
            return encoded;
        }
        int index = encoded & 0xFFFF;
        if (index >= guideValues.length) {
            throw new IllegalArgumentException("guide " + index);
        }
        return guideValues[index];
    }

    /**
     * Layout read here: element count at offset 0, element size at offset 4, elements from offset
     * 6; bytes 2 and 3 are not read.
     */
    private static List<byte[]> elements(byte[] data) {
        if (data == null || data.length < 6) {
            return null;
        }
        int count = LittleEndian.getUShort(data, 0);
        int elementSize = LittleEndian.getUShort(data, 4);
        // An element size of 0xFFF0 stands for 4-byte elements.
        if (elementSize == 0xFFF0) {
            elementSize = 4;
        }
        // Only 8-byte elements pass, so a 0xFFF0 size mapped to 4 is rejected too; the long
        // arithmetic keeps a large count from overflowing the length check.
        if (elementSize != 8
                || count > MAX_GUIDES
                || 6L + (long) count * elementSize > data.length) {
            // A malformed or non-fixed-point guide table cannot be evaluated;
            // the record is left unchanged.
            return null;
        }
        List<byte[]> result = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            result.add(
                    Arrays.copyOfRange(
                            data, 6 + index * elementSize, 6 + (index + 1) * elementSize));
        }
        return result;
    }

    /**
     * Evaluates guides in table order, each seeing only earlier results, and returns one value per
     * guide or null on any failure.
     */
    private static double[] evaluate(AbstractEscherOptRecord record, List<byte[]> list) {
        int size = list.size();
        if (size <= 0 || size > MAX_GUIDES) {
            return null;
        }
        // An adjust value the record lacks stays 0.
        double[] adjustValues = new double[ADJUST.length];
        for (int index = 0; index < ADJUST.length; index++) {
            if (record.lookup(ADJUST[index])
                    instanceof EscherSimpleProperty simpleProperty) {
                adjustValues[index] = simpleProperty.getPropertyValue();
            }
        }
        // Order is left, top, right, bottom; special reads them by these indexes.
        double[] frameValues = {
            value(record, GEOMETRY__LEFT, 0),
            value(record, GEOMETRY__TOP, 0),
            value(record, GEOMETRY__RIGHT, 21600),
            value(record, GEOMETRY__BOTTOM, 21600)
        };
        double[] results = new double[size];
        for (int index = 0; index < size; index++) {
            byte[] element = list.get(index);
            // Each 8-byte element holds a 16-bit flag word followed by three 16-bit operands.
            int flags = LittleEndian.getUShort(element, 0);
            double[] operands = new double[3];
            for (int operandIndex = 0; operandIndex < 3; operandIndex++) {
                int operand = LittleEndian.getUShort(element, 2 + 2 * operandIndex);
                // Bits 0x2000, 0x4000 and 0x8000 mark operands 0, 1 and 2 as special codes rather
                // than literal numbers; for flags 0x6000 the first two are special and the third
                // is literal.
                if ((flags & (0x2000 << operandIndex)) == 0) {
                    operands[operandIndex] = operand;
                    continue;
                }
                Double specialValue = special(operand, results, index, adjustValues, frameValues);
                if (specialValue == null) {
                    return null;
                }
                operands[operandIndex] = specialValue;
            }
            // The low 13 bits pick the formula; for flags 0x2000 with operands (327, 0, 0),
            // operation 0 gives adjust value 1 plus 0 minus 0.
            Double result = formula(flags & 0x1FFF, operands[0], operands[1], operands[2]);
            if (result == null || !Double.isFinite(result)) {
                return null;
            }
            results[index] = result;
        }
        return results;
    }

    private static Double special(
            int code, double[] results, int index, double[] adjustValues, double[] frameValues) {
        // Bit 0x0400 points at an earlier guide's result; a self or forward reference yields null,
        // so the single pass never meets an unevaluated value.
        if ((code & 0x0400) != 0) {
            int resultIndex = code & 0x3FF;
            return resultIndex < index ? results[resultIndex] : null;
        }
        // Codes 327 to 336 map to adjust values 1 to 10.
        if (code >= 327 && code <= 336) {
            return adjustValues[code - 327];
        }
        Double result;
        switch (code) {
            // Codes 320 to 323 give frame centre x, centre y, width and height; with default
            // bounds 320 gives (0 + 21600) / 2 = 10800.
            case 320:
                result = (frameValues[0] + frameValues[2]) / 2;
                break;
            case 321:
                result = (frameValues[1] + frameValues[3]) / 2;
                break;
            case 322:
                result = frameValues[2] - frameValues[0];
                break;
            case 323:
                result = frameValues[3] - frameValues[1];
                break;
            default:
                result = null;
        }
        return result;
    }

    /**
     * Returns null for an unknown operation so evaluate can abandon the table.
     */
    private static Double formula(int op, double a, double b, double c) {
        Double result;
        switch (op) {
            case 0:
                result = a + b - c;
                break;
            case 1:
                // A zero divisor gives 0 instead of an infinite or NaN result.
                result = c == 0 ? 0 : a * b / c;
                break;
            case 2:
                result = (a + b) / 2;
                break;
            case 3:
                result = Math.abs(a);
                break;
            case 4:
                result = Math.min(a, b);
                break;
            case 5:
                result = Math.max(a, b);
                break;
            case 6:
                result = a > 0 ? b : c;
                break;
            case 7:
                result = Math.sqrt(a * a + b * b + c * c);
                break;
            case 8:
                // Returns the direction of (a, b) as fixed-point degrees.
                result = Math.toDegrees(Math.atan2(b, a)) * FIXED;
                break;
            case 9:
                // With a = 100 and b = 5898240 (90 degrees) this gives 100.
                result = a * Math.sin(Math.toRadians(b / FIXED));
                break;
            case 10:
                result = a * Math.cos(Math.toRadians(b / FIXED));
                break;
            case 11:
                // Operations 11 and 12 scale a by the cosine or sine of the direction of vector
                // (b, c).
                result = a * Math.cos(Math.atan2(c, b));
                break;
            case 12:
                result = a * Math.sin(Math.atan2(c, b));
                break;
            case 13:
                result = Math.sqrt(Math.max(0, a));
                break;
            case 14:
                // Mixes a with b and c both scaled by 65536.
                result = a + b * FIXED + c * FIXED;
                break;
            case 15:
                // Gives c times the square root of 1 minus (a / b) squared, clamped at zero; for a
                // = 0 the result is c, and for b = 0 it is 0.
                result = b == 0 ? 0 : c * Math.sqrt(Math.max(0, 1 - a / b * (a / b)));
                break;
            case 16:
                result = a * Math.tan(Math.toRadians(b / FIXED));
                break;
            default:
                result = null;
        }
        return result;
    }

    private static boolean trace(
            EscherArrayProperty segments,
            List<double[]> vertices,
            List<int[]> path,
            List<Integer> segmentTypes) {
        int index = 0;
        boolean hasPoint = false;
        for (byte[] data : segments) {
            if (data.length < 2) {
                return false;
            }
            int header = LittleEndian.getUShort(data, 0);
            // The top three bits of the header select the command and the rest carry a count or
            // escape data.
            switch (header >>> 13) {
                case 0:
                    // A count of zero is treated as one.
                    int count = Math.max(1, header & 0x1FFF);
                    for (int n = 0; n < count; n++) {
                        if (index >= vertices.size()) {
                            return false;
                        }
                        line(vertices.get(index++), hasPoint, path, segmentTypes);
                        hasPoint = true;
                    }
                    break;
                case 1:
                    count = Math.max(1, header & 0x1FFF);
                    for (int n = 0; n < count; n++) {
                        // A curve starts from the last emitted point, so one with no earlier point
                        // fails.
                        if (index + 3 > vertices.size() || path.isEmpty()) {
                            return false;
                        }
                        int[] last = path.get(path.size() - 1);
                        cubic(
                                new double[] {last[0], last[1]},
                                vertices.get(index),
                                vertices.get(index + 1),
                                vertices.get(index + 2),
                                path,
                                segmentTypes);
                        index += 3;
                        hasPoint = true;
                    }
                    break;
                case 2:
                    if (index >= vertices.size()) {
                        return false;
                    }
                    move(vertices.get(index++), path, segmentTypes);
                    hasPoint = true;
                    break;
                case 3:
                    segmentTypes.add(0x6001);
                    break;
                case 4:
                    segmentTypes.add(0x8000);
                    // After an end, the next line or connecting arc begins with a move.
                    hasPoint = false;
                    break;
                case 5:
                    // Escape headers keep the escape kind in bits 8 to 12 and the number of
                    // vertices it uses in the low byte.
                    int kind = (header >>> 8) & 0x1F;
                    int length = header & 0xFF;
                    // Kinds 3 to 6 take vertices in groups of four; kinds 5 and 6 sweep clockwise,
                    // and only kinds 3 and 5 join the arc to the current point with a line.
                    if (kind >= 3 && kind <= 6) {
                        if (length % 4 != 0 || index + length > vertices.size()) {
                            return false;
                        }
                        for (int k = 0; k < length; k += 4) {
                            arc(
                                    vertices.subList(index + k, index + k + 4),
                                    kind == 5 || kind == 6,
                                    (kind == 3 || kind == 5) && hasPoint,
                                    path,
                                    segmentTypes);
                            hasPoint = true;
                        }
                        index += length;
                    } else if (kind >= 10 && kind <= 16) {
                        // These escapes draw nothing here but still consume their vertices so
                        // later commands read the right points.
                        index += length;
                    } else {
                        return false;
                    }
                    break;
                default:
                    return false;
            }
            // Checked after each command; an earlier overrun aborts even if later commands would
            // add nothing.
            if (path.size() > MAX_POINTS || segmentTypes.size() > MAX_POINTS) {
                return false;
            }
        }
        // Ensures the output ends with an end entry, whether or not the input had one.
        if (segmentTypes.isEmpty() || segmentTypes.get(segmentTypes.size() - 1) != 0x8000) {
            segmentTypes.add(0x8000);
        }
        return !path.isEmpty() && segmentTypes.size() <= MAX_POINTS;
    }

    /**
     * Math.round gives a long, and toIntExact throws ArithmeticException beyond int range, which
     * fix catches to abandon the record.
     */
    private static void move(double[] point, List<int[]> path, List<Integer> types) {
        path.add(
                new int[] {
                    Math.toIntExact(Math.round(point[0])), Math.toIntExact(Math.round(point[1]))
                });
        types.add(0x4000);
    }

    /**
     * Without a current point the line turns into a move so the output never starts with a line.
     */
    private static void line(double[] point, boolean draw, List<int[]> path, List<Integer> types) {
        if (!draw) {
            move(point, path, types);
            return;
        }
        path.add(
                new int[] {
                    Math.toIntExact(Math.round(point[0])), Math.toIntExact(Math.round(point[1]))
                });
        types.add(0x0001);
    }

    /**
     * Emits points for t from 1/16 to 1 but not t = 0, since the start is already the last path
     * point; at t = 1 the point is exactly end.
     */
    private static void cubic(
            double[] start,
            double[] control1,
            double[] control2,
            double[] end,
            List<int[]> path,
            List<Integer> types) {
        // Flatten the curve into a fixed number of line segments.
        int steps = 16;
        for (int step = 1; step <= steps; step++) {
            double t = (double) step / steps;
            double u = 1 - t;
            line(
                    new double[] {
                        u * u * u * start[0]
                                + 3 * u * u * t * control1[0]
                                + 3 * u * t * t * control2[0]
                                + t * t * t * end[0],
                        u * u * u * start[1]
                                + 3 * u * u * t * control1[1]
                                + 3 * u * t * t * control2[1]
                                + t * t * t * end[1]
                    },
                    true,
                    path,
                    types);
        }
    }

    /**
     * Uses points 0 and 1 as opposite corners of the ellipse box and points 2 and 3 as the
     * directions of the start and end, measured from the centre after scaling by the radii.
     */
    private static void arc(
            List<double[]> points,
            boolean clockwise,
            boolean hasPoint,
            List<int[]> path,
            List<Integer> types) {
        double min = Math.min(points.get(0)[0], points.get(1)[0]);
        double max = Math.max(points.get(0)[0], points.get(1)[0]);
        double top = Math.min(points.get(0)[1], points.get(1)[1]);
        double bottom = Math.max(points.get(0)[1], points.get(1)[1]);
        double centerX = (min + max) / 2;
        double centerY = (top + bottom) / 2;
        double radiusX = (max - min) / 2;
        double radiusY = (bottom - top) / 2;
        // The 1e-9 floor keeps a zero-width or zero-height ellipse from dividing by zero.
        double startAngle =
                Math.atan2(
                        (points.get(2)[1] - centerY) / Math.max(radiusY, 1e-9),
                        (points.get(2)[0] - centerX) / Math.max(radiusX, 1e-9));
        double sweep =
                Math.atan2(
                                (points.get(3)[1] - centerY) / Math.max(radiusY, 1e-9),
                                (points.get(3)[0] - centerX) / Math.max(radiusX, 1e-9))
                        - startAngle;
        // Clockwise sweeps end in (0, 2pi] and counterclockwise in [-2pi, 0), so equal start and
        // end angles give a full turn; from 0 to pi/2 the clockwise sweep is pi/2 and the
        // counterclockwise one -3pi/2.
        if (clockwise) {
            while (sweep <= 0) {
                sweep += Math.PI * 2;
            }
        } else {
            while (sweep >= 0) {
                sweep -= Math.PI * 2;
            }
        }
        // A quarter turn gives ceil(0.25 * 180) = 45 steps, producing 46 points including the
        // start.
        int steps = Math.max(2, (int) Math.ceil(Math.abs(sweep) / (Math.PI * 2) * ARC_STEPS_PER_TURN));
        for (int step = 0; step <= steps; step++) {
            double angle = startAngle + sweep * step / steps;
            line(
                    new double[] {
                        centerX + radiusX * Math.cos(angle), centerY + radiusY * Math.sin(angle)
                    },
                    step > 0 || hasPoint,
                    path,
                    types);
        }
    }

    /**
     * Element counts are set before elements are filled, and every vertex is written as two
     * little-endian ints and every segment as one unsigned short.
     */
    private static void write(AbstractEscherOptRecord record, List<int[]> path, List<Integer> types) {
        EscherArrayProperty vertexProperty =
                new EscherArrayProperty(GEOMETRY__VERTICES, false, 0);
        vertexProperty.setNumberOfElementsInArray(path.size());
        vertexProperty.setNumberOfElementsInMemory(path.size());
        vertexProperty.setSizeOfElements(8);
        for (int index = 0; index < path.size(); index++) {
            byte[] bytes = new byte[8];
            LittleEndian.putInt(bytes, 0, path.get(index)[0]);
            LittleEndian.putInt(bytes, 4, path.get(index)[1]);
            vertexProperty.setElement(index, bytes);
        }
        EscherArrayProperty segmentProperty =
                new EscherArrayProperty(GEOMETRY__SEGMENTINFO, false, 0);
        segmentProperty.setNumberOfElementsInArray(types.size());
        segmentProperty.setNumberOfElementsInMemory(types.size());
        segmentProperty.setSizeOfElements(2);
        for (int index = 0; index < types.size(); index++) {
            byte[] bytes = new byte[2];
            LittleEndian.putUShort(bytes, 0, types.get(index));
            segmentProperty.setElement(index, bytes);
        }
        // The guide table goes too, since all vertices are now literal coordinates.
        record.removeEscherProperty(GEOMETRY__VERTICES);
        record.removeEscherProperty(GEOMETRY__SEGMENTINFO);
        record.removeEscherProperty(GEOMETRY__PGUIDES);
        record.addEscherProperty(vertexProperty);
        record.addEscherProperty(segmentProperty);
        record.sortProperties();
    }

    /**
     * Reads a simple property's integer value, or the fallback when the property is missing or of
     * another kind.
     */
    private static double value(
            AbstractEscherOptRecord record, EscherPropertyTypes type, int fallback) {
        return record.lookup(type)
                        instanceof EscherSimpleProperty simpleProperty
                ? simpleProperty.getPropertyValue()
                : fallback;
    }
}
