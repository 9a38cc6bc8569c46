package io.trino.historyserver.config;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Persistence-layer tuning properties for batch flush and retry behavior.
 *
 * Bound from the "db" prefix. Defaults persist in batches of up to 100 events or every 5 seconds,
 * retry up to 3 times from a 1000 ms base, and drop events beyond 5000 queued.
 */
@Getter
@Setter
@Component
@ConfigurationProperties("db")
public class DbBatcherProperties {
    /** Maximum number of events per persist batch. */
    private int batchSize = 100;
    /** Periodic flush interval in milliseconds. */
    private long flushIntervalMs = 5000;
    /** Maximum retry count for DB persistence. */
    private int maxRetries = 3;
    /** Base backoff used between persistence retries in milliseconds. */
    private long retryBackoffMs = 1000;
    /** Capacity of the pending DB event queue. */
    private int queueSize = 5000;
    /** Overflow policy for the pending DB event queue. */
    private DbQueuePolicy queuePolicy = DbQueuePolicy.DROP;
}
