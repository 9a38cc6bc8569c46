/*
 * Builds the one RestClient bean used to call the coordinator. Connect and read timeouts both come
 * from the worker timeoutMs, and an interceptor puts an internal bearer token header on every
 * outgoing request. Before the client is built, and only when internal HTTPS is required, the
 * method fills in JVM-wide javax.net.ssl keystore and truststore system properties from the
 * internal-communication settings. Any of those properties that are already set stay unchanged.
 */
package io.trino.historyserver.config;

import io.trino.historyserver.security.InternalBearerTokenManager;

import java.time.Duration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestClient;

/**
 * Spring bean definitions for coordinator REST clients.
 */
@Configuration
public class CoordinatorClientConfig {
    /**
     * Build the {@link RestClient} used to call the coordinator.
     */
    @Bean
    public RestClient coordinatorRestClient(
            IngestWorkerProperties properties,
            InternalCommunicationProperties internalCommunicationProperties,
            InternalBearerTokenManager internalBearerTokenManager) {
        // One value drives both timeouts. For example, timeoutMs 5000 gives a 5 second connect
        // limit and a 5 second read limit.
        Duration timeout = Duration.ofMillis(properties.getTimeoutMs());
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        requestFactory.setConnectTimeout(timeout);
        requestFactory.setReadTimeout(timeout);
        // The SSL properties are process-wide, and the JDK's default SSL context reads them when
        // it is first initialized. Setting them here, before any request is made, lets that
        // context pick them up.
        configureJvmSslDefaults(internalCommunicationProperties);
        return RestClient.builder()
                .requestFactory(requestFactory)
                .requestInterceptor((request, body, execution) -> {
                    // A fresh token is generated for each request instead of once at bean
                    // creation, so every call carries a token made at send time. The set call
                    // replaces any value the header already had.
                    request.getHeaders().set(InternalBearerTokenManager.INTERNAL_BEARER_HEADER, internalBearerTokenManager.generateToken());
                    return execution.execute(request, body);
                })
                .build();
    }

    /**
     * Populate JVM SSL defaults only when they were not provided explicitly.
     */
    private static void configureJvmSslDefaults(InternalCommunicationProperties internalCommunicationProperties) {
        // Without required HTTPS, the method leaves every system property alone.
        if (!internalCommunicationProperties.getHttps().isRequired()) {
            return;
        }

        // The store types default to PKCS12 in the properties, so a type property is set even when
        // no path is configured.
        setSystemPropertyIfAbsent("javax.net.ssl.keyStore", internalCommunicationProperties.getHttps().getKeystore().getPath());
        setSystemPropertyIfAbsent("javax.net.ssl.keyStorePassword", internalCommunicationProperties.getHttps().getKeystore().getKey());
        setSystemPropertyIfAbsent("javax.net.ssl.keyStoreType", internalCommunicationProperties.getHttps().getKeystore().getType());
        setSystemPropertyIfAbsent("javax.net.ssl.trustStore", internalCommunicationProperties.getHttps().getTruststore().getPath());
        setSystemPropertyIfAbsent("javax.net.ssl.trustStorePassword", internalCommunicationProperties.getHttps().getTruststore().getKey());
        setSystemPropertyIfAbsent("javax.net.ssl.trustStoreType", internalCommunicationProperties.getHttps().getTruststore().getType());
    }

    private static void setSystemPropertyIfAbsent(String name, String value) {
        // Null or blank values, such as an unset path or key, are skipped, which keeps the JVM
        // default in place.
        if (value == null || value.isBlank()) {
            return;
        }
        // A value passed with -D or set earlier always wins, because this method never overwrites
        // an existing property.
        if (System.getProperty(name) == null) {
            System.setProperty(name, value);
        }
    }
}
