/*
 * Receives QueryCompletedEvent payloads from the Trino event listener. It returns 400 when the
 * coordinator URL header is missing or invalid, and 503 with Retry-After when shedding is active.
 * Otherwise it passes the event and the normalized URL to the ingest service and returns 202
 * without waiting for processing.
 */
package io.trino.historyserver.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.trino.historyserver.service.IngestService;
import io.trino.historyserver.utils.IngestUtils;
import io.trino.spi.eventlistener.QueryCompletedEvent;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/ingest")
@RequiredArgsConstructor
@Tag(name = "Ingest", description = "Endpoints used by Trino event listener for query completion ingestion")
public class IngestController {
    private final IngestService ingestService;

    @PostMapping(value = "/query-completed", consumes = MediaType.APPLICATION_JSON_VALUE)
    @Operation(
            summary = "Accept query completion event",
            description = "Accepts Trino QueryCompletedEvent and enqueues it for asynchronous processing.")
    @ApiResponses({
            @ApiResponse(responseCode = "202", description = "Event accepted for asynchronous processing"),
            @ApiResponse(responseCode = "400", description = "Missing or invalid coordinator URL header"),
            @ApiResponse(responseCode = "503", description = "Ingest shedding is active; caller should retry later")
    })
    public ResponseEntity<Void> queryCompleted(
            @RequestBody QueryCompletedEvent event,
            @Parameter(
                    name = IngestUtils.HEADER_COORDINATOR_URL,
                    required = true,
                    description = "Base URL of the coordinator that produced the event")
            @RequestHeader(name = IngestUtils.HEADER_COORDINATOR_URL, required = false) String coordinatorUrl) {
        // An empty Optional covers both a missing and an unusable header and maps to a bare 400.
        Optional<String> normalizedCoordinatorUrl = IngestUtils.extractCoordinatorUrl(coordinatorUrl);
        if (normalizedCoordinatorUrl.isEmpty()) {
            return ResponseEntity.badRequest().build();
        }

        // Shedding is checked only after the header is validated, so a bad header still gets 400
        // during shedding. The shedding counter is incremented only here, and Retry-After asks the
        // caller to wait one second.
        if (ingestService.isSheddingActive()) {
            ingestService.recordSheddingRejected();
            return ResponseEntity
                    .status(HttpStatus.SERVICE_UNAVAILABLE)
                    .header(HttpHeaders.RETRY_AFTER, "1")
                    .build();
        }

        // The 202 does not depend on what process does with the event, because no result from the
        // call is read here.
        ingestService.process(event, normalizedCoordinatorUrl.get());
        return ResponseEntity.accepted().build();
    }
}
