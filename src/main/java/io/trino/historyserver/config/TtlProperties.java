/*
 * Binds the ttl.* properties: how long history is kept (30 days by default), how often cleanup
 * runs (hourly) and the cleanup batch size (1000).
 */
package io.trino.historyserver.config;

import java.time.Duration;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Getter
@Setter
@Component
@ConfigurationProperties("ttl")
public class TtlProperties {
    private Duration duration = Duration.ofDays(30);
    private Duration cleanupInterval = Duration.ofHours(1);
    private int batchSize = 1000;
}
