package stirling.software.jpdfium.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

import stirling.software.jpdfium.exception.JPDFiumException;

/** Pure JVM colour management; needs no native library. */
class IccCmykTransformTest {

    /**
     * A small ICC v2 CMYK output profile (Lab PCS, 2-point lut8 tables): the ink darkens lightness,
     * and lightness maps back to black ink only.
     */
    static byte[] cmykProfile() {
        ByteArrayOutputStream a2b = lut8(4, 3, 16, corner -> {
            double ink = 1 - ((corner >> 1 & 7) == 0 ? 0 : Integer.bitCount(corner >> 1 & 7) / 4.0);
            int lightness = (int) Math.round(255 * ink * (1 - (corner & 1)));
            return new int[] {lightness, 128, 128};
        });
        ByteArrayOutputStream b2a = lut8(3, 4, 8, corner -> new int[] {0, 0, 0, (corner & 4) != 0 ? 0 : 255});
        ByteBuffer desc = ByteBuffer.allocate(100).put("desc".getBytes()).putInt(8, 5).put(12, "CMYK".getBytes());
        ByteBuffer wtpt = ByteBuffer.allocate(20).put("XYZ ".getBytes()).putInt(8, 0xF6D6).putInt(12, 0x10000)
                .putInt(16, 0xD32D);
        byte[][] tags = {desc.array(), wtpt.array(), a2b.toByteArray(), b2a.toByteArray()};
        String[] sigs = {"desc", "wtpt", "A2B0", "B2A0"};
        int offset = 128 + 4 + 12 * tags.length;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ByteBuffer table = ByteBuffer.allocate(4 + 12 * tags.length).putInt(tags.length);
        for (int i = 0; i < tags.length; i++) {
            table.put(sigs[i].getBytes()).putInt(offset + body.size()).putInt(tags[i].length);
            body.writeBytes(tags[i]);
            while (body.size() % 4 != 0) {
                body.write(0);
            }
        }
        ByteBuffer header = ByteBuffer.allocate(128).putInt(0, offset + body.size()).putInt(8, 0x02100000);
        header.put(12, "prtrCMYKLab ".getBytes()).put(36, "acsp".getBytes());
        header.putInt(68, 0xF6D6).putInt(72, 0x10000).putInt(76, 0xD32D);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(header.array());
        out.writeBytes(table.array());
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }

    /** lut8Type with identity matrix and curves and a 2-point grid whose corner i has {@code value(i)}. */
    private static ByteArrayOutputStream lut8(int in, int out, int corners,
            java.util.function.IntFunction<int[]> value) {
        ByteBuffer head = ByteBuffer.allocate(48).put("mft1".getBytes()).put(8, (byte) in).put(9, (byte) out)
                .put(10, (byte) 2);
        for (int i = 0; i < 3; i++) {
            head.putInt(12 + 16 * i, 0x10000);
        }
        ByteArrayOutputStream lut = new ByteArrayOutputStream();
        lut.writeBytes(head.array());
        for (int c = 0; c < in; c++) {
            for (int v = 0; v < 256; v++) {
                lut.write(v);
            }
        }
        for (int corner = 0; corner < corners; corner++) {
            for (int v : value.apply(corner)) {
                lut.write(v);
            }
        }
        for (int c = 0; c < out; c++) {
            for (int v = 0; v < 256; v++) {
                lut.write(v);
            }
        }
        return lut;
    }

    @Test
    void mapsRgbThroughTheCmykProfile() {
        IccCmykTransform xform = new IccCmykTransform(cmykProfile());
        int grid = IccCmykTransform.lutGrid();
        assertEquals(grid * grid * grid * 4, xform.lutBytes().length);
        int[] white = new int[4];
        int[] black = new int[4];
        xform.toCmyk(255, 255, 255, white);
        xform.toCmyk(0, 0, 0, black);
        assertTrue(white[0] + white[1] + white[2] + white[3] < 20, "white takes almost no ink");
        assertTrue(black[3] > 128, "black takes heavy K");
        assertThrows(JPDFiumException.class,
                () -> new IccCmykTransform(ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData()));
    }
}
