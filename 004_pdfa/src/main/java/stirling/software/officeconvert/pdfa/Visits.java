package stirling.software.officeconvert.pdfa;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/** Objects already seen on a walk, by identity, so that cycles end. */
final class Visits {

    private final Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Whether this is the first visit of the object; marks it visited. */
    boolean first(Object o) {
        return seen.add(o);
    }
}
