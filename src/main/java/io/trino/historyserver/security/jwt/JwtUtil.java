/*
 * Hands out new JJWT token builders and parser builders through static factories, so every token
 * is created and checked starting from one place.
 */
package io.trino.historyserver.security.jwt;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.JwtParserBuilder;
import io.jsonwebtoken.Jwts;

/**
 * Entry points to JJWT's builders, so every internal token is built and parsed the same way.
 */
public final class JwtUtil {

    private JwtUtil() {}

    public static JwtBuilder newJwtBuilder() {
        return Jwts.builder();
    }

    public static JwtParserBuilder newJwtParserBuilder() {
        return Jwts.parser();
    }
}
