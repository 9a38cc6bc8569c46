/*
 * Outcome of a bulk query-info request to a coordinator. Each factory sets one consistent
 * combination of fields: only OK carries results, and those are an immutable copy. TIMEOUT and
 * ERROR carry an empty list and a message. An httpStatus of -1 means no HTTP response was
 * received.
 */
package io.trino.historyserver.client;

import java.util.List;

public record CoordinatorBulkFetchResult(UiFetchStatus status, List<CoordinatorBulkQueryResult> results, int httpStatus, String errorMessage)
{
    public static CoordinatorBulkFetchResult ok(List<CoordinatorBulkQueryResult> results, int httpStatus)
    {
        return new CoordinatorBulkFetchResult(UiFetchStatus.OK, List.copyOf(results), httpStatus, null);
    }

    public static CoordinatorBulkFetchResult timeout(String message)
    {
        return new CoordinatorBulkFetchResult(UiFetchStatus.TIMEOUT, List.of(), -1, "Request timed out: " + message);
    }

    public static CoordinatorBulkFetchResult error(String message)
    {
        return new CoordinatorBulkFetchResult(UiFetchStatus.ERROR, List.of(), -1, message);
    }

    public static CoordinatorBulkFetchResult error(int httpStatus, String message)
    {
        return new CoordinatorBulkFetchResult(UiFetchStatus.ERROR, List.of(), httpStatus, message);
    }
}
