package io.split.android.rum.task;

import androidx.annotation.Nullable;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public interface TaskExecutor {

    /**
     * Execute a runnable task
     *
     * @param task
     */
    void execute(Runnable task);

    /**
     * Execute a series of runnable tasks one after the other
     *
     * @param tasks
     */
    void executeSerially(Runnable... tasks);

    /**
     * Execute a callable task
     *
     * @param task
     * @param <T>  the type of the callable result
     * @return the task's result
     */
    <T> T execute(Callable<T> task);

    /**
     * Execute a runnable tas with a delay
     *
     * @param task   the runnable task to execute
     * @param delay  the delay
     * @param timeUnit the time unit of the delay
     */
    void executeDelayed(Runnable task, long delay, TimeUnit timeUnit);

    /**
     * Execute a runnable task and shutdown the executor
     *
     * @param task
     */
    void executeAndShutdown(Runnable task);

    /**
     * Runs the task first after initialDelay and then every period. The returned future is used to
     * cancel it and may be null.
     */
    @Nullable ScheduledFuture<?> executePeriodically(Runnable task, long initialDelay, long period, TimeUnit timeUnit);

    void shutdown();
}
