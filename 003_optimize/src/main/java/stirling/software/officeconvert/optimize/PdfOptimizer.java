/*
 * Rewrites a PDF smaller and decides whether the rewrite or the unchanged input is published. The
 * path entry point checks the input size and makes two temporaries beside the output. Within the
 * shared deadline and a heap ticket, attempt restores CRLF-damaged streams, salvages an empty page
 * tree where it can and runs Rewrite.run, and check then reopens the result against the input's
 * page count. A rewrite that fails this check gives way to the input, a repaired one is kept, and
 * any other is kept only when smaller, unless alwaysRewrite or grayscale is set.
 */
package stirling.software.officeconvert.optimize;

import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.pdmodel.PDDocument;

import stirling.software.officeconvert.extract.PdfFiles;
import stirling.software.officeconvert.extract.Salvage;
import stirling.software.officeconvert.memory.Admission;
import stirling.software.officeconvert.memory.Deadline;

/** Rewrites PDFs to make them smaller, keeping the input when the rewrite does not shrink it. */
public final class PdfOptimizer {

    /**
     * 2^30 bytes, 1 GiB; the stream entry point uses it as the cap on its saved copy.
     */
    public static final long MAX_INPUT_BYTES = 1L << 30;

    /**
     * Shared by both entry points; each call gives it the options' timeout, and TimedOut::new is
     * the constructor handed to it for the timeout exception.
     */
    private static final Deadline DEADLINE =
            new Deadline(
                    "pdf-optimize",
                    "Optimization interrupted",
                    "optimize",
                    "optimizing",
                          TimedOut::new);

    /** How hard the optimizer works. */
    public enum Effort {

        FAST,

        DEFAULT,

        MAX
    }

    /** Image downscaling settings: the target resolution and the encoding quality (above 0, at most 1). */
    public record Images(int targetDpi, float quality) {

        public Images {
            if (targetDpi < 1) {
                throw new IllegalArgumentException(
                        "The target resolution must be at least 1 dpi, was " + targetDpi);
            }
            // Written as a negation so that a NaN quality, for which every comparison is false, is
            // rejected too.
            if (!(quality > 0 && quality <= 1)) {
                throw new IllegalArgumentException(
                        "The image quality must be above 0 and at most 1, was " + quality);
            }
        }
    }

    /** Optimization parameters; immutable, so derive variants with the helpers named after each field. */
    public record Options(
            String password,
            Duration timeout,
            Effort effort,
            boolean keepPrivateData,
            boolean alwaysRewrite,
            Images images,
            boolean grayscale) {

        /**
         * password and images may be null, meaning no password and no downscaling; timeout and
         * effort may not. Duration.ZERO passes.
         */
        public Options {
            Objects.requireNonNull(timeout, "timeout");
            Objects.requireNonNull(effort, "effort");
            if (timeout.isNegative()) {
                throw new IllegalArgumentException(
                        "The timeout must be zero (none) or more, was " + timeout);
            }
        }

        /** Five minutes, the default effort, keep-private-data off. */
        public static Options defaults() {
            // No password, no forced rewrite, no image downscaling and no grayscale.
            return new Options(null, Duration.ofMinutes(5), Effort.DEFAULT, false, false, null, false);
        }

        public Options password(String value) {
            return new Options(
                    value, timeout, effort, keepPrivateData, alwaysRewrite, images, grayscale);
        }

        public Options timeout(Duration duration) {
            return new Options(
                    password, duration, effort, keepPrivateData, alwaysRewrite, images, grayscale);
        }

        public Options effort(Effort effort) {
            return new Options(
                    password, timeout, effort, keepPrivateData, alwaysRewrite, images, grayscale);
        }

        public Options keepPrivateData(boolean keep) {
            return new Options(
                    password, timeout, effort, keep, alwaysRewrite, images, grayscale);
        }

        /** Keeps the rewrite even when it came out larger than the input. */
        public Options alwaysRewrite(boolean always) {
            return new Options(
                    password, timeout, effort, keepPrivateData, always, images, grayscale);
        }

        /** Converts every colour image to grayscale. */
        public Options grayscale(boolean gray) {
            return new Options(
                    password, timeout, effort, keepPrivateData, alwaysRewrite, images, gray);
        }

        /** Downscales oversized images; {@code null} leaves every image untouched. */
        public Options images(Images images) {
            return new Options(
                    password, timeout, effort, keepPrivateData, alwaysRewrite, images, grayscale);
        }

        @Override
        public String toString() {
            // The password itself is never printed, only whether one was given.
            return "Options[password="
                    + (password == null ? "none" : "given")
                    + ", timeout="
                    + timeout
                    + ", effort="
                    + effort
                    + ", keepPrivateData="
                    + keepPrivateData
                    + ", alwaysRewrite="
                    + alwaysRewrite
                    + ", images="
                    + images
                    + ", grayscale="
                    + grayscale
                    + "]";
        }
    }

    /**
       What the optimizer did.
       {@code warnings} names anything repaired on the way, such as line-ending corruption
       and page tree damage. */
    public record Result(
            long inputBytes,
            long outputBytes,
            boolean rewritten,
            int objects,
            int mergedObjects,
            int recodedStreams,
            List<String> warnings) {

        public Result {
            // List.copyOf makes the list unmodifiable and throws on a null list or a null warning.
            warnings = List.copyOf(warnings);
        }
    }

    /** Thrown when optimization outlives its timeout. */
    public static final class TimedOut extends IOException {
        TimedOut(Duration timeout) {
            // A 90-second timeout reads as 90000 ms.
            super("The optimization took longer than " + timeout.toMillis() + " ms and was stopped");
        }
    }

    private PdfOptimizer() {}

    /** Optimizes with {@link Options#defaults()}; see {@link #optimize(Path, Path, Options)}. */
    public static Result optimize(Path in, Path out) throws IOException {
        return optimize(in, out, Options.defaults());
    }

    /**
       Rewrites {@code in} into {@code out}. A PDF whose line endings had been converted to
       CRLF is restored first, and the fact is warned. A zero timeout never times out. */
    public static Result optimize(Path in, Path out, Options options) throws IOException {
        // Each call of optimizeOnce creates and deletes its own temporary files, so nothing
        // carries over between calls.
        return Admission.readmitting(() -> optimizeOnce(in, out, options));
    }

    private static Result optimizeOnce(Path in, Path out, Options options) throws IOException {
        Objects.requireNonNull(in, "in");
        Objects.requireNonNull(out, "out");
        Objects.requireNonNull(options, "options");
        // Checked before any file is created, so an already interrupted caller leaves nothing
        // behind.
        PdfFiles.stopIfInterrupted();
        // Reject the input before anything is opened or rebuilt: a rewrite grows with its size.
        long length = PdfFiles.checkSize(in);
        final Path folder = PdfFiles.outputFolder(out);
        // Temporary files sit in the output's folder, so the final move stays on one filesystem.
        Path temp = Files.createTempFile(folder, ".optimize-", ".part");
        Path crlfTemp = Files.createTempFile(folder, ".lines-", ".part");
        try {
            // Single-element arrays carry the page count and the check failure out of the lambda,
            // whose captured locals must be effectively final.
            int[] inputPages = {0};
            String[] gate = {null};
            Rewrite.Run run = DEADLINE.run(
                    options.timeout(),
                    () -> {
                        // The heap ticket is sized from the input length by estimate, held across
                        // both the attempt and the check, and released by try-with-resources.
                        try (Admission.Ticket ticket = Admission.jvm().enter(estimate(length))) {
                            Rewrite.Run attempt =
                                    attempt(in, crlfTemp, temp, folder, options, length, inputPages);
                            // The rewrite must keep every page the input had.
                            if (attempt.result().rewritten()) {
                                try {
                                    // inputPages[0] stays 0 when attempt rebuilt the document, and
                                    // then the check only requires the rewrite to reopen and be
                                    // walked.
                                    check(temp, options.password(), inputPages[0]);
                                } catch (InterruptedIOException deadline) {
                                    throw deadline;
                                } catch (IOException failed) {
                                    gate[0] = failed.getMessage();
                }
            }
                            // The gate failure is recorded, not thrown; it is handled below.
                            return attempt;
              }
            });
            Result result = run.result();
            // Checked again after the deadline run, before any file is moved into place.
            PdfFiles.stopIfInterrupted();
            if (gate[0] != null) {
                // An input without countable pages has nothing to fall back on.
                if (inputPages[0] == 0) {
                    throw new IOException(
                            "The PDF could not be repaired: the rebuilt file failed its own check ("
                                    + gate[0]
                                    + ")");
            }
                List<String> kept = new ArrayList<>(result.warnings());
                // Both repair warnings describe a rewrite this result does not have: the input
                // is copied unchanged.
                kept.removeIf(
                        warning ->
                                warning.startsWith("The PDF was damaged")
                                        || warning.startsWith("The PDF's line endings"));
                kept.add(
                        "The rewritten PDF failed its own check ("
                                + gate[0]
                                + "), so the input was copied unchanged");
                // The input is copied over the rejected rewrite in temp, so the same move
                // publishes it; the counts still describe the rejected rewrite.
                Files.copy(in, temp, StandardCopyOption.REPLACE_EXISTING);
                PdfFiles.moveIntoPlace(temp, out);
                return new Result(
                        length,
                        length,
                        false,
                        result.objects(),
                        result.mergedObjects(),
                        result.recodedStreams(),
                        kept);
}
            // A repaired rewrite is kept whatever its size: the input itself is damaged.
            if (run.repaired() && result.rewritten()) {
                // run.repaired() is true whenever repaired merged any warning, including a lone
                // line-ending restoration, so such rewrites are kept whatever their size too.
                PdfFiles.moveIntoPlace(temp, out);
                return result;
        }
            // A rewrite is kept only when it came out smaller, unless the options ask otherwise.
            if (!result.rewritten()
                    || (!options.alwaysRewrite()
                            && !options.grayscale()
                            // Grayscaling is a commitment: the caller asked for it, size is secondary.
                            && result.outputBytes() >= length)) {
                // For example, a 1000-byte input rewritten to 1000 bytes is replaced by the input,
                // since without alwaysRewrite or grayscale only a strictly smaller output is kept.
                Files.copy(in, temp, StandardCopyOption.REPLACE_EXISTING);
                result = new Result(
                        length,
                        length,
                        false,
                        result.objects(),
                        result.mergedObjects(),
                        result.recodedStreams(),
                        result.warnings());
}
            // Every normal return publishes temp over out through this single move.
            PdfFiles.moveIntoPlace(temp, out);
            return result;
        } catch (IOException e) {
            // Every IOException leaves through PdfFiles.interrupted, and the finally removes both
            // temporaries whether or not a move happened; deleteIfExists tolerates a temp that was
            // already moved away.
            throw PdfFiles.interrupted(e);
        } finally {
            Files.deleteIfExists(temp);
            Files.deleteIfExists(crlfTemp);
}
}

    /**
     * Chooses the source file and runs Rewrite.run into temp, returning a Run whose warnings cover
     * the repairs made. Fills inputPages only when the input opened without a rebuild.
     */
    private static Rewrite.Run attempt(
            Path in,
            Path crlfTemp,
            Path temp,
            Path folder,
            Options options,
            long length,
            int[] inputPages)
            throws IOException {
        List<String> warnings = new ArrayList<>();
        Path source = in;
        // restore writes its repaired copy to crlfTemp and returns how many streams it fixed; on 0
        // the original file stays the source.
        int restored = LineEndings.restore(in, crlfTemp);
        if (restored > 0) {
            source = crlfTemp;
            warnings.add(
                    "The PDF's line endings had been converted to CRLF, which corrupts binary data; "
                            + restored
                            + (restored == 1
                            ? " stream was restored to its declared length"
                            : " streams were restored to their declared lengths"));
}
        PDDocument document = PdfFiles.openAsStored(source, options.password());
        // Read before the try block; a null record is treated as an intact document throughout the
        // rest of the method.
        Salvage.Rebuilt rebuilt = PdfFiles.repairs(document).salvaged();
        try (document) {
            if (rebuilt == null) {
                // A rebuilt document's page count is not the input's, so only an intact input
                // sets the count the check demands.
                inputPages[0] = PageTree.census(document.getDocument(), false);
            }
            // Only an intact, unencrypted document that reports no pages tries the empty-tree
            // salvage; a document already rebuilt or encrypted goes straight to the rewrite.
            if (rebuilt == null && !document.isEncrypted() && document.getNumberOfPages() == 0) {
                Path salvaged = Files.createTempFile(folder, ".salvage-", ".part");
                try {
                    // The catalog's Pages entry must be an indirect reference, whose key is looked
                    // up in the cross-reference table for the Long stored there; a direct Pages
                    // dictionary gives null and skips the salvage.
                    Long pagesRef =
                            document.getDocumentCatalog().getCOSObject().getItem(COSName.PAGES)
                                            instanceof COSObject pages
                                    ? (Long) document.getDocument().getXrefTable().get(pages.getKey())
                                    : null;
                    Salvage.Rebuilt replaced =
                            pagesRef == null
                                    ? null
                                    : Salvage.rebuildEmpty(source, salvaged, pagesRef);
                    // A null replacement falls through to rewriting the original document, and the
                    // finally deletes salvaged either way.
                    if (replaced != null) {
                        try (PDDocument healed = PdfFiles.openAsStored(salvaged, options.password());
                                OutputStream out =
                                        new BufferedOutputStream(
                                                Files.newOutputStream(temp),
                                                65536)) {
                            // The salvage's own record is passed as the rebuild, so the damage
                            // warning cites the page count it found.
                            return repaired(
                                    Rewrite.run(healed, out, options, length), replaced, warnings);
                        }
                    }
                } finally {
                    Files.deleteIfExists(salvaged);
                }
            }
            // Files.newOutputStream truncates temp and writes it from the start, behind a 64 KiB
            // buffer.
            try (OutputStream out =
                    new BufferedOutputStream(Files.newOutputStream(temp), 65536)) {
                return repaired(Rewrite.run(document, out, options, length), rebuilt, warnings);
            }
        }
    }

    /**
       Re-opens a rewritten PDF and checks that it keeps at least {@code minPages} usable pages.
       Returns its page count. */
    static int check(Path path, String password, int minPages) throws IOException {
        try (PDDocument document = PdfFiles.openUnrepaired(path, password)) {
            // census runs with true here, unlike the input count in attempt; a minPages of 0 only
            // requires the file to open and be walked.
            int walked = PageTree.census(document.getDocument(), true);
            if (walked < minPages) {
                throw new IOException(
                        "it has "
                                + walked
                                + " usable pages where the input has "
                                + minPages);
        }
            return walked;
        } catch (RuntimeException uncontrolled) {
            // Parser failures surface as an IOException.
            throw new IOException(uncontrolled.getMessage(), uncontrolled);
        }
}

    /**
     * Returns run unchanged when nothing was rewritten or there is nothing to report. Otherwise it
     * orders the warnings as attempt's own, then the rewrite's, then any damage notice, and marks
     * the Run repaired, so optimizeOnce keeps it regardless of size.
     */
    private static Rewrite.Run repaired(Rewrite.Run run, Salvage.Rebuilt rebuilt, List<String> warnings) {
        Result result = run.result();
        if (!result.rewritten() || (rebuilt == null && warnings.isEmpty())) {
            return run;
    }
        List<String> all = new ArrayList<>(warnings);
        all.addAll(result.warnings());
        if (rebuilt != null) {
            // With 12 pages and no unpacked objects this ends "rebuilt from the 12 pages found in
            // the file"; optimizeOnce drops it by its "The PDF was damaged" prefix.
            all.add(
                    "The PDF was damaged past its own repair data; its page tree was rebuilt from the "
                            + rebuilt.pages()
                            + " pages found in the file"
                            + (rebuilt.unpacked() > 0
                                    ? ", and "
                                            + rebuilt.unpacked()
                                            + " objects were read back out of its object streams"
                                    : ""));
    }
        return new Rewrite.Run(
                new Result(
                        result.inputBytes(),
                        result.outputBytes(),
                        true,
                        result.objects(),
                        result.mergedObjects(),
                        result.recodedStreams(),
                        all),
                true);
    }

    /**
       Writes an optimized copy of {@code document} through {@code out}, closing neither.
       The document is saved into a temporary file first; when the rewrite leaves it as it was,
       that saved copy is written out instead. */
    public static Result optimize(PDDocument document, OutputStream out, Options options)
            throws IOException {
        Objects.requireNonNull(document, "document");
        Objects.requireNonNull(out, "out");
        Objects.requireNonNull(options, "options");
        PdfFiles.stopIfInterrupted();
        PdfFiles.checkOpen(document);
        // Created in the default temporary directory, since the destination here is a stream with
        // no folder.
        java.nio.file.Path temp = java.nio.file.Files.createTempFile("pdf-optimize-", ".pdf");
        try {
            return DEADLINE.run(
                    options.timeout(),
                    () -> {
                        // Heap for saving the document.
                        try (Admission.Ticket ticket =
                                Admission.jvm().enter(48L * 1024 * 1024)) {
                            // Stops with an IOException once the saved copy would exceed
                            // MAX_INPUT_BYTES.
                            save(document, temp, MAX_INPUT_BYTES);
}
                        long original = java.nio.file.Files.size(temp);
                        // Admitted again at the size actually saved.
                        try (Admission.Ticket ticket = Admission.jvm().enter(estimate(original))) {
                            Result result;
                            // The rewrite reads the copy reopened from temp, so the caller's
                            // document is only saved and is never handed to Rewrite.
                            try (PDDocument reopened = PdfFiles.openAsStored(temp, options.password())) {
                                result = Rewrite.run(reopened, out, options, original).result();
}
                            // A rewritten result is returned whatever its size: unlike the path
                            // entry point, nothing here compares it with the input length.
                            if (result.rewritten()) {
                                return result;
                            }
                            // Otherwise the saved copy is streamed out, and outputBytes reports
                            // its length.
                            java.nio.file.Files.copy(temp, out);
                            return new Result(
                                    result.inputBytes(),
                                    original,
                                    false,
                                    result.objects(),
                                    result.mergedObjects(),
                                    result.recodedStreams(),
                                    result.warnings());
                        }
                    });
        } finally {
            // Deleted on success, failure and timeout alike.
            java.nio.file.Files.deleteIfExists(temp);
        }
    }

    /**
     * Writes the document to temp through a counting filter; try-with-resources closes the file
     * even when the limit stops the save part way, leaving a partial file for the caller to
     * delete.
     */
    static void save(PDDocument document, java.nio.file.Path temp, long limit) throws IOException {
        try (OutputStream out =
                new BufferedOutputStream(
                        java.nio.file.Files.newOutputStream(temp), 65536)) {
            document.save(
                    // Metered, so a document larger than limit stops the save.
                    new FilterOutputStream(out) {
                        private long written;

                        private void check(int bytes) throws IOException {
                            PdfFiles.stopIfInterrupted();
                            // Compared as bytes > limit - written so the sum never overflows: with
                            // 10 bytes of room left, a 16-byte write is refused before anything
                            // reaches the file. Interruption is also checked on every write.
                            if (bytes > limit - written) {
                                throw new IOException(
                                        "The PDF is larger than " + limit + " bytes");
                            }
                            written += bytes;
                        }

                        @Override
                        public void write(int b) throws IOException {
                            check(1);
                            out.write(b);
                        }

                        @Override
                        public void write(byte[] buf, int off, int len) throws IOException {
                            // Overridden because FilterOutputStream's own array write forwards one
                            // byte at a time; this version counts the block once and writes it in
                            // one call, after out-of-range offsets have already failed.
                            Objects.checkFromIndexSize(off, len, buf.length);
                            check(len);
                            out.write(buf, off, len);
                        }
                    });
        }
    }

    /**
     * A heap estimate of 48 MiB, plus three times the input up to a 256 MiB cap, plus three times
     * Recoder.MAX_DECODED_BYTES. A 10 MiB input asks for 78 MiB plus that last term; any input of
     * 256 MiB or more asks for 816 MiB plus it.
     */
    static long estimate(long length) {
        return 48L * 1024 * 1024
                + 3 * Math.min(length, 256L * 1024 * 1024)
                + 3L * Recoder.MAX_DECODED_BYTES;
    }
}
