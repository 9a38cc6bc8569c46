/*
 * Fetches a query's UI JSON from its coordinator, records the outcome on the query entity, and
 * retries timeouts and errors with doubling backoff through the retry scheduler. The first call
 * and every retry go through doFetch, which times the call, records metrics and routes on the
 * result status. Success, not-found and exhausted retries end by handing the query, stats and
 * collected failure records to the DB batcher; a retriable failure with attempts left instead
 * schedules a new task that carries the failure list forward.
 */
package io.trino.historyserver.service;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;
import io.trino.historyserver.client.CoordinatorFetchClient;
import io.trino.historyserver.client.CoordinatorFetchResult;
import io.trino.historyserver.client.UiFetchStatus;
import io.trino.historyserver.config.IngestWorkerProperties;
import io.trino.historyserver.entity.QueryEntity;
import io.trino.historyserver.entity.QueryStatsEntity;
import io.trino.historyserver.entity.QueryUiFetchFailureEntity;
import io.trino.historyserver.model.FetchContext;
import io.trino.historyserver.model.RetryTask;
import io.trino.historyserver.model.WriteRequest;
import io.trino.historyserver.utils.IngestUtils;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class UiFetchHandler {
    private final IngestWorkerProperties workerProperties;
    private final CoordinatorFetchClient fetchClient;
    private final DbBatcher dbBatcher;
    private final RetryScheduler retryScheduler;
    private final MeterRegistry meterRegistry;

    public UiFetchHandler(IngestWorkerProperties workerProperties,
                          CoordinatorFetchClient fetchClient,
                          DbBatcher dbBatcher,
                          RetryScheduler retryScheduler,
                          MeterRegistry meterRegistry) {
        this.workerProperties = workerProperties;
        this.fetchClient = fetchClient;
        this.dbBatcher = dbBatcher;
        this.retryScheduler = retryScheduler;
        this.meterRegistry = meterRegistry;
    }

    public void fetchAndHandle(QueryEntity query, QueryStatsEntity stats,
                               String coordinatorUrl, String queryId) {
        // The first attempt is number 1 and starts with the configured backoff and an empty
        // failure list.
        doFetch(query, stats, new ArrayList<>(), coordinatorUrl, queryId, 1, workerProperties.getBackoffMs());
    }

    void executeRetry(RetryTask task) {
        // Copies the task's failure list so this attempt appends to a list of its own rather than
        // the one the task holds.
        doFetch(task.query(), task.stats(), new ArrayList<>(task.failures()),
                task.coordinatorUrl(), task.queryId(), task.nextAttempt(), task.nextBackoffMs());
    }

    private void doFetch(QueryEntity query, QueryStatsEntity stats,
                         List<QueryUiFetchFailureEntity> failures,
                         String coordinatorUrl, String queryId,
                         int attempt, long backoffMs) {
        Instant startedAt = Instant.now();
        CoordinatorFetchResult result = fetchClient.fetch(coordinatorUrl, queryId);
        Instant finishedAt = Instant.now();
        long latencyMs = Duration.between(startedAt, finishedAt).toMillis();

        String statusTag = result.status().name();
        // Meters are looked up by name and status tag on each call; Micrometer's register returns
        // the existing meter for the same name and tags, so repeated calls do not create
        // duplicates.
        Timer.builder("trino_history_fetch_duration_seconds")
                .tag("status", statusTag)
                .publishPercentileHistogram()
                .register(meterRegistry)
                .record(latencyMs, TimeUnit.MILLISECONDS);
        Counter.builder("trino_history_fetch_total")
                .tag("status", statusTag)
                .register(meterRegistry)
                .increment();

        // Attempt number and time are set before routing, so every outcome, including a scheduled
        // retry, carries them.
        query.setUiFetchAttempts(attempt);
        query.setUiFetchLastAttemptAt(finishedAt);

        FetchContext ctx = new FetchContext(query, stats, failures,
                coordinatorUrl, queryId, attempt, backoffMs,
                startedAt, finishedAt, latencyMs);

        switch (result.status()) {
            case OK -> handleSuccess(ctx, result);
            case NOT_FOUND -> handleNotFound(ctx, result);
            case TIMEOUT, ERROR -> handleRetriableFailure(ctx, result);
            // Any other status is ignored: nothing is written and no retry is scheduled.
            default -> {
            }
        }
    }

    private void handleSuccess(FetchContext ctx, CoordinatorFetchResult result) {
        ctx.query().setUiJson(result.body());
        ctx.query().setUiFetchStatus(UiFetchStatus.OK.name());
        log.debug("Fetched UI JSON for query {} on attempt {}", ctx.queryId(), ctx.attempt());
        submitToDbBatcher(ctx);
    }

    private void handleNotFound(FetchContext ctx, CoordinatorFetchResult result) {
        recordFailure(ctx, result);
        ctx.query().setUiFetchStatus(UiFetchStatus.NOT_FOUND.name());
        log.debug("Query {} not found on coordinator on attempt {}, stopping", ctx.queryId(), ctx.attempt());
        submitToDbBatcher(ctx);
    }

    private void handleRetriableFailure(FetchContext ctx, CoordinatorFetchResult result) {
        recordFailure(ctx, result);
        // Example: with maxRetries 3, attempts 1 to 3 schedule a retry and attempt 4 is final,
        // which is why the logs report maxRetries + 1 attempts in all. Backoff doubles per retry,
        // so a 500ms start waits 500, 1000, then 2000ms.
        if (ctx.attempt() <= workerProperties.getMaxRetries()) {
            log.warn("Fetch attempt {}/{} failed for query {}: {}. Next retry in {}ms",
                    ctx.attempt(), workerProperties.getMaxRetries() + 1, ctx.queryId(),
                    result.errorMessage(), ctx.backoffMs());
            RetryTask nextTask = new RetryTask(ctx.query(), ctx.stats(), ctx.failures(),
                    ctx.coordinatorUrl(), ctx.queryId(), ctx.attempt() + 1, ctx.backoffMs() * 2);
            // The scheduler gets the current backoff as its delay, while the doubled value travels
            // in the task for the attempt after it.
            retryScheduler.schedule(() -> executeRetry(nextTask), ctx.backoffMs());
        } else {
            log.warn("All {} attempts exhausted for query {}: {}",
                    workerProperties.getMaxRetries() + 1, ctx.queryId(), result.errorMessage());
            // The stored final status is the last failure's status name, TIMEOUT or ERROR.
            ctx.query().setUiFetchStatus(result.status().name());
            submitToDbBatcher(ctx);
        }
    }

    private void recordFailure(FetchContext ctx, CoordinatorFetchResult result) {
        // Every failed attempt, a not-found included, adds one record, so a query written after
        // retries carries one failure row per failed attempt.
        ctx.failures().add(IngestUtils.toFetchFailureEntity(
                ctx.query(), ctx.attempt(), ctx.startedAt(), ctx.finishedAt(),
                ctx.latencyMs(), ctx.coordinatorUrl(), result));
    }

    private void submitToDbBatcher(FetchContext ctx) {
        WriteRequest request = new WriteRequest(ctx.query(), ctx.stats(), ctx.failures());
        // When submit returns false the request is not retried here; only a warning is logged and
        // this fetch outcome is not written.
        if (!dbBatcher.submit(request)) {
            log.warn("Dropped DB write request for query {} because DB queue is full", ctx.queryId());
        }
    }
}
