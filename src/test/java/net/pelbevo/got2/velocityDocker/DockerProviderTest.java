package net.pelbevo.got2.velocityDocker;

import static net.pelbevo.got2.velocityDocker.Harness.container;
import static net.pelbevo.got2.velocityDocker.Harness.list;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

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
                container("lobby", "running", "velocity", "velocity.enable=true", "velocity.server=lobby"));
        try (Harness harness = new Harness(dir, "", "", containers)) {
            harness.await("WARNING: Container /other is not in network velocity");
            harness.await("WARNING: Container /nameless is missing the velocity.server label");
            harness.await("Registering server: Provider=Docker, Name=lobby");
            assertFalse(harness.output().contains("Name=other") || harness.output().contains("Name=stopped"));
        }
    }
}
