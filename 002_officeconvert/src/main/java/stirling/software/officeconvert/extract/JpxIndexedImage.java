/*
 * Wraps a PDF image whose colour space is Indexed and whose stream is JPEG 2000. It reads the
 * stream bytes with every filter applied except JPXDecode, decodes them with the JPEG 2000
 * decoder, and clamps band 0 into an 8-bit index raster. The Indexed space then maps those indices
 * to colours. Every call to getImage, getRawImage or getRawRaster decodes the stream again through
 * indices(). Most other PDImage members delegate to the wrapped XObject, but bit depth, colour
 * space, stencil flag and decode array are answered by this wrapper.
 */
package stirling.software.officeconvert.extract;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDIndexed;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import stirling.software.officeconvert.jpx.JpxDecoder;
import stirling.software.officeconvert.jpx.JpxImage;
import stirling.software.officeconvert.jpx.JpxOptions;
import stirling.software.officeconvert.jpx.JpxRaster;

/**
 * Decodes an Indexed+JPXDecode image by running the JPEG 2000 codec to get the palette indices and
 * then resolving them through the Indexed colour space.
 */
record JpxIndexedImage(PDImageXObject image, PDIndexed space) implements PDImage {

    /**
     * Decoded samples are clamped into 0..255, so 300 becomes 255 and -5 becomes 0.
     */
    private static final int MAX_INDEX = 0xFF;

    /**
     * Used as stop filters, so the returned stream still holds the JPEG 2000 codestream rather
     * than decoded pixels.
     */
    private static final List<String> BEFORE_JPX = List.of(COSName.JPX_DECODE.getName());

    /** Palette indices, one 8-bit band, decoded from the JPEG 2000 stream. */
    WritableRaster indices() throws IOException {
        byte[] encoded;
        try (InputStream in = image.createInputStream(BEFORE_JPX)) {
            encoded = in.readAllBytes();
        }
        JpxImage decoded = JpxDecoder.decode(encoded, new JpxOptions(0, null, 64L << 20));
        JpxRaster raster = decoded.raster();
        int width = raster.width();
        int height = raster.height();
        // The raster is sized from the decoded codestream, not from the dictionary's Width and
        // Height that getWidth and getHeight report.
        WritableRaster out = Raster.createBandedRaster(DataBuffer.TYPE_BYTE, width, height, 1, null);
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Only component 0 is read; any further components in the codestream are ignored.
                row[x] = Math.clamp(raster.imageSample(0, x, y), 0, MAX_INDEX);
            }
            out.setSamples(0, y, width, 1, 0, row);
        }
        return out;
    }

    @Override
    public BufferedImage getImage() throws IOException {
        return space.toRGBImage(indices());
    }

    @Override
    public BufferedImage getImage(Rectangle region, int subsampling) throws IOException {
        // The whole image is decoded and coloured before cropping, so each call costs a full
        // decode.
        BufferedImage full = getImage();
        // A null region means the whole image; any other region is clipped to the image bounds.
        Rectangle target =
                region == null
                        ? new Rectangle(0, 0, full.getWidth(), full.getHeight())
                        : region.intersection(
                                new Rectangle(0, 0, full.getWidth(), full.getHeight()));
        // Subsampling of zero or below is treated as 1.
        int step = Math.max(1, subsampling);
        // An empty intersection falls back to the full image, as does a request for exactly the
        // full image at step 1.
        if (target.isEmpty()
                || (target.x == 0
                        && target.y == 0
                        && target.width == full.getWidth()
                        && target.height == full.getHeight()
                        && step == 1)) {
            return full;
        }
        // Ceiling division keeps the last partial step: width 10 with step 3 gives 4 columns,
        // sampled at x 0, 3, 6 and 9.
        int width = Math.max(1, (target.width + step - 1) / step);
        int height = Math.max(1, (target.height + step - 1) / step);
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Takes the top-left pixel of each step-by-step block, with no averaging.
                out.setRGB(x, y, full.getRGB(target.x + x * step, target.y + y * step));
            }
        }
        return out;
    }

    public java.awt.image.WritableRaster getRawRaster() throws IOException {
        return indices();
    }

    public BufferedImage getRawImage() throws IOException {
        return space.toRawImage(indices());
    }

    @Override
    public BufferedImage getStencilImage(java.awt.Paint paint) throws IOException {
        return image.getStencilImage(paint);
    }

    public InputStream createInputStream() throws IOException {
        return image.createInputStream();
    }

    @Override
    public InputStream createInputStream(java.util.List<String> stopFilters) throws IOException {
        return image.createInputStream(stopFilters);
    }

    public InputStream createInputStream(org.apache.pdfbox.filter.DecodeOptions options)
            throws IOException {
        return image.createInputStream(options);
    }

    public boolean isEmpty() {
        return image.isEmpty();
    }

    @Override
    public boolean isStencil() {
        // Always false, even though setStencil still writes the flag to the wrapped image.
        return false;
    }

    public void setStencil(boolean isStencil) {
        image.setStencil(isStencil);
    }

    @Override
    public int getBitsPerComponent() {
        // Fixed at 8 because indices() stores each index in one byte.
        return 8;
    }

    public void setBitsPerComponent(int bitsPerComponent) {
        image.setBitsPerComponent(bitsPerComponent);
    }

    @Override
    public PDColorSpace getColorSpace() {
        // Returns the Indexed space given at construction; setColorSpace changes only the wrapped
        // image, not this value.
        return space;
    }

    public void setColorSpace(PDColorSpace colorSpace) {
        image.setColorSpace(colorSpace);
    }

    @Override
    public int getHeight() {
        // Comes from the image dictionary and may differ from the height of the raster that
        // indices() decodes.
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

    public void setDecode(org.apache.pdfbox.cos.COSArray decode) {
        image.setDecode(decode);
    }

    public org.apache.pdfbox.cos.COSArray getDecode() {
        // Always null, whatever setDecode has stored on the wrapped image.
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
    public org.apache.pdfbox.cos.COSStream getCOSObject() {
        return image.getCOSObject();
    }
}
