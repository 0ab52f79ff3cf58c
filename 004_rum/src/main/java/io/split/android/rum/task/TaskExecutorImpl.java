/*
 * Backs every kind of task, immediate, delayed and periodic, with one worker, so none overlap;
 * after shutdown or executeAndShutdown, queued work still finishes but new submissions are
 * rejected by the executor.
 */
package io.split.android.rum.task;

import io.split.android.rum.logger.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks one at a time, in the order given, on one background thread.
 */
public class TaskExecutorImpl implements TaskExecutor {
    private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();

    @Override
    public void execute(Runnable task) {
        mExecutor.execute(task);
    }

    @Override
    public void executeSerially(Runnable... tasks) {
        // Queued as a single SerialOperations job, taking one place in the queue.
        mExecutor.execute(new SerialOperations(tasks));
    }

    /**
     * Waits for the task; null when it failed or the wait was interrupted.
     */
    @Override
    public <T> T execute(Callable<T> task) {
        try {
            // The caller blocks until the worker reaches and finishes this task, behind everything
            // queued earlier.
            return mExecutor.submit(task).get();
        } catch (ExecutionException e) {
            Logger.e("Task failed: " + e.getCause());
        } catch (InterruptedException e) {
            // Restores the interrupt flag that get cleared, so the caller can still see it.
            Thread.currentThread().interrupt();
        }
        return null;
    }

    @Override
    public void executeDelayed(Runnable task, long delay, TimeUnit timeUnit) {
        mExecutor.schedule(task, delay, timeUnit);
    }

    @Override
    public void executeAndShutdown(Runnable task) {
        mExecutor.execute(task);
        mExecutor.shutdown();
    }

    @Override
    public ScheduledFuture<?> executePeriodically(Runnable task, long initialDelay, long period, TimeUnit timeUnit) {
        // A run that takes longer than the period delays the next one rather than overlapping it,
        // and a run that throws stops all later runs.
        return mExecutor.scheduleAtFixedRate(task, initialDelay, period, timeUnit);
    }

    @Override
    public void shutdown() {
        mExecutor.shutdown();
    }
}
