package net.pelbevo.got2.velocityDocker;

import static net.pelbevo.got2.velocityDocker.Harness.container;
import static net.pelbevo.got2.velocityDocker.Harness.list;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velocitypowered.api.network.HandshakeIntent;
import com.velocitypowered.api.proxy.Player;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.Compose;

/**
 * The deploy command with the compose command stand-in, and the removal of this run's stacks.
 */
class DeployTest {
    @TempDir
    Path dir;
    private String config;

    @BeforeEach
    void templates() throws Exception {
        Path compose = dir.resolve("plugins/velocity-docker/compose");
        Files.createDirectories(compose.resolve("survival/vanilla"));
        Files.writeString(compose.resolve("survival/vanilla/docker-compose.yml"), "stack: ${VELOCITY_STACK}\ndir: ${DIR}\n");
        Files.createDirectories(compose.resolve("survival/modded"));
        Files.createDirectories(compose.resolve("creative/flat"));
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        String stubs = Path.of(Compose.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        config = String.format("servers.enable = false%ncompose { enable = true, log-output = true, polling-interval = 1, "
                + "command = [\"%s\", \"-cp\", \"%s\", stubs.Compose], extra-variables { DIR = \"/srv/${VELOCITY_TYPE}/${VELOCITY_TEMPLATE}\" } }", java, stubs);
    }

    @Test
    void deployRunsComposeWithTheVariablesAndRepliesWithTheStack() throws Exception {
        try (Harness harness = new Harness(dir, config, "", "[]")) {
            harness.proxy.command(harness.proxy.console, "deploy survival vanilla");
            harness.await("console: Deployed stack velocity-1");
            assertTrue(harness.output().contains("INFO: stack: velocity-1\n[velocity-docker] INFO: dir: /srv/survival/vanilla"), harness.output());
            harness.await("INFO: Logs of stack velocity-1");
        }
    }

    @Test
    void missingComposeFileOrPermissionIsRefused() throws Exception {
        try (Harness harness = new Harness(dir, config, "", "[]")) {
            harness.proxy.command(harness.proxy.console, "deploy survival modded");
            harness.await("console: Could not find docker-compose.yml");
            Player player = harness.proxy.join("alice", "hub.example.com:25565", Set.of("docker.compose.deploy"), HandshakeIntent.LOGIN);
            harness.proxy.command(player, "deploy survival vanilla");
            harness.await("alice: You do not have permission to deploy that template");
            assertFalse(harness.output().contains("Deployed stack"));
        }
    }

    @Test
    void suggestionsOfferOnlyWhatTheSourceMayDeploy() throws Exception {
        try (Harness harness = new Harness(dir, config, "", "[]")) {
            Player player = harness.proxy.join("alice", "hub.example.com:25565", Set.of("docker.compose.deploy", "docker.compose.deploy.survival.vanilla"), HandshakeIntent.LOGIN);
            harness.proxy.suggest(player, "deploy ");
            harness.proxy.suggest(player, "deploy survival ");
            harness.proxy.suggest(player, "deploy creative ");
            assertTrue(harness.output().endsWith("suggestions: survival\nsuggestions: vanilla\nsuggestions: \n"), harness.output());
        }
    }

    @Test
    void exitedAutoremoveContainerRemovesItsStackAndShutdownRemovesTheRest() throws Exception {
        Harness harness = new Harness(dir, config, "", "[]");
        try (harness) {
            harness.proxy.command(harness.proxy.console, "deploy survival vanilla");
            harness.proxy.command(harness.proxy.console, "deploy survival vanilla");
            harness.await("console: Deployed stack velocity-2");
            Files.writeString(dir.resolve("containers.json"), list(
                    container("a", "exited", "velocity", "velocity.compose.autoremove=true", "com.docker.compose.project=velocity-1"),
                    container("b", "running", "velocity", "velocity.compose.autoremove=true", "com.docker.compose.project=velocity-2"),
                    container("c", "exited", "velocity", "com.docker.compose.project=velocity-2")));
            harness.await("INFO: Removed stack velocity-1");
            Thread.sleep(1500);
            assertFalse(harness.output().contains("Removed stack velocity-2"));
        }
        assertTrue(harness.output().contains("INFO: Removed stack velocity-2"), harness.output());
    }
}
