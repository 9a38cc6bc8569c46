/*
 * One query ID from a listing page, with its creation instant.
 */
package io.trino.historyserver.client;

import java.time.Instant;

public record CoordinatorQueryIdItem(String queryId, Instant createdTime)
{
}
