/*
 * Checks the OpenAPI document of the history-server group and the Swagger UI page, both fetched
 * without a token.
 */
package io.trino.historyserver.config;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.server.LocalServerPort;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

import static io.trino.historyserver.TestHttp.get;
import static org.assertj.core.api.Assertions.assertThat;

@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
class OpenApiConfigurationTest
{
    @LocalServerPort
    int port;

    @Test
    void groupDocumentListsServicePathsAndBearerSchemeAndSwaggerUiOpens()
            throws Exception
    {
        // Fetching without a token shows that the docs endpoint is open to unauthenticated
        // requests.
        JsonNode document = JsonMapper.builder().build().readTree(get(port, "/v3/api-docs/history-server", null).body());
        // Takes the keys of the paths object; the exact-set assertion fails if any path is added
        // or dropped.
        List<String> paths = new ArrayList<>(document.path("paths").propertyNames());
        assertThat(paths).containsExactlyInAnyOrder(
                "/health",
                "/ready",
                "/api/v1/ingest/query-completed",
                "/api/v1/query/{queryId}",
                "/api/v1/queries",
                "/api/v1/queries/last-inserted-create-time");
        // The scheme must describe, as an apiKey, the same header that TestHttp.get sends:
        // X-Trino-Internal-Bearer.
        JsonNode scheme = document.path("components").path("securitySchemes").path("internalBearer");
        assertThat(scheme.path("type").asString()).isEqualTo("apiKey");
        assertThat(scheme.path("name").asString()).isEqualTo("X-Trino-Internal-Bearer");

        // The client follows redirects, so a 200 here is the final Swagger UI page.
        HttpResponse<String> swaggerUi = get(port, "/swagger-ui.html", null);
        assertThat(swaggerUi.statusCode()).isEqualTo(200);
        assertThat(swaggerUi.body()).contains("swagger-ui");
    }
}
