// Stand-in for the message broker that the profile actions send to: it records every POST and PUT
// (method, path, origin application, body) and answers 200; anything else gets 405.
package stubs;

import com.sun.net.httpserver.HttpServer;

import es.consum.mdm.utils.PropagationUtilsV2;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BrokerStandIn {

    public record Request(String method, String path, String originApp, String body) {
    }

    private final List<Request> requests = new CopyOnWriteArrayList<>();

    private final HttpServer server;

    /** Starts on 127.0.0.1 and a free port. */
    public BrokerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String method = exchange.getRequestMethod();
            if (method.equals("POST") || method.equals("PUT")) {
                requests.add(new Request(method, exchange.getRequestURI().getPath(),
                        exchange.getRequestHeaders().getFirst(PropagationUtilsV2.ORIGIN_APP_HEADER),
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(405, -1);
            }
            exchange.close();
        });
        server.start();
    }

    /** The broker's base URL, for the mdm.broker.url setting. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/broker";
    }

    public List<Request> getRequests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }
}
