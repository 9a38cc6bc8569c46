/*
 * Admits completed-query events into the ingest worker pool, counts each admission outcome, and
 * tracks load-shedding state. Shedding is evaluated only when it is enabled and a DbBatcher is
 * present. Each read of shedding state recomputes utilization of the DB queue and the ingest queue
 * under one lock. It applies hysteresis: shedding turns on when either queue reaches the upper
 * threshold and turns off only when both fall below the recover threshold. The thresholds are
 * validated once at construction, and invalid values are replaced by the defaults.
 */
package io.trino.historyserver.service;

import io.trino.historyserver.config.IngestSheddingProperties;
import io.trino.historyserver.model.IngestAdmissionResult;
import io.trino.historyserver.model.IngestEvent;
import io.trino.spi.eventlistener.QueryCompletedEvent;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class IngestService {

    /**
     * Fallback thresholds, used when the configured pair is out of range or not ordered as recover
     * below trigger.
     */
    private static final double DEFAULT_QUEUE_UTILIZATION_THRESHOLD = 0.9;
    private static final double DEFAULT_RECOVER_QUEUE_UTILIZATION_THRESHOLD = 0.6;

    private final IngestWorkerPoolService workerPool;
    private final DbBatcher dbBatcher;
    private final IngestSheddingProperties sheddingProperties;

    private final AtomicLong acceptedCount = new AtomicLong();
    private final AtomicLong rejectedQueueFullCount = new AtomicLong();
    private final AtomicLong rejectedWorkersStoppedCount = new AtomicLong();
    private final AtomicLong sheddingRejectedCount = new AtomicLong();

    /**
     * Guards the four fields below. They are read and written only inside evaluateSheddingState or
     * the synchronized getters that call it.
     */
    private final Object sheddingStateLock = new Object();
    private double dbQueueUtilization;
    private double ingestQueueUtilization;
    private double maxQueueUtilization;
    private boolean sheddingActive;

    /**
     * These constructors pass no DbBatcher, so shedding is always disabled for services built with
     * them.
     */
    public IngestService(IngestWorkerPoolService workerPool) {
        this(workerPool, null, new IngestSheddingProperties());
    }

    public IngestService(IngestWorkerPoolService workerPool, IngestSheddingProperties sheddingProperties) {
        this(workerPool, null, sheddingProperties);
    }

    @Autowired
    public IngestService(IngestWorkerPoolService workerPool,
                         DbBatcher dbBatcher,
                         IngestSheddingProperties sheddingProperties) {
        this.workerPool = workerPool;
        this.dbBatcher = dbBatcher;
        if (sheddingProperties == null) {
            sheddingProperties = new IngestSheddingProperties();
        }
        this.sheddingProperties = sheddingProperties;
        // Validation may overwrite values on the supplied properties object itself, not on a copy.
        validateSheddingProperties(sheddingProperties);
    }

    /**
     * Each event is stamped with its receive time before it reaches the pool. Rejections are
     * logged and counted but not retried, and the result is returned so the caller can react.
     */
    public IngestAdmissionResult process(QueryCompletedEvent event, String coordinatorUrl) {
        IngestEvent ingestEvent = new IngestEvent(event, coordinatorUrl, Instant.now());
        IngestAdmissionResult result = workerPool.submit(ingestEvent);

        switch (result) {
            case ACCEPTED -> acceptedCount.incrementAndGet();
            case REJECTED_QUEUE_FULL -> {
                rejectedQueueFullCount.incrementAndGet();
                log.warn("Ingest queue is full, dropping event for query {}", event.getMetadata().getQueryId());
            }
            case REJECTED_WORKERS_STOPPED -> {
                rejectedWorkersStoppedCount.incrementAndGet();
                log.warn("Ingest workers are stopped, dropping event for query {}", event.getMetadata().getQueryId());
            }
        }

        return result;
    }

    public long getAcceptedCount() {
        return acceptedCount.get();
    }

    public long getRejectedQueueFullCount() {
        return rejectedQueueFullCount.get();
    }

    public long getRejectedWorkersStoppedCount() {
        return rejectedWorkersStoppedCount.get();
    }

    public boolean isSheddingEnabled() {
        // Needs both the flag and a DbBatcher, because evaluation reads DbBatcher queue figures.
        return sheddingProperties.isEnabled() && dbBatcher != null;
    }

    /**
     * Recomputes state on each call, so the answer reflects the queues at the moment of the call.
     */
    public boolean isSheddingActive() {
        if (!isSheddingEnabled()) {
            return false;
        }
        synchronized (sheddingStateLock) {
            evaluateSheddingState();
            return sheddingActive;
        }
    }

    public void recordSheddingRejected() {
        sheddingRejectedCount.incrementAndGet();
    }

    public long getSheddingRejectedCount() {
        return sheddingRejectedCount.get();
    }

    public double getSheddingQueueUtilization() {
        if (!isSheddingEnabled()) {
            return 0.0;
        }
        synchronized (sheddingStateLock) {
            evaluateSheddingState();
            return maxQueueUtilization;
        }
    }

    public double getSheddingDbQueueUtilization() {
        if (!isSheddingEnabled()) {
            return 0.0;
        }
        synchronized (sheddingStateLock) {
            evaluateSheddingState();
            return dbQueueUtilization;
        }
    }

    public double getSheddingIngestQueueUtilization() {
        if (!isSheddingEnabled()) {
            return 0.0;
        }
        synchronized (sheddingStateLock) {
            evaluateSheddingState();
            return ingestQueueUtilization;
        }
    }

    /**
     * With threshold 0.9 and recover 0.6: a DB queue at 4500/5000 gives 0.9 and turns shedding on.
     * It stays on at 0.7 and turns off only when both queues are below 0.6, for example 2999/5000
     * and an ingest queue at 0.5.
     */
    private void evaluateSheddingState() {
        dbQueueUtilization = utilization(dbBatcher.getQueueSize(), dbBatcher.getQueueCapacity());
        ingestQueueUtilization = utilization(workerPool.getIngestQueueSize(), workerPool.getIngestQueueCapacity());
        maxQueueUtilization = Math.max(dbQueueUtilization, ingestQueueUtilization);

        if (!sheddingActive) {
            sheddingActive = dbQueueUtilization >= sheddingProperties.getQueueUtilizationThreshold()
                    || ingestQueueUtilization >= sheddingProperties.getQueueUtilizationThreshold();
            return;
        }

        if (dbQueueUtilization < sheddingProperties.getRecoverQueueUtilizationThreshold()
                && ingestQueueUtilization < sheddingProperties.getRecoverQueueUtilizationThreshold()) {
            sheddingActive = false;
        }
    }

    /**
     * A zero or negative capacity counts as 0.0 utilization instead of dividing by zero.
     */
    private static double utilization(int size, int capacity) {
        if (capacity <= 0) {
            return 0.0;
        }
        return (double) size / capacity;
    }

    /**
     * The trigger threshold must be in (0, 1], and the recover threshold must be in [0, 1). Each
     * out-of-range value is replaced on its own. If recover is not then below trigger, for example
     * 0.6 and 0.5, both are reset to 0.6 and 0.9.
     */
    private static void validateSheddingProperties(IngestSheddingProperties p) {
        if (p.getQueueUtilizationThreshold() <= 0.0 || p.getQueueUtilizationThreshold() > 1.0) {
            log.warn("Invalid ingest.shedding.queue-utilization-threshold={}, falling back to default {}",
                    p.getQueueUtilizationThreshold(), DEFAULT_QUEUE_UTILIZATION_THRESHOLD);
            p.setQueueUtilizationThreshold(DEFAULT_QUEUE_UTILIZATION_THRESHOLD);
        }

        if (p.getRecoverQueueUtilizationThreshold() < 0.0 || p.getRecoverQueueUtilizationThreshold() >= 1.0) {
            log.warn("Invalid ingest.shedding.recover-queue-utilization-threshold={}, falling back to default {}",
                    p.getRecoverQueueUtilizationThreshold(), DEFAULT_RECOVER_QUEUE_UTILIZATION_THRESHOLD);
            p.setRecoverQueueUtilizationThreshold(DEFAULT_RECOVER_QUEUE_UTILIZATION_THRESHOLD);
        }

        if (p.getRecoverQueueUtilizationThreshold() >= p.getQueueUtilizationThreshold()) {
            log.warn("Invalid queue-utilization hysteresis: recover={} must be < threshold={}. Falling back to defaults {}/{}",
                    p.getRecoverQueueUtilizationThreshold(),
                    p.getQueueUtilizationThreshold(),
                    DEFAULT_RECOVER_QUEUE_UTILIZATION_THRESHOLD,
                    DEFAULT_QUEUE_UTILIZATION_THRESHOLD);
            p.setRecoverQueueUtilizationThreshold(DEFAULT_RECOVER_QUEUE_UTILIZATION_THRESHOLD);
            p.setQueueUtilizationThreshold(DEFAULT_QUEUE_UTILIZATION_THRESHOLD);
        }
    }
}
