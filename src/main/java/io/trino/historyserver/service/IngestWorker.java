/*
 * Processes one ingest event by mapping it to query and stats entities and passing them to the UI
 * fetch handler with the coordinator URL and query id.
 */
package io.trino.historyserver.service;

import io.trino.historyserver.model.IngestEvent;
import io.trino.historyserver.model.MappedIngestEvent;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class IngestWorker {

    private final IngestMapper mapper;
    private final UiFetchHandler fetchHandler;

    public void process(IngestEvent event) {
        String coordinatorUrl = event.coordinatorUrl();
        // The query id and coordinator are read before the try so the error log below can name
        // them.
        String queryId = event.event().getMetadata().getQueryId();

        try {
            MappedIngestEvent mapped = mapper.mapEvent(event);
            fetchHandler.fetchAndHandle(mapped.query(), mapped.stats(), coordinatorUrl, queryId);
        } catch (Exception e) {
            log.error("Failed to process query {} from coordinator {}", queryId, coordinatorUrl, e);
        }
    }

}
