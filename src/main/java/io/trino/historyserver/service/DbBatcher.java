/*
 * Buffers write requests in a bounded in-memory queue and writes them to the database in batches.
 * submit enqueues a request, or drops it when the queue is full, and triggers an early flush once
 * a batch's worth is waiting. A single daemon thread also flushes on a fixed interval. Each flush
 * drains up to batchSize requests and writes queries and stats together, then fetch failures,
 * retrying transient errors with doubling backoff. Shutdown stops the schedule and drains what
 * remains on the calling thread, and counters expose throughput and loss for monitoring.
 */
package io.trino.historyserver.service;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;
import io.trino.historyserver.config.DbBatcherProperties;
import io.trino.historyserver.config.DbQueuePolicy;
import io.trino.historyserver.entity.QueryEntity;
import io.trino.historyserver.entity.QueryStatsEntity;
import io.trino.historyserver.entity.QueryUiFetchFailureEntity;
import io.trino.historyserver.model.WriteRequest;
import io.trino.historyserver.repository.QueryJdbcRepository;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.TransientDataAccessException;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class DbBatcher {

    /**
     * Used when the configured queue size is zero or negative.
     */
    private static final int DEFAULT_QUEUE_SIZE = 5000;
    /**
     * When the queue is full, only the 1st, 100th, 200th and later multiples of 100 rejections are
     * logged, so a sustained overload does not flood the log.
     */
    private static final int REJECT_LOG_SAMPLE_RATE = 100;

    private final QueryJdbcRepository repository;
    private final DbBatcherProperties properties;
    private final MeterRegistry meterRegistry;
    private final LinkedBlockingQueue<WriteRequest> queue;
    private final int queueCapacity;
    private final DbQueuePolicy queuePolicy;

    private final AtomicLong retryCount = new AtomicLong();
    private final AtomicLong flushCount = new AtomicLong();
    private final AtomicLong failedCount = new AtomicLong();
    private final AtomicLong rejectedCount = new AtomicLong();
    private final AtomicLong acceptedCount = new AtomicLong();
    /**
     * Stays 0 until the first batch is written successfully.
     */
    private final AtomicLong lastSuccessTimestampMs = new AtomicLong();

    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> scheduledFlush;

    /**
     * Without a MeterRegistry, write durations are not recorded.
     */
    public DbBatcher(QueryJdbcRepository repository, DbBatcherProperties properties) {
        this(repository, properties, null);
    }

    @Autowired
    public DbBatcher(QueryJdbcRepository repository,
                     DbBatcherProperties properties,
                     MeterRegistry meterRegistry) {
        this.repository = repository;
        this.properties = properties;
        this.meterRegistry = meterRegistry;

        int configuredQueueSize = properties.getQueueSize();
        if (configuredQueueSize <= 0) {
            log.warn("Invalid db.queue-size={}, falling back to {}", configuredQueueSize, DEFAULT_QUEUE_SIZE);
            configuredQueueSize = DEFAULT_QUEUE_SIZE;
        }

        this.queueCapacity = configuredQueueSize;
        // Capacity is fixed here, and offers beyond it fail immediately instead of blocking.
        this.queue = new LinkedBlockingQueue<>(this.queueCapacity);
        // A null policy falls back to DROP, the only case submit handles.
        DbQueuePolicy configuredPolicy = properties.getQueuePolicy();
        if (configuredPolicy == null) {
            log.warn("Invalid db.queue-policy=null, falling back to {}", DbQueuePolicy.DROP);
            configuredPolicy = DbQueuePolicy.DROP;
        }
        this.queuePolicy = configuredPolicy;
    }

    public boolean submit(WriteRequest request) {
        return switch (queuePolicy) {
            case DROP -> {
                // offer never blocks; a full queue returns false, and the request is counted as
                // rejected.
                boolean accepted = queue.offer(request);
                if (!accepted) {
                    long rejected = rejectedCount.incrementAndGet();
                    if (rejected == 1 || rejected % REJECT_LOG_SAMPLE_RATE == 0) {
                        log.warn("DB queue full (size={}, capacity={}, rejectedTotal={}), dropping write request",
                                queue.size(), queueCapacity, rejected);
                    }
                    yield false;
                }
                acceptedCount.incrementAndGet();
                // Once batchSize or more requests are waiting, a flush is queued on the scheduler
                // thread instead of waiting for the next tick. Before start has run, the scheduler
                // is null and no early flush is triggered.
                if (scheduler != null && queue.size() >= properties.getBatchSize()) {
                    scheduler.execute(this::flush);
                }
                yield true;
            }
        };
    }

    /**
     * Runs on the scheduler thread, both on its timer and when triggered from submit, and on the
     * caller's thread during shutdown. It takes at most batchSize requests per call, so with
     * batchSize 500 and 1200 queued, three calls are needed to empty the queue.
     */
    void flush() {
        int batchSize = properties.getBatchSize();
        List<WriteRequest> batch = new ArrayList<>(batchSize);
        queue.drainTo(batch, batchSize);
        if (batch.isEmpty()) {
            return;
        }

        // Each request contributes exactly one query and one stats entity, and zero or more fetch
        // failures, so failures can outnumber queries.
        List<QueryEntity> queries = batch.stream().map(WriteRequest::query).toList();
        List<QueryStatsEntity> stats = batch.stream().map(WriteRequest::stats).toList();
        List<QueryUiFetchFailureEntity> failures = batch.stream()
                .flatMap(wr -> wr.failures().stream())
                .toList();

        writeWithRetry(queries, stats, failures);
        flushCount.incrementAndGet();
    }

    /**
     * Repeats flush until the queue reports empty, so requests still arriving while it runs extend
     * the loop.
     */
    public void flushAll() {
        int flushed = 0;
        while (!queue.isEmpty()) {
            flush();
            flushed++;
        }
        if (flushed > 0) {
            log.info("Flushed {} remaining batches during shutdown", flushed);
        }
    }

    @PostConstruct
    void start() {
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "db-batcher-flush");
            // As a daemon, the flush thread does not keep the JVM alive.
            t.setDaemon(true);
            return t;
        });

        long flushIntervalMs = properties.getFlushIntervalMs();
        // The first periodic flush runs one interval after start, not immediately.
        scheduledFlush = scheduler.scheduleAtFixedRate(
                this::flush,
                flushIntervalMs, flushIntervalMs, TimeUnit.MILLISECONDS);

        log.info("DbBatcher started: batchSize={}, queueSize={}, queuePolicy={}, flushIntervalMs={}, maxRetries={}, retryBackoffMs={}",
                properties.getBatchSize(), queueCapacity, queuePolicy, flushIntervalMs, properties.getMaxRetries(),
                properties.getRetryBackoffMs());
    }

    @PreDestroy
    void shutdown() {
        if (scheduledFlush != null) {
            // Passing false lets a flush already running finish rather than interrupting it
            // mid-write.
            scheduledFlush.cancel(false);
        }
        if (scheduler != null) {
            scheduler.shutdown();
        }
        // Drains whatever was still queued on the shutdown thread, so accepted requests get a
        // final write attempt.
        flushAll();
        log.info("DbBatcher shutdown complete. flushes={}, retries={}, failed={}, rejected={}",
                flushCount.get(), retryCount.get(), failedCount.get(), rejectedCount.get());
    }

    public int getQueueSize() {
        return queue.size();
    }

    public int getQueueCapacity() {
        return queueCapacity;
    }

    public long getRetryCount() {
        return retryCount.get();
    }

    public long getFlushCount() {
        return flushCount.get();
    }

    public long getFailedCount() {
        return failedCount.get();
    }

    public long getRejectedCount() {
        return rejectedCount.get();
    }

    public long getAcceptedCount() {
        return acceptedCount.get();
    }

    public long getLastSuccessTimestamp() {
        return lastSuccessTimestampMs.get();
    }

    /**
     * Repository errors are caught here rather than thrown, which keeps the fixed-rate task from
     * being cancelled by an exception. A failed batch is dropped and counted in failedCount by its
     * number of queries.
     */
    private void writeWithRetry(List<QueryEntity> queries,
                               List<QueryStatsEntity> stats,
                               List<QueryUiFetchFailureEntity> failures) {
        long startNanos = System.nanoTime();
        boolean success = false;
        try {
            int maxRetries = properties.getMaxRetries();
            long backoff = properties.getRetryBackoffMs();

            // Makes maxRetries + 1 attempts. With maxRetries 3 and backoff 100 ms, attempts 1 to 3
            // fail and sleep 100, 200 and 400 ms, and a failure on attempt 4 drops the batch;
            // retryCount grows by 4 in that case.
            for (int attempt = 1; attempt <= maxRetries + 1; attempt++) {
                try {
                    repository.upsertQueriesWithStats(queries, stats);
                    if (!failures.isEmpty()) {
                        // Fetch failures are written only after the upsert succeeds. A transient
                        // error here retries the whole batch, upsert included.
                        repository.batchInsertFetchFailures(failures);
                    }
                    success = true;
                    lastSuccessTimestampMs.set(System.currentTimeMillis());
                    return;
                } catch (TransientDataAccessException e) {
                    retryCount.incrementAndGet();
                    if (attempt > maxRetries) {
                        failedCount.addAndGet(queries.size());
                        log.error("All {} retries exhausted, dropping batch of {} queries", maxRetries, queries.size(), e);
                        return;
                    }
                    log.warn("Transient DB error (attempt {}/{}), batch={}, retrying in {}ms",
                            attempt, maxRetries + 1, queries.size(), backoff, e);
                    try {
                        Thread.sleep(backoff);
                        backoff *= 2;
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag so the executor or the shutdown caller can
                        // see it, and gives up on the batch instead of retrying.
                        Thread.currentThread().interrupt();
                        failedCount.addAndGet(queries.size());
                        log.warn("Retry interrupted, dropping batch of {} queries", queries.size());
                        return;
                    }
                } catch (RuntimeException e) {
                    failedCount.addAndGet(queries.size());
                    log.error("Non-transient error writing batch of {} queries, dropping", queries.size(), e);
                    return;
                }
            }
        } finally {
            // Records one timing per batch, covering all attempts and sleeps, tagged with the
            // final outcome.
            if (meterRegistry != null) {
                long durationNanos = System.nanoTime() - startNanos;
                Timer.builder("trino_history_db_write_duration_seconds")
                        .tag("outcome", success ? "success" : "failure")
                        .register(meterRegistry)
                        .record(durationNanos, TimeUnit.NANOSECONDS);
            }
        }
    }
}
