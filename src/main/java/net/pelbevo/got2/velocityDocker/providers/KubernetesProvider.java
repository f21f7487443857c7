/*
 * Watches a custom "servers" resource in the cluster and registers each one as a Velocity server.
 * The address comes from the Kubernetes Service that the resource names. ADDED events resolve that
 * Service's cluster IP and a matching port and then register the server. MODIFIED events update
 * hostname and default in place on the shared ServerManager.Server, and DELETED events unregister
 * it. All of this goes through a map keyed by resource UID. The constructor installs an in-cluster
 * API client as the library default. start runs the blocking watch once as a scheduler task, and
 * when a watch ends it clears its registrations and starts the next watch on a new thread.
 */
package net.pelbevo.got2.velocityDocker.providers;

import com.google.gson.annotations.SerializedName;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

import io.kubernetes.client.common.KubernetesListObject;
import io.kubernetes.client.common.KubernetesObject;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.Configuration;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1ListMeta;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1Service;
import io.kubernetes.client.openapi.models.V1ServicePort;
import io.kubernetes.client.util.ClientBuilder;
import io.kubernetes.client.util.Watch;
import io.kubernetes.client.util.Watchable;
import io.kubernetes.client.util.generic.GenericKubernetesApi;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.pelbevo.got2.velocityDocker.ServerManager;
import net.pelbevo.got2.velocityDocker.ServerProvider;
import net.pelbevo.got2.velocityDocker.VelocityDocker;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

import org.jetbrains.annotations.Nullable;

public class KubernetesProvider implements ServerProvider {
  private final ServerManager serverManager;
  private final Logger logger;
  private final ProxyServer proxy;
  private final CoreV1Api kubernetes;
  private final GenericKubernetesApi<Server, ServerList> kubernetesServers;
  /**
   * Keyed by UID rather than namespace/name, so a resource that is deleted and recreated under the
   * same name is a separate entry.
   */
  private final Map<String, ServerManager.Server> servers = new HashMap<>();

  public KubernetesProvider(ServerManager serverManager, Logger logger, ProxyServer proxy) throws IOException {
    this.serverManager = serverManager;
    this.logger = logger;
    this.proxy = proxy;

    // The in-cluster client is set as the global default before both APIs are built. Neither API
    // is given a client explicitly, so both use this default.
    Configuration.setDefaultApiClient(ClientBuilder.cluster().build());

    this.kubernetes = new CoreV1Api();
    // Binds this group's "servers" plural at version v1 to the Server and ServerList classes
    // below.
    this.kubernetesServers = new GenericKubernetesApi<>(
      Server.class,
      ServerList.class,
      "velocity-docker.servers.example",
      "v1",
      "servers"
    );
  }

  /**
   * The watch blocks for as long as its stream is open, so it runs as a task rather than on the
   * caller's thread.
   */
  public void start(VelocityDocker plugin) {
    proxy.getScheduler()
      .buildTask(plugin, this::watch)
      .schedule();
  }

  public void watch() {
    // The watch is closed when the loop ends or throws.
    try (Watchable<Server> watch = kubernetesServers.watch()) {
      for (Watch.Response<Server> event : watch) {
        switch (event.type) {
          case "ADDED" -> {
            String resourceName = String.format("%s/%s", event.object.metadata.getNamespace(), event.object.metadata.getName());

            // The Service is looked up in the resource's own namespace. The third argument is the
            // pretty-print flag. A resource whose Service does not exist is skipped.
            V1Service service;
            try {
              service = kubernetes.readNamespacedService(
                event.object.spec.service,
                event.object.metadata.getNamespace(),
                "false"
              );
            } catch (ApiException e) {
              // Any API error other than 404 ends this watch through the outer catch.
              if (e.getCode() != 404) throw e;
              logger.warning(String.format("%s: Service %s not found", resourceName, event.object.spec.service));
              continue;
            }

            if (service.getSpec() == null) {
              logger.warning(String.format("%s: service.spec is null", resourceName));
              continue;
            }

            // The address is the Service's cluster IP, not the address of any pod behind it.
            String ip = service.getSpec().getClusterIP();
            if (ip == null) {
              logger.warning(String.format("%s: Unable to get IP", resourceName));
              continue;
            }

            // match the configured port by name, or by number (default 25565)
            Optional<Integer> port = Optional.ofNullable(service.getSpec().getPorts())
              .flatMap(ports ->
                ports.stream()
                  .filter(servicePort ->
                    Objects.equals(event.object.spec.port, servicePort.getName()) ||
                      Objects.requireNonNullElse(event.object.spec.port, "25565").equals(servicePort.getPort().toString())
                  ).map(V1ServicePort::getPort)
                  .findFirst()
              );

            // For example, spec.port "game" matches a port named game, "25566" matches port number
            // 25566, and an absent value matches 25565. A Service with no ports always ends up
            // here.
            if (port.isEmpty()) {
              logger.warning(String.format("%s: Invalid port", resourceName));
              continue;
            }

            // spec.name becomes the Velocity server name.
            ServerInfo serverInfo = new ServerInfo(
              event.object.spec.name,
              new InetSocketAddress(ip, port.get())
            );

            // A missing default value counts as false.
            servers.put(
              event.object.metadata.getUid(),
              serverManager.register(this, serverInfo, event.object.spec.hostname, Objects.requireNonNullElse(event.object.spec.isDefault, false))
            );
          }
          // Only hostname and default are applied. Changes to the name, service or port keep the
          // address registered at ADDED.
          // A resource skipped at ADDED has no server to update or unregister.
          case "MODIFIED" -> {
            ServerManager.Server server = servers.get(event.object.metadata.getUid());
            if (server == null) continue;
            // This object is the one ServerManager holds, so setting its fields changes what other
            // code reads without registering again.
            server.hostname = event.object.spec.hostname;
            server.isDefault = Objects.requireNonNullElse(event.object.spec.isDefault, false);

            logger.info(String.format(
              "Updating %s: Hostname=%s Default=%s",
              server.server.getServerInfo().getName(),
              server.hostname,
              server.isDefault
            ));
          }
          // A UID that is not in the map, such as one skipped at ADDED, is ignored.
          case "DELETED" -> Optional.ofNullable(servers.remove(event.object.metadata.getUid())).ifPresent(serverManager::unregister);
          // Any event type other than the three above is only logged.
          default -> logger.warning(String.format(
            "Unhandled event %s for server %s/%s, this is likely a bug",
            event.type,
            event.object.metadata.getNamespace(),
            event.object.metadata.getName()
          ));
        }
      }
    } catch (IOException | ApiException e) {
      // The error is logged, and control then falls through to the cleanup and restart below.
      logger.log(Level.SEVERE, "An error occurred while watching for CRD changes, retrying", e);
    }
    // After a failure, or when the cluster ends the stream at its timeout, every server from this
    // provider is dropped, since its events are no longer seen. A new watch started without a
    // resource version first replays existing resources as ADDED, which registers them again.
    servers.values().forEach(serverManager::unregister);
    servers.clear();
    // Each return from watch starts the next watch on a plain new thread, not on the proxy
    // scheduler.
    new Thread(this::watch).start();
  }

  @Override
  public String getName() {
    return "Kubernetes";
  }

  @Override
  public String getSlug() {
    return "kubernetes";
  }

  @Override
  public TextColor getColour() {
    return NamedTextColor.BLUE;
  }

  /**
   * Gson target for list responses. The field names match the JSON keys of a Kubernetes list.
   */
  private static class ServerList implements KubernetesListObject {
    public String apiVersion;
    public List<Server> items;
    public String kind;
    public V1ListMeta metadata;

    @Override
    public V1ListMeta getMetadata() {
      return metadata;
    }

    @Override
    public List<Server> getItems() {
      return items;
    }

    @Override
    public String getApiVersion() {
      return apiVersion;
    }

    @Override
    public String getKind() {
      return kind;
    }
  }

  /**
   * Gson target for one custom resource. The metadata supplies the namespace, name and UID, and
   * spec holds the server settings.
   */
  private static class Server implements KubernetesObject {
    public String apiVersion;
    public String kind;
    public V1ObjectMeta metadata;
    public ServerSpec spec;

    @Override
    public V1ObjectMeta getMetadata() {
      return metadata;
    }

    @Override
    public String getApiVersion() {
      return apiVersion;
    }

    @Override
    public String getKind() {
      return kind;
    }
  }

  /**
   * ADDED uses name and service as given. The port, default and hostname values may be absent.
   */
  private static class ServerSpec {
    public String name;
    public String service;
    public @Nullable String port;

    /**
     * The JSON key "default" is a Java keyword, so it is mapped onto isDefault.
     */
    @SerializedName("default")
    public @Nullable Boolean isDefault;

    public @Nullable String hostname;
  }
}
