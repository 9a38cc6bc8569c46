package io.trino.historyserver.config;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Queue-based ingest shedding configuration.
 *
 * Bound from "ingest.shedding". With the defaults, shedding starts at 90% queue utilization and
 * ends at 60%. The gap keeps the state from flapping near one threshold.
 */
@Getter
@Setter
@Component
@ConfigurationProperties("ingest.shedding")
public class IngestSheddingProperties {
    /** Enable shedding triggered by ingest queue backlog. */
    private boolean enabled = false;
    /** Enter shedding when queue utilization reaches this threshold. */
    private double queueUtilizationThreshold = 0.9;
    /** Recover from shedding when queue utilization falls back to this threshold. */
    private double recoverQueueUtilizationThreshold = 0.6;
}
