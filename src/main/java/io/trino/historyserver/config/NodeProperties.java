package io.trino.historyserver.config;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Bound from the "node" prefix. The id is required and becomes the subject of the internal bearer
 * tokens this node issues.
 */
@Getter
@Setter
@Component
@ConfigurationProperties("node")
public class NodeProperties {
    /** Identifier of this node. */
    private String id;
}
