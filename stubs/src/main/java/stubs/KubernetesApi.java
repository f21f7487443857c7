// Stand-in for the Kubernetes API server (no cluster runs here): HTTPS on loopback with a
// self-signed certificate for 127.0.0.1 that keytool makes at start. It writes that certificate and
// a token where the in-cluster client reads them, streams the watch of the servers resources from
// watch.jsonl (one event a line, lines appended later too; the stream ends, as the API server ends
// a watch at its timeout, when another file replaces watch.jsonl) and answers Service reads from
// services.json (an array of Services).
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class KubernetesApi {
    public static final Path SERVICE_ACCOUNT = Path.of("/var/run/secrets/kubernetes.io/serviceaccount");
    private static final String PASSWORD = "stand-in";

    /** Usage, in the folder of watch.jsonl and services.json: java -cp stubs-all.jar stubs.KubernetesApi [port] */
    public static void main(String[] args) throws Exception {
        HttpsServer server = start(Path.of(""), args.length > 0 ? Integer.parseInt(args[0]) : 6443);
        System.out.println("Kubernetes API stand-in at https://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpsServer start(Path dir, int port) throws Exception {
        Path keystore = dir.resolve("kubernetes.p12");
        if (!Files.exists(keystore)) {
            keytool("-genkeypair", "-keyalg", "RSA", "-alias", "api", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "3650", "-keystore", keystore.toString(), "-storepass", PASSWORD);
        }
        Files.createDirectories(SERVICE_ACCOUNT);
        keytool("-exportcert", "-rfc", "-alias", "api", "-keystore", keystore.toString(), "-storepass", PASSWORD, "-file", SERVICE_ACCOUNT.resolve("ca.crt").toString());
        Files.writeString(SERVICE_ACCOUNT.resolve("token"), "stand-in");

        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(keystore.toFile(), PASSWORD.toCharArray()), PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());

        // Every request here streams watch.jsonl from its start, without checking the watch or
        // resourceVersion parameters or the bearer token, whereas the API server returns a plain
        // list without watch=true, resumes from the given resourceVersion and answers 401 to a
        // missing or wrong token.
        server.createContext("/apis/velocity-docker.servers.example/v1/servers", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, 0);
            Path watch = dir.resolve("watch.jsonl");
            Object file = Files.readAttributes(watch, BasicFileAttributes.class).fileKey();
            try (BufferedReader events = Files.newBufferedReader(watch); OutputStream body = exchange.getResponseBody()) {
                while (true) {
                    String line = events.readLine();
                    if (line == null) {
                        if (!file.equals(Files.readAttributes(watch, BasicFileAttributes.class).fileKey())) break;
                        Thread.sleep(100);
                    } else if (!line.isBlank()) {
                        body.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                        body.flush();
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // /api/v1/namespaces/<namespace>/services/<name>
        server.createContext("/api/v1/namespaces/", exchange -> {
            String[] path = exchange.getRequestURI().getPath().split("/");
            for (JsonElement service : JsonParser.parseString(Files.readString(dir.resolve("services.json"))).getAsJsonArray()) {
                JsonObject metadata = service.getAsJsonObject().getAsJsonObject("metadata");
                // The resource segment is never checked, so any seven-part path under namespaces
                // finds a Service by namespace and name, where the API server serves only the
                // services resource at this path.
                if (path.length == 7 && metadata.get("namespace").getAsString().equals(path[4]) && metadata.get("name").getAsString().equals(path[6])) {
                    DockerEngine.respond(exchange, 200, service.toString());
                    return;
                }
            }
            DockerEngine.respond(exchange, 404, "{\"kind\":\"Status\",\"apiVersion\":\"v1\",\"status\":\"Failure\",\"reason\":\"NotFound\",\"code\":404}");
        });
        server.start();
        return server;
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        if (new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor() != 0) {
            throw new IOException("keytool failed: " + command);
        }
    }
}
