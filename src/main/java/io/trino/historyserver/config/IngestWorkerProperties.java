package io.trino.historyserver.config;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Coordinator polling worker configuration.
 *
 * Controls concurrency, timeout, retry behavior and polling payload limits.
 *
 * Bound from "ingest.workers". timeoutMs also sets the coordinator RestClient's connect and read
 * timeouts. The maxResponseBytes default is 10 × 1024 × 1024 = 10,485,760 bytes.
 */
@Getter
@Setter
@Component
@ConfigurationProperties("ingest.workers")
public class IngestWorkerProperties {
    /** Number of concurrent polling workers. */
    private int count = 4;
    /** HTTP timeout against coordinator endpoints in milliseconds. */
    private long timeoutMs = 5000;
    /** Max retry count for polling one query. */
    private int maxRetries = 3;
    /** Backoff base time in milliseconds between retries. */
    private long backoffMs = 1000;
    /** Maximum accepted size of one coordinator polling response body. */
    private long maxResponseBytes = 10L * 1024 * 1024;
    /** Batch size for fetches from the coordinator. */
    private int coordinatorFetchBatchSize = 200;
}
