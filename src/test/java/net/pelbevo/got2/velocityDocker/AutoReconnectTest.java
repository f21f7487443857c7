package net.pelbevo.got2.velocityDocker;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velocitypowered.api.network.HandshakeIntent;

import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutoReconnectTest {
    @TempDir
    Path dir;

    private static final String CONFIG = "servers.enable = false\nauto-reconnect { enable = true, delay = 1, warning.title = true }";

    @Test
    void playersAreWarnedThenTransferredToTheirOwnHost() throws Exception {
        Harness harness = new Harness(dir, CONFIG, "", "[]");
        try (harness) {
            harness.proxy.join("alice", "a.example.com:25565", Set.of(), HandshakeIntent.LOGIN);
            harness.proxy.join("bob", "b.example.com:25577", Set.of(), HandshakeIntent.LOGIN);
        }
        String output = harness.output();
        for (String line : new String[]{"alice: The proxy is shutting down, you will be reconnected in 1 seconds",
                "bob title: Reconnecting / The proxy is shutting down", "alice transferred to a.example.com:25565", "bob transferred to b.example.com:25577"}) {
            assertTrue(output.contains(line), line + " not in:\n" + output);
        }
    }

    @Test
    void nobodyIsTransferredWhenDisabled() throws Exception {
        Harness harness = new Harness(dir, "servers.enable = false", "", "[]");
        try (harness) {
            harness.proxy.join("alice", "a.example.com:25565", Set.of(), HandshakeIntent.LOGIN);
        }
        assertFalse(harness.output().contains("transferred"), harness.output());
    }

    @Test
    void playerArrivingByTransferIsToldTheyWereReconnected() throws Exception {
        try (Harness harness = new Harness(dir, CONFIG.replace("delay = 1", "delay = 0"), "", "[]")) {
            harness.proxy.join("alice", "a.example.com:25565", Set.of(), HandshakeIntent.TRANSFER);
            harness.proxy.join("bob", "a.example.com:25565", Set.of(), HandshakeIntent.LOGIN);
            assertTrue(harness.output().contains("alice: You have been reconnected"), harness.output());
            assertFalse(harness.output().contains("bob: You have been reconnected"), harness.output());
        }
    }
}
