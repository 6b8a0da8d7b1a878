/*
 * Tests whether a file is XML whose first element has a given namespace and local name. A cheap
 * byte probe rejects non-XML input before the file is reopened and parsed only up to its first
 * start element. Any read or parse failure yields false rather than an exception.
 */
package stirling.software.officeconvert.topdf.flat;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import stirling.software.officeconvert.topdf.io.SecureXml;
import stirling.software.officeconvert.topdf.io.SourceFile;

/** Flat-XML package detection by root element. */
public final class Sniff {
    private Sniff() {}

    public static boolean root(Path path, String ns, String local) {
        // head probe: after leading whitespace the file must start like XML ('<', a NUL of UTF-16,
        // or a byte order mark) before it is handed to the parser
        try (InputStream in =
                new BufferedInputStream(SourceFile.open(path))) {
            int first;
            do {
                // Interruption is checked on every byte, ending the probe with false.
                if (Thread.currentThread().isInterrupted()) return false;
                first = in.read();
            } while (first == ' ' || first == '\t' || first == '\r' || first == '\n');
            // An empty file reads -1 and fails. A zero first byte matches UTF-16 big-endian
            // without a mark; the extra reads run only after the earlier byte matched.
            boolean xml = first == '<' || first == 0
                    || first == 0xFF && in.read() == 0xFE
                    || first == 0xFE && in.read() == 0xFF
                    || first == 0xEF && in.read() == 0xBB && in.read() == 0xBF;
            if (!xml) return false;
        } catch (IOException e) {
            return false;
        }
        // Reopened so the parser sees the file from its start, including any mark.
        try (InputStream in =
                SourceFile.open(path)) {
            XMLStreamReader r =
                    SecureXml.reader(in);
            try {
                while (r.hasNext()) {
                    if (r.next() == XMLStreamConstants.START_ELEMENT) {
                        // Only the first start element decides; an element with no namespace gives
                        // a null URI, which does not match.
                        return ns.equals(r.getNamespaceURI()) && local.equals(r.getLocalName());
                    }
                }
                return false;
            } finally {
                // Closes the reader; the stream itself is closed by the enclosing try.
                r.close();
            }
        } catch (IOException | XMLStreamException | RuntimeException e) {
            return false;
        }
    }
}
