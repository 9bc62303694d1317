package com.gallara.mail.core.tasks;

import java.util.concurrent.ThreadFactory;

final class CronThreadFactory implements ThreadFactory {

    /**
     * Static, so thread numbers keep counting across all factories.
     */
    private static int threadCount = 0;

    private final String name;

    CronThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public final Thread newThread(Runnable r) {
        threadCount++;

        Thread result = new Thread(r);
        // Daemon threads do not keep the JVM alive.
        result.setDaemon(true);
        result.setName(name + " #" + threadCount);

        return result;
    }

}
