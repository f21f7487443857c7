package net.pelbevo.got2.velocityDocker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigLoaderTest {
    @TempDir
    Path dir;

    @Test
    void missingFileLoadsDefaultsAndSaveWritesEveryKeyWithItsComment() throws Exception {
        File file = dir.resolve("config.conf").toFile();
        Config config = ConfigLoader.load(Config.class, file);
        assertEquals(5, config.servers().pollingInterval());
        assertEquals(true, config.servers().providers().docker().enable());
        assertEquals(false, config.servers().providers().kubernetes().enable());
        assertEquals(List.of("docker", "compose"), config.compose().command());
        assertEquals(Map.of("DIR", "/srv/velocity/plugins/velocity-docker/compose/${VELOCITY_TYPE}/${VELOCITY_TEMPLATE}"), config.compose().extraVariables());

        ConfigLoader.save(config, file);
        String text = Files.readString(file.toPath());
        for (String line : List.of("polling-interval=5", "network=velocity", "stack-prefix=velocity", "reconnection-message=true",
                "# How often (in seconds) to check server status", "# Weather to enable Docker Compose features", "# Prefix for created stacks")) {
            assertTrue(text.contains(line), () -> line + " not in:\n" + text);
        }
        assertEquals(config, ConfigLoader.load(Config.class, file));
    }

    @Test
    void usersValueSurvivesASave() throws Exception {
        File file = dir.resolve("config.conf").toFile();
        Files.writeString(file.toPath(), "servers { polling-interval = 7 }\ncompose.extra-variables { A = b }\n");
        ConfigLoader.save(ConfigLoader.load(Config.class, file), file);
        Config config = ConfigLoader.load(Config.class, file);
        assertEquals(7, config.servers().pollingInterval());
        assertEquals(Map.of("A", "b"), config.compose().extraVariables());
        assertEquals("velocity", config.servers().providers().docker().network());
    }

    @Test
    void valueUnderItsMinimumNamesTheDottedKey() throws Exception {
        File file = dir.resolve("config.conf").toFile();
        Files.writeString(file.toPath(), "servers.polling-interval = 0\n");
        ConfigLoader.DeserialisationException error = assertThrows(ConfigLoader.DeserialisationException.class, () -> ConfigLoader.load(Config.class, file));
        assertEquals("Unable to load config: Error deserialising field servers.polling-interval: Value 0 is less than the minimum of 1", error.toString());
    }
}
