/*
 * Tracks backend servers added by providers or adopted from the proxy, polls each one by ping, and
 * broadcasts status changes to permitted players. Mutating methods and poll are synchronized on
 * the manager. Lookups iterate the copy-on-write list without locking. Servers adopted from the
 * proxy are also recorded in velocityServers, so unregister(RegisteredServer) removes only those.
 * Callers construct the manager, then call start once to adopt existing servers, run a first poll
 * and schedule repeats.
 */
package net.pelbevo.got2.velocityDocker;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.UnmodifiableView;

public class ServerManager {
    /**
     * Copy-on-write lets getServer and getServers iterate a snapshot without the lock while
     * register and unregister change the list.
     */
    private final List<Server> servers = new CopyOnWriteArrayList<>();
    private final ProxyServer proxy;
    private final Logger logger;
    private final Config.Servers config;

    /**
     * Single provider instance shared by every server adopted from the proxy.
     */
    private static final VelocityProvider VELOCITY_PROVIDER = new VelocityProvider();

    /**
     * Only servers adopted through the Velocity provider, keyed by the proxy's object. Accessed
     * only inside synchronized methods.
     */
    private final Map<@NotNull RegisteredServer, @NotNull Server> velocityServers = new HashMap<>();

    public ServerManager(ProxyServer proxy, Logger logger, Config.Servers config) {
        this.proxy = proxy;
        this.logger = logger;
        this.config = config;
    }

    /**
     * Servers already known to the proxy are adopted, when the Velocity provider is enabled, before
     * the first poll so they get an initial status. That first poll runs on the calling thread and
     * blocks until every ping finishes.
     */
    public void start(VelocityDocker plugin) {
        for (RegisteredServer server : proxy.getAllServers()) {
            if (this.config.providers().velocity().enable()) this.register(server);
        }
        this.poll();
        // Repeats every pollingInterval seconds; the config's @Min(1) keeps the period positive.
        this.proxy.getScheduler()
                .buildTask(plugin, this::poll)
                .repeat(this.config.pollingInterval(), TimeUnit.SECONDS)
                .schedule();
    }

    @Nullable
    public RegisteredServer getServer(@Nullable InetSocketAddress virtualHost) {
        if (virtualHost != null) {
            String hostname = virtualHost.getHostString();
            for (Server server: this.servers) {
                if (Objects.equals(server.hostname, hostname)) {
                    return server.server;
                }
            }
        }
        for (Server server: this.servers) {
            if (server.isDefault) {
                return server.server;
            }
        }
        return null;
    }

    public @NotNull @UnmodifiableView List<@NotNull Server> getServers() {
        // Read-only view of the live list, not a copy, so later registrations show up in it.
        return Collections.unmodifiableList(servers);
    }

    /**
     * Registers with the proxy first, then tracks it. The returned Server is what callers pass to
     * unregister and can use to change hostname or isDefault.
     */
    public synchronized @NotNull Server register(@NotNull ServerProvider provider, @NotNull ServerInfo serverInfo, @Nullable String hostname, boolean isDefault) {
        RegisteredServer registeredServer = this.proxy.registerServer(serverInfo);
        return this.addServer(provider, registeredServer, hostname, isDefault);
    }

    /**
     * Adopts a server the proxy already knows without registering it again. It is skipped if any
     * tracked Server already wraps it, for example one added by the provider overload.
     */
    synchronized void register(@NotNull RegisteredServer server) {
        if (this.servers.stream().anyMatch(s -> Objects.equals(server, s.server))) {
            return;
        }
        this.velocityServers.put(server, this.addServer(VELOCITY_PROVIDER, server, null, false));
    }

    /**
     * Appends without a duplicate check; callers do that where needed.
     */
    private synchronized @NotNull Server addServer(@NotNull ServerProvider provider, @NotNull RegisteredServer registeredServer, @Nullable String hostname, boolean isDefault) {
        this.logger.info(String.format("Registering server: Provider=%s, Name=%s, Address=%s, Hostname=%s, Default=%s", provider.getName(), registeredServer.getServerInfo().getName(), registeredServer.getServerInfo().getAddress(), hostname, isDefault));
        Server server = new Server(provider, registeredServer, hostname, isDefault);
        this.servers.add(server);
        return server;
    }

    public synchronized void unregister(@NotNull Server server) {
        // Removes the server from the proxy as well as from tracking; the RegisteredServer
        // overload below does only the latter.
        this.proxy.unregisterServer(server.server.getServerInfo());
        this.removeServer(server);
    }

    public synchronized void unregister(@NotNull RegisteredServer server) {
        // Ignores servers not adopted through the Velocity provider, so provider-owned servers are
        // unaffected.
        if (!this.velocityServers.containsKey(server)) {
            return;
        }
        this.removeServer(this.velocityServers.remove(server));
    }

    synchronized void removeServer(@NotNull Server server) {
        this.logger.info(String.format("Unregistering server: Provider=%s, Name=%s, Address=%s, Hostname=%s, Default=%s", server.provider.getName(), server.server.getServerInfo().getName(), server.server.getServerInfo().getAddress(), server.hostname, server.isDefault));
        // Notifies before removal, so a server that was pingable is announced OFFLINE.
        server.notifyStatus(false);
        this.servers.remove(server);
    }

    /**
     * Pings run one after another while holding the lock, so a slow server delays the rest and
     * blocks register and unregister until the poll ends.
     */
    public synchronized void poll() {
        for (Server server: this.servers) {
            server.poll();
        }
    }

    /**
     * hostname and isDefault are public and mutable; getServer reads them on every lookup.
     */
    public final class Server {
        public final @NotNull ServerProvider provider;
        public final @NotNull RegisteredServer server;
        public @Nullable String hostname;
        public boolean isDefault;
        /**
         * Starts false, so the first successful ping announces ONLINE.
         */
        private boolean pingable = false;

        private Server(@NotNull ServerProvider provider, @NotNull RegisteredServer server, @Nullable String hostname, boolean isDefault) {
            this.provider = provider;
            this.server = server;
            this.hostname = hostname;
            this.isDefault = isDefault;
        }

        public boolean isPingable() {
            return this.pingable;
        }

        private void poll() {
            try {
                // Blocks until the ping completes. Any failure or interruption counts as offline.
                this.server.ping().get();
                this.notifyStatus(true);
            } catch (InterruptedException | ExecutionException ignored) {
                this.notifyStatus(false);
            }
        }

        private void notifyStatus(boolean status) {
            // Acts only on a change: false then a successful ping sends one message, and further
            // successes send nothing.
            if (status == this.pingable) {
                return;
            }
            this.pingable = status;
            ServerManager.this.logger.info(String.format("Server status: %s (%s) is now %s", this.server.getServerInfo().getName(), this.provider.getName(), status ? "online" : "offline"));
            // The ONLINE variant adds clickable commands sending the viewer, their current
            // server's players, or all players to this server.
            TextComponent message = Component.text()
                    .append(
                            Component.text(this.server.getServerInfo().getName(), NamedTextColor.GRAY),
                            Component.text(" (", NamedTextColor.DARK_GRAY),
                            Component.text(this.provider.getName(), this.provider.getColour()),
                            Component.text(")", NamedTextColor.DARK_GRAY),
                            Component.text(" is now ", NamedTextColor.GREEN),
                            status ?
                                Component.text().append(
                                        Component.text("ONLINE", NamedTextColor.GREEN, TextDecoration.BOLD),
                                        Component.newline(),
                                        Component.text("Send: ", NamedTextColor.DARK_GRAY),
                                        Component.text().clickEvent(ClickEvent.runCommand(String.format("/server %s", this.server.getServerInfo().getName())))
                                                .append(
                                                    Component.text("[", NamedTextColor.DARK_GRAY),
                                                    Component.text("Me", NamedTextColor.GREEN),
                                                    Component.text("]", NamedTextColor.DARK_GRAY)
                                                ),
                                        Component.space(),
                                        Component.text().clickEvent(ClickEvent.runCommand(String.format("/send current %s", this.server.getServerInfo().getName())))
                                                .append(
                                                        Component.text("[", NamedTextColor.DARK_GRAY),
                                                        Component.text("Current", NamedTextColor.GREEN),
                                                        Component.text("]", NamedTextColor.DARK_GRAY)
                                                ),
                                        Component.space(),
                                        Component.text().clickEvent(ClickEvent.runCommand(String.format("/send all %s", this.server.getServerInfo().getName())))
                                                .append(
                                                        Component.text("[", NamedTextColor.DARK_GRAY),
                                                        Component.text("All", NamedTextColor.GREEN),
                                                        Component.text("]", NamedTextColor.DARK_GRAY)
                                                )
                                ) : Component.text("OFFLINE", NamedTextColor.RED, TextDecoration.BOLD)
                    ).build();
            for (Player player: ServerManager.this.proxy.getAllPlayers()) {
                // The permission is per provider and server: slug velocity with server lobby gives
                // docker.servers.notify.velocity.lobby.
                if (player.hasPermission(String.format("docker.servers.notify.%s.%s", this.provider.getSlug(), this.server.getServerInfo().getName()))) {
                    player.sendMessage(message);
                }
            }
        }
    }

    /**
     * Provider label for servers adopted from the proxy; gray instead of the interface's white.
     */
    private static final class VelocityProvider implements ServerProvider {
        @Override
        public String getName() {
            return "Velocity";
        }

        @Override
        public String getSlug() {
            return "velocity";
        }

        @Override
        public TextColor getColour() {
            return NamedTextColor.GRAY;
        }
    }
}
