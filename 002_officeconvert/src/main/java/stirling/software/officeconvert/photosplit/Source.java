/*
 * Adapts a BufferedImage or ScanImage to Picture, reading pixels directly from the backing array
 * where the layout is recognised. The packed-int case and both copy cases keep an int array; the
 * three byte layouts keep a byte array plus per-channel offsets. rgb, taps and shrink all address
 * a pixel as y * stride + x * pixelStride and test ints against null to choose the layout. Because
 * the raster's own array is wrapped rather than copied in the first two cases, later writes to
 * that image show through this picture.
 */
package stirling.software.officeconvert.photosplit;

import java.awt.image.BufferedImage;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Arrays;

/**
 * A picture read straight off an image's own pixel data where its layout is known (packed int RGB,
 * or interleaved bytes), and off an RGB copy otherwise.
 */
final class Source implements Picture {

    private final int width;
    private final int height;
    /**
     * Null only for the byte layouts; every other constructor call passes an int array here and
     * null for bytes.
     */
    private final int[] ints;
    private final byte[] bytes;
    /**
     * Array elements per row. For ints it is the scanline stride in ints; for bytes it is in bytes
     * and may exceed width * pixelStride.
     */
    private final int stride;
    private final int pixelStride;
    /**
     * Byte offsets of each channel within one pixel; all zero and unread in the int layouts.
     */
    private final int red;
    private final int green;
    private final int blue;
    private final boolean gray;

    private Source(
            int width,
            int height,
            int[] ints,
            byte[] bytes,
            int stride,
            int pixelStride,
            int red,
            int green,
            int blue,
            boolean gray) {
        this.width = width;
        this.height = height;
        this.ints = ints;
        this.bytes = bytes;
        this.stride = stride;
        this.pixelStride = pixelStride;
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.gray = gray;
    }

    /**
     * Wraps the image's own raster when it is an untranslated single-bank int RGB/ARGB, 3-byte
     * BGR, 4-byte ABGR or byte gray raster, and an RGB copy of the image otherwise.
     */
    static Source of(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        WritableRaster raster = image.getRaster();
        // A nonzero sample-model translation means pixel (0,0) does not sit at array index 0,
        // which the direct indexing below assumes; the buffer offset check guards the same
        // assumption.
        boolean origin =
                raster.getSampleModelTranslateX() == 0 && raster.getSampleModelTranslateY() == 0;
        int type = image.getType();
        // Packed int RGB/ARGB holds one pixel per int with red in bits 16 to 23, so pixelStride is
        // 1 and the channel offsets go unused.
        if (origin
                && (type == BufferedImage.TYPE_INT_RGB || type == BufferedImage.TYPE_INT_ARGB)
                && raster.getSampleModel() instanceof SinglePixelPackedSampleModel packed
                && raster.getDataBuffer() instanceof DataBufferInt buffer
                && buffer.getNumBanks() == 1
                && buffer.getOffset() == 0) {
            // rgb() masks the alpha byte off.
            return new Source(w, h, buffer.getData(), null, packed.getScanlineStride(), 1, 0, 0, 0,
                    false);
        }
        if (origin
                && (type == BufferedImage.TYPE_3BYTE_BGR
                        || type == BufferedImage.TYPE_4BYTE_ABGR
                        || type == BufferedImage.TYPE_BYTE_GRAY)
                && raster.getSampleModel() instanceof ComponentSampleModel components
                && raster.getDataBuffer() instanceof DataBufferByte buffer
                && buffer.getNumBanks() == 1
                && buffer.getOffset() == 0) {
            // Bands 0, 1 and 2 are red, green and blue, so for 3-byte BGR (stored B, G, R) the
            // offsets are 2, 1, 0 with a pixel stride of 3.
            int[] offsets = components.getBandOffsets();
            boolean grey = type == BufferedImage.TYPE_BYTE_GRAY;
            return new Source(
                    w,
                    h,
                    null,
                    buffer.getData(),
                    components.getScanlineStride(),
                    components.getPixelStride(),
                    offsets[0],
                    // A gray raster has one band, read for all three channels.
                    grey ? offsets[0] : offsets[1],
                    grey ? offsets[0] : offsets[2],
                    grey);
        }
        // Any other layout, such as an indexed or 16-bit image, is copied once to packed RGB. Gray
        // is then read from the colour model, so a one-component image still reports gray.
        ScanImage copy = ScanImage.of(image);
        // The copy is tightly packed, so its stride equals the width.
        return new Source(w, h, copy.rgb, null, w, 1, 0, 0, 0, grayModel(image));
    }

    static Source of(ScanImage scan) {
        return new Source(
                scan.width, scan.height, scan.rgb, null, scan.width, 1, 0, 0, 0, false);
    }

    private static boolean grayModel(BufferedImage image) {
        return image.getColorModel().getNumColorComponents() == 1;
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
    public boolean gray() {
        return gray;
    }

    @Override
    public int rgb(int x, int y) {
        if (ints != null) {
            // The mask drops the alpha byte of ARGB data, leaving 0xRRGGBB.
            return ints[y * stride + x] & 0xffffff;
        }
        // With 3-byte BGR and width 100, stride is 300, so pixel (2, 1) starts at 306 and its red
        // byte is at 308.
        int i = y * stride + x * pixelStride;
        return (bytes[i + red] & 0xff) << 16
                | (bytes[i + green] & 0xff) << 8
                | (bytes[i + blue] & 0xff);
    }

    /**
     * The 4x4 window of pixels starting one up and one left of ({@code bx}, {@code by}), row by
     * row, read straight off the pixel data where it lies inside the picture.
     */
    void taps(int bx, int by, int[] out) {
        // The window spans columns bx - 1 to bx + 2, so it fits only for 1 <= bx <= width - 3;
        // with width 10, bx may run from 1 to 7, and likewise for rows.
        boolean inside = bx >= 1 && by >= 1 && bx + 2 < width && by + 2 < height;
        if (inside && ints != null) {
            int base = (by - 1) * stride + (bx - 1);
            for (int i = 0; i < 4; i++) {
                int row = base + i * stride;
                out[4 * i] = ints[row];
                out[4 * i + 1] = ints[row + 1];
                out[4 * i + 2] = ints[row + 2];
                out[4 * i + 3] = ints[row + 3];
            }
        } else if (inside) {
            int base = (by - 1) * stride + (bx - 1) * pixelStride;
            for (int i = 0; i < 4; i++) {
                int row = base + i * stride;
                for (int j = 0; j < 4; j++) {
                    int k = row + j * pixelStride;
                    out[4 * i + j] =
                            (bytes[k + red] & 0xff) << 16
                                    | (bytes[k + green] & 0xff) << 8
                                    | (bytes[k + blue] & 0xff);
                }
            }
        } else {
            // Near the picture's edge, the coordinates are clamped to it.
            for (int i = 0; i < 4; i++) {
                // Clamping repeats the edge pixels: with bx = 0 the columns read are 0, 0, 1, 2.
                int yy = Math.clamp(by - 1 + i, 0, height - 1);
                for (int j = 0; j < 4; j++) {
                    out[4 * i + j] = rgb(Math.clamp(bx - 1 + j, 0, width - 1), yy);
                }
            }
        }
    }

    /** The rounded mean of each {@code factor} x {@code factor} block, a row of blocks at a time. */
    ScanImage shrink(int factor) {
        // Rounds up, so a partial block at the right or bottom edge still gets an output pixel;
        // width 10 with factor 4 gives 3 columns, the last covering only 2 source columns.
        int w = (width + factor - 1) / factor;
        int h = (height + factor - 1) / factor;
        int[] out = new int[Math.multiplyExact(w, h)];
        // The factor-1 case reads every pixel straight across and skips the per-block sums.
        if (factor == 1) {
            // no block to mean over: a plain copy of the rgb values
            for (int y = 0; y < h; y++) {
                PhotoSplitter.checkpoint();
                // stride counts ints or bytes to match whichever array is set, so the same base
                // works for both branches.
                int base = y * stride;
                int row = y * w;
                if (ints != null) {
                    for (int x = 0; x < w; x++) {
                        out[row + x] = ints[base + x] & 0xffffff;
                    }
                } else {
                    for (int x = 0; x < w; x++) {
                        int k = base + x * pixelStride;
                        out[row + x] =
                                (bytes[k + red] & 0xff) << 16
                                        | (bytes[k + green] & 0xff) << 8
                                        | (bytes[k + blue] & 0xff);
                    }
                }
            }
            return new ScanImage(w, h, out);
        }
        int[] r = new int[w];
        int[] g = new int[w];
        int[] b = new int[w];
        int[] n = new int[w];
        for (int ty = 0; ty < h; ty++) {
            PhotoSplitter.checkpoint();
            Arrays.fill(r, 0);
            Arrays.fill(g, 0);
            Arrays.fill(b, 0);
            Arrays.fill(n, 0);
            // The last block row may be shorter than factor when the height is not a multiple of
            // it.
            for (int y = ty * factor; y < Math.min(height, (ty + 1) * factor); y++) {
                PhotoSplitter.checkpoint();
                int base = y * stride;
                for (int x = 0; x < width; x++) {
                    int p;
                    if (ints != null) {
                        p = ints[base + x];
                    } else {
                        int k = base + x * pixelStride;
                        p =
                                (bytes[k + red] & 0xff) << 16
                                        | (bytes[k + green] & 0xff) << 8
                                        | (bytes[k + blue] & 0xff);
                    }
                    // The sums are per block column and reset per block row, so only four arrays
                    // of w entries are held.
                    int tx = x / factor;
                    r[tx] += p >> 16 & 0xff;
                    g[tx] += p >> 8 & 0xff;
                    b[tx] += p & 0xff;
                    n[tx]++;
                }
            }
            for (int tx = 0; tx < w; tx++) {
                // k is at least 1, since each block starts inside the picture; a bottom-right
                // block of 2 x 3 pixels divides by 6, not factor squared.
                int k = n[tx];
                // Adding k / 2 rounds to nearest: a sum of 5 over 2 pixels gives 3.
                out[ty * w + tx] =
                        (r[tx] + k / 2) / k << 16
                                | ((g[tx] + k / 2) / k << 8)
                                | ((b[tx] + k / 2) / k);
            }
        }
        return new ScanImage(w, h, out);
    }
}
