/*
 * Carries the state of one UI fetch attempt for a completed query: the query, stats and failure
 * rows to write, the coordinator to contact, the attempt count and backoff, and the attempt's
 * start, finish and latency.
 */
package io.trino.historyserver.model;

import io.trino.historyserver.entity.QueryEntity;
import io.trino.historyserver.entity.QueryStatsEntity;
import io.trino.historyserver.entity.QueryUiFetchFailureEntity;

import java.time.Instant;
import java.util.List;

public record FetchContext(
        QueryEntity query,
        QueryStatsEntity stats,
        List<QueryUiFetchFailureEntity> failures,
        String coordinatorUrl,
        String queryId,
        int attempt,
        long backoffMs,
        Instant startedAt,
        Instant finishedAt,
        long latencyMs)
{ }
