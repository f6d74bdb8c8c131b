// Stand-in for the proxy API, not the real one: only the members that the plug-in and the console proxy use.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

public interface ProxyServer {
    EventManager getEventManager();
    CommandManager getCommandManager();
    Optional<RegisteredServer> getServer(String name);
    Optional<Player> getPlayer(UUID uuid);
    Collection<RegisteredServer> getAllServers();
    Collection<Player> getAllPlayers();
}
