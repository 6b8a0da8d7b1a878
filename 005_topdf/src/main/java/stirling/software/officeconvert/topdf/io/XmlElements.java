/*
 * Counts start elements byte by byte as a part is read and throws once the count passes the part's
 * ceiling. limit takes a caller's ceiling, while dom takes one sized from the memory budget and
 * also reports to the admission every 4096 elements. domElements and share turn the admission
 * budget into element allowances, and tooMany builds the shared refusal message.
 */
package stirling.software.officeconvert.topdf.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import stirling.software.officeconvert.memory.Admission;

/**
 * A bound on how many elements an XML part may contain, counted as the part is read. A start
 * element is any '<' not followed by '/', '?' or '!'; a breach throws
 * {@link OfficeZip.Oversized oversized} inside a {@link OfficeZip.DamagedPart DamagedPart} naming
 * the part.
 */
public final class XmlElements extends FilterInputStream {

    public static final long MAX_POI_PART = 250_000;

    public static final long MAX_POI_CHART = 2_000_000;

    /** Cap on the styles part. */
    public static final long MAX_STYLES = 500_000;

    public static final long MAX_PART = 500_000;

    /** Upper bound on the element allowance of a part parsed as DOM. */
    public static final long MAX_DOM_PART = 4_000_000;

    /** Memory reserved per element of a DOM part. */
    static final long DOM_ELEMENT_BYTES = 512;

    private final String part;
    private final long max;
    private final boolean checked;
    /**
     * Running total for the whole stream, across all read calls.
     */
    private long count;
    /**
     * Set by a '<' and carried across read calls, so a tag split between two buffers is still
     * judged by the byte after it.
     */
    private boolean open;

    private XmlElements(InputStream in, String part, long max, boolean checked) {
        super(in);
        this.part = part;
        this.max = max;
        this.checked = checked;
    }

    /** A custom ceiling per part. */
    public static InputStream limit(InputStream in, String part, long max) {
        return new XmlElements(in, part, max, false);
    }

    /** A part bound for a document parsed as DOM, at {@link #domElements()} elements. */
    static InputStream dom(InputStream in, String part) {
        return new XmlElements(in, part, domElements(), true);
    }

    /** The DOM element allowance the memory budget buys, clamped to [500 000, MAX_DOM_PART]. */
    public static long domElements() {
        // For example, a 1 GiB budget gives 2,097,152 elements, while a 100 MB budget gives
        // 195,312 and is raised to 500,000.
        return Math.max(
                500_000, Math.min(MAX_DOM_PART, Admission.jvm().budget() / DOM_ELEMENT_BYTES));
    }

    /**
     * The budget divided across the admission's slots, in units of {@code unitBytes}, clamped
     * between {@code floor} and {@code ceiling}.
     */
    public static long share(long unitBytes, long floor, long ceiling) {
        // For example, a 2 GiB budget over 4 slots with 512-byte units gives 1,048,576; zero slots
        // count as one.
        Admission.Status status = Admission.jvm().status();
        return Math.max(
                floor,
                Math.min(
                        ceiling,
                        status.budgetBytes() / Math.max(1, status.slots()) / unitBytes));
    }

    /** The part being read, so a trip downstream can name what it refused. */
    String part() {
        return part;
    }

    /** The message for a part that exceeds its element bound. */
    public static String tooMany(String part, long max) {
        return "The document is too large: the part "
                + part
                + " has more than "
                + max
                + " XML elements";
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b >= 0) {
            see(b);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // At end of stream n is -1 and the loop does not run.
        int n = super.read(b, off, len);
        for (int i = off; i < off + n; i++) {
            see(b[i]);
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        // Skipping goes through read so that skipped bytes are counted too.
        long skipped = 0;
        while (skipped < n && read() >= 0) {
            skipped++;
        }
        return skipped;
    }

    private void see(int c) throws IOException {
        if (open) {
            // the byte after '<' decides; NUL bytes are skipped, and end tags, processing
            // instructions and declarations are not counted
            if (c == 0) {
                return;
            }
            open = false;
            if (c != '/' && c != '?' && c != '!') {
                // The element that passes the ceiling throws: with a max of 3, the fourth start
                // element trips.
                if (++count > max) {
                    String m = tooMany(part, max);
                    throw new OfficeZip.DamagedPart(part, m, new OfficeZip.Oversized(m));
                }
                // DOM parses check in with the admission every 4096 elements
                if (checked && (count & 0xfff) == 0) {
                    Admission.checkpoint();
                }
            }
        }
        // This runs after the pending '<' is judged, so a '<' directly after another one both
        // counts the first and opens a new check.
        if (c == '<') {
            open = true;
        }
    }
}
