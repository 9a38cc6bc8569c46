/*
 * Periodically deletes query rows older than a configured retention duration, in batches, on one
 * daemon scheduler thread. start schedules cleanup at a fixed rate only when the duration is
 * positive; each run derives a cutoff from the current time and repeats a limited delete until a
 * batch comes back short. Run, row, failure and duration counters are atomics so other threads can
 * read them through the getters.
 */
package io.trino.historyserver.service;

import io.trino.historyserver.config.TtlProperties;
import io.trino.historyserver.utils.TtlJdbcUtils;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class TtlCleanupService {
    private final JdbcTemplate jdbcTemplate;
    private final TtlProperties properties;

    @Getter
    private final AtomicLong runCount = new AtomicLong();
    @Getter
    private final AtomicLong deletedRows = new AtomicLong();
    @Getter
    private final AtomicLong failureCount = new AtomicLong();
    @Getter
    private final AtomicLong lastRunDurationMs = new AtomicLong();

    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> scheduledCleanup;

    @PostConstruct
    void start() {
        // A zero or negative duration disables cleanup, leaving scheduler and scheduledCleanup
        // null, which shutdown checks for.
        if (!isEnabled()) {
            log.info("TTL cleanup disabled (ttl.duration={})", properties.getDuration());
            return;
        }

        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ttl-cleanup");
            t.setDaemon(true);
            return t;
        });

        long intervalMs = properties.getCleanupInterval().toMillis();
        // The first run waits one full interval; with a single thread, a run that overruns the
        // interval delays the next one instead of overlapping it.
        scheduledCleanup = scheduler.scheduleAtFixedRate(
                this::cleanup, intervalMs, intervalMs, TimeUnit.MILLISECONDS);
        log.info("TTL cleanup started: duration={}, cleanupInterval={}, batchSize={}",
                properties.getDuration(), properties.getCleanupInterval(), properties.getBatchSize());
    }

    @PreDestroy
    void shutdown() {
        if (scheduledCleanup != null) {
            // cancel(false) lets a run already in progress finish rather than interrupting it
            // mid-delete.
            scheduledCleanup.cancel(false);
        }
        if (scheduler != null) {
            scheduler.shutdown();
        }
        log.info("TTL cleanup shutdown. runs={}, deleted={}, failures={}",
                runCount.get(), deletedRows.get(), failureCount.get());
    }

    void cleanup() {
        long startMs = System.currentTimeMillis();
        try {
            // Example: with a seven-day duration, a run at noon uses a cutoff of noon seven days
            // earlier.
            Timestamp cutoff = Timestamp.from(Instant.now().minus(properties.getDuration()));
            long total = deleteBatched(cutoff);
            runCount.incrementAndGet();
            deletedRows.addAndGet(total);
            if (total > 0) {
                log.info("TTL cleanup deleted {} expired queries", total);
            }
        } catch (RuntimeException e) {
            failureCount.incrementAndGet();
            log.error("TTL cleanup failed", e);
        } finally {
            lastRunDurationMs.set(System.currentTimeMillis() - startMs);
        }
    }

    private long deleteBatched(Timestamp cutoff) {
        int batchSize = properties.getBatchSize();
        long total = 0;
        int deleted;
        do {
            deleted = jdbcTemplate.update(TtlJdbcUtils.DELETE_EXPIRED_SQL,
                    cutoff,
                    batchSize);
            total += deleted;
        } while (deleted >= batchSize);
        return total;
    }

    private boolean isEnabled() {
        return !properties.getDuration().isZero() && !properties.getDuration().isNegative();
    }
}
