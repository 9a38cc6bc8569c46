/*
 * Groups a query, its stats and its UI fetch failure records so they can be written in one
 * request.
 */
package io.trino.historyserver.model;

import io.trino.historyserver.entity.QueryEntity;
import io.trino.historyserver.entity.QueryStatsEntity;
import io.trino.historyserver.entity.QueryUiFetchFailureEntity;

import java.util.List;

public record WriteRequest(QueryEntity query, QueryStatsEntity stats, List<QueryUiFetchFailureEntity> failures)
{ }
