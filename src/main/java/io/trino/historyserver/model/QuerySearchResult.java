/*
 * One page of query summaries. total counts every match, not only this page, while offset and
 * limit describe the page. For example, with offset 0, limit 20 and total 45, the page holds 20
 * items and 25 matches remain.
 */
package io.trino.historyserver.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(description = "Paginated query history result")
public record QuerySearchResult(
        @Schema(description = "Page items")
        List<QuerySummary> items,
        @Schema(description = "Total number of matched records", example = "12345")
        long total,
        @Schema(description = "Current page offset", example = "0")
        int offset,
        @Schema(description = "Requested page size", example = "20")
        int limit
)
{
}
