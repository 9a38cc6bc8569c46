/*
 * Issues and checks short-lived JWTs that nodes attach to internal requests under the header named
 * below. The constructor requires a shared secret and a node id, derives an HMAC-SHA256 key from
 * the secret, and builds one parser bound to that key. generateToken signs a token whose subject
 * is this node's id and which expires five minutes after issue, and isValid accepts a token only
 * if that parser verifies it. Nodes configured with the same secret derive the same key, so each
 * can verify tokens the others issue.
 */
package io.trino.historyserver.security;

import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.JwtParser;
import io.trino.historyserver.config.InternalCommunicationProperties;
import io.trino.historyserver.config.NodeProperties;
import io.trino.historyserver.security.jwt.JwtUtil;

import java.nio.charset.StandardCharsets;
import java.security.spec.AlgorithmParameterSpec;
import java.time.ZonedDateTime;
import java.util.Date;

import javax.crypto.KDF;
import javax.crypto.SecretKey;
import javax.crypto.spec.HKDFParameterSpec;

import org.springframework.stereotype.Component;

@Component
public class InternalBearerTokenManager {

    /**
     * Request header that carries the token; the authentication filter reads it under this same
     * constant.
     */
    public static final String INTERNAL_BEARER_HEADER = "X-Trino-Internal-Bearer";

    private final SecretKey hmac;
    private final String nodeId;
    private final JwtParser jwtParser;

    public InternalBearerTokenManager(
            InternalCommunicationProperties internalCommunicationProperties,
            NodeProperties nodeProperties) {
        String sharedSecret = requireNotBlank(
                internalCommunicationProperties.getSharedSecret(),
                "internal-communication.shared-secret is required");

        this.nodeId = requireNotBlank(nodeProperties.getId(), "node.id is required");

        // Derive a 32-byte HMAC key from the shared secret via HKDF extract + expand.
        this.hmac = toHmac(sharedSecret);
        // The parser verifies with the same key that generateToken signs with, so a token signed
        // under a different secret fails verification.
        this.jwtParser = JwtUtil.newJwtParserBuilder().verifyWith(hmac).build();
    }

    public String generateToken() {
        return JwtUtil.newJwtBuilder()
                .signWith(hmac)
                .subject(nodeId)
                .expiration(Date.from(ZonedDateTime.now().plusMinutes(5).toInstant()))
                .compact();
    }

    /**
     * Null or blank tokens are rejected without parsing. Any parse failure reported as
     * JwtException, such as a bad signature, a malformed token or an expired token, yields false
     * rather than an exception.
     */
    public boolean isValid(String token) {
        if (token == null || token.isBlank()) {
            return false;
        }
        try {
            jwtParser.parseSignedClaims(token);
            return true;
        } catch (JwtException ignored) {
            return false;
        }
    }

    private static String requireNotBlank(String value, String message) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    /**
     * HKDF extract runs with no salt, then expand uses the fixed info label to produce 32 bytes.
     * Derivation is deterministic, so the same secret always produces the same key.
     */
    private static SecretKey toHmac(String sharedSecret) {
        try {
            KDF hkdf = KDF.getInstance("HKDF-SHA256");
            AlgorithmParameterSpec params = HKDFParameterSpec.ofExtract()
                    .addIKM(sharedSecret.getBytes(StandardCharsets.UTF_8))
                    .thenExpand("internal-communication".getBytes(StandardCharsets.UTF_8), 32);
            return hkdf.deriveKey("HmacSHA256", params);
        } catch (Exception e) {
            // Any derivation failure, for example an unavailable HKDF-SHA256 algorithm, is
            // rethrown unchecked, so construction of the manager fails.
            throw new RuntimeException("Could not expand internal communication shared key using HKDF-SHA256", e);
        }
    }
}
