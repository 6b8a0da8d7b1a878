package stirling.software.officeconvert.memory;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;

/**
 * Admits memory-hungry work into the JVM's heap budget. Each job enters with its estimated peak
 * and waits while the jobs already admitted leave too little room; a job larger than the whole
 * budget waits until it can run alone. A thread that already holds a ticket is never made to wait
 * for itself.
 */
public final class Admission {

    /** Budget in MB; defaults to three quarters of the maximum heap. */
    public static final String PROPERTY = "stirling.officeconvert.memoryBudgetMB";

    /** Share of the heap, live after collection, above which a shared job is asked to retry. */
    private static final double PRESSURE = 0.9;

    private static final Admission JVM = new Admission(configured());

    /** Set for the job readmitted alone and inherited by the threads it starts. */
    private static final InheritableThreadLocal<Boolean> SOLO = new InheritableThreadLocal<>();

    private static final ThreadLocal<int[]> HELD = ThreadLocal.withInitial(() -> new int[1]);

    private final long budget;
    private long admitted;
    private int tickets;
    private int solo;

    private Admission(long budget) {
        this.budget = budget;
    }

    /** The admission shared by the whole JVM. */
    public static Admission jvm() {
        return JVM;
    }

    /** The bytes this admission hands out. */
    public long budget() {
        return budget;
    }

    /** The budget and how many jobs currently share it. */
    public synchronized Status status() {
        return new Status(budget, admitted, tickets);
    }

    /**
     * Waits until {@code bytes} fit the budget beside the jobs already admitted and admits them.
     * Throws {@link Stopped} when the thread is interrupted while it waits.
     */
    public Ticket enter(long bytes) {
        long want = Math.clamp(bytes, 0, budget);
        boolean alone = Boolean.TRUE.equals(SOLO.get());
        int[] held = HELD.get();
        synchronized (this) {
            while (held[0] == 0
                    && !alone
                    && (solo > 0 || (tickets > 0 && admitted + want > budget))) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new Stopped("The conversion was stopped while waiting for memory");
                }
            }
            admitted += want;
            tickets++;
        }
        held[0]++;
        return new Ticket(this, want, held);
    }

    private synchronized void leave(long bytes) {
        admitted -= bytes;
        tickets--;
        notifyAll();
    }

    /**
     * Stops a job whose thread was interrupted, and asks a job sharing the heap with others to
     * retry alone once the heap, live after collection, runs close to full.
     */
    public static void checkpoint() {
        if (Thread.currentThread().isInterrupted()) {
            throw new Stopped("The conversion was stopped");
        }
        if (Boolean.TRUE.equals(SOLO.get())) {
            return;
        }
        int others;
        synchronized (JVM) {
            others = JVM.tickets - HELD.get()[0];
        }
        if (others > 0 && liveHeap() > PRESSURE * Runtime.getRuntime().maxMemory()) {
            throw new NeedsMemory("The heap is nearly full with other conversions running", null);
        }
    }

    /**
     * Runs the job; when it stops for want of memory it runs once more alone, once every other
     * admitted job has left and with no new one admitted meanwhile.
     */
    public static <T> T readmitting(Job<T> job) throws IOException {
        if (Boolean.TRUE.equals(SOLO.get())) {
            return job.run();
        }
        try {
            return job.run();
        } catch (NeedsMemory first) {
            JVM.alone();
            SOLO.set(Boolean.TRUE);
            try {
                return job.run();
            } finally {
                SOLO.remove();
                synchronized (JVM) {
                    JVM.solo--;
                    JVM.notifyAll();
                }
            }
        }
    }

    private synchronized void alone() {
        int own = HELD.get()[0];
        while (solo > 0 || tickets > own) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new Stopped("The conversion was stopped while waiting for memory");
            }
        }
        solo++;
    }

    private static long liveHeap() {
        long live = 0;
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            if (pool.getType() != MemoryType.HEAP || !pool.isCollectionUsageThresholdSupported()) {
                continue;
            }
            MemoryUsage after = pool.getCollectionUsage();
            if (after != null) {
                live += after.getUsed();
            }
        }
        return live;
    }

    private static long configured() {
        long heap = Runtime.getRuntime().maxMemory();
        long fallback = heap == Long.MAX_VALUE ? 1L << 30 : heap / 4 * 3;
        String v = System.getProperty(PROPERTY);
        try {
            return v == null ? fallback : Math.max(1, Long.parseLong(v.strip())) << 20;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** A job that may be run a second time. */
    @FunctionalInterface
    public interface Job<T> {
        T run() throws IOException;
    }

    /** The budget, the bytes admitted and the number of admitted jobs sharing them. */
    public record Status(long budgetBytes, long admittedBytes, int slots) {}

    /** Held while admitted work runs; closing it gives the bytes back. */
    public static final class Ticket implements AutoCloseable {

        private final Admission owner;
        private final long bytes;
        private final int[] held;
        private boolean closed;

        private Ticket(Admission owner, long bytes, int[] held) {
            this.owner = owner;
            this.bytes = bytes;
            this.held = held;
        }

        @Override
        public void close() {
            synchronized (this) {
                if (closed) {
                    return;
                }
                closed = true;
            }
            held[0]--;
            owner.leave(bytes);
        }
    }

    /** A job stopped by the admission: interrupted, or short of memory. */
    public static class Stopped extends RuntimeException {

        public Stopped(String message) {
            super(message);
        }

        Stopped(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** A job that ran out of memory; {@link #readmitting} runs it again alone. */
    public static final class NeedsMemory extends Stopped {

        NeedsMemory(String message, Throwable cause) {
            super(message, cause);
        }

        public static NeedsMemory causedBy(OutOfMemoryError e) {
            return new NeedsMemory("Ran out of memory", e);
        }
    }
}
