// Stand-in for the proxy API, not the real one: only the members that the plug-in and the console proxy use.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

/** Fired before a player connects to a server; a denied result keeps the player where it is. */
public final class ServerPreConnectEvent {
    private final Player player;
    private final RegisteredServer originalServer;
    private ServerResult result = ServerResult.ALLOWED;

    public ServerPreConnectEvent(Player player, RegisteredServer originalServer) {
        this.player = player;
        this.originalServer = originalServer;
    }

    public Player getPlayer() {
        return player;
    }

    public RegisteredServer getOriginalServer() {
        return originalServer;
    }

    public ServerResult getResult() {
        return result;
    }

    public void setResult(ServerResult result) {
        this.result = result;
    }

    public static final class ServerResult {
        private static final ServerResult ALLOWED = new ServerResult(true);
        private static final ServerResult DENIED = new ServerResult(false);

        private final boolean allowed;

        private ServerResult(boolean allowed) {
            this.allowed = allowed;
        }

        public static ServerResult denied() {
            return DENIED;
        }

        public boolean isAllowed() {
            return allowed;
        }
    }
}
