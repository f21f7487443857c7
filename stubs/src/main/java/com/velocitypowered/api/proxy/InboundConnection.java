// Stand-in for the proxy API (not served here): only what the plug-in and the stand-in proxy call.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.network.HandshakeIntent;

import java.net.InetSocketAddress;
import java.util.Optional;

public interface InboundConnection {
    Optional<InetSocketAddress> getVirtualHost();

    HandshakeIntent getHandshakeIntent();
}
