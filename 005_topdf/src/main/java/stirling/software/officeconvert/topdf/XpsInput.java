/*
 * Decides whether a file is an XPS package and converts it to PDF. Detection opens the file as a
 * zip and looks for a fixed-representation relationship, or for a fixed document sequence in the
 * content types part; a positive result also sizes the job from the zip entry sizes. probe joins
 * detection with the file name, rejecting files named as XPS that fail detection, and both
 * estimate and render call it. render holds a memory admission ticket for the probed footprint
 * while XpsToPdf draws into a PdfOutput, then writes the PDF and returns deduplicated warnings.
 */
package stirling.software.officeconvert.topdf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import stirling.software.officeconvert.UnsupportedFormatException;
import stirling.software.officeconvert.memory.Admission;
import stirling.software.officeconvert.topdf.pdf.PdfOutput;
import stirling.software.officeconvert.topdf.xps.XpsToPdf;

/**
 * The XPS part of {@link OfficeToPdf}: recognises an XPS package from its content, estimates the
 * memory its conversion needs, and renders it through {@link XpsToPdf}.
 */
final class XpsInput {

    /** Media type of the fixed document sequence part of an XPS package. */
    private static final String SEQUENCE_TYPE =
            "application/vnd.ms-package.xps-fixeddocumentsequence+xml";

    /**
     * The class is used only through its static methods.
     */
    private XpsInput() {}

    /** True when the file name ends in {@code .xps} or {@code .oxps}, ignoring case. */
    static boolean named(Path source) {
        // getFileName is null for a root path, which is then treated as an empty name and never
        // matches.
        var name = source.getFileName();
        var file = (name == null ? "" : name.toString()).toLowerCase(Locale.ROOT);
        return file.endsWith(".xps") || file.endsWith(".oxps");
    }

    /**
     * Returns the memory footprint of an XPS package, or {@code null} when the file is not handled
     * as XPS. A file named as XPS that is not a zip package, or a zip package that is neither XPS nor
     * a known office package, is rejected.
     */
    private static Long probe(Path source) throws IOException {
        // One-element array used as an out-parameter so sniff can return both its verdict and the
        // footprint; -1 means sniff detected XPS without measuring it, as on the isRepaired path.
        long[] footprint = {-1};
        // When detection succeeded but left -1, the footprint is computed by reopening the file.
        if (sniff(source, footprint)) return footprint[0] >= 0 ? footprint[0] : footprint(source);
        // Only files named .xps or .oxps are rejected; any other undetected file yields null so
        // other formats can claim it.
        if (named(source) && !OfficeToPdf.container(source)) {
            throw new UnsupportedFormatException(
                    "The file is not an XPS document: it is not a zip package");
        }
        // A file named as XPS that holds a Word, PowerPoint, Excel or Visio main part is let
        // through as null rather than rejected.
        if (named(source) && OfficeToPdf.container(source) && !officePackage(source)) {
            throw new UnsupportedFormatException(
                    "The file is not an XPS document: its package names no fixed document sequence");
        }
        return null;
    }

    /**
     * Detects an XPS package from its package relationships (only the first 64 KiB are read), or
     * from the content types part when there are none. On a detected package the footprint is
     * stored in {@code footprint[0]}.
     */
    private static boolean sniff(Path source, long[] footprint) {
        // The UTF-8 charset decodes entry names; a file that is not a readable zip raises
        // ZipException, which is handled by the outer catch.
        try (var zip = new ZipFile(source.toFile(), ZipFile.OPEN_READ, StandardCharsets.UTF_8)) {
        ZipEntry rels = null;
        for (var names = zip.entries(); names.hasMoreElements(); ) {
            var entry = names.nextElement();
            // Names are normalised to forward slashes, no leading slash and lower case, so
            // "\\_RELS\\.rels" matches.
            var name =
                    entry.getName()
                            .replace('\\', '/')
                            .replaceFirst("^/+", "")
                            .toLowerCase(Locale.ROOT);
            // The package-relationship part, stored whole or as its first piece.
            if (name.equals("_rels/.rels") || name.startsWith("_rels/.rels/[0]")) {
                rels = entry;
                break;
            }
        }
        boolean signalled;
        if (rels == null) {
            // Without a relationship part, the content types part is the only signal left.
            signalled = declaresSequence(zip);
        } else {
            try (InputStream in = zip.getInputStream(rels)) {
                // Only the first 65536 bytes are read, which bounds the work on a large
                // relationship part.
                var text = text(in.readNBytes(65536));
                signalled = text.contains(
                                "http://schemas.microsoft.com/xps/2005/06/fixedrepresentation")
                        || text.contains(
                                "http://schemas.openxps.org/oxps/v1.0/fixedrepresentation");
            } catch (ZipException e) {
                // An unreadable relationship part still counts when the content types name a sequence.
                if (!declaresSequence(zip)) throw e;
                // Reaching here means the content types part declared a sequence; otherwise the
                // ZipException is rethrown to the outer catch.
                signalled = true;
            }
        }
        if (signalled) footprint[0] = footprint(source, zip);
        return signalled;
        } catch (ZipException e) {
            // A zip that cannot be opened or read is still accepted when XpsToPdf.isRepaired says
            // so, and footprint[0] stays -1.
            return XpsToPdf.isRepaired(source);
        } catch (IOException | RuntimeException e) {
            // Any other failure means the file is not detected as XPS.
            return false;
        }
    }

    /** Interprets UTF-16 prefix detected by a BOM and defaults otherwise to UTF-8. */
    private static String text(byte[] content) {
        // Either byte-order mark selects the UTF-16 charset, which reads the mark itself to pick
        // the byte order.
        boolean utf16Be = content.length >= 2 && content[0] == (byte) 0xfe && content[1] == (byte) 0xff;
        boolean utf16Le = content.length >= 2 && content[0] == (byte) 0xff && content[1] == (byte) 0xfe;
        return utf16Be || utf16Le ? new String(content, StandardCharsets.UTF_16) : new String(content, StandardCharsets.UTF_8);
    }

    /** True when the first 64 KiB of the content types part name a fixed document sequence. */
    private static boolean declaresSequence(ZipFile zip) {
        // The lookup uses the exact entry name, unlike the normalised search for the relationship
        // part.
        var manifest = zip.getEntry("[Content_Types].xml");
        if (manifest == null) return false;
        try (InputStream in = zip.getInputStream(manifest)) {
            // The text is lower-cased before matching because SEQUENCE_TYPE is written in lower
            // case.
            return text(in.readNBytes(65536)).toLowerCase(Locale.ROOT).contains(SEQUENCE_TYPE);
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** True when the zip package holds a Word, PowerPoint, Excel or Visio main part. */
    private static boolean officePackage(Path source) {
        try (var archive = new ZipFile(source.toFile())) {
            return archive.getEntry("word/document.xml") != null
                    || archive.getEntry("ppt/presentation.xml") != null
                    || archive.getEntry("xl/workbook.xml") != null
                    || archive.getEntry("visio/document.xml") != null;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    /** The XPS contribution to {@code #estimate} (see {@code #probe}). */
    static Long estimate(Path source) throws IOException {
        return probe(source);
    }

    /**
     * A conservative memory estimate for XPS conversion, from the package entry sizes. When the
     * package cannot be read, a bound from the file size is used instead.
     */
    private static long footprint(Path source) throws IOException {
        try (var zip = new ZipFile(source.toFile())) {
            return footprint(source, zip);
        } catch (IOException | RuntimeException ignored) {
            // Fallback bound: the base plus eight times the file size, e.g. a 10,000,000-byte file
            // adds 80,000,000.
            return 12_582_912L + Files.size(source) * 8L;
        }
    }

    /**
     * Sums a fixed base, twelve times the largest page part, three times the font bytes (capped) and
     * sixteen times the largest other entry (capped), saturating on overflow.
     */
    private static long footprint(Path source, ZipFile archive) throws IOException {
        long fixedPages = 0;
        long subsetFonts = 0;
        long encodedImages = 0;
        try {
            for (var entries = archive.entries(); entries.hasMoreElements(); ) {
                var entry = entries.nextElement();
                // getSize returns -1 when the size is unknown; such entries count as 0.
                long size = Math.max(0, entry.getSize());
                var name = entry.getName().toLowerCase(Locale.ROOT);
                // Names containing .fpage also match their .fpage.rels parts; only the largest
                // such entry counts.
                if (name.contains(".fpage") || name.endsWith(".dict")) {
                    fixedPages = Math.max(fixedPages, size);
                } else if (name.endsWith("ttf") || name.endsWith("otf")
                        || name.endsWith("ttc")) {
                    // Font sizes add up, and endings without a dot also catch names such as
                    // .odttf.
                    subsetFonts += size;
                } else if (!name.endsWith(".rels") && !name.endsWith(".xml") && !name.endsWith(".fdoc")) {
                    // Any other non-.rels, non-.xml, non-.fdoc entry is treated as an image; only
                    // the largest one counts.
                    encodedImages = Math.max(encodedImages, size);
                }
            }
        } catch (RuntimeException malformed) {
            // A failure while listing entries falls back to the same file-size bound as the
            // single-argument overload.
            return 12_582_912L + Files.size(source) * 8L;
        }
        // The image term is sixteen times the largest image, capped at 128,000,000, e.g. 5,000,000
        // bytes gives 80,000,000 and 10,000,000 bytes is capped.
        long pixels = Math.min(Math.max(encodedImages * 16L, 0L), 128_000_000L);
        long footprint = 12_582_912L + fixedPages * 12L
                + Math.min(subsetFonts, 268_435_456L) * 3L + pixels;
        // A sum that wrapped past the long range turns negative and is reported as Long.MAX_VALUE.
        return footprint < 0 ? Long.MAX_VALUE : footprint;
    }

    /**
     * Renders an XPS package to PDF, or returns {@code null} when {@link #probe} does not classify
     * the file as XPS. The conversion runs under an admission ticket for the probed footprint.
     */
    static OfficeToPdf.Result render(Path source, OutputStream destination, OfficeToPdf.Options options)
            throws IOException {
        var admitted = probe(source);
        if (admitted == null) return null;
        // Resources close in reverse order, so the PdfOutput is released before the admission
        // ticket.
        try (var ticket = Admission.jvm().enter(admitted);
                var output = new PdfOutput(options.fontLibrary(), options.maxScratchBytes())) {
            var result = XpsToPdf.convert(source, output, options.fontLibrary(), options.maxPages());
            // Checked after conversion so an interrupted job does not write its PDF.
            OfficeToPdf.stopIfInterrupted();
            output.save(destination);
            var seen = new ArrayList<String>();
            // Warnings keep their first-seen order; ones that clean to null or repeat an earlier
            // text are dropped.
            for (var notice : result.warnings()) {
                var text = RenderJob.clean(notice);
                if (text != null && !seen.contains(text)) seen.add(text);
            }
            return new OfficeToPdf.Result(result.pages(), result.lost(), seen, result.limited());
        }
    }
}
