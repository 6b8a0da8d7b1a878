package stirling.software.officeconvert.pdfa;

import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/** Grey images written for masks. */
final class GreyImages {

    private GreyImages() {}

    /** The image as a lossless 8-bit DeviceGray image XObject; non-grey input is reduced to its luminance. */
    static PDImageXObject lossless(PDDocument doc, BufferedImage image) throws IOException {
        BufferedImage grey = image;
        if (image.getType() != BufferedImage.TYPE_BYTE_GRAY) {
            grey = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
            java.awt.Graphics2D g = grey.createGraphics();
            g.drawImage(image, 0, 0, null);
            g.dispose();
        }
        return LosslessFactory.createFromImage(doc, grey);
    }
}
