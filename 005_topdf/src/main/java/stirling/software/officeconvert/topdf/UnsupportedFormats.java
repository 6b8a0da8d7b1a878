/*
 * Detects, from the first 512 bytes of a file, the kinds that are refused with a reason:
 * WordPerfect, PDF, iWork zips and PostScript. byContent returns null for RTF, for zips that are
 * not iWork, for the signature checked at 527 and for anything unrecognised, so the caller falls
 * back to byExtension. byExtension maps a lowercased extension to a message and has a generic
 * default.
 */
package stirling.software.officeconvert.topdf;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/** The messages for files of kinds no converter reads, found by content or by extension. */
final class UnsupportedFormats {
    private UnsupportedFormats() {}

    /** The reason the file's content is refused, or null when its content is not recognised. */
    static String byContent(Path source) throws IOException {
        byte[] head;
        try (InputStream in = Files.newInputStream(source)) {
            // A file shorter than 512 bytes gives a shorter array. starts() then fails for any
            // signature longer than it, so an empty file falls through every check and gets null.
            head = in.readNBytes(512);
        }
        if (starts(head, 0xFF, 'W', 'P', 'C')) {
            return "WordPerfect documents cannot be converted; save the document as .docx or PDF";
        }
        if (starts(head, '%', 'P', 'D', 'F')) {
            return "The file is already a PDF document";
        }
        // RTF is answered before the PostScript text check and is never refused here.
        if (starts(head, '{', '\\', 'r', 't', 'f')) {
            return null;
        }
        // ISO-8859-1 maps each byte to exactly one char, so zip entry names stored in the head can
        // be searched as text.
        String text = new String(head, StandardCharsets.ISO_8859_1);
        if (starts(head, 'P', 'K', 3, 4)) {
            // Only entry names within the first 512 bytes are seen; an iWork marker stored later
            // leaves this zip unrecognised (null).
            if (text.contains("index.apxl") || text.contains("Index/Document.iwa")) {
                return "Apple iWork documents cannot be converted; export the document as PDF or"
                        + " as an Office file";
            }
            return null;
        }
        if (starts(head, 0xD0, 0xCF, 0x11, 0xE0)) {
            return null;
        }
        if (text.startsWith("%!PS")) {
            return "PostScript files cannot be converted";
        }
        return null;
    }

    /** The message for a file whose extension names a kind no converter reads. */
    static String byExtension(String extension) {
        // The default echoes the extension as given, not lowercased: "Doc" gives "The file format
        // .Doc is not supported", and "" gives "The file format is not supported".
        return switch (extension.toLowerCase(Locale.ROOT)) {
            case "vsd", "vss", "vst", "vsw" ->
                    "Visio 2003-2010 drawings cannot be converted; save the drawing as .vsdx or as"
                            + " PDF from Visio";
            case "pub" ->
                    "Microsoft Publisher publications cannot be converted; save the publication as"
                            + " PDF from Publisher";
            case "wpd" -> "WordPerfect documents cannot be converted; save the document as .docx or PDF";
            case "pages", "numbers", "key" ->
                    "Apple iWork documents cannot be converted; export the document as PDF or as an"
                            + " Office file";
            default -> "The file format" + (extension.isEmpty() ? "" : " ." + extension)
                    + " is not supported";
        };
    }

    private static boolean starts(byte[] head, int... signature) {
        if (head.length < signature.length) return false;
        for (int i = 0; i < signature.length; i++) {
            // Masking turns the byte into 0 to 255, so 0xFF matches the int 255; unmasked it would
            // read as -1.
            if ((head[i] & 0xFF) != signature[i]) return false;
        }
        return true;
    }
}
