/*
 * Makes named daemon threads for the cron pool, so they do not keep the JVM alive.
 */
package com.gallara.mail.core.tasks;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class CronThreadFactory implements ThreadFactory {

    /**
     * Shared by all factories, so numbering keeps rising across them, e.g. Cron #1, then Cron #2.
     */
    private static final AtomicInteger threadCount = new AtomicInteger();

    private final String name;

    CronThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public final Thread newThread(Runnable r) {
        Thread result = new Thread(r);
        result.setDaemon(true);
        result.setName(name + " #" + threadCount.incrementAndGet());

        return result;
    }

}
