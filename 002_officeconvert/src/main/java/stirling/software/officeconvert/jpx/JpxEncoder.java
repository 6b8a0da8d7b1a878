package stirling.software.officeconvert.jpx;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import com.github.jaiimageio.jpeg2000.J2KImageWriteParam;
import com.github.jaiimageio.jpeg2000.impl.J2KImageWriter;
import com.github.jaiimageio.jpeg2000.impl.J2KImageWriterSpi;

/**
 * Lossy JPEG 2000 encoding aimed at a given error: the rate is searched for the smallest
 * codestream whose mean squared error against the planes stays within the target's.
 */
public final class JpxEncoder {

    private static final int SEARCH_STEPS = 8;

    private JpxEncoder() {}

    /** 8-bit sample planes: one for gray images, otherwise red, green and blue. */
    public record Planes(int width, int height, int[] depths, byte[][] samples) {}

    /** The mean squared error, over all samples, that an encoding may reach. */
    public record Target(double meanSquaredError) {}

    public static Planes planes(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        boolean gray = image.getColorModel().getNumColorComponents() == 1;
        int bands = gray ? 1 : 3;
        byte[][] samples = new byte[bands][w * h];
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            if (gray) {
                Raster r = image.getRaster();
                int max = (1 << r.getSampleModel().getSampleSize(0)) - 1;
                for (int x = 0; x < w; x++) {
                    samples[0][y * w + x] = (byte) (r.getSample(x, y, 0) * 255 / max);
                }
            } else {
                image.getRGB(0, y, w, 1, row, 0, w);
                for (int x = 0; x < w; x++) {
                    samples[0][y * w + x] = (byte) (row[x] >> 16);
                    samples[1][y * w + x] = (byte) (row[x] >> 8);
                    samples[2][y * w + x] = (byte) row[x];
                }
            }
        }
        int[] depths = new int[bands];
        java.util.Arrays.fill(depths, 8);
        return new Planes(w, h, depths, samples);
    }

    /** The error of the decoded planes against the original ones. */
    public static Target target(Planes original, Planes decoded) {
        return new Target(meanSquaredError(original, decoded));
    }

    /**
     * The smallest encoding found, under maxBytes long, whose error is within the target; null
     * when none is.
     */
    public static byte[] encodeAsClose(Planes planes, Target target, int maxBytes) throws IOException {
        if (maxBytes <= 0) {
            return null;
        }
        BufferedImage image = image(planes);
        double pixels = (double) planes.width() * planes.height();
        double low = 0;
        double high = maxBytes * 8.0 / pixels;
        byte[] best = null;
        for (int i = 0; i < SEARCH_STEPS; i++) {
            double rate = (low + high) / 2;
            byte[] encoded = encode(image, rate);
            if (encoded != null && encoded.length < maxBytes
                    && meanSquaredError(planes, planes(decode(encoded))) <= target.meanSquaredError()) {
                best = encoded;
                high = rate;
            } else {
                low = rate;
            }
        }
        return best;
    }

    private static double meanSquaredError(Planes a, Planes b) {
        double sum = 0;
        long count = 0;
        int bands = Math.min(a.samples().length, b.samples().length);
        for (int c = 0; c < bands; c++) {
            byte[] x = a.samples()[c];
            byte[] y = b.samples()[c];
            int n = Math.min(x.length, y.length);
            for (int i = 0; i < n; i++) {
                int d = (x[i] & 0xFF) - (y[i] & 0xFF);
                sum += d * d;
            }
            count += n;
        }
        return count == 0 ? 0 : sum / count;
    }

    private static BufferedImage image(Planes planes) {
        int w = planes.width();
        int h = planes.height();
        boolean gray = planes.samples().length == 1;
        BufferedImage image = new BufferedImage(w, h,
                gray ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_3BYTE_BGR);
        WritableRaster r = image.getRaster();
        int[] px = new int[planes.samples().length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                for (int c = 0; c < px.length; c++) {
                    px[c] = planes.samples()[c][y * w + x] & 0xFF;
                }
                r.setPixel(x, y, px);
            }
        }
        return image;
    }

    /** The codestream at the given rate; null when the rate is too low to encode at. */
    private static byte[] encode(BufferedImage image, double bitsPerPixel) throws IOException {
        J2KImageWriter writer = new J2KImageWriter(new J2KImageWriterSpi());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = new MemoryCacheImageOutputStream(bytes)) {
            writer.setOutput(out);
            J2KImageWriteParam param = new J2KImageWriteParam();
            param.setLossless(false);
            param.setFilter(J2KImageWriteParam.FILTER_97);
            param.setEncodingRate(bitsPerPixel);
            param.setWriteCodeStreamOnly(true);
            writer.write(null, new IIOImage(image, null, null), param);
        } catch (IllegalArgumentException e) {
            // a rate below what the headers alone take
            return null;
        } finally {
            writer.dispose();
        }
        return bytes.toByteArray();
    }

    private static BufferedImage decode(byte[] codestream) throws IOException {
        JpxRaster r = JpxDecoder.decode(codestream, null).raster();
        BufferedImage image = new BufferedImage(r.width(), r.height(),
                r.components() == 1 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
        int bands = r.components() == 1 ? 1 : 3;
        int[] px = new int[bands];
        for (int y = 0; y < r.height(); y++) {
            for (int x = 0; x < r.width(); x++) {
                for (int c = 0; c < bands; c++) {
                    int max = (1 << r.depth(c)) - 1;
                    px[c] = Math.clamp(r.imageSample(c, x, y), 0, max) * 255 / max;
                }
                if (bands == 1) {
                    image.getRaster().setSample(x, y, 0, px[0]);
                } else {
                    image.setRGB(x, y, px[0] << 16 | px[1] << 8 | px[2]);
                }
            }
        }
        return image;
    }
}
