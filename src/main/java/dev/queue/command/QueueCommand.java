/*
 * Implements /queue with reload, version and list subcommands and a help fallback. Because it does
 * not override hasPermission, any source can run it; reload and list check queue.admin themselves,
 * while version and help are open to all. reload calls load again on the existing config object.
 * list reads the configured queued servers and asks the queue manager for the size of each one.
 * Inline text uses & colour codes, which legacy converts.
 */
package dev.queue.command;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;

import dev.queue.VelocityQueuePlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class QueueCommand implements SimpleCommand {

    private final VelocityQueuePlugin plugin;

    public QueueCommand(VelocityQueuePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void execute(Invocation invocation) {
        CommandSource source = invocation.source();
        String[] args = invocation.arguments();

        if (args.length == 0) { sendHelp(invocation); return; }

        // Subcommand matching ignores case, and an unknown subcommand falls through to help.
        switch (args[0].toLowerCase()) {

            case "reload" -> {
                if (!source.hasPermission("queue.admin")) {
                    // Here the configured message also passes through legacy, so any & codes in it
                    // are converted, unlike in PullCommand.
                    source.sendMessage(legacy(plugin.getConfig().getMessage("no-permission")));
                    return;
                }
                // Reloads into the same instance that every other component gets from getConfig;
                // nothing else, such as the queue manager, is restarted here.
                plugin.getConfig().load();
                source.sendMessage(legacy("&aConfiguration reloaded successfully!"));
                // The console, or any other non-player source, is logged as Console.
                plugin.getLogger().info("[VelocityQueue] Configuration reloaded by {}.",
                        source instanceof Player p ? p.getUsername() : "Console");
            }

            case "version" -> source.sendMessage(legacy("&6VelocityQueue &ev1.1.1 &7— by ExampleAuthor"));

            case "list" -> {
                if (!source.hasPermission("queue.admin")) {
                    source.sendMessage(legacy(plugin.getConfig().getMessage("no-permission")));
                    return;
                }
                // Only servers named in configuration are listed, including those with nobody
                // waiting, whereas /pull list scans all proxy servers and hides empty queues.
                Set<String> queuedServers = plugin.getConfig().getQueuedServers();
                if (queuedServers.isEmpty()) {
                    source.sendMessage(legacy("&cNo servers are configured in the queue."));
                    return;
                }
                source.sendMessage(legacy("&6&m----&r &6Queue Status &6&m----"));
                for (String serverName : queuedServers) {
                    int waiting = plugin.getQueueManager().getQueueSize(serverName);
                    String mode = plugin.getConfig().getServerMode(serverName).name();
                    // Empty queues are grey and others yellow; the plural s is dropped only when
                    // exactly one player waits, giving 0 players, 1 player, 2 players.
                    String color = waiting > 0 ? "&e" : "&7";
                    source.sendMessage(legacy("&6» &f" + serverName
                            + " &7[" + mode + "] &7— " + color + waiting
                            + " player" + (waiting != 1 ? "s" : "") + " waiting"));
                }
                source.sendMessage(legacy("&6&m------------------"));
            }

            default -> sendHelp(invocation);
        }
    }

    private void sendHelp(Invocation invocation) {
        CommandSource source = invocation.source();
        source.sendMessage(legacy("&6--- VelocityQueue v1.1.1 ---"));
        source.sendMessage(legacy("&e/queue list &7- Show all queues and player count"));
        source.sendMessage(legacy("&e/queue reload &7- Reload the configuration"));
        source.sendMessage(legacy("&e/queue version &7- Show plugin version"));
        source.sendMessage(legacy("&e/pull <count|player> [server] &7- Pull players from queue"));
    }

    @Override
    public CompletableFuture<List<String>> suggestAsync(Invocation invocation) {
        List<String> suggestions = new ArrayList<>();
        String[] args = invocation.arguments();
        // Keywords are offered only while the first argument is being typed; later positions get
        // none.
        if (args.length <= 1) {
            suggestions.add("list");
            suggestions.add("reload");
            suggestions.add("version");
        }
        // The prefix is args[0] lowercased and compared with the lowercase keywords, so RE
        // suggests reload.
        String partial = args.length > 0 ? args[0].toLowerCase() : "";
        suggestions.removeIf(s -> !s.startsWith(partial));
        return CompletableFuture.completedFuture(suggestions);
    }

    private Component legacy(String msg) {
        return LegacyComponentSerializer.legacySection().deserialize(msg.replace("&", "§"));
    }
}
