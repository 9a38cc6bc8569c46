/*
 * Calls a coordinator's internal HTTP endpoints to post a batch of query IDs for their query info,
 * or to page through query IDs created after a given instant. Each call validates its input before
 * any network traffic. It then parses the JSON reply inside the exchange callback into an
 * immutable result record. Callers get a status value, not an exception, for bad input, HTTP
 * errors, malformed or oversized bodies and I/O failures. The single-query fetch is built on the
 * bulk call and narrows its result.
 */
package io.trino.historyserver.client;

import io.trino.historyserver.config.IngestWorkerProperties;

import java.net.SocketTimeoutException;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClient;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

@Component
public class CoordinatorFetchClient
{
    /**
     * Path appended to the normalized coordinator URL for the bulk POST. It is package-visible so
     * CoordinatorFetchUtils targets the same endpoint.
     */
    static final String BULK_QUERIES_URI = "/v1/internal/queries";

    private final RestClient restClient;
    /**
     * Byte cap on every response body, read once at construction; a larger body makes the call
     * return ERROR.
     */
    private final long maxResponseBytes;
    private final ObjectMapper objectMapper;

    @Autowired
    public CoordinatorFetchClient(RestClient restClient, IngestWorkerProperties properties)
    {
        this(restClient, properties, new ObjectMapper());
    }

    public CoordinatorFetchClient(RestClient restClient, IngestWorkerProperties properties, ObjectMapper objectMapper)
    {
        this.restClient = restClient;
        this.maxResponseBytes = properties.getMaxResponseBytes();
        this.objectMapper = objectMapper;
    }

    /**
     * Sends a one-element bulk request and maps the bulk outcome onto a single result. TIMEOUT and
     * ERROR keep their message and HTTP status. An OK reply with no items becomes ERROR.
     */
    public CoordinatorFetchResult fetch(String coordinatorUrl, String queryId)
    {
        CoordinatorBulkFetchResult bulkResult = fetchBulk(coordinatorUrl, List.of(queryId));
        if (bulkResult.status() == UiFetchStatus.TIMEOUT) {
            return CoordinatorFetchResult.timeout(bulkResult.errorMessage());
        }
        if (bulkResult.status() != UiFetchStatus.OK) {
            return CoordinatorFetchResult.error(bulkResult.httpStatus(), bulkResult.errorMessage());
        }
        if (bulkResult.results().isEmpty()) {
            return CoordinatorFetchResult.error("Coordinator returned empty bulk response");
        }

        // Only the first item is used because one ID was sent. With found=false it becomes
        // NOT_FOUND carrying status 200, since only HTTP 200 yields OK.
        CoordinatorBulkQueryResult item = bulkResult.results().getFirst();
        if (item.found()) {
            return CoordinatorFetchResult.ok(item.queryInfoJson(), bulkResult.httpStatus());
        }

        return CoordinatorFetchResult.notFound(bulkResult.httpStatus());
    }

    /**
     * Posts the deduplicated IDs and returns one result per reply item, in reply order. A null or
     * empty list, an invalid URL, or a list holding only null or blank IDs returns ERROR with
     * httpStatus -1 before any request is sent.
     */
    public CoordinatorBulkFetchResult fetchBulk(String coordinatorUrl, List<String> queryIds)
    {
        if (queryIds == null || queryIds.isEmpty()) {
            return CoordinatorBulkFetchResult.error("queryIds is empty");
        }

        Optional<String> validatedCoordinatorUrl = CoordinatorFetchUtils.normalizeCoordinatorUrl(coordinatorUrl);
        if (validatedCoordinatorUrl.isEmpty()) {
            return CoordinatorBulkFetchResult.error("Invalid coordinator URL: " + coordinatorUrl);
        }
        // Normalizing can empty a non-empty list, e.g. [" ", null] becomes [], so emptiness is
        // checked again.
        List<String> normalizedQueryIds = normalizeQueryIds(queryIds);
        if (normalizedQueryIds.isEmpty()) {
            return CoordinatorBulkFetchResult.error("queryIds is empty");
        }

        try {
            return restClient.post()
                    .uri(validatedCoordinatorUrl.get() + BULK_QUERIES_URI)
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(new BulkQueriesRequest(normalizedQueryIds))
                    .exchange((request, response) -> {
                        int statusCode = response.getStatusCode().value();
                        // Any status other than exactly 200, including other 2xx codes, yields
                        // ERROR with that status.
                        if (statusCode != 200) {
                            return CoordinatorBulkFetchResult.error(statusCode, "Coordinator returned HTTP " + statusCode);
                        }

                        try {
                            String body = readResponseBody(response);
                            JsonNode root = objectMapper.readTree(body);
                            JsonNode resultsNode = root.path("results");
                            if (!resultsNode.isArray()) {
                                return CoordinatorBulkFetchResult.error(
                                        statusCode,
                                        "Bulk response has no 'results' array");
                            }

                            List<CoordinatorBulkQueryResult> results = new ArrayList<>(resultsNode.size());
                            // One bad item fails the whole batch and discards the items already
                            // parsed. A bad item is one with a missing or blank queryId, or with
                            // found=true but no queryInfo.
                            for (JsonNode itemNode : resultsNode) {
                                String id = text(itemNode, "queryId");
                                if (id == null || id.isBlank()) {
                                    return CoordinatorBulkFetchResult.error(
                                            statusCode,
                                            "Bulk response item missing queryId");
                                }
                                // A missing found field counts as false, so the item is reported
                                // as not found with null JSON.
                                boolean found = itemNode.path("found").asBoolean(false);
                                String queryInfoJson = null;
                                if (found) {
                                    JsonNode queryInfo = itemNode.path("queryInfo");
                                    if (queryInfo.isMissingNode() || queryInfo.isNull()) {
                                        return CoordinatorBulkFetchResult.error(
                                                statusCode,
                                                "Bulk response item has found=true but missing queryInfo for queryId=" + id);
                                    }
                                    // The queryInfo subtree is written back to a JSON string so
                                    // callers can store or forward it without holding a JsonNode.
                                    queryInfoJson = objectMapper.writeValueAsString(queryInfo);
                                }
                                results.add(new CoordinatorBulkQueryResult(id, found, queryInfoJson));
                            }
                            return CoordinatorBulkFetchResult.ok(results, statusCode);
                        }
                        catch (JacksonException e) {
                            return CoordinatorBulkFetchResult.error(statusCode, "Could not parse bulk response: " + e.getMessage());
                        }
                        catch (Exception e) {
                            return CoordinatorBulkFetchResult.error(statusCode, "Could not read bulk response body: " + e.getMessage());
                        }
                    });
        }
        catch (ResourceAccessException e) {
            if (isTimeout(e)) {
                return CoordinatorBulkFetchResult.timeout(e.getMessage());
            }
            return CoordinatorBulkFetchResult.error(e.getMessage());
        }
    }

    /**
     * Requests one page of query IDs created after createdAfter, optionally filtered by state.
     * limit is sent as a parameter and not checked against the reply size here. A null or blank
     * nextToken is left out of the URI.
     */
    public CoordinatorQueryIdsResult listQueryIds(String coordinatorUrl, Instant createdAfter, Set<String> states, int limit, String nextToken)
    {
        Optional<String> validatedCoordinatorUrl = CoordinatorFetchUtils.normalizeCoordinatorUrl(coordinatorUrl);
        if (validatedCoordinatorUrl.isEmpty()) {
            return CoordinatorQueryIdsResult.error("Invalid coordinator URL: " + coordinatorUrl);
        }
        // Checked before building the URI, because appending a null Instant would write the text
        // "null" into it.
        if (createdAfter == null) {
            return CoordinatorQueryIdsResult.error("createdAfter is null");
        }
        if (limit <= 0) {
            return CoordinatorQueryIdsResult.error("limit must be > 0");
        }

        try {
            String uri = CoordinatorFetchUtils.buildQueryIdsUri(validatedCoordinatorUrl.get(), createdAfter, states, limit, nextToken);

            return restClient.get()
                    .uri(uri)
                    .exchange((request, response) -> {
                        int statusCode = response.getStatusCode().value();
                        if (statusCode != 200) {
                            return CoordinatorQueryIdsResult.error(statusCode, "Coordinator returned HTTP " + statusCode);
                        }

                        try {
                            String body = readResponseBody(response);

                            JsonNode root = objectMapper.readTree(body);
                            JsonNode itemsNode = root.path("items");
                            if (!itemsNode.isArray()) {
                                return CoordinatorQueryIdsResult.error(statusCode, "Query-ids response has no 'items' array");
                            }

                            List<CoordinatorQueryIdItem> items = new ArrayList<>(itemsNode.size());
                            // Each item needs a non-blank queryId and createdTime. The first item
                            // missing either, or with a createdTime that Instant.parse rejects,
                            // fails the whole page.
                            for (JsonNode itemNode : itemsNode) {
                                String queryId = text(itemNode, "queryId");
                                String createdTimeRaw = text(itemNode, "createdTime");
                                if (queryId == null || createdTimeRaw == null) {
                                    return CoordinatorQueryIdsResult.error(statusCode, "Query-ids response item has missing fields");
                                }

                                Instant parsedCreatedTime;
                                try {
                                    parsedCreatedTime = Instant.parse(createdTimeRaw);
                                }
                                catch (RuntimeException e) {
                                    return CoordinatorQueryIdsResult.error(statusCode, "Invalid createdTime in query-ids response: " + createdTimeRaw);
                                }

                                items.add(new CoordinatorQueryIdItem(
                                        queryId,
                                        parsedCreatedTime));
                            }
                            // A missing, JSON-null or blank nextToken becomes null in the result.
                            String responseNextToken = text(root, "nextToken");
                            return CoordinatorQueryIdsResult.ok(items, responseNextToken, statusCode);
                        }
                        catch (JacksonException e) {
                            return CoordinatorQueryIdsResult.error(statusCode, "Could not parse query-ids response: " + e.getMessage());
                        }
                        catch (Exception e) {
                            return CoordinatorQueryIdsResult.error(statusCode, "Could not read query-ids response body: " + e.getMessage());
                        }
                    });
        }
        catch (ResourceAccessException e) {
            if (isTimeout(e)) {
                return CoordinatorQueryIdsResult.timeout(e.getMessage());
            }
            return CoordinatorQueryIdsResult.error(e.getMessage());
        }
    }

    /**
     * Drops null and blank IDs, trims the rest and removes duplicates, keeping the first-seen
     * order. For example, ["q1", " q1 ", null, "q2"] gives ["q1", "q2"]. The returned list is
     * immutable.
     */
    private List<String> normalizeQueryIds(List<String> queryIds)
    {
        LinkedHashSet<String> deduplicated = new LinkedHashSet<>();
        for (String queryId : queryIds) {
            if (queryId == null || queryId.isBlank()) {
                continue;
            }
            deduplicated.add(queryId.trim());
        }
        return List.copyOf(deduplicated);
    }

    /**
     * Reads the whole body into memory and decodes it as UTF-8. With a limit of 1000 it reads at
     * most 1001 bytes and throws if all 1001 arrive. The exception reaches the generic catch in
     * the calling callback and becomes ERROR.
     */
    private String readResponseBody(ClientHttpResponse response)
            throws Exception
    {
        // Read one byte past the limit so an oversized body can be detected
        byte[] body = response.getBody().readNBytes((int) maxResponseBytes + 1);
        if (body.length > maxResponseBytes) {
            throw new IllegalStateException("Response body exceeds max size: " + maxResponseBytes);
        }
        return new String(body, StandardCharsets.UTF_8);
    }

    /**
     * Returns the field's string form, or null when the field is missing, JSON null or blank, so
     * callers test one value for every absent case.
     */
    private static String text(JsonNode node, String field)
    {
        JsonNode value = node.path(field);
        if (value.isMissingNode() || value.isNull()) {
            return null;
        }
        String text = value.asString();
        return text == null || text.isBlank() ? null : text;
    }

    /**
     * Only the direct cause is checked, covering socket read timeouts and the JDK HTTP client's
     * timeouts. Any other cause is reported as ERROR.
     */
    private static boolean isTimeout(ResourceAccessException e)
    {
        Throwable cause = e.getCause();
        return cause instanceof SocketTimeoutException || cause instanceof HttpTimeoutException;
    }

    private record BulkQueriesRequest(List<String> queryIds)
    {
    }
}
