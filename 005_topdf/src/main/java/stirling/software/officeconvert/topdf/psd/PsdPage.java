/*
 * Turns one Photoshop document into one PDF page that holds a single image XObject. draw reads the
 * header and the layer information, then picks a drawing path. It composites the layers through
 * Composer when the file has no real merged picture and the layers allow it. Otherwise it streams
 * the merged picture channel by channel through merged. place then sizes the page from the
 * document's resolution. A shared warnings list collects messages from every stage, and the
 * one-element money array carries the damaged-data flag out of whichever path ran.
 */
package stirling.software.officeconvert.topdf.psd;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;

import stirling.software.officeconvert.memory.Admission;

/** Renders Adobe Photoshop PSD and PSB documents to single-page PDFs. */
public final class PsdPage {

    /** The largest page side in points; a larger page is scaled down with a user unit. */
    static final float MAX_PAGE_SIDE = 14_400f;

    /** Deflate level for pixel data. */
    static final int DEFLATE_LEVEL = 5;

    /** The most pixels a document may have. */
    static final long MAX_PIXELS = 1L << 32;

    /** The most pixels a document may have when its layers must be composited. */
    static final long MAX_COMPOSITE_PIXELS = 1L << 30;

    /** The most compositing work, pixels times layers, a document may need. */
    static final long MAX_COMPOSITE_WORK = 1L << 34;

    private PsdPage() {}

    /** Whether the file is a PSD (version 1) or PSB (version 2) document. */
    public static boolean is(Path file) throws IOException {
        return PsdDocument.is(file);
    }

    /** The memory a conversion of the document is expected to need. */
    public static long estimate(Path file) throws IOException {
        try (var source = new Source(file)) {
            var document = PsdDocument.read(source);
            var layers = Layers.estimate(source, document);
            // A fixed 6 MiB base plus the footprint that the layer information reports for this
            // document.
            return (6L << 20) + layers.footprint(document);
        }
    }

    /**
     * Draws the document, using the merged picture stored in the file when it is a real one, and
     * compositing the layers only when the document was saved without one. Returns whether any of
     * the content was lost.
     */
    public static boolean draw(
            Path file, PDDocument pdf, List<String> warnings) throws IOException {
        try (var source = new Source(file)) {
            var document = PsdDocument.read(source);
            // Layers are read even when the merged picture is drawn, because the merged alpha flag
            // and the compositing choice come from them.
            var layers = Layers.read(source, document);
            warnings.addAll(layers.warnings);

            long pixels = (long) document.width * document.height;
            // This limit is checked after parsing: the header allows up to 300,000 pixels a side,
            // far more than this.
            if (pixels > MAX_PIXELS) {
                throw new IOException(
                        "The PSD document is "
                                + document.width
                                + " x "
                                + document.height
                                + " pixels, more than the "
                                + MAX_PIXELS
                                + " pixels it can convert");
            }
            // The layers are composited only when there is no real merged picture to draw.
            boolean composite =
                    !document.realMerged
                            && layers.drawable()
                            && Composer.supports(document);
            // Compositing has tighter limits. A 20,000 x 20,000 document is 4e8 pixels, under
            // 2^30, but with 50 layers its 2e10 units of work pass 2^34, about 1.7e10, so it is
            // rejected. A layer count of 0 counts as 1.
            if (composite
                    && (pixels > MAX_COMPOSITE_PIXELS
                            || pixels * Math.max(1, layers.count) > MAX_COMPOSITE_WORK)) {
                throw new IOException(
                        "The PSD document was saved without a merged picture and is too large to"
                                + " composite its "
                                + layers.count
                                + " layers ("
                                + document.width
                                + " x "
                                + document.height
                                + " pixels); save it with Maximize Compatibility on");
            }

            // Set when the drawing found damaged picture data.
            var money = new boolean[1];
            var image =
                    composite
                            ? Composer.draw(source, document, layers, pdf, warnings, money)
                            : merged(source, document, layers, pdf, warnings, money);

            // && binds before ||, so layer damage counts only when the layers were composited.
            boolean lost = money[0] || composite && layers.damaged();

            // Without a merged picture and without layers that can be composited, the stored
            // picture is drawn as it is, and may be blank.
            if (!document.realMerged && !composite) {
                // Content counts as lost when the file had layers that were not drawn or that
                // failed to read.
                lost |= layers.count > 0 || layers.failed();
                warnings.add(
                        "The PSD document was saved without a merged picture and has no layers that can be drawn;"
                                + " the page may be blank. Save it with Maximize Compatibility on");
            }
            place(pdf, document, image);
            return lost;
        }
    }

    /**
     * The merged picture's alpha channel, the one after its color channels, or {@code -1} when it
     * has none; multichannel, bitmap and indexed documents are drawn without one.
     */
    static int alphaChannel(PsdDocument document, Layers layers) {
        // An alpha channel exists only when there are more channels than the mode's colors and the
        // layer information flags a merged alpha; an RGB file with 4 channels then gives index 3.
        return switch (document.mode) {
            case PsdDocument.MULTICHANNEL, PsdDocument.BITMAP, PsdDocument.INDEXED -> -1;
            default ->
                    document.channels > document.colorChannels()
                            ? (layers.mergedAlpha ? document.colorChannels() : -1)
                            : -1;
        };
    }

    /** Draws the merged picture saved in the image-data section, un-matting it against its alpha. */
    private static COSStream merged(
            Source source, PsdDocument document, Layers layers, PDDocument pdf, List<String> warnings, boolean[] money)
            throws IOException {
        int alpha = alphaChannel(document, layers);

        var plan = Plan.of(document, alpha);
        warnings.addAll(plan.warnings);
        var channels = Merged.open(source, document, plan.channels);
        int width = document.width;
        int height = document.height;
        // The alpha, when present, is the last planned channel, so it is read into all[color].
        int color = plan.channels.length - (alpha >= 0 ? 1 : 0);

        // One row buffer for each planned channel, each rowBytes long, reused for every row.
        var all = new byte[plan.channels.length][document.rowBytes()];
        // copyOf copies the array references, so rows shares its buffers with all, and unmatting
        // rows changes the same bytes; rows only leaves out the alpha buffer.
        var rows = alpha >= 0 ? Arrays.copyOf(all, color) : all;
        int depth = plan.bits;
        int components = plan.components;
        // Rounded up to whole bytes: 100 pixels of 3 components at 16 bits take 600 bytes.
        var interleaved = new byte[(int) (((long) width * components * depth + 7) / 8)];
        var soft = alpha >= 0 ? new byte[(int) (((long) width * depth + 7) / 8)] : null;
        int[] unmatte = white(document, color);
        // 32-bit samples are interleaved unbounded only outside Lab and only when the plan has no
        // profile.
        boolean unbounded =
                document.depth == 32 && document.mode != PsdDocument.LAB && plan.profile == null;
        try (var stream =
                        new ImageStream(
                                pdf,
                                width,
                                height,
                                components,
                                depth,
                                plan.colorSpace(pdf, document),
                                level(document));
                var mask = alpha >= 0
                            ? new ImageStream(pdf, width, height, 1, depth, Spaces.device(1), level(document))
                            : null) {
            for (int row = 0; row < height; row++) {
                // Checks for cancellation once every 64 rows.
                if ((row & 63) == 0) {
                    checkpoint();
                }
                for (int at = 0; at < channels.length; at++) {
                    channels[at].next(all[at]);
                }
                // Unmatting runs before interleaving, because interleaving reads the color buffers
                // that unmatting rewrites.
                if (alpha >= 0) {
                    byte[] coverage = all[color];
                    switch (document.depth) {
                        case 8 -> Samples.unmatte8(rows, color, coverage, width, unmatte);
                        case 16 -> Samples.unmatte16(rows, color, coverage, width, unmatte);
                        default ->
                                Samples.unmatte32(rows, color, coverage, width, unmatte);
                    }
                }
                switch (document.depth) {
                    case 1 -> {
                        // Each byte of channel 0 is inverted with ~ and copied; no other channel
                        // is used at this depth.
                        for (int at = 0; at < interleaved.length; at++) {
                            interleaved[at] = (byte) ~all[0][at];
                        }
                    }
                    case 8 ->
                            Samples.interleave8(rows, components, width, plan.invert, interleaved);
                    case 16 ->
                            Samples.interleave16(rows, components, width, plan.invert, interleaved);
                    default ->
                            Samples.interleave32(rows, components, width, unbounded, interleaved);
                }
                stream.row(interleaved);
                if (mask != null) {
                    var coverage = new byte[][] {all[color]};
                    // The alpha row goes to the soft mask unchanged at 8 and 16 bits, as width or
                    // 2 x width bytes; 32-bit coverage goes through interleave32 with unbounded
                    // off.
                    switch (document.depth) {
                        case 8 -> System.arraycopy(all[color], 0, soft, 0, width);
                        case 16 -> System.arraycopy(all[color], 0, soft, 0, 2 * width);
                        default -> Samples.interleave32(coverage, 1, width, false, soft);
                    }
                    mask.row(soft);
                }
            }

            stream.finish();
            var image = stream.stream();
            // The mask stream is finished and attached as the image's SMask only after the color
            // stream is finished.
            if (mask != null) {
                mask.finish();
                image.setItem(COSName.SMASK, mask.stream());
            }
            // A transparent index within the palette count becomes a color-key mask [i i], which
            // hides exactly that index.
            if (document.mode == PsdDocument.INDEXED
                    && document.transparentIndex >= 0
                    && document.transparentIndex < document.paletteCount) {
                var key = new COSArray();
                key.add(COSInteger.get(document.transparentIndex));
                key.add(COSInteger.get(document.transparentIndex));
                image.setItem(COSName.MASK, key);
            }
            boolean damaged = false;
            // Damage is reported once, after all rows, if any channel reader flagged it.
            for (var one : channels) {
                damaged |= one.damaged;
            }
            if (damaged) {
                money[0] = true;
                warnings.add(
                        "Part of the PSD document's picture data is damaged or missing and was left blank");
            }
            return image;
        } finally {
            // The channel readers are closed on every exit, including a thrown exception.
            for (var one : channels) {
                one.close();
            }
        }
    }

    /** The white that the merged picture is matted against, one value a color channel. */
    static int[] white(PsdDocument document, int color) {
        var result = new int[color];
        for (int at = 0; at < color; at++) {
            // Lab's a and b channels are neutral at 128; every other channel's white is 255.
            result[at] = document.mode == PsdDocument.LAB && at > 0 ? 128 : 255;
        }
        return result;
    }

    /** The deflate level: the fastest one for very large documents. */
    static int level(PsdDocument document) {
        // Level 1 is used once the raw sample bytes pass 2^30: 20,000 x 20,000 x 4 channels at 8
        // bits is 1.6e9 bytes. Depth 1 divides to 0, and max lifts it to 1.
        return (long) document.width * document.height * document.channels
                        * Math.max(1, document.depth / 8)
                        > (1L << 30) ? 1 : DEFLATE_LEVEL;
    }

    /** Stops a cancelled conversion and lets the memory admission check in. */
    static void checkpoint() throws IOException {
        // Interruption is checked first, so a stopped conversion ends with InterruptedIOException
        // before the admission check runs.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("The conversion was stopped");
        }
        Admission.checkpoint();
    }

    // Places the image on a page of the document's size, scaled down with a user unit when too large.
    private static void place(
            PDDocument pdf, PsdDocument document, COSStream image) throws IOException {
        // Pixels are converted to points at 72 an inch: 3,000 pixels at 300 dpi is 720 points.
        double widthPt = document.width / document.xDpi * 72.0;
        double heightPt = document.height / document.yDpi * 72.0;
        // The shrink factor is a whole number: a 50,000-point side gives ceil(3.47) = 4, which
        // yields a 12,500-point page with UserUnit 4.
        double shrink = Math.max(1.0, Math.ceil(Math.max(widthPt, heightPt) / MAX_PAGE_SIDE));
        float width = (float) (widthPt / shrink);
        float height = (float) (heightPt / shrink);
        var page = new PDPage(new PDRectangle(width, height));
        if (shrink > 1.0) {
            page.getCOSObject().setFloat(COSName.getPDFName("UserUnit"), (float) shrink);
        }
        var resources = new PDResources();
        var objects = new COSDictionary();
        // The image is named Im0 in the page's XObject resources, the name the content stream
        // paints.
        objects.setItem(COSName.getPDFName("Im0"), image);
        resources.getCOSObject().setItem(COSName.XOBJECT, objects);
        page.setResources(resources);

        var contents = new PDStream(pdf);
        try (OutputStream out = contents.createOutputStream(COSName.FLATE_DECODE)) {
            // The cm operator scales the unit-square image to fill the page in points.
            out.write(String.format(Locale.ROOT, "q %.4f 0 0 %.4f 0 0 cm /Im0 Do Q", width, height)
                    .getBytes(StandardCharsets.US_ASCII));
        }
        page.setContents(contents);
        pdf.addPage(page);
    }
}
