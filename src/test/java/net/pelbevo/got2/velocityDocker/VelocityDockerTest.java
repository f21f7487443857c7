/*
 * Runs the plug-in inside a test harness and checks what it prints. Each test opens a Harness on a
 * temporary directory with plug-in config text, proxy config text and a container listing. It then
 * drives the proxy through joins, commands, pings or server registration, and waits for or
 * searches the collected output. Try-with-resources closes each harness, and tests that need two
 * setups give each its own subdirectory. Sockets decide reachability: an open ServerSocket is a
 * server that answers, and a port from closedPort() has nothing listening on it.
 */
package net.pelbevo.got2.velocityDocker;

import static net.pelbevo.got2.velocityDocker.Harness.closedPort;
import static net.pelbevo.got2.velocityDocker.Harness.container;
import static net.pelbevo.got2.velocityDocker.Harness.list;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velocitypowered.api.network.HandshakeIntent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-in as the stand-in proxy starts it: config, routing, the servers command, status notices
 * and ping pass-through.
 */
class VelocityDockerTest {
    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    @Test
    void startWritesTheConfigAndAnInvalidValueStopsThePlugin() throws Exception {
        try (Harness harness = new Harness(dir.resolve("valid"), "", "", "[]")) {
            // The file must hold both a default value and its explanatory comment, so a config
            // written without comments fails here; the whole text is the failure message.
            String config = Files.readString(harness.dir.resolve("plugins/velocity-docker/config.conf"));
            assertTrue(config.contains("ping-passthrough=false") && config.contains("# Prefix for created stacks"), config);
        }
        // A polling interval of 0 is below the minimum of 1, so loading the config fails.
        try (Harness harness = new Harness(dir.resolve("invalid"), "servers.polling-interval = 0", "", "[]")) {
            harness.await("SEVERE: Unable to load config: Error deserialising field servers.polling-interval: Value 0 is less than the minimum of 1");
            // The servers command is unknown after the failure, which shows that the plug-in
            // stopped before registering its command.
            harness.proxy.command(harness.proxy.console, "servers");
            harness.await("Unknown or incomplete command: servers");
        }
    }

    @Test
    void playersAreRoutedByHostnameOrToTheDefault() throws Exception {
        // Container a is the default and has no hostname, and b answers to survival.example.com.
        String containers = list(
                container("a", "running", "velocity", "velocity.enable=true", "velocity.server=lobby", "velocity.default=true"),
                container("b", "running", "velocity", "velocity.enable=true", "velocity.server=survival", "velocity.hostname=survival.example.com"));
        try (Harness harness = new Harness(dir, "", "", containers)) {
            // alice's virtual host matches b's hostname, so she goes to survival; bob's matches
            // nothing, so he falls back to the default, lobby.
            harness.proxy.join("alice", "survival.example.com:25565", Set.of(), HandshakeIntent.LOGIN);
            harness.proxy.join("bob", "unknown.example.com:25565", Set.of(), HandshakeIntent.LOGIN);
            harness.await("alice joined survival");
            harness.await("bob joined lobby");
        }
    }

    @Test
    void serversListsWhatTheSourceMaySee() throws Exception {
        try (ServerSocket hub = new ServerSocket(0)) {
            // hidden points at a closed port, and the player below has no list permission for it.
            String proxyConf = String.format("servers { hub = \"127.0.0.1:%d\", hidden = \"127.0.0.1:%d\" }%ntry = [hub]%nforced-hosts { \"hub.example.com\" = [hub] }", hub.getLocalPort(), closedPort());
            String containers = list(container("a", "running", "velocity", "velocity.enable=true", "velocity.server=lobby", "velocity.port=" + closedPort(),
                    "velocity.default=true", "velocity.hostname=lobby.example.com"));
            try (Harness harness = new Harness(dir, "", proxyConf, containers)) {
                // The player has permission to list only hub and lobby, so hidden must not appear.
                Player player = harness.proxy.join("alice", "hub.example.com:25565", Set.of("docker.servers.list", "docker.servers.list.velocity.hub", "docker.servers.list.docker.lobby"), HandshakeIntent.LOGIN);
                harness.proxy.command(player, "servers");
                // The count is 1/2 because hub's socket is open and lobby's port is closed; hidden
                // is not counted. She is on lobby even though the proxy forces hub.example.com to
                // hub.
                harness.await("alice: You are currently connected to lobby\n1/2 servers online");
                // Velocity servers list forced hosts and try-list membership in braces, and Docker
                // servers list their hostname and default flag in brackets.
                harness.await(" - hub (Velocity) {hub.example.com, default}");
                harness.await(" - lobby (Docker) [lobby.example.com, default]");
                assertFalse(harness.output().contains("hidden ("));
            }
        }
    }

    @Test
    void proxysOwnServersAreTrackedOnlyWithTheVelocityProvider() throws Exception {
        // createUnresolved skips the name lookup.
        ServerInfo late = new ServerInfo("late", InetSocketAddress.createUnresolved("127.0.0.1", closedPort()));
        try (Harness harness = new Harness(dir.resolve("on"), "", "", "[]")) {
            // Registering through the proxy fires the event that the Velocity provider logs, and
            // unregistering fires the matching removal.
            harness.proxy.registerServer(late);
            harness.await("Registering server: Provider=Velocity, Name=late");
            harness.proxy.unregisterServer(late);
            harness.await("Unregistering server: Provider=Velocity, Name=late");
        }
        String config = "servers.providers.velocity.enable = false";
        // With the Velocity provider off, neither the configured hub nor the late server is
        // tracked.
        try (Harness harness = new Harness(dir.resolve("off"), config, "servers { hub = \"127.0.0.1:" + closedPort() + "\" }", "[]")) {
            harness.proxy.registerServer(late);
            // Nothing is logged when the event is ignored, so the test waits half a second before
            // listing.
            Thread.sleep(500);
            harness.proxy.command(harness.proxy.console, "servers");
            // 0/0 means no server from the proxy was picked up.
            harness.await("console: 0/0 servers online");
        }
    }

    @Test
    void statusNoticeReachesOnlyPlayersWithThePermission() throws Exception {
        int port = closedPort();
        // The minimum polling interval makes the status check repeat soon after the port opens.
        try (Harness harness = new Harness(dir, "servers.polling-interval = 1", "servers { hub = \"127.0.0.1:" + port + "\" }", "[]")) {
            harness.proxy.join("bob", "hub.example.com:25565", Set.of(), HandshakeIntent.LOGIN);
            // Only alice has the notify permission for hub.
            harness.proxy.join("alice", "hub.example.com:25565", Set.of("docker.servers.notify.velocity.hub"), HandshakeIntent.LOGIN);
            // Binding the port that was closed brings hub online; the socket closes again once the
            // notice has arrived.
            try (ServerSocket ignored = new ServerSocket(port)) {
                harness.await("alice: hub (Velocity) is now ONLINE");
            }
            // This is checked after the await, so the notice has already gone out to everyone who
            // gets it.
            assertFalse(harness.output().contains("bob: hub"));
        }
    }

    @Test
    void pingIsPassedThroughToTheRoutedServerThatAnswers() throws Exception {
        try (ServerSocket lobby = new ServerSocket(0)) {
            String containers = list(
                    container("a", "running", "velocity", "velocity.enable=true", "velocity.server=lobby", "velocity.port=" + lobby.getLocalPort(), "velocity.hostname=lobby.example.com"),
                    container("b", "running", "velocity", "velocity.enable=true", "velocity.server=down", "velocity.port=" + closedPort(), "velocity.hostname=down.example.com"));
            try (Harness harness = new Harness(dir.resolve("on"), "servers.ping-passthrough = true", "", containers)) {
                harness.proxy.ping("lobby.example.com:25565");
                harness.proxy.ping("down.example.com:25565");
                // lobby answers, so its description replaces the proxy's. down does not answer, so
                // the proxy's own description stays. One string check also fixes the order of the
                // two answers.
                assertTrue(harness.output().contains("ping answer: Server lobby\nping answer: A Velocity Server\n"), harness.output());
            }
            try (Harness harness = new Harness(dir.resolve("off"), "", "", containers)) {
                harness.proxy.ping("lobby.example.com:25565");
                // Without pass-through, even a server that answers leaves the proxy's own
                // description.
                harness.await("ping answer: A Velocity Server");
            }
        }
    }
}
