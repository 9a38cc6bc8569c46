/*
 * Outcome of one page request for query IDs. OK holds an immutable copy of the items and the token
 * for the next page. TIMEOUT and ERROR hold an empty list, a null token and a message, and -1 as
 * httpStatus when no response was received.
 */
package io.trino.historyserver.client;

import java.util.List;

public record CoordinatorQueryIdsResult(UiFetchStatus status, List<CoordinatorQueryIdItem> items, String nextToken, int httpStatus, String errorMessage)
{
    public static CoordinatorQueryIdsResult ok(List<CoordinatorQueryIdItem> items, String nextToken, int httpStatus)
    {
        return new CoordinatorQueryIdsResult(UiFetchStatus.OK, List.copyOf(items), nextToken, httpStatus, null);
    }

    public static CoordinatorQueryIdsResult timeout(String message)
    {
        return new CoordinatorQueryIdsResult(UiFetchStatus.TIMEOUT, List.of(), null, -1, "Request timed out: " + message);
    }

    public static CoordinatorQueryIdsResult error(String message)
    {
        return new CoordinatorQueryIdsResult(UiFetchStatus.ERROR, List.of(), null, -1, message);
    }

    public static CoordinatorQueryIdsResult error(int httpStatus, String message)
    {
        return new CoordinatorQueryIdsResult(UiFetchStatus.ERROR, List.of(), null, httpStatus, message);
    }
}
