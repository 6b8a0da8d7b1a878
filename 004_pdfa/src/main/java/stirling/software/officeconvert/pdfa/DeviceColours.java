package stirling.software.officeconvert.pdfa;

import java.util.LinkedHashSet;
import java.util.Set;

/** The device colour operators a repair has written into the content, so the output intent can be made to cover
 * them. */
final class DeviceColours {

    private final Set<String> operators = new LinkedHashSet<>();

    /** Notes that content now uses the device colour operator {@code op} (such as "rg"). */
    void operator(String op) {
        operators.add(op);
    }
}
