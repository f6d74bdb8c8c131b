// Stand-in for the proxy API, not the real one: only the members that the plug-in and the console proxy use.
package com.velocitypowered.api.command;

import net.kyori.adventure.text.Component;

public interface CommandSource {
    boolean hasPermission(String permission);
    void sendMessage(Component message);
}
