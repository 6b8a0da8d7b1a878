/*
 * Shrinks the image XObjects of a PDF document in place by re-encoding them as smaller JPEG, JPEG
 * 2000 or Flate data, optionally converting them to gray and resampling them to a target
 * resolution. apply first runs the Placements content-stream engine over every page to find the
 * largest inches-per-pixel each keyed image is drawn at. It then calls tryRewrite and rewrite once
 * per image. rewrite decodes the bitmap, builds candidate encodings, keeps the cheapest by cost,
 * and writes it back only when it is gray output or beats the saving threshold. One Downsample
 * instance carries shared state through the run: the sRGB profile created on first use, images
 * queued for a retry once that profile exists, a cache of resampled soft masks, and masks whose
 * Matte was changed.
 */
package stirling.software.officeconvert.optimize;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.zip.Deflater;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceN;
import org.apache.pdfbox.pdmodel.graphics.color.PDIndexed;
import org.apache.pdfbox.pdmodel.graphics.color.PDSeparation;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;

import stirling.software.officeconvert.extract.BrotliBudget;
import stirling.software.officeconvert.extract.ImageBudget;
import stirling.software.officeconvert.extract.PdfFiles;
import stirling.software.officeconvert.jpx.JpxDecoder;
import stirling.software.officeconvert.jpx.JpxEncoder;

/**
 * Only apply constructs an instance, so every piece of per-run state below lives for exactly one
 * call of apply.
 */
final class Downsample {

    /**
     * Images under 2,304 pixels are left alone unless they must be converted to gray.
     */
    private static final int MIN_PIXELS = 48 * 48;
    /**
     * Resampling happens only when factor times 1.15 is below 1, that is for factors under about
     * 0.87; a factor of 0.9 gives 1.035, so that image keeps its size.
     */
    private static final double RESAMPLE_HEADROOM = 1.15;
    /**
     * colours stops counting at this many sampled colours, and JPEG is only considered for images
     * with at least this many, unless the source is already lossy.
     */
    private static final int MIN_COLOURS_FOR_JPEG = 128;
    /**
     * colours samples on roughly this many points per edge, and survivesJpeg on twice as many.
     */
    private static final int SAMPLE_GRID = 128;
    private static final float TRIAL_QUALITY = 0.75f;
    /**
     * A sample whose largest channel difference after a trial JPEG round trip exceeds this counts
     * against the one-percent allowance in survivesJpeg.
     */
    private static final int MAX_JPEG_EDGE_ERROR = 32;
    /**
     * jpegWriter prefers an ImageIO writer whose class name starts with this prefix.
     */
    private static final String JDK_PLUGINS = "com.sun.imageio.plugins.";

    /**
     * A non-gray candidate must cost under 92 percent of the stored length; a 100,000-byte stream
     * needs a winner below 92,000 bytes.
     */
    private static final double MIN_SAVING = 0.92;
    /**
     * Caps JPEG 2000 trials at 4,194,304 samples, which is about 1.4 million pixels for RGB
     * output.
     */
    private static final long MAX_JPX_SAMPLES = 2048L * 2048L;
    /**
     * Used as the JPEG quality when there are no settings, which happens only on the
     * gray-conversion path.
     */
    private static final float GRAY_QUALITY = 0.90f;
    /**
     * noLargerThan lowers the JPEG quality in steps of GRAY_QUALITY_STEP, going no lower than
     * LOWEST_GRAY_QUALITY.
     */
    private static final float LOWEST_GRAY_QUALITY = 0.50f;
    private static final float GRAY_QUALITY_STEP = 0.10f;
    /**
     * A fixed charge that cost adds whenever a candidate needs a DecodeParms dictionary, so
     * predictor output must win by more than this.
     */
    private static final int PARMS_BYTES = 16 + 8 * 4;
    /**
     * Mean-error limits passed to Palette.meanError: the looser one applies when re-indexing
     * against an existing source palette, the tighter one when a median-cut palette is built.
     */
    private static final double MAX_PALETTE_ERROR = 6.0;
    private static final double MAX_QUANTISED_ERROR = 2.0;

    private static final COSName MATTE = COSName.getPDFName("Matte");

    /**
     * Deflated size of the platform sRGB profile, computed once per class load; profileCost
     * charges this to RGB and sRGB-palette candidates until the profile stream has been created.
     */
    private static final int SRGB_PROFILE_BYTES =
            deflated(ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData()).length;

    /**
     * When null, there is no placement pass and no DPI target, so rewrite only acts on images that
     * need gray conversion.
     */
    private final PdfOptimizer.Images settings;
    private final boolean gray;
    /**
     * Receives newly created streams, the sRGB profile and resampled masks, and hands back the
     * COSObject references that are stored in dictionaries.
     */
    private final Fresh fresh;
    private final BrotliBudget budget;

    /**
     * Soft masks whose Matte was rewritten to one gray component; apply returns them after the
     * rewritten images.
     */
    private final List<COSStream> masks = new ArrayList<>();

    /**
     * Images rejected only because of the profile charge, mapped to their placement scale. It is
     * insertion-ordered, so the retry pass follows the first pass's order.
     */
    private final java.util.Map<COSStream, Double> waitingForProfile = new LinkedHashMap<>();

    /**
     * Keyed by original soft mask and then by "widthxheight". Images sharing one mask and resized
     * to the same size therefore end up sharing one new mask object.
     */
    private final java.util.Map<COSStream, java.util.Map<String, COSObject>> resampledMasks =
            new HashMap<>();

    /**
     * Stays null until an RGB or palette winner is written. After that, profileCost is zero for
     * every later candidate.
     */
    private COSArray srgb;

    /**
     * Counts images that needed gray conversion but had to keep their source encoding, so they
     * were skipped.
     */
    private int colourKeyed;

    private Downsample(
            PdfOptimizer.Images settings, boolean gray, Fresh fresh, BrotliBudget budget) {
        this.settings = settings;
        this.gray = gray;
        this.fresh = fresh;
        this.budget = budget;
    }

    /**
     * failed counts images whose rewrite threw; images lists the rewritten image streams followed
     * by the masks.
     */
    record Applied(List<COSStream> images, int failed, int colourKeyed) {}

    static Applied apply(
            PDDocument document,
            PdfOptimizer.Images settings,
            boolean gray,
            Set<COSStream> extraStreams,
            Fresh fresh)
            throws IOException {
        Downsample downsample =
                new Downsample(settings, gray, fresh, BrotliBudget.of(document));
        // Insertion-ordered so images are rewritten in the order they were first placed.
        java.util.Map<COSObjectKey, Double> needed = new LinkedHashMap<>();
        java.util.Map<COSObjectKey, COSStream> streams = new HashMap<>();
        if (settings != null) {
            Placements placements = placements(document);
            needed.putAll(placements.needed);
            streams.putAll(placements.streams);
        }
        // Extra streams not already found on a page get an infinite scale, so with a positive
        // target DPI the factor clamps to 1.0 and they are never resampled. Streams without an
        // object key are skipped.
        for (COSStream stream : extraStreams) {
            if (stream.getKey() != null
                    && streams.putIfAbsent(stream.getKey(), stream) == null) {
                needed.put(stream.getKey(), Double.POSITIVE_INFINITY);
            }
        }
        List<COSStream> rewritten = new ArrayList<>();
        int failed = 0;
        // Failures are counted rather than thrown, so one bad image does not stop the others.
        for (java.util.Map.Entry<COSObjectKey, Double> entry : needed.entrySet()) {
            failed +=
                    downsample.tryRewrite(
                            streams.get(entry.getKey()), entry.getValue(), rewritten);
        }
        // Images that only lost because of the one-off sRGB profile cost get another try
        // once some other image has paid for the profile.
        if (downsample.srgb != null) {
            // On this pass profileCost is zero, so a stream that fails again is not queued a
            // second time.
            for (java.util.Map.Entry<COSStream, Double> entry :
                    downsample.waitingForProfile.entrySet()) {
                failed +=
                        downsample.tryRewrite(entry.getKey(), entry.getValue(), rewritten);
            }
        }
        // Masks are appended last, after all image streams.
        rewritten.addAll(downsample.masks);
        return new Applied(rewritten, failed, downsample.colourKeyed);
    }

    /**
     * Returns 1 for a failed image and 0 otherwise, whether or not the image was changed. The
     * interrupt check runs before each image, so a cancelled run stops between images.
     */
    private int tryRewrite(COSStream stream, double maxScale, List<COSStream> rewritten)
            throws IOException {
        PdfFiles.stopIfInterrupted();
        try {
            if (rewrite(stream, maxScale)) {
                rewritten.add(stream);
            }
            return 0;
        } catch (IOException | RuntimeException e) {

            // InterruptedIOException is itself an IOException, so it has to be rethrown
            // explicitly; otherwise a cancellation would just count as one failed image.
            if (e instanceof InterruptedIOException interrupted) {
                throw interrupted;
            }
            return 1;
        }
    }

    /**
     * Pages whose contents cannot be decoded within the budget are skipped whole. An error partway
     * through a page keeps the placements already recorded and drops the rest of that page.
     */
    private static Placements placements(PDDocument document) throws IOException {
        Placements placements = new Placements(BrotliBudget.of(document));
        for (PDPage page : document.getPages()) {
            PdfFiles.stopIfInterrupted();
            try {
                if (placements.decodable(page.getCOSObject().getDictionaryObject(COSName.CONTENTS))) {
                    placements.processPage(page);
                }
            } catch (IOException | RuntimeException e) {

                if (e instanceof InterruptedIOException interrupted) {
                    throw interrupted;
                }
            }
        }
        return placements;
    }

    /**
     * A PDFStreamEngine with only cm, q, Q and Tm processors registered, enough to track the
     * current transformation matrix; every other operator except Do falls through to the engine
     * without a processor.
     */
    private static final class Placements extends org.apache.pdfbox.contentstream.PDFStreamEngine {

        private final java.util.Map<COSObjectKey, Double> needed = new LinkedHashMap<>();
        private final java.util.Map<COSObjectKey, COSStream> streams = new HashMap<>();
        /**
         * Forms currently on the show stack, compared by their COS stream.
         */
        private final Set<COSStream> forms = new HashSet<>();

        private final BrotliBudget budget;

        Placements(BrotliBudget budget) {
            this.budget = budget;
            addOperator(new org.apache.pdfbox.contentstream.operator.state.Concatenate(this));
            addOperator(new org.apache.pdfbox.contentstream.operator.state.Save(this));
            addOperator(new org.apache.pdfbox.contentstream.operator.state.Restore(this));
            addOperator(new org.apache.pdfbox.contentstream.operator.state.SetMatrix(this));
        }

        @Override
        protected void processOperator(Operator operator, List<COSBase> arguments)
                throws IOException {
            // Only Do is intercepted; every other operator goes to the engine so the graphics
            // state stays correct.
            if (!"Do".equals(operator.getName())) {
                super.processOperator(operator, arguments);
                return;
            }
            PDResources resources = getResources();
            // A Do without a name operand or without current resources is ignored.
            if (arguments.isEmpty()
                    || !(arguments.getFirst() instanceof COSName name)
                    || resources == null) {
                return;
            }
            PDXObject xObject = resources.getXObject(name);
            if (xObject instanceof PDImageXObject image) {
                record(image);
            } else if (xObject instanceof PDFormXObject form) {
                // Forms already on the stack are skipped to avoid recursion.
                if (decodable(form.getCOSObject()) && forms.add(form.getCOSObject())) {
                    // Removal in finally means only recursion is blocked; the same form shown
                    // again later on the page is still walked.
                    try {
                        showForm(form);
                    } finally {
                        forms.remove(form.getCOSObject());
                    }
                }
            }
        }

        /**
         * A stream counts only if Recoder.decoded returns data under the budget, and an array only
         * if every element does. Any other value, including null, counts as decodable.
         */
        boolean decodable(COSBase value) throws IOException {
            if (value instanceof COSStream stream) {
                return Recoder.decoded(stream, budget) != null;
            }
            if (value instanceof COSArray array) {
                for (int i = 0; i < array.size(); i++) {
                    if (!decodable(array.getObject(i))) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Keeps the largest scale seen for each object key, together with its stream.
         */
        private void record(PDImageXObject image) {
            COSObjectKey key = image.getCOSObject().getKey();
            // Images without an object key cannot be matched across uses, so they are not
            // recorded.
            if (key == null) {
                return;
            }

            int[] size = size(image);
            if (size[0] <= 0 || size[1] <= 0) {
                return;
            }
            // Mapping the unit vectors through the CTM gives the image's drawn width and height in
            // points, since an image fills the unit square of its space.
            Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();
            Point2D.Float origin = ctm.transformPoint(0, 0);
            double xDistance = origin.distance(ctm.transformPoint(1, 0));
            double yDistance = origin.distance(ctm.transformPoint(0, 1));

            // Largest placed size in inches per source pixel over all uses of the image.
            double scale = Math.max(xDistance / 72.0 / size[0], yDistance / 72.0 / size[1]);
            // Example: a 600-pixel-wide image drawn 144 points wide gives 2 inches over 600
            // pixels, or about 0.00333. At 150 dpi that later becomes a factor of 0.5. Drawn
            // larger elsewhere, the larger value wins.
            needed.merge(key, scale, Math::max);
            streams.putIfAbsent(key, image.getCOSObject());
        }
    }

    /**
     * Returns a detached copy holding the decoded bytes with no filter, so PDFBox can read it. The
     * source stream is untouched. Returns null when the budget refuses to decode.
     */
    private PDImageXObject withoutBrotli(COSStream stream) throws IOException {
        byte[] data = Recoder.decoded(stream, budget);
        if (data == null) {
            return null;
        }
        COSStream copy = new COSStream();
        for (java.util.Map.Entry<COSName, COSBase> entry : stream.entrySet()) {
            COSName key = entry.getKey();
            if (COSName.FILTER.equals(key)
                    || COSName.DECODE_PARMS.equals(key)
                    || COSName.LENGTH.equals(key)) {
                continue;
            }
            copy.setItem(key, entry.getValue());
        }
        try (OutputStream out = copy.createRawOutputStream()) {
            out.write(data);
        }
        return new PDImageXObject(new PDStream(copy), null);
    }

    /**
     * parms is null when no predictor is used. palette is set only for SRGB_PALETTE output, and
     * width and height may differ from the target when the halved bitmap wins.
     */
    private record Encoded(
            byte[] data,
            COSName filter,
            COSDictionary parms,
            int bitsPerComponent,
            int width,
            int height,
            Output space,
            int[] palette) {}

    /**
     * Selects the ColorSpace written with the winner: DeviceGray, the shared ICC sRGB array, an
     * Indexed space over sRGB, or the stream's existing space.
     */
    private enum Output {
        GRAY,
        RGB,
        SRGB_PALETTE,
        SOURCE
    }

    /**
     * Returns true only when the stream's data and dictionary were replaced. Each early return
     * leaves the stream unchanged.
     */
    private boolean rewrite(COSStream stream, double scale) throws IOException {
        PDImageXObject image = new PDImageXObject(new PDStream(stream), null);
        // Stencil masks are never touched.
        if (image.isStencil()) {
            return false;
        }
        long pixels = (long) image.getWidth() * image.getHeight();
        PDColorSpace colorSpace = image.getColorSpace();
        int numberOfComponents = colorSpace.getNumberOfComponents();
        String name = colorSpace.getName();
        boolean indexed = colorSpace instanceof PDIndexed;
        // These spaces are only rewritten when the image is resampled or turned gray.
        boolean special =
                indexed
                        || "Separation".equals(name)
                        || "DeviceN".equals(name)
                        || "Lab".equals(name);
        // Gray output is needed only when gray mode is on and the space does not already render
        // through one component.
        boolean grayOutput = gray && !rendersGray(colorSpace);
        // A colour-key Mask array, SMaskInData, or JPX chained with other filters means the source
        // encoding has to stay.
        boolean keepSource =
                stream.getDictionaryObject(COSName.MASK) instanceof COSArray
                        || stream.getInt(COSName.SMASK_IN_DATA, 0) != 0
                        || (hasFilter(stream, COSName.JPX_DECODE) && !onlyJpx(stream));
        // Gray conversion is required but impossible here, so the image is counted and skipped.
        if (grayOutput && keepSource) {
            colourKeyed++;
            return false;
        }
        // For non-special spaces, only 8-bit-or-deeper gray, RGB or four-component images are
        // worth re-encoding.
        boolean bitsOk =
                image.getBitsPerComponent() >= 8
                        && (numberOfComponents == 1
                                || numberOfComponents == 3
                                || numberOfComponents == 4);

        // Without gray conversion, an image needs settings, a minimum size, a replaceable source
        // and usable sample depth.
        if (!grayOutput
                && (settings == null
                        || pixels < MIN_PIXELS
                        || keepSource
                        || (!special && !bitsOk))) {
            return false;
        }
        double factor =
                settings == null ? 1.0 : Math.min(1.0, scale * settings.targetDpi());
        // An image whose soft mask has a Matte entry keeps its full size.
        boolean resample = factor * RESAMPLE_HEADROOM < 1.0 && !hasMattedMask(stream);
        if (!resample) {
            factor = 1.0;
        }
        // Special spaces with no resize and no gray conversion, and spaces whose colorants are all
        // None, are left alone.
        if (special && ((!resample && !grayOutput) || invisible(colorSpace))) {
            return false;
        }
        // Subsampling step used while decoding, so the bitmap stays above the target size.
        int step = Math.max(1, (int) Math.floor(1.0 / factor / 1.5));
        // The step keeps the decoded bitmap at least 1.5 times the target. A factor of 0.25 gives
        // floor(2.67) = 2, so every second pixel is decoded. The rounded-up subsampled size at 4
        // bytes per pixel must fit within Recoder.MAX_DECODED_BYTES.
        if ((long) ((image.getWidth() + step - 1) / step)
                        * ((image.getHeight() + step - 1) / step)
                        * 4
                > Recoder.MAX_DECODED_BYTES) {
            return false;
        }

        PDImageXObject source =
                Filters.brotli(stream.getItem(COSName.FILTER)) ? withoutBrotli(stream) : image;
        if (source == null) {
            return false;
        }

        // Single-filter JPX images that ImageBudget can afford are decoded through its fitted
        // image with getImage. Everything else goes through getOpaqueImage.
        PDImage decodable = onlyJpx(stream) && ImageBudget.affordable(source)
                ? ImageBudget.fitted(source)
                : source;
        BufferedImage bitmap =
                decodable != source ? decodable.getImage(null, step) : source.getOpaqueImage(null, step);
        if (bitmap == null) {
            return false;
        }

        boolean lossy =
                hasFilter(stream, COSName.DCT_DECODE) || hasFilter(stream, COSName.JPX_DECODE);
        boolean manyColours = colours(bitmap) >= MIN_COLOURS_FOR_JPEG;
        // Already lossless, not resized, not gray and few colours: no candidate is expected to
        // win.
        if (!lossy && !resample && !gray && !manyColours) {
            return false;
        }

        // Example: a 1,000 by 600 image at factor 0.5 targets 500 by 300. Rounding never goes
        // below one pixel.
        int targetWidth = Math.max(1, (int) Math.round(image.getWidth() * factor));
        int targetHeight = Math.max(1, (int) Math.round(image.getHeight() * factor));
        // Output is gray in gray mode, for special spaces whose decoded pixels are all neutral, or
        // for one-component sources.
        boolean toGray = gray || (special ? neutral(bitmap) : numberOfComponents == 1);
        Resized resized = resize(bitmap, targetWidth, targetHeight, toGray);

        // JPEG is used for already-lossy sources, or for many-colour images that pass the
        // round-trip test either at target size or, when resampling, at the decoded size.
        boolean useJpeg =
                lossy
                        || (manyColours
                                && (survivesJpeg(resized.image)
                                        || (resample && survivesJpeg(rawGrayToRgb(bitmap)))));
        if (!useJpeg && !resample && !gray) {
            return false;
        }

        float quality = settings == null ? GRAY_QUALITY : settings.quality();
        List<Encoded> list = new ArrayList<>();
        if (useJpeg) {
            byte[] jpegBytes = jpeg(resized.image, quality);

            // Gray conversion skips the saving test later, so JPEG quality is lowered here until
            // the output is no larger than the stored length.
            if (grayOutput) {
                jpegBytes =
                        noLargerThan(resized.image, quality, jpegBytes, stream.getLength());
            }
            Encoded encoded =
                    new Encoded(
                            jpegBytes, COSName.DCT_DECODE, null, 8, targetWidth, targetHeight,
                            toGray ? Output.GRAY : Output.RGB, null);
            list.add(encoded);
            // JPEG 2000 is tried only for single-JPX sources, and only when the JPEG already meets
            // the saving or the output is gray.
            boolean tryJpx =
                    grayOutput || cost(encoded) < stream.getLength() * MIN_SAVING;
            byte[] jpxBytes = (onlyJpx(stream) && tryJpx) ? jpx(resized.image, jpegBytes, toGray) : null;
            if (jpxBytes != null) {
                list.add(
                        new Encoded(
                                jpxBytes, COSName.JPX_DECODE, null, 8, targetWidth, targetHeight,
                                toGray ? Output.GRAY : Output.RGB, null));
            }
            // A lossy source with few colours that is being resampled also gets lossless
            // candidates.
            if (resample && !manyColours) {
                lossless(resized.image, toGray, false, list);
            }
        } else {
            // Palette quantisation is allowed only when resampling. The intermediate halved bitmap
            // is also tried, always with quantisation.
            lossless(resized.image, toGray, resample, list);

            if (resized.halved != null) {
                lossless(resized.halved, toGray, true, list);
            }
        }
        int bitsPerComponent = image.getBitsPerComponent();
        // Indexed sources without a Decode array and with 1, 2, 4 or 8 bits can keep their own
        // palette, re-indexed from the resized pixels.
        if (indexed
                && !grayOutput
                && !stream.containsKey(COSName.DECODE)
                && (bitsPerComponent == 1
                        || bitsPerComponent == 2
                        || bitsPerComponent == 4
                        || bitsPerComponent == 8)) {
            Encoded encoded = sourcePalette((PDIndexed) colorSpace, bitsPerComponent, resized.image);
            if (encoded != null) {
                list.add(encoded);
            }
        }
        // Cheapest by cost; on a tie the earlier candidate stays.
        Encoded winner = list.getFirst();
        for (Encoded encoded : list) {
            if (cost(encoded) < cost(winner)) {
                winner = encoded;
            }
        }

        long profileCost = profileCost(winner);
        // Example: on a 100,000-byte stream, a winner costing 93,000 with a 3,000-byte profile
        // charge would pass at 90,000, so it is queued for the retry instead.
        if (!grayOutput && cost(winner) >= stream.getLength() * MIN_SAVING) {
            if (profileCost > 0 && cost(winner) - profileCost < stream.getLength() * MIN_SAVING) {
                waitingForProfile.put(stream, scale);
            }
            return false;
        }
        // Gray output is written even without a saving, so a colour Matte must first be turned
        // into one gray value.
        if (grayOutput) {
            grayMatte(stream, colorSpace);
        }

        // The mask is resampled before the image data changes, so it matches the winner's width
        // and height.
        if (winner.width != image.getWidth() || winner.height != image.getHeight()) {
            resampleMask(stream, winner.width, winner.height);
        }
        // The raw output stream stores the bytes exactly as encoded; the Filter entry set next
        // describes them.
        try (OutputStream out = stream.createRawOutputStream()) {
            out.write(winner.data);
        }
        stream.setItem(COSName.FILTER, winner.filter);
        // A null parms removes DecodeParms, since PDFBox's setItem drops a key set to null.
        stream.setItem(COSName.DECODE_PARMS, winner.parms);
        // The new samples are written without any decode mapping, so a leftover Decode array would
        // remap them.
        stream.removeItem(COSName.DECODE);
        stream.setInt(COSName.WIDTH, winner.width);
        stream.setInt(COSName.HEIGHT, winner.height);
        stream.setInt(COSName.BITS_PER_COMPONENT, winner.bitsPerComponent);
        COSName colorSpaceKey = COSName.COLORSPACE;
        COSBase base =
                switch (winner.space) {
                    case GRAY -> COSName.DEVICEGRAY;
                    case RGB -> srgb();
                    case SRGB_PALETTE -> indexedSrgb(winner.palette);
                    case SOURCE -> stream.getDictionaryObject(COSName.COLORSPACE);
                };
        stream.setItem(colorSpaceKey, base);
        return true;
    }

    /**
     * Always adds an 8-bit Flate candidate. For colour images it also tries an exact palette, or a
     * 256-colour median cut when quantise is set, kept only if its mean error is at most 2.0.
     */
    private static void lossless(
            BufferedImage image, boolean toGray, boolean quantise, List<Encoded> list) {
        int width = image.getWidth();
        int height = image.getHeight();
        list.add(
                flate(
                        samples(image),
                        toGray ? 1 : 3,
                        8,
                        width,
                        height,
                        toGray ? Output.GRAY : Output.RGB,
                        null));
        if (toGray) {
            return;
        }
        int[] palette = Palette.exact(image);
        boolean exact = palette != null;
        if (palette == null && quantise) {
            palette = Palette.medianCut(image, 256);
        }
        if (palette != null) {
            // The index depth follows the palette length, so small palettes pack several indices
            // per byte.
            int bitsPerComponent = Palette.bitsFor(palette.length);
            byte[] indices = Palette.indices(image, palette);
            if (exact || Palette.meanError(image, palette, indices) <= MAX_QUANTISED_ERROR) {
                list.add(
                        flate(
                                Palette.pack(indices, width, height, bitsPerComponent),
                                1,
                                bitsPerComponent,
                                width,
                                height,
                                Output.SRGB_PALETTE,
                                palette));
            }
        }
    }

    /**
     * The profile is charged only while srgb is null, so only the first RGB winner pays for it.
     */
    private long profileCost(Encoded encoded) {
        return (encoded.space == Output.RGB || encoded.space == Output.SRGB_PALETTE)
                        && srgb == null
                ? SRGB_PROFILE_BYTES
                : 0;
    }

    /**
     * Example: 10,000 data bytes, a 16-entry palette adding 48, and predictor parms adding 48 give
     * 10,096, plus the profile charge while srgb is null.
     */
    private long cost(Encoded encoded) {
        return encoded.data.length
                + profileCost(encoded)
                + (encoded.palette == null ? 0 : encoded.palette.length * 3L)
                + (encoded.parms == null ? 0 : PARMS_BYTES);
    }

    /**
     * Returns false at the first pixel whose red, green and blue differ; a byte-gray bitmap is
     * neutral without scanning.
     */
    private static boolean neutral(BufferedImage image) {
        if (image.getType() == BufferedImage.TYPE_BYTE_GRAY) {
            return true;
        }
        int[] row = new int[image.getWidth()];
        for (int y = 0; y < image.getHeight(); y++) {
            Palette.rgbRow(image, y, row);
            for (int x = 0; x < image.getWidth(); x++) {
                int pixel = row[x];
                int red = (pixel >> 16) & 0xFF;
                if (red != ((pixel >> 8) & 0xFF) || red != (pixel & 0xFF)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The palette holds hival + 1 entries, capped at 2 to the bits: hival 99 at 8 bits gives 100
     * entries, hival 255 at 4 bits gives 16. Returns null when the mean error exceeds 6.0;
     * otherwise the indices keep the source space.
     */
    private static Encoded sourcePalette(
            PDIndexed indexed, int bitsPerComponent, BufferedImage image) throws IOException {
        int paletteSize =
                indexed.getCOSObject() instanceof COSArray array
                                && array.getObject(2) instanceof COSNumber number
                        ? Math.min(number.intValue() + 1, 1 << bitsPerComponent)
                        : 1 << bitsPerComponent;
        int[] palette = new int[paletteSize];
        for (int index = 0; index < paletteSize; index++) {
            float[] rgb = indexed.toRGB(new float[] {index});
            palette[index] =
                    channel(rgb[0]) << 16 | channel(rgb[1]) << 8 | channel(rgb[2]);
        }
        int width = image.getWidth();
        int height = image.getHeight();
        // The resized image may be byte gray when the decoded pixels were neutral, so it is
        // widened to RGB before matching.
        BufferedImage rgbImage = rawGrayToRgb(image);
        byte[] indices = Palette.indices(rgbImage, palette);
        if (Palette.meanError(rgbImage, palette, indices) > MAX_PALETTE_ERROR) {
            return null;
        }
        return flate(
                Palette.pack(indices, width, height, bitsPerComponent),
                1,
                bitsPerComponent,
                width,
                height,
                Output.SOURCE,
                null);
    }

    /**
     * Scales to 0 to 255 and clamps; 0.5 rounds 127.5 up to 128.
     */
    private static int channel(float value) {
        return Math.max(0, Math.min(255, Math.round(value * 255)));
    }

    /**
     * Deflates both the raw samples and a PNG-predicted form and keeps the smaller. Ties go to
     * plain data, which needs no DecodeParms.
     */
    private static Encoded flate(
            byte[] raw,
            int colors,
            int bits,
            int width,
            int height,
            Output output,
            int[] palette) {
        byte[] plain = deflated(raw);
        byte[] predicted =
                Predictors.deflatePng(
                        raw, new Predictors.Layout(colors, bits, width), -1, 9);
        if (plain.length <= predicted.length) {
            return new Encoded(plain, COSName.FLATE_DECODE, null, bits, width, height, output, palette);
        }
        COSDictionary dictionary = new COSDictionary();
        // Predictor 15 lets the decoder read the per-row PNG filter byte.
        dictionary.setInt(COSName.PREDICTOR, 15);
        dictionary.setInt(COSName.COLORS, colors);
        dictionary.setInt(COSName.BITS_PER_COMPONENT, bits);
        dictionary.setInt(COSName.COLUMNS, width);
        return new Encoded(predicted, COSName.FLATE_DECODE, dictionary, bits, width, height, output, palette);
    }

    /**
     * Builds [/Indexed sRGB hival lookup] with hival one less than the palette length. Calling
     * srgb() here creates the profile if it is still missing.
     */
    private COSArray indexedSrgb(int[] palette) throws IOException {
        COSArray array = new COSArray();
        array.add(COSName.INDEXED);
        array.add(srgb());
        array.add(COSInteger.get(palette.length - 1));
        array.add(new COSString(Palette.lookup(palette)));
        return array;
    }

    /**
     * Shrinks an image's soft mask to the new image size as 8-bit gray Flate in a new stream,
     * leaving the original mask for any other users. Masks with Matte or Decode entries are not
     * resampled.
     */
    private void resampleMask(COSStream stream, int width, int height) throws IOException {
        if (!(stream.getDictionaryObject(COSName.SMASK) instanceof COSStream smask)
                || smask.containsKey(MATTE)
                || smask.containsKey(COSName.DECODE)) {
            return;
        }
        String sizeKey = width + "x" + height;
        java.util.Map<String, COSObject> cache =
                resampledMasks.computeIfAbsent(smask, key -> new HashMap<>());
        COSObject cached = cache.get(sizeKey);
        if (cached != null) {
            stream.setItem(COSName.SMASK, cached);
            return;
        }
        PDImageXObject maskImage = new PDImageXObject(new PDStream(smask), null);
        // The mask must be strictly larger than the target in both dimensions, and small enough to
        // decode within Recoder.MAX_DECODED_BYTES.
        if (maskImage.getWidth() <= width
                || maskImage.getHeight() <= height
                || (long) maskImage.getWidth() * maskImage.getHeight() * 4
                        > Recoder.MAX_DECODED_BYTES) {
            return;
        }
        PDImageXObject source =
                Filters.brotli(smask.getItem(COSName.FILTER)) ? withoutBrotli(smask) : maskImage;
        BufferedImage image = source == null ? null : source.getImage();
        if (image == null) {
            return;
        }
        Encoded encoded =
                flate(
                        samples(resize(image, width, height, true).image),
                        1,
                        8,
                        width,
                        height,
                        Output.GRAY,
                        null);
        // The new mask is kept only if it is smaller than the stored one.
        if (encoded.data.length >= smask.getLength()) {
            return;
        }
        // Every other entry of the original mask is carried over; the filter, parms and length are
        // replaced by the new encoding.
        COSStream copy = new COSStream();
        for (java.util.Map.Entry<COSName, COSBase> entry : smask.entrySet()) {
            if (COSName.FILTER.equals(entry.getKey())
                    || COSName.DECODE_PARMS.equals(entry.getKey())
                    || COSName.LENGTH.equals(entry.getKey())) {
                continue;
            }
            copy.setItem(entry.getKey(), entry.getValue());
        }
        try (OutputStream out = copy.createRawOutputStream()) {
            out.write(encoded.data);
        }
        copy.setItem(COSName.FILTER, COSName.FLATE_DECODE);
        copy.setItem(COSName.DECODE_PARMS, encoded.parms);
        copy.setInt(COSName.WIDTH, width);
        copy.setInt(COSName.HEIGHT, height);
        copy.setInt(COSName.BITS_PER_COMPONENT, 8);
        copy.setItem(COSName.COLORSPACE, COSName.DEVICEGRAY);

        // The reference is cached under its size, so later images sharing this mask at the same
        // size reuse it.
        COSObject reference = fresh.add(copy);
        cache.put(sizeKey, reference);
        stream.setItem(COSName.SMASK, reference);
    }

    /**
     * Example: at quality 0.9 it tries 0.8, 0.7, 0.6 and 0.5, stopping once an attempt is within
     * the limit, and keeps the smallest seen. The 0.001 margin stops float drift from skipping the
     * 0.5 attempt.
     */
    private static byte[] noLargerThan(
            BufferedImage image, float quality, byte[] bytes, long limit) throws IOException {
        byte[] best = bytes;

        for (float q = quality - GRAY_QUALITY_STEP; best.length > limit && q >= LOWEST_GRAY_QUALITY - 0.001f; q -= GRAY_QUALITY_STEP) {
            byte[] candidate = jpeg(image, q);
            if (candidate.length < best.length) {
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Masks without an object key are left unchanged.
     */
    private void grayMatte(COSStream stream, PDColorSpace space) throws IOException {
        if (!(stream.getDictionaryObject(COSName.SMASK) instanceof COSStream smask)
                || !(smask.getDictionaryObject(MATTE) instanceof COSArray array)
                || smask.getKey() == null) {
            return;
        }
        float[] components = new float[array.size()];
        for (int i = 0; i < components.length; i++) {
            components[i] =
                    array.getObject(i) instanceof COSNumber n ? n.floatValue() : 0f;
        }
        // A component count that differs from the image's space falls back to black. Non-number
        // entries read as 0.
        float[] rgb =
                components.length == space.getNumberOfComponents()
                        ? space.toRGB(components)
                        : new float[3];
        COSArray grayMatte = new COSArray();
        // Example: an RGB matte of (1, 0, 0) becomes 0.30.
        grayMatte.add(new COSFloat(0.30f * rgb[0] + 0.59f * rgb[1] + 0.11f * rgb[2]));
        smask.setItem(MATTE, grayMatte);
        masks.add(smask);
    }

    /**
     * Creates the Flate-compressed ICCBased stream once, with N 3 and a DeviceRGB alternate, and
     * returns the same array to every later caller.
     */
    private COSArray srgb() throws IOException {
        if (srgb == null) {
            COSStream profile = new COSStream();
            try (OutputStream out = profile.createOutputStream(COSName.FLATE_DECODE)) {
                out.write(ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData());
            }
            profile.setInt(COSName.N, 3);
            profile.setItem(COSName.ALTERNATE, COSName.DEVICERGB);
            srgb = new COSArray();
            srgb.add(COSName.ICCBASED);
            srgb.add(fresh.add(profile));
        }
        return srgb;
    }

    /**
     * Indexed follows its base space. Separation counts when its colorant is None, and DeviceN
     * when all colorants are None, including an empty list, since allMatch is true on an empty
     * stream.
     */
    private static boolean invisible(PDColorSpace space) throws IOException {
        if (space instanceof PDIndexed indexed) {
            return invisible(indexed.getBaseColorSpace());
        }
        if (space instanceof PDSeparation separation) {
            return "None".equals(separation.getColorantName());
        }
        if (space instanceof PDDeviceN deviceN) {
            return deviceN.getColorantNames().stream().allMatch("None"::equals);
        }
        return false;
    }

    /**
     * Follows Indexed bases and the alternates of Separation and DeviceN down to a final space
     * with one component.
     */
    private static boolean rendersGray(PDColorSpace space) throws IOException {
        if (space instanceof PDIndexed indexed) {
            return rendersGray(indexed.getBaseColorSpace());
        }
        if (space instanceof PDSeparation separation) {
            return rendersGray(separation.getAlternateColorSpace());
        }
        if (space instanceof PDDeviceN deviceN) {
            return rendersGray(deviceN.getAlternateColorSpace());
        }
        return space.getNumberOfComponents() == 1;
    }

    private static boolean hasMattedMask(COSStream stream) {
        return stream.getDictionaryObject(COSName.SMASK) instanceof COSStream smask
                && smask.containsKey(MATTE);
    }

    /**
     * For single-filter JPX images with positive dictionary sizes, the dictionary values are used
     * only when the codestream header agrees. Otherwise, or on any read error, PDFBox's width and
     * height are used.
     */
    private static int[] size(PDImageXObject image) {
        COSStream cosObject = image.getCOSObject();
        int width = cosObject.getInt(COSName.WIDTH);
        int height = cosObject.getInt(COSName.HEIGHT);
        if (width <= 0 || height <= 0 || !onlyJpx(cosObject)) {
            return new int[] {image.getWidth(), image.getHeight()};
        }
        try (InputStream stream = cosObject.createRawInputStream()) {
            int[] decoded = JpxDecoder.size(stream.readAllBytes());
            return decoded[0] == width && decoded[1] == height
                    ? new int[] {width, height}
                    : new int[] {image.getWidth(), image.getHeight()};
        } catch (IOException | RuntimeException e) {
            return new int[] {image.getWidth(), image.getHeight()};
        }
    }

    /**
     * True for a lone JPXDecode name or a one-element array holding it.
     */
    private static boolean onlyJpx(COSStream stream) {
        COSBase filter = stream.getDictionaryObject(COSName.FILTER);
        if (filter instanceof COSArray array && array.size() == 1) {
            filter = array.getObject(0);
        }
        return COSName.JPX_DECODE.equals(filter);
    }

    /**
     * Matches the name anywhere in a filter chain.
     */
    private static boolean hasFilter(COSStream stream, COSName name) {
        COSBase filter = stream.getDictionaryObject(COSName.FILTER);
        if (filter instanceof COSArray array) {
            for (int i = 0; i < array.size(); i++) {
                if (name.equals(array.getObject(i))) {
                    return true;
                }
            }
            return false;
        }
        return name.equals(filter);
    }

    /**
     * Example: a 1,000 by 500 image samples every 7th column and 3rd row. Counting stops early at
     * MIN_COLOURS_FOR_JPEG.
     */
    private static int colours(BufferedImage image) {
        int stepX = Math.max(1, image.getWidth() / SAMPLE_GRID);
        int stepY = Math.max(1, image.getHeight() / SAMPLE_GRID);
        Set<Integer> colours = new HashSet<>();
        for (int y = 0; y < image.getHeight(); y += stepY) {
            for (int x = 0; x < image.getWidth(); x += stepX) {
                colours.add(image.getRGB(x, y) & 0xFFFFFF);
                if (colours.size() >= MIN_COLOURS_FOR_JPEG) {
                    return colours.size();
                }
            }
        }
        return colours.size();
    }

    /**
     * Encodes at 0.75, decodes again, and builds a histogram of each sample's largest channel
     * difference. A size mismatch or unreadable result fails.
     */
    private static boolean survivesJpeg(BufferedImage image) throws IOException {
        BufferedImage decoded = decodeJpeg(jpeg(image, TRIAL_QUALITY));
        if (decoded == null
                || decoded.getWidth() != image.getWidth()
                || decoded.getHeight() != image.getHeight()) {
            return false;
        }
        int stepX = Math.max(1, image.getWidth() / (SAMPLE_GRID * 2));
        int stepY = Math.max(1, image.getHeight() / (SAMPLE_GRID * 2));
        int[] histogram = new int[256];
        int samplesTaken = 0;
        for (int y = 0; y < image.getHeight(); y += stepY) {
            for (int x = 0; x < image.getWidth(); x += stepX) {
                int rgb = image.getRGB(x, y);
                int rgb1 = decoded.getRGB(x, y);
                histogram[
                        Math.max(
                                Math.abs(((rgb >> 16) & 0xFF) - ((rgb1 >> 16) & 0xFF)),
                                Math.max(
                                        Math.abs(((rgb >> 8) & 0xFF) - ((rgb1 >> 8) & 0xFF)),
                                        Math.abs((rgb & 0xFF) - (rgb1 & 0xFF))))]++;
                samplesTaken++;
            }
        }
        // At most one percent of the samples may be off by more than the edge error.
        int allowed = samplesTaken / 100;
        // Example: 10,000 samples allow 100; a 101st sample off by more than 32 fails. Under 100
        // samples, a single such sample fails.
        for (int level = 255; level > MAX_JPEG_EDGE_ERROR; level--) {
            allowed -= histogram[level];
            if (allowed < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * halved is the last power-of-two reduction, kept only when it differs from the final size.
     */
    private record Resized(BufferedImage image, BufferedImage halved) {}

    /**
     * Halves while both halves stay at or above the target, then draws once to the exact size.
     * Example: 1,000 by 800 to 300 by 240 halves once to 500 by 400, then draws 300 by 240,
     * keeping 500 by 400 as halved.
     */
    private static Resized resize(
            BufferedImage image, int targetWidth, int targetHeight, boolean toGray) {
        BufferedImage scaled = rawGrayToRgb(image);
        int width = scaled.getWidth();
        int height = scaled.getHeight();
        boolean halved = false;
        while (width / 2 >= targetWidth && height / 2 >= targetHeight) {
            width /= 2;
            height /= 2;
            scaled = draw(scaled, width, height);
            halved = true;
        }
        BufferedImage half = halved && (width != targetWidth || height != targetHeight) ? scaled : null;
        // The final draw also runs when the type is not INT_RGB, so the scaled image is always
        // INT_RGB before any gray conversion.
        if (width != targetWidth || height != targetHeight || scaled.getType() != BufferedImage.TYPE_INT_RGB) {
            scaled = draw(scaled, targetWidth, targetHeight);
        }
        if (toGray) {
            return new Resized(
                    toGray(scaled), half == null ? null : toGray(half));
        }
        return new Resized(scaled, half);
    }

    /**
     * Other image types are returned as the same object, not copied.
     */
    private static BufferedImage rawGrayToRgb(BufferedImage image) {
        if (image.getType() != BufferedImage.TYPE_BYTE_GRAY) {
            return image;
        }
        BufferedImage rgb =
                new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        WritableRaster raster = image.getRaster();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int sample = raster.getSample(x, y, 0);
                rgb.setRGB(x, y, (sample << 16) | (sample << 8) | sample);
            }
        }
        return rgb;
    }

    private static BufferedImage toGray(BufferedImage image) {
        BufferedImage gray =
                new BufferedImage(
                        image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
        WritableRaster raster = gray.getRaster();
        int[] row = new int[image.getWidth()];
        for (int y = 0; y < image.getHeight(); y++) {
            Palette.rgbRow(image, y, row);
            for (int x = 0; x < image.getWidth(); x++) {
                int pixel = row[x];

                // Integer luma weights; pure red 255 becomes 76.
                row[x] =
                        (((pixel >> 16) & 0xFF) * 299
                                        + ((pixel >> 8) & 0xFF) * 587
                                        + (pixel & 0xFF) * 114)
                                / 1000;
            }
            raster.setSamples(0, y, row.length, 1, 0, row);
        }
        return gray;
    }

    /**
     * Bilinear interpolation with the quality hint; the output is always TYPE_INT_RGB.
     */
    private static BufferedImage draw(BufferedImage image, int width, int height) {
        BufferedImage target = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = target.createGraphics();
        try {
            g.setRenderingHint(
                    RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(
                    RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.drawImage(image, 0, 0, width, height, null);
        } finally {
            g.dispose();
        }
        return target;
    }

    /**
     * Interleaves RGB bytes per pixel, or one byte per pixel for byte-gray images, as Flate
     * candidates expect.
     */
    private static byte[] samples(BufferedImage image) {
        boolean gray = image.getType() == BufferedImage.TYPE_BYTE_GRAY;
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] out = new byte[width * height * (gray ? 1 : 3)];
        int pos = 0;
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            if (!gray) {
                Palette.rgbRow(image, y, row);
            }
            for (int x = 0; x < width; x++) {
                if (gray) {
                    out[pos++] = (byte) image.getRaster().getSample(x, y, 0);
                } else {
                    int pixel = row[x];
                    out[pos++] = (byte) (pixel >> 16);
                    out[pos++] = (byte) (pixel >> 8);
                    out[pos++] = (byte) pixel;
                }
            }
        }
        return out;
    }

    /**
     * Best-compression zlib output in 64 KB chunks. end() releases the Deflater's native memory
     * even on failure.
     */
    private static byte[] deflated(byte[] data) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        try {
            deflater.setInput(data);
            deflater.finish();
            java.io.ByteArrayOutputStream stream =
                    new java.io.ByteArrayOutputStream(data.length / 4 + 64);
            byte[] chunk = new byte[64 * 1024];
            while (!deflater.finished()) {
                stream.write(chunk, 0, deflater.deflate(chunk));
            }
            return stream.toByteArray();
        } finally {
            deflater.end();
        }
    }

    /**
     * Looks up the reader paired with the chosen JPEG writer. The writer is only used for that
     * lookup and is disposed at once. Returns null when no reader exists.
     */
    private static BufferedImage decodeJpeg(byte[] data) throws IOException {
        ImageWriter writer = jpegWriter();
        ImageReader imageReader = ImageIO.getImageReader(writer);
        writer.dispose();
        if (imageReader == null) {
            return null;
        }
        try (ImageInputStream stream =
                new MemoryCacheImageInputStream(new java.io.ByteArrayInputStream(data))) {
            imageReader.setInput(stream, true, true);
            return imageReader.read(0);
        } finally {
            imageReader.dispose();
        }
    }

    // Prefers the JDK's own JPEG writer over other registered plugins.
    private static javax.imageio.ImageWriter jpegWriter() {
        // next() throws NoSuchElementException when no JPEG writer is registered; tryRewrite
        // counts that as a failure.
        Iterator<javax.imageio.ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
        javax.imageio.ImageWriter writer = writers.next();
        if (writer.getClass().getName().startsWith(JDK_PLUGINS)) {
            return writer;
        }
        while (writers.hasNext()) {
            javax.imageio.ImageWriter writer1 = writers.next();
            if (writer1.getClass().getName().startsWith(JDK_PLUGINS)) {
                // The first writer is disposed when a later JDK writer replaces it.
                writer.dispose();
                return writer1;
            }
            writer1.dispose();
        }
        return writer;
    }

    /**
     * Returns null over the sample cap. Otherwise it encodes aiming at the quality measured from
     * the JPEG, passing the JPEG length to the encoder.
     */
    private static byte[] jpx(BufferedImage image, byte[] jpegBytes, boolean gray)
            throws IOException {
        long samples = (long) image.getWidth() * image.getHeight() * (gray ? 1 : 3);
        if (samples > MAX_JPX_SAMPLES) {
            return null;
        }
        JpxEncoder.Planes planes = JpxEncoder.planes(image);
        JpxEncoder.Target target = target(planes, jpegBytes, gray);
        return target == null ? null : JpxEncoder.encodeAsClose(planes, target, jpegBytes.length);
    }

    /**
     * Decodes the JPEG back and compares it plane by plane with the original. Returns null when it
     * cannot be read or when the dimensions or component counts differ.
     */
    private static JpxEncoder.Target target(
            JpxEncoder.Planes planes, byte[] jpegBytes, boolean gray) throws IOException {
        BufferedImage image = decodeJpeg(jpegBytes);
        if (image == null || planes.depths().length != (gray ? 1 : 3)) {
            return null;
        }
        JpxEncoder.Planes decodedPlanes = JpxEncoder.planes(image);
        if (decodedPlanes.width() != planes.width()
                || decodedPlanes.height() != planes.height()
                || decodedPlanes.depths().length != planes.depths().length) {
            return null;
        }
        return JpxEncoder.target(planes, decodedPlanes);
    }

    /**
     * Writes one JPEG at the given explicit quality. The writer is disposed after each call, so
     * each call obtains a fresh one.
     */
    private static byte[] jpeg(BufferedImage image, float quality) throws IOException {
        ImageWriter writer = jpegWriter();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try (ImageOutputStream out = new MemoryCacheImageOutputStream(stream)) {
            ImageWriteParam defaultWriteParam = writer.getDefaultWriteParam();
            defaultWriteParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            defaultWriteParam.setCompressionQuality(quality);
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), defaultWriteParam);
        } finally {
            writer.dispose();
        }
        return stream.toByteArray();
    }
}
