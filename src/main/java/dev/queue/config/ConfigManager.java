/*
 * Loads config.yml from the plugin data directory with SnakeYAML, copying a bundled default out of
 * the jar on first run, and turns its servers, pull and messages sections into per-server modes, a
 * connect rate and colour-translated message strings. load() must run before the getters return
 * configured values, and it rebuilds everything on each call, so calling it again reloads. An I/O
 * failure falls back to an empty map, which leaves the defaults: no queued servers, 5 connections
 * per second and "Missing message" text for every key.
 */
package dev.queue.config;

import dev.queue.VelocityQueuePlugin;
import dev.queue.model.ServerMode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.Yaml;

/**
 * 配置文件管理器
 */
public class ConfigManager {

    private final VelocityQueuePlugin plugin;
    private Map<String, Object> config;
    private final Map<String, ServerMode> serverModes = new HashMap<>();
    /**
     * Default rate, kept until parseConfig overwrites it; parseConfig also falls back to 5 when
     * pull.connect-per-second is absent.
     */
    private int connectPerSecond = 5;
    private final Map<String, String> messages = new HashMap<>();

    public ConfigManager(VelocityQueuePlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        Path dataDir = plugin.getDataDirectory();
        Path configFile = dataDir.resolve("config.yml");

        try {
            if (!Files.exists(dataDir)) {
                Files.createDirectories(dataDir);
            }

            // 如果配置文件不存在，从 jar 中复制默认配置
            if (!Files.exists(configFile)) {
                // If the jar has no default, nothing is copied and the newInputStream below fails
                // with an IOException, which ends in the empty-config fallback.
                try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
                    if (in != null) {
                        Files.copy(in, configFile);
                    }
                }
            }

            try (InputStream in = Files.newInputStream(configFile)) {
                Yaml yaml = new Yaml();
                config = yaml.load(in);
            }
        } catch (IOException e) {
            plugin.getLogger().error("Failed to load config.yml", e);
            config = new HashMap<>();
        }

        // 空配置文件时 load 返回 null
        if (config == null) {
            config = new HashMap<>();
        }

        parseConfig();
    }

    @SuppressWarnings("unchecked")
    private void parseConfig() {
        // Cleared first so servers or messages removed from the file do not survive a reload.
        serverModes.clear();
        messages.clear();

        // 解析服务器模式
        Map<String, Object> serversSection = (Map<String, Object>) config.getOrDefault("servers", new HashMap<>());
        for (Map.Entry<String, Object> entry : serversSection.entrySet()) {
            String serverName = entry.getKey();
            Map<String, Object> serverConfig = (Map<String, Object>) entry.getValue();
            // Each server entry must itself be a map; a missing mode means NORMAL, and the value
            // is upper-cased before lookup, so "normal" resolves to NORMAL.
            String modeStr = (String) serverConfig.getOrDefault("mode", "NORMAL");
            try {
                ServerMode mode = ServerMode.valueOf(modeStr.toUpperCase());
                serverModes.put(serverName, mode);
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warn("Unknown mode '{}' for server '{}', defaulting to NORMAL", modeStr, serverName);
                serverModes.put(serverName, ServerMode.NORMAL);
            }
        }

        // 解析拉取配置
        Map<String, Object> pullSection = (Map<String, Object>) config.getOrDefault("pull", new HashMap<>());
        // The value is unboxed from the parsed object, so it must be a YAML integer.
        connectPerSecond = (int) pullSection.getOrDefault("connect-per-second", 5);

        // 解析消息
        Map<String, Object> msgSection = (Map<String, Object>) config.getOrDefault("messages", new HashMap<>());
        for (Map.Entry<String, Object> entry : msgSection.entrySet()) {
            // '&' codes become '§' so the legacy section serializer used by callers renders
            // colours, e.g. "&cFull" becomes "§cFull".
            messages.put(entry.getKey(), colorize((String) entry.getValue()));
        }
    }

    public ServerMode getServerMode(String serverName) {
        return serverModes.getOrDefault(serverName, ServerMode.NORMAL);
    }

    public boolean isQueuedServer(String serverName) {
        // True for any server listed under servers, whatever its mode.
        return serverModes.containsKey(serverName);
    }

    public Set<String> getQueuedServers() {
        // Returns the map's live key view, so it reflects later reloads.
        return serverModes.keySet();
    }

    public int getConnectPerSecond() {
        return connectPerSecond;
    }

    public String getMessage(String key) {
        // An unknown key yields a red placeholder naming the key rather than null.
        return messages.getOrDefault(key, colorize("&cMissing message: " + key));
    }

    public String getMessage(String key, String... placeholders) {
        String msg = getMessage(key);
        // Placeholders come in token/value pairs and every occurrence is replaced; e.g.
        // ("%server%", "lobby", "%position%", "3") fills both, and a trailing unpaired token is
        // skipped because the loop stops at length - 1.
        for (int i = 0; i < placeholders.length - 1; i += 2) {
            msg = msg.replace(placeholders[i], placeholders[i + 1]);
        }
        return msg;
    }

    private String colorize(String text) {
        // A message with an empty YAML value arrives as null and becomes an empty string.
        if (text == null) return "";
        return text.replace("&", "§");
    }
}
