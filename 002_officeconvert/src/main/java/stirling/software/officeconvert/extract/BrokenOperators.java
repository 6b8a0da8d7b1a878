package stirling.software.officeconvert.extract;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** What a pass does when a content stream it draws is broken: it goes on without it. */
final class BrokenOperators {

    private static final Log LOG = LogFactory.getLog(BrokenOperators.class);

    private BrokenOperators() {}

    /** Skips the broken stream; a stopped conversion is rethrown. */
    static void brokenStream(IOException e) throws IOException {
        IOException cause = PdfFiles.interrupted(e);
        if (cause instanceof InterruptedIOException) {
            throw cause;
        }
        LOG.debug("A broken content stream is left out", e);
    }
}
