/*
 * Builds the byte arrays of the cmap, head, hhea, OS/2 and post tables for a font being written
 * from computed glyph metrics. Field offsets follow the OpenType table layouts, with metric-like
 * defaults scaled from a 1000-unit em.
 */
package stirling.software.officeconvert.pdfa;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

final class SfntTables {

    private SfntTables() {}

    static byte[] cmapTable(TreeMap<Integer, Integer> cmap) {
        List<Cmaps.Subtable> subtables = new ArrayList<>();
        // headMap is exclusive, so the format 4 subtable covers codes below 0xFFFF. The full map
        // is added as a (3,10) subtable when a code lies above the BMP or the BMP part does not
        // fit format 4.
        TreeMap<Integer, Integer> bmp = new TreeMap<>(cmap.headMap(0xFFFF));
        subtables.add(new Cmaps.Subtable(3, 1, bmp));
        if (!cmap.isEmpty() && cmap.lastKey() > 0xFFFF || !Cmaps.fitsFormat4(bmp)) {
            subtables.add(new Cmaps.Subtable(3, 10, cmap));
        }
        return Cmaps.table(subtables);
    }

    /**
     * Fixes unitsPerEm at 1000 and always declares long loca offsets; style is written as
     * macStyle.
     */
    static byte[] head(TrueTypeWriter.Metrics m, int style) {
        ByteBuffer b = ByteBuffer.allocate(54);
        b.putInt(0, 0x00010000);
        b.putInt(4, 0x00010000);
        b.putInt(12, 0x5F0F3CF5);
        b.putShort(16, (short) 0x000B);
        b.putShort(18, (short) 1000);
        b.putShort(36, (short) m.xMin());
        b.putShort(38, (short) m.yMin());
        b.putShort(40, (short) m.xMax());
        b.putShort(42, (short) m.yMax());
        b.putShort(44, (short) style);
        b.putShort(46, (short) 8);
        b.putShort(48, (short) 2);
        b.putShort(50, (short) 1);
        return b.array();
    }

    /**
     * Gives every glyph its own long metric record, and offset 18 sets a vertical caret slope rise
     * of 1.
     */
    static byte[] hhea(TrueTypeWriter.Metrics m, int ascent, int descent, int glyphs) {
        ByteBuffer b = ByteBuffer.allocate(36);
        b.putInt(0, 0x00010000);
        b.putShort(4, (short) ascent);
        b.putShort(6, (short) descent);
        b.putShort(10, (short) m.maxAdvance());
        b.putShort(12, (short) m.minLsb());
        b.putShort(14, (short) m.minRsb());
        b.putShort(16, (short) m.maxExtent());
        b.putShort(18, (short) 1);
        b.putShort(34, (short) glyphs);
        return b.array();
    }

    /**
     * Writes an OS/2 version 4 table. Sub- and superscript, strikeout, x-height and cap-height
     * values are fractions of 1000 rescaled to upem, so a 2048-unit em gets a subscript size of
     * 650 * 2048 / 1000 = 1331.
     */
    static byte[] os2(
            TrueTypeWriter.Metrics m,
            int ascent,
            int descent,
            TreeMap<Integer, Integer> cmap,
            int style,
            int upem,
            int fsType) {
        boolean bold = (style & 0x1) != 0;
        boolean italic = (style & 0x2) != 0;
        ByteBuffer b = ByteBuffer.allocate(96);
        b.putShort(0, (short) 4);
        b.putShort(2, (short) m.averageAdvance());
        // Weight class is 700 when style bit 0 is set and 400 otherwise; width class 5 is fixed.
        b.putShort(4, (short) (bold ? 700 : 400));
        b.putShort(6, (short) 5);
        b.putShort(8, (short) fsType);
        b.putShort(10, (short) (650 * upem / 1000));
        b.putShort(12, (short) (600 * upem / 1000));
        b.putShort(16, (short) (75 * upem / 1000));
        b.putShort(18, (short) (650 * upem / 1000));
        b.putShort(20, (short) (600 * upem / 1000));
        b.putShort(24, (short) (350 * upem / 1000));
        b.putShort(26, (short) (50 * upem / 1000));
        b.putShort(28, (short) (300 * upem / 1000));
        // Four-byte vendor ID.
        b.put(58, "SPDF".getBytes(StandardCharsets.US_ASCII));
        // fsSelection combines the bold and italic bits, or sets the regular bit when neither is
        // present.
        b.putShort(
                62, (short) ((bold ? 0x20 : 0) | (italic ? 0x01 : 0) | (bold || italic ? 0 : 0x40)));
        // The first and last character indexes are capped at 0xFFFF; an empty map falls back to
        // 0x20 through 0x7E.
        b.putShort(64, (short) (cmap.isEmpty() ? 0x20 : Math.min(0xFFFF, cmap.firstKey())));
        b.putShort(66, (short) (cmap.isEmpty() ? 0x7E : Math.min(0xFFFF, cmap.lastKey())));
        b.putShort(68, (short) ascent);
        b.putShort(70, (short) descent);
        // Win ascent and descent come from the bounding box and are kept non-negative.
        b.putShort(74, (short) Math.max(0, m.yMax()));
        b.putShort(76, (short) Math.max(0, -m.yMin()));
        b.putInt(78, 1);
        b.putShort(86, (short) (500 * upem / 1000));
        b.putShort(88, (short) (700 * upem / 1000));
        b.putShort(92, (short) 0x20);
        return b.array();
    }

    /**
     * Version 3.0 carries no glyph names. The italic angle is 16.16 fixed point, so -12.5 becomes
     * -819200.
     */
    static byte[] post(float italicAngle) {
        ByteBuffer b = ByteBuffer.allocate(32);
        b.putInt(0, 0x00030000);
        b.putInt(4, Math.round(italicAngle * 65536f));
        b.putShort(8, (short) -100);
        b.putShort(10, (short) 50);
        return b.array();
    }
}
