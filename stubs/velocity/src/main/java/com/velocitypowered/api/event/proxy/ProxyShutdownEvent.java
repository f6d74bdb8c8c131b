// Stand-in for the proxy API, not the real one: only the members that the plug-in and the console proxy use.
package com.velocitypowered.api.event.proxy;

public final class ProxyShutdownEvent {
}
