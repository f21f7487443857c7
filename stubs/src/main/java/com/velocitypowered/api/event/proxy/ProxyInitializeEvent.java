// Stand-in for the proxy API (not served here): only what the plug-in and the stand-in proxy call.
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {}
