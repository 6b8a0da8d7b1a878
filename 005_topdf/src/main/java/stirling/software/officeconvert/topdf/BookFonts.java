package stirling.software.officeconvert.topdf;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import stirling.software.officeconvert.topdf.font.FontLibrary;
import stirling.software.officeconvert.topdf.font.FontSet;

/** Builds the font set for a book, from the book itself.
 *
 * <p>Each face the book declares is read from its assets and added to the caller's font set.
 * Fonts that are missing, too large or not parseable are skipped, and a face whose family name
 * differs from the declared name is registered as a substitute for that name. */
final class BookFonts {
    /** Upper bound on the bytes of all book fonts added together. */
    private static final long MAX_TOTAL_BYTES = 128L << 20;

    private BookFonts() {}

    static OfficeToPdf.Options with(
            OfficeToPdf.Options options, Map<String, String> faces, HtmlAssets assets)
            throws IOException {
        if (faces.isEmpty()) {
            return options;
        }
        FontSet.Builder set = options.fonts().toBuilder();
        long total = 0;
        boolean added = false;
        for (Map.Entry<String, String> face : faces.entrySet()) {
            OfficeToPdf.stopIfInterrupted();
            byte[] data = assets.read(face.getValue());
            if (data == null || data.length > 67108864L
                    || total + data.length > MAX_TOTAL_BYTES) {
                continue;
            }
            SortedSet<String> families =
                    FontLibrary.of(List.of()).withFonts(List.of(data)).families();
            if (families.isEmpty()) {
                continue;
            }
            total += data.length;
            set.font(data);
            String family = families.first();
            if (!family.equalsIgnoreCase(face.getKey())) {
                set.substitute(face.getKey(), family);
            }
            added = true;
        }
        return added ? options.fonts(set.build()) : options;
    }
}
