/*
 * Gives each slide a unique name, collapsing whitespace in the title and falling back to "Slide n"
 * when it is missing or blank.
 */
package stirling.software.officeconvert.topdf.pdf;

import java.util.HashSet;
import java.util.Set;

public final class SlideNames {

    private final Set<String> taken = new HashSet<>();

    public String name(String title, int slideNumber) {

        String base =
                title == null
                        ? ""
                        : title.replaceAll("\\s+", " ").strip();
        if (base.isEmpty()) {
            base = "Slide " + slideNumber;
        }

        String candidate = base;
        int collisions = 2;
        // Set.add returns false for a taken name, so repeats of "Intro" become "Intro (2)", then
        // "Intro (3)".
        while (!taken.add(candidate)) {
            candidate = base + " (" + collisions + ")";
            collisions++;
        }
        return candidate;
    }
}
