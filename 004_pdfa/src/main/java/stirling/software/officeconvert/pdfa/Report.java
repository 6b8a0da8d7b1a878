package stirling.software.officeconvert.pdfa;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** What the PDF/A repair changed: warnings, each once, and the fonts it substituted. */
public final class Report {

    private final Set<String> warnings = new LinkedHashSet<>();
    private final List<String> substituted = new ArrayList<>();

    void warn(String message) {
        warnings.add(message);
    }

    void substituted(String note) {
        substituted.add(note);
    }

    public List<String> warnings() {
        return List.copyOf(warnings);
    }

    public List<String> substitutions() {
        return List.copyOf(substituted);
    }
}
