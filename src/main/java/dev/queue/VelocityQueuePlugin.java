/*
 * Wires the queue plugin into the Velocity proxy. The injected constructor only stores the proxy,
 * logger and data directory, and all real setup waits for the proxy-initialize event. That event
 * loads configuration, starts the queue manager, registers the login listener and the /pull and
 * /queue commands, then logs a summary and starts an update check. Other components receive this
 * object and reach configuration and the queue manager through its getters, which return null
 * until initialization has run. On shutdown the queue manager is stopped if it was ever created.
 */
package dev.queue;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import dev.queue.command.PullCommand;
import dev.queue.command.QueueCommand;
import dev.queue.config.ConfigManager;
import dev.queue.listener.PlayerLoginListener;
import dev.queue.manager.QueueManager;
import dev.queue.util.UpdateChecker;

import java.nio.file.Path;

import org.slf4j.Logger;

@Plugin(
        id = "velocityqueue",
        name = "VelocityQueue",
        version = "1.1.1",
        description = "Advanced queue system with NORMAL and PULL_ONLY modes",
        authors = {"ExampleAuthor"}
)
public class VelocityQueuePlugin {

    private final ProxyServer proxy;
    private final Logger logger;
    private final Path dataDirectory;

    // Assigned only in onProxyInitialize and null before that event, so nothing may call getConfig
    // or getQueueManager earlier.
    private ConfigManager configManager;
    private QueueManager queueManager;

    @Inject
    public VelocityQueuePlugin(ProxyServer proxy, Logger logger,
                               @DataDirectory Path dataDirectory) {
        this.proxy = proxy;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onProxyInitialize(ProxyInitializeEvent event) {
        printBanner();

        // Config is created and loaded first, so getConfig already returns a loaded manager when
        // the queue manager, listener and commands are built after it.
        configManager = new ConfigManager(this);
        configManager.load();

        queueManager = new QueueManager(this);
        queueManager.start();

        // The listener is registered only after the queue manager has started, so login events
        // reaching it find getQueueManager non-null.
        proxy.getEventManager().register(this, new PlayerLoginListener(this));

        CommandManager cmdManager = proxy.getCommandManager();

        // /pull is also reachable as /qpull, and both route to the same PullCommand instance.
        CommandMeta pullMeta = cmdManager.metaBuilder("pull")
                .aliases("qpull")
                .plugin(this)
                .build();
        cmdManager.register(pullMeta, new PullCommand(this));

        CommandMeta queueMeta = cmdManager.metaBuilder("queue")
                .aliases("vqueue", "vq")
                .plugin(this)
                .build();
        cmdManager.register(queueMeta, new QueueCommand(this));

        // Logged last, after everything is registered, reading the throttle rate and the queued
        // server set from the freshly loaded config.
        logger.info("VelocityQueue is ready! Throttle: {}/s | Servers: {}",
                configManager.getConnectPerSecond(),
                configManager.getQueuedServers());

        // Async update check
        new UpdateChecker(this, "1.1.1").checkAsync();
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        // The null check covers a shutdown that arrives when initialization never got as far as
        // creating the queue manager, for example after a failure while loading config.
        if (queueManager != null) queueManager.stop();
        logger.info("VelocityQueue disabled. Goodbye!");
    }

    private void printBanner() {
        logger.info("  _   _      _                    ");
        logger.info(" | | | |    | |                   ");
        logger.info(" | | | | ___| | ___   __ _ _  _  ");
        logger.info(" | | | |/ _ \\ |/ _ \\ / _` | || | ");
        logger.info(" \\ \\_/ /  __/ | (_) | (_| |\\_, | ");
        logger.info("  \\___/ \\___|_|\\___/ \\__, | /__/ ");
        logger.info("                      __/ |       ");
        logger.info("                     |___/  v1.1.1");
        logger.info("  by ExampleAuthor — Velocity Queue Plugin");
        logger.info("---------------------------------------------");
    }

    public ProxyServer getProxy()          { return proxy; }
    public Logger getLogger()              { return logger; }
    public Path getDataDirectory()         { return dataDirectory; }
    // Returns null until onProxyInitialize has run; /queue reload later calls load on this same
    // instance rather than replacing it.
    public ConfigManager getConfig()       { return configManager; }
    public QueueManager getQueueManager()  { return queueManager; }
}
