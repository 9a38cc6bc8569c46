// Stand-in for a Trino coordinator: it serves only the two internal endpoints that the history
// server calls (GET /v1/internal/query-ids and POST /v1/internal/queries) from a folder of
// query-info JSON documents, one per query. It runs no queries. Start it with stubs/coordinator.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import io.trino.historyserver.config.InternalCommunicationProperties;
import io.trino.historyserver.config.NodeProperties;
import io.trino.historyserver.security.InternalBearerTokenManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

public class CoordinatorStub
{
    private static final JsonMapper MAPPER = JsonMapper.builder().build();

    private final Path queriesDir;
    private final InternalBearerTokenManager tokenManager;

    private CoordinatorStub(Path queriesDir, InternalBearerTokenManager tokenManager)
    {
        this.queriesDir = queriesDir;
        this.tokenManager = tokenManager;
    }

    public static void main(String[] args)
            throws Exception
    {
        Map<String, String> options = new HashMap<>();
        for (int i = 1; i + 1 < args.length; i += 2) {
            options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        String sharedSecret = options.get("shared-secret");
        String command = args.length == 0 ? "" : args[0];
        if (sharedSecret == null || !(command.equals("serve") || command.equals("token"))) {
            System.err.println("usage: coordinator token --shared-secret S [--node-id ID]");
            System.err.println("       coordinator serve --shared-secret S [--port 8081] [--queries DIR] [--keystore FILE --keystore-password P]");
            System.exit(2);
        }

        InternalCommunicationProperties communication = new InternalCommunicationProperties();
        communication.setSharedSecret(sharedSecret);
        NodeProperties node = new NodeProperties();
        node.setId(options.getOrDefault("node-id", "coordinator-stub"));
        InternalBearerTokenManager tokenManager = new InternalBearerTokenManager(communication, node);
        if (command.equals("token")) {
            System.out.println(tokenManager.generateToken());
            return;
        }

        CoordinatorStub stub = new CoordinatorStub(Path.of(options.getOrDefault("queries", "stubs/queries")), tokenManager);
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(options.getOrDefault("port", "8081")));
        HttpServer server;
        String keystore = options.get("keystore");
        if (keystore == null) {
            server = HttpServer.create(address, 0);
        }
        else {
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext(Path.of(keystore), options.getOrDefault("keystore-password", "").toCharArray())));
            server = httpsServer;
        }
        server.createContext("/v1/internal/query-ids", exchange -> stub.handle(exchange, "GET", stub::queryIds));
        server.createContext("/v1/internal/queries", exchange -> stub.handle(exchange, "POST", stub::queries));
        server.start();
        System.out.printf("Coordinator stand-in serving %s on %s://localhost:%d%n",
                stub.queriesDir, keystore == null ? "http" : "https", server.getAddress().getPort());
    }

    private static SSLContext sslContext(Path keystore, char[] password)
            throws Exception
    {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            store.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private interface Handler
    {
        JsonNode answer(HttpExchange exchange)
                throws IOException;
    }

    private void handle(HttpExchange exchange, String method, Handler handler)
            throws IOException
    {
        try (exchange) {
            if (!tokenManager.isValid(exchange.getRequestHeaders().getFirst(InternalBearerTokenManager.INTERNAL_BEARER_HEADER))) {
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            if (!exchange.getRequestMethod().equals(method)) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            byte[] body;
            try {
                body = MAPPER.writeValueAsBytes(handler.answer(exchange));
            }
            catch (RuntimeException e) {
                body = e.getMessage() == null ? new byte[0] : e.getMessage().getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(400, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
    }

    /**
     * The queries created after createdAfter in one of the given states, oldest first. nextToken is
     * the position in that order where the next page starts.
     */
    private JsonNode queryIds(HttpExchange exchange)
            throws IOException
    {
        Map<String, List<String>> params = queryParameters(exchange.getRequestURI().getRawQuery());
        Instant createdAfter = Instant.parse(first(params, "createdAfter", null));
        List<String> states = params.getOrDefault("state", List.of());
        int limit = Integer.parseInt(first(params, "limit", "100"));
        int start = Integer.parseInt(first(params, "nextToken", "0"));

        List<JsonNode> matching = loadQueries().values().stream()
                .filter(query -> createTime(query).isAfter(createdAfter))
                .filter(query -> states.isEmpty() || states.contains(query.path("state").asString()))
                .sorted(Comparator.comparing(CoordinatorStub::createTime).thenComparing(query -> query.path("queryId").asString()))
                .toList();

        ObjectNode answer = MAPPER.createObjectNode();
        ArrayNode items = answer.putArray("items");
        int end = Math.min(matching.size(), start + limit);
        for (JsonNode query : matching.subList(Math.min(start, end), end)) {
            items.addObject()
                    .put("queryId", query.path("queryId").asString())
                    .put("createdTime", createTime(query).toString());
        }
        answer.put("nextToken", end < matching.size() ? Integer.toString(end) : null);
        return answer;
    }

    private JsonNode queries(HttpExchange exchange)
            throws IOException
    {
        JsonNode request = MAPPER.readTree(exchange.getRequestBody());
        Map<String, JsonNode> queries = loadQueries();
        ObjectNode answer = MAPPER.createObjectNode();
        ArrayNode results = answer.putArray("results");
        for (JsonNode id : request.path("queryIds")) {
            JsonNode query = queries.get(id.asString());
            ObjectNode result = results.addObject().put("queryId", id.asString()).put("found", query != null);
            if (query != null) {
                result.set("queryInfo", query);
            }
        }
        return answer;
    }

    /**
     * Read on every request, so documents added while the stand-in runs are served too.
     */
    private Map<String, JsonNode> loadQueries()
            throws IOException
    {
        Map<String, JsonNode> queries = new LinkedHashMap<>();
        try (Stream<Path> files = Files.list(queriesDir)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".json")).sorted().toList()) {
                JsonNode query = MAPPER.readTree(file.toFile());
                queries.put(query.path("queryId").asString(), query);
            }
        }
        return queries;
    }

    private static Instant createTime(JsonNode query)
    {
        return Instant.parse(query.path("queryStats").path("createTime").asString());
    }

    private static Map<String, List<String>> queryParameters(String rawQuery)
    {
        Map<String, List<String>> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                params.computeIfAbsent(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), key -> new ArrayList<>())
                        .add(parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static String first(Map<String, List<String>> params, String name, String defaultValue)
    {
        List<String> values = params.get(name);
        if (values == null || values.isEmpty()) {
            if (defaultValue == null) {
                throw new IllegalArgumentException(name + " is required");
            }
            return defaultValue;
        }
        return values.getFirst();
    }
}
