/*
 * Read-only endpoints over stored query history: detail by query id, filtered and paged search,
 * and the latest stored create time. Detail answers 404 when no row exists, 200 with the stored UI
 * JSON when present, and 409 with a QueryDetailError when the row exists without UI JSON. Search
 * validates every parameter through QuerySearchValidationUtils before calling the service and
 * returns its message as a 400 body. The bearer security requirement is declared through OpenAPI
 * annotations on each endpoint.
 */
package io.trino.historyserver.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.trino.historyserver.config.OpenApiConfiguration;
import io.trino.historyserver.entity.QueryEntity;
import io.trino.historyserver.model.LastInsertedCreateTime;
import io.trino.historyserver.model.QueryDetailError;
import io.trino.historyserver.model.QuerySearchResult;
import io.trino.historyserver.service.QueryService;
import io.trino.historyserver.utils.QueryDetailErrorUtils;
import io.trino.historyserver.utils.QuerySearchValidationUtils;

import java.time.Instant;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequiredArgsConstructor
@Tag(name = "Query History", description = "Endpoints for query details and query history search")
public class QueryController {
    private final QueryService queryService;

    @GetMapping(value = "/api/v1/query/{queryId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(summary = "Get query detail", description = "Returns raw Trino UI JSON by queryId, or conflict details when UI JSON is unavailable.")
    @SecurityRequirement(name = OpenApiConfiguration.INTERNAL_BEARER_SECURITY_SCHEME)
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Raw query UI JSON",
                    content = @Content(mediaType = MediaType.APPLICATION_JSON_VALUE, schema = @Schema(implementation = String.class))),
            @ApiResponse(responseCode = "404", description = "Query is not found"),
            @ApiResponse(responseCode = "409", description = "Query exists, but UI JSON is unavailable",
                    content = @Content(schema = @Schema(implementation = QueryDetailError.class))),
            @ApiResponse(responseCode = "401", description = "Missing or invalid internal bearer token")
    })
    public ResponseEntity<?> getQueryDetail(@PathVariable String queryId) {
        Optional<QueryEntity> result = queryService.findById(queryId);
        if (result.isEmpty()) {
            return ResponseEntity.notFound().build();
        }
        QueryEntity entity = result.get();
        // The UI JSON is returned as the stored string, not parsed, so the client receives exactly
        // what was saved.
        if (entity.getUiJson() != null) {
            return ResponseEntity.ok(entity.getUiJson());
        }
        // The 409 body carries the fetch status together with a reason derived from it by
        // buildReason, so a caller can tell why UI JSON is absent.
        String uiFetchStatus = entity.getUiFetchStatus();
        return ResponseEntity.status(HttpStatus.CONFLICT)
                .body(new QueryDetailError(queryId, uiFetchStatus, QueryDetailErrorUtils.buildReason(uiFetchStatus)));
    }

    @GetMapping("/api/v1/queries")
    @Operation(summary = "Search query history", description = "Searches query history with filters, sorting and pagination.")
    @SecurityRequirement(name = OpenApiConfiguration.INTERNAL_BEARER_SECURITY_SCHEME)
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Search result page", content = @Content(schema = @Schema(implementation = QuerySearchResult.class))),
            @ApiResponse(responseCode = "400", description = "Invalid query parameters", content = @Content(schema = @Schema(implementation = String.class))),
            @ApiResponse(responseCode = "401", description = "Missing or invalid internal bearer token")
    })
    public ResponseEntity<?> search(
            @Parameter(description = "Lower bound for query created time (inclusive), ISO-8601 instant")
            @RequestParam(required = false) Instant from,
            @Parameter(description = "Upper bound for query created time (inclusive), ISO-8601 instant")
            @RequestParam(required = false) Instant to,
            @Parameter(description = "Filter by exact user name")
            @RequestParam(required = false) String user,
            @Parameter(description = "Filter by query state (FINISHED, FAILED, etc.)")
            @RequestParam(required = false) String state,
            @Parameter(description = "Filter by query source")
            @RequestParam(required = false) String source,
            @Parameter(description = "Filter by error type")
            @RequestParam(required = false) String errorType,
            @Parameter(description = "Free-text search in query text and selected fields")
            @RequestParam(required = false) String q,
            @Parameter(description = "Sort field")
            @RequestParam(required = false) String sortBy,
            @Parameter(description = "Sort order: ASC or DESC")
            @RequestParam(required = false) String sortOrder,
            @Parameter(description = "Pagination offset (>= 0)")
            @RequestParam(defaultValue = "0") int offset,
            @Parameter(description = "Page size (1..100)")
            @RequestParam(defaultValue = "20") int limit) {
        // A malformed from or to fails in Spring's parameter binding before this method runs, so
        // validate only sees parsed instants or null. A present result is an error message
        // returned as a plain-text 400.
        Optional<String> error = QuerySearchValidationUtils.validate(
                from, to, user, state, source, errorType, q, sortBy, sortOrder, offset, limit);
        if (error.isPresent()) {
            return ResponseEntity.badRequest().body(error.get());
        }

        // The same eleven arguments are passed in the same order as to validate. Both calls are
        // positional, so reordering parameters must be done in both places.
        QuerySearchResult result = queryService.search(from, to, user, state, source, errorType, q, sortBy, sortOrder, offset, limit);
        return ResponseEntity.ok(result);
    }

    @GetMapping("/api/v1/queries/last-inserted-create-time")
    @Operation(summary = "Get last inserted create time", description = "Returns latest createdTime persisted in history DB.")
    @SecurityRequirement(name = OpenApiConfiguration.INTERNAL_BEARER_SECURITY_SCHEME)
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Latest inserted createTime", content = @Content(schema = @Schema(implementation = LastInsertedCreateTime.class))),
            @ApiResponse(responseCode = "401", description = "Missing or invalid internal bearer token")
    })
    public ResponseEntity<?> lastInsertedCreateTime() {
        return ResponseEntity.ok(queryService.getLastInsertedCreateTime());
    }
}
