/*
 * Delays UI fetch retries on a single scheduled executor thread, so retries run one at a time in
 * the order they fall due.
 */
package io.trino.historyserver.service;

import jakarta.annotation.PreDestroy;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

/**
 * Runs UI fetch retries after their backoff on a single daemon thread, which stops with the
 * application.
 */
@Component
public class RetryScheduler {

    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ui-fetch-retry");
        // Daemon, so pending retries never keep the JVM alive.
        t.setDaemon(true);
        return t;
    });

    public void schedule(Runnable task, long delayMs) {
        // Returns at once; the task runs later on the scheduler thread, once delayMs has passed.
        scheduler.schedule(task, delayMs, TimeUnit.MILLISECONDS);
    }

    @PreDestroy
    void shutdown() {
        scheduler.shutdown();
    }
}
