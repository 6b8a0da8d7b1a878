package stirling.software.officeconvert.topdf;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stirling.software.officeconvert.topdf.io.OfficeZip;
import stirling.software.officeconvert.topdf.pdf.PdfOutput;

/**
 * One document being rendered into a {@link PdfOutput}: the format it was asked as, its package
 * (opened on first use), the warnings raised and a memo that renderers share values through for
 * the length of the job.
 */
public final class RenderJob implements AutoCloseable {
    private final Path source;
    private final OfficeToPdf.Format format;
    private final PdfOutput output;
    private final OfficeToPdf.Options options;
    private final Map<Object, Object> memo = new HashMap<>();
    private final List<String> warnings = new ArrayList<>();
    private Map<String, String[]> runningStrings = Map.of();
    private OfficeZip zip;
    private boolean lost;

    RenderJob(Path source, OfficeToPdf.Format format, PdfOutput output, OfficeToPdf.Options options) {
        this.source = source;
        this.format = format;
        this.output = output;
        this.options = options;
    }

    /**
     * A warning as shown to the user: whitespace runs folded to one space and trimmed; null for a
     * null or blank text, which is then dropped.
     */
    public static String clean(String warning) {
        if (warning == null) return null;
        String text = warning.replaceAll("\\s+", " ").strip();
        return text.isEmpty() ? null : text;
    }

    public Path source() {
        return source;
    }

    public OfficeToPdf.Format format() {
        return format;
    }

    public OfficeToPdf.Options options() {
        return options;
    }

    public PdfOutput output() {
        return output;
    }

    /** The source as an OPC package, opened once and closed with the job. */
    public OfficeZip zip() throws IOException {
        if (zip == null) zip = OfficeZip.open(source);
        return zip;
    }

    /** The value remembered under the key, or null. */
    public Object memo(Object key) {
        return memo.get(key);
    }

    /** Remembers a value under the key for the rest of the job. */
    public void memo(Object key, Object value) {
        memo.put(key, value);
    }

    /** The running strings (CSS string-set values) carried into the page margins. */
    public Map<String, String[]> runningStrings() {
        return runningStrings;
    }

    public void runningStrings(Map<String, String[]> strings) {
        this.runningStrings = strings == null ? Map.of() : strings;
    }

    /** Records a warning; a lossy one also marks the output as missing content. */
    public void warn(String warning, boolean lossy) {
        String text = clean(warning);
        if (text != null && !warnings.contains(text)) warnings.add(text);
        lost |= lossy;
    }

    public List<String> warnings() {
        return warnings;
    }

    public boolean lost() {
        return lost;
    }

    @Override
    public void close() throws IOException {
        if (zip != null) zip.close();
    }
}
