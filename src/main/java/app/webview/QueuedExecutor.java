/*
 * Each task is wrapped in a kind-0 TaskRunnable whose finally block calls scheduleNext. The next
 * queued task therefore reaches the delegate only after the previous one finishes, even if it
 * threw.
 */
package app.webview;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Runs submitted tasks one at a time, in order, on the delegate executor.
 */
public final class QueuedExecutor implements Executor {

    public final DelegateExecutor executor;
    /**
     * Non-null while a wrapped task is with the delegate; null means idle, so the next execute
     * starts the chain.
     */
    public Runnable active;
    public final Object lock = new Object();
    public final ArrayDeque<Runnable> tasks = new ArrayDeque<>();

    public QueuedExecutor(DelegateExecutor executor) {
        this.executor = executor;
    }

    public final void scheduleNext() {
        // Polling and setting active under the lock keeps a concurrent execute from starting a
        // second chain.
        synchronized (this.lock) {
            Runnable runnable = this.tasks.poll();
            this.active = runnable;
            if (runnable != null) {
                this.executor.execute(runnable);
            }
        }
    }

    @Override
    public final void execute(Runnable runnable) {
        synchronized (this.lock) {
            this.tasks.add(new TaskRunnable(this, 0, runnable));
            if (this.active == null) {
                scheduleNext();
            }
        }
    }
}
