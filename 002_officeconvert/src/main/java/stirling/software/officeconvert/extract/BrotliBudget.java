/*
 * Keeps one shared byte allowance per PDF document for decoding BrotliDecode streams. Budgets are
 * held in a weak, synchronized map keyed by COSDocument, so every caller working on the same
 * document draws from the same counter. The size comes from a system property in megabytes, with 1
 * GiB as the default.
 */
package stirling.software.officeconvert.extract;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.pdmodel.PDDocument;

public final class BrotliBudget {

    public static final String PROPERTY = "stirling.officeconvert.brotliBudgetMB";

    public static final long DEFAULT_BYTES = 1L << 30;

    /**
     * Weak keys let a budget be collected along with its document; the synchronized wrapper
     * serializes computeIfAbsent across threads.
     */
    private static final Map<COSDocument, BrotliBudget> DOCUMENTS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private final long total;
    private final AtomicLong left;

    private BrotliBudget(long total) {
        this.total = total;
        this.left = new AtomicLong(total);
    }

    public static BrotliBudget create() {
        return new BrotliBudget(configured());
    }

    public static BrotliBudget of(PDDocument doc) {
        return of(doc.getDocument());
    }

    static BrotliBudget of(COSDocument doc) {
        return DOCUMENTS.computeIfAbsent(doc, d -> create());
    }

    /**
     * Subtracts even when the result goes negative, so once the budget is overrun every later take
     * fails: with 100 left, take(60) is true and a second take(60) leaves -20 and is false.
     */
    public boolean take(long bytes) {
        return left.addAndGet(-bytes) >= 0;
    }

    public boolean spent() {
        return left.get() < 0;
    }

    /**
     * total >> 20 gives megabytes, so the default reports 1024 MB.
     */
    public String exhausted() {
        return "the PDF's BrotliDecode streams decode past the "
                + (total >> 20)
                + " MB budget for one document";
    }

    /**
     * The property is read in megabytes, values below 1 count as 1, and the result is shifted into
     * bytes: "512" gives 512 << 20 = 536870912. A non-numeric value falls back to the default.
     */
    private static long configured() {
        String v = System.getProperty(PROPERTY);
        try {
            return v == null
                    ? DEFAULT_BYTES
                    : Math.min(
                                    DEFAULT_BYTES,
                                    Math.max(1, Long.parseLong(v.strip())))
                            << 20;
        } catch (NumberFormatException e) {
            return DEFAULT_BYTES;
        }
    }

    public static final class Spent extends RuntimeException {

        public Spent(String message) {
            // No cause, suppression or stack trace, which keeps it cheap to throw.
            super(message, null, false, false);
        }
    }
}
