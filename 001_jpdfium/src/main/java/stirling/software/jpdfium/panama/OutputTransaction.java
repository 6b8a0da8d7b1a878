package stirling.software.jpdfium.panama;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Predicate;

import stirling.software.jpdfium.exception.JPDFiumException;

/**
 * Writes an output file through a staging file beside it: the output is replaced only by
 * {@link #publish}, so a failed write never leaves a partial output. An unpublished staging file
 * is deleted on {@link #close()}.
 */
public final class OutputTransaction implements AutoCloseable {

    private final Path output;
    private final Path staging;
    private boolean published;

    private OutputTransaction(Path output, Path staging) {
        this.output = output;
        this.staging = staging;
    }

    /** Starts a transaction for {@code output}, creating its staging file in the same directory. */
    public static OutputTransaction begin(Path output) throws IOException {
        Path target = output.toAbsolutePath();
        Path staging = Files.createTempFile(target.getParent(), ".jpdfium-", ".tmp");
        return new OutputTransaction(target, staging);
    }

    /** The file to write the output to before publishing. */
    public Path staging() {
        return staging;
    }

    /**
     * Replaces the output with the staging file.
     *
     * @param check when not {@code null}, the staging file must pass it or nothing is published
     */
    public void publish(Predicate<Path> check) throws IOException {
        if (published) {
            throw new IllegalStateException("already published: " + output);
        }
        if (check != null && !check.test(staging)) {
            throw new JPDFiumException("Output check failed; " + output + " left unchanged");
        }
        try {
            Files.move(staging, output, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(staging, output, StandardCopyOption.REPLACE_EXISTING);
        }
        published = true;
    }

    @Override
    public void close() throws IOException {
        if (!published) {
            Files.deleteIfExists(staging);
        }
    }
}
