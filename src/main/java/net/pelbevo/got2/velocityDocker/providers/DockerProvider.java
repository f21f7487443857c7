/*
 * Polls the Docker daemon for running containers labelled velocity.enable=true and keeps
 * ServerManager in step with them. The servers map, keyed by container ID, holds the registration
 * of each container that was accepted. Each poll first unregisters entries whose container is no
 * longer in the running list, then registers each new container using its IP on the configured
 * network and its velocity.* labels. start runs one poll immediately and then repeats poll on the
 * proxy scheduler, and both paths work on the same map.
 */
package net.pelbevo.got2.velocityDocker.providers;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.model.Container;
import com.github.dockerjava.api.model.ContainerNetwork;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.pelbevo.got2.velocityDocker.Config;
import net.pelbevo.got2.velocityDocker.ServerManager;
import net.pelbevo.got2.velocityDocker.ServerProvider;
import net.pelbevo.got2.velocityDocker.VelocityDocker;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

import org.jetbrains.annotations.Nullable;

public class DockerProvider implements ServerProvider {
  private final ServerManager serverManager;
  private final Logger logger;
  private final Config.Servers.Providers.Docker config;
  private final DockerClient docker;
  private final ProxyServer proxy;
  /**
   * Only containers that registered successfully are stored here, so a skipped container is
   * examined again on every poll.
   */
  private final Map<String, ServerManager.Server> servers = new HashMap<>();

  public DockerProvider(ServerManager serverManager, Config.Servers.Providers.Docker config, Logger logger, DockerClient docker, ProxyServer proxy) {
    this.serverManager = serverManager;
    this.config = config;
    this.logger = logger;
    this.docker = docker;
    this.proxy = proxy;
  }

  @Override
  public String getName() {
    return "Docker";
  }

  @Override
  public String getSlug() {
    return "docker";
  }

  @Override
  public TextColor getColour() {
    return NamedTextColor.DARK_BLUE;
  }

  /**
   * The first poll runs on the calling thread. Later polls run on the scheduler every
   * pollingInterval seconds.
   */
  public void start(VelocityDocker plugin) {
    poll();
    proxy.getScheduler()
      .buildTask(plugin, this::poll)
      .repeat(config.pollingInterval(), TimeUnit.SECONDS)
      .schedule();
  }

  public void poll() {
    // Both the label filter and the status filter are applied by the Docker daemon, so stopped or
    // unlabelled containers never reach the loop below.
    Map<String, String> labelFilter = new HashMap<>(1);
    labelFilter.put("velocity.enable", "true");

    List<Container> containers = docker.listContainersCmd()
      .withLabelFilter(labelFilter)
      .withStatusFilter(List.of("running"))
      .exec();

    List<String> containerIds = containers.stream().map(Container::getId).toList();

    // The keys are copied so that entries can be removed from servers while streaming. For
    // example, if the known IDs are {a, b} and the running IDs are {b, c}, then a is removed and
    // unregistered here, and c is registered in the loop.
    List.copyOf(servers.keySet()).stream()
      .filter(id -> !containerIds.contains(id))
      .map(servers::remove)
      .forEach(serverManager::unregister);

    for (Container container : containers) {
      // A container that is already registered is not read again, so label changes on it are only
      // picked up once it runs under a new container ID.
      if (servers.containsKey(container.getId())) continue;

      // The address is the container's IP on the configured network. A container not attached to
      // that network is logged and skipped on every poll.
      ContainerNetwork containerNetwork = container.getNetworkSettings().getNetworks().get(config.network());

      if (containerNetwork == null) {
        logger.warning(String.format("Container %s is not in network %s", container.getNames()[0], config.network()));
        continue;
      }

      String ip = containerNetwork.getIpAddress();
      // The port defaults to 25565. A container with a non-numeric velocity.port is left out.
      int port;
      try {
        port = Integer.parseInt(container.labels.getOrDefault("velocity.port", "25565"));
      } catch (NumberFormatException e) {
        logger.warning(String.format("Container %s has an invalid velocity.port label", container.getNames()[0]));
        continue;
      }
      // The velocity.server label becomes the Velocity server name.
      String server = container.labels.get("velocity.server");

      if (server == null) {
        logger.warning(String.format("Container %s is missing the velocity.server label", container.getNames()[0]));
        continue;
      }

      ServerInfo serverInfo = new ServerInfo(
        server,
        new InetSocketAddress(ip, port)
      );

      // Only the exact string "true" marks the server as default; values such as "True" or "1"
      // leave it false.
      boolean isDefault = Objects.equals(container.labels.get("velocity.default"), "true");
      @Nullable String hostname = container.labels.get("velocity.hostname");

      // The Server returned by register is stored so that the same object can later be passed to
      // unregister.
      servers.put(
        container.getId(),
        serverManager.register(this, serverInfo, hostname, isDefault)
      );
    }
  }
}
