/*
 * Validates the internal-communication and server TLS settings once, right after the bean is
 * constructed, and throws IllegalArgumentException at the first problem. The shared secret and
 * node id are always required. The keystore path and key are required only when internal HTTPS is
 * required. The server.ssl.client-auth value is read from the Spring Environment rather than from
 * a bound properties class.
 */
package io.trino.historyserver.config;

import jakarta.annotation.PostConstruct;

import java.util.Locale;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Fail-fast validation for internal communication and server TLS settings.
 *
 * Runs once, during bean initialization. Any violation throws IllegalArgumentException, which
 * aborts application context startup.
 */
@Component
public class InternalCommunicationConfigValidator {

    private final InternalCommunicationProperties internalCommunicationProperties;
    private final NodeProperties nodeProperties;
    private final Environment environment;

    /**
     * Create the validator that checks internal-communication configuration.
     */
    public InternalCommunicationConfigValidator(
            InternalCommunicationProperties internalCommunicationProperties,
            NodeProperties nodeProperties,
            Environment environment) {
        this.internalCommunicationProperties = internalCommunicationProperties;
        this.nodeProperties = nodeProperties;
        this.environment = environment;
    }

    /**
     * The checks run in a fixed order and stop at the first failure, so a configuration with
     * several problems reports only the first one.
     */
    @PostConstruct
    void validate() {
        requireNotBlank(internalCommunicationProperties.getSharedSecret(), "internal-communication.shared-secret is required");
        requireNotBlank(nodeProperties.getId(), "node.id is required");

        // Truststore path and key are not checked here, so a missing truststore passes validation.
        if (internalCommunicationProperties.getHttps().isRequired()) {
            requireNotBlank(
                    internalCommunicationProperties.getHttps().getKeystore().getPath(),
                    "internal-communication.https.keystore.path is required when internal-communication.https.required=true");
            requireNotBlank(
                    internalCommunicationProperties.getHttps().getKeystore().getKey(),
                    "internal-communication.https.keystore.key is required when internal-communication.https.required=true");
        }

        // A missing property counts as NONE. Trimming and upper-casing with the ROOT locale let a
        // value like " need " pass as NEED, while WANT or any other value throws.
        String clientAuth = environment.getProperty("server.ssl.client-auth", "NONE").trim().toUpperCase(Locale.ROOT);
        if (!clientAuth.equals("NONE") && !clientAuth.equals("NEED")) {
            throw new IllegalArgumentException("server.ssl.client-auth supports only NONE or NEED; WANT is not supported");
        }
    }

    /**
     * A null, empty or whitespace-only value fails.
     */
    private static void requireNotBlank(String value, String message) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(message);
        }
    }
}
