/*
 * Wraps a decoded raster so that, when its JPEG source matches it exactly, the original bytes are
 * embedded through PictureDecoder.dct instead of being re-encoded. of returns this subclass only
 * when the parsed frame passes through, matches the raster's size and component count, has no
 * alpha and uses sRGB or single-channel grey; otherwise it hands back the plain decoded image.
 */
package stirling.software.officeconvert.topdf.io;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Remembers the JPEG bytes behind a decoded raster so the same file can reach the PDF as DCT
 * rather than re-encoded.
 */
final class JpegRaster extends BufferedImage {

    private final byte[] jpeg;
    private final PictureDecoder.JpegFrame frame;

    /**
     * Shares the decoded image's color model and raster rather than copying pixels; no properties
     * are carried over.
     */
    private JpegRaster(BufferedImage decoded, byte[] jpeg, PictureDecoder.JpegFrame frame) {
        super(
                decoded.getColorModel(),
                decoded.getRaster(),
                decoded.isAlphaPremultiplied(),
                null);
        this.jpeg = jpeg;
        this.frame = frame;
    }

    /**
     * The decoded raster, carrying the bytes when the data can be embedded as encoded: the frame
     * must match the raster's size and channels, have no alpha and use a plain color space.
     */
    static BufferedImage of(BufferedImage decoded, byte[] jpeg) {
        // A null frame means the bytes could not be parsed as a JPEG frame, and the raster is
        // returned unchanged.
        PictureDecoder.JpegFrame frame = PictureDecoder.JpegFrame.of(jpeg);
        if (frame == null
                || !frame.passesThrough()
                || frame.width() != decoded.getWidth()
                || frame.height() != decoded.getHeight()
                || frame.components() == 4) {
            return decoded;
        }
        // For example, a one-component grey JPEG decoded into a three-component sRGB model is
        // refused.
        if (frame.components() != decoded.getColorModel().getNumColorComponents()) {
            return decoded;
        }
        if (decoded.getColorModel().hasAlpha() || !plain(decoded.getColorModel().getColorSpace())) {
            return decoded;
        }
        return new JpegRaster(decoded, jpeg, frame);
    }

    /** sRGB, or a single-component grey color space. */
    private static boolean plain(ColorSpace cs) {
        return cs.isCS_sRGB() || (cs.getType() == ColorSpace.TYPE_GRAY
                && cs.getNumComponents() == 1);
    }

    /** The image object built from these JPEG bytes. */
    PDImageXObject encode(PDDocument doc) throws IOException {
        // The stored bytes and the parsed frame go to PictureDecoder.dct, which builds the
        // DCT-encoded object.
        return PictureDecoder.dct(doc, jpeg, frame);
    }
}
