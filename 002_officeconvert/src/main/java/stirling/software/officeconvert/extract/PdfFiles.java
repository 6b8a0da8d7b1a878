package stirling.software.officeconvert.extract;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.io.RandomAccessRead;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.io.RandomAccessReadBufferedFile;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

/**
 * Opens the PDFs that the converters read, salvaging a file whose structure the parser rejects,
 * and publishes their outputs through a temporary file moved into place.
 */
public final class PdfFiles {

    /** Inputs larger than this, 1 GiB, are refused. */
    public static final long MAX_BYTES = 1L << 30;

    private static final Repairs INTACT = new Repairs(null);

    private static final Map<PDDocument, Repairs> REPAIRS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** What opening a document had to repair; {@code salvaged} is null for an intact file. */
    public record Repairs(Salvage.Rebuilt salvaged) {}

    private PdfFiles() {}

    /** Opens a PDF for reading: salvaged if damaged, its page tree repaired, Brotli decoded. */
    public static PDDocument open(Path path, String password) throws IOException {
        PDDocument doc = load(path, password, true, true);
        PageTreeRepair.run(doc);
        return doc;
    }

    /** Opens a PDF salvaged if damaged but with its streams and page tree as stored. */
    public static PDDocument openAsStored(Path path, String password) throws IOException {
        return load(path, password, false, true);
    }

    /** Opens a PDF strictly, as a viewer would: nothing is repaired. */
    public static PDDocument openUnrepaired(Path path, String password) throws IOException {
        return load(path, password, false, false);
    }

    /** The repairs made while opening {@code doc}. */
    public static Repairs repairs(PDDocument doc) {
        return REPAIRS.getOrDefault(doc, INTACT);
    }

    /** Whether opening {@code doc} decoded any of its BrotliDecode streams. */
    public static boolean decodedBrotli(PDDocument doc) {
        return BrotliStreams.decodedIn(doc.getDocument());
    }

    private static PDDocument load(Path path, String password, boolean allStreams, boolean salvage)
            throws IOException {
        stopIfInterrupted();
        checkSize(path);
        try {
            return parse(new RandomAccessReadBufferedFile(path.toFile()), password, allStreams, salvage);
        } catch (InvalidPasswordException | InterruptedIOException e) {
            throw e;
        } catch (IOException e) {
            if (!salvage) {
                throw interrupted(e);
            }
            Path rebuilt = Files.createTempFile("pdf-salvage-", ".pdf");
            try {
                Salvage.Rebuilt record = Salvage.rebuild(path, rebuilt);
                if (record == null) {
                    throw e;
                }
                PDDocument doc =
                        parse(new RandomAccessReadBuffer(Files.readAllBytes(rebuilt)), password, allStreams, true);
                REPAIRS.put(doc, new Repairs(record));
                return doc;
            } finally {
                Files.deleteIfExists(rebuilt);
            }
        }
    }

    private static PDDocument parse(
            RandomAccessRead source, String password, boolean allStreams, boolean tolerant)
            throws IOException {
        try {
            return new KeyedPdfParser(
                            source,
                            password == null ? "" : password,
                            IOUtils.createMemoryOnlyStreamCache(),
                            allStreams,
                            tolerant)
                    .parse();
        } catch (IOException | RuntimeException e) {
            source.close();
            if (e instanceof RuntimeException r && !(r instanceof BrotliBudget.Spent)) {
                throw new IOException(r.getMessage(), r);
            }
            throw e;
        }
    }

    /** Refuses a file past {@link #MAX_BYTES}; returns its length. */
    public static long checkSize(Path in) throws IOException {
        long length = Files.size(in);
        if (length > MAX_BYTES) {
            throw new IOException(
                    in.getFileName() + " is " + (length >> 20) + " MB, past the "
                            + (MAX_BYTES >> 20) + " MB limit");
        }
        return length;
    }

    /** Refuses a document that was already closed. */
    public static void checkOpen(PDDocument doc) throws IOException {
        if (doc.getDocument().isClosed()) {
            throw new IOException("The PDF document is closed");
        }
    }

    /** The folder that will hold {@code out}, created if missing. */
    public static Path outputFolder(Path out) throws IOException {
        Path folder = out.toAbsolutePath().getParent();
        Files.createDirectories(folder);
        return folder;
    }

    /** Moves a finished temporary file over {@code target}, atomically where the file system can. */
    public static void moveIntoPlace(Path temp, Path target) throws IOException {
        stopIfInterrupted();
        try {
            Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * The zero-based first and one-past-last page of the 1-based range first..last, where a
     * first below 1 means the first page and a last past the end the last page.
     */
    public static int[] pageRange(int pages, int first, int last) throws IOException {
        int from = Math.max(1, first);
        int to = Math.min(pages, last);
        if (from > to) {
            throw new IOException(
                    "The page range " + first + "-" + last + " holds none of the PDF's " + pages + " pages");
        }
        return new int[] {from - 1, to};
    }

    /** Throws when the calling thread was interrupted, clearing nothing. */
    public static void stopIfInterrupted() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("The conversion was stopped");
        }
    }

    /** The exception to rethrow: an interrupted I/O as {@link InterruptedIOException}. */
    public static IOException interrupted(IOException e) {
        if (e instanceof InterruptedIOException
                || !(e instanceof ClosedByInterruptException || Thread.currentThread().isInterrupted())) {
            return e;
        }
        InterruptedIOException stopped = new InterruptedIOException("The conversion was stopped");
        stopped.initCause(e);
        return stopped;
    }
}
