/*
 * Registers Micrometer gauges over the counters and state held by the ingest, DB batching, startup
 * backfill and TTL cleanup services. Each gauge keeps a reference to its service and applies a
 * function to it whenever the registry samples it, so values are read at scrape time rather than
 * pushed. Each bean is a MeterBinder lambda that does nothing until it is bound to a registry.
 * Derived values are computed here: rates and utilizations come from the private static helpers,
 * booleans become 1/0, millisecond values become seconds, and the backfill readiness state becomes
 * a numeric code.
 */
package io.trino.historyserver.config;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.binder.MeterBinder;
import io.trino.historyserver.model.IngestEvent;
import io.trino.historyserver.queue.BoundedQueue;
import io.trino.historyserver.service.DbBatcher;
import io.trino.historyserver.service.IngestService;
import io.trino.historyserver.service.IngestWorkerPoolService;
import io.trino.historyserver.service.StartupBackfillService;
import io.trino.historyserver.service.TtlCleanupService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class PrometheusMetricsConfig {
    /**
     * Gauges for ingest admission: accepted and rejected counters, load-shedding state and
     * thresholds, ingest queue occupancy and whether the worker pool is running.
     */
    @Bean
    MeterBinder ingestMetrics(IngestService ingestService, BoundedQueue<IngestEvent> ingestQueue, IngestWorkerPoolService workerPool) {
        return registry -> {
            Gauge.builder("trino_history_ingest_accepted", ingestService, IngestService::getAcceptedCount).register(registry);
            Gauge
                    .builder("trino_history_ingest_rejected_queue_full", ingestService, IngestService::getRejectedQueueFullCount)
                    .register(registry);
            Gauge
                    .builder("trino_history_ingest_rejected_workers_stopped", ingestService, IngestService::getRejectedWorkersStoppedCount)
                    .register(registry);
            // Rejected is the sum of the queue-full and workers-stopped counters only; shedding
            // rejections are exported separately and are not part of this total or of the
            // admission total.
            Gauge
                    .builder(
                            "trino_history_ingest_rejected",
                            ingestService,
                            service -> service.getRejectedQueueFullCount() + service.getRejectedWorkersStoppedCount())
                    .register(registry);
            // Admission is accepted plus both reject kinds, so accepted plus rejected always
            // equals this gauge, e.g. 90 accepted, 8 queue-full and 2 workers-stopped give 100.
            Gauge
                    .builder(
                            "trino_history_ingest_admission",
                            ingestService,
                            service -> service.getAcceptedCount() + service.getRejectedQueueFullCount() + service.getRejectedWorkersStoppedCount())
                    .register(registry);
            Gauge.builder("trino_history_ingest_reject_rate", ingestService, PrometheusMetricsConfig::ingestRejectRate).register(registry);
            Gauge
                    .builder("trino_history_ingest_shedding_rejected", ingestService, IngestService::getSheddingRejectedCount)
                    .register(registry);
            // Booleans are exported as 1.0 or 0.0 through asBinary, because gauges can only report
            // numbers.
            Gauge
                    .builder("trino_history_ingest_shedding_enabled", ingestService, service -> asBinary(service.isSheddingEnabled()))
                    .register(registry);
            Gauge
                    .builder("trino_history_ingest_shedding_active", ingestService, service -> asBinary(service.isSheddingActive()))
                    .register(registry);
            Gauge
                    .builder("trino_history_ingest_shedding_queue_utilization", ingestService, IngestService::getSheddingQueueUtilization)
                    .register(registry);
            Gauge
                    .builder("trino_history_ingest_shedding_db_queue_utilization", ingestService, IngestService::getSheddingDbQueueUtilization)
                    .register(registry);
            Gauge
                    .builder(
                            "trino_history_ingest_shedding_ingest_queue_utilization",
                            ingestService,
                            IngestService::getSheddingIngestQueueUtilization)
                    .register(registry);
            Gauge.builder("trino_history_ingest_queue_size", ingestQueue, BoundedQueue::size).register(registry);
            Gauge.builder("trino_history_ingest_queue_capacity", ingestQueue, BoundedQueue::getCapacity).register(registry);
            Gauge.builder("trino_history_ingest_queue_dropped", ingestQueue, BoundedQueue::getDroppedCount).register(registry);
            // The running flag is mapped inline to 1.0 or 0.0, which has the same effect as
            // asBinary.
            Gauge.builder("trino_history_ingest_workers_running", workerPool, pool -> pool.isRunning() ? 1.0d : 0.0d).register(registry);
        };
    }

    /**
     * Gauges for the DB batching stage: queue size, capacity and fill ratio, plus the accepted,
     * rejected, flush, retry and failure counters.
     */
    @Bean
    MeterBinder dbMetrics(DbBatcher dbBatcher) {
        return registry -> {
            Gauge.builder("trino_history_db_queue_size", dbBatcher, DbBatcher::getQueueSize).register(registry);
            Gauge.builder("trino_history_db_queue_capacity", dbBatcher, DbBatcher::getQueueCapacity).register(registry);
            Gauge.builder("trino_history_db_queue_utilization", dbBatcher, PrometheusMetricsConfig::dbQueueUtilization).register(registry);
            Gauge.builder("trino_history_db_accepted", dbBatcher, DbBatcher::getAcceptedCount).register(registry);
            Gauge.builder("trino_history_db_rejected", dbBatcher, DbBatcher::getRejectedCount).register(registry);
            Gauge.builder("trino_history_db_flush", dbBatcher, DbBatcher::getFlushCount).register(registry);
            Gauge.builder("trino_history_db_retry", dbBatcher, DbBatcher::getRetryCount).register(registry);
            Gauge.builder("trino_history_db_failed", dbBatcher, DbBatcher::getFailedCount).register(registry);
            // The timestamp is divided by 1000 so a millisecond value is exported in seconds, e.g.
            // 1500 becomes 1.5.
            Gauge.builder("trino_history_db_last_success_timestamp_seconds", dbBatcher, b -> b.getLastSuccessTimestamp() / 1000.0d)
                    .register(registry);
        };
    }

    /**
     * Gauges for the startup backfill: readiness state as a code, whether it blocks readiness, run
     * counters, last run duration and window length.
     */
    @Bean
    MeterBinder backfillMetrics(StartupBackfillService startupBackfillService) {
        return registry -> {
            Gauge.builder("trino_history_backfill_state_code", startupBackfillService, PrometheusMetricsConfig::backfillStateCode).register(
                    registry);
            Gauge
                    .builder("trino_history_backfill_readiness_blocking", startupBackfillService, service -> asBinary(service.isReadinessBlocking()))
                    .register(registry);
            Gauge.builder("trino_history_backfill_started", startupBackfillService, StartupBackfillService::getStartedCount).register(registry);
            Gauge.builder("trino_history_backfill_completed", startupBackfillService, StartupBackfillService::getCompletedCount).register(
                    registry);
            Gauge.builder("trino_history_backfill_candidates", startupBackfillService, StartupBackfillService::getCandidateCount).register(
                    registry);
            Gauge
                    .builder("trino_history_backfill_recovered", startupBackfillService, StartupBackfillService::getRecoveredCount)
                    .register(registry);
            Gauge
                    .builder(
                            "trino_history_backfill_unrecoverable",
                            startupBackfillService,
                            StartupBackfillService::getUnrecoverableCount)
                    .register(registry);
            Gauge.builder("trino_history_backfill_errors", startupBackfillService, StartupBackfillService::getErrorCount).register(registry);
            // Millisecond duration is divided by 1000 for a seconds-based metric, e.g. 2500 ms
            // becomes 2.5.
            Gauge
                    .builder(
                            "trino_history_backfill_last_run_duration_seconds",
                            startupBackfillService,
                            service -> service.getLastRunDurationMs() / 1000.0d)
                    .register(registry);
            Gauge
                    .builder("trino_history_backfill_window_seconds", startupBackfillService, service -> service.getBackfillWindowMs() / 1000.0d)
                    .register(registry);
        };
    }

    /**
     * Gauges for TTL cleanup; the service getters return holders whose get() is called on every
     * sample, so the current value is read each time.
     */
    @Bean
    MeterBinder ttlMetrics(TtlCleanupService ttlCleanupService) {
        return registry -> {
            Gauge.builder("trino_history_ttl_runs", ttlCleanupService, s -> s.getRunCount().get()).register(registry);
            Gauge.builder("trino_history_ttl_deleted_rows", ttlCleanupService, s -> s.getDeletedRows().get()).register(registry);
            Gauge.builder("trino_history_ttl_failures", ttlCleanupService, s -> s.getFailureCount().get()).register(registry);
            Gauge
                    .builder("trino_history_ttl_last_run_duration_seconds", ttlCleanupService, s -> s.getLastRunDurationMs().get() / 1000.0d)
                    .register(registry);
        };
    }

    /**
     * Share of admissions that were rejected, counting both reject kinds; e.g. 90 accepted, 8
     * queue-full and 2 workers-stopped give 10 / 100 = 0.1, and with no admissions it returns 0
     * instead of NaN from 0 / 0.
     */
    private static double ingestRejectRate(IngestService ingestService) {
        double rejectedTotal = ingestService.getRejectedQueueFullCount() + ingestService.getRejectedWorkersStoppedCount();
        double admissionTotal = ingestService.getAcceptedCount() + rejectedTotal;
        return admissionTotal == 0.0d ? 0.0d : rejectedTotal / admissionTotal;
    }

    /**
     * Fill ratio of the DB queue: the cast to double avoids integer division, so size 25 with
     * capacity 100 gives 0.25 rather than 0, and a capacity of 0 yields 0 instead of a division
     * error.
     */
    private static double dbQueueUtilization(DbBatcher dbBatcher) {
        int capacity = dbBatcher.getQueueCapacity();
        return capacity == 0 ? 0.0d : (double) dbBatcher.getQueueSize() / capacity;
    }

    /**
     * Maps the readiness state to a stable numeric code from 0 (DISABLED) to 4 (FATAL). Because
     * this is a switch expression over an enum without a default branch, adding a new state fails
     * compilation until it is given a code here.
     */
    private static double backfillStateCode(StartupBackfillService startupBackfillService) {
        return switch (startupBackfillService.getReadinessState()) {
            case DISABLED -> 0.0d;
            case STARTING -> 1.0d;
            case READY -> 2.0d;
            case DEGRADED -> 3.0d;
            case FATAL -> 4.0d;
        };
    }

    private static double asBinary(boolean value) {
        return value ? 1.0d : 0.0d;
    }
}
