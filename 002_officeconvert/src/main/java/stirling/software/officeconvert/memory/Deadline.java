package stirling.software.officeconvert.memory;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

/**
 * Runs a job on its own thread under a time limit. When the limit passes, or the caller is
 * interrupted, the job's thread is interrupted and the caller gets an exception at once.
 */
public final class Deadline {

    /** The work run under the deadline. */
    @FunctionalInterface
    public interface Job<T> {
        T call() throws IOException;
    }

    private final String threadName;
    private final String interrupted;
    private final String verb;
    private final String gerund;
    private final Function<Duration, ? extends IOException> timedOut;

    /**
     * @param threadName name of the worker thread
     * @param interrupted message when the caller is interrupted
     * @param verb what the job does, as in "failed to optimize"
     * @param gerund the same as an -ing form, as in "out of memory while optimizing"
     * @param timedOut builds the exception thrown when the timeout passes
     */
    public Deadline(
            String threadName,
            String interrupted,
            String verb,
            String gerund,
            Function<Duration, ? extends IOException> timedOut) {
        this.threadName = threadName;
        this.interrupted = interrupted;
        this.verb = verb;
        this.gerund = gerund;
        this.timedOut = timedOut;
    }

    /** Runs the job, waiting at most timeout; a null or non-positive timeout waits without limit. */
    public <T> T run(Duration timeout, Job<T> job) throws IOException {
        FutureTask<T> task =
                new FutureTask<>(
                        () -> {
                            try {
                                return job.call();
                            } catch (IOException e) {
                                throw new UncheckedIOException(e);
                            }
                        });
        Thread worker = Thread.ofPlatform().name(threadName).daemon(true).unstarted(task);
        worker.start();
        try {
            if (timeout == null || timeout.isZero() || timeout.isNegative()) {
                return task.get();
            }
            return task.get(timeout.toNanos(), TimeUnit.NANOSECONDS);
        } catch (TimeoutException e) {
            task.cancel(true);
            throw timedOut.apply(timeout);
        } catch (InterruptedException e) {
            task.cancel(true);
            Thread.currentThread().interrupt();
            throw new InterruptedIOException(interrupted);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof UncheckedIOException io) {
                throw io.getCause();
            }
            if (cause instanceof OutOfMemoryError) {
                throw new IOException("Out of memory while " + gerund, cause);
            }
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IOException("Failed to " + verb, cause);
        }
    }
}
