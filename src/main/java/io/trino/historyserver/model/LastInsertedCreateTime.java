/*
 * API response that wraps a single Instant, the createdTime of the most recently persisted query,
 * documented through an OpenAPI schema.
 */
package io.trino.historyserver.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

@Schema(description = "Last inserted query createdTime marker")
public record LastInsertedCreateTime(
        @Schema(description = "Latest persisted createdTime", example = "2026-04-10T07:07:16.042Z")
        Instant value
)
{
}
