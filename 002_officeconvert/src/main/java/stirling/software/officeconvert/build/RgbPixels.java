/*
 * Converts any BufferedImage into an opaque sRGB image with three interleaved bytes per pixel,
 * laying transparent pixels over white. onWhite picks a reader by the source layout: packed int
 * RGB/ARGB rasters and 3-byte BGR rasters are read straight from their data buffers, and every
 * other layout goes row by row through getRGB. Each reader fills the same R,G,B byte array, which
 * is then wrapped in a new image that uses the shared RGB color model. forJpeg returns gray byte
 * images unchanged and sends all others through onWhite.
 */
package stirling.software.officeconvert.build;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;

public final class RgbPixels {

    /**
     * Shared model: sRGB, no alpha, not premultiplied, one byte per channel, which matches the
     * three-band byte raster built in onWhite.
     */
    private static final ColorModel RGB = new ComponentColorModel(
            ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false,
            Transparency.OPAQUE, DataBuffer.TYPE_BYTE);

    private RgbPixels() {
    }

    public static BufferedImage forJpeg(BufferedImage img) {
        return img.getType() == BufferedImage.TYPE_BYTE_GRAY ? img : onWhite(img);
    }

    public static BufferedImage onWhite(BufferedImage img) {
        int w = img.getWidth();
        int h = img.getHeight();
        // multiplyExact throws ArithmeticException when w*h*3 exceeds an int, so an oversized
        // image fails before the array is allocated.
        byte[] px = new byte[Math.multiplyExact(Math.multiplyExact(w, h), 3)];
        WritableRaster src = img.getRaster();
        int type = img.getType();
        // The direct readers index the data buffer from its origin, so they are used only when the
        // raster is not a child view with a translated sample model.
        boolean whole = src.getParent() == null
                && src.getSampleModelTranslateX() == 0
                && src.getSampleModelTranslateY() == 0;
        if (whole && src.getDataBuffer() instanceof DataBufferInt ints
                && ints.getNumBanks() == 1
                && src.getSampleModel() instanceof SinglePixelPackedSampleModel sm
                && (type == BufferedImage.TYPE_INT_RGB
                        || type == BufferedImage.TYPE_INT_ARGB
                        || type == BufferedImage.TYPE_INT_ARGB_PRE)) {
            fromInts(ints.getData(), ints.getOffset(), sm.getScanlineStride(),
                    w, h, type, px);
        } else if (whole && type == BufferedImage.TYPE_3BYTE_BGR
                && src.getDataBuffer() instanceof DataBufferByte bytes
                && bytes.getNumBanks() == 1
                && src.getSampleModel() instanceof ComponentSampleModel sm) {
            fromBgr(bytes.getData(), bytes.getOffset(), sm.getScanlineStride(),
                    w, h, px);
        } else {
            fromRgb(img, w, h, px);
        }

        // Scanline stride w*3, pixel stride 3 and band offsets 0,1,2 place R, G and B in that
        // order, which is the order the fill methods write.
        WritableRaster raster = Raster.createInterleavedRaster(
                new DataBufferByte(px, px.length), w, h, w * 3, 3,
                new int[] {0, 1, 2}, null);

        return new BufferedImage(RGB, raster, false, null);
    }

    private static void fromInts(int[] data, int offset, int stride, int w,
            int h, int type, byte[] px) {

        // In TYPE_INT_RGB the top byte is not alpha, so those pixels are treated as opaque.
        boolean alpha = type != BufferedImage.TYPE_INT_RGB;
        boolean pre = type == BufferedImage.TYPE_INT_ARGB_PRE;
        int o = 0;
        for (int y = 0; y < h; y++) {
            int i = offset + y * stride;
            for (int x = 0; x < w; x++) {
                int p = data[i + x];
                int a = alpha ? (p >>> 24) : 0xff;
                if (a == 0xff) {
                    px[o++] = (byte) (p >> 16);
                    px[o++] = (byte) (p >> 8);
                    px[o++] = (byte) p;
                } else if (pre) {
                    // Premultiplied: the uncovered share shows the white background.
                    int white = 255 - a;
                    px[o++] = (byte) Math.min(255, ((p >> 16) & 0xff) + white);
                    px[o++] = (byte) Math.min(255, ((p >> 8) & 0xff) + white);
                    px[o++] = (byte) Math.min(255, (p & 0xff) + white);
                } else {
                    px[o++] = (byte) blend((p >> 16) & 0xff, a);
                    px[o++] = (byte) blend((p >> 8) & 0xff, a);
                    px[o++] = (byte) blend(p & 0xff, a);
                }
            }
        }
    }

    private static void fromBgr(byte[] data, int offset, int stride, int w,
            int h, byte[] px) {
        int o = 0;
        for (int y = 0; y < h; y++) {
            int i = offset + y * stride;
            // i moves 3 bytes per pixel from the row start, and the stride covers any padding at
            // the end of a row.
            for (int x = 0; x < w; x++, i += 3) {
                // Source bytes are stored B, G, R.
                px[o++] = data[i + 2];
                px[o++] = data[i + 1];
                px[o++] = data[i];
            }
        }
    }

    private static void fromRgb(BufferedImage img, int w, int h, byte[] px) {
        int[] row = new int[w];
        int o = 0;
        for (int y = 0; y < h; y++) {
            // getRGB converts any color model to non-premultiplied ARGB; reading one row at a time
            // keeps the buffer at w ints.
            img.getRGB(0, y, w, 1, row, 0, w);
            for (int x = 0; x < w; x++) {
                int p = row[x];
                int a = p >>> 24;
                px[o++] = (byte) blend((p >> 16) & 0xff, a);
                px[o++] = (byte) blend((p >> 8) & 0xff, a);
                px[o++] = (byte) blend(p & 0xff, a);
            }
        }
    }

    /**
     * Rounded mix of c with white weighted by alpha: c=0 and a=128 give (0 + 255*127 + 127) / 255
     * = 32512 / 255 = 127; a=255 returns c unchanged.
     */
    private static int blend(int c, int a) {
        return a == 0xff ? c : (c * a + 255 * (255 - a) + 127) / 255;
    }
}
