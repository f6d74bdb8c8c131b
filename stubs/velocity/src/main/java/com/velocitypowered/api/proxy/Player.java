// Stand-in for the proxy API, not the real one: only the members that the plug-in and the console proxy use.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;

public interface Player extends CommandSource {
    UUID getUniqueId();
    String getUsername();
    Optional<ServerConnection> getCurrentServer();
    void disconnect(Component reason);
    void sendActionBar(Component message);
    ConnectionRequestBuilder createConnectionRequest(RegisteredServer server);
}
