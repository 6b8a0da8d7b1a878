package stirling.software.officeconvert.topdf.font;

import java.nio.file.Path;

/**
 * One face of a font: the file it lives in (or its bytes when there is no file), the offset of its
 * table directory (non-zero inside a collection), its index in the collection, and whether its
 * outlines are PostScript (CFF) rather than TrueType.
 */
public record FontEntry(Path file, byte[] data, long offset, int index, boolean postScript) {

    /** A short description for messages: the file name and face index, or that it is in memory. */
    public String describe() {
        String where = file == null ? "an in-memory font" : String.valueOf(file.getFileName());
        return index > 0 ? where + " (face " + index + ")" : where;
    }
}
