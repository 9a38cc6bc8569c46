/*
 * Posts the example completion event through the HTTP ingest endpoint against a real database and
 * checks what the worker stores. The coordinator URL header names an address with nothing
 * listening, so every UI fetch fails. With max-retries=2 that gives three attempts, three ERROR
 * failure rows and no UI JSON, while the event's own fields and stats are still stored.
 */
package io.trino.historyserver.controller;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;

import static io.trino.historyserver.TestHttp.EXAMPLE_QUERY_ID;
import static io.trino.historyserver.TestHttp.postEvent;
import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT, properties = "ingest.workers.max-retries=2")
class IngestControllerTest
{
    static final String QUERY_ID = EXAMPLE_QUERY_ID;

    @LocalServerPort
    int port;

    @Autowired
    JdbcTemplate jdbcTemplate;

    @BeforeEach
    void cleanDatabase()
    {
        // Clears rows left by earlier runs, because every test reuses the example query id.
        jdbcTemplate.update("DELETE FROM history.queries");
    }

    @Test
    void storesEventWithStatsAndOneFailurePerAttemptWhenCoordinatorIsUnreachable()
            throws Exception
    {
        // A 202 means the event was accepted for asynchronous processing, so the test polls for
        // the row below.
        assertThat(postEvent(port, "http://localhost:1", QUERY_ID).statusCode()).isEqualTo(202);

        await().atMost(Duration.ofSeconds(20)).until(() -> !jdbcTemplate.queryForList(
                "SELECT 1 FROM history.queries WHERE query_id = ?", QUERY_ID).isEmpty());

        // array_to_string joins the tag array for comparison, and the jsonb path reads the query
        // id back out of the stored event, showing that the event holds the replaced id.
        Map<String, Object> query = jdbcTemplate.queryForMap(
                "SELECT state, success, user_name, source, catalog, schema_name, query_text, array_to_string(client_tags, ',') AS tags, "
                        + "coordinator_url, ui_fetch_status, ui_fetch_attempts, ui_json, event_json->'metadata'->>'queryId' AS event_query_id "
                        + "FROM history.queries WHERE query_id = ?", QUERY_ID);
        assertThat(query)
                .containsEntry("state", "FINISHED")
                .containsEntry("success", true)
                .containsEntry("user_name", "alice")
                .containsEntry("source", "trino-cli")
                .containsEntry("catalog", "tpch")
                .containsEntry("schema_name", "tiny")
                .containsEntry("query_text", "SELECT count(*) FROM tpch.tiny.orders")
                .containsEntry("tags", "etl,nightly")
                .containsEntry("coordinator_url", "http://localhost:1")
                .containsEntry("ui_fetch_status", "ERROR")
                .containsEntry("ui_fetch_attempts", 3)
                .containsEntry("event_query_id", QUERY_ID);
        assertThat(query.get("ui_json")).isNull();

        // The expected numbers come from the example event file; cumulative_memory comes back as
        // the floating-point value 123.5.
        Map<String, Object> stats = jdbcTemplate.queryForMap(
                "SELECT wall_time_ms, cpu_time_ms, processed_rows, output_rows, cumulative_memory FROM history.query_stats WHERE query_id = ?",
                QUERY_ID);
        assertThat(stats)
                .containsEntry("wall_time_ms", 2500L)
                .containsEntry("cpu_time_ms", 1800L)
                .containsEntry("processed_rows", 15000L)
                .containsEntry("output_rows", 1L)
                .containsEntry("cumulative_memory", 123.5);

        // Expects one ERROR row per attempt, numbered from 1 with no gaps or duplicates.
        List<Integer> attempts = jdbcTemplate.queryForList(
                "SELECT attempt_no FROM history.query_ui_fetch_failures WHERE query_id = ? AND status = 'ERROR' ORDER BY attempt_no",
                Integer.class, QUERY_ID);
        assertThat(attempts).containsExactly(1, 2, 3);
    }

    @Test
    void rejectsEventWithoutCoordinatorUrlHeader()
            throws Exception
    {
        // The coordinator URL header is mandatory; leaving it out is a client error rather than a
        // 202.
        assertThat(postEvent(port, null, QUERY_ID).statusCode()).isEqualTo(400);
    }
}
