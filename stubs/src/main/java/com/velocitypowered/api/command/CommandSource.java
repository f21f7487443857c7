// Stand-in for the proxy API (not served here): only what the plug-in and the stand-in proxy call.
package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSource extends Audience {
    boolean hasPermission(String permission);
}
