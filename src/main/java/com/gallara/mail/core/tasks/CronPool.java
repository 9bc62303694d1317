/*
 * Runs named CronTasks on one shared two-thread scheduled executor. start creates the pool once
 * and returns it, and getInstance throws until start has run. schedule starts a task at its fixed
 * rate and keeps its future in a map keyed by the task, so cancel and runNow can later find it by
 * name.
 */
package com.gallara.mail.core.tasks;

import com.gallara.mail.util.LogTags;
import com.gallara.mail.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

public final class CronPool {

    /**
     * Set by start and never cleared, so later start calls return the same pool.
     */
    private static CronPool instance;

    private static final String TAG = LogTags.tagFor(CronPool.class);

    private final ScheduledExecutorService executor;

    /**
     * Maps each scheduled CronTask to its ScheduledFuture; tasks are equal when their names match,
     * so a task with a repeated name replaces the stored entry.
     */
    private final Map tasks = new HashMap();

    private CronPool(String name) {
        executor = Executors.newScheduledThreadPool(2, new CronThreadFactory(name));
    }

    public static CronPool start() {
        if (instance != null) {
            Logger.logVerbose("Cron pool already running");
            return instance;
        }
        instance = new CronPool("Cron");
        Logger.logVerbose("Cron pool started");
        return instance;
    }

    public static CronPool getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Cron pool is not running");
        }
        return instance;
    }

    /**
     * Scans the map keys one by one and returns null when no task has that name.
     */
    private CronTask findTask(String name) {
        Iterator iter = tasks.keySet().iterator();
        while (iter.hasNext()) {
            CronTask task = (CronTask) iter.next();
            if (task.getName().equals(name)) {
                return task;
            }
        }
        return null;
    }

    public final synchronized void schedule(CronTask task) {
        ScheduledFuture result = executor.scheduleAtFixedRate(task, task.initialDelay,
                task.period, task.unit);

        tasks.put(task, result);

        Logger.logVerbose("Cron '" + task.getName() + "' added to pool");
    }

    public final synchronized void cancel(String cronId) {
        CronTask task = findTask(cronId);

        if (task != null) {
            ScheduledFuture future = (ScheduledFuture) tasks.get(task);
            if (future != null) {
                // Passing true interrupts the task if it is running now; removing the entry makes
                // later lookups by this name find nothing.
                future.cancel(true);
                tasks.remove(task);
            }
        }

        Logger.logVerbose("Cron '" + cronId + "' removed from pool");
    }

    public final synchronized void runNow(String cronId) {
        CronTask task = findTask(cronId);
        if (task != null) {
            // Runs the task once right away, next to its fixed-rate schedule; an unknown name does
            // nothing.
            executor.submit(task);
        }
    }

    @Override
    protected final void finalize() {
        executor.shutdown();
        Logger.logVerbose("CronPool garbage collected");
    }

}
