package stirling.software.officeconvert;

import java.io.IOException;

/** The input is of a kind that cannot be converted; the message says which and why. */
public class UnsupportedFormatException extends IOException {
    public UnsupportedFormatException(String message) {
        super(message);
    }

    public UnsupportedFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
