package io.trino.historyserver.config;

import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.security.SecurityScheme;
import io.trino.historyserver.HistoryServerApplication;
import io.trino.historyserver.security.InternalBearerTokenManager;

import org.springdoc.core.models.GroupedOpenApi;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * OpenAPI setup for machine-readable API documentation.
 */
@Configuration
public class OpenApiConfiguration {
    /** OpenAPI security scheme name used for the internal bearer header. */
    public static final String INTERNAL_BEARER_SECURITY_SCHEME = "internalBearer";

    /**
     * Build the top-level OpenAPI document for this service.
     */
    @Bean
    public OpenAPI historyServerOpenApi() {
        // The scheme is declared as an API key in a header rather than as an HTTP bearer scheme.
        // Documentation clients therefore send the entered value unchanged in the header named by
        // INTERNAL_BEARER_HEADER.
        return new OpenAPI()
                .info(new Info()
                        .title("Trino History Server API")
                .description("REST API for ingest, query history retrieval, readiness and metrics.")
                        .version(resolveApplicationVersion()))
                .components(new Components()
                        .addSecuritySchemes(
                                INTERNAL_BEARER_SECURITY_SCHEME,
                                new SecurityScheme()
                                        .type(SecurityScheme.Type.APIKEY)
                                        .in(SecurityScheme.In.HEADER)
                                        .name(InternalBearerTokenManager.INTERNAL_BEARER_HEADER)));
    }

    /**
     * Group the history-server endpoints into one Swagger UI bucket.
     */
    @Bean
    public GroupedOpenApi historyServerApiGroup() {
        // Paths matching none of these patterns, such as /actuator/health, are left out of this
        // group.
        return GroupedOpenApi.builder()
                .group("history-server")
                .pathsToMatch("/health", "/ready", "/api/**")
                .build();
    }

    /**
     * Reads the Implementation-Version attribute of the package's manifest. When that attribute is
     * missing, for example when the app runs from an unpacked classes directory, the value is null
     * or blank and the version becomes dev.
     */
    private static String resolveApplicationVersion() {
        String implementationVersion = HistoryServerApplication.class.getPackage().getImplementationVersion();
        if (implementationVersion == null || implementationVersion.isBlank()) {
            return "dev";
        }
        return implementationVersion;
    }
}
