/*
 * Holds shared helpers for the font caches: retry deadlines based on an injectable nanosecond
 * clock, checks that sort failures by walking their cause chains, and a per-thread tally of read
 * misses. Deadlines are compared by subtraction so that wrapping nanoTime values still order
 * correctly, and NEVER marks a failure that should not be retried.
 */
package stirling.software.officeconvert.topdf.font;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.channels.ClosedChannelException;
import java.nio.file.FileSystemException;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

/**
 * Failure bookkeeping shared by the font caches: the retry clock, detection of interruption and
 * file-system failures, and the per-thread read-miss counter.
 */
final class Failures {

    /** The retry window for transient failures. */
    static final long RETRY_NANOS = TimeUnit.MINUTES.toNanos(1);

    /** Durable-failure sentinel: a deadline with this value is never due. */
    static final long NEVER = Long.MAX_VALUE;

    /** Maximum number of retries for read failures. */
    static final int MAX_RETRIES = 5;

    /** The clock, injectable for tests. */
    static volatile LongSupplier clock = System::nanoTime;

    /**
     * A one-element array lets missed() increment the count in place without calling set again,
     * and because each thread has its own array no locking is needed.
     */
    private static final ThreadLocal<long[]> MISS_TALLY = ThreadLocal.withInitial(() -> new long[1]);

    private Failures() {}

    /**
     * Every time read goes through clock, so a test that replaces it controls now, retryAt and due
     * together.
     */
    static long now() {
        return clock.getAsLong();
    }

    /** The current retry deadline. */
    static long retryAt() {
        // One minute is added to the current clock value; at a clock of 5,000,000,000 the deadline
        // is 65,000,000,000.
        return now() + RETRY_NANOS;
    }

    /**
     * True once the given deadline has passed. {@link #NEVER} is never due (checked before any
     * subtraction, so no overflow).
     */
    static boolean due(long retryAt) {
        // Comparing the difference with zero rather than comparing raw values keeps the test
        // correct across wraparound; with a deadline of 100 and a clock of 160 the difference is
        // 60, so the deadline is due.
        return retryAt != NEVER && now() - retryAt >= 0;
    }

    /**
     * True when the current thread is interrupted, or the cause chain holds an interrupted read, a
     * closed channel or an interruption.
     */
    static boolean interrupted(Throwable failure) {
        // isInterrupted leaves the flag set, and a pending interrupt counts even when the failure
        // itself has nothing to do with it.
        if (Thread.currentThread().isInterrupted()) {
            return true;
        }
        // A null failure skips the loop and gives false; otherwise every cause is checked until
        // getCause returns null.
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof InterruptedIOException
                    || cause instanceof ClosedChannelException
                    || cause instanceof InterruptedException) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the cause chain holds an {@link Unreadable}, a file-system failure or a missing
     * file.
     */
    static boolean fileSystem(Throwable failure) {
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof Unreadable
                    || cause instanceof FileSystemException
                    || cause instanceof FileNotFoundException) {
                return true;
            }
        }
        return false;
    }

    /** Marks a read whose bytes could not be trusted; counts as a file-system failure. */
    static final class Unreadable extends IOException {

        private static final long serialVersionUID = 1L;

        Unreadable(IOException cause) {
            // Keeping the cause's message and chaining the cause means the cause-chain checks
            // still see the underlying exception.
            super(cause.getMessage(), cause);
        }
    }

    /** Tallies a transient read miss on the current thread. */
    static void missed() {
        MISS_TALLY.get()[0]++;
    }

    /** This thread's {@link #missed()} count. */
    static long misses() {
        return MISS_TALLY.get()[0];
    }
}
