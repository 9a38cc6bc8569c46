package io.trino.historyserver.config;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Shared-secret and HTTPS-related configuration used for internal authentication.
 *
 * Bound from "internal-communication". The nested objects are final and created eagerly, so their
 * getters never return null, and binding fills them in place.
 */
@Component
@Getter
@Setter
@ConfigurationProperties("internal-communication")
public class InternalCommunicationProperties {
    /** Shared secret used for internal authentication. */
    private String sharedSecret;
    /** HTTPS configuration. */
    private final HttpsProperties https = new HttpsProperties();

    /**
     * When required is true, the validator demands a keystore path and key. The RestClient
     * configuration then copies these settings into javax.net.ssl system properties.
     */
    @Getter
    @Setter
    public static class HttpsProperties {
        /** Whether HTTPS is required for internal communication. */
        private boolean required;
        /** Keystore settings. */
        private final KeyStoreProperties keystore = new KeyStoreProperties();
        /** Truststore settings. */
        private final TrustStoreProperties truststore = new TrustStoreProperties();
    }

    /**
     * The type defaults to PKCS12. A blank path or key is not copied into system properties.
     */
    @Getter
    @Setter
    public static class KeyStoreProperties {
        /** Filesystem path or resource location. */
        private String path;
        /** Passphrase associated with the resource. */
        private String key;
        /** Store type. */
        private String type = "PKCS12";
    }

    /**
     * Has the same fields and defaults as KeyStoreProperties. None of them are checked by the
     * validator.
     */
    @Getter
    @Setter
    public static class TrustStoreProperties {
        /** Filesystem path or resource location. */
        private String path;
        /** Passphrase associated with the resource. */
        private String key;
        /** Store type. */
        private String type = "PKCS12";
    }
}
