/*
 * Creates a temporary file, fills it through a caller-supplied writer and returns its path. The
 * caller owns the file from then on and removes it with delete.
 */
package stirling.software.officeconvert.topdf.io;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/** Temp files written in one go and deleted explicitly by their single consumer. */
public final class ScratchFile {

    private ScratchFile() {}

    /** A temp file holding what the writer produces, removed again if producing it fails. */
    public static Path write(String suffix, Writer writer) throws IOException {
        Path file = Files.createTempFile("office-to-pdf-", suffix);
        // The stream is closed, and so flushed, before the path is returned, so the caller always
        // gets a complete file.
        try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(file), 65536)) {
            writer.write(out);
            return file;
        } catch (IOException | RuntimeException e) {
            Files.deleteIfExists(file);
            throw e;
        }
    }

    public static void delete(Path file) throws IOException {
        Files.deleteIfExists(file);
    }

    /** Produces the bytes a {@link #write} call persists. */
    @FunctionalInterface
    public interface Writer {
        void write(OutputStream out) throws IOException;
    }
}
