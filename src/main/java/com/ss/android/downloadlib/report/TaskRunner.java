/*
 * Runs a chain of steps built with execute and then. The first step runs on a shared cached worker
 * pool, and each later step runs on the main looper with the previous step's return value. Steps
 * link in both directions: start on any step walks back to the first, and each step, when done,
 * hands its result to its next.
 */
package com.ss.android.downloadlib.report;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** A two-step task: the first step on a worker thread, each then step on the main thread with the result before it. */
public class TaskRunner<I, O> {
    public interface TaskCallback<P, R> {
        R run(P param);
    }

    /**
     * One cached pool is shared by every chain in the process; threads are created as needed and
     * reused when idle.
     */
    private static final ExecutorService WORKER = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * The link back that lets start be called on the last step of a chain.
     */
    private final TaskRunner<?, I> previous;
    private final TaskCallback<I, O> callback;
    private final I input;
    /**
     * Only one follower is held; calling then twice on the same step keeps only the later one.
     */
    private TaskRunner<O, ?> next;
    /**
     * True only for the step made by execute; steps made by then run on the main thread.
     */
    private final boolean onWorker;

    private TaskRunner(TaskRunner<?, I> previous, TaskCallback<I, O> callback, I input, boolean onWorker) {
        this.previous = previous;
        this.callback = callback;
        this.input = input;
        this.onWorker = onWorker;
    }

    public static <I, O> TaskRunner<I, O> execute(TaskCallback<I, O> callback, I input) {
        return new TaskRunner<>(null, callback, input, true);
    }

    public <R> TaskRunner<O, R> then(TaskCallback<O, R> callback) {
        // A then step has no stored input; it receives the previous step's result at run time.
        TaskRunner<O, R> step = new TaskRunner<>(this, callback, null, false);
        next = step;
        return step;
    }

    /** Starts the chain from its first step. */
    public void start() {
        // Walking back to the first step means, for example, execute(a).then(b).then(c).start()
        // begins with a, on the worker, not with c.
        if (previous != null) {
            previous.start();
        } else {
            runWith(input);
        }
    }

    private void runWith(final I param) {
        Runnable step = new Runnable() {
            @Override
            public void run() {
                O result = callback.run(param);
                if (next != null) {
                    // The result is handed on from inside the running step, so the next step is
                    // queued on the main looper only after this one returns.
                    next.runWith(result);
                }
            }
        };
        if (onWorker) {
            WORKER.execute(step);
        } else {
            MAIN.post(step);
        }
    }
}
