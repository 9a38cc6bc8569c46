/*
 * Outcome of fetching one query from a coordinator, created through its factories so the fields
 * stay consistent. body is set only for OK and errorMessage for every other status. An httpStatus
 * of -1 means no response was received.
 */
package io.trino.historyserver.client;

public record CoordinatorFetchResult(UiFetchStatus status, String body, int httpStatus, String errorMessage) {

    public static CoordinatorFetchResult ok(String body, int httpStatus) {
        return new CoordinatorFetchResult(UiFetchStatus.OK, body, httpStatus, null);
    }

    /**
     * Keeps the reply's HTTP status, because the coordinator did answer but did not report the
     * query as found.
     */
    public static CoordinatorFetchResult notFound(int httpStatus) {
        return new CoordinatorFetchResult(UiFetchStatus.NOT_FOUND, null, httpStatus, "Query not found on coordinator");
    }

    public static CoordinatorFetchResult timeout(String message) {
        return new CoordinatorFetchResult(UiFetchStatus.TIMEOUT, null, -1, "Request timed out: " + message);
    }

    public static CoordinatorFetchResult error(String message) {
        return new CoordinatorFetchResult(UiFetchStatus.ERROR, null, -1, message);
    }

    public static CoordinatorFetchResult error(int httpStatus, String message) {
        return new CoordinatorFetchResult(UiFetchStatus.ERROR, null, httpStatus, message);
    }

}
