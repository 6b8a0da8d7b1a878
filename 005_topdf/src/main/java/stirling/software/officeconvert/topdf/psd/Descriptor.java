/*
 * Parses Photoshop's binary descriptor format into a tree of Descriptor objects whose items map
 * keys to Double, Integer, Long, Boolean, String, Unit, Enum, List or nested Descriptor values,
 * with null for skipped data. read is the entry point: descriptor and value recurse through each
 * other, while reference, key, unicode and type consume the smaller pieces. A depth limit and one
 * item budget shared by the whole tree bound the work, and any parse error makes read return null.
 * The getters give typed access with fallbacks, and color turns color descriptors into float
 * arrays.
 */
package stirling.software.officeconvert.topdf.psd;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads Photoshop's descriptor structure: a tree of keyed, typed values.
 */
final class Descriptor {
    /**
     * One budget covers the whole tree: each key/value pair and each list element uses one unit,
     * so a descriptor with three keys, one of them a five-element list, uses eight.
     */
    static final int MAX_ITEMS = 20000;
    /**
     * Both descriptor and value reject a depth above this.
     */
    static final int MAX_DEPTH = 32;

    /**
     * For a float list only the first number is kept, or 0 when the list is empty.
     */
    record Unit(String unit, double value) {
    }

    /**
     * Holds the enum type key and the chosen value key, read in that order.
     */
    record Enum(String type, String value) {
    }

    /**
     * LinkedHashMap keeps keys in file order; a repeated key replaces the earlier value but keeps
     * its first position.
     */
    final Map<String, Object> items = new LinkedHashMap<>();
    /** The descriptor's class ID. */
    final String classId;

    private Descriptor(final String classId) {
        this.classId = classId;
    }

    /**
     * Parses a descriptor at a byte offset, or returns {@code null} when the data is truncated,
     * malformed, or exceeds the safety limits.
     */
    static Descriptor read(final byte[] data, final int offset) {
        try {
            // ByteBuffer.wrap is big-endian by default, so every int, double and char below is
            // read big-endian. position throws IllegalArgumentException for an offset outside the
            // data, which the catch below turns into null.
            final ByteBuffer in = ByteBuffer.wrap(data);
            in.position(offset);
            // The one-element array works as a mutable counter shared by every recursive call.
            return descriptor(in, 0, new int[]{MAX_ITEMS});
        } catch (final BufferUnderflowException
                       | IllegalArgumentException
                       | IndexOutOfBoundsException ex) {
            // A truncation or limit breach anywhere in the tree discards the whole result rather
            // than returning part of it.
            return null;
        }
    }

    private static Descriptor descriptor(final ByteBuffer in, final int depth, final int[] items) {
        if (depth > MAX_DEPTH) {
            throw new IllegalArgumentException("too deep");
        }
        unicode(in); // Name from class structure.
        // The class ID key follows the discarded name and is read before any item.
        final Descriptor descriptor = new Descriptor(key(in));
        // The count is read as unsigned so a set high bit cannot make it negative; it is not
        // checked against the data, so the item budget or a buffer underflow ends an oversized
        // count.
        final long count = in.getInt() & 0xFFFFFFFFL;
        for (long i = 0; i < count; ++i) {
            // Decrementing before the check makes the 20001st item in the tree throw.
            if (--items[0] < 0) {
                throw new IllegalArgumentException("too many items");
            }
            final String key = key(in);
            // Each item is a key, then a four-byte type tag, then the value in that type's layout;
            // type(in) runs as an argument before value reads the payload.
            descriptor.items.put(key, value(in, type(in), depth, items));
        }
        return descriptor;
    }

    private static String type(final ByteBuffer in) {
        final byte[] tag = new byte[4];
        in.get(tag);
        return new String(tag, StandardCharsets.ISO_8859_1);
    }

    private static Object value(
            final ByteBuffer in, final String type, final int depth, final int[] items) {
        // Lists recurse through value without passing through descriptor, so the depth check is
        // repeated here.
        if (depth > MAX_DEPTH) {
            throw new IllegalArgumentException("too deep");
        }
        return switch (type) {
            // References are parsed only to advance the position, so the key maps to null.
            case "obj " -> reference(in);
            case "Objc", "GlbO" -> descriptor(in, depth + 1, items);
            case "VlLs" -> {
                final long count = in.getInt() & 0xFFFFFFFFL;
                final ArrayList<Object> list = new ArrayList<>();
                for (long i = 0; i < count; ++i) {
                    if (--items[0] < 0) {
                        throw new IllegalArgumentException("too many items");
                    }
                    list.add(value(in, type(in), depth + 1, items));
                }
                yield list;
            }
            case "doub" -> in.getDouble();
            case "UntF" -> new Unit(type(in), in.getDouble());
            case "UnFl" -> {
                final String unit = type(in);
                final long count = in.getInt() & 0xFFFFFFFFL;
                // Checking the byte count before allocating keeps the array no larger than the
                // remaining data; count·8 cannot overflow a long for an unsigned 32-bit count.
                if (count * 8 > in.remaining()) {
                    throw new IllegalArgumentException("short");
                }
                final double[] values = new double[(int) count];
                for (int i = 0; i < values.length; ++i) {
                    values[i] = in.getDouble();
                }
                yield new Unit(unit, values.length > 0 ? values[0] : 0);
            }
            case "TEXT" -> unicode(in);
            // Java evaluates the two key(in) calls left to right, giving the type key first, then
            // the value key.
            case "enum" -> new Enum(key(in), key(in));
            // long yields a 32-bit Integer and comp a 64-bit Long; number converts Integer but not
            // Long.
            case "long" -> in.getInt();
            case "comp" -> in.getLong();
            case "bool" -> in.get() != 0;
            case "type", "GlbC" -> { // Class name (structure type or descriptor class).
                unicode(in);
                yield key(in);
            }
            case "alis", "tdta", "Pth " -> { // Alias, raw datastream, path record: opaque blob.
                // The length prefix is checked against the remaining bytes and the blob is then
                // skipped, so the key maps to null.
                final long length = in.getInt() & 0xFFFFFFFFL;
                if (length > in.remaining()) {
                    throw new IllegalArgumentException("short");
                }
                in.position(in.position() + (int) length);
                yield null;
            }
            // An unknown tag stops the whole parse, because the parser cannot tell how many bytes
            // belong to it.
            default -> throw new IllegalArgumentException("unknown type " + type);
        };
    }

    /**
     * Each entry's tag fixes which strings, keys and ints follow; all of them are read and
     * discarded, and an unknown tag throws.
     */
    private static Object reference(final ByteBuffer in) {
        final long count = in.getInt() & 0xFFFFFFFFL;
        for (long i = 0; i < count; ++i) {
            final String type = type(in);
            switch (type) {
                case "prop" -> {
                    unicode(in);
                    key(in);
                    key(in);
                }
                case "Clss" -> {
                    unicode(in);
                    key(in);
                }
                case "Enmr" -> {
                    unicode(in);
                    key(in);
                    key(in);
                    key(in);
                }
                case "rele", "indx" -> {
                    unicode(in);
                    key(in);
                    in.getInt();
                }
                case "Idnt" -> in.getInt();
                case "name" -> {
                    unicode(in);
                    key(in);
                    unicode(in);
                }
                default -> throw new IllegalArgumentException("reference " + type);
            }
        }
        return null;
    }

    private static String key(final ByteBuffer in) {
        final long keyLength = in.getInt() & 0xFFFFFFFFL;
        // A stored length of 0 means a four-byte key follows; other lengths are read as given,
        // capped at 65536.
        int length = keyLength == 0 ? 4 : (int) Math.min(keyLength, 65536);
        if (length > in.remaining()) {
            throw new IllegalArgumentException("short");
        }
        final byte[] bytes = new byte[length];
        in.get(bytes);
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    private static String unicode(final ByteBuffer in) {
        final long length = in.getInt() & 0xFFFFFFFFL;
        // The length counts UTF-16 code units of two bytes each and is checked against the
        // remaining data before reading.
        if (length * 2 > in.remaining()) {
            throw new IllegalArgumentException("short");
        }
        final StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; ++i) {
            final char ch = in.getChar();
            if (ch != 0) {
                text.append(ch); // Drop embedded NULs.
            }
        }
        return text.toString();
    }

    /**
     * Returns null both for a missing key and for types stored as null.
     */
    Object get(final String key) {
        return items.get(key);
    }

    Descriptor object(final String key) {
        // null unless the value is a nested descriptor.
        return items.get(key) instanceof Descriptor descriptor ? descriptor : null;
    }

    List<?> list(final String key) {
        // A missing or non-list value gives an empty immutable list instead of null.
        return items.get(key) instanceof List<?> list ? list : List.of();
    }

    double number(final String key, final double fallback) {
        // Only Double, Unit (through its value) and Integer convert; a missing key or any other
        // type returns fallback.
        final Object value = items.get(key);
        if (value instanceof Double number) {
            return number;
        }
        if (value instanceof Unit unit) {
            return unit.value();
        }
        if (value instanceof Integer integer) {
            return integer;
        }
        return fallback;
    }

    boolean flag(final String key, final boolean fallback) {
        return items.get(key) instanceof Boolean bool ? bool : fallback;
    }

    String enumValue(final String key) {
        // Returns the value key of an Enum without its type key, else null.
        return items.get(key) instanceof Enum value ? value.value() : null;
    }

    /** A descriptor-typed value by key interpreted as a color. */
    float[] color(final String key) {
        // null when the key is absent, is not a descriptor, or holds a color class that the static
        // color does not handle.
        final Descriptor color = object(key);
        return color == null ? null : color(color);
    }

    /** Interprets a color descriptor (RGBC/CMYC/Grsc/HSBC/LbCl) as 0..1 components. */
    static float[] color(final Descriptor color) {
        // The array length shows the form: 3 for RGBC and HSBC, 5 for CMYC, 1 for Grsc and 6 for
        // LbCl.
        return switch (color.classId) {
            case "RGBC" -> {
                // NaN marks a missing component, so absence can be told apart from a stored 0.
                double r = color.number("Rd  ", Double.NaN);
                double g = color.number("Grn ", Double.NaN);
                double b = color.number("Bl  ", color.number("blueFloat", Double.NaN));
                if (Double.isNaN(r)) { // Float component keys instead.
                    // Float components are multiplied by 255 so the shared division below returns
                    // them unchanged, e.g. redFloat 0.5 gives 127.5 and then 0.5.
                    r = color.number("redFloat", 0) * 255;
                    g = color.number("greenFloat", 0) * 255;
                    b = color.number("blueFloat", 0) * 255;
                }
                yield new float[]{(float) (r / 255), (float) (g / 255), (float) (b / 255)};
            }
            case "CMYC" -> new float[]{ // CMYK, marked by a trailing -1.
                (float) (color.number("Cyn ", 0) / 100),
                (float) (color.number("Mgnt", 0) / 100),
                (float) (color.number("Ylw ", 0) / 100),
                (float) (color.number("Blck", 0) / 100),
                -1
            };
            // Gry is a percentage and is inverted, so Gry 25 gives 0.75.
            case "Grsc" -> new float[]{(float) (1 - color.number("Gry ", 0) / 100)};
            // Degrees and percentages are packed onto toRgb's 16-bit scale. H 120, Strt 100 and
            // Brgh 100 give 21845, 65535 and 65535, which toRgb turns into about (0, 1, 0); code 1
            // ignores the fourth entry.
            case "HSBC" -> Colors.toRgb(1, new int[]{
                (int) (color.number("H   ", 0) / 360 * 65535),
                (int) (color.number("Strt", 0) / 100 * 65535),
                (int) (color.number("Brgh", 0) / 100 * 65535),
                0
            });
            case "LbCl" -> { // CIE L*a*b*
                // lab receives L*, a* and b* unscaled, while the last three entries use the same
                // scaling as Colors.toLab.
                final float lightness = (float) color.number("Lmnc", 0);
                final float a = (float) color.number("A   ", 0);
                final float b = (float) color.number("B   ", 0);
                final float[] rgb = Colors.lab(lightness, a, b);
                yield new float[] {
                    rgb[0], rgb[1], rgb[2],
                    Colors.clamp(lightness / 100), // L* scaled to 0..1.
                    Colors.clamp((a + 128) / 255), // a* is centered at 0.5.
                    Colors.clamp((b + 128) / 255),
                };
            }
            default -> null; // Other color classes are not supported.
        };
    }
}
