/*
 * One coordinator answer for a query ID, with its JSON when found.
 */
package io.trino.historyserver.client;

public record CoordinatorBulkQueryResult(String queryId, boolean found, String queryInfoJson)
{
}
