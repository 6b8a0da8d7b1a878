package stirling.software.officeconvert.topdf.crypt;

import java.io.IOException;

/** Password outcomes shared by the encrypted-document readers. */
public final class Passwords {
    private Passwords() {}

    /** A document that cannot be opened: no password was given, or the one given is wrong. */
    public static class Refused extends IOException {
        public Refused(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
