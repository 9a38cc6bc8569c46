/*
 * Turns a completed Trino query event into the row objects this service stores, and holds the
 * checks on coordinator URLs and worker settings that sit around that work. toQueryEntity builds
 * the main query record. toQueryStatsEntity then takes that record as its parent link, so the
 * query entity has to exist first. extractCoordinatorUrl reads the coordinator header and returns
 * a normalised URL, or empty when the URL is missing or rejected. validateWorkerPoolProperties
 * changes the settings object it is given in place. toFetchFailureEntity records one failed UI
 * fetch attempt against a query record.
 */
package io.trino.historyserver.utils;

import io.trino.historyserver.client.CoordinatorFetchResult;
import io.trino.historyserver.config.IngestWorkerProperties;
import io.trino.historyserver.entity.QueryEntity;
import io.trino.historyserver.entity.QueryStatsEntity;
import io.trino.historyserver.entity.QueryUiFetchFailureEntity;
import io.trino.spi.eventlistener.QueryCompletedEvent;
import io.trino.spi.eventlistener.QueryContext;
import io.trino.spi.eventlistener.QueryFailureInfo;
import io.trino.spi.eventlistener.QueryMetadata;
import io.trino.spi.eventlistener.QueryStatistics;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

/**
 * Stateless helpers: entity factories, coordinator-URL validation, and worker-pool config
 * normalization.
 */
@Slf4j
public final class IngestUtils {

    /**
     * HTTP header name that carries the coordinator's base URL.
     */
    public static final String HEADER_COORDINATOR_URL = "X-Trino-Coordinator-Url";

    // Fallback defaults used by validateWorkerPoolProperties.
    private static final int    DEFAULT_WORKER_COUNT               = 4;
    private static final long   DEFAULT_TIMEOUT_MS                 = 5_000L;
    private static final int    DEFAULT_MAX_RETRIES                = 3;
    private static final long   DEFAULT_BACKOFF_MS                 = 1_000L;
    /**
     * The 10L literal makes the product a long: 10 × 1024 × 1024 = 10,485,760 bytes.
     */
    private static final long   DEFAULT_MAX_RESPONSE_BYTES         = 10L * 1024 * 1024;
    private static final int    DEFAULT_COORDINATOR_FETCH_BATCH_SIZE = 200;

    /**
     * Not meant to be instantiated; every member is static.
     */
    private IngestUtils() {}

    /**
     * Builds the query record from the event. ingestReceivedAt fills both the ingest time and
     * updatedAt. The UI fetch fields and queryHash are not set here.
     */
    public static QueryEntity toQueryEntity(QueryCompletedEvent event,
                                             String coordinatorUrl,
                                             Instant ingestReceivedAt,
                                             ObjectMapper objectMapper) {
        QueryMetadata metadata = event.getMetadata();
        QueryContext  context  = event.getContext();
        Optional<QueryFailureInfo> failureInfo = event.getFailureInfo();

        QueryEntity entity = new QueryEntity();
        entity.setQueryId(metadata.getQueryId());
        entity.setCreatedTime(event.getCreateTime());
        entity.setCompletedTime(event.getEndTime());
        entity.setIngestReceivedAt(ingestReceivedAt);
        entity.setUpdatedAt(ingestReceivedAt);
        entity.setCoordinatorUrl(coordinatorUrl);
        entity.setState(metadata.getQueryState());
        // Success depends only on whether failure info is present, not on the query state.
        entity.setSuccess(failureInfo.isEmpty());
        entity.setUserName(context.getUser());
        // An absent optional is stored as null, so the column is bound as SQL NULL later.
        entity.setSource(context.getSource().orElse(null));
        entity.setCatalog(context.getCatalog().orElse(null));
        entity.setSchemaName(context.getSchema().orElse(null));
        // The resource group id is stored as its toString form.
        entity.setResourceGroupId(context.getResourceGroupId().map(Object::toString).orElse(null));
        // With no tags, clientTags is left as it is. Sorting gives the same array for the same
        // set, so {"b","a"} becomes ["a","b"].
        if (!context.getClientTags().isEmpty()) {
            entity.setClientTags(context.getClientTags().stream()
                    .sorted()
                    .toArray(String[]::new));
        }
        entity.setQueryText(metadata.getQuery());

        // Error fields are filled only for failed queries. errorMessage can still be null when the
        // failure carries no message.
        if (failureInfo.isPresent()) {
            entity.setErrorCode(failureInfo.get().getErrorCode().getName());
            entity.setErrorType(failureInfo.get().getErrorCode().getType().name());
            entity.setErrorMessage(failureInfo.flatMap(QueryFailureInfo::getFailureMessage).orElse(null));
        }

        // A failure to serialize is logged and not rethrown. The entity is still returned without
        // event JSON, so ingestion goes on.
        try {
            entity.setEventJson(objectMapper.writeValueAsString(event));
        } catch (JacksonException e) {
            log.warn("Could not serialize event JSON for query {}", metadata.getQueryId(), e);
        }

        return entity;
    }

    /**
     * Builds the stats record linked to the given query record. Duration.toMillis drops
     * sub-millisecond parts, so 1,999,999 ns becomes 1 ms.
     */
    public static QueryStatsEntity toQueryStatsEntity(QueryCompletedEvent event, QueryEntity query) {
        QueryStatistics stats = event.getStatistics();
        QueryStatsEntity entity = new QueryStatsEntity();
        entity.setQueryId(event.getMetadata().getQueryId());
        entity.setQuery(query);
        entity.setQueuedTimeMs(stats.getQueuedTime().toMillis());
        // Planning and execution times are optional in the event and become null when absent. The
        // other durations are always converted.
        entity.setPlanningTimeMs(stats.getPlanningTime().map(Duration::toMillis).orElse(null));
        entity.setExecutionTimeMs(stats.getExecutionTime().map(Duration::toMillis).orElse(null));
        entity.setWallTimeMs(stats.getWallTime().toMillis());
        entity.setCpuTimeMs(stats.getCpuTime().toMillis());
        // Peak memory is taken from the peak user-memory figure.
        entity.setPeakMemoryBytes(stats.getPeakUserMemoryBytes());
        entity.setWrittenBytes(stats.getWrittenBytes());
        entity.setProcessedRows(stats.getProcessedInputRows());
        entity.setProcessedBytes(stats.getProcessedInputBytes());
        entity.setOutputRows(stats.getOutputRows());
        entity.setOutputBytes(stats.getOutputBytes());
        entity.setCumulativeMemory(stats.getCumulativeMemory());
        return entity;
    }

    // ── URL validation ───────────────────────────────────────────────────────

    /**
     * Extracts and normalises the coordinator URL from the incoming request.
     * Returns {@code Optional.empty()} (and logs a warning) when the header is
     * absent or the value is not a valid {@code http://} or {@code https://} URL.
     */
    public static Optional<String> extractCoordinatorUrl(HttpServletRequest request) {
        // getHeader gives null when the header is absent, and the String overload handles that
        // case.
        return extractCoordinatorUrl(request.getHeader(HEADER_COORDINATOR_URL));
    }

    /**
     * Both a missing value and an invalid value return empty. They are told apart only in the
     * warning that gets logged.
     */
    public static Optional<String> extractCoordinatorUrl(String coordinatorUrl) {
        if (coordinatorUrl == null || coordinatorUrl.isBlank()) {
            log.warn("Missing required header {}", HEADER_COORDINATOR_URL);
            return Optional.empty();
        }
        Optional<String> normalized = normalizeCoordinatorUrl(coordinatorUrl);
        if (normalized.isEmpty()) {
            log.warn("Invalid coordinator URL: {}", coordinatorUrl);
        }
        return normalized;
    }

    public static Optional<String> normalizeCoordinatorUrl(String url) {
        if (url == null || url.isBlank()) return Optional.empty();
        String normalized = url.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        // The 2048-character limit is measured after trimming and stripping slashes.
        if (normalized.length() > 2048) return Optional.empty();
        if (!normalized.startsWith("http://") && !normalized.startsWith("https://")) return Optional.empty();
        return Optional.of(normalized);
    }

    // ── Worker-pool property normalization ──────────────────────────────────

    /**
     * Validates every field on {@code props} and replaces any invalid value
     * with the corresponding compiled-in default.
     * Logs the effective config at INFO.
     */
    public static void validateWorkerPoolProperties(IngestWorkerProperties props) {
        // Each field is checked on its own and only bad fields are replaced, so the rest of the
        // config is kept. This must run before the settings are read.
        if (props.getCount() <= 0) {
            log.warn("Invalid ingest.workers.count={}, falling back to default {}",
                    props.getCount(), DEFAULT_WORKER_COUNT);
            props.setCount(DEFAULT_WORKER_COUNT);
        }
        if (props.getTimeoutMs() <= 0) {
            log.warn("Invalid ingest.workers.timeout-ms={}, falling back to default {}",
                    props.getTimeoutMs(), DEFAULT_TIMEOUT_MS);
            props.setTimeoutMs(DEFAULT_TIMEOUT_MS);
        }
        // Zero retries is allowed; only negative values fall back.
        if (props.getMaxRetries() < 0) {
            log.warn("Invalid ingest.workers.max-retries={}, falling back to default {}",
                    props.getMaxRetries(), DEFAULT_MAX_RETRIES);
            props.setMaxRetries(DEFAULT_MAX_RETRIES);
        }
        if (props.getBackoffMs() <= 0) {
            log.warn("Invalid ingest.workers.backoff-ms={}, falling back to default {}",
                    props.getBackoffMs(), DEFAULT_BACKOFF_MS);
            props.setBackoffMs(DEFAULT_BACKOFF_MS);
        }
        if (props.getMaxResponseBytes() <= 0) {
            log.warn("Invalid ingest.workers.max-response-bytes={}, falling back to default {}",
                    props.getMaxResponseBytes(), DEFAULT_MAX_RESPONSE_BYTES);
            props.setMaxResponseBytes(DEFAULT_MAX_RESPONSE_BYTES);
        }
        if (props.getCoordinatorFetchBatchSize() <= 0) {
            log.warn("Invalid ingest.workers.coordinator-fetch-batch-size={}, falling back to default {}",
                    props.getCoordinatorFetchBatchSize(), DEFAULT_COORDINATOR_FETCH_BATCH_SIZE);
            props.setCoordinatorFetchBatchSize(DEFAULT_COORDINATOR_FETCH_BATCH_SIZE);
        }
        // Logs the values in effect after any fallbacks.
        log.info("Ingest workers config: count={}, timeoutMs={}, maxRetries={}, backoffMs={}, "
                        + "maxResponseBytes={}, coordinatorFetchBatchSize={}",
                props.getCount(), props.getTimeoutMs(), props.getMaxRetries(),
                props.getBackoffMs(), props.getMaxResponseBytes(), props.getCoordinatorFetchBatchSize());
    }

    // ── Fetch-failure entity factory ─────────────────────────────────────────

    /**
     * Builds a {@link QueryUiFetchFailureEntity} record for a single fetch attempt.
     *
     * Status / error fields are read from {@code result}.
     */
    public static QueryUiFetchFailureEntity toFetchFailureEntity(QueryEntity query,
                                                                   int attemptNo,
                                                                   Instant startedAt,
                                                                   Instant finishedAt,
                                                                   long latencyMs,
                                                                   String coordinatorUrl,
                                                                   CoordinatorFetchResult result) {
        // Copies the attempt data given by the caller. latencyMs is taken as passed, not worked
        // out from startedAt and finishedAt.
        QueryUiFetchFailureEntity failure = new QueryUiFetchFailureEntity();
        failure.setQuery(query);
        failure.setAttemptNo(attemptNo);
        failure.setStartedAt(startedAt);
        failure.setFinishedAt(finishedAt);
        failure.setLatencyMs(latencyMs);
        failure.setCoordinatorUrl(coordinatorUrl);
        failure.setStatus(result.status().name());
        // A non-positive code, such as 0, is stored as null rather than kept as a number.
        failure.setHttpStatus(result.httpStatus() > 0 ? result.httpStatus() : null);
        failure.setErrorMessage(result.errorMessage());
        return failure;
    }
}
