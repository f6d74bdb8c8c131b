/*
 * Implements the admin-only /pull command that takes waiting players out of the queues held by the
 * queue manager. execute checks queue.admin, then dispatches on the first argument: list shows
 * queue sizes, a number pulls that many players from one server's queue, and anything else is
 * treated as a player name to pull. Feedback comes either from configured messages with
 * placeholder substitution or from inline strings whose & codes legacy converts to section-sign
 * colour codes. Tab completion offers keywords, sample counts, online usernames and server names,
 * filtered by the typed prefix.
 */
package dev.queue.command;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import dev.queue.VelocityQueuePlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class PullCommand implements SimpleCommand {

    private final VelocityQueuePlugin plugin;

    public PullCommand(VelocityQueuePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void execute(Invocation invocation) {
        CommandSource source = invocation.source();
        String[] args = invocation.arguments();

        // Sources without queue.admin get the configured no-permission message, and nothing else
        // runs.
        if (!source.hasPermission("queue.admin")) {
            source.sendMessage(LegacyComponentSerializer.legacySection()
                    .deserialize(plugin.getConfig().getMessage("no-permission")));
            return;
        }

        if (args.length == 0) { sendHelp(invocation); return; }

        String sub = args[0];

        // list is matched before number parsing, so a player literally named list cannot be pulled
        // by name.
        if (sub.equalsIgnoreCase("list")) { handleList(invocation, args); return; }

        // A numeric argument pulls that many players, anything else is a player name
        try {
            // Anything parseInt accepts goes down the count path, so -3 is rejected there and a
            // numeric name such as 123 is never treated as a player; a number too large for int,
            // such as 99999999999, throws and falls through to the name path.
            int count = Integer.parseInt(sub);
            handlePullCount(invocation, count, args);
        } catch (NumberFormatException e) {
            handlePullPlayer(invocation, sub);
        }
    }

    private void handlePullCount(Invocation invocation, int count, String[] args) {
        CommandSource source = invocation.source();

        // Zero and negative counts stop here, before any server lookup.
        if (count <= 0) {
            source.sendMessage(legacy("&cCount must be a positive number."));
            return;
        }

        // The target is the explicit second argument if given, otherwise the server the issuing
        // player is connected to; the console has no current server and must name one.
        String serverName;
        if (args.length >= 2) {
            serverName = args[1];
        } else if (source instanceof Player player) {
            serverName = player.getCurrentServer()
                    .map(s -> s.getServerInfo().getName())
                    .orElse(null);
            if (serverName == null) {
                source.sendMessage(legacy("&cCould not determine target server. Usage: /pull <count> <server>"));
                return;
            }
        } else {
            source.sendMessage(legacy("&cUsage: /pull <count> <server>"));
            return;
        }

        // Only names the proxy has registered reach the queue manager on this path.
        Optional<RegisteredServer> srv = plugin.getProxy().getServer(serverName);
        if (srv.isEmpty()) {
            source.sendMessage(LegacyComponentSerializer.legacySection()
                    .deserialize(plugin.getConfig().getMessage("server-not-found", "%server%", serverName)));
            return;
        }

        // An empty queue gets its own message instead of a success message.
        if (plugin.getQueueManager().getQueueSize(serverName) == 0) {
            source.sendMessage(LegacyComponentSerializer.legacySection()
                    .deserialize(plugin.getConfig().getMessage("queue-empty", "%server%", serverName)));
            return;
        }

        // The reply reports the number pullPlayers returns, not the requested count, so /pull 50
        // lobby shows whatever was actually pulled.
        int pulled = plugin.getQueueManager().pullPlayers(serverName, count);
        source.sendMessage(LegacyComponentSerializer.legacySection()
                .deserialize(plugin.getConfig().getMessage("admin-pull-number",
                        "%count%", String.valueOf(pulled),
                        "%server%", serverName)));
    }

    private void handlePullPlayer(Invocation invocation, String playerName) {
        CommandSource source = invocation.source();
        // A null result is reported as not found; otherwise the returned name fills %server% in
        // the success message.
        String serverName = plugin.getQueueManager().pullPlayer(playerName);

        if (serverName == null) {
            source.sendMessage(LegacyComponentSerializer.legacySection()
                    .deserialize(plugin.getConfig().getMessage("admin-pull-not-found", "%player%", playerName)));
            return;
        }

        source.sendMessage(LegacyComponentSerializer.legacySection()
                .deserialize(plugin.getConfig().getMessage("admin-pull-player",
                        "%player%", playerName,
                        "%server%", serverName)));
    }

    private void handleList(Invocation invocation, String[] args) {
        CommandSource source = invocation.source();

        // With a server argument, the size is printed without checking that the server exists, so
        // an unknown name shows whatever getQueueSize returns for it.
        if (args.length >= 2) {
            String serverName = args[1];
            int size = plugin.getQueueManager().getQueueSize(serverName);
            source.sendMessage(legacy("&6Queue for &e" + serverName + "&6: &e" + size + " &6players waiting."));
        } else {
            source.sendMessage(legacy("&6--- Queue Status ---"));
            // Without an argument, every registered server is scanned, but only those with a
            // non-zero queue print a line, so when all queues are empty only the header is sent.
            plugin.getProxy().getAllServers().forEach(server -> {
                String name = server.getServerInfo().getName();
                int size = plugin.getQueueManager().getQueueSize(name);
                String mode = plugin.getConfig().getServerMode(name).name();
                if (size > 0)
                    source.sendMessage(legacy("&e" + name + " &7[" + mode + "]&6: &e" + size + " &6waiting"));
            });
        }
    }

    private void sendHelp(Invocation invocation) {
        CommandSource source = invocation.source();
        source.sendMessage(legacy("&6--- VelocityQueue Commands ---"));
        source.sendMessage(legacy("&e/pull <count> [server] &7- Pull N players from queue"));
        source.sendMessage(legacy("&e/pull <player> &7- Pull a specific player"));
        source.sendMessage(legacy("&e/pull list [server] &7- Show queue status"));
    }

    @Override
    public CompletableFuture<List<String>> suggestAsync(Invocation invocation) {
        String[] args = invocation.arguments();
        List<String> suggestions = new ArrayList<>();
        // The first argument gets keywords, sample counts and every online username; the second
        // gets all registered server names.
        if (args.length == 1) {
            suggestions.add("list"); suggestions.add("10");
            suggestions.add("50"); suggestions.add("100");
            plugin.getProxy().getAllPlayers().forEach(p -> suggestions.add(p.getUsername()));
        } else if (args.length == 2) {
            plugin.getProxy().getAllServers().forEach(s -> suggestions.add(s.getServerInfo().getName()));
        }
        // Filtering compares lowercase forms of the last argument, so typing Li still matches list
        // and mixed-case usernames.
        String partial = args.length > 0 ? args[args.length - 1].toLowerCase() : "";
        suggestions.removeIf(s -> !s.toLowerCase().startsWith(partial));
        return CompletableFuture.completedFuture(suggestions);
    }

    @Override
    public boolean hasPermission(Invocation invocation) {
        // Velocity consults this before running or suggesting the command.
        return invocation.source().hasPermission("queue.admin");
    }

    private Component legacy(String msg) {
        // Every & is replaced, including any inside inserted server or player names, before legacy
        // section codes are parsed.
        return LegacyComponentSerializer.legacySection().deserialize(msg.replace("&", "§"));
    }
}
