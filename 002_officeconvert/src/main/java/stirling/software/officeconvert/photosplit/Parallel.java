/*
 * Runs numbered tasks on fork/join workers and waits for all of them, or runs them in order on the
 * caller when there is one task or one processor. Each parallel call binds an Owner in a
 * ScopedValue around every task and chains it to any enclosing Owner, so ownerInterrupted lets
 * nested code see cancellation or interruption of any submitting thread up the chain. strips cuts
 * a range into contiguous pieces for each, and the first task failure is rethrown only after all
 * tasks have finished.
 */
package stirling.software.officeconvert.photosplit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RecursiveAction;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.IntConsumer;

final class Parallel {
    private static final ScopedValue<Owner> OWNER = ScopedValue.newInstance();
    private static final int STRIPS_PER_THREAD = 4;

    interface Strip {
        void run(int start, int end);
    }

    private record Owner(Thread thread, AtomicBoolean cancelled, Owner parent) {
        /**
         * The result is true when this call was cancelled, its submitting thread is interrupted,
         * or any parent Owner is stopped.
         */
        boolean stopped() {
            return cancelled.get()
                    || thread.isInterrupted()
                    || (parent != null && parent.stopped());
        }
    }

    private Parallel() {}

    static boolean ownerInterrupted() {
        // The result is always false outside the parallel tasks of each, where OWNER is unbound.
        return OWNER.isBound() && OWNER.get().stopped();
    }

    static boolean enabled() {
        return Runtime.getRuntime().availableProcessors() > 1;
    }

    static void each(int count, IntConsumer task) {
        if (count <= 1 || !enabled()) {
            for (int i = 0; i < count; i++) {
                PhotoSplitter.checkpoint();
                task.accept(i);
            }
            return;
        }
        PhotoSplitter.checkpoint();
        Owner owner =
                new Owner(
                        Thread.currentThread(),
                        new AtomicBoolean(),
                        OWNER.isBound() ? OWNER.get() : null);
        // Only the first throwable is kept; once one is set, tasks not yet started skip their work
        // but still count down the latch, so the wait always ends.
        AtomicReference<Throwable> failure = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(count);
        List<RecursiveAction> tasks = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int index = i;
            tasks.add(
                    new RecursiveAction() {
                        @Override
                        protected void compute() {
                            try {
                                if (failure.get() == null) {
                                    ScopedValue.where(OWNER, owner)
                                            .run(
                                                    () -> {
                                                        PhotoSplitter.checkpoint();
                                                        task.accept(index);
                                                    });
                                }
                            } catch (Throwable e) {
                                failure.compareAndSet(null, e);
                            } finally {
                                done.countDown();
                            }
                        }
                    });
        }
        // Tasks 1..count-1 are forked in reverse and task 0 runs here; any task that tryUnfork can
        // still reclaim is then run on this thread, so the caller works rather than only waiting.
        for (int i = count - 1; i > 0; i--) {
            tasks.get(i).fork();
        }
        tasks.getFirst().invoke();
        for (int i = 1; i < count; i++) {
            if (tasks.get(i).tryUnfork()) {
                tasks.get(i).invoke();
            }
        }
        boolean interrupted = false;
        // The wait resumes after an interrupt, so no task outlives this call. The interrupt sets
        // cancelled for running tasks to observe and is restored on the thread afterwards.
        for (; ; ) {
            try {
                done.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
                owner.cancelled().set(true);
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        Throwable first = failure.get();
        if (first instanceof RuntimeException e) {
            throw e;
        }
        if (first instanceof Error error) {
            throw error;
        }
        PhotoSplitter.checkpoint();
    }

    static void strips(int length, int minimum, Strip task) {
        // The strip count is length/minimum, clamped to between 1 and four per processor; for
        // example, length 1000, minimum 64 and 8 processors give 15 strips.
        int threads = Runtime.getRuntime().availableProcessors();
        int count =
                threads <= 1
                        ? 1
                        : Math.clamp(length / Math.max(1, minimum), 1, threads * STRIPS_PER_THREAD);
        if (count <= 1) {
            task.run(0, length);
            return;
        }
        // Strip k covers [length·k/count, length·(k+1)/count), computed in long so the product
        // cannot overflow, which makes the strips contiguous and exactly cover 0..length.
        each(
                count,
                k ->
                        task.run(
                                (int) ((long) length * k / count),
                                (int) ((long) length * (k + 1) / count)));
    }
}
