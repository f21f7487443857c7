package net.pelbevo.got2.velocityDocker;

import static net.pelbevo.got2.velocityDocker.Harness.container;
import static net.pelbevo.got2.velocityDocker.Harness.list;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.core.DefaultDockerClientConfig;
import com.github.dockerjava.core.DockerClientImpl;
import com.github.dockerjava.zerodep.ZerodepDockerHttpClient;
import com.google.gson.JsonObject;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DockerProviderTest {
    @TempDir
    Path dir;

    @Test
    void containerRemovedFromTheListIsUnregisteredAtTheNextPoll() throws Exception {
        String config = "servers.providers.docker.polling-interval = 1";
        String lobby = container("a", "running", "velocity", "velocity.enable=true", "velocity.server=lobby").toString();
        String survival = container("b", "running", "velocity", "velocity.enable=true", "velocity.server=survival").toString();
        try (Harness harness = new Harness(dir, config, "", "[" + lobby + "," + survival + "]")) {
            harness.await("Registering server: Provider=Docker, Name=lobby");
            harness.await("Registering server: Provider=Docker, Name=survival");
            Files.writeString(dir.resolve("containers.json"), "[" + lobby + "]");
            harness.await("Unregistering server: Provider=Docker, Name=survival");
            assertFalse(harness.output().contains("Unregistering server: Provider=Docker, Name=lobby"));
        }
    }

    @Test
    void containerOnAnotherNetworkOrWithoutAServerLabelIsLeftOut() throws Exception {
        String containers = list(
                container("other", "running", "bridge", "velocity.enable=true", "velocity.server=other"),
                container("nameless", "running", "velocity", "velocity.enable=true"),
                container("stopped", "exited", "velocity", "velocity.enable=true", "velocity.server=stopped"),
                container("unported", "running", "velocity", "velocity.enable=true", "velocity.server=unported", "velocity.port=game"),
                container("lobby", "running", "velocity", "velocity.enable=true", "velocity.server=lobby"));
        try (Harness harness = new Harness(dir, "", "", containers)) {
            harness.await("WARNING: Container /other is not in network velocity");
            harness.await("WARNING: Container /nameless is missing the velocity.server label");
            harness.await("WARNING: Container /unported has an invalid velocity.port label");
            harness.await("Registering server: Provider=Docker, Name=lobby");
            assertFalse(harness.output().contains("Name=other") || harness.output().contains("Name=stopped"));
        }
    }

    @Test
    void labelManagerRegistersARestartedContainerAtItsNewAddress() throws Exception {
        JsonObject lobby = container("lobby", "running", "velocity", "velocity.enable=true", "velocity.server=lobby");
        try (Harness harness = new Harness(dir, "servers.enable = false", "", list(lobby))) {
            DefaultDockerClientConfig dockerConfig = DefaultDockerClientConfig.createDefaultConfigBuilder().build();
            DockerClient docker = DockerClientImpl.getInstance(dockerConfig, new ZerodepDockerHttpClient.Builder().dockerHost(dockerConfig.getDockerHost()).build());
            LabelManager labels = new LabelManager(harness.proxy, ConfigLoader.load(Config.class, dir.resolve("plugins/velocity-docker/config.conf").toFile()), Logger.getLogger("labels"), docker);
            labels.poll();
            lobby.getAsJsonObject("NetworkSettings").getAsJsonObject("Networks").getAsJsonObject("velocity").addProperty("IPAddress", "127.0.0.2");
            Files.writeString(dir.resolve("containers.json"), list(lobby));
            labels.poll();
            labels.poll();
            assertEquals(List.of(new InetSocketAddress("127.0.0.2", 25565)), harness.proxy.getAllServers().stream().map(server -> server.getServerInfo().getAddress()).toList());
        }
    }
}
