/*
 * Converts a JSON input to PDF through an intermediate DOCX. render parses the JSON under a memory
 * admission sized by estimate, replays the parsed model into a DOCX writer on a temporary file,
 * then hands that file and the collected issues to Rewritten.render and deletes the file
 * afterwards. render and estimate(Path) return null when is rejects the input.
 */
package stirling.software.officeconvert.topdf;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Locale;

import stirling.software.officeconvert.docx.DocxWriter;
import stirling.software.officeconvert.json.Json;
import stirling.software.officeconvert.json.JsonModel;
import stirling.software.officeconvert.memory.Admission;
import stirling.software.officeconvert.topdf.text.Converted;

final class JsonInput {
    static final long MAX_BYTES = 256L * 1024 * 1024;

    private JsonInput() {
    }

    static boolean is(Path input, OfficeToPdf.Format format)
            throws IOException {
        // An explicit format overrides the file name; without one, a case-insensitive .json suffix
        // decides.
        if (format != null) {
            return format == OfficeToPdf.Format.JSON;
        }
        Path name = input.getFileName();
        return name != null && name.toString()
                .toLowerCase(Locale.ROOT)
                .endsWith(".json");
    }

    static long estimate(long bytes) {
        // 6 MiB base plus 32 bytes per input byte, so 1 MiB of JSON gives 38 MiB; a negative size
        // counts as 0 and a sum that goes negative becomes Long.MAX_VALUE.
        long value = 6L * 1024 * 1024 + Math.max(0L, bytes) * 32;
        return value < 0 ? Long.MAX_VALUE : value;
    }

    static Long estimate(Path input) throws IOException {
        if (!is(input, null)) {
            return null;
        }
        // Adds 12 MiB on top of the parse estimate.
        return estimate(Files.size(input)) + 12582912L;
    }

    static OfficeToPdf.Result render(Path input, OfficeToPdf.Format format,
            OutputStream output, OfficeToPdf.Options options,
            OfficeToPdf.Renderer renderer) throws IOException {
        if (!is(input, format)) {
            return null;
        }
        long size = Files.size(input);
        if (size > MAX_BYTES) {
            throw new IOException("The JSON file is larger than 256 MB");
        }
        Path docx = Files.createTempFile("office-to-pdf-", ".docx");
        try {
            ArrayList issues = new ArrayList<>();
            // Memory is reserved before parsing and released once the parse and DOCX write finish,
            // before PDF rendering starts.
            Admission.Ticket ticket = Admission.jvm()
                    .enter(estimate(size));
            // try-with-resources closes the DocxWriter and its stream before the finally block
            // runs, so the temporary DOCX is complete by the time Rewritten.render reads it.
            try (Reader reader = new BufferedReader(new InputStreamReader(
                    Files.newInputStream(input), StandardCharsets.UTF_8), 1 << 20);
                    OutputStream docxOut = new BufferedOutputStream(
                            Files.newOutputStream(docx), 64 << 10);
                    DocxWriter writer = new DocxWriter(docxOut)) {
                JsonModel.replay(Json.parse(reader, size), writer, issues);
            } finally {
                ticket.close();
            }
            OfficeToPdf.stopIfInterrupted();
            // Issues gathered while replaying the JSON are passed on with the DOCX.
            return Rewritten.render(docx, input,
                    new Converted(issues, false), output, options, renderer);
        } finally {
            // Runs on success and on any failure once the temp file exists, including a failed
            // admission or parse.
            OfficeToPdf.deleteQuietly(docx);
        }
    }
}
