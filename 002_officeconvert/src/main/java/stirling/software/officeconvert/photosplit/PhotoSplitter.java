package stirling.software.officeconvert.photosplit;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.SampleModel;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;

import stirling.software.officeconvert.extract.GuardedRenderer;
import stirling.software.officeconvert.extract.PdfFiles;
import stirling.software.officeconvert.memory.Admission;

/**
 * Splits scans with several photos on one sheet into the individual photos.
 *
 * <p>The method is picked with {@link Options#method}. All photos of a page are worked out before
 * any is written, and every output name is checked before any file is made.
 */
public final class PhotoSplitter {

    /** The default pixel limit for one page or image, a guard against running out of memory. */
    public static final long MAX_PIXELS = 100_000_000L;

    /** Most pages or frames read from one source. */
    static volatile int maxPages = 1000;

    /** Class name prefix of the JDK's own image readers. */
    private static final String JDK_READERS = "com.sun.imageio.plugins.";

    /** Most pixels the analysis works on. */
    private static final long ANALYSIS_PIXELS = 4_500_000L;

    /** Bytes the analysis holds per analysed pixel. */
    private static final long ANALYSIS_BYTES_PER_PIXEL = 24L;

    /** How a source is split. */
    public enum Method {
        /** Finds photos and cuts around each. */
        STRAIGHTEN,
        /** Cuts the photos with the script method. */
        SCRIPT
    }

    /**
     * What the splitter looks for. {@link #defaults()} gives the standard settings.
     *
     * @param angleThreshold angle threshold in degrees
     * @param tolerance 0 to 255. A pixel this far from the background is photo
     * @param minArea fewest pixels a photo needs
     * @param minContourArea smallest contour worth tracing, in pixels
     * @param borderSize border size in pixels, 0 or more
     * @param dpi resolution for rendering PDF pages, above 0 and at most 2400
     * @param overwrite replace existing files rather than fail
     * @param method how the source is split
     * @param maxPixels most pixels one page or image may have; PDF pages are rendered at a lower
     *     resolution to fit
     */
    public record Options(
            int angleThreshold,
            int tolerance,
            int minArea,
            int minContourArea,
            int borderSize,
            float dpi,
            boolean overwrite,
            Method method,
            long maxPixels) {
        /** Rejects an option out of range. */
        public Options {
            Objects.requireNonNull(method, "method");
            if (tolerance < 0 || tolerance > 255) {
                throw new IllegalArgumentException("tolerance must be 0 to 255, was " + tolerance);
            }
            if (minArea < 0) {
                throw new IllegalArgumentException("minArea must be 0 or more, was " + minArea);
            }
            if (minContourArea < 0) {
                throw new IllegalArgumentException(
                        "minContourArea must be 0 or more, was " + minContourArea);
            }
            if (borderSize < 0) {
                throw new IllegalArgumentException("borderSize must be 0 or more, was " + borderSize);
            }
            if (!(dpi > 0 && dpi <= 2400)) {
                throw new IllegalArgumentException("dpi must be above 0 and at most 2400, was " + dpi);
            }
            if (maxPixels <= 0) {
                throw new IllegalArgumentException("maxPixels must be above 0, was " + maxPixels);
            }
        }

        /** Options with the default pixel limit, {@link PhotoSplitter#MAX_PIXELS}. */
        public Options(
                int angleThreshold,
                int tolerance,
                int minArea,
                int minContourArea,
                int borderSize,
                float dpi,
                boolean overwrite,
                Method method) {
            this(
                    angleThreshold,
                    tolerance,
                    minArea,
                    minContourArea,
                    borderSize,
                    dpi,
                    overwrite,
                    method,
                    MAX_PIXELS);
        }

        /**
         * Angle threshold 10, tolerance 30, {@code minArea} 10000 pixels, {@code minContourArea}
         * 500 pixels, no border, 300 dpi, no overwriting, {@link Method#STRAIGHTEN} and the default
         * pixel limit.
         */
        public static Options defaults() {
            return new Options(10, 30, 10000, 500, 0, 300f, false, Method.STRAIGHTEN, MAX_PIXELS);
        }

        /** These options with an angle threshold of {@code degrees}. */
        public Options angleThreshold(int degrees) {
            return new Options(degrees, tolerance, minArea, minContourArea, borderSize, dpi, overwrite, method, maxPixels);
        }

        /** These options with a tolerance of {@code levels}. */
        public Options tolerance(int levels) {
            return new Options(angleThreshold, levels, minArea, minContourArea, borderSize, dpi, overwrite, method, maxPixels);
        }

        /** These options with a floor of {@code pixels} pixels on each photo. */
        public Options minArea(int pixels) {
            return new Options(
                    angleThreshold,
                    tolerance,
                    pixels,
                    minContourArea,
                    borderSize,
                    dpi,
                    overwrite,
                    method,
                    maxPixels);
        }

        /** These options with a smallest contour of {@code pixels} pixels. */
        public Options minContourArea(int pixels) {
            return new Options(
                    angleThreshold,
                    tolerance,
                    minArea,
                    pixels,
                    borderSize,
                    dpi,
                    overwrite,
                    method,
                    maxPixels);
        }

        /** These options with a border size of {@code pixels} pixels. */
        public Options borderSize(int pixels) {
            return new Options(
                    angleThreshold,
                    tolerance,
                    minArea,
                    minContourArea,
                    pixels,
                    dpi,
                    overwrite,
                    method,
                    maxPixels);
        }

        /** These options rendering PDF pages at {@code pdfRenderDpi} DPI. */
        public Options dpi(float pdfRenderDpi) {
            return new Options(
                    angleThreshold,
                    tolerance,
                    minArea,
                    minContourArea,
                    borderSize,
                    pdfRenderDpi,
                    overwrite,
                    method,
                    maxPixels);
        }

        /** These options replacing existing files when {@code replaceExisting} is set. */
        public Options overwrite(boolean replaceExisting) {
            return new Options(
                    angleThreshold,
                    tolerance,
                    minArea,
                    minContourArea,
                    borderSize,
                    dpi,
                    replaceExisting,
                    method,
                    maxPixels);
        }

        /** These options splitting with {@code how}. */
        public Options method(Method how) {
            return new Options(
                    angleThreshold,
                    tolerance,
                    minArea,
                    minContourArea,
                    borderSize,
                    dpi,
                    overwrite,
                    how,
                    maxPixels);
        }

        /** These options with a limit of {@code pixels} pixels. */
        public Options maxPixels(long pixels) {
            return new Options(
                    angleThreshold,
                    tolerance,
                    minArea,
                    minContourArea,
                    borderSize,
                    dpi,
                    overwrite,
                    method,
                    pixels);
        }
    }

    /**
     * One photo as cut from the scan.
     *
     * @param image photo itself
     * @param corners the four corners, clockwise from the top left of the photo in the scan
     * @param angle angle the photo was rotated by
     */
    public record Photo(BufferedImage image, List<Point2D.Double> corners, double angle) {
        public Photo {
            Objects.requireNonNull(image, "image");
            corners = List.copyOf(corners);
        }

        /** A photo whose corners form a rectangle along the scan's axes. */
        static Photo of(
                BufferedImage image, double x, double y, double w, double h, double angle) {
            return new Photo(
                    image,
                    List.of(
                            new Point2D.Double(x, y),
                            new Point2D.Double(x + w, y),
                            new Point2D.Double(x + w, y + h),
                            new Point2D.Double(x, y + h)),
                    angle);
        }
    }

    private PhotoSplitter() {}

    /**
     * The photos of one already decoded scan, split by the method in {@code options}.
     *
     * @throws IllegalArgumentException when the scan has more than {@link Options#maxPixels} pixels
     * @throws CancellationException when the running thread is interrupted
     */
    public static List<Photo> split(BufferedImage scan, Options options) {
        Objects.requireNonNull(options, "options");
        checkpoint();
        check(scan, options.maxPixels());
        return options.method() == Method.SCRIPT
                ? ScriptMethod.split(Source.of(scan), options)
                : StraightenMethod.split(Source.of(scan), options);
    }

    /** Fails when the scan has more than {@code maxPixels} pixels. */
    private static void check(BufferedImage scan, long maxPixels) {
        Objects.requireNonNull(scan, "scan");
        if ((long) scan.getWidth() * scan.getHeight() > maxPixels) {
            throw new IllegalArgumentException(
                    "scan has " + ((long) scan.getWidth()) * scan.getHeight()
                            + " pixels; the limit is " + maxPixels);
        }
    }

    /**
     * Splits {@code input} into {@code outputDirectory}, named after it.
     *
     * @return the files written, in reading order
     * @throws IOException when the file cannot be read or a photo cannot be written
     */
    public static List<Path> split(Path input, Path outputDirectory, Options options)
            throws IOException {
        Objects.requireNonNull(input, "input");
        return split(input, outputDirectory, baseName(input), options);
    }

    /**
     * Splits {@code input}, writing {@code baseName}{@code _1.png}, {@code baseName}{@code _2.png}
     * and so on, numbered over the whole input so the photos of all pages stay in reading order.
     *
     * @return the files written, in reading order
     * @throws IOException when the file cannot be read or a photo cannot be written
     */
    public static List<Path> split(
            Path input, Path outputDirectory, String baseName, Options options) throws IOException {
        Objects.requireNonNull(input, "input");
        Objects.requireNonNull(outputDirectory, "outputDirectory");
        Objects.requireNonNull(baseName, "baseName");
        Objects.requireNonNull(options, "options");
        // Must be a single file name: no path separators and no NUL character
        if (baseName.isEmpty()
                || baseName.indexOf('/') >= 0
                || baseName.indexOf('\\') >= 0
                || baseName.indexOf(0) >= 0) {
            throw new IllegalArgumentException(
                    "baseName must be a plain file name, was '" + baseName + "'");
        }
        try {
            checkpoint();
            return splitFile(input, outputDirectory, baseName, options);
        } catch (CancellationException stopped) {
            // Stopped early, not failed, so it is thrown as such rather than as a plain IOException
            InterruptedIOException asked =
                    new InterruptedIOException("Photo splitting interrupted");
            asked.initCause(stopped);
            throw asked;
        } catch (RuntimeException e) {
            // Runtime failures of decoding, analysis and writing reach the caller as IOException,
            // with the cause kept.
            throw new IOException("Photo splitting failed: " + e, e);
        }
    }

    /**
     * Throws {@link CancellationException} when the current thread, or the thread that started
     * the parallel work, has been interrupted.
     */
    static void checkpoint() {
        if (Thread.currentThread().isInterrupted() || Parallel.ownerInterrupted()) {
            throw new CancellationException("Photo splitting interrupted");
        }
    }

    private static List<Path> splitFile(Path input, Path out, String base, Options options)
            throws IOException {
        Files.createDirectories(out);
        List<Path> written = new ArrayList<>();
        if (isPdf(input)) {
            try (PDDocument doc = PdfFiles.open(input, null)) {
                GuardedRenderer renderer = new GuardedRenderer(doc, "splitting photos");
                renderer.setSubsamplingAllowed(true);
                int pages = doc.getNumberOfPages();
                if (pages > maxPages) {
                    throw new IOException(
                            input.getFileName()
                                    + " has more than "
                                    + maxPages
                                    + " pages; the limit is "
                                    + maxPages);
                }
                for (int p = 0; p < pages; p++) {
                    checkpoint();
                    PDPage pd = doc.getPage(p);
                    PDRectangle box = pd.getCropBox();
                    float dpi = pageDpi(box, options.dpi(), options.maxPixels());
                    long px =
                            (long) Math.ceil(box.getWidth() / 72.0 * dpi)
                                    * (long) Math.ceil(box.getHeight() / 72.0 * dpi);
                    String label = input.getFileName() + " page " + (p + 1);
                    // Refused before the raster is made
                    if (px > options.maxPixels()) {
                        throw new IOException(
                                label
                                        + " would be drawn with "
                                        + px
                                        + " pixels; the limit is "
                                        + options.maxPixels());
                    }
                    // The raster and the analysis are admitted together
                    long bytes = peakBytes(px, 4 * px, false, options.method());
                    budget(label, bytes);
                    Admission.Ticket ticket = Admission.jvm().enter(bytes);
                    try {
                        write(
                                source(
                                        renderer.draw(p, dpi / 72f, ImageType.RGB), options),
                                options,
                                out,
                                base,
                                written);
                    } finally {
                        ticket.close();
                    }
                }
            }
        } else {
            splitImage(input, options, out, base, written);
        }
        checkpoint();
        return written;
    }

    /** Lowers the resolution until the page has {@code maxPixels} pixels or fewer. */
    static float pageDpi(PDRectangle box, float dpi, long maxPixels) {
        double w = Math.ceil(box.getWidth() / 72.0 * dpi);
        double h = Math.ceil(box.getHeight() / 72.0 * dpi);
        if (w * h <= maxPixels) {
            return dpi;
        }
        float fitted = (float) (dpi * Math.sqrt(maxPixels / (w * h)) * 0.999);
        // Step down until the rounded-up page size fits, but no further than 90% of the estimate
        float floor = fitted * 0.9f;
        while (fitted > floor && pixels(box, fitted) > maxPixels) {
            fitted *= 0.999f;
        }
        return fitted;
    }

    private static double pixels(PDRectangle box, float dpi) {
        return Math.ceil(box.getWidth() / 72.0 * dpi) * Math.ceil(box.getHeight() / 72.0 * dpi);
    }

    private static Source source(BufferedImage scan, Options options) {
        checkpoint();
        check(scan, options.maxPixels());
        return Source.of(scan);
    }

    private static void write(Source source, Options options, Path dir, String base, List<Path> written)
            throws IOException {
        checkpoint();
        // All photos are cut before any is written
        List<Picture> photos = new ArrayList<>();
        if (options.method() == Method.SCRIPT) {
            for (ScriptMethod.Cut cut : ScriptMethod.cuts(source, options)) {
                photos.add(cut.picture());
            }
        } else {
            for (RotatedRect rect : StraightenMethod.find(source, options)) {
                photos.add(StraightenMethod.view(source, rect));
            }
        }
        // Every name is settled before any file is made, so a name that is already taken fails the
        // page before any of its photos is written.
        List<Path> targets = new ArrayList<>();
        for (int i = 0; i < photos.size(); i++) {
            Path target = dir.resolve(base + "_" + (written.size() + i + 1) + ".png");
            if (!options.overwrite() && Files.exists(target)) {
                throw new FileAlreadyExistsException(target.toString());
            }
            targets.add(target);
        }
        try {
            Parallel.each(
                    photos.size(),
                    i -> {
                        try {
                            writeImage(photos.get(i), targets.get(i), options.overwrite());
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    });
        } catch (RuntimeException e) {
            // A write failure is rethrown as the IOException it wraps
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                if (cause instanceof UncheckedIOException failed) {
                    throw failed.getCause();
                }
            }
            throw e;
        }
        written.addAll(targets);
    }

    /** Writes {@code image} as a PNG to {@code target}. */
    static void writeImage(BufferedImage image, Path target, boolean overwrite) throws IOException {
        writeImage(Source.of(image), target, overwrite);
    }

    private static void writeImage(Picture image, Path target, boolean overwrite) throws IOException {
        checkpoint();
        // The photo is written to a temporary file beside the target and then moved into place,
        // so a failed write leaves no partial file under the target name.
        Path part =
                Files.createTempFile(
                        target.toAbsolutePath().getParent(), ".photo-", ".part");
        try {
            try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(part), 65536)) {
                PngWriter.write(image, out);
            }
            // Stop before the file gets its name when cancelled meanwhile
            checkpoint();
            if (overwrite) {
                PdfFiles.moveIntoPlace(part, target);
            } else {
                Files.move(part, target);
            }
        } finally {
            Files.deleteIfExists(part);
        }
    }

    /**
     * Estimated peak bytes needed to split a source of {@code pixels} pixels whose decoded image
     * takes {@code decoded} bytes: the decoded image plus the analysis work, and the RGB copy when
     * the image has to be {@code converted}. The analysis covers at most {@code ANALYSIS_PIXELS}
     * pixels; {@link Method#SCRIPT} needs at least a byte per source pixel.
     */
    static long peakBytes(long pixels, long decoded, boolean converted, Method method) {
        long analysis = ANALYSIS_BYTES_PER_PIXEL * Math.min(pixels, ANALYSIS_PIXELS);
        long work = method == Method.SCRIPT ? Math.max(pixels, analysis) : analysis;
        if (!converted) {
            return decoded + work;
        }
        // The copy exists together with the decoded image first and with the work afterwards
        long copy = 4 * pixels;
        return Math.max(decoded + copy, copy + work);
    }

    /**
     * Bytes a decoded image of {@code pixels} pixels takes, from the bits per pixel of the
     * reader's declared image type.
     */
    static long decodedBytes(ImageTypeSpecifier type, long pixels) {
        SampleModel model = type.getSampleModel(1, 1);
        long bits =
                model instanceof MultiPixelPackedSampleModel packed
                        ? packed.getPixelBitStride()
                        : (long) model.getNumDataElements()
                                * DataBuffer.getDataTypeSize(model.getDataType());
        return (bits * pixels + 7) / 8;
    }

    /** Whether an image of this type is copied before it is split. */
    private static boolean converted(ImageTypeSpecifier type) {
        return switch (type.getBufferedImageType()) {
            case BufferedImage.TYPE_INT_RGB,
                    BufferedImage.TYPE_INT_ARGB,
                    BufferedImage.TYPE_3BYTE_BGR,
                    BufferedImage.TYPE_4BYTE_ABGR,
                    BufferedImage.TYPE_BYTE_GRAY -> false;
            default -> true;
        };
    }

    /**
     * Refuses work that needs more than the JVM's maximum heap. A JVM without a maximum is not
     * checked.
     */
    static void budget(String label, long bytes) throws IOException {
        long max = Runtime.getRuntime().maxMemory();
        if (max != Long.MAX_VALUE && bytes > max) {
            throw new Refused(
                    label + " needs about " + (bytes >> 20) + " MB of memory to split; the limit is "
                            + (max >> 20) + "");
        }
    }

    /**
     * State of one frame being read: the admission ticket held while it is split, and whether its
     * format can have further frames.
     */
    private static final class Page {
        Admission.Ticket ticket;
        boolean paged;

        void release() {
            if (ticket != null) {
                ticket.close();
                ticket = null;
            }
        }
    }

    /** A decode refused by the splitter's own limits, which no other reader is tried for. */
    private static final class Refused extends IOException {
        Refused(String message) {
            super(message);
        }
    }

    private static void splitImage(Path input, Options options, Path out, String base, List<Path> written)
            throws IOException {
        // Frames are read one at a time until none is left; only formats with several frames go
        // past the first.
        int pageIndex = 0;
        while (true) {
            checkpoint();
            Page held = new Page();
            try {
                Source source = readPage(input, pageIndex, options, held);
                if (source == null) {
                    return;
                }
                write(source, options, out, base, written);
            } finally {
                held.release();
            }
            if (!held.paged) {
                return;
            }
            pageIndex++;
        }
    }

    private static Source readPage(Path input, int pageIndex, Options options, Page pinned)
            throws IOException {
        List<ImageReader> readers;
        // This stream only finds the readers; each reader opens its own stream to decode.
        try (InputStream in = Files.newInputStream(input);
                ImageInputStream stream = ImageIO.createImageInputStream(in)) {
            if (stream == null) {
                throw new IOException("cannot read " + input);
            }
            readers = readerOrder(ImageIO.getImageReaders(stream));
        }
        if (readers.isEmpty()) {
            throw new IOException(
                    input.getFileName() + " is not a PDF or an image this reader knows");
        }
        BufferedImage image = null;
        boolean read = false;
        List<Throwable> failures = new ArrayList<>();
        try {
            for (ImageReader reader : readers) {
                try {
                    image = decode(input, pageIndex, options, pinned, reader);
                    read = true;
                    break;
                } catch (InterruptedIOException | Refused | CancellationException e) {
                    throw e;
                } catch (IOException | RuntimeException | StackOverflowError e) {
                    // A ticket admitted for the failed decode is released before the next reader
                    // is tried.
                    pinned.release();
                    failures.add(e);
                }
            }
        } finally {
            for (ImageReader reader : readers) {
                reader.dispose();
            }
        }
        if (!read) {
            throw unreadable(input, failures);
        }
        return image == null ? null : source(image, options);
    }

    /** The one frame a reader decodes, admitted before the decoded pixels are held. */
    private static BufferedImage decode(Path input, int frame, Options options, Page pinned,
            ImageReader reader) throws IOException {
        // Read straight from the file when it is on the default file system
        try (ImageInputStream stream =
                input.getFileSystem() == FileSystems.getDefault()
                        ? new FileImageInputStream(input.toFile())
                        : ImageIO.createImageInputStream(Files.newInputStream(input))) {
            reader.setInput(stream, true, true);
            String format = reader.getFormatName();
            pinned.paged = "".equalsIgnoreCase(format) || "tiff".equalsIgnoreCase(format);
            // No frame at this index ends the file
            if (frame > 0 && !hasImage(reader, frame)) {
                return null;
            }
            if (frame == maxPages) {
                throw new Refused(
                        input.getFileName()
                                + " has more than "
                                + maxPages
                                + " pages; the limit is "
                                + maxPages);
            }
            String label =
                    frame == 0
                            ? input.getFileName().toString()
                            : input.getFileName() + " page " + (frame + 1);
            long pixels = (long) reader.getWidth(frame) * reader.getHeight(frame);
            if (pixels > options.maxPixels()) {
                throw new Refused(
                        label + " has " + pixels + " pixels; the limit is " + options.maxPixels());
            }
            long bytes = peakBytes(pixels, 4 * pixels, true, options.method());
            Iterator<ImageTypeSpecifier> types =
                    reader.getImageTypes(frame);
            if (types != null && types.hasNext()) {
                ImageTypeSpecifier type = types.next();
                // Charged by the type the reader declares, and the copy only when that type needs
                // converting.
                bytes = peakBytes(pixels, decodedBytes(type, pixels), converted(type), options.method());
                budget(label, bytes);
            }
            pinned.ticket = Admission.jvm().enter(bytes);
            return reader.read(frame);
        } finally {
            // Detach the stream so the reader does not keep it
            reader.setInput(null);
        }
    }

    /**
     * The readers in the order they are tried: the JDK's own first, then other readers, and the
     * JAI readers last.
     */
    static List<ImageReader> readerOrder(Iterator<ImageReader> readers) {
        List<ImageReader> ordered = new ArrayList<>();
        readers.forEachRemaining(ordered::add);
        ordered.sort(Comparator.comparingInt(PhotoSplitter::readerRank));
        return ordered;
    }

    private static final List<String> JAI_READERS =
            List.of("com.github.jaiimageio.", "com.sun.media.imageioimpl.");

    private static int readerRank(ImageReader reader) {
        String name = reader.getClass().getName();
        if (name.startsWith(JDK_READERS)) {
            return 0;
        }
        for (String prefix : JAI_READERS) {
            if (name.startsWith(prefix)) {
                return 2;
            }
        }
        return 1;
    }

    /**
     * The error for a file no reader could decode: the first reader's failure, with the failures
     * of the others suppressed.
     */
    private static IOException unreadable(Path input, List<Throwable> failures) {
        Throwable first = failures.get(0);
        IOException error =
                first instanceof IOException io
                        ? io
                        : new IOException(
                                input.getFileName() + " could not be read: " + first, first);
        for (Throwable other : failures.subList(1, failures.size())) {
            error.addSuppressed(other);
        }
        return error;
    }

    /** Whether the reader has a frame at {@code frame}. */
    private static boolean hasImage(ImageReader reader, int frame) throws IOException {
        try {
            reader.getWidth(frame);
            return true;
        } catch (IndexOutOfBoundsException past) {
            return false;
        }
    }

    /** Whether the file's first bytes look like a PDF rather than an image. */
    private static boolean isPdf(Path input) throws IOException {
        try (InputStream in = Files.newInputStream(input)) {
            String magic =
                    new String(in.readNBytes(1024), StandardCharsets.ISO_8859_1);
            return !isImage(magic) && magic.contains("");
        }
    }

    /** Whether the first bytes match a known image signature. */
    private static boolean isImage(String magic) {
        return magic.startsWith("")
                || magic.startsWith("")
                || magic.startsWith("")
                || magic.startsWith("")
                || magic.startsWith("")
                || magic.startsWith("")
                || magic.startsWith("")
                || (magic.startsWith("RIFF") && magic.startsWith("", 8));
    }

    /** The file name of {@code input} without its extension. */
    public static String baseName(Path input) {
        String name = input.getFileName().toString();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
