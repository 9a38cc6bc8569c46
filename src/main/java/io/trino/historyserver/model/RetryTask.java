/*
 * Describes the next UI fetch retry for a query. It holds the same query, stats, failures and
 * coordinator as a fetch context, plus the attempt number and backoff delay to use next.
 */
package io.trino.historyserver.model;

import io.trino.historyserver.entity.QueryEntity;
import io.trino.historyserver.entity.QueryStatsEntity;
import io.trino.historyserver.entity.QueryUiFetchFailureEntity;

import java.util.List;

public record RetryTask(
        QueryEntity query,
        QueryStatsEntity stats,
        List<QueryUiFetchFailureEntity> failures,
        String coordinatorUrl,
        String queryId,
        int nextAttempt,
        long nextBackoffMs)
{ }
