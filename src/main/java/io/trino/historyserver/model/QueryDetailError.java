/*
 * Response body for a query-detail conflict. It carries the query id, the UI fetch status as a
 * plain string and a readable reason, and is documented for the OpenAPI spec.
 */
package io.trino.historyserver.model;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Error payload for query detail conflicts")
public record QueryDetailError(
        @Schema(description = "Query identifier", example = "20260410_070715_00000_2hdyt")
        String queryId,
        @Schema(description = "UI fetch status", example = "NOT_FOUND")
        String uiFetchStatus,
        @Schema(description = "Human-readable reason", example = "UI JSON was not found on the coordinator")
        String reason
)
{
}
