package stirling.software.officeconvert.extract;

import java.io.IOException;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDIndexed;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Keeps image decoding within memory: an image is affordable when its decoded ARGB bitmap fits
 * the budget. JPEG 2000 images with a declared colour space are decoded through the wrappers that
 * apply that space to the codestream's samples.
 */
public final class ImageBudget {

    /** Bytes a decoded image may take, at four bytes a pixel. */
    static final long MAX_BYTES = 256L * 1024 * 1024;

    private ImageBudget() {}

    public static boolean affordable(PDImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        return width > 0 && height > 0 && (long) width * height * 4 <= MAX_BYTES;
    }

    /** The image to draw in place of the given one, or null when it is over the budget. */
    public static PDImage fitted(PDImage image) {
        if (!affordable(image)) {
            return null;
        }
        if (!(image instanceof PDImageXObject x) || !jpx(x.getCOSObject().getDictionaryObject(COSName.FILTER))
                || x.getCOSObject().getDictionaryObject(COSName.COLORSPACE) == null) {
            return image;
        }
        try {
            PDColorSpace space = x.getColorSpace();
            return space instanceof PDIndexed indexed
                    ? new JpxIndexedImage(x, indexed)
                    : new JpxSamplesImage(x, space);
        } catch (IOException | RuntimeException e) {
            return image;
        }
    }

    private static boolean jpx(COSBase filter) {
        if (filter instanceof org.apache.pdfbox.cos.COSArray array) {
            return array.size() > 0 && COSName.JPX_DECODE.equals(array.getObject(array.size() - 1));
        }
        return COSName.JPX_DECODE.equals(filter);
    }
}
