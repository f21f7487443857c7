/*
 * Provides the "servers" command, which lists the servers held by ServerManager that the sender
 * may see. Visibility is decided per server by a permission built from the provider slug and the
 * Velocity server name. The reply has three parts: an optional line naming the player's current
 * server, then an online/total count, then one line per server. Each server line shows the name
 * coloured by whether it is pingable and the provider's name and colour. It can also show two
 * bracketed groups, one for the hostname and default flag kept by the provider and one for
 * Velocity's own forced-host and connection-order settings.
 */
package net.pelbevo.got2.velocityDocker.commands;

import com.mojang.brigadier.context.CommandContext;
import com.velocitypowered.api.command.BrigadierCommand;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.pelbevo.got2.velocityDocker.ServerManager;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;

public class Servers {
  private final ServerManager serverManager;
  private final ProxyServer proxy;

  public Servers(ServerManager serverManager, ProxyServer proxy) {
    this.serverManager = serverManager;
    this.proxy = proxy;
  }

  public BrigadierCommand command() {
    return new BrigadierCommand(
      BrigadierCommand.literalArgumentBuilder("servers")
        .requires(source -> source.hasPermission("docker.servers.list"))
        .executes(this::execute)
        .build()
    );
  }

  private int execute(CommandContext<CommandSource> ctx) {
    // For example, a server named lobby from the docker provider needs
    // docker.servers.list.docker.lobby. Both the count and the list below use this filtered list,
    // so "2/3 servers online" counts only servers the sender can see.
    List<ServerManager.Server> servers = serverManager.getServers().stream()
      .filter(server -> ctx.getSource().hasPermission(String.format("docker.servers.list.%s.%s", server.provider.getSlug(), server.server.getServerInfo().getName())))
      .toList();

    TextComponent.Builder message = Component.text();

    // The console, or a player not yet connected to any server, gets no header line.
    if (ctx.getSource() instanceof Player player && player.getCurrentServer().isPresent()) {
      message.append(
        Component.text("You are currently connected to ", NamedTextColor.GREEN),
        Component.text(player.getCurrentServer().get().getServer().getServerInfo().getName(), NamedTextColor.GRAY),
        Component.newline()
      );
    }

    // A server counts as online when isPingable is true at the moment the list is built.
    message.append(
      Component.text(servers.stream().filter(ServerManager.Server::isPingable).count(), NamedTextColor.GRAY),
      Component.text("/", NamedTextColor.DARK_GRAY),
      Component.text(servers.size(), NamedTextColor.GRAY),
      Component.text(" servers online", NamedTextColor.GREEN)
    );

    for (ServerManager.Server server : servers) {
      message.append(
        Component.newline(),
        Component.text(" - ", NamedTextColor.DARK_GRAY),
        Component.text(server.server.getServerInfo().getName(), server.isPingable() ? NamedTextColor.DARK_GREEN : NamedTextColor.DARK_RED),
        Component.text(" (", NamedTextColor.DARK_GRAY),
        Component.text(server.provider.getName(), server.provider.getColour()),
        Component.text(")", NamedTextColor.DARK_GRAY)
      );

      // Square brackets show values held on the registered server, for example "
      // [play.example.net, default]". The group is left out when there is neither a hostname nor a
      // default flag.
      if (server.hostname != null || server.isDefault) {
        message.append(Component.text(" [", NamedTextColor.DARK_GRAY));
        if (server.hostname != null) {
          message.append(Component.text(server.hostname, NamedTextColor.GRAY));
        }
        if (server.hostname != null && server.isDefault) {
          message.append(Component.text(", ", NamedTextColor.DARK_GRAY));
        }
        if (server.isDefault) {
          message.append(Component.text("default", NamedTextColor.GREEN));
        }
        message.append(Component.text("]", NamedTextColor.DARK_GRAY));
      }

      // Curly braces show Velocity's own configuration instead. The server is "default" when its
      // name is in the attempt-connection order, and its hostnames are the forced-host keys whose
      // server list contains the name.
      boolean velocityDefault = proxy.getConfiguration().getAttemptConnectionOrder().contains(server.server.getServerInfo().getName());
      List<String> velocityForcedHosts = proxy.getConfiguration().getForcedHosts().entrySet().stream()
        .filter(entry -> entry.getValue().contains(server.server.getServerInfo().getName()))
        .map(Map.Entry::getKey)
        .toList();

      // When the server has no forced hosts and is not in the connection order, the brace group is
      // skipped entirely.
      if (velocityForcedHosts.isEmpty() && !velocityDefault) continue;

      message.append(Component.text(" {", NamedTextColor.DARK_GRAY));
      if (!velocityForcedHosts.isEmpty()) {
        // Each hostname contributes two components, the name and a separator. For example, two
        // hosts give four components, and the limit of 3 keeps "a, b" without a trailing comma.
        message.append(
          velocityForcedHosts.stream()
            .flatMap(hostname -> Stream.of(
              Component.text(hostname, NamedTextColor.GRAY),
              Component.text(", ", NamedTextColor.DARK_GRAY)
            ))
            // drop the trailing separator
            .limit(velocityForcedHosts.size() * 2L - 1)
            .toList()
        );
      }
      // A comma is written only when both the forced hosts and "default" are present.
      if (!velocityForcedHosts.isEmpty() && velocityDefault) {
        message.append(Component.text(", ", NamedTextColor.DARK_GRAY));
      }
      if (velocityDefault) {
        message.append(Component.text("default", NamedTextColor.GREEN));
      }
      message.append(Component.text("}", NamedTextColor.DARK_GRAY));
    }

    ctx.getSource().sendMessage(message.build());

    return 1;
  }
}
