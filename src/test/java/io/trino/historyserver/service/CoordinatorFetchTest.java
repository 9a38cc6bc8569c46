/*
 * Integration tests run the application on a random port, with backfill enabled, against a JDK
 * HttpServer on loopback that plays the coordinator. The static maps and lists and the status
 * field decide what that server answers, and every request URI is recorded so paging can be
 * checked. The server's port is only known once it is bound, so it reaches the application through
 * a dynamic property. reset waits for the startup backfill run to finish, then clears the database
 * and the shared state. Each test then posts an event or triggers a backfill and polls the
 * database or the service counters until the asynchronous work shows up.
 */
package io.trino.historyserver.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

import static io.trino.historyserver.TestHttp.get;
import static io.trino.historyserver.TestHttp.postEvent;
import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

/**
 * UI fetch and startup backfill against a coordinator served inside the test, whose answers each
 * test sets.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT, properties = {
        "backfill.enabled=true",
        "backfill.retry-delay=1h",
        "ingest.workers.max-retries=1",
        "ingest.workers.coordinator-fetch-batch-size=2",
        "backfill.max-queries-per-run=2"})
class CoordinatorFetchTest
{
    // Used both to build the fake coordinator's responses and to compare JSON documents as trees
    // in assertions.
    private static final JsonMapper MAPPER = JsonMapper.builder().build();
    // Started during class initialization, so it is already bound when the dynamic property is
    // read and its port can be put into the URL.
    private static final HttpServer COORDINATOR = startCoordinator();
    // Query id to the JSON text served by the queries endpoint; an id with no entry is answered
    // with found false.
    private static final Map<String, String> QUERY_INFOS = new ConcurrentHashMap<>();
    // Ids served by the query-ids endpoint in this order, cut into pages by the limit and
    // nextToken parameters.
    private static final List<String> LISTED_IDS = new CopyOnWriteArrayList<>();
    // Holds the URI of every call, including calls answered with an error status, so tests can see
    // which pages were asked for.
    private static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    // Volatile because the test thread writes it while the server's dispatch thread reads it; any
    // value but 200 makes both endpoints answer with that status and no body.
    private static volatile int status = 200;

    @LocalServerPort
    int port;

    @Autowired
    JdbcTemplate jdbcTemplate;

    @Autowired
    StartupBackfillService backfillService;

    @DynamicPropertySource
    static void coordinatorUrl(DynamicPropertyRegistry registry)
    {
        // The supplier is only evaluated when the property is read, and by then the static server
        // has been started.
        registry.add("backfill.coordinator-urls", CoordinatorFetchTest::coordinatorUrl);
    }

    @AfterAll
    static void stopCoordinator()
    {
        // A delay of 0 stops the server without waiting for exchanges that are still in progress.
        COORDINATOR.stop(0);
    }

    @BeforeEach
    void reset()
    {
        // The startup run sees an empty coordinator; wait for it so that it cannot overlap a test.
        await().atMost(Duration.ofSeconds(20)).until(() -> backfillService.getStartedCount() > 0
                && backfillService.getReadinessState() != BackfillReadinessState.STARTING);
        // Each test uses its own query ids (q_, b_, n_), so rows that other tables still hold for
        // earlier ids cannot match a later test's queries.
        jdbcTemplate.update("DELETE FROM history.queries");
        QUERY_INFOS.clear();
        LISTED_IDS.clear();
        REQUESTS.clear();
        // Restores success answers after the tests that force 500 or 503.
        status = 200;
    }

    @Test
    void uiFetchStoresQueryInfoWhenCoordinatorHoldsQuery()
            throws Exception
    {
        // Registered before the event is posted, so the first fetch already finds the query and
        // one attempt is expected.
        QUERY_INFOS.put("q_ok", queryInfo("q_ok", "FINISHED"));
        postEvent(port, coordinatorUrl(), "q_ok");

        Map<String, Object> row = awaitRow("q_ok");
        assertThat(row).containsEntry("ui_fetch_status", "OK").containsEntry("ui_fetch_attempts", 1);
        // Compared as trees so that key order and whitespace in the stored jsonb text do not
        // matter.
        assertThat(MAPPER.readTree((String) row.get("ui_json"))).isEqualTo(MAPPER.readTree(QUERY_INFOS.get("q_ok")));
        assertThat(failureStatuses("q_ok")).isEmpty();
    }

    @Test
    void uiFetchEndsNotFoundWithoutRetryWhenCoordinatorLacksQuery()
            throws Exception
    {
        // No QUERY_INFOS entry, so the coordinator answers 200 with found false; the single
        // failure row "NOT_FOUND/200" shows that the HTTP status of a successful call is stored
        // too.
        postEvent(port, coordinatorUrl(), "q_missing");

        assertThat(awaitRow("q_missing")).containsEntry("ui_fetch_status", "NOT_FOUND").containsEntry("ui_fetch_attempts", 1);
        assertThat(failureStatuses("q_missing")).containsExactly("NOT_FOUND/200");
    }

    @Test
    void uiFetchEndsErrorAfterRetriesWhenCoordinatorFails()
            throws Exception
    {
        // With ingest.workers.max-retries=1, the first attempt plus one retry gives 2 attempts,
        // each logged as ERROR/500 in attempt order.
        status = 500;
        postEvent(port, coordinatorUrl(), "q_error");

        assertThat(awaitRow("q_error")).containsEntry("ui_fetch_status", "ERROR").containsEntry("ui_fetch_attempts", 2);
        assertThat(failureStatuses("q_error")).containsExactly("ERROR/500", "ERROR/500");
    }

    @Test
    void backfillRecoversMissingQueriesAcrossPagesAndCountsUnrecoverable()
    {
        // b_stored already has ui_json, so backfill must leave it alone; the final check expects
        // its "{}" unchanged.
        jdbcTemplate.update("INSERT INTO history.queries (query_id, created_time, ui_json) VALUES ('b_stored', now(), '{}'::jsonb)");
        // b_without_json has a row but no JSON after an earlier ERROR, so it counts as missing and
        // is expected to be recovered.
        jdbcTemplate.update("INSERT INTO history.queries (query_id, created_time, ui_fetch_status) VALUES ('b_without_json', now(), 'ERROR')");
        // With a page size of 2, the first page holds b_stored and b_without_json with nextToken
        // "2", and the second holds b_new and b_gone with no nextToken. b_gone has no QUERY_INFOS
        // entry, so the coordinator reports it not found.
        LISTED_IDS.addAll(List.of("b_stored", "b_without_json", "b_new", "b_gone"));
        for (String id : List.of("b_stored", "b_without_json", "b_new")) {
            QUERY_INFOS.put(id, queryInfo(id, "FAILED"));
        }
        // The counters are cumulative over the application context, startup run included, so the
        // test compares differences.
        long recovered = backfillService.getRecoveredCount();
        long unrecoverable = backfillService.getUnrecoverableCount();
        long completed = backfillService.getCompletedCount();

        assertThat(backfillService.triggerBackfillNow()).isTrue();
        // triggerBackfillNow returns before the run ends; the rise in the completed count is the
        // signal that it is done.
        await().atMost(Duration.ofSeconds(20)).until(() -> backfillService.getCompletedCount() > completed);

        // Three missing ids are handled although backfill.max-queries-per-run=2: 2 recovered
        // (b_without_json, b_new) plus 1 unrecoverable (b_gone), so the test expects not-found ids
        // not to use up the run's limit.
        assertThat(backfillService.getRecoveredCount() - recovered).isEqualTo(2);
        assertThat(backfillService.getUnrecoverableCount() - unrecoverable).isEqualTo(1);
        assertThat(backfillService.getReadinessState()).isEqualTo(BackfillReadinessState.READY);
        assertThat(REQUESTS).anyMatch(uri -> uri.contains("nextToken=2"));
        assertThat(jdbcTemplate.queryForList("SELECT query_id FROM history.queries WHERE ui_fetch_status = 'OK' ORDER BY query_id", String.class))
                .containsExactly("b_new", "b_without_json");
        // Values derived from the queryInfo text: elapsedTime "1.50s" becomes 1500 ms, "1.5MB"
        // becomes 1,500,000 bytes (decimal megabytes, not 1,572,864), session.user gives carol,
        // and state FAILED gives success false.
        assertThat(jdbcTemplate.queryForMap(
                "SELECT q.user_name, q.state, q.success, q.error_code, q.error_type, s.wall_time_ms, s.processed_bytes "
                        + "FROM history.queries q JOIN history.query_stats s USING (query_id) WHERE query_id = 'b_new'"))
                .containsEntry("user_name", "carol")
                .containsEntry("state", "FAILED")
                .containsEntry("success", false)
                .containsEntry("error_code", "TABLE_NOT_FOUND")
                .containsEntry("error_type", "USER_ERROR")
                .containsEntry("wall_time_ms", 1500L)
                .containsEntry("processed_bytes", 1500000L);
        assertThat(jdbcTemplate.queryForObject("SELECT ui_json::text FROM history.queries WHERE query_id = 'b_stored'", String.class))
                .isEqualTo("{}");
    }

    @Test
    void backfillSkipsQueriesCoordinatorDidNotFindWhenTheyFillTheBudget()
    {
        // The two not-found ids fill the first page of 2. If they counted against
        // max-queries-per-run=2, n_new on the second page would never be fetched.
        LISTED_IDS.addAll(List.of("n_gone1", "n_gone2", "n_new"));
        QUERY_INFOS.put("n_new", queryInfo("n_new", "FINISHED"));
        long completed = backfillService.getCompletedCount();

        assertThat(backfillService.triggerBackfillNow()).isTrue();
        await().atMost(Duration.ofSeconds(20)).until(() -> backfillService.getCompletedCount() > completed);

        assertThat(backfillService.getReadinessState()).isEqualTo(BackfillReadinessState.READY);
        // Only n_new is present, so backfill inserts no rows for ids the coordinator did not find.
        assertThat(jdbcTemplate.queryForList("SELECT query_id FROM history.queries", String.class)).containsExactly("n_new");
    }

    @Test
    void backfillDegradesReadinessWhenListingFails()
            throws Exception
    {
        // The listing call gets 503, so the run fails before fetching anything; the rise in the
        // error count is the signal that it ended.
        status = 503;
        long errors = backfillService.getErrorCount();

        assertThat(backfillService.triggerBackfillNow()).isTrue();
        await().atMost(Duration.ofSeconds(20)).until(() -> backfillService.getErrorCount() > errors);

        assertThat(backfillService.getReadinessState()).isEqualTo(BackfillReadinessState.DEGRADED);
        // The /ready body reports the degraded backfill state and a non-blank last error.
        JsonNode ready = MAPPER.readTree(get(port, "/ready", null).body());
        assertThat(ready.path("status").asString()).isEqualTo("READY_DEGRADED");
        assertThat(ready.path("backfillState").asString()).isEqualTo("DEGRADED");
        assertThat(ready.path("backfillLastError").asString()).isNotBlank();
    }

    // Polls until the row exists and then reads it once; ui_json is cast to text so that the jsonb
    // column comes back as a String, or as null when no JSON is stored.
    private Map<String, Object> awaitRow(String queryId)
    {
        await().atMost(Duration.ofSeconds(20)).until(() -> !jdbcTemplate.queryForList(
                "SELECT 1 FROM history.queries WHERE query_id = ?", queryId).isEmpty());
        return jdbcTemplate.queryForMap("SELECT ui_fetch_status, ui_fetch_attempts, ui_json::text AS ui_json FROM history.queries WHERE query_id = ?", queryId);
    }

    // Each row becomes status/http_status, such as "ERROR/500", in attempt order. In PostgreSQL,
    // || yields NULL when http_status is NULL.
    private List<String> failureStatuses(String queryId)
    {
        return jdbcTemplate.queryForList(
                "SELECT status || '/' || http_status FROM history.query_ui_fetch_failures WHERE query_id = ? ORDER BY attempt_no",
                String.class, queryId);
    }

    // Only the id and state vary. Every document carries the same session, stats and failureInfo,
    // which are the values the backfill test checks after parsing.
    private static String queryInfo(String queryId, String state)
    {
        return """
                {"queryId": "%s", "state": "%s", "query": "SELECT 1", "session": {"user": "carol", "source": "cli"},
                 "queryStats": {"createTime": "2026-12-15T10:00:00Z", "elapsedTime": "1.50s", "processedInputDataSize": "1.5MB"},
                 "failureInfo": {"message": "missing", "errorCode": {"name": "TABLE_NOT_FOUND", "type": "USER_ERROR"}}}
                """.formatted(queryId, state);
    }

    private static String coordinatorUrl()
    {
        // The port is read back from the server because it was bound to port 0.
        return "http://localhost:" + COORDINATOR.getAddress().getPort();
    }

    private static HttpServer startCoordinator()
    {
        try {
            // Port 0 lets the OS pick a free port; backlog 0 means the system default.
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            // nextToken is an offset into LISTED_IDS, and limit defaults to 100. For example, 4
            // ids with limit 2 and start 0 give end 2 and nextToken "2". Start 2 gives end 4,
            // which equals the size, so nextToken is left out and paging ends.
            server.createContext("/v1/internal/query-ids", exchange -> respond(exchange, () -> {
                String uri = exchange.getRequestURI().toString();
                int limit = Integer.parseInt(parameter(uri, "limit", "100"));
                int start = Integer.parseInt(parameter(uri, "nextToken", "0"));
                int end = Math.min(LISTED_IDS.size(), start + limit);
                List<Map<String, String>> items = new ArrayList<>();
                for (String id : LISTED_IDS.subList(start, end)) {
                    items.add(Map.of("queryId", id, "createdTime", "2026-12-15T10:00:00Z"));
                }
                return end < LISTED_IDS.size() ? Map.of("items", items, "nextToken", Integer.toString(end)) : Map.of("items", items);
            }));
            // Reads the queryIds array from the request body and answers one result per id in
            // request order.
            server.createContext("/v1/internal/queries", exchange -> respond(exchange, () -> {
                List<Object> results = new ArrayList<>();
                for (JsonNode id : MAPPER.readTree(exchange.getRequestBody()).path("queryIds")) {
                    String info = QUERY_INFOS.get(id.asString());
                    results.add(info == null
                            ? Map.of("queryId", id.asString(), "found", false)
                            : Map.of("queryId", id.asString(), "found", true, "queryInfo", MAPPER.readTree(info)));
                }
                return Map.of("results", results);
            }));
            server.start();
            return server;
        }
        catch (IOException e) {
            // The method runs from a static initializer, which cannot throw checked exceptions; a
            // failure here surfaces as ExceptionInInitializerError when the class loads.
            throw new IllegalStateException(e);
        }
    }

    // Like a Supplier, but it lets the handler lambdas pass an IOException on to respond.
    private interface Answer
    {
        Object get()
                throws IOException;
    }

    private static void respond(HttpExchange exchange, Answer answer)
            throws IOException
    {
        // Closing the exchange ends it whether or not a body was sent.
        try (exchange) {
            // Recorded before the status check, so requests answered with an error are also
            // listed.
            REQUESTS.add(exchange.getRequestURI().toString());
            if (status != 200) {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(status, -1);
                return;
            }
            // Evaluated only for 200 answers, and serialized before the headers so that the exact
            // content length is known.
            byte[] body = MAPPER.writeValueAsString(answer.get()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
    }

    private static String parameter(String uri, String name, String defaultValue)
    {
        // The value is returned raw and undecoded from the first pair that starts with name=. The
        // = stops "limit" from matching a longer parameter name such as "limitX"; a missing
        // parameter gives the default.
        for (String pair : URI.create(uri).getRawQuery().split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return defaultValue;
    }
}
