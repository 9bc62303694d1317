/*
 * Base for periodic jobs: subclasses put their work in execute, and the final run wraps it so that
 * CronPool can schedule the task at a fixed rate.
 */
package com.gallara.mail.core.tasks;

import com.gallara.mail.util.LogTags;
import com.gallara.mail.util.Logger;

import java.util.concurrent.TimeUnit;

public abstract class CronTask implements Runnable {

    private final String name;

    final long initialDelay;

    final long period;

    final TimeUnit unit;

    public CronTask(long period, TimeUnit unit, String name) {
        this.initialDelay = 0;
        this.period = period;
        this.unit = unit;
        this.name = name;
    }

    /**
     * Waits 5 units before the first run and repeats every 5 units, in the given unit; the other
     * constructor starts at once.
     */
    public CronTask(TimeUnit unit, String name) {
        this.initialDelay = 5;
        this.period = 5;
        this.unit = unit;
        this.name = name;
    }

    protected abstract void execute();

    public final String getName() {
        return this.name;
    }

    @Override
    public boolean equals(Object object) {
        if ((object == null) || !(object instanceof CronTask)) {
            return false;
        }
        return ((CronTask) object).name.equals(this.name);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = (this.name == null ? 0 : this.name.hashCode());
        return result + prime;
    }

    @Override
    public final void run() {
        // Catching every Throwable keeps one failed run from ending the schedule, because a
        // scheduled executor suppresses all later runs once an execution throws.
        try {
            execute();

        } catch (Throwable e) {
            LogTags.tagFor(getClass());
            Logger.logTrace("Cron execution failure");
        }
    }

    @Override
    public String toString() {
        return this.name;
    }

}
