// Stand-in for the Docker engine, which does not run on these machines: a small HTTP server on
// loopback that answers the container list from containers.json in its folder, read again on each
// request, filtered by the label and status filters that the client sends.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class DockerEngine {
    /** Usage, in the folder of containers.json: java -cp stubs-all.jar stubs.DockerEngine [port] */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Path.of(""), args.length > 0 ? Integer.parseInt(args[0]) : 2375);
        System.out.println("Docker engine stand-in at tcp://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(Path dir, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            // Any HTTP method is answered here, whereas the Docker engine serves this list only
            // for GET.
            if (!exchange.getRequestURI().getPath().matches("(/v[0-9.]+)?/containers/json")) {
                respond(exchange, 404, "{\"message\":\"page not found\"}");
                return;
            }
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
            // Only the status and label filters are applied and the limit and size parameters are
            // ignored, whereas the Docker engine also filters by name, id and other keys and
            // rejects an unknown filter key.
            JsonObject filters = JsonParser.parseString(query.getOrDefault("filters", "{}")).getAsJsonObject();
            JsonArray result = new JsonArray();
            for (JsonElement element : JsonParser.parseString(Files.readString(dir.resolve("containers.json"))).getAsJsonArray()) {
                if (matches(element.getAsJsonObject(), filters, "true".equals(query.get("all")) || "1".equals(query.get("all")))) {
                    result.add(element);
                }
            }
            respond(exchange, 200, result.toString());
        });
        server.start();
        return server;
    }

    /** Without a status filter, only running containers are listed unless all is asked for. */
    private static boolean matches(JsonObject container, JsonObject filters, boolean all) {
        String state = container.get("State").getAsString();
        if (filters.has("status") ? !filters.getAsJsonArray("status").contains(container.get("State")) : !all && !state.equals("running")) {
            return false;
        }
        JsonObject labels = container.has("Labels") ? container.getAsJsonObject("Labels") : new JsonObject();
        for (JsonElement filter : filters.has("label") ? filters.getAsJsonArray("label") : new JsonArray()) {
            String[] parts = filter.getAsString().split("=", 2);
            if (!labels.has(parts[0]) || parts.length > 1 && !labels.get(parts[0]).getAsString().equals(parts[1])) return false;
        }
        return true;
    }

    static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
