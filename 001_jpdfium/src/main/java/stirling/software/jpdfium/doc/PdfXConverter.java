/*
 * Converts a PDF toward a chosen PDF/X standard and has three entry points: an open document, a
 * file path, or a byte array. Each first runs the checks in prepare and applyDocumentInfo on an
 * in-memory document, then runs a fixed set of stages: the native colour pass, the QPDF
 * output-intent and GTS metadata write, font embedding, a reopen to check the page count and fill
 * in trim boxes, a font audit, and a final version rewrite. The path variant moves data between
 * two temporary files and writes the output only after every stage has succeeded. The
 * checkMetadata methods scan a finished file or byte array for the output-intent and GTS_PDFX
 * markers.
 */
package stirling.software.jpdfium.doc;

import java.awt.color.ICC_Profile;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import stirling.software.jpdfium.PdfDocument;
import stirling.software.jpdfium.PdfPage;
import stirling.software.jpdfium.exception.JPDFiumException;
import stirling.software.jpdfium.model.PdfVersion;
import stirling.software.jpdfium.model.Rect;
import stirling.software.jpdfium.panama.ColorBindings;
import stirling.software.jpdfium.panama.DocBindings;
import stirling.software.jpdfium.panama.QpdfLib;

/**
 * Applies PDF/X document metadata to an existing PDF.
 *
 * <p>Colours are prepared by a native pass through a CMYK output-intent ICC profile, the PDF/X
 * output intent and identification metadata are written, missing trim boxes are derived, and
 * font data can be embedded. Conversion failures are reported as exceptions, and the source
 * document is not modified.
 */
public final class PdfXConverter {

    private PdfXConverter() {}

    /** Whether the preparation pass, QPDF metadata bootstrap, and required symbols exist. */
    public static boolean isSupported() {
        // All seven checks must pass: the output-intent support, the native preparation entry
        // point, both QPDF force-version calls, and the three metadata symbols looked up in
        // DocBindings.
        return PdfOutputIntent.pdfxSupported()
                && ColorBindings.pdfxPrepareAvailable()
                && QpdfLib.isForceVersionFileSupported()
                && QpdfLib.isForceVersionSupported()
                && DocBindings.EPDF_SetMetaText != null
                && DocBindings.EPDF_GetMetaTrapped != null
                && DocBindings.EPDF_SetMetaTrapped != null;
    }

    /** Whether the standard is implemented by the metadata bootstrap. */
    public static boolean supports(PdfXStandard standard) {
        // A null standard yields false rather than throwing, so requireSupported can use this for
        // its null handling.
        return standard != null && standard.metadataSupported();
    }

    /**
     * The order matters. prepare throws before any document is changed, and applyDocumentInfo
     * edits the copy in memory before it is saved to bytes for the native pass. The page count is
     * then compared with the copy's count, and the trim boxes and font audit are applied to the
     * reopened result. Only the final version-forced bytes are opened as the returned document;
     * the intermediate document is closed by the try block.
     */
    private static PdfDocument applyMetadataToCopy(PdfDocument doc, PdfXOptions options) {
        prepare(doc, options);
        applyDocumentInfo(doc, options);
        PdfXStandard standard = options.standard();
        byte[] converted =
                PdfOutputIntent.applyPdfxMetadata(
                        nativePrepare(doc.saveBytes(), options),
                        options.outputIntentProfile(),
                        PdfOutputIntent.Spec.pdfx(
                                options.conditionIdentifier(), options.info()),
                        standard.gtsVersion(),
                        standard.gtsConformance());
        if (!options.fontData().isEmpty()) {
            converted = PdfFontEmbedder.embed(converted, options.fontData());
        }
        converted = embedMissingFonts(converted, options);
        try (PdfDocument metadata = PdfDocument.open(converted)) {
            requireSamePageCount(doc.pageCount(), metadata.pageCount());
            applyPageBoxes(metadata);
            requireEmbeddedFonts(metadata, options);
            byte[] out =
                    PdfVersionConverter.forceVersion(
                            metadata.saveBytes(), versionFor(standard));
            // The caller owns this new handle and must close it.
            return PdfDocument.open(out);
        }
    }

    /**
     * Applies PDF/X metadata to a new in-memory document owned by the caller.
     *
     * @param doc source document handle
     * @param options PDF/X standard, identity, and output-intent data
     * @return a new document requiring close
     * @throws JPDFiumException when the standard or transformation prerequisites are unavailable
     */
    public static PdfDocument applyMetadata(PdfDocument doc, PdfXOptions options) {
        if (doc == null) {
            throw new JPDFiumException("PDF/X metadata application requires a document");
        }
        // Work on a byte snapshot so the caller's document is left unchanged.
        try (PdfDocument copy = PdfDocument.open(doc.saveBytes())) {
            // The copy is closed when this returns, which is safe because applyMetadataToCopy
            // returns a separate document opened from new bytes.
            return applyMetadataToCopy(copy, options);
        }
    }

    /**
     * Converts {@code input} to {@code output}.
     *
     * @param input source PDF path
     * @param output destination path written after all preceding stages succeed
     * @param options PDF/X configuration
     * @throws IOException when file data cannot be read or written
     * @throws IllegalArgumentException when any path is {@code null}
     * @throws JPDFiumException when any conversion prerequisite fails
     */
    public static void applyMetadata(Path input, Path output, PdfXOptions options)
            throws IOException {
        if (input == null || output == null) {
            throw new IllegalArgumentException("input and output paths are required");
        }
        // This check only covers null options and unsupported standards; the remaining checks run
        // inside prepare, after the source has been opened.
        requireSupported(options);
        Path staging = null;
        Path metadata = null;
        try {
            // Both scratch files are created in the output's own directory, so nothing is written
            // next to the input.
            Path directory = output.toAbsolutePath().getParent();
            // The staging file is reused: it first receives the saved source, is rewritten in
            // place by the native pass, then later holds the font- and box-adjusted document that
            // the version rewrite reads.
            staging = Files.createTempFile(directory, "jpdfium-pdfx-", ".pdf");
            // The QPDF metadata stage cannot write back to its own input, so it writes into this
            // second file, and the font stages then rewrite that file in place.
            metadata = Files.createTempFile(directory, "jpdfium-pdfx-meta-", ".pdf");
            // Capture the source page count before the native stages rewrite the scratch file.
            int pages;
            try (PdfDocument source = PdfDocument.open(input)) {
                pages = source.pageCount();
                prepare(source, options);
                applyDocumentInfo(source, options);
                // The only change made through the source handle is this save to staging, so the
                // input file on disk stays as it was.
                source.save(staging);
            }

            nativePrepare(staging, options);
            PdfXStandard standard = options.standard();
            if (!PdfOutputIntent.applyPdfxMetadata(
                    staging,
                    metadata,
                    options.outputIntentProfile(),
                    PdfOutputIntent.Spec.pdfx(
                            options.conditionIdentifier(), options.info()),
                    standard.gtsVersion(),
                    standard.gtsConformance())) {
                throw new JPDFiumException("PDF/X metadata application failed");
            }
            if (!options.fontData().isEmpty()) {
                applyFontData(metadata, options);
            }
            // Any failure here is swallowed unless embedded fonts are required;
            // requireEmbeddedFonts below still catches a font that is left non-embedded.
            embedMissingFonts(metadata, options);
            try (PdfDocument document = PdfDocument.open(metadata)) {
                requireSamePageCount(pages, document.pageCount());
                applyPageBoxes(document);
                requireEmbeddedFonts(document, options);
                // The source was saved into staging earlier, and that content is overwritten here
                // with the document after its page boxes were set.
                document.save(staging);
            }
            // The output path is written only here, so a failure at any earlier stage leaves the
            // output untouched.
            if (!PdfVersionConverter.forceVersion(
                    staging, output, versionFor(standard))) {
                throw new JPDFiumException("PDF/X version rewrite failed");
            }
        } finally {
            // Runs on success and on every exception. A variable is still null when the
            // createTempFile call for it has not finished, and deleteQuietly then skips it.
            deleteQuietly(staging);
            deleteQuietly(metadata);
        }
    }

    /**
     * Embeds missing fonts when enabled and available; a failure is fatal only when embedded
     * fonts are required.
     */
    private static byte[] embedMissingFonts(byte[] pdf, PdfXOptions options) {
        // When the embedder is unavailable the bytes pass through unchanged even if embedded fonts
        // are required; the later font audit is what enforces that requirement.
        if (!options.embedMissingFonts() || !PdfFontEmbedder.isAvailable()) {
            return pdf;
        }
        try {
            // Only the rewritten PDF bytes from the embedder's result are used.
            return PdfFontEmbedder.embedMissing(
                            pdf, options.fontDirectories().toArray(Path[]::new))
                    .pdf();
        } catch (IOException | JPDFiumException e) {
            if (options.requireEmbeddedFonts()) {
                throw new JPDFiumException(
                        "PDF/X font embedding failed: " + e.getMessage(), e);
            }
            // An embedding failure is treated as optional here: the bytes from before embedding
            // are returned unchanged.
            return pdf;
        }
    }

    /**
     * This is the file-based twin of the byte-array method: it rewrites the file in place (the
     * same path is used as source and target) and uses the same rules for skipping and for errors.
     */
    private static void embedMissingFonts(Path pdf, PdfXOptions options) {
        if (!options.embedMissingFonts() || !PdfFontEmbedder.isAvailable()) {
            return;
        }
        try {
            PdfFontEmbedder.embedMissingTo(
                    pdf, pdf, options.fontDirectories().toArray(Path[]::new));
        } catch (IOException | JPDFiumException e) {
            if (options.requireEmbeddedFonts()) {
                throw new JPDFiumException(
                        "PDF/X font embedding failed: " + e.getMessage(), e);
            }
        }
    }

    /** True when any signature in the document carries a byte range. */
    private static boolean isSigned(PdfDocument doc) {
        // The signature count is read through the read-only handle, and each signature's details
        // are read through the native handle. The first signature with a non-null byte range ends
        // the scan.
        int count = PdfSignatures.count(doc.rawHandleForRead());
        for (int i = 0; i < count; i++) {
            if (PdfSignatures.details(doc.nativeHandle(), i).byteRange() != null) {
                return true;
            }
        }
        return false;
    }

    /** Embeds the caller-supplied font data into the file at {@code pdf}. */
    private static void applyFontData(Path pdf, PdfXOptions options) throws IOException {
        // The whole file is read into memory, the font data is embedded, and the result overwrites
        // the same path.
        byte[] withFonts = PdfFontEmbedder.embed(Files.readAllBytes(pdf), options.fontData());
        Files.write(pdf, withFonts);
    }

    /**
     * Takes a null path, which a temporary file that was never created leaves behind.
     */
    private static void deleteQuietly(Path path) {
        if (path == null) {
            return;
        }
        try {
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
            // A leftover temporary file is not reported as a conversion failure.
            path.toFile().deleteOnExit();
        }
    }

    /**
     * Verifies the embedded CMYK output-intent profile and PDF/X metadata markers in a file.
     *
     * @throws JPDFiumException when the profile is missing, not CMYK, or metadata markers are
     *     absent
     */
    public static void checkMetadata(Path pdf, PdfXOptions options) throws IOException {
        if (pdf == null) {
            throw new JPDFiumException("PDF/X metadata check requires a path");
        }
        // Rejects a missing path, a directory, or a zero-length file before any scan begins.
        if (!Files.isRegularFile(pdf) || Files.size(pdf) == 0L) {
            throw new JPDFiumException("PDF/X metadata check requires a non-empty file");
        }
        if (options == null || options.outputIntentProfile() == null) {
            throw new JPDFiumException("PDF/X metadata check requires the output intent profile");
        }
        // The profile is checked before the file is read, so a bad profile is reported even when
        // the file's markers are present.
        validateCmykProfile(options.outputIntentProfile());
        if (!containsAll(pdf, new byte[][] {ascii("/OutputIntents")})) {
            throw new JPDFiumException("PDF/X metadata check: missing /OutputIntents");
        }
        if (!containsAll(pdf, new byte[][] {ascii("/GTS_PDFX")})) {
            throw new JPDFiumException("PDF/X metadata check: missing GTS_PDFX metadata");
        }
        // Both markers must occur somewhere in the file, but they are found separately, so they
        // need not be next to each other.
        if (!containsAll(
                pdf,
                new byte[][] {
                    ascii("GTS_PDFXVersion"), ascii(options.standard().gtsVersion())
                })) {
            throw new JPDFiumException("PDF/X metadata check: mismatched GTS_PDFXVersion");
        }
    }

    private static byte[] ascii(String value) {
        return value.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Streams the file in 64 KiB reads and keeps each marker's found flag across chunks. The scan
     * stops as soon as every flag is set.
     */
    private static boolean containsAll(Path pdf, byte[][] markers) throws IOException {
        int overlap = 0;
        for (byte[] marker : markers) {
            // The carry is one byte shorter than the longest marker, which is enough to cover any
            // match that crosses a chunk boundary. For "/OutputIntents" (14 bytes) the last 13
            // bytes of each chunk are carried over. A match that starts at offset 65530 has 6
            // bytes in the first read, and those are among the 13 carried bytes, so the match is
            // found whole in the next chunk.
            overlap = Math.max(overlap, marker.length - 1);
        }
        boolean[] found = new boolean[markers.length];
        byte[] carry = new byte[0];
        try (InputStream input = Files.newInputStream(pdf)) {
            byte[] buffer = new byte[65_536];
            for (int read; (read = input.read(buffer)) != -1; ) {
                byte[] chunk = new byte[carry.length + read];
                System.arraycopy(carry, 0, chunk, 0, carry.length);
                System.arraycopy(buffer, 0, chunk, carry.length, read);
                for (int i = 0; i < markers.length; i++) {
                    if (!found[i]) {
                        // A marker that was already found is not searched for again, so later
                        // chunks cannot clear its flag.
                        found[i] = contains(chunk, markers[i]);
                    }
                }
                if (allFound(found)) {
                    return true;
                }
                // This handles a final chunk shorter than the overlap by keeping the whole chunk.
                int keep = Math.min(overlap, chunk.length);
                carry = new byte[keep];
                System.arraycopy(chunk, chunk.length - keep, carry, 0, keep);
            }
        }
        return allFound(found);
    }

    private static boolean contains(byte[] haystack, byte[] needle) {
        // This is a naive byte-by-byte search. When the needle is longer than the haystack, the
        // loop body never runs and the result is false.
        for (int i = 0; i <= haystack.length - needle.length; i++) {
            int j = 0;
            while (j < needle.length && haystack[i + j] == needle[j]) {
                j++;
            }
            if (j == needle.length) {
                return true;
            }
        }
        return false;
    }

    private static boolean allFound(boolean[] found) {
        for (boolean value : found) {
            if (!value) {
                return false;
            }
        }
        return true;
    }

    private static void applyDocumentInfo(PdfDocument document, PdfXOptions options) {
        // A trapped value other than 1 is replaced with false; a value of 1 is kept.
        if (document.getTrapped() != 1) {
            document.setTrappedFalse();
        }
        // Only PDF/X-1a and PDF/X-3 get GTS_PDFX keys in the Info dictionary here and must have a
        // title. The title can come from the options or from the document's existing metadata; if
        // both are empty, the conversion throws before anything is saved.
        if (options.standard() == PdfXStandard.PDF_X_1A
                || options.standard() == PdfXStandard.PDF_X_3) {
            document.setMetadata("GTS_PDFXVersion", options.standard().gtsVersion());
            if (options.standard().gtsConformance() != null) {
                document.setMetadata("GTS_PDFXConformance", options.standard().gtsConformance());
            }
            if (options.title() == null || options.title().isBlank()) {
                PdfMetadata meta = PdfMetadata.of(document.rawHandleForRead());
                if (meta.title().isEmpty()) {
                    throw new JPDFiumException(
                            "Title is required for " + options.standard().name());
                }
            }
        }
        // A non-blank title from the options replaces any existing title, and this applies to
        // every standard.
        if (options.title() != null && !options.title().isBlank()) {
            document.setMetadata("Title", options.title());
        }
        PdfMetadata metadata = PdfMetadata.of(document.rawHandleForRead());
        // Builds a PDF date string: D:, then the UTC date and time digits, then a +00'00' offset.
        // In the pattern, a doubled apostrophe produces one literal apostrophe.
        String now =
                DateTimeFormatter.ofPattern("'D:'yyyyMMddHHmmss'+00''00'''")
                        .format(Instant.now().atZone(ZoneOffset.UTC));
        // Existing creation and modification dates are kept; only missing ones get the current
        // time, and both use the same value.
        if (metadata.creationDate().isEmpty()) {
            document.setMetadata("CreationDate", now);
        }
        if (metadata.modDate().isEmpty()) {
            document.setMetadata("ModDate", now);
        }
    }

    private static void requireSamePageCount(int expected, int actual) {
        if (expected != actual) {
            // The message reports the stage output's page count first and the source's count
            // second.
            throw new JPDFiumException(
                    "PDF/X conversion produced "
                            + actual
                            + " pages from "
                            + expected
                            + "; the source page tree could not be rewritten safely");
        }
    }

    private static void applyPageBoxes(PdfDocument document) {
        for (int i = 0; i < document.pageCount(); i++) {
            try (PdfPage page = document.page(i)) {
                // A page is left alone when it already has a trim box or an art box.
                if (page.getTrimBox().isPresent() || page.getArtBox().isPresent()) {
                    continue;
                }
                // Derive a TrimBox from the CropBox, or from the MediaBox when no CropBox is set.
                Rect fallback = page.getCropBox().orElseGet(page::getMediaBox);
                page.setTrimBox(fallback);
            }
        }
    }

    private static void requireEmbeddedFonts(PdfDocument document, PdfXOptions options) {
        if (options.requireEmbeddedFonts() && PdfFontAuditor.hasNonEmbeddedFonts(document)) {
            throw new JPDFiumException(
                    "PDF/X requires embedded fonts; conversion left a non-embedded font");
        }
    }

    private static PdfVersion versionFor(PdfXStandard standard) {
        // The switch has no default, so adding a PdfXStandard constant fails compilation until it
        // is mapped. PDF/X-1a and PDF/X-3 are written as PDF 1.3, PDF/X-4 as 1.6, and PDF/X-6 as
        // 2.0.
        return switch (standard) {
            case PDF_X_1A, PDF_X_3 ->
                    PdfVersion.V1_3;
            case PDF_X_4 ->
                    PdfVersion.V1_6;
            case PDF_X_6 ->
                    PdfVersion.V2_0;
        };
    }

    /**
     * This byte-array variant runs the same stages as applyMetadataToCopy but returns the final
     * bytes without opening them. Empty input is rejected before any native call.
     */
    public static byte[] applyMetadata(byte[] input, PdfXOptions options) {
        if (input == null || input.length == 0) {
            throw new JPDFiumException("PDF/X metadata requires non-empty PDF bytes");
        }
        requireSupported(options);
        try (PdfDocument source = PdfDocument.open(input)) {
            prepare(source, options);
            applyDocumentInfo(source, options);
            PdfXStandard standard = options.standard();
            byte[] converted =
                    PdfOutputIntent.applyPdfxMetadata(
                            nativePrepare(source.saveBytes(), options),
                            options.outputIntentProfile(),
                            PdfOutputIntent.Spec.pdfx(
                                    options.conditionIdentifier(), options.info()),
                            standard.gtsVersion(),
                            standard.gtsConformance());
            if (!options.fontData().isEmpty()) {
                converted = PdfFontEmbedder.embed(converted, options.fontData());
            }
            converted = embedMissingFonts(converted, options);
            try (PdfDocument metadata = PdfDocument.open(converted)) {
                // The expected count comes from the in-memory source, which the byte-level stages
                // never change.
                requireSamePageCount(source.pageCount(), metadata.pageCount());
                applyPageBoxes(metadata);
                requireEmbeddedFonts(metadata, options);
                return PdfVersionConverter.forceVersion(
                        metadata.saveBytes(), versionFor(standard));
            }
        }
    }

    /**
     * These checks are ordered from cheap to expensive. The argument and standard checks come
     * first, then native availability, then the profile. The signature and transparency checks
     * come last because they walk the document.
     */
    private static void prepare(PdfDocument doc, PdfXOptions options) {
        if (doc == null) {
            throw new JPDFiumException("PDF/X metadata application requires a document");
        }
        if (options == null) {
            throw new JPDFiumException("PDF/X metadata application requires options");
        }
        PdfXStandard standard = options.standard();
        if (!supports(standard)) {
            throw new JPDFiumException(
                    "PDF/X metadata is not supported for " + standard);
        }
        if (!isSupported()) {
            throw new JPDFiumException(
                    "PDF/X conversion requires the native PDF/X preparation pass and "
                            + "the QPDF PDF/X metadata bootstrap");
        }
        byte[] profile = options.outputIntentProfile();
        // The profile is checked for null and empty here, before validateCmykProfile parses it.
        if (profile == null || profile.length == 0) {
            throw new JPDFiumException("PDF/X metadata requires an output intent ICC profile");
        }
        validateCmykProfile(profile);
        // Refuse to rewrite (and thereby invalidate) a digitally-signed document.
        if (isSigned(doc)) {
            throw new JPDFiumException(
                    "PDF/X conversion rewrites the document and would invalidate its "
                            + "digital signature; remove the signature first");
        }
        requireNoTransparency(doc, standard);
        // When a standard does not allow ICC-based colours, the caller cannot turn colour
        // conversion off.
        if (!standard.allowsIccBasedColors() && !options.convertColors()) {
            throw new JPDFiumException(
                    standard
                            + " forbids ICC-based, Lab, and RGB colour spaces;"
                            + " colour conversion cannot be disabled");
        }
    }

    /** Runs the native PDF/X colour preparation pass on the given bytes. */
    private static byte[] nativePrepare(byte[] pdf, PdfXOptions options) {
        // A new transform is built from the profile on every call. Its table bytes and grid size
        // are passed to the native pass, together with the level, the flags and the JPEG quality.
        IccCmykTransform xform =
                new IccCmykTransform(options.outputIntentProfile());
        return ColorBindings.pdfxPrepareBytes(
                pdf,
                nativeLevel(options.standard()),
                xform.lutBytes(),
                IccCmykTransform.lutGrid(),
                nativeFlags(options),
                options.jpegQuality());
    }

    private static void nativePrepare(Path pdf, PdfXOptions options) {
        IccCmykTransform xform =
                new IccCmykTransform(options.outputIntentProfile());
        // The same path is passed as both input and output, so the file is rewritten in place.
        ColorBindings.pdfxPrepareFile(
                pdf.toString(),
                pdf.toString(),
                nativeLevel(options.standard()),
                xform.lutBytes(),
                IccCmykTransform.lutGrid(),
                nativeFlags(options),
                options.jpegQuality());
    }

    private static int nativeLevel(PdfXStandard standard) {
        // Maps each standard to the integer level the native pass takes; like versionFor, the
        // switch must cover every enum constant.
        return switch (standard) {
            case PDF_X_1A -> 1;
            case PDF_X_3 -> 3;
            case PDF_X_4 -> 4;
            case PDF_X_6 -> 6;
        };
    }

    private static int nativeFlags(PdfXOptions options) {
        // Bit 3 is always set. Bits 0, 1, 2 and 4 follow convertColors, convertImages,
        // neutralsToBlack and strictImages. For example, with only convertColors and
        // neutralsToBlack enabled, the value is 8 | 1 | 4 = 13.
        int flags = 1 << 3;
        if (options.convertColors()) flags |= 1;
        if (options.convertImages()) flags |= 1 << 1;
        if (options.neutralsToBlack()) flags |= 1 << 2;
        if (options.strictImages()) flags |= 1 << 4;
        return flags;
    }

    /**
     * Returns at once for standards that allow transparency. Otherwise it stops at the first page
     * with strict transparency and reports that page's zero-based index.
     */
    static void requireNoTransparency(
            PdfDocument doc, PdfXStandard standard) {
        if (standard.allowsTransparency()) {
            return;
        }
        for (int i = 0; i < doc.pageCount(); i++) {
            // Each page handle is closed before the next page is opened, including when the check
            // throws.
            try (PdfPage page = doc.page(i)) {
                if (PdfPageObjects.hasTransparencyStrict(
                        page.rawHandleForRead())) {
                    throw new JPDFiumException(
                            standard + " forbids transparency; page " + i + " requires flattening");
                }
            }
        }
    }

    public static void checkMetadata(byte[] pdf, PdfXOptions options) {
        if (pdf == null || pdf.length == 0) {
            throw new JPDFiumException("PDF/X metadata check requires non-empty PDF bytes");
        }
        if (options == null || options.outputIntentProfile() == null) {
            throw new JPDFiumException("PDF/X metadata check requires the output intent profile");
        }
        validateCmykProfile(options.outputIntentProfile());
        // ISO-8859-1 maps each byte to exactly one character, so substring searches match the raw
        // ASCII markers at any position in the bytes.
        String text = new String(pdf, StandardCharsets.ISO_8859_1);
        if (!text.contains("/OutputIntents") || !text.contains("/GTS_PDFX")) {
            throw new JPDFiumException("PDF/X metadata check: missing GTS_PDFX output intent");
        }
        // The version string and the GTS_PDFXVersion key are searched for independently anywhere
        // in the text.
        if (!text.contains("GTS_PDFXVersion")
                || !text.contains(options.standard().gtsVersion())) {
            throw new JPDFiumException("PDF/X metadata check: missing or mismatched GTS_PDFXVersion metadata");
        }
    }

    /**
     * Used by the path and byte-array entry points to reject null options or an unsupported
     * standard before any file or native work begins.
     */
    private static void requireSupported(PdfXOptions options) {
        if (options == null || !supports(options.standard())) {
            throw new JPDFiumException(
                    "PDF/X metadata is not supported for "
                            + (options == null ? "null" : options.standard()));
        }
    }

    private static void validateCmykProfile(byte[] profile) {
        // The structural check runs before Java's parser, so malformed data is rejected first by
        // IccCmykTransform.
        IccCmykTransform.validateIccStructure(profile);
        try {
            ICC_Profile icc = ICC_Profile.getInstance(profile);
            // Colour space type 9 is ColorSpace.TYPE_CMYK, and a profile must also report four
            // components to be accepted.
            if (icc.getNumComponents() != 4 || icc.getColorSpaceType() != 9) {
                throw new JPDFiumException("PDF/X output intent must be a 4-component CMYK ICC profile");
            }
        } catch (IllegalArgumentException e) {
            // ICC_Profile.getInstance signals unparseable data with IllegalArgumentException,
            // which is wrapped here so callers see the library's exception type.
            throw new JPDFiumException("Invalid PDF/X output intent ICC profile: " + e.getMessage(), e);
        }
    }

    /**
     * Each of the deprecated methods below delegates directly to its applyMetadata or
     * checkMetadata counterpart and behaves the same way.
     */
    @Deprecated
    public static PdfDocument convert(PdfDocument doc, PdfXOptions options) {
        return applyMetadata(doc, options);
    }

    @Deprecated
    public static void convert(Path input, Path output, PdfXOptions options) throws IOException {
        applyMetadata(input, output, options);
    }

    @Deprecated
    public static byte[] convert(byte[] input, PdfXOptions options) {
        return applyMetadata(input, options);
    }

    @Deprecated
    public static void validate(byte[] pdf, PdfXOptions options) {
        checkMetadata(pdf, options);
    }
}
