/*
 * Repairs PDFs in which every LF became CRLF, a change that leaves stream bodies longer than their
 * declared `/Length`. `restore` checks the size and uses `converted` to confirm that every LF
 * follows a CR, then reads the whole file. It indexes objects of the form "N G obj <integer>
 * endobj" so that `length` can resolve indirect lengths. It then walks each "stream\r\n" marker,
 * using `lastObject` to find the owning object header and `length` to read its declared size.
 * `ends` checks whether an `endstream` follows, either at the declared offset or after the
 * CRLF-collapsed count. Matching bodies are copied without their CRs, and the spans between them
 * are copied unchanged using the `last` offset.
 */
package stirling.software.officeconvert.optimize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stirling.software.officeconvert.extract.PdfFiles;

/** Undoes CRLF line-ending conversion inside stream bodies (see {@link #restore}). */
final class LineEndings {

    /**
     * Group 1 is the number; group 2 is present only for an "N G R" reference, in which case group
     * 1 is the object number to look up.
     */
    private static final Pattern LENGTH =
        Pattern.compile("/Length\\s+(\\d+)(?:\\s+(\\d+)\\s+R)?");
    /**
     * The lookbehind stops a match from starting in the middle of a longer number, so "12 0 obj"
     * is never read as object "2".
     */
    private static final Pattern NUMBER_OBJECT =
        Pattern.compile("(?<![0-9])(\\d+)\\s+(\\d+)\\s+obj\\s*(\\d+)\\s*endobj");

    private LineEndings() {}

    /**
     * Drops the CR of every CRLF pair inside stream bodies whose declared {@code /Length} only
     * fits when each CRLF pair is counted as one byte.
     *
     * <p>Runs only on files of at most 256 MiB that contain line feeds and no bare LF. A body is
     * rewritten when its {@code /Length} (direct, or indirect through a numbered object holding a
     * number) does not end at an {@code endstream} as written, but does once CRLF pairs are
     * counted as one byte. The bytes scanned over all bodies are limited to twice the file size.
     * The result is written to {@code stream}; returns the number of bodies rewritten, or 0 (and
     * writes nothing) when none was.
     */
    static int restore(Path input, Path stream) throws IOException {
        if (Files.size(input) > 268435456L || !converted(input)) {
            return 0;
        }
        byte[] data = Files.readAllBytes(input);
        // ISO-8859-1 maps each byte to exactly one char, so string indices found here are valid
        // byte offsets into data.
        String markers = new String(data, StandardCharsets.ISO_8859_1);
        Map<Long, Long> lengths = new HashMap<>();
        Matcher numbered = NUMBER_OBJECT.matcher(markers);
        while (numbered.find()) {
            try {
                // A later object with the same number overwrites an earlier one; numbers too long
                // for a long are skipped.
                lengths.put(Long.parseLong(numbered.group(1)), Long.parseLong(numbered.group(3)));
            } catch (NumberFormatException ignored) {
            }
        }
        Bytes body = new Bytes(data.length);
        int last = 0;
        int yielded = 0;
        int polled = 0;
        int previousStream = 0;
        // This shared budget bounds the bytes walked across all bodies, so many bogus lengths
        // cannot make the scan quadratic.
        long budget = 2L * data.length;
        int from = 0;
        int at;
        while ((at = markers.indexOf("stream\r\n", from)) >= 0) {
            if ((polled++ & 255) == 0) {
                PdfFiles.stopIfInterrupted();
            }
            // 8 is the length of "stream\r\n", so content is the first body byte.
            int content = at + 8;
            // The header search starts at the previous marker or at the end of the last rewritten
            // body, so an object header belonging to an earlier stream is not reused.
            int dictionary = previousStream;
            previousStream = at;
            // "endstream\r\n" also contains "stream\r\n"; those hits are skipped.
            if (at >= 3 && markers.startsWith("end", at - 3)) {
                from = content;
                continue;
            }
            int owner = lastObject(markers, dictionary, at);
            long declared = owner < 0 ? -1 : length(markers, owner, at, lengths);
            from = content;
            // Bodies whose declared length already lands on endstream are left alone; the min
            // keeps the int cast within range.
            if (declared > 0 && declared <= data.length
                && !ends(data, content + (int) Math.min(declared, data.length))) {
                int bodyEnd = content;
                long span = 0;
                // count CRLF pairs as one byte until the declared length is reached
                while (span < declared && bodyEnd < data.length && bodyEnd - content < budget) {
                    if ((span & 0xfffff) == 0) {
                        PdfFiles.stopIfInterrupted();
                    }
                    // Example: a body originally "ab\ncd" (length 5), converted to "ab\r\ncd",
                    // reaches span 5 after six bytes, so bodyEnd lands just before the EOL and
                    // endstream.
                    bodyEnd += data[bodyEnd] == '\r' && bodyEnd + 1 < data.length
                        && data[bodyEnd + 1] == '\n' ? 2 : 1;
                    span++;
                }
                budget -= bodyEnd - content;
                if (budget <= 0) {
                    // Running out of budget stops the walk, but bodies already rewritten are still
                    // written out below.
                    break;
                }
                // If the collapsed count does not end at endstream either, the body is kept as
                // written, and the search resumes at its content.
                if (span != declared || !ends(data, bodyEnd)) {
                    continue;
                }
                // Copies the untouched bytes between the previous rewrite and this body.
                body.write(data, last, content - last);
                for (int i = content; i < bodyEnd; i++) {
                    // Only a CR that is directly followed by an LF inside the body is dropped; a
                    // CR at the body's last byte is kept.
                    if (data[i] != '\r' || i + 1 >= bodyEnd || data[i + 1] != '\n') {
                        body.write(data[i]);
                    }
                }
                last = from = bodyEnd;
                // Moves the header window past this body, so the next stream's owner is looked up
                // only after it.
                previousStream = bodyEnd;
                yielded++;
            }
        }
        if (yielded == 0) {
            return 0;
        }
        // Copies the rest of the file after the last rewritten body.
        body.write(data, last, data.length - last);
        try (OutputStream out = Files.newOutputStream(stream)) {
            body.writeTo(out);
        }
        return yielded;
    }

    /**
     * The last {@code /Length} in the range, resolving indirect references through the numbered
     * objects; -1 if there is none or it cannot be resolved.
     */
    private static long length(String markers, int begin, int end, Map<Long, Long> lengths) {
        // The region limits the search to the text between the object header and the stream
        // keyword; the last match wins, and an indirect length missing from the map resolves to
        // -1.
        Matcher matcher = LENGTH.matcher(markers).region(begin, end);
        long declared = -1;
        while (matcher.find()) {
            try {
                declared =
                    matcher.group(2) == null
                        ? Long.parseLong(matcher.group(1))
                        : lengths.getOrDefault(Long.parseLong(matcher.group(1)), -1L);
            } catch (NumberFormatException e) {
                declared = -1;
            }
        }
        return declared;
    }

    /** Start of the last {@code obj} at or after {@code min} and before the stream keyword. */
    private static int lastObject(String markers, int min, int end) {
        // Starting three bytes before the keyword and scanning backwards returns the nearest "obj"
        // before the stream keyword.
        for (int at = end - 3; at >= min; at--) {
            if (markers.startsWith("obj", at)) {
                return at;
            }
        }
        return -1;
    }

    /** True when an {@code endstream} keyword follows the offset, after an optional EOL. */
    private static boolean ends(byte[] data, int at) {
        int cursor = at;
        if (cursor < data.length && data[cursor] == '\r') {
            cursor++;
        }
        if (cursor < data.length && data[cursor] == '\n') {
            cursor++;
        }
        // 9 is the length of "endstream"; the bound check keeps the String constructor within
        // data.
        return cursor + 9 <= data.length
            && new String(data, cursor, 9, StandardCharsets.ISO_8859_1).equals("endstream");
    }

    /** True when the file has line feeds and every one follows a carriage return. */
    private static boolean converted(Path input) throws IOException {
        boolean canonical = false;
        int previous = -1;
        byte[] page = new byte[64 * 1024];
        try (InputStream source = Files.newInputStream(input)) {
            int read;
            while ((read = source.read(page)) > 0) {
                for (int i = 0; i < read; i++) {
                    if (page[i] == '\n') {
                        // previous is carried across reads, so a CRLF split between two 64 KiB
                        // pages still counts; an LF at the very start of the file fails, because
                        // previous is -1.
                        if (previous != '\r') {
                            return false;
                        }
                        canonical = true;
                    }
                    previous = page[i];
                }
                PdfFiles.stopIfInterrupted();
            }
            // A file without any LF is not treated as converted.
            return canonical;
        }
    }
}
