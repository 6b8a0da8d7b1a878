package stirling.software.officeconvert.pdfa;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

/** Judgements about image content made while flattening or rewriting images. */
final class Transparency {

    /** Distinct colours beyond which sampled content counts as continuous tone. */
    private static final int PHOTO_COLOURS = 256;
    /** Pixels sampled along each axis at most. */
    private static final int SAMPLES = 128;

    private Transparency() {}

    /** Whether the image looks like continuous-tone (photographic) content, which lossy JPEG suits: more distinct
     * colours on a sampling grid than a flat graphic would have. */
    static boolean photographic(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int stepX = Math.max(1, w / SAMPLES);
        int stepY = Math.max(1, h / SAMPLES);
        Set<Integer> seen = new HashSet<>();
        for (int y = 0; y < h; y += stepY) {
            for (int x = 0; x < w; x += stepX) {
                if (seen.add(image.getRGB(x, y) & 0xFFFFFF) && seen.size() > PHOTO_COLOURS) {
                    return true;
                }
            }
        }
        return false;
    }
}
