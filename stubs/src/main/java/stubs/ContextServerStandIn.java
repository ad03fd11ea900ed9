// Stand-in for the context server that the settings module talks to, which can't be had here. Every /cxs request
// needs Basic authentication with the username and password it was started with (else 401).
// GET /cxs/cluster: this one node. POST /cxs/<collection>[/]: stores the JSON item under its id (metadata.id, else
// itemId) and answers it. GET and DELETE /cxs/<collection>/<id>: the item, or 404.
package stubs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.unomi.api.ClusterNode;

/**
 * Serves the context server's REST calls from an in-memory map of collections, each mapping item
 * ids to the JSON text exactly as it was posted, which getItemIds reports sorted, leaving out
 * emptied collections. Every request passes through handle, which checks the credentials before
 * reading the path, trims trailing slashes and replies through answer. Malformed JSON in a POST
 * gives 400, and any other method or path gives 404.
 */
public class ContextServerStandIn {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String authorization;

    private final Map<String, Map<String, String>> items = new ConcurrentHashMap<>();

    private final HttpServer server;

    /** Starts on 127.0.0.1 and a free port. */
    public ContextServerStandIn(String username, String password) throws IOException {
        authorization = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cxs/", this::handle);
        server.start();
    }

    /** The base URL, for the module's settings. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** What the server holds: each collection that holds items, with their ids. */
    public Map<String, Set<String>> getItemIds() {
        Map<String, Set<String>> ids = new TreeMap<>();
        items.forEach((collection, byId) -> {
            if (!byId.isEmpty()) {
                ids.put(collection, new TreeSet<>(byId.keySet()));
            }
        });
        return ids;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"cxs\"");
                answer(exchange, 401, "");
                return;
            }
            String path = exchange.getRequestURI().getPath().substring("/cxs/".length()).replaceAll("/+$", "");
            String method = exchange.getRequestMethod();
            if (method.equals("GET") && path.equals("cluster")) {
                ClusterNode node = new ClusterNode();
                node.setPublicHostAddress(getUrl());
                node.setSecureHostAddress(getUrl());
                answer(exchange, 200, MAPPER.writeValueAsString(List.of(node)));
            } else if (method.equals("POST")) {
                String json = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JsonNode item = MAPPER.readTree(json);
                String id = item.path("metadata").path("id").asText(item.path("itemId").asText());
                items.computeIfAbsent(path, collection -> new ConcurrentHashMap<>()).put(id, json);
                answer(exchange, 200, json);
            } else {
                int slash = path.lastIndexOf('/');
                Map<String, String> collection = slash < 0 ? null : items.get(path.substring(0, slash));
                String id = path.substring(slash + 1);
                String json = collection == null ? null
                        : method.equals("GET") ? collection.get(id) : method.equals("DELETE") ? collection.remove(id) : null;
                answer(exchange, json == null ? 404 : 200, json == null ? "" : json);
            }
        } catch (JsonProcessingException e) {
            answer(exchange, 400, e.getOriginalMessage());
        } finally {
            exchange.close();
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
