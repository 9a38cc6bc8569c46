/*
 * Exercises the read endpoints against rows written straight into the database with JDBC rather
 * than through ingest. Each request carries a token freshly issued by the application's own
 * InternalBearerTokenManager, except where a test checks that missing, foreign or malformed tokens
 * are refused with 401. The search tests share four rows: q1 finished at 10:00 with 100 ms wall
 * time and tags; q2 and q3 failed with USER_ERROR and INTERNAL_ERROR; q4 is running. q2, q3 and q4
 * each have 300 ms wall time, and q3 and q4 were created at the same 10:02 instant.
 */
package io.trino.historyserver.controller;

import io.trino.historyserver.config.InternalCommunicationProperties;
import io.trino.historyserver.config.NodeProperties;
import io.trino.historyserver.security.InternalBearerTokenManager;

import java.net.http.HttpResponse;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

import static io.trino.historyserver.TestHttp.get;
import static org.assertj.core.api.Assertions.assertThat;

@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
class QueryControllerTest
{
    private static final JsonMapper MAPPER = JsonMapper.builder().build();

    @LocalServerPort
    int port;

    @Autowired
    JdbcTemplate jdbcTemplate;

    @Autowired
    InternalBearerTokenManager tokenManager;

    @BeforeEach
    void cleanDatabase()
    {
        // Every test reuses ids such as q1, so the queries table is emptied first.
        jdbcTemplate.update("DELETE FROM history.queries");
    }

    @Test
    void detailAnswersStoredUiJsonForQueryWithClientTags()
            throws Exception
    {
        insert("q1", "2026-12-15T10:00:00Z", "alice", "cli", "FINISHED", null, 100, "etl,nightly", "{\"queryId\": \"q1\", \"state\": \"FINISHED\"}");

        HttpResponse<String> response = get(port, "/api/v1/query/q1", tokenManager.generateToken());

        assertThat(response.statusCode()).isEqualTo(200);
        // Compared as JSON trees, so whitespace and key order in the stored jsonb do not matter.
        assertThat(MAPPER.readTree(response.body())).isEqualTo(MAPPER.readTree("{\"queryId\": \"q1\", \"state\": \"FINISHED\"}"));
    }

    @Test
    void detailAnswers404ForUnknownQueryAnd409WithReasonWithoutUiJson()
            throws Exception
    {
        insert("q1", "2026-12-15T10:00:00Z", "alice", "cli", "FINISHED", null, 100, "etl", null);
        jdbcTemplate.update("UPDATE history.queries SET ui_fetch_status = 'NOT_FOUND'");

        assertThat(get(port, "/api/v1/query/unknown", tokenManager.generateToken()).statusCode()).isEqualTo(404);
        // The row exists but has no UI JSON, so the answer is a 409 carrying the stored fetch
        // status and a reason derived from it, not a 404.
        HttpResponse<String> conflict = get(port, "/api/v1/query/q1", tokenManager.generateToken());
        assertThat(conflict.statusCode()).isEqualTo(409);
        assertThat(MAPPER.readTree(conflict.body())).isEqualTo(MAPPER.readTree(
                "{\"queryId\": \"q1\", \"uiFetchStatus\": \"NOT_FOUND\", \"reason\": \"UI JSON was not found on the coordinator\"}"));
    }

    @Test
    void readEndpointsNeedValidTokenWhileHealthDoesNot()
            throws Exception
    {
        // A manager built by hand with a different secret and node id signs a well-formed token
        // that this server must still reject.
        InternalCommunicationProperties otherSecret = new InternalCommunicationProperties();
        otherSecret.setSharedSecret("other-secret");
        NodeProperties node = new NodeProperties();
        node.setId("other-node");
        String foreignToken = new InternalBearerTokenManager(otherSecret, node).generateToken();

        assertThat(get(port, "/api/v1/query/q1", null).statusCode()).isEqualTo(401);
        assertThat(get(port, "/api/v1/queries", foreignToken).statusCode()).isEqualTo(401);
        assertThat(get(port, "/api/v1/queries/last-inserted-create-time", "not-a-jwt").statusCode()).isEqualTo(401);
        assertThat(get(port, "/health", null).statusCode()).isEqualTo(200);
    }

    @Test
    void readEndpointsNeedTokenWhenPathHasParametersOrPercentEncoding()
            throws Exception
    {
        // A matrix parameter and %71, the percent-encoding of q, still lead to the read endpoints,
        // so the token check applies to these path variants too.
        assertThat(get(port, "/api/v1/query;x=1/q1", null).statusCode()).isEqualTo(401);
        assertThat(get(port, "/api/v1/%71uery/q1", null).statusCode()).isEqualTo(401);
        assertThat(get(port, "/api/v1/queries;x=1", null).statusCode()).isEqualTo(401);
    }

    @Test
    void searchFiltersByTimeUserSourceAndText()
            throws Exception
    {
        insertSearchData();

        // Both bounds are inclusive: q2 at exactly 10:01 and q3 and q4 at exactly 10:02 all match.
        // Newest rows come first, with q4 ahead of q3, which has the same creation time.
        assertThat(searchIds("from=2026-12-15T10:01:00Z&to=2026-12-15T10:02:00Z")).containsExactly("q4", "q3", "q2");
        assertThat(searchIds("user=alice")).containsExactly("q3", "q1");
        assertThat(searchIds("source=jdbc")).containsExactly("q2");
        // Every row's query text is SELECT 1, so this match comes from q1's client tags.
        assertThat(searchIds("q=nightly")).containsExactly("q1");
        // The surrounding spaces are trimmed, and the term matches the query id q3.
        assertThat(searchIds("q=%20q3%20")).containsExactly("q3");
        // "user error" is an alias of USER_ERROR, which only q2 carries.
        assertThat(searchIds("q=user%20error")).containsExactly("q2");
    }

    @Test
    void searchAppliesErrorTypeOnlyToFailedQueries()
            throws Exception
    {
        insertSearchData();

        // State values are matched case-insensitively.
        assertThat(searchIds("state=failed")).containsExactly("q3", "q2");
        assertThat(searchIds("state=FAILED&errorType=USER_ERROR")).containsExactly("q2");
        // errorType narrows only the FAILED rows: q4 passes as RUNNING, while q3 is dropped for
        // its other error type.
        assertThat(searchIds("state=RUNNING,FAILED&errorType=USER_ERROR")).containsExactly("q4", "q2");
        assertThat(searchIds("state=RUNNING&errorType=USER_ERROR")).containsExactly("q4");
        // Without a state filter, only rows of that error type remain, so the finished and running
        // rows, which have none, drop out.
        assertThat(searchIds("errorType=INTERNAL_ERROR")).containsExactly("q3");
    }

    @Test
    void searchSortsWithTieBreakAndPagesWithTotal()
            throws Exception
    {
        insertSearchData();

        // Three rows tie at 300 ms. They come out as q4, q3, q2 when descending and in reverse
        // when ascending, so the tie-break follows sortOrder; both parameters are
        // case-insensitive.
        assertThat(searchIds("sortBy=elapsed&sortOrder=desc")).containsExactly("q4", "q3", "q2", "q1");
        assertThat(searchIds("sortBy=ELAPSED&sortOrder=ASC")).containsExactly("q1", "q2", "q3", "q4");

        // The default order is q4, q3, q2, q1, so offset 1 with limit 2 yields q3 and q2, while
        // total still counts all four matches.
        JsonNode page = search("offset=1&limit=2");
        assertThat(page.path("total").asLong()).isEqualTo(4);
        assertThat(page.path("offset").asInt()).isEqualTo(1);
        assertThat(page.path("limit").asInt()).isEqualTo(2);
        assertThat(ids(page)).containsExactly("q3", "q2");
        // wallTimeMs comes from q2's joined stats row.
        assertThat(page.path("items").get(1).path("wallTimeMs").asLong()).isEqualTo(300);
    }

    @Test
    void searchRejectsInvalidInputWithMessage()
            throws Exception
    {
        HttpResponse<String> badLimit = get(port, "/api/v1/queries?limit=101", tokenManager.generateToken());
        assertThat(badLimit.statusCode()).isEqualTo(400);
        // Validation errors come back as plain text, not JSON.
        assertThat(badLimit.body()).isEqualTo("limit must be between 1 and 100");

        HttpResponse<String> badState = get(port, "/api/v1/queries?state=FINISHED,DONE", tokenManager.generateToken());
        assertThat(badState.statusCode()).isEqualTo(400);
        // A single unknown value in the comma list rejects the whole request.
        assertThat(badState.body()).startsWith("invalid 'state': DONE");
    }

    @Test
    void lastInsertedCreateTimeIsEpochWhenEmptyAndNewestCreateTimeOtherwise()
            throws Exception
    {
        // With no rows, the endpoint answers with Instant.EPOCH rather than an empty value.
        assertThat(lastInsertedCreateTime()).isEqualTo(Instant.EPOCH.toString());

        insertSearchData();

        // 10:02 is the largest created_time, shared by q3 and q4.
        assertThat(lastInsertedCreateTime()).isEqualTo("2026-12-15T10:02:00Z");
    }

    private String lastInsertedCreateTime()
            throws Exception
    {
        HttpResponse<String> response = get(port, "/api/v1/queries/last-inserted-create-time", tokenManager.generateToken());
        assertThat(response.statusCode()).isEqualTo(200);
        return MAPPER.readTree(response.body()).path("value").asString();
    }

    private void insertSearchData()
    {
        insert("q1", "2026-12-15T10:00:00Z", "alice", "cli", "FINISHED", null, 100, "etl,nightly", "{}");
        insert("q2", "2026-12-15T10:01:00Z", "bob", "jdbc", "FAILED", "USER_ERROR", 300, null, null);
        insert("q3", "2026-12-15T10:02:00Z", "alice", "cli", "FAILED", "INTERNAL_ERROR", 300, null, null);
        insert("q4", "2026-12-15T10:02:00Z", "carol", "cli", "RUNNING", null, 300, null, null);
    }

    private void insert(String queryId, String createdTime, String user, String source, String state, String errorType,
            long wallTimeMs, String clientTags, String uiJson)
    {
        // string_to_array turns the comma list into the tag array and leaves a null list as NULL,
        // and ::jsonb casts the JSON text. query_text is the same for every row, so no search here
        // tells rows apart by it.
        jdbcTemplate.update(
                "INSERT INTO history.queries (query_id, created_time, user_name, source, state, error_type, client_tags, ui_json, query_text) "
                        + "VALUES (?, ?, ?, ?, ?, ?, string_to_array(?, ','), ?::jsonb, 'SELECT 1')",
                queryId, Timestamp.from(Instant.parse(createdTime)), user, source, state, errorType, clientTags, uiJson);
        // Every query also gets a stats row, because wall time is read from there and elapsed
        // sorting depends on it.
        jdbcTemplate.update("INSERT INTO history.query_stats (query_id, wall_time_ms) VALUES (?, ?)", queryId, wallTimeMs);
    }

    private List<String> searchIds(String parameters)
            throws Exception
    {
        return ids(search(parameters));
    }

    private JsonNode search(String parameters)
            throws Exception
    {
        HttpResponse<String> response = get(port, "/api/v1/queries?" + parameters, tokenManager.generateToken());
        assertThat(response.statusCode()).isEqualTo(200);
        return MAPPER.readTree(response.body());
    }

    private static List<String> ids(JsonNode page)
    {
        List<String> ids = new ArrayList<>();
        // Keeps the order of the items; a page without items gives an empty list.
        page.path("items").forEach(item -> ids.add(item.path("queryId").asString()));
        return ids;
    }
}
