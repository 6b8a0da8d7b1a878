package stirling.software.officeconvert.topdf.text;

import java.util.List;

/**
 * The outcome of converting a document into an intermediate one: the warnings it raised and
 * whether content was lost on the way.
 */
public record Converted(List<String> warnings, boolean lost) {
    public Converted {
        warnings = List.copyOf(warnings);
    }
}
