package net.pelbevo.got2.velocityDocker;

import com.github.dockerjava.api.DockerClient;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

/**
 * Deploys Docker Compose stacks named stack-prefix-n, n counting from 1 in each run of the proxy, and
 * removes them again: when their containers labelled velocity.compose.autoremove=true have exited,
 * and on shutdown. The command's output goes to the proxy's log line by line.
 */
public class StackManager {
    private final Config.Compose config;
    private final Logger logger;
    private final DockerClient docker;
    private final ProxyServer proxy;
    private final AtomicInteger stackCount = new AtomicInteger();
    /**
     * The stacks of this run that are still up.
     */
    private final Set<String> stacks = ConcurrentHashMap.newKeySet();

    public StackManager(Config.Compose config, Logger logger, DockerClient docker, ProxyServer proxy) {
        this.config = config;
        this.logger = logger;
        this.docker = docker;
        this.proxy = proxy;
    }

    public void start(VelocityDocker plugin) {
        proxy.getScheduler()
                .buildTask(plugin, this::poll)
                .repeat(config.pollingInterval(), TimeUnit.SECONDS)
                .schedule();
    }

    /**
     * Runs "up -d" in the template's folder and waits for it. The provided variables
     * VELOCITY_TYPE, VELOCITY_TEMPLATE and VELOCITY_STACK can be used in extra-variables as ${NAME}.
     */
    public Component deploy(String type, String template, Path composeFile, CommandSource source) throws IOException {
        String stack = String.format("%s-%d", config.stackPrefix(), stackCount.incrementAndGet());
        Map<String, String> variables = new HashMap<>();
        variables.put("VELOCITY_TYPE", type);
        variables.put("VELOCITY_TEMPLATE", template);
        variables.put("VELOCITY_STACK", stack);

        ProcessBuilder up = compose(stack, "-f", composeFile.toAbsolutePath().toString(), "up", "-d")
                .directory(composeFile.toAbsolutePath().getParent().toFile());
        up.environment().putAll(variables);
        config.extraVariables().forEach((name, value) -> {
            for (Map.Entry<String, String> variable : variables.entrySet()) {
                value = value.replace(String.format("${%s}", variable.getKey()), variable.getValue());
            }
            up.environment().put(name, value);
        });

        int exitCode = run(up.start());
        if (exitCode != 0) {
            return Component.text(String.format("Deploying stack %s failed with exit code %d", stack, exitCode), NamedTextColor.RED);
        }
        stacks.add(stack);
        if (config.logOutput()) {
            Process logs = compose(stack, "logs", "-f").start();
            new Thread(() -> run(logs)).start();
        }
        return Component.text(String.format("Deployed stack %s", stack), NamedTextColor.GREEN);
    }

    /**
     * Removes this run's stacks whose autoremove containers have exited.
     */
    public void poll() {
        docker.listContainersCmd()
                .withShowAll(true)
                .withLabelFilter(Map.of("velocity.compose.autoremove", "true"))
                .withStatusFilter(List.of("exited"))
                .exec()
                .stream()
                .map(container -> container.labels.get("com.docker.compose.project"))
                .filter(stacks::remove)
                .forEach(this::remove);
    }

    public void removeAll() {
        for (String stack : List.copyOf(stacks)) {
            stacks.remove(stack);
            remove(stack);
        }
    }

    private void remove(String stack) {
        logger.info(String.format("Removing stack %s", stack));
        try {
            run(compose(stack, "down").start());
        } catch (IOException e) {
            logger.log(Level.SEVERE, String.format("Unable to remove stack %s", stack), e);
        }
    }

    private ProcessBuilder compose(String stack, String... args) {
        List<String> command = new ArrayList<>(config.command());
        command.addAll(List.of("-p", stack));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).redirectErrorStream(true);
    }

    /**
     * Logs the process's output line by line until it ends, and returns its exit code.
     */
    private int run(Process process) {
        try (BufferedReader output = process.inputReader()) {
            output.lines().forEach(logger::info);
            return process.waitFor();
        } catch (IOException | InterruptedException e) {
            logger.log(Level.WARNING, "Unable to read the output of docker compose", e);
            return -1;
        }
    }
}
