package net.pelbevo.got2.velocityDocker;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import stubs.DockerEngine;
import stubs.Proxy;

/**
 * The stand-in proxy with the plug-in and a Docker engine stand-in, in one folder. Everything the
 * proxy prints, the plug-in's log among it, is kept for the assertions.
 */
class Harness implements AutoCloseable {
    final Path dir;
    final Proxy proxy;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final HttpServer docker;

    Harness(Path dir, String config, String proxyConf, String containers) throws Exception {
        this.dir = dir;
        Files.createDirectories(dir.resolve("plugins/velocity-docker"));
        Files.writeString(dir.resolve("plugins/velocity-docker/config.conf"), config);
        Files.writeString(dir.resolve("proxy.conf"), proxyConf);
        Files.writeString(dir.resolve("containers.json"), containers);
        docker = DockerEngine.start(dir, 0);
        System.setProperty("DOCKER_HOST", "tcp://127.0.0.1:" + docker.getAddress().getPort());
        proxy = new Proxy(dir, new PrintStream(output, true, StandardCharsets.UTF_8));
        proxy.load(VelocityDocker.class);
    }

    String output() {
        return output.toString(StandardCharsets.UTF_8);
    }

    void await(String text) throws InterruptedException {
        for (int i = 0; i < 100 && !output().contains(text); i++) Thread.sleep(100);
        assertTrue(output().contains(text), () -> "\"" + text + "\" not in:\n" + output());
    }

    @Override
    public void close() {
        proxy.shutdown();
        docker.stop(0);
    }

    /** A container in Docker's list format, at 127.0.0.1 on the given network; labels as key=value. */
    static JsonObject container(String id, String state, String network, String... labels) {
        JsonObject container = new JsonObject();
        container.addProperty("Id", id);
        JsonArray names = new JsonArray();
        names.add("/" + id);
        container.add("Names", names);
        container.addProperty("State", state);
        JsonObject labelObject = new JsonObject();
        for (String label : labels) labelObject.addProperty(label.split("=", 2)[0], label.split("=", 2)[1]);
        container.add("Labels", labelObject);
        JsonObject address = new JsonObject();
        address.addProperty("IPAddress", "127.0.0.1");
        JsonObject networks = new JsonObject();
        networks.add(network, address);
        JsonObject settings = new JsonObject();
        settings.add("Networks", networks);
        container.add("NetworkSettings", settings);
        return container;
    }

    static String list(JsonObject... containers) {
        JsonArray array = new JsonArray();
        for (JsonObject container : containers) array.add(container);
        return array.toString();
    }

    /** A port that nothing listens on. */
    static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
