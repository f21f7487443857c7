package net.pelbevo.got2.velocityDocker;

import com.sun.net.httpserver.HttpsServer;
import com.velocitypowered.api.network.HandshakeIntent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.KubernetesApi;

class KubernetesProviderTest {
    @TempDir
    Path dir;

    private static String event(String type, String uid, String spec) {
        return String.format("{\"type\":\"%s\",\"object\":{\"apiVersion\":\"velocity-docker.servers.example/v1\",\"kind\":\"Server\","
                + "\"metadata\":{\"name\":\"%s\",\"namespace\":\"games\",\"uid\":\"%s\"},\"spec\":%s}}%n", type, uid, uid, spec);
    }

    private static String service(String name, String port) {
        return String.format("{\"apiVersion\":\"v1\",\"kind\":\"Service\",\"metadata\":{\"name\":\"%s\",\"namespace\":\"games\"},"
                + "\"spec\":{\"clusterIP\":\"127.0.0.1\",\"ports\":[%s]}}", name, port);
    }

    @Test
    void resourcesAreRegisteredUpdatedAndUnregisteredAsTheirEventsArrive() throws Exception {
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("services.json"), "[" + String.join(",",
                service("lobby", "{\"name\":\"game\",\"port\":30001}"),
                service("survival", "{\"name\":\"other\",\"port\":25565}"),
                service("broken", "{\"name\":\"other\",\"port\":1234}"),
                service("headless", "{\"port\":25565}").replace("\"clusterIP\":\"127.0.0.1\",", "")) + "]");
        Files.writeString(dir.resolve("watch.jsonl"),
                event("ADDED", "lobby", "{\"name\":\"lobby\",\"service\":\"lobby\",\"port\":\"game\",\"hostname\":\"lobby.example.com\"}")
                        + event("ADDED", "broken", "{\"name\":\"broken\",\"service\":\"broken\"}")
                        + event("ADDED", "headless", "{\"name\":\"headless\",\"service\":\"headless\"}")
                        + event("ADDED", "unserviced", "{\"name\":\"unserviced\",\"service\":\"missing\"}")
                        + event("ADDED", "survival", "{\"name\":\"survival\",\"service\":\"survival\",\"default\":true}"));
        HttpsServer kubernetes = KubernetesApi.start(dir, Integer.parseInt(System.getenv("KUBERNETES_SERVICE_PORT")));
        String config = "servers.providers { docker.enable = false, kubernetes.enable = true }";
        try (Harness harness = new Harness(dir, config, "", "[]")) {
            harness.await("Registering server: Provider=Kubernetes, Name=lobby, Address=/127.0.0.1:30001, Hostname=lobby.example.com, Default=false");
            harness.await("WARNING: games/broken: Invalid port");
            harness.await("WARNING: games/headless: Unable to get IP");
            harness.await("WARNING: games/unserviced: Service missing not found");
            harness.await("Registering server: Provider=Kubernetes, Name=survival, Address=/127.0.0.1:25565, Hostname=null, Default=true");

            Files.writeString(dir.resolve("watch.jsonl"), event("MODIFIED", "broken", "{\"name\":\"broken\",\"service\":\"broken\"}")
                    + event("DELETED", "broken", "{\"name\":\"broken\",\"service\":\"broken\"}") + event("MODIFIED", "lobby", "{\"name\":\"lobby\",\"service\":\"lobby\",\"hostname\":\"hub.example.com\",\"default\":true}")
                    + event("DELETED", "survival", "{\"name\":\"survival\",\"service\":\"survival\"}"), StandardOpenOption.APPEND);
            harness.await("Updating lobby: Hostname=hub.example.com Default=true");
            harness.await("Unregistering server: Provider=Kubernetes, Name=survival");
            harness.proxy.join("alice", "hub.example.com:25565", Set.of(), HandshakeIntent.LOGIN);
            harness.await("alice joined lobby");

            // The cluster ends the watch; the new one replays what is there now.
            Files.writeString(dir.resolve("replay.jsonl"), event("ADDED", "creative", "{\"name\":\"creative\",\"service\":\"survival\"}"));
            Files.move(dir.resolve("replay.jsonl"), dir.resolve("watch.jsonl"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            harness.await("Unregistering server: Provider=Kubernetes, Name=lobby");
            harness.await("Registering server: Provider=Kubernetes, Name=creative");
        } finally {
            kubernetes.stop(0);
        }
    }
}
