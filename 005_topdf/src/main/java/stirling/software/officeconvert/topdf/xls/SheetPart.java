package stirling.software.officeconvert.topdf.xls;

import java.io.InterruptedIOException;
import java.math.BigDecimal;

/** Helpers shared by the parts written for a repaired sheet. */
final class SheetPart {
    private SheetPart() {
    }

    /** Throws when the converting thread was interrupted; the interrupt flag stays set. */
    static void stopIfInterrupted() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("The conversion was cancelled");
        }
    }

    /**
     * A finite number as an xsd:double literal without exponent or trailing zeros, e.g. 3.0
     * gives "3" and 0.1 gives "0.1".
     */
    static String number(double value) {
        if (value == 0) {
            return "0";
        }
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
}
