/*
 * Presents a JPEG 2000 image XObject to PDFBox as an ordinary 8-bit PDImage in a given colour
 * space. samples() reads the stream with the filters before JPXDecode applied, decodes the
 * codestream with JpxDecoder and rescales each colour-space band into a byte raster. getImage,
 * getRawRaster and getRawImage each run that decode again, with nothing cached. Region and
 * subsampling requests are cut from the full RGB image afterwards. Stream access, stencil masks,
 * size and the setters go to the wrapped XObject, while the colour space, bit depth, stencil flag
 * and decode array come from this wrapper.
 */
package stirling.software.officeconvert.extract;

import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.filter.DecodeOptions;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDIndexed;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import stirling.software.officeconvert.jpx.JpxDecoder;
import stirling.software.officeconvert.jpx.JpxImage;
import stirling.software.officeconvert.jpx.JpxOptions;
import stirling.software.officeconvert.jpx.JpxRaster;

record JpxSamplesImage(PDImageXObject image, PDColorSpace space) implements PDImage {
    /**
     * Top of the 8-bit range that every non-indexed sample is scaled to.
     */
    private static final int MAX_SAMPLE = 255;
    /**
     * Highest palette index kept for an indexed colour space; larger indices are clamped to it.
     */
    private static final int MAX_INDEX = 255;

    @Override
    public BufferedImage getImage() throws IOException {
        return space.toRGBImage(samples());
    }

    @Override
    public BufferedImage getImage(Rectangle region, int subsampling) throws IOException {
        BufferedImage image = getImage();
        // A null region means the whole image; otherwise the region is clipped to the image
        // bounds.
        Rectangle area =
                region == null
                        ? new Rectangle(0, 0, image.getWidth(), image.getHeight())
                        : region.intersection(
                                new Rectangle(0, 0, image.getWidth(), image.getHeight()));
        int step = Math.max(1, subsampling);
        // An empty intersection and a full-size request at step 1 both return the full image
        // unchanged.
        if (area.isEmpty()
                || (area.x == 0
                        && area.y == 0
                        && area.width == image.getWidth()
                        && area.height == image.getHeight()
                        && step == 1)) {
            return image;
        }
        // Ceiling division keeps the last partial step: a 10-pixel-wide area with subsampling 3
        // gives (10 + 2) / 3 = 4 columns, read from x offsets 0, 3, 6 and 9.
        int width = Math.max(1, (area.width + step - 1) / step);
        int height = Math.max(1, (area.height + step - 1) / step);
        BufferedImage cropped = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Each output pixel copies the source pixel at the top-left of its cell, with no
                // averaging.
                cropped.setRGB(x, y, image.getRGB(area.x + x * step, area.y + y * step));
            }
        }
        return cropped;
    }

    public WritableRaster getRawRaster() throws IOException {
        return samples();
    }

    public BufferedImage getRawImage() throws IOException {
        return space.toRawImage(samples());
    }

    @Override
    public BufferedImage getStencilImage(Paint paint) throws IOException {
        return image.getStencilImage(paint);
    }

    public InputStream createInputStream() throws IOException {
        return image.createInputStream();
    }

    @Override
    public InputStream createInputStream(List<String> stopFilters) throws IOException {
        return image.createInputStream(stopFilters);
    }

    public InputStream createInputStream(DecodeOptions options) throws IOException {
        return image.createInputStream(options);
    }

    public boolean isEmpty() {
        return image.isEmpty();
    }

    @Override
    public boolean isStencil() {
        // Reported as false whatever the wrapped XObject says; stencil rendering still goes
        // through getStencilImage.
        return false;
    }

    public void setStencil(boolean stencil) {
        image.setStencil(stencil);
    }

    @Override
    public int getBitsPerComponent() {
        // Matches samples(), which fills 8-bit bands.
        return 8;
    }

    public void setBitsPerComponent(int bitsPerComponent) {
        image.setBitsPerComponent(bitsPerComponent);
    }

    @Override
    public PDColorSpace getColorSpace() {
        return space;
    }

    public void setColorSpace(PDColorSpace colorSpace) {
        image.setColorSpace(colorSpace);
    }

    @Override
    public int getHeight() {
        return image.getHeight();
    }

    public void setHeight(int height) {
        image.setHeight(height);
    }

    @Override
    public int getWidth() {
        return image.getWidth();
    }

    public void setWidth(int width) {
        image.setWidth(width);
    }

    public void setDecode(COSArray decode) {
        image.setDecode(decode);
    }

    /**
     * No decode array is reported, even after setDecode has stored one on the wrapped XObject.
     */
    public COSArray getDecode() {
        return null;
    }

    public boolean getInterpolate() {
        return image.getInterpolate();
    }

    public void setInterpolate(boolean interpolate) {
        image.setInterpolate(interpolate);
    }

    @Override
    public String getSuffix() {
        return image.getSuffix();
    }

    @Override
    public COSStream getCOSObject() {
        return image.getCOSObject();
    }

    /**
     * Stop-filter list naming JPXDecode, so createInputStream applies only the filters before it
     * and yields the raw JPEG 2000 bytes.
     */
    private static final List<String> BEFORE_JPX = List.of(COSName.JPX_DECODE.getName());

    WritableRaster samples() throws IOException {
        byte[] encoded;
        try (InputStream in = image.createInputStream(BEFORE_JPX)) {
            encoded = in.readAllBytes();
        }
        JpxImage jpx = JpxDecoder.decode(encoded, new JpxOptions(0, null, 64L * 1024 * 1024));
        JpxRaster raster = jpx.raster();
        int components = space.getNumberOfComponents();
        // Components beyond the colour space's count are left out, since the loop below copies
        // only the first components bands; fewer is an error.
        if (raster.components() < components) {
            throw new IOException(
                    "The image has "
                            + raster.components()
                            + " components for a "
                            + components
                            + " component colour space");
        }
        boolean indexed = space instanceof PDIndexed;
        int width = raster.width();
        int height = raster.height();
        // Data type 0 is DataBuffer.TYPE_BYTE, giving one byte band per colour-space component.
        WritableRaster out = Raster.createBandedRaster(0, width, height, components, null);
        int[] row = new int[width];
        for (int band = 0; band < components; band++) {
            // Largest value the band's bit depth allows: depth 8 gives 255, depth 12 gives 4095.
            int max = (1 << raster.depth(band)) - 1;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int value = raster.imageSample(band, x, y);
                    // Palette indices are kept unscaled; other samples are scaled into 0..255, so
                    // at depth 12 the value 2048 becomes 2048 * 255 / 4095 = 127 and 4095 becomes
                    // 255.
                    row[x] =
                            indexed
                                    ? Math.clamp(value, 0, MAX_INDEX)
                                    : Math.clamp(value * MAX_SAMPLE / max, 0, MAX_SAMPLE);
                }
                out.setSamples(0, y, width, 1, band, row);
            }
        }
        return out;
    }
}
