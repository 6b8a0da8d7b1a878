package stirling.software.jpdfium.exception;

/** Unchecked failure of a JPDFium operation: native library absent, a native call failed, bad input. */
public class JPDFiumException extends RuntimeException {

    public JPDFiumException(String message) {
        super(message);
    }

    public JPDFiumException(String message, Throwable cause) {
        super(message, cause);
    }
}
