package com.garletia.mq.restclient.utils;

import com.garletia.mq.restclient.internal.TimeAware;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A ScheduledExecutorService on a test clock that starts at 0: due tasks run on the caller's thread
 * when timeIs is told a time at or past their due time. A periodic task runs once per call and is
 * next due one period after the time it ran. The futures are not kept by the callers, so none is
 * returned.
 */
public class TestScheduledExecutorService extends AbstractExecutorService implements ScheduledExecutorService, TimeAware {

    private final List<Task> tasks = new ArrayList<>();
    private long now;
    private boolean shutdown;

    @Override
    public synchronized void timeIs(long now) {
        this.now = now;
        for (Task task : new ArrayList<>(tasks)) {
            if (shutdown || task.dueTime > now) {
                continue;
            }
            task.runnable.run();
            if (task.period > 0) {
                task.dueTime = now + task.period;
            } else {
                tasks.remove(task);
            }
        }
    }

    @Override
    public synchronized ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        tasks.add(new Task(command, now + unit.toMillis(delay), 0));
        return null;
    }

    @Override
    public synchronized ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        tasks.add(new Task(command, now + unit.toMillis(initialDelay), unit.toMillis(period)));
        return null;
    }

    @Override
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void execute(Runnable command) {
        command.run();
    }

    @Override
    public void shutdown() {
        shutdown = true;
    }

    @Override
    public List<Runnable> shutdownNow() {
        shutdown();
        return Collections.emptyList();
    }

    @Override
    public boolean isShutdown() {
        return shutdown;
    }

    @Override
    public boolean isTerminated() {
        return shutdown;
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) {
        return shutdown;
    }

    private static class Task {
        private final Runnable runnable;
        private final long period;
        private long dueTime;

        Task(Runnable runnable, long dueTime, long period) {
            this.runnable = runnable;
            this.dueTime = dueTime;
            this.period = period;
        }
    }
}
