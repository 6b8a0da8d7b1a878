/*
 * Decides how a document's channels become PDF image components: which channels are drawn and in
 * what order, the bit depth, whether values are inverted, and whether the document's ICC profile
 * is embedded. of fixes these choices and collects warnings. colorSpace then builds the PDF colour
 * space that matches those choices for each page's document. Multichannel documents become a
 * DeviceN space of at most MAX_INKS inks and never carry alpha.
 */
package stirling.software.officeconvert.topdf.psd;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.pdmodel.PDDocument;

/** The colour-space plan for one selection of channels. */
final class Plan {

    /** Inks drawn at most for a multichannel document. */
    static final int MAX_INKS = 32;

    /** The colour components per pixel. */
    final int components;

    /** Bits per component (32-bit content is read as 16). */
    final int bits;

    /**
     * The selected document channels, in component order, plus alpha last when
     * {@link #alpha} is non-negative.
     */
    final int[] channels;

    /** The document's alpha channel to append, or -1. */
    final int alpha;

    /** Whether sample values must be inverted into a PDF additive space. */
    final boolean invert;

    /** The kind of ICC profile to embed, or null when a device space must be used. */
    final String profile;

    /** The warnings the plan produced. */
    final List<String> warnings = new ArrayList<>();

    private Plan(int components, int bits, int[] channels, int alpha, boolean invert,
            String profile) {
        this.components = components;
        this.bits = bits;
        this.channels = channels;
        this.alpha = alpha;
        this.invert = invert;
        this.profile = profile;
    }

    /**
     * Plans the colour channels: those below any extras, plus an ICC profile to embed
     * when it fits compatibly.
     */
    static Plan of(PsdDocument doc, int alpha) {
        // 32-bit samples are planned as 16 bits per component.
        int bits = doc.depth == 32 ? 16 : doc.depth;
        int colors = doc.colorChannels();
        if (doc.mode == 7) { // multichannel
            // Multichannel documents draw up to MAX_INKS channels as inks, without alpha.
            colors = Math.min(doc.channels, MAX_INKS);
            alpha = -1;
        }
        // An rgb document with alpha channel 4 selects {0, 1, 2, 4}.
        int[] selected = new int[colors + (alpha >= 0 ? 1 : 0)];
        for (int i = 0; i < colors; i++) {
            selected[i] = i;
        }
        if (alpha >= 0) {
            selected[colors] = alpha;
        }
        // cmyk, multichannel, bitmap
        boolean invert = doc.mode == 4
                || doc.mode == 7
                || doc.mode == 0;
        // indexed and bitmap documents have a single component
        int components = doc.mode == 2
                || doc.mode == 0 ? 1 : colors;
        // A profile is named only when Spaces.profileFits accepts it for the mode's component
        // count; bitmap, lab and multichannel never get one.
        String profile = switch (doc.mode) {
            case 1, 8 -> // grayscale, duotone
                Spaces.profileFits(doc.icc, 1) ? "gray" : null;
            case 2, 3 -> // indexed, rgb
                Spaces.profileFits(doc.icc, 3) ? "rgb" : null;
            case 4 -> // cmyk
                Spaces.profileFits(doc.icc, 4) ? "cmyk" : null;
            default -> null;
        };
        // 32-bit documents carry linear high-dynamic-range values a display profile
        // cannot reinterpret, unless the profile itself is the linear space the values
        // live in.
        if (doc.depth == 32 && profile != null && !Spaces.linear(doc.icc)) {
            profile = null;
        }
        Plan plan = new Plan(components, bits, selected, alpha, invert, profile);
        // Warns only when inks were actually cut off at MAX_INKS.
        if (doc.mode == 7 && doc.channels > MAX_INKS) {
            plan.warnings.add("The PSD document has " + doc.channels
                    + " channels; only the first " + MAX_INKS + " were drawn");
        }
        return plan;
    }

    /** The PDF colour space for this plan, freshly built for the page's document. */
    COSBase colorSpace(PDDocument pdf, PsdDocument doc) throws IOException {
        // A null profile from of falls back to the device space with the same component count.
        return switch (doc.mode) {
            // Bitmap always gets a one-component device space; of never names a profile for mode
            // 0.
            case 0 -> Spaces.device(1); // bitmap
            case 1, 8 -> // grayscale, duotone
                profile != null ? Spaces.iccBased(pdf, doc.icc, 1) : Spaces.device(1);
            case 3 -> profile != null // rgb
                    ? Spaces.iccBased(pdf, doc.icc, 3) : Spaces.device(3);
            case 4 -> profile != null // cmyk
                    ? Spaces.iccBased(pdf, doc.icc, 4) : Spaces.device(4);
            case 9 -> Spaces.lab(); // lab
            // Indexed images use an rgb base, ICC-based when a profile was planned, looked up
            // through the document's palette.
            case 2 -> Spaces.indexed( // indexed
                    profile != null ? Spaces.iccBased(pdf, doc.icc, 3)
                            : Spaces.device(3), doc.palette, doc.paletteCount);
            // Multichannel and any other unlisted mode get one ink per planned component, named
            // and coloured from the document.
            default -> {
                List<float[]> inks = new ArrayList<>();
                for (int c = 0; c < components; c++) {
                    inks.add(Spaces.inkColor(doc, c));
                }
                yield Spaces.deviceN(pdf, Spaces.inkNames(doc, 0, components), inks);
            }
        };
    }
}
