/*
 * Supplies the C type layouts and the opt-in call tracing that the generated JpdfiumH bindings
 * share; the trace flag is read once, when the class loads.
 */
package stirling.software.jpdfium.panama;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.ValueLayout;
import java.util.Arrays;
import java.util.stream.Collectors;

/** C type layouts and downcall tracing shared by the generated {@link JpdfiumH} bindings. */
class JpdfiumH$shared {

    JpdfiumH$shared() {
        // Should not be called directly
    }

    /**
     * Boolean.getBoolean is true only when the property equals "true", ignoring case, so tracing
     * stays off unless set explicitly.
     */
    static final boolean TRACE_DOWNCALLS = Boolean.getBoolean("jextract.trace.downcalls");

    static final ValueLayout.OfInt C_INT = ValueLayout.JAVA_INT;
    static final ValueLayout.OfLong C_LONG = ValueLayout.JAVA_LONG;
    static final ValueLayout.OfFloat C_FLOAT = ValueLayout.JAVA_FLOAT;
    /**
     * The unbounded byte-sequence target lets a pointer returned through this layout be read
     * directly, without a reinterpret call.
     */
    static final AddressLayout C_POINTER = ValueLayout.ADDRESS
            .withTargetLayout(MemoryLayout.sequenceLayout(Long.MAX_VALUE, ValueLayout.JAVA_BYTE));

    static void traceDowncall(String name, Object... args) {
        String traceArgs = Arrays.stream(args)
                .map(Object::toString)
                .collect(Collectors.joining(", "));
        System.out.printf("%s(%s)\n", name, traceArgs);
    }
}
