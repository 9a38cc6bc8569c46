/*
 * Flattens a query record and part of its stats into one API row for history listings. All fields
 * are reference types, so any of them, including success, may be null when the source value is
 * missing.
 */
package io.trino.historyserver.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

@Schema(description = "Summary view of a query record")
public record QuerySummary(
        @Schema(description = "Query identifier", example = "20260410_070715_00000_2hdyt")
        String queryId,
        @Schema(description = "Query created timestamp", example = "2026-04-10T07:07:16.042Z")
        Instant createdTime,
        @Schema(description = "Query completed timestamp", example = "2026-04-10T07:07:16.573Z")
        Instant completedTime,
        @Schema(description = "Query state", example = "FINISHED")
        String state,
        @Schema(description = "Whether query succeeded")
        Boolean success,
        @Schema(description = "User who executed the query", example = "admin")
        String userName,
        @Schema(description = "Client source", example = "trino-cli")
        String source,
        @Schema(description = "Catalog")
        String catalog,
        @Schema(description = "Schema")
        String schemaName,
        @Schema(description = "Query text")
        String queryText,
        @Schema(description = "Error code")
        String errorCode,
        @Schema(description = "Error type")
        String errorType,
        @Schema(description = "Error message")
        String errorMessage,
        @Schema(description = "Resource group ID")
        String resourceGroupId,
        @Schema(description = "Client tags")
        String[] clientTags,
        @Schema(description = "Execution time in milliseconds")
        Long executionTimeMs,
        @Schema(description = "Wall time in milliseconds")
        Long wallTimeMs,
        @Schema(description = "CPU time in milliseconds")
        Long cpuTimeMs,
        @Schema(description = "Cumulative memory")
        Double cumulativeMemory,
        @Schema(description = "Peak memory in bytes")
        Long peakMemoryBytes,
        @Schema(description = "Processed rows")
        Long processedRows,
        @Schema(description = "Processed bytes")
        Long processedBytes
)
{
}
