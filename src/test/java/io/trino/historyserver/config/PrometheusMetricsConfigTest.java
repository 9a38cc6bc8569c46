/*
 * Scrapes the Prometheus endpoint before and after one ingest and checks that counters, gauges and
 * timers move. Values are compared against a baseline, because the application context, and with
 * it the counters, can be shared with other tests.
 */
package io.trino.historyserver.config;

import java.time.Duration;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.server.LocalServerPort;

import static io.trino.historyserver.TestHttp.get;
import static io.trino.historyserver.TestHttp.postEvent;
import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
class PrometheusMetricsConfigTest
{
    /**
     * The trailing space makes the prefix match only this exact series, so the rest of the line is
     * the number.
     */
    private static final String DB_WRITES = "trino_history_db_write_duration_seconds_count{outcome=\"success\"} ";

    @LocalServerPort
    int port;

    @Test
    void scrapeServesLiveGaugesAndTimersOnceTheyHaveRun()
            throws Exception
    {
        double accepted = sample("trino_history_ingest_accepted ").orElseThrow();
        // The timer may not be registered before the first write, so its absence counts as zero.
        double writes = sample(DB_WRITES).orElse(0.0);
        assertThat(sample("trino_history_backfill_state_code ")).contains(0.0);
        assertThat(sample("trino_history_ingest_workers_running ")).contains(1.0);
        assertThat(sample("trino_history_ttl_runs ")).isPresent();

        // Nothing listens on port 1, so the UI fetch fails and the ERROR fetch timer records a
        // sample.
        assertThat(postEvent(port, "http://localhost:1", "metrics_query").statusCode()).isEqualTo(202);

        assertThat(sample("trino_history_ingest_accepted ")).contains(accepted + 1);
        // Storing happens on an ingest worker after the 202 is sent, so the write count is polled
        // rather than read once.
        await().atMost(Duration.ofSeconds(20)).until(() -> sample(DB_WRITES).orElse(0.0) > writes);
        assertThat(sample("trino_history_fetch_duration_seconds_count{status=\"ERROR\"} ").orElseThrow()).isPositive();
    }

    /**
     * Downloads the whole scrape on every call and parses the text after the first matching
     * prefix; for example, a line ending in 5.0 gives 5.0, and no match gives an empty Optional.
     */
    private Optional<Double> sample(String prefix)
            throws Exception
    {
        return get(port, "/actuator/prometheus", null).body().lines()
                .filter(line -> line.startsWith(prefix))
                .map(line -> Double.parseDouble(line.substring(prefix.length()).trim()))
                .findFirst();
    }
}
