/*
 * Serves liveness and readiness probes. /health always answers 200 with no checks. /ready checks
 * conditions in order, first the ingest worker pool, then whether backfill blocks readiness, then
 * whether it is degraded. It answers 503 for the first two and 200 otherwise. Apart from the
 * stopped-workers case, the readiness body is built by readinessBody, which adds the backfill
 * state, the DB queue size and any last backfill error.
 */
package io.trino.historyserver.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.trino.historyserver.service.DbBatcher;
import io.trino.historyserver.service.IngestWorkerPoolService;
import io.trino.historyserver.service.StartupBackfillService;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequiredArgsConstructor
@Tag(name = "Health", description = "Service liveness and readiness endpoints")
public class HealthController {
    private final IngestWorkerPoolService workerPoolService;
    private final DbBatcher dbBatcher;
    private final StartupBackfillService startupBackfillService;

    /**
     * No dependencies are consulted, so this stays 200 even while /ready reports 503.
     */
    @GetMapping("/health")
    @Operation(summary = "Liveness probe")
    @ApiResponse(responseCode = "200", description = "Service is alive",
            content = @Content(schema = @Schema(implementation = Map.class)))
    public ResponseEntity<Map<String, String>> health() {
        return ResponseEntity.ok(Map.of("status", "OK"));
    }

    @GetMapping("/ready")
    @Operation(summary = "Readiness probe")
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Service is ready (or degraded but accepting traffic)",
                    content = @Content(schema = @Schema(implementation = Map.class))),
            @ApiResponse(responseCode = "503", description = "Service is not ready",
                    content = @Content(schema = @Schema(implementation = Map.class)))
    })
    public ResponseEntity<Map<String, Object>> ready() {
        // Stopped workers are checked first and take precedence over backfill state; this body is
        // built with Map.of, so it lacks backfillState and dbQueueSize.
        if (!workerPoolService.isRunning()) {
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                    .body(Map.of("status", "NOT_READY", "reason", "INGEST_WORKERS_STOPPED"));
        }
        if (startupBackfillService.isReadinessBlocking()) {
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                    .body(readinessBody("NOT_READY", "BACKFILL_BLOCKING"));
        }
        // A degraded backfill still returns 200, so the instance keeps receiving traffic while the
        // status field reports READY_DEGRADED.
        if (startupBackfillService.isReadinessDegraded()) {
            return ResponseEntity.ok(readinessBody("READY_DEGRADED", null));
        }
        return ResponseEntity.ok(readinessBody("READY", null));
    }

    /**
     * Uses a mutable HashMap and adds reason and backfillLastError only when they are non-null,
     * since Map.of rejects null values and absent keys are clearer for clients.
     */
    private Map<String, Object> readinessBody(String status, String reason) {
        Map<String, Object> body = new HashMap<>();
        body.put("status", status);
        body.put("backfillState", startupBackfillService.getReadinessState().name());
        body.put("dbQueueSize", dbBatcher.getQueueSize());
        if (reason != null) {
            body.put("reason", reason);
        }

        String lastError = startupBackfillService.getLastError();
        if (lastError != null) {
            body.put("backfillLastError", lastError);
        }
        return body;
    }
}
