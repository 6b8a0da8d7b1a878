package stirling.software.officeconvert.topdf.ofd;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;

import stirling.software.officeconvert.topdf.io.DecodedPicture;
import stirling.software.officeconvert.topdf.io.OfficeZip;
import stirling.software.officeconvert.topdf.io.PictureDecoder;

/** Decoding of the OFD picture data types, cached per document. */
final class OfdImages {

    /** The largest image or mask bitmap an image mask is applied to, in pixels. */
    static final long MAX_MASK_PIXELS = 4L * 1024 * 1024;

    /** Prefix and separator of the cache key for a masked image. */
    private static final String MASKED = "";

    private final OfdPackage pkg;
    private final OfdResources res;
    private final PDDocument doc;
    private final Map<String, Optional<DecodedPicture>> cache;
    private final Set<String> notes;

    /** The cache is supplied by the caller so decoded pictures can be reused. */
    OfdImages(
            OfdPackage pkg,
            OfdResources res,
            PDDocument doc,
            Set<String> notes,
            Map<String, Optional<DecodedPicture>> cache) {
        this.pkg = pkg;
        this.res = res;
        this.doc = doc;
        this.notes = notes;
        this.cache = cache;
    }

    /**
     * Gives the decoded picture for a media reference, or null when no picture is to be drawn.
     *
     * <p>An unreadable picture adds a note instead of failing the document.
     */
    DecodedPicture picture(String ref) throws IOException {
        if (ref == null || ref.isBlank()) {
            return null;
        }
        OfdResources.Media media = res.media(ref.trim());
        if (media == null || media.file() == null || !pkg.exists(media.file())) {
            return null;
        }
        Optional<DecodedPicture> cached = cache.get(media.file());
        if (cached != null) {
            return cached.orElse(null);
        }
        byte[] bytes;
        try {
            bytes = pkg.read(media.file(), 67108864L);
        } catch (InterruptedIOException cancelled) {
            // A cancelled conversion is passed on.
            throw cancelled;
        } catch (IOException | RuntimeException e) {
            notes.add(
                    "A picture in the OFD document is too large or unreadable and was left out");
            cache.put(media.file(), Optional.empty());
            return null;
        }
        DecodedPicture picture = decode(bytes, media.format());
        cache.put(media.file(), Optional.ofNullable(picture));
        return picture;
    }

    /**
     * The picture for {@code imageRef} with {@code maskRef} applied as its soft mask: black in the
     * mask is fully transparent and white fully opaque.
     */
    DecodedPicture masked(String imageRef, String maskRef) throws IOException {
        DecodedPicture image = picture(imageRef);
        OfdResources.Media maskMedia =
                image == null || maskRef == null ? null : res.media(maskRef.trim());
        if (maskMedia == null || maskMedia.file() == null || image.image() == null) {
            return image;
        }
        // Keyed per image *and* mask: two images sharing a mask must not share a result. A
        // failure is cached too — a faulty mask is not re-decoded for every draw.
        String key = MASKED + res.media(imageRef.trim()).file() + MASKED + maskMedia.file();
        Optional<DecodedPicture> cached = cache.get(key);
        if (cached != null) {
            return cached.orElse(image);
        }
        DecodedPicture mask = picture(maskRef);
        DecodedPicture result = null;
        if (mask != null && mask.image() != null) {
            try {
                result = combine(image, mask);
            } catch (InterruptedIOException cancelled) {
                throw cancelled;
            } catch (IOException | RuntimeException e) {
                notes.add(
                        "An image mask in the OFD document could not be applied;"
                                + " the image was drawn without it");
            }
        }
        cache.put(key, Optional.ofNullable(result));
        return result == null ? image : result;
    }

    /**
     * An ARGB image whose colour is the base image's and whose alpha is the mask's luminance
     * (black transparent, white opaque); the mask is sampled at the base image's size.
     */
    private DecodedPicture combine(DecodedPicture base, DecodedPicture mask) throws IOException {
        int width = base.pixelWidth();
        int height = base.pixelHeight();
        int maskWidth = mask.pixelWidth();
        int maskHeight = mask.pixelHeight();
        if (width <= 0
                || height <= 0
                || maskWidth <= 0
                || maskHeight <= 0
                || (long) width * height > MAX_MASK_PIXELS
                || (long) maskWidth * maskHeight > MAX_MASK_PIXELS) {
            // The base may still draw on its own; only the mask is abandoned.
            notes.add(
                    "An image mask in the OFD document is too large to apply;"
                            + " the image was drawn without it");
            return null;
        }
        BufferedImage source = base.image().getImage();
        BufferedImage alpha = mask.image().getImage();
        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            if ((y & 63) == 0) {
                // Cancellation is checked every 64 rows.
                OfficeZip.checkNotInterrupted();
            }
            int my = (int) ((long) y * maskHeight / height);
            for (int x = 0; x < width; x++) {
                int mx = (int) ((long) x * maskWidth / width);
                int argb = alpha.getRGB(mx, my);
                int luminance =
                        (((argb >> 16) & 0xFF) * 299
                                        + ((argb >> 8) & 0xFF) * 587
                                        + (argb & 0xFF) * 114)
                                / 1000;
                luminance = luminance * ((argb >>> 24) & 0xFF) / 255;
                int color = source.getRGB(x, y);
                result.setRGB(
                        x,
                        y,
                        (color & 0x00FFFFFF)
                                | (((color >>> 24) & 0xFF) * luminance / 255 << 24));
            }
        }
        return DecodedPicture.of(LosslessFactory.createFromImage(doc, result));
    }

    /**
     * Decodes a picture body. Null on an unreadable picture — the caller draws around the hole.
     */
    DecodedPicture decode(byte[] bytes, String format) throws IOException {
        try {
            if (OfdJbig2.is(bytes, format)
                    && PictureDecoder.sniff(bytes) == PictureDecoder.Kind.UNKNOWN) {
                return DecodedPicture.of(OfdJbig2.image(doc, bytes));
            }
            return PictureDecoder.decode(doc, bytes);
        } catch (InterruptedIOException cancelled) {
            throw cancelled;
        } catch (IOException | RuntimeException e) {
            String label = format == null || format.isBlank() ? "" : " (" + format + ")";
            notes.add(
                    "A picture"
                            + label
                            + " in the OFD document could not be read and was left out");
            return null;
        }
    }
}
