// Stand-in for the proxy API (not served here): only what the plug-in and the stand-in proxy call.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.scheduler.Scheduler;

import java.util.Collection;

public interface ProxyServer {
    Collection<Player> getAllPlayers();

    Collection<RegisteredServer> getAllServers();

    RegisteredServer registerServer(ServerInfo server);

    void unregisterServer(ServerInfo server);

    Scheduler getScheduler();

    ProxyConfig getConfiguration();

    CommandManager getCommandManager();
}
