// Stand-in for the proxy API (not served here): only what the plug-in and the stand-in proxy call.
package com.velocitypowered.api.proxy.config;

import java.util.List;
import java.util.Map;

public interface ProxyConfig {
    List<String> getAttemptConnectionOrder();

    Map<String, List<String>> getForcedHosts();
}
