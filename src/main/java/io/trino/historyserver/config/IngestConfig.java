/*
 * Creates the ingest event queue bean from the ingest.queue settings. A non-positive size is
 * replaced by 10000 and a null policy by DROP, with a warning logged for each replacement and one
 * info line for the values finally used.
 */
package io.trino.historyserver.config;

import io.trino.historyserver.model.IngestEvent;
import io.trino.historyserver.queue.BoundedQueue;
import io.trino.historyserver.queue.OverflowPolicy;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spring bean definitions for ingest queue infrastructure.
 */
@Slf4j
@Configuration
public class IngestConfig {
    private static final int DEFAULT_QUEUE_SIZE = 10_000;
    private static final OverflowPolicy DEFAULT_QUEUE_POLICY = OverflowPolicy.DROP;

    /**
     * Create the ingest queue, falling back to defaults for invalid settings.
     */
    @Bean
    public BoundedQueue<IngestEvent> ingestQueue(IngestQueueProperties properties) {
        int size = properties.getSize();
        OverflowPolicy policy = properties.getPolicy();
        int effectiveSize = size;
        OverflowPolicy effectivePolicy = policy;

        // Zero or negative sizes fall back. For example, size=0 becomes 10000, while any positive
        // size passes through with no upper cap.
        if (size <= 0) {
            log.warn("Invalid ingest.queue.size={}, falling back to default {}", size, DEFAULT_QUEUE_SIZE);
            effectiveSize = DEFAULT_QUEUE_SIZE;
        }
        // A null policy can only come from explicit configuration, since the properties default to
        // DROP.
        if (policy == null) {
            log.warn("Invalid ingest.queue.policy=null, falling back to default {}", DEFAULT_QUEUE_POLICY);
            effectivePolicy = DEFAULT_QUEUE_POLICY;
        }
        log.info("Ingest queue initialized: size={}, policy={}", effectiveSize, effectivePolicy);
        return new BoundedQueue<>(effectiveSize, effectivePolicy);
    }
}
