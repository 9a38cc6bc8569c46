package io.trino.historyserver.controller;

import io.trino.historyserver.service.IngestWorkerPoolService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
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
        assertThat(get("/health").statusCode()).isEqualTo(200);
        assertThat(MAPPER.readTree(get("/health").body()).path("status").asString()).isEqualTo("OK");

        HttpResponse<String> ready = get("/ready");
        assertThat(ready.statusCode()).isEqualTo(200);
        JsonNode body = MAPPER.readTree(ready.body());
        assertThat(body.path("status").asString()).isEqualTo("READY");
        assertThat(body.path("backfillState").asString()).isEqualTo("DISABLED");
    }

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
            HttpResponse<String> blocked = get("/ready");
            assertThat(blocked.statusCode()).isEqualTo(503);
            assertThat(MAPPER.readTree(blocked.body()).path("reason").asString()).isEqualTo("BACKFILL_BLOCKING");

            workerPool.stop();

            HttpResponse<String> stopped = get("/ready");
            assertThat(stopped.statusCode()).isEqualTo(503);
            assertThat(MAPPER.readTree(stopped.body()).path("reason").asString()).isEqualTo("INGEST_WORKERS_STOPPED");
            assertThat(get("/health").statusCode()).isEqualTo(200);
        }
    }

    @Nested
    @DirtiesContext
    @TestPropertySource(properties = {"backfill.enabled=true", "backfill.window=PT0S"})
    class WithFatalBackfillSetting
    {
        @Test
        void readyBlocksWithFatalState()
                throws Exception
        {
            HttpResponse<String> ready = get("/ready");
            assertThat(ready.statusCode()).isEqualTo(503);
            JsonNode body = MAPPER.readTree(ready.body());
            assertThat(body.path("reason").asString()).isEqualTo("BACKFILL_BLOCKING");
            assertThat(body.path("backfillState").asString()).isEqualTo("FATAL");
            assertThat(body.path("backfillLastError").asString()).isEqualTo("Invalid backfill.window=PT0S");
        }
    }

    HttpResponse<String> get(String path)
            throws Exception
    {
        try (HttpClient client = HttpClient.newHttpClient()) {
            return client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).build(), HttpResponse.BodyHandlers.ofString());
        }
    }
}
