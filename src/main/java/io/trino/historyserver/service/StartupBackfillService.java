/*
 * Recovers finished or failed queries that coordinators still hold but the repository lacks, or
 * holds without UI JSON, and stores them with their stats. After start() validates the
 * configuration, runs execute on one daemon thread: each run lists recent query ids per
 * coordinator page by page, keeps those missing locally, fetches their detail in chunks, maps the
 * JSON into query and stats entities and upserts them. Run outcomes feed shared atomic counters
 * and a readiness state read through the public getters. Recoverable errors reschedule after the
 * retry delay, hitting the run cap queues an immediate continuation, and a clean run sets READY.
 */
package io.trino.historyserver.service;

import io.trino.historyserver.client.CoordinatorBulkFetchResult;
import io.trino.historyserver.client.CoordinatorBulkQueryResult;
import io.trino.historyserver.client.CoordinatorFetchClient;
import io.trino.historyserver.client.CoordinatorQueryIdItem;
import io.trino.historyserver.client.CoordinatorQueryIdsResult;
import io.trino.historyserver.client.UiFetchStatus;
import io.trino.historyserver.config.BackfillProperties;
import io.trino.historyserver.config.IngestWorkerProperties;
import io.trino.historyserver.entity.QueryEntity;
import io.trino.historyserver.entity.QueryStatsEntity;
import io.trino.historyserver.repository.QueryJdbcRepository;
import io.trino.historyserver.utils.IngestUtils;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.JsonNodeType;

@Slf4j
@Component
public class StartupBackfillService {

    /**
     * A decimal amount directly followed by one unit with no space, e.g. "1.50s" gives amount
     * "1.50" and unit "s"; negatives, spaces or other units fail to match and parse to null.
     */
    private static final Pattern DURATION_PATTERN = Pattern.compile("^([0-9]+(?:\\.[0-9]+)?)(ns|us|ms|s|m|h|d)$");
    /**
     * Units are decimal powers of 1000 and case-sensitive: "kB" matches while "KB" does not and
     * parses to null.
     */
    private static final Pattern DATA_SIZE_PATTERN = Pattern.compile("^([0-9]+(?:\\.[0-9]+)?)(B|kB|MB|GB|TB|PB)$");
    /**
     * Only queries in these two states are requested from the coordinator listing.
     */
    private static final Set<String> DONE_STATES = Set.of("FINISHED", "FAILED");

    private final BackfillProperties properties;
    private final IngestWorkerProperties ingestWorkerProperties;
    private final QueryJdbcRepository repository;
    private final CoordinatorFetchClient fetchClient;
    private final ObjectMapper objectMapper;
    /**
     * Set while a run executes; a run that finds it already set returns at once without counting,
     * recording or rescheduling.
     */
    private final AtomicBoolean runInProgress = new AtomicBoolean();
    /**
     * Starts DISABLED; start() moves it to FATAL on bad configuration or to STARTING once
     * scheduled, and runs then set DEGRADED or READY.
     */
    private final AtomicReference<BackfillReadinessState> readinessState =
            new AtomicReference<>(BackfillReadinessState.DISABLED);
    /**
     * Message of the latest failure; set to null by a run that ends without recoverable errors.
     */
    private final AtomicReference<String> lastError = new AtomicReference<>();
    /**
     * Counters accumulate over every run for the life of the process; started counts each run that
     * passes the guard, completed only runs that end READY.
     */
    private final AtomicLong startedCount = new AtomicLong();
    private final AtomicLong completedCount = new AtomicLong();
    private final AtomicLong candidateCount = new AtomicLong();
    private final AtomicLong recoveredCount = new AtomicLong();
    private final AtomicLong unrecoverableCount = new AtomicLong();
    private final AtomicLong errorCount = new AtomicLong();
    private final AtomicLong lastRunDurationMs = new AtomicLong();
    /**
     * Ids a coordinator answered with found=false; never cleared, so later listings skip them
     * until restart.
     */
    private final Set<String> unrecoverableQueryIds = ConcurrentHashMap.newKeySet();
    /**
     * Stays null when backfill is disabled or the configuration is fatal, which makes
     * scheduleBackfill refuse every request.
     */
    private ScheduledExecutorService scheduler;
    /**
     * Replaced once in start() by the normalized URLs; runs visit coordinators in this order.
     */
    private List<String> coordinatorUrls = List.of();

    public StartupBackfillService(
            BackfillProperties properties,
            IngestWorkerProperties ingestWorkerProperties,
            QueryJdbcRepository repository,
            CoordinatorFetchClient fetchClient,
            ObjectMapper objectMapper) {
        this.properties = properties;
        this.ingestWorkerProperties = ingestWorkerProperties;
        this.repository = repository;
        this.fetchClient = fetchClient;
        this.objectMapper = objectMapper;
    }

    /**
     * Checks run in order and the first failure marks FATAL and returns before any scheduler
     * exists, so no run ever happens and triggerBackfillNow returns false.
     */
    @PostConstruct
    void start() {
        if (!properties.isEnabled()) {
            readinessState.set(BackfillReadinessState.DISABLED);
            log.info("Startup backfill disabled");
            return;
        }

        if (properties.getMaxQueriesPerRun() <= 0) {
            markFatal("Invalid backfill.max-queries-per-run=" + properties.getMaxQueriesPerRun());
            return;
        }
        if (ingestWorkerProperties.getCoordinatorFetchBatchSize() <= 0) {
            markFatal("Invalid ingest.workers.coordinator-fetch-batch-size="
                    + ingestWorkerProperties.getCoordinatorFetchBatchSize());
            return;
        }

        Duration retryDelay = properties.getRetryDelay();
        // A zero delay is accepted; scheduleBackfill treats it as immediate execution.
        if (retryDelay == null || retryDelay.isNegative()) {
            markFatal("Invalid backfill.retry-delay=" + retryDelay);
            return;
        }

        Duration window = properties.getWindow();
        // The window must be strictly positive, since the run cutoff is the run time minus this
        // window.
        if (window == null || window.isZero() || window.isNegative()) {
            markFatal("Invalid backfill.window=" + window);
            return;
        }

        coordinatorUrls = normalizeCoordinatorUrls(properties.getCoordinatorUrls());
        if (coordinatorUrls.isEmpty()) {
            markFatal("No valid backfill.coordinator-urls configured");
            return;
        }

        // A single thread means queued runs execute one after another; the daemon flag keeps it
        // from holding the JVM open.
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "startup-backfill");
            t.setDaemon(true);
            return t;
        });
        // STARTING is set before the first run is queued, so readiness reports degraded, and
        // blocking unless failOpen, until a run finishes.
        readinessState.set(BackfillReadinessState.STARTING);
        scheduleBackfill(0L);
        log.info("Startup backfill scheduled: coordinators={}, window={}, maxQueriesPerRun={}, failOpen={}, retryDelay={}",
                coordinatorUrls,
                properties.getWindow(),
                properties.getMaxQueriesPerRun(),
                properties.isFailOpen(),
                properties.getRetryDelay());
    }

    /**
     * Once the scheduler is shut down, scheduleBackfill sees isShutdown and refuses, which ends
     * any retry or continuation chain.
     */
    @PreDestroy
    void shutdown() {
        if (scheduler != null) {
            scheduler.shutdown();
        }
        log.info("Startup backfill shutdown. started={}, completed={}, candidates={}, recovered={}, unrecoverable={}, errors={}",
                startedCount.get(),
                completedCount.get(),
                candidateCount.get(),
                recoveredCount.get(),
                unrecoverableCount.get(),
                errorCount.get());
    }

    public BackfillReadinessState getReadinessState() {
        return readinessState.get();
    }

    public String getLastError() {
        return lastError.get();
    }

    /**
     * FATAL blocks regardless of failOpen; otherwise only failOpen=false blocks, and then only in
     * STARTING or DEGRADED, e.g. failOpen=true with DEGRADED gives false.
     */
    public boolean isReadinessBlocking() {
        BackfillReadinessState state = readinessState.get();
        if (state == BackfillReadinessState.FATAL) {
            return true;
        }
        return !properties.isFailOpen() && state != BackfillReadinessState.READY && state != BackfillReadinessState.DISABLED;
    }

    /**
     * Independent of failOpen; FATAL is not reported as degraded here.
     */
    public boolean isReadinessDegraded() {
        BackfillReadinessState state = readinessState.get();
        return state == BackfillReadinessState.STARTING || state == BackfillReadinessState.DEGRADED;
    }

    public long getStartedCount() {
        return startedCount.get();
    }

    public long getCompletedCount() {
        return completedCount.get();
    }

    public long getCandidateCount() {
        return candidateCount.get();
    }

    public long getRecoveredCount() {
        return recoveredCount.get();
    }

    public long getUnrecoverableCount() {
        return unrecoverableCount.get();
    }

    public long getErrorCount() {
        return errorCount.get();
    }

    public long getLastRunDurationMs() {
        return lastRunDurationMs.get();
    }

    /**
     * Reports the configured window even when backfill is disabled, and 0 when it is unset.
     */
    public long getBackfillWindowMs() {
        return toMillisOrZero(properties.getWindow());
    }

    /**
     * True only means the run was queued; false when disabled or when the scheduler is absent,
     * shut down or rejects the task.
     */
    public boolean triggerBackfillNow() {
        if (!properties.isEnabled()) {
            return false;
        }
        return scheduleBackfill(0L);
    }

    private void runBackfill() {
        // The compare-and-set both tests and claims the flag in one step.
        if (!runInProgress.compareAndSet(false, true)) {
            return;
        }
        long startedAtMs = System.currentTimeMillis();
        startedCount.incrementAndGet();
        // One instant is captured per run and serves as the cutoff base and as the timestamp of
        // every recovered row.
        Instant now = Instant.now();
        try {
            BackfillRunResult result = executeBackfillRun(now);

            // Totals are added even for runs that end with errors, so they count attempts across
            // retries.
            candidateCount.addAndGet(result.candidates());
            recoveredCount.addAndGet(result.recovered());
            unrecoverableCount.addAndGet(result.unrecoverable());
            errorCount.addAndGet(result.errors());

            // Recoverable errors take precedence over the run cap: a run that hits both is retried
            // after the delay rather than continued at once.
            if (result.hasRecoverableErrors()) {
                String message = "Startup backfill completed with recoverable errors";
                lastError.set(message);
                readinessState.set(BackfillReadinessState.DEGRADED);
                log.warn("{}: candidates={}, recovered={}, unrecoverable={}, errors={}",
                        message,
                        result.candidates(),
                        result.recovered(),
                        result.unrecoverable(),
                        result.errors());
                scheduleBackfill(properties.getRetryDelay().toMillis());
                return;
            }

            // Readiness is left as it was, e.g. STARTING, until some run finishes below the cap
            // without errors.
            if (result.exhaustedRunLimit()) {
                lastError.set(null);
                log.info("Startup backfill reached maxQueriesPerRun={}, scheduling continuation run (candidates={}, recovered={}, unrecoverable={})",
                        properties.getMaxQueriesPerRun(),
                        result.candidates(),
                        result.recovered(),
                        result.unrecoverable());
                // A continuation only makes progress because recovered queries now have uiJson and
                // drop out of isMissingOrNeedsUiJson on the next listing, and ids the coordinator
                // did not find are skipped.
                scheduleBackfill(0L);
                return;
            }

            completedCount.incrementAndGet();
            lastError.set(null);
            readinessState.set(BackfillReadinessState.READY);
            log.info("Startup backfill completed successfully: candidates={}, recovered={}, unrecoverable={}",
                    result.candidates(),
                    result.recovered(),
                    result.unrecoverable());
        } catch (RuntimeException e) {
            errorCount.incrementAndGet();
            lastError.set(e.getMessage());
            readinessState.set(BackfillReadinessState.DEGRADED);
            log.warn("Startup backfill failed: {}", e.getMessage(), e);
            scheduleBackfill(properties.getRetryDelay().toMillis());
        } finally {
            // Reached on every path. Runs rescheduled in the try block with zero delay are queued
            // on the same single thread, so they start only after this returns and see the flag
            // cleared.
            lastRunDurationMs.set(System.currentTimeMillis() - startedAtMs);
            runInProgress.set(false);
        }
    }

    /**
     * All coordinators share one budget of maxQueriesPerRun candidates. Example: max 100, the
     * first coordinator yields 60, so the second is asked for at most 40; if it yields 40 the
     * total reaches 100 and the run returns with exhaustedRunLimit set, skipping the remaining
     * coordinators.
     */
    private BackfillRunResult executeBackfillRun(Instant now) {
        Instant cutoff = now.minus(properties.getWindow());
        int candidates = 0;
        int recovered = 0;
        int unrecoverable = 0;
        int errors = 0;
        boolean hasRecoverableErrors = false;

        for (String coordinatorUrl : coordinatorUrls) {
            if (candidates >= properties.getMaxQueriesPerRun()) {
                return new BackfillRunResult(candidates, recovered, unrecoverable, errors, hasRecoverableErrors, true);
            }
            int remainingBudget = properties.getMaxQueriesPerRun() - candidates;
            final List<String> missingQueryIds;
            try {
                missingQueryIds = listRecentMissingQueryIds(coordinatorUrl, cutoff, remainingBudget);
            } catch (RuntimeException e) {
                hasRecoverableErrors = true;
                errors++;
                log.warn("Could not list queries from coordinator {}: {}", coordinatorUrl, e.getMessage());
                continue;
            }
            if (missingQueryIds.isEmpty()) {
                continue;
            }

            // Candidates are ids listed as missing, counted whatever their recovery outcome.
            candidates += missingQueryIds.size();

            BatchRecoveryResult batchResult = recoverQueryBatch(coordinatorUrl, missingQueryIds, now);
            recovered += batchResult.recovered();
            unrecoverable += batchResult.unrecoverable();
            errors += batchResult.errors();
            if (batchResult.hasRecoverableErrors()) {
                hasRecoverableErrors = true;
            }
            // Reaching the cap exactly sets exhaustedRunLimit even if nothing else is missing; the
            // continuation then lists none and completes READY.
            if (candidates >= properties.getMaxQueriesPerRun()) {
                return new BackfillRunResult(candidates, recovered, unrecoverable, errors, hasRecoverableErrors, true);
            }
        }

        return new BackfillRunResult(candidates, recovered, unrecoverable, errors, hasRecoverableErrors, false);
    }

    /**
     * Pages through the coordinator listing, checking each id against the repository, until the
     * limit is reached or no next token is returned. Page size is the batch size capped by the
     * limit and at least 1, e.g. batch 50 with limit 20 gives pages of 20.
     */
    private List<String> listRecentMissingQueryIds(String coordinatorUrl, Instant cutoff, int maxMissingQueryIds) {
        if (maxMissingQueryIds <= 0) {
            return List.of();
        }

        List<String> missingQueryIds = new ArrayList<>();
        String nextToken = null;
        int pageLimit = Math.max(1, Math.min(ingestWorkerProperties.getCoordinatorFetchBatchSize(), maxMissingQueryIds));

        do {
            CoordinatorQueryIdsResult result = fetchClient.listQueryIds(
                    coordinatorUrl,
                    cutoff,
                    DONE_STATES,
                    pageLimit,
                    nextToken);
            // A failed page throws, discarding ids gathered from earlier pages; the caller counts
            // it as one error.
            if (result.status() != UiFetchStatus.OK) {
                throw new IllegalStateException("Coordinator query-ids request failed: status=" + result.status()
                        + ", message=" + result.errorMessage());
            }

            for (CoordinatorQueryIdItem item : result.items()) {
                // Null or blank ids and ids already known unrecoverable are skipped without a
                // repository lookup.
                if (item.queryId() == null || item.queryId().isBlank() || unrecoverableQueryIds.contains(item.queryId())) {
                    continue;
                }
                if (isMissingOrNeedsUiJson(item.queryId())) {
                    missingQueryIds.add(item.queryId());
                    // Returns mid-page; the rest of this page and any later pages are left for a
                    // continuation run.
                    if (missingQueryIds.size() >= maxMissingQueryIds) {
                        return missingQueryIds;
                    }
                }
            }

            nextToken = result.nextToken();
        } while (nextToken != null && !nextToken.isBlank());

        return missingQueryIds;
    }

    /**
     * One repository lookup per listed id; an existing row whose uiJson is null or blank still
     * counts as missing.
     */
    private boolean isMissingOrNeedsUiJson(String queryId) {
        Optional<QueryEntity> existing = repository.findById(queryId);
        return existing.isEmpty() || existing.get().getUiJson() == null || existing.get().getUiJson().isBlank();
    }

    /**
     * Splits the ids into chunks of the configured batch size, e.g. 120 ids with batch 50 fetch
     * [0,50), [50,100) and [100,120), one bulk request per chunk.
     */
    private BatchRecoveryResult recoverQueryBatch(String coordinatorUrl, List<String> queryIds, Instant now) {
        int recovered = 0;
        int unrecoverable = 0;
        int errors = 0;
        boolean hasRecoverableErrors = false;
        int batchSize = ingestWorkerProperties.getCoordinatorFetchBatchSize();

        for (int from = 0; from < queryIds.size(); from += batchSize) {
            int to = Math.min(from + batchSize, queryIds.size());
            List<String> chunk = queryIds.subList(from, to);
            CoordinatorBulkFetchResult fetchResult = fetchClient.fetchBulk(
                    coordinatorUrl,
                    chunk);
            if (fetchResult.status() != UiFetchStatus.OK) {
                // Transport or coordinator error; mark as recoverable and continue
                // with potentially successful next batch.
                hasRecoverableErrors = true;
                // Every id in a failed chunk counts as an error, and the ids stay missing locally
                // for a later run.
                errors += chunk.size();
                log.warn("Could not fetch query batch from {}: status={}, message={}, chunkSize={}",
                        coordinatorUrl,
                        fetchResult.status(),
                        fetchResult.errorMessage(),
                        chunk.size());
                continue;
            }

            // Results are keyed by query id; a duplicate id keeps the first entry, and results for
            // ids outside the chunk are never read.
            Map<String, CoordinatorBulkQueryResult> resultsById = fetchResult.results().stream()
                    .collect(Collectors.toMap(
                            CoordinatorBulkQueryResult::queryId,
                            Function.identity(),
                            (left, right) -> left,
                            LinkedHashMap::new));
            for (String queryId : chunk) {
                CoordinatorBulkQueryResult item = resultsById.get(queryId);
                // An id absent from an OK response is treated as retryable, unlike found=false,
                // which is final: the id is not listed as missing again.
                if (item == null) {
                    errors++;
                    hasRecoverableErrors = true;
                    log.warn("Coordinator bulk response missing queryId={} from chunk", queryId);
                    continue;
                }
                // Not-found ids are recorded so later listings skip them; they are not counted as
                // errors and do not trigger a retry.
                if (!item.found()) {
                    unrecoverable++;
                    unrecoverableQueryIds.add(queryId);
                    continue;
                }

                var result = persistRecoveredQuery(
                        coordinatorUrl,
                        queryId,
                        item.queryInfoJson(),
                        now);
                switch (result) {
                    case RECOVERED -> recovered++;
                    case UNRECOVERABLE -> unrecoverable++;
                    case ERROR -> {
                        errors++;
                        hasRecoverableErrors = true;
                    }
                }
            }
        }

        return new BatchRecoveryResult(recovered, unrecoverable, errors, hasRecoverableErrors);
    }

    /**
     * Stores one query and its stats with a single upsert call. Blank detail JSON yields ERROR, so
     * the id stays missing and is retried rather than marked unrecoverable.
     */
    private RecoveryResult persistRecoveredQuery(String coordinatorUrl, String queryId, String queryInfoJson, Instant now) {
        if (queryInfoJson == null || queryInfoJson.isBlank()) {
            log.warn("Coordinator returned empty queryInfo for query {}", queryId);
            return RecoveryResult.ERROR;
        }
        try {
            JsonNode detail = objectMapper.readTree(queryInfoJson);
            QueryEntity query = toQueryEntity(coordinatorUrl, queryId, detail, queryInfoJson, now);
            QueryStatsEntity stats = toQueryStatsEntity(detail, query);
            repository.upsertQueriesWithStats(List.of(query), List.of(stats));
            return RecoveryResult.RECOVERED;
        } catch (JacksonException e) {
            log.warn("Could not parse detail JSON for query {}: {}", queryId, e.getMessage(), e);
            return RecoveryResult.ERROR;
        } catch (RuntimeException e) {
            log.warn("Failed to persist recovered query {}: {}", queryId, e.getMessage(), e);
            return RecoveryResult.ERROR;
        }
    }

    /**
     * Created time falls back from createTime to endTime to the run time: with createTime absent
     * or unparseable and endTime present, both times match; with both absent, created is the run
     * time and completed is null.
     */
    private QueryEntity toQueryEntity(String coordinatorUrl, String queryId, JsonNode detail, String uiJson, Instant now) {
        QueryEntity query = new QueryEntity();
        query.setQueryId(queryId);
        Instant completedTime = parseInstant(text(detail.path("queryStats"), "endTime"));
        Instant createdTime = firstNonNullInstant(
                parseInstant(text(detail.path("queryStats"), "createTime")),
                completedTime,
                now);
        query.setCreatedTime(createdTime);
        query.setCompletedTime(completedTime);
        query.setIngestReceivedAt(now);
        query.setUpdatedAt(now);
        query.setCoordinatorUrl(coordinatorUrl);
        query.setState(text(detail, "state"));
        // Success only for state FINISHED, ignoring case; a null state gives false.
        query.setSuccess("FINISHED".equalsIgnoreCase(text(detail, "state")));
        query.setUserName(text(detail.path("session"), "user"));
        query.setSource(text(detail.path("session"), "source"));
        query.setCatalog(text(detail.path("session"), "catalog"));
        query.setSchemaName(text(detail.path("session"), "schema"));
        query.setQueryText(text(detail, "query"));
        query.setErrorCode(text(detail.path("failureInfo").path("errorCode"), "name"));
        query.setErrorType(resolveErrorType(detail));
        query.setErrorMessage(text(detail.path("failureInfo"), "message"));
        // Marks the row as fetched once with OK status and stores the raw detail JSON as uiJson,
        // which drops it from isMissingOrNeedsUiJson on later listings.
        query.setUiFetchStatus(UiFetchStatus.OK.name());
        query.setUiFetchAttempts(1);
        query.setUiFetchLastAttemptAt(now);
        query.setUiJson(uiJson);
        return query;
    }

    /**
     * Each field is null when absent or not in the duration or data-size form the patterns accept.
     * Wall time comes from elapsedTime, and row counts go through parseLong, so a fractional value
     * like "12.0" becomes null.
     */
    private QueryStatsEntity toQueryStatsEntity(JsonNode detail, QueryEntity query) {
        JsonNode stats = detail.path("queryStats");
        QueryStatsEntity entity = new QueryStatsEntity();
        entity.setQueryId(query.getQueryId());
        entity.setQuery(query);
        entity.setQueuedTimeMs(parseDurationMillis(text(stats, "queuedTime")));
        entity.setPlanningTimeMs(parseDurationMillis(text(stats, "planningTime")));
        entity.setExecutionTimeMs(parseDurationMillis(text(stats, "executionTime")));
        entity.setWallTimeMs(parseDurationMillis(text(stats, "elapsedTime")));
        entity.setCpuTimeMs(parseDurationMillis(text(stats, "totalCpuTime")));
        entity.setPeakMemoryBytes(parseDataSizeBytes(text(stats, "peakUserMemoryReservation")));
        entity.setWrittenBytes(parseDataSizeBytes(text(stats, "physicalWrittenDataSize")));
        entity.setProcessedRows(parseLong(text(stats, "processedInputPositions")));
        entity.setProcessedBytes(parseDataSizeBytes(text(stats, "processedInputDataSize")));
        entity.setOutputRows(parseLong(text(stats, "outputPositions")));
        entity.setOutputBytes(parseDataSizeBytes(text(stats, "outputDataSize")));
        return entity;
    }

    /**
     * The type nested under failureInfo.errorCode wins over a top-level errorType; both blank
     * gives null.
     */
    static String resolveErrorType(JsonNode detail) {
        return firstNonBlank(
                text(detail.path("failureInfo").path("errorCode"), "type"),
                text(detail, "errorType"));
    }

    /**
     * Returns the first value that is neither null nor blank, or null when none is.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the first non-null value, or null when every value is null.
     */
    static Instant firstNonNullInstant(Instant... values) {
        if (values == null) {
            return null;
        }
        for (Instant value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * The scheduler field is read once into a local so the checks and the submit use the same
     * instance. A delay of zero or less runs as soon as the thread is free; otherwise the run is
     * delayed.
     */
    private boolean scheduleBackfill(long delayMs) {
        ScheduledExecutorService localScheduler = scheduler;
        if (localScheduler == null || localScheduler.isShutdown() || localScheduler.isTerminated()) {
            return false;
        }
        try {
            if (delayMs <= 0L) {
                localScheduler.execute(this::runBackfill);
            } else {
                localScheduler.schedule(this::runBackfill, delayMs, TimeUnit.MILLISECONDS);
            }
            return true;
        } catch (RejectedExecutionException e) {
            log.warn("Backfill scheduling rejected (delayMs={}): {}", delayMs, e.getMessage());
            return false;
        }
    }

    /**
     * FATAL makes isReadinessBlocking true whatever failOpen says, and start() returns right
     * after, before a scheduler exists.
     */
    private void markFatal(String message) {
        lastError.set(message);
        readinessState.set(BackfillReadinessState.FATAL);
        log.error("Startup backfill fatal configuration error: {}", message);
    }

    /**
     * URLs for which IngestUtils.normalizeCoordinatorUrl returns empty are dropped; duplicates are
     * kept, and an empty result makes start() mark FATAL.
     */
    private static List<String> normalizeCoordinatorUrls(List<String> configuredUrls) {
        if (configuredUrls == null || configuredUrls.isEmpty()) {
            return List.of();
        }

        List<String> normalized = new ArrayList<>(configuredUrls.size());
        for (String url : configuredUrls) {
            IngestUtils.normalizeCoordinatorUrl(url).ifPresent(normalized::add);
        }
        return normalized;
    }

    /**
     * Converts a scalar field to text: 42 gives "42", 1.5 gives "1.5", true gives "true". Objects,
     * arrays, nulls, missing fields and blank strings give null, so callers can chain path() on
     * absent parents.
     */
    private static String text(JsonNode node, String field) {
        if (node == null || node.isMissingNode()) {
            return null;
        }
        JsonNode value = node.path(field);
        if (value.isMissingNode() || value.isNull()) {
            return null;
        }
        String text;
        if (value.getNodeType() == JsonNodeType.STRING) {
            text = value.stringValue();
        } else if (value.isIntegralNumber()) {
            text = Long.toString(value.longValue());
        } else if (value.isFloatingPointNumber()) {
            text = Double.toString(value.doubleValue());
        } else if (value.isBoolean()) {
            text = Boolean.toString(value.booleanValue());
        } else {
            return null;
        }
        return text == null || text.isBlank() ? null : text;
    }

    /**
     * Accepts only what Instant.parse accepts; any parse failure yields null instead of failing
     * the row.
     */
    private static Instant parseInstant(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return Instant.parse(value);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Scales the amount to milliseconds and rounds to the nearest: "1.5m" gives 1.5 * 60000 =
     * 90000, while "250us" gives 0.25 and rounds to 0.
     */
    private static Long parseDurationMillis(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        Matcher matcher = DURATION_PATTERN.matcher(value);
        if (!matcher.matches()) {
            return null;
        }
        double amount = Double.parseDouble(matcher.group(1));
        String unit = matcher.group(2);
        double millis = switch (unit) {
            case "ns" -> amount / 1_000_000.0;
            case "us" -> amount / 1_000.0;
            case "ms" -> amount;
            case "s" -> amount * 1_000.0;
            case "m" -> amount * 60_000.0;
            case "h" -> amount * 3_600_000.0;
            case "d" -> amount * 86_400_000.0;
            // The pattern admits only the listed units, so this branch is never reached.
            default -> 0.0;
        };
        return Math.round(millis);
    }

    /**
     * Scales by decimal factors and rounds: "2.5MB" gives 2500000 and "1.2kB" gives 1200.
     */
    private static Long parseDataSizeBytes(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        Matcher matcher = DATA_SIZE_PATTERN.matcher(value);
        if (!matcher.matches()) {
            return null;
        }
        double amount = Double.parseDouble(matcher.group(1));
        String unit = matcher.group(2);
        double bytes = switch (unit) {
            case "B" -> amount;
            case "kB" -> amount * 1_000.0;
            case "MB" -> amount * 1_000_000.0;
            case "GB" -> amount * 1_000_000_000.0;
            case "TB" -> amount * 1_000_000_000_000.0;
            case "PB" -> amount * 1_000_000_000_000_000.0;
            default -> 0.0;
        };
        return Math.round(bytes);
    }

    /**
     * Text that is not a plain integer, including "12.0", gives null rather than an exception.
     */
    private static Long parseLong(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return Long.parseLong(value);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Outcome of storing one recovered query; only ERROR marks the batch as having recoverable
     * errors.
     */
    private enum RecoveryResult {
        RECOVERED,
        UNRECOVERABLE,
        ERROR
    }

    /**
     * exhaustedRunLimit is true when the candidate total reached maxQueriesPerRun, which makes
     * runBackfill queue an immediate continuation.
     */
    private record BackfillRunResult(
            int candidates,
            int recovered,
            int unrecoverable,
            int errors,
            boolean hasRecoverableErrors,
            boolean exhaustedRunLimit) {
    }

    /**
     * Per-coordinator totals that executeBackfillRun adds into the run result.
     */
    private record BatchRecoveryResult(
            int recovered,
            int unrecoverable,
            int errors,
            boolean hasRecoverableErrors) {
    }

    /**
     * Null maps to 0 so the window getter never throws when the window is unset.
     */
    private static long toMillisOrZero(Duration duration) {
        if (duration == null) {
            return 0L;
        }
        return duration.toMillis();
    }
}
