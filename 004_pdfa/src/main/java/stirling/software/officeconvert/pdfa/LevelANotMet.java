package stirling.software.officeconvert.pdfa;

import java.io.IOException;

/** Signals that a PDF/A Level A requirement cannot be met. */
final class LevelANotMet extends IOException {

    LevelANotMet(String message) {
        super(message);
    }
}
