package stirling.software.officeconvert.topdf.io;

import java.util.List;
import java.util.Locale;

/** The relationships of one part, in document order. */
public record Relationships(List<Relationship> all) {

    static final Relationships NONE = new Relationships(List.of());

    /** The first relationship whose type ends with the given suffix, ignoring case; null if none. */
    public Relationship first(String typeSuffix) {
        String suffix = typeSuffix.toLowerCase(Locale.ROOT);
        for (Relationship relationship : all) {
            if (relationship.type().toLowerCase(Locale.ROOT).endsWith(suffix)) {
                return relationship;
            }
        }
        return null;
    }
}
