package stirling.software.officeconvert.topdf.io;

import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * A picture ready to draw: its kind, the image XObject for a raster (null for a vector picture),
 * its size in pixels (0 when it has none) and its natural size in points, at 96 pixels per inch.
 */
public record DecodedPicture(PictureDecoder.Kind kind, PDImageXObject image, int pixelWidth,
        int pixelHeight, float naturalWidth, float naturalHeight) {

    /** A raster picture already made into an image XObject. */
    public static DecodedPicture of(PDImageXObject image) {
        int w = image.getWidth();
        int h = image.getHeight();
        return new DecodedPicture(PictureDecoder.Kind.UNKNOWN, image, w, h, w * 0.75f, h * 0.75f);
    }

    /** True when the picture is drawn from vectors rather than from pixels. */
    public boolean vector() {
        return image == null;
    }
}
