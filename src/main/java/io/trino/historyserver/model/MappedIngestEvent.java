/*
 * Pairs a query entity with its matching stats entity so they can be persisted together.
 */
package io.trino.historyserver.model;

import io.trino.historyserver.entity.QueryEntity;
import io.trino.historyserver.entity.QueryStatsEntity;

public record MappedIngestEvent(QueryEntity query, QueryStatsEntity stats)
{ }
