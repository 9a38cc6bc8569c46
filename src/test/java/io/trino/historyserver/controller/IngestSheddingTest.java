/*
 * Drives load shedding with one worker and a queue of two, holding the worker inside a fetch
 * against a local stub coordinator. The first event occupies the worker, two more fill the queue,
 * and the fourth is refused with 503 and Retry-After: 1. Releasing the stub lets the worker drain
 * the queue, after which a new event is accepted and shedding switches off.
 */
package io.trino.historyserver.controller;

import com.sun.net.httpserver.HttpServer;
import io.trino.historyserver.service.IngestService;
import io.trino.historyserver.service.IngestWorkerPoolService;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.server.LocalServerPort;

import static io.trino.historyserver.TestHttp.postEvent;
import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

/**
 * No retries keep each event to a single fetch, and the long timeout keeps the held fetch from
 * timing out while the test fills the queue.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT, properties = {
        "ingest.shedding.enabled=true",
        "ingest.queue.size=2",
        "ingest.workers.count=1",
        "ingest.workers.max-retries=0",
        "ingest.workers.timeout-ms=30000"})
class IngestSheddingTest
{
    @LocalServerPort
    int port;

    @Autowired
    IngestService ingestService;

    @Autowired
    IngestWorkerPoolService workerPool;

    @Test
    void shedsWhileQueueIsAtThresholdAndAcceptsAgainBelowRecoverThreshold()
            throws Exception
    {
        // A coordinator that holds the only worker in its first fetch until released.
        CountDownLatch fetching = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer coordinator = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        coordinator.createContext("/", exchange -> {
            try (exchange) {
                fetching.countDown();
                // The wait is bounded so that a failing test cannot hang the handler forever; a
                // 404 with length -1 sends no body.
                release.await(30, TimeUnit.SECONDS);
                exchange.sendResponseHeaders(404, -1);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        coordinator.start();
        String coordinatorUrl = "http://localhost:" + coordinator.getAddress().getPort();
        try {
            // Takes a baseline, because the counter may already hold rejections from a shared
            // context.
            long shed = ingestService.getSheddingRejectedCount();
            assertThat(postEvent(port, coordinatorUrl, "shed_1").statusCode()).isEqualTo(202);
            // Waits until the worker has taken shed_1 off the queue; otherwise shed_1 could still
            // be queued and shed_3 would be the event that gets shed.
            assertThat(fetching.await(20, TimeUnit.SECONDS)).isTrue();
            assertThat(postEvent(port, coordinatorUrl, "shed_2").statusCode()).isEqualTo(202);
            assertThat(postEvent(port, coordinatorUrl, "shed_3").statusCode()).isEqualTo(202);

            HttpResponse<String> rejected = postEvent(port, coordinatorUrl, "shed_4");
            assertThat(rejected.statusCode()).isEqualTo(503);
            assertThat(rejected.headers().firstValue("Retry-After")).contains("1");
            assertThat(ingestService.getSheddingRejectedCount()).isEqualTo(shed + 1);

            release.countDown();
            // Once released, each remaining fetch returns 404 at once, so the queue empties well
            // within the limit.
            await().atMost(Duration.ofSeconds(20)).until(() -> workerPool.getIngestQueueSize() == 0);
            assertThat(postEvent(port, coordinatorUrl, "shed_5").statusCode()).isEqualTo(202);
            assertThat(ingestService.isSheddingActive()).isFalse();
        }
        finally {
            // Releases the latch again in case an assertion failed first; counting down an already
            // open latch does nothing.
            release.countDown();
            coordinator.stop(0);
        }
    }
}
