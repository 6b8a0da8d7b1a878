/*
 * Holds the options record for a colour conversion pass and the arithmetic that turns an 8-bit RGB
 * triple into 8-bit CMYK. The builder defaults to CMYK output, JPEG quality 90 and every flag off,
 * and it clamps quality to 1..100. rgbToCmyk writes into a caller-supplied array of at least four
 * ints instead of allocating one.
 */
package stirling.software.jpdfium.doc;

/** Device-colour conversion settings and the plain RGB-to-CMYK formula. */
public final class PdfColorConverter {

    private PdfColorConverter() {}

    /** Target device colour spaces. */
    public enum ColorSpace {
        /**
         * The only target, and also the builder's default.
         */
        CMYK
    }

    /**
     * Converts 8-bit RGB to 8-bit CMYK into {@code out[0..3]}. With {@code extractBlack} the shared
     * grey component goes to K (full grey-component replacement); otherwise K stays 0.
     */
    static void rgbToCmyk(int r, int g, int b, boolean extractBlack, int[] out) {
        // Inputs outside 0..255 are clamped first, so r = 300 counts as 255 and gives c = 0.
        int c = 255 - Math.clamp(r, 0, 255);
        int m = 255 - Math.clamp(g, 0, 255);
        int y = 255 - Math.clamp(b, 0, 255);
        if (!extractBlack) {
            out[0] = c;
            out[1] = m;
            out[2] = y;
            out[3] = 0;
            return;
        }
        // K is the smallest of C, M and Y, which is the amount all three share.
        int k = Math.min(c, Math.min(m, y));
        // Pure black (0, 0, 0) gives c = m = y = k = 255. Returning here avoids dividing by a
        // scale of 0 below.
        if (k == 255) {
            out[0] = 0;
            out[1] = 0;
            out[2] = 0;
            out[3] = 255;
            return;
        }
        int scale = 255 - k;
        // The remaining ink is rescaled to the full range. Example: RGB (51, 102, 153) gives c, m,
        // y = 204, 153, 102 and k = 102, so scale is 153 and the result is CMYK (170, 85, 0, 102).
        // Without extractBlack the same input stays (204, 153, 102, 0).
        out[0] = Math.round((c - k) * 255f / scale);
        out[1] = Math.round((m - k) * 255f / scale);
        out[2] = Math.round((y - k) * 255f / scale);
        out[3] = k;
    }

    /** What a colour conversion pass converts and how. */
    public record ColorConvertOptions(
            ColorSpace targetColorSpace,
            byte[] iccProfile,
            boolean convertImages,
            boolean convertForms,
            boolean convertSpecialColors,
            boolean convertSpotColors,
            boolean extractBlack,
            int jpegQuality,
            boolean strictImages,
            boolean convertLosslessImages,
            boolean preserveBlack) {

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private ColorSpace targetColorSpace = ColorSpace.CMYK;
            private byte[] iccProfile;
            private boolean convertImages;
            private boolean convertForms;
            private boolean convertSpecialColors;
            private boolean convertSpotColors;
            private boolean extractBlack;
            private int jpegQuality = 90;
            private boolean strictImages;
            private boolean convertLosslessImages;
            private boolean preserveBlack;

            private Builder() {}

            public Builder targetColorSpace(ColorSpace value) {
                this.targetColorSpace = value;
                return this;
            }

            public Builder iccProfile(byte[] value) {
                // The array is cloned, so later changes to the caller's array do not reach the
                // built options.
                this.iccProfile = value == null ? null : value.clone();
                return this;
            }

            public Builder convertImages(boolean value) {
                this.convertImages = value;
                return this;
            }

            public Builder convertForms(boolean value) {
                this.convertForms = value;
                return this;
            }

            public Builder convertSpecialColors(boolean value) {
                this.convertSpecialColors = value;
                return this;
            }

            public Builder convertSpotColors(boolean value) {
                this.convertSpotColors = value;
                return this;
            }

            public Builder extractBlack(boolean value) {
                this.extractBlack = value;
                return this;
            }

            public Builder jpegQuality(int value) {
                // Out-of-range quality is clamped rather than rejected: 0 becomes 1 and 150
                // becomes 100.
                this.jpegQuality = Math.clamp(value, 1, 100);
                return this;
            }

            public Builder strictImages(boolean value) {
                this.strictImages = value;
                return this;
            }

            public Builder convertLosslessImages(boolean value) {
                this.convertLosslessImages = value;
                return this;
            }

            public Builder preserveBlack(boolean value) {
                this.preserveBlack = value;
                return this;
            }

            /**
             * build may be called more than once, and each record built shares the builder's one
             * cloned profile array.
             */
            public ColorConvertOptions build() {
                return new ColorConvertOptions(targetColorSpace, iccProfile, convertImages, convertForms,
                        convertSpecialColors, convertSpotColors, extractBlack, jpegQuality, strictImages,
                        convertLosslessImages, preserveBlack);
            }
        }
    }
}
