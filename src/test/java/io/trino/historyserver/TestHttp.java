/*
 * Test helper that builds HTTP requests against the service on localhost and sends each one
 * through a fresh Java HttpClient that follows redirects. postEvent and get differ only in how
 * they build the request.
 */
package io.trino.historyserver;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Calls the running service over HTTP, as its clients do.
 */
public final class TestHttp
{
    /** The query id of the README's example event. */
    public static final String EXAMPLE_QUERY_ID = "20261215_101500_00001_abcde";

    private TestHttp() {}

    /**
     * Posts the README's example event, with its query id replaced by the given one.
     */
    public static HttpResponse<String> postEvent(int port, String coordinatorUrl, String queryId)
            throws Exception
    {
        // Reads the sample event relative to the working directory and replaces every occurrence
        // of the example id, so many distinct queries can be ingested from one file.
        String event = Files.readString(Path.of("examples/query-completed-event.json")).replace(EXAMPLE_QUERY_ID, queryId);
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/v1/ingest/query-completed"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(event));
        // Passing null leaves the header out, which is how the ingest test provokes its 400
        // response.
        if (coordinatorUrl != null) {
            request.header("X-Trino-Coordinator-Url", coordinatorUrl);
        }
        return send(request);
    }

    /**
     * Sends a GET, with the internal bearer token when one is given, following redirects.
     */
    public static HttpResponse<String> get(int port, String path, String token)
            throws Exception
    {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
        if (token != null) {
            request.header("X-Trino-Internal-Bearer", token);
        }
        return send(request);
    }

    private static HttpResponse<String> send(HttpRequest.Builder request)
            throws Exception
    {
        // A new client is made for each call and closed by try-with-resources once the response
        // body has been read into a string.
        try (HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()) {
            return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        }
    }
}
