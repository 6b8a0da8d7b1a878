package stirling.software.officeconvert.topdf.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/** Access to the OLE2 compound files of the legacy binary Office formats. */
public final class LegacyOffice {
    private LegacyOffice() {}

    /** True when the file starts with the OLE2 compound file signature. */
    public static boolean ole2(Path file) throws IOException {
        byte[] head = new byte[8];
        try (InputStream in = Files.newInputStream(file)) {
            if (in.readNBytes(head, 0, 8) < 8) {
                return false;
            }
        }
        return FileMagic.valueOf(head) == FileMagic.OLE2;
    }

    /** Opens the compound file read-only. */
    public static POIFSFileSystem open(Path file) throws IOException {
        return new POIFSFileSystem(file.toFile(), true);
    }
}
