/*
 * Turns a BufferedImage into one packed 0xRRGGBB int per pixel in row-major order and serves those
 * pixels through Picture. When the image is TYPE_INT_RGB with a single unpadded, untranslated int
 * bank, of shares that array with the image instead of copying it. Byte or 16-bit component images
 * in sRGB or gray are read from their samples, and any other image goes through getRGB. copy and
 * image both move pixels through fill, one row at a time, into a new array.
 */
package stirling.software.officeconvert.photosplit;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.SinglePixelPackedSampleModel;

/** The page as RGB ints, read once. */
final class ScanImage implements Picture {
    final int width;
    final int height;
    /**
     * Row-major, index y × width + x; in the aliasing case this is the source image's own array,
     * so writes show on both sides.
     */
    final int[] rgb;

    ScanImage(int width, int height, int[] rgb) {
        this.width = width;
        this.height = height;
        this.rgb = rgb;
    }

    static ScanImage of(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        // A TYPE_INT_RGB image with an unpadded, untranslated buffer already holds one packed RGB
        // int per pixel, so alias its array instead of copying w*h ints.
        if (image.getType() == BufferedImage.TYPE_INT_RGB
                && image.getRaster().getSampleModel() instanceof SinglePixelPackedSampleModel sm
                && sm.getScanlineStride() == w
                && image.getRaster().getSampleModelTranslateX() == 0
                && image.getRaster().getSampleModelTranslateY() == 0
                && image.getRaster().getDataBuffer() instanceof DataBufferInt data
                && data.getNumBanks() == 1
                && data.getOffset() == 0
                && data.getData().length == w * h) {
            return new ScanImage(w, h, data.getData());
        }
        // Throws ArithmeticException if width × height overflows an int.
        int[] out = new int[Math.multiplyExact(w, h)];
        ColorModel cm = image.getColorModel();
        Raster raster = image.getRaster();
        int type = raster.getTransferType();
        if (cm instanceof ComponentColorModel
                && (type == DataBuffer.TYPE_BYTE || type == DataBuffer.TYPE_USHORT)
                && plainSpace(cm.getColorSpace())) {
            // Samples are read directly; 16-bit ones are rounded to 8 bits.
            int bands = raster.getNumBands();
            // The band count may exceed the colour components, as with an alpha band, which the x
            // × bands stride then skips.
            boolean gray = cm.getNumColorComponents() == 1;
            boolean wide = (type == DataBuffer.TYPE_USHORT);
            int[] row = new int[w * bands];
            for (int y = 0; y < h; y++) {
                PhotoSplitter.checkpoint();
                raster.getPixels(0, y, w, 1, row);
                int o = y * w;
                for (int x = 0; x < w; x++) {
                    int p = x * bands;
                    if (gray) {
                        int g = eight(row[p], wide);
                        out[o + x] = g << 16 | g << 8 | g;
                    } else {
                        out[o + x] = eight(row[p], wide) << 16 | eight(row[p + 1], wide) << 8 | eight(row[p + 2], wide);
                    }
                }
            }
        } else {
            // Any other colour model or space goes through Java's own RGB conversion.
            int[] row = new int[w];
            for (int y = 0; y < h; y++) {
                PhotoSplitter.checkpoint();
                image.getRGB(0, y, w, 1, row, 0, w);
                for (int x = 0; x < w; x++) {
                    // getRGB returns ARGB in the default sRGB space, and the mask clears the alpha
                    // byte.
                    out[y * w + x] = row[x] & 0xFFFFFF;
                }
            }
        }
        return new ScanImage(w, h, out);
    }

    /** sRGB or a grayscale space, whose samples are taken as they are. */
    private static boolean plainSpace(ColorSpace cs) {
        return cs.isCS_sRGB() || cs.getType() == ColorSpace.TYPE_GRAY;
    }

    /** A 16-bit sample rounded to 8 bits; 8-bit samples pass through. */
    private static int eight(int v, boolean wide) {
        // Divides by 256 and rounds, capped at 255: 65535 becomes 255.996, rounds to 256 and is
        // capped at 255, while 32768 becomes exactly 128.
        return wide ? Math.min(255, (int) Math.rint(v / 256.0)) : v;
    }

    @Override
    public int width() {
        return width;
    }

    @Override
    public int height() {
        return height;
    }

    @Override
    public int rgb(int x, int y) {
        // Only the array bounds are checked, so x outside 0 to width−1 reads a neighbouring row.
        return rgb[y * width + x];
    }

    @Override
    public boolean gray() {
        // Always false, so PngWriter writes a ScanImage as RGB even when every pixel is gray.
        return false;
    }

    /** An independent copy of the page. */
    static ScanImage copy(Picture picture) {
        int w = picture.width();
        int h = picture.height();
        int[] out = new int[Math.multiplyExact(w, h)];
        fill(picture, out);
        return new ScanImage(w, h, out);
    }

    /** The page as a TYPE_INT_RGB image. */
    static BufferedImage image(Picture picture) {
        BufferedImage image = new BufferedImage(picture.width(), picture.height(), BufferedImage.TYPE_INT_RGB);
        // Writes straight into the new image's backing array instead of setting pixels one by one.
        fill(picture, ((DataBufferInt) image.getRaster().getDataBuffer()).getData());
        return image;
    }

    private static void fill(Picture picture, int[] out) {
        int w = picture.width();
        int h = picture.height();
        for (int y = 0; y < h; y++) {
            // Called once per row so a long copy can be interrupted between rows.
            PhotoSplitter.checkpoint();
            for (int x = 0; x < w; x++) {
                out[y * w + x] = picture.rgb(x, y);
            }
        }
    }
}
