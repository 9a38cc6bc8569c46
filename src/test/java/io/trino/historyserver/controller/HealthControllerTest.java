/*
 * Checks /health and /ready under three configurations: the default with backfill disabled,
 * backfill enabled without fail-open against an unreachable coordinator, and backfill with an
 * invalid window. /health reports only liveness and stays 200 in every case, while /ready answers
 * 503 with a reason whenever backfill or the ingest workers hold the service back. Each nested
 * class gets its own context from its property overrides and discards it afterwards, because it
 * leaves backfill or the worker pool in a state that other tests must not inherit.
 */
package io.trino.historyserver.controller;

import io.trino.historyserver.service.IngestWorkerPoolService;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.TestPropertySource;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

import static io.trino.historyserver.TestHttp.get;
import static org.assertj.core.api.Assertions.assertThat;

@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
class HealthControllerTest
{
    private static final JsonMapper MAPPER = JsonMapper.builder().build();

    @LocalServerPort
    int port;

    @Test
    void healthIsOkAndReadyIsReadyWithBackfillDisabled()
            throws Exception
    {
        assertThat(get(port, "/health", null).statusCode()).isEqualTo(200);
        assertThat(MAPPER.readTree(get(port, "/health", null).body()).path("status").asString()).isEqualTo("OK");

        HttpResponse<String> ready = get(port, "/ready", null);
        assertThat(ready.statusCode()).isEqualTo(200);
        JsonNode body = MAPPER.readTree(ready.body());
        assertThat(body.path("status").asString()).isEqualTo("READY");
        assertThat(body.path("backfillState").asString()).isEqualTo("DISABLED");
    }

    /**
     * Without fail-open, an unreachable coordinator keeps backfill from finishing, so readiness
     * stays blocked.
     */
    @Nested
    @DirtiesContext
    @TestPropertySource(properties = {
            "backfill.enabled=true",
            "backfill.fail-open=false",
            "backfill.coordinator-urls=http://localhost:1"})
    class WithFailOpenOffAndUnreachableCoordinator
    {
        @Autowired
        IngestWorkerPoolService workerPool;

        @Test
        void readyBlocksOnBackfillAndThenOnStoppedWorkers()
                throws Exception
        {
            HttpResponse<String> blocked = get(port, "/ready", null);
            assertThat(blocked.statusCode()).isEqualTo(503);
            assertThat(MAPPER.readTree(blocked.body()).path("reason").asString()).isEqualTo("BACKFILL_BLOCKING");

            // Once the pool stops, the reason changes to INGEST_WORKERS_STOPPED even though the
            // coordinator is still unreachable, so stopped workers are reported ahead of a
            // blocking backfill.
            workerPool.stop();

            HttpResponse<String> stopped = get(port, "/ready", null);
            assertThat(stopped.statusCode()).isEqualTo(503);
            assertThat(MAPPER.readTree(stopped.body()).path("reason").asString()).isEqualTo("INGEST_WORKERS_STOPPED");
            // Liveness stays 200 even with the workers stopped.
            assertThat(get(port, "/health", null).statusCode()).isEqualTo(200);
        }
    }

    /**
     * A zero window is rejected, so backfill ends in FATAL and /ready carries its last error.
     */
    @Nested
    @DirtiesContext
    @TestPropertySource(properties = {"backfill.enabled=true", "backfill.window=PT0S"})
    class WithFatalBackfillSetting
    {
        @Test
        void readyBlocksWithFatalState()
                throws Exception
        {
            HttpResponse<String> ready = get(port, "/ready", null);
            assertThat(ready.statusCode()).isEqualTo(503);
            JsonNode body = MAPPER.readTree(ready.body());
            assertThat(body.path("reason").asString()).isEqualTo("BACKFILL_BLOCKING");
            assertThat(body.path("backfillState").asString()).isEqualTo("FATAL");
            assertThat(body.path("backfillLastError").asString()).isEqualTo("Invalid backfill.window=PT0S");
        }
    }
}
