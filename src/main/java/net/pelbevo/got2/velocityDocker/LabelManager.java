/*
 * Keeps the proxy's server list in step with running Docker containers that carry velocity labels,
 * and routes each connection to one of those servers. Each poll lists the labelled containers and
 * builds a name and address for each from its network IP and port label. It registers new servers,
 * records default and hostname mappings for them, unregisters servers whose containers are gone,
 * and then pings every registered server. State is shared between calls: the previous poll's
 * server set, each server's last reachability, the hostname map and the default server, which
 * getServer reads. Players with the notify permission hear of each change between reachable and
 * unreachable.
 */
package net.pelbevo.got2.velocityDocker;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.model.Container;
import com.github.dockerjava.api.model.ContainerNetwork;
import com.google.common.collect.Sets;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.jetbrains.annotations.Nullable;

public class LabelManager {
    private final ProxyServer proxy;
    private final Logger logger;

    private final Config config;
    private final DockerClient docker;

    /**
     * Server set from the previous poll; it is replaced as a whole at the end of poll and compared
     * with the new set to find servers to unregister.
     */
    private Set<ServerInfo> servers = new HashSet<>();
    /**
     * Last known reachability of each registered server; new servers start at false, so the first
     * successful ping announces them ONLINE.
     */
    private final Map<RegisteredServer, Boolean> pingable = new HashMap<>();

    /**
     * Maps an exact virtual host string, as given by the hostname label, to its server; getServer
     * reads it and poll updates it.
     */
    public final HashMap<String, RegisteredServer> hostnames = new HashMap<>();
    public @Nullable RegisteredServer defaultServer = null;

    public LabelManager(ProxyServer proxy, Config config, Logger logger, DockerClient docker) {
        this.proxy = proxy;
        this.config = config;
        this.logger = logger;
        this.docker = docker;
    }

    /**
     * Looks up the host string of the connection's virtual host in the hostname map; with no
     * virtual host or no match it falls back to the default server, and it returns null if that is
     * also unset.
     */
    public @Nullable RegisteredServer getServer(@Nullable InetSocketAddress virtualHost) {
        if (virtualHost != null) {
            String hostname = virtualHost.getHostString();
            @Nullable RegisteredServer server = hostnames.get(hostname);
            if (server != null) return server;
        }
        if (defaultServer != null) return defaultServer;
        return null;
    }

    public void poll() {
        // Only running containers labelled velocity.enable=true
        Map<String, String> labelFilter = new HashMap<>(1);
        labelFilter.put("velocity.enable", "true");
        Set<ServerInfo> current = new HashSet<>();
        List<Container> containers =
                docker.listContainersCmd().withLabelFilter(labelFilter).withStatusFilter(List.of("running")).exec();
        for (Container container : containers) {
            // The network name comes from config; a container not attached to that network has no
            // IP to use, so it is logged by its first name and skipped.
            ContainerNetwork containerNetwork = container.getNetworkSettings().getNetworks().get(config.servers().providers().docker().network());
            if (containerNetwork == null) {
                logger.warning(
                        String.format("Container %s is not in network %s", container.getNames()[0], config.servers().providers().docker().network()));
                continue;
            }

            String ip = containerNetwork.getIpAddress();

            int port;
            try {
                port = Integer.parseInt(container.labels.getOrDefault("velocity.port", "25565"));
            } catch (NumberFormatException e) {
                logger.warning(String.format("Container %s has an invalid velocity.port label", container.getNames()[0]));
                continue;
            }

            String server = container.labels.get("velocity.server");
            if (server == null) {
                logger.warning(String.format("Container %s is missing the velocity.server label", container.getNames()[0]));
                continue;
            }

            // Register the server
            ServerInfo serverInfo = new ServerInfo(server, new InetSocketAddress(ip, port));
            // Registered ServerInfo is compared by name and address, so a container whose IP or
            // port changed counts as new and the old entry is unregistered below. The proxy holds
            // the name until then, so the new address is registered at the next poll.
            if (!servers.contains(serverInfo) && servers.stream().anyMatch(s -> s.getName().equals(server))) continue;
            current.add(serverInfo);
            // An unchanged server skips the rest of this loop, so later edits to its default or
            // hostname labels are not read.
            if (servers.contains(serverInfo)) continue;
            logger.info(String.format("Registering server %s", server));
            RegisteredServer registeredServer = proxy.registerServer(serverInfo);
            // Marking the new server unreachable lets the ping loop later in this same poll
            // announce it ONLINE once it answers.
            pingable.put(registeredServer, false);

            // Default
            if (Objects.equals(container.labels.get("velocity.default"), "true")) {
                if (defaultServer != null) logger.severe("There is already a default server, overriding!");
                defaultServer = registeredServer;
            }

            // Hostnames
            @Nullable String hostname = container.labels.get("velocity.hostname");
            if (hostname != null) {
                // A clashing hostname is logged but still rebound, so the last container
                // registered with that hostname receives its connections.
                if (hostnames.containsKey(hostname))
                    logger.severe(String.format("Hostname %s is already registered, overriding!", hostname));
                hostnames.put(hostname, registeredServer);
            }
        }
        // The difference is a view over the old and new sets; it stays stable here because the old
        // set is only replaced after this loop.
        for (ServerInfo server : Sets.difference(servers, current)) {
            logger.info(String.format("Unregistering server %s", server.getName()));

            if (defaultServer != null) {
                // Clears the default only when it points at the server being removed, so getServer
                // never returns an unregistered default.
                if (server.equals(defaultServer.getServerInfo())) defaultServer = null;
            }

            // Removing through the values view deletes every hostname entry that points at this
            // server.
            hostnames.values().removeIf(registered -> server.equals(registered.getServerInfo()));

            pingable.keySet().stream().filter(s -> s.getServerInfo().equals(server)).findFirst().ifPresent(registeredServer -> {
                // OFFLINE is only announced for a server that was last seen reachable; dropping it
                // from the map keeps the ping loop below from touching it.
                if (pingable.get(registeredServer)) {
                    notifyStatus(server.getName(), false);
                }
                pingable.remove(registeredServer);
            });

            proxy.unregisterServer(server);
        }
        servers = current;

        // Each ping is awaited in turn, so one poll blocks until every server answers or fails; a
        // message is only sent when the reachable flag actually flips.
        for (RegisteredServer server : pingable.keySet()) {
            try {
                server.ping().get();
                if (!pingable.get(server)) {
                    pingable.put(server, true);
                    notifyStatus(server.getServerInfo().getName(), true);
                }
            } catch (InterruptedException | ExecutionException ignored) {
                if (pingable.get(server)) {
                    pingable.put(server, false);
                    notifyStatus(server.getServerInfo().getName(), false);
                }
            }
        }
    }

    /**
     * Builds one chat message: ONLINE adds click buttons that run /server, /send current and /send
     * all with the server name, while OFFLINE is a single red word.
     */
    private void notifyStatus(String server, boolean status) {
        TextComponent message = Component.text()
                .append(
                        Component.text(server, NamedTextColor.GRAY),
                        Component.text(" is now ", NamedTextColor.GREEN),
                        status ? Component.text().append(
                                Component.text("ONLINE", NamedTextColor.GREEN, TextDecoration.BOLD), Component.newline(),
                                Component.text("Send: ", NamedTextColor.DARK_GRAY),
                                Component.text()
                                        .clickEvent(ClickEvent.runCommand(String.format("/server %s", server)))
                                        .append(Component.text("[", NamedTextColor.DARK_GRAY), Component.text("Me", NamedTextColor.GREEN), Component.text("]", NamedTextColor.DARK_GRAY)),
                                Component.space(),
                                Component.text()
                                        .clickEvent(ClickEvent.runCommand(String.format("/send current %s", server)))
                                        .append(Component.text("[", NamedTextColor.DARK_GRAY), Component.text("Current", NamedTextColor.GREEN), Component.text("]", NamedTextColor.DARK_GRAY)),
                                Component.space(),
                                Component.text()
                                        .clickEvent(ClickEvent.runCommand(String.format("/send all %s", server)))
                                        .append(Component.text("[", NamedTextColor.DARK_GRAY), Component.text("All", NamedTextColor.GREEN), Component.text("]", NamedTextColor.DARK_GRAY))
                        ) : Component.text("OFFLINE", NamedTextColor.RED, TextDecoration.BOLD)
                )
                .build();
        // Only players holding the docker.notifystatus permission receive the message.
        for (Player player : proxy.getAllPlayers()) {
            if (player.hasPermission("docker.notifystatus")) player.sendMessage(message);
        }
    }
}
