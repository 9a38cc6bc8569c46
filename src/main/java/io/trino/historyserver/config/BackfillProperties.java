package io.trino.historyserver.config;

import java.time.Duration;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Configuration for backfill from the coordinator REST API.
 *
 * Fetches historical queries in the configured recent window.
 *
 * Bound from the "backfill" prefix. Defaults backfill the last 20 minutes on every run, cap one
 * run at 20000 queries, tolerate failures rather than aborting, and retry one minute later.
 */
@Getter
@Setter
@Component
@ConfigurationProperties("backfill")
public class BackfillProperties {
    /** Enable or disable backfill. */
    private boolean enabled = true;
    /** Whether a failed backfill is tolerated instead of treated as fatal. */
    private boolean failOpen = true;
    /** Past duration window to backfill, e.g. PT20M means last 20 minutes to now. */
    private Duration window = Duration.ofMinutes(20);
    /** Upper bound on the number of queries processed in one run. */
    private int maxQueriesPerRun = 20000;
    /** Delay before retrying a failed backfill. */
    private Duration retryDelay = Duration.ofMinutes(1);
    /** Coordinator REST endpoints used for backfill. */
    private List<String> coordinatorUrls = List.of("http://localhost:8080");
}
