package io.trino.historyserver.config;

import io.trino.historyserver.queue.OverflowPolicy;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Bounded queue configuration for event ingest.
 *
 * Bound from "ingest.queue". When the queue bean is created, a non-positive size falls back to
 * 10000 and a null policy falls back to DROP.
 */
@Getter
@Setter
@Component
@ConfigurationProperties("ingest.queue")
public class IngestQueueProperties {
    /** Maximum number of in-flight ingest events kept in memory. */
    private int size = 10000;
    /** Queue overflow policy when the queue is full. */
    private OverflowPolicy policy = OverflowPolicy.DROP;
}
