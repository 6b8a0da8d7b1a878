/*
 * Converts SVG and gzip-compressed SVGZ images into a one-page PDF. Detection uses the explicit
 * format when one is given, otherwise the file extension. Before rendering, the file is capped at
 * MAX_BYTES both as stored and as unpacked, with gzip input inflated only far enough to tell. The
 * unpacked size drives the memory estimate that Admission reserves. SvgPages then draws the raw
 * file bytes into a PdfOutput, which is saved to the caller's stream.
 */
package stirling.software.officeconvert.topdf;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

import stirling.software.officeconvert.memory.Admission;
import stirling.software.officeconvert.topdf.html.SvgPages;
import stirling.software.officeconvert.topdf.pdf.PdfOutput;

/** Renders standalone SVG (and gzip-compressed SVGZ) images for {@link OfficeToPdf}. */
final class SvgInput {
    /** The largest SVG (and largest unpacked SVGZ) file accepted for conversion. */
    static final long MAX_BYTES = 64L * 1024 * 1024;

    private SvgInput() {}

    static boolean is(Path source, OfficeToPdf.Format format) {
        // An explicit format always decides. The extension check applies only when format is null,
        // as in estimate(Path).
        if (format != null) return format == OfficeToPdf.Format.SVG;
        Path name = source.getFileName();
        String file = name == null ? "" : name.toString().toLowerCase(Locale.ROOT);
        return file.endsWith(".svg") || file.endsWith(".svgz");
    }

    /**
     * For example, 1 MiB unpacked gives 12 + 48 + 48 = 108 MiB. A negative size is treated as
     * zero, giving 60 MiB.
     */
    static long estimate(long unpackedBytes) {
        // 12 MiB fixed footprint, 48 bytes per unpacked input byte and a 48 MiB reserve;
        // an overflowing sum saturates at Long.MAX_VALUE
        long estimate = 12L * 1024 * 1024 + Math.max(0, unpackedBytes) * 48 + 48L * 1024 * 1024;
        return estimate < 0 ? Long.MAX_VALUE : estimate;
    }

    static Long estimate(Path source) throws IOException {
        return is(source, null) ? estimate(unpacked(source)) : null;
    }

    /**
     * Measures the document's uncompressed size, inflating a gzip stream only until it passes
     * {@link #MAX_BYTES}; a plain file's size is its own size.
     */
    private static long unpacked(Path source) throws IOException {
        long compressed = Files.size(source);
        try (InputStream input = new BufferedInputStream(Files.newInputStream(source))) {
            // The two peeked bytes are restored by reset, so GZIPInputStream still sees the full
            // header.
            input.mark(2);
            byte[] header = input.readNBytes(2);
            if (header.length < 2
                    || (header[0] & 0xff) != 0x1f
                    || (header[1] & 0xff) != 0x8b) {
                // Input without the gzip magic bytes is plain SVG, so its file size is its
                // unpacked size.
                return compressed;
            }
            input.reset();
            long unpacked = 0;
            try (InputStream gzip = new GZIPInputStream(input)) {
                byte[] chunk = new byte[64 * 1024];
                // The loop can overshoot MAX_BYTES by up to one chunk, which the clamp at the
                // return absorbs.
                while (unpacked <= MAX_BYTES) {
                    int read = gzip.read(chunk);
                    if (read <= 0) break;
                    unpacked += read;
                }
            } catch (ZipException | EOFException ignored) {
                // a malformed or truncated stream counts only what was read
            } catch (StackOverflowError error) {
                throw new IOException(
                        "The SVGZ file could not be unpacked: it has too many gzip members",
                        error);
            }
            // The result is never below the file size. Inflated sizes are capped at MAX_BYTES + 1,
            // enough to signal "too large": a 10 MB file inflating to 200 MB reports MAX_BYTES + 1
            // and is rejected below.
            return Math.max(compressed, Math.min(unpacked, MAX_BYTES + 1));
        }
    }

    /** @return the rendered result, or {@code null} when the source is not an SVG image. */
    static OfficeToPdf.Result render(
            Path source, OfficeToPdf.Format format, OutputStream output, OfficeToPdf.Options options)
            throws IOException {
        if (!is(source, format)) return null;
        // The stored size is checked first, so an oversized file is refused before anything is
        // inflated.
        if (Files.size(source) > MAX_BYTES) {
            throw new IOException("The SVG file is larger than " + (MAX_BYTES / (1024 * 1024)) + " MB");
        }
        long unpacked = unpacked(source);
        // Only gzip input can exceed the limit here, since plain files already passed the size
        // check.
        if (unpacked > MAX_BYTES) {
            throw new IOException("The SVGZ file unpacks to more than "
                    + (MAX_BYTES / (1024 * 1024)) + " MB");
        }
        List<String> warnings = new ArrayList<>();
        byte[] bytes;
        boolean truncated;
        try (Admission.Ticket ignored = Admission.jvm().enter(estimate(unpacked));
                var pdf = new PdfOutput(options.fontLibrary(), options.maxScratchBytes())) {
            // The whole file, still gzip-compressed for SVGZ, is handed to SvgPages as bytes.
            bytes = Files.readAllBytes(source);
            truncated = SvgPages.draw(bytes, pdf, options.fontLibrary(), warnings);
            OfficeToPdf.stopIfInterrupted();
            pdf.save(output);
        }
        // The output is always reported as a single page.
        return new OfficeToPdf.Result(1, truncated, warnings);
    }
}
