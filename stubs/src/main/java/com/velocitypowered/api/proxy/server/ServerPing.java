// Stand-in for the proxy API (not served here): only what the plug-in and the stand-in proxy call.
package com.velocitypowered.api.proxy.server;

import net.kyori.adventure.text.Component;

public final class ServerPing {
    private final Component description;

    public ServerPing(Component description) {
        this.description = description;
    }

    public Component getDescriptionComponent() {
        return description;
    }
}
