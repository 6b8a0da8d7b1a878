package stirling.software.officeconvert.jpx;

import javax.imageio.spi.IIORegistry;

import com.github.jaiimageio.jpeg2000.impl.J2KImageReaderSpi;

/** Registers the JPEG 2000 ImageIO reader, which PDFBox's JPXDecode filter looks up, once. */
public final class JpxImageIO {

    private static volatile boolean installed;

    private JpxImageIO() {}

    public static void install() {
        if (installed) {
            return;
        }
        synchronized (JpxImageIO.class) {
            if (!installed) {
                IIORegistry registry = IIORegistry.getDefaultInstance();
                if (registry.getServiceProviderByClass(J2KImageReaderSpi.class) == null) {
                    registry.registerServiceProvider(new J2KImageReaderSpi());
                }
                installed = true;
            }
        }
    }
}
