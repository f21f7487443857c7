// Stand-in for the proxy API (not served here): only what the plug-in and the stand-in proxy call.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

import java.net.InetSocketAddress;
import java.util.Optional;

public interface Player extends CommandSource, InboundConnection {
    String getUsername();

    Optional<ServerConnection> getCurrentServer();

    void transferToHost(InetSocketAddress address);
}
