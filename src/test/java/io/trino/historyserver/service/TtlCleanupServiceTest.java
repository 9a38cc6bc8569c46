/*
 * Tests the TTL cleanup with a one-hour TTL and a batch size of 2. Setup stores five queries
 * created two hours ago and one created thirty minutes ago, each with a stats row and a
 * fetch-failure row. The main test calls cleanup directly and expects only the recent query to
 * remain in all three tables. The nested class restarts the application with a zero TTL and a
 * short interval and expects cleanup never to run.
 */
package io.trino.historyserver.service;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.TestPropertySource;

import static org.assertj.core.api.Assertions.assertThat;

@SpringBootTest(properties = {"ttl.duration=1h", "ttl.batch-size=2"})
class TtlCleanupServiceTest
{
    @Autowired
    JdbcTemplate jdbcTemplate;

    @Autowired
    TtlCleanupService ttlCleanupService;

    @BeforeEach
    void insertQueries()
    {
        jdbcTemplate.update("DELETE FROM history.queries");
        // With ttl.batch-size=2, five expired queries take more than one batch, so the expected
        // count of 5 checks that cleanup goes on past the first batch.
        for (int i = 0; i < 5; i++) {
            insert("expired_" + i, Instant.now().minus(Duration.ofHours(2)));
        }
        insert("recent", Instant.now().minus(Duration.ofMinutes(30)));
    }

    @Test
    void cleanupDeletesExpiredQueriesWithTheirRowsInBatchesAndKeepsRecentOnes()
    {
        // The counters may already hold values from earlier runs in the same context, so the test
        // compares against the values read before cleanup.
        long runs = ttlCleanupService.getRunCount().get();
        long deleted = ttlCleanupService.getDeletedRows().get();

        ttlCleanupService.cleanup();

        assertThat(ttlCleanupService.getRunCount().get()).isEqualTo(runs + 1);
        // The deleted count rises by 5 and not by 15, so only query rows are counted, although the
        // related stats and failure rows go too.
        assertThat(ttlCleanupService.getDeletedRows().get()).isEqualTo(deleted + 5);
        assertThat(jdbcTemplate.queryForList("SELECT query_id FROM history.queries", String.class)).containsExactly("recent");
        assertThat(jdbcTemplate.queryForList("SELECT query_id FROM history.query_stats", String.class)).containsExactly("recent");
        assertThat(jdbcTemplate.queryForList("SELECT query_id FROM history.query_ui_fetch_failures", String.class)).containsExactly("recent");
    }

    // The nested property values give this class its own application context, and DirtiesContext
    // closes that context afterwards so that it is not reused from the cache.
    @Nested
    @DirtiesContext
    @TestPropertySource(properties = {"ttl.duration=0", "ttl.cleanup-interval=100ms"})
    class WithZeroDuration
    {
        @Test
        void noCleanupRuns()
                throws Exception
        {
            // One second covers about ten 100 ms intervals, so a zero run count means a zero TTL
            // disables cleanup. The outer setup also runs here, so all six queries are still
            // expected.
            Thread.sleep(1000);

            assertThat(ttlCleanupService.getRunCount().get()).isZero();
            assertThat(jdbcTemplate.queryForObject("SELECT count(*) FROM history.queries", Long.class)).isEqualTo(6);
        }
    }

    // Writes one row to each of the three tables under the same query id, so the test can check
    // that cleanup removes the related rows as well.
    private void insert(String queryId, Instant createdTime)
    {
        jdbcTemplate.update("INSERT INTO history.queries (query_id, created_time) VALUES (?, ?)", queryId, Timestamp.from(createdTime));
        jdbcTemplate.update("INSERT INTO history.query_stats (query_id, wall_time_ms) VALUES (?, 1)", queryId);
        jdbcTemplate.update("INSERT INTO history.query_ui_fetch_failures (query_id, attempt_no, status) VALUES (?, 1, 'ERROR')", queryId);
    }
}
