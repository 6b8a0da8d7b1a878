package stirling.software.officeconvert.topdf.vsdx;

import java.io.IOException;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import stirling.software.officeconvert.topdf.io.SourceFile;

/** Visio 2013+ drawing packages (.vsdx, .vssx, .vstx and their macro-enabled forms). */
public final class VsdxPackage {
    /** The main part every Visio drawing package holds. */
    static final String DOCUMENT = "visio/document.xml";

    private VsdxPackage() {}

    /**
     * True when the file is a zip package holding the Visio document part, whatever its name; a
     * file that is not a readable zip is not one.
     */
    public static boolean is(Path source) throws IOException {
        byte[] head = SourceFile.head(source, 4);
        if (head.length < 4 || head[0] != 'P' || head[1] != 'K' || head[2] != 3 || head[3] != 4) {
            return false;
        }
        try (var zip = new ZipFile(source.toFile())) {
            return zip.getEntry(DOCUMENT) != null;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
