package stirling.software.officeconvert.topdf.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/** Reads the input file of a conversion: whole, as a stream, its first bytes or its size. */
public final class SourceFile {
    private SourceFile() {}

    /** A stream over the file. */
    public static InputStream open(Path path) throws IOException {
        return Files.newInputStream(path);
    }

    /** At most the first {@code max} bytes of the file (fewer for a short file). */
    public static byte[] head(Path path, int max) throws IOException {
        try (InputStream in = open(path)) {
            return in.readNBytes(Math.max(0, max));
        }
    }

    /** The size of the file in bytes. */
    public static long size(Path path) throws IOException {
        return Files.size(path);
    }
}
