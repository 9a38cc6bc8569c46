/*
 * Static helpers for coordinator requests: checking the inputs of a single fetch, normalizing
 * coordinator URLs through IngestUtils, and building the paged query-ids URI. validateParams
 * returns a FetchRequest holding either a target URI or an error result, never both.
 */
package io.trino.historyserver.client;

import io.trino.historyserver.utils.IngestUtils;

import java.net.URI;
import java.time.Instant;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public final class CoordinatorFetchUtils
{
    private static final String QUERY_IDS_URI = "/v1/internal/query-ids";

    private CoordinatorFetchUtils() {}

    /**
     * Checks the query ID first, then the URL, and returns the first failure. The resulting URI
     * points at the bulk endpoint and does not contain the query ID.
     */
    public static FetchRequest validateParams(String coordinatorUrl, String queryId)
    {
        if (queryId == null || queryId.isBlank()) {
            return FetchRequest.error("Query ID is empty");
        }

        Optional<String> normalizedUrl = IngestUtils.normalizeCoordinatorUrl(coordinatorUrl);
        if (normalizedUrl.isEmpty()) {
            return FetchRequest.error("Invalid coordinator URL: " + coordinatorUrl);
        }

        URI uri = URI.create(normalizedUrl.get() + CoordinatorFetchClient.BULK_QUERIES_URI);
        return FetchRequest.ok(uri);
    }

    public static Optional<String> normalizeCoordinatorUrl(String coordinatorUrl)
    {
        return IngestUtils.normalizeCoordinatorUrl(coordinatorUrl);
    }

    /**
     * Starts with createdAfter in Instant's ISO-8601 text form, then adds states, limit and an
     * optional nextToken.
     */
    public static String buildQueryIdsUri(String normalizedCoordinatorUrl, Instant createdAfter, Set<String> states, int limit, String nextToken)
    {
        StringBuilder uri = new StringBuilder(normalizedCoordinatorUrl)
                .append(QUERY_IDS_URI)
                .append("?createdAfter=").append(createdAfter);

        // States are stripped of blanks, trimmed, sorted and deduplicated, so the same set always
        // gives the same URI. For example, {"RUNNING", " FAILED", ""} adds
        // &state=FAILED&state=RUNNING. A null set adds no state parameters.
        Set<String> normalizedStates = (states == null ? Set.<String>of() : states).stream()
                .filter(state -> !state.isBlank())
                .map(String::trim)
                .sorted(Comparator.naturalOrder())
                .collect(Collectors.toCollection(LinkedHashSet::new));

        for (String state : normalizedStates) {
            uri.append("&state=").append(state);
        }

        uri.append("&limit=").append(limit);
        if (nextToken != null && !nextToken.isBlank()) {
            uri.append("&nextToken=").append(nextToken);
        }
        return uri.toString();
    }

    public record FetchRequest(URI uri, CoordinatorFetchResult error)
    {
        public boolean hasError()
        {
            return error != null;
        }

        public static FetchRequest ok(URI uri)
        {
            return new FetchRequest(uri, null);
        }

        public static FetchRequest error(String message)
        {
            return new FetchRequest(null, CoordinatorFetchResult.error(message));
        }
    }
}
