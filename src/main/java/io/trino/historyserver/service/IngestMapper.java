/*
 * Converts a received ingest event into a query entity and a stats entity, links the stats to the
 * query, and returns both as a pair.
 */
package io.trino.historyserver.service;

import io.trino.historyserver.client.UiFetchStatus;
import io.trino.historyserver.entity.QueryEntity;
import io.trino.historyserver.entity.QueryStatsEntity;
import io.trino.historyserver.model.IngestEvent;
import io.trino.historyserver.model.MappedIngestEvent;
import io.trino.historyserver.utils.IngestUtils;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import tools.jackson.databind.ObjectMapper;

@Component
@RequiredArgsConstructor
public class IngestMapper {

    private final ObjectMapper objectMapper;

    public MappedIngestEvent mapEvent(IngestEvent event) {
        QueryEntity query = IngestUtils.toQueryEntity(event.event(), event.coordinatorUrl(), event.receivedAt(), objectMapper);
        QueryStatsEntity stats = IngestUtils.toQueryStatsEntity(event.event(), query);
        query.setQueryStats(stats);
        // Every mapped query starts with fetch status ERROR and zero fetch attempts. The stats are
        // built from the query entity, then attached back to it.
        query.setUiFetchStatus(UiFetchStatus.ERROR.name());
        query.setUiFetchAttempts(0);
        return new MappedIngestEvent(query, stats);
    }
}
