// Stand-in for the proxy host, not the real proxy: it loads the plug-ins in plugins/ and lets a person
// play the clients' part from the console. The lines it reads are listed in the README.
package standin;

import com.google.inject.Guice;
import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.PlayerChooseInitialServerEvent;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ConnectionRequestBuilder;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConsoleProxy implements ProxyServer, EventManager, CommandManager {

    static {
        // Plug-in logs go to standard output, among the console's own lines.
        System.getProperties().putIfAbsent("org.slf4j.simpleLogger.logFile", "System.out");
    }

    private final Path pluginsDir;
    private final Map<String, RegisteredServer> servers = new LinkedHashMap<>();
    private final Map<UUID, ConsolePlayer> players = new ConcurrentHashMap<>();
    private final List<Object> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, SimpleCommand> commands = new ConcurrentHashMap<>();
    private final CommandSource console = new CommandSource() {
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public void sendMessage(Component message) { print(plain(message)); }
    };

    public ConsoleProxy(Path pluginsDir, String... serverNames) {
        this.pluginsDir = pluginsDir;
        for (String name : serverNames) {
            ServerInfo info = new ServerInfo(name);
            servers.put(name, () -> info);
        }
    }

    public static void main(String[] args) throws Exception {
        ConsoleProxy proxy = new ConsoleProxy(Path.of("plugins"), args);
        proxy.loadJars();
        proxy.fire(new ProxyInitializeEvent());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("shutdown"); ) {
            proxy.line(line);
        }
        proxy.fire(new ProxyShutdownEvent());
        System.exit(0);
    }

    /** Loads every jar in the plug-ins folder and each class in it annotated @Plugin. */
    private void loadJars() throws Exception {
        if (!Files.isDirectory(pluginsDir)) return;
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(pluginsDir, "*.jar")) {
            for (Path jar : jars) {
                ClassLoader loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, getClass().getClassLoader());
                try (JarFile file = new JarFile(jar.toFile())) {
                    for (JarEntry entry : Collections.list(file.entries())) {
                        String name = entry.getName();
                        // Every class file is loaded and checked for @Plugin, unlike Velocity,
                        // which reads the main class from the velocity-plugin.json descriptor in
                        // the jar.
                        if (!name.endsWith(".class") || name.contains("-")) continue;
                        Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader);
                        if (type.isAnnotationPresent(Plugin.class)) load(type);
                    }
                }
            }
        }
    }

    /** Creates the plug-in through Guice, with its logger and plugins/&lt;id&gt; folder, and registers it as a listener. */
    public Object load(Class<?> pluginClass) {
        String id = pluginClass.getAnnotation(Plugin.class).id();
        // Only these three bindings exist here, so a plug-in that injects PluginContainer,
        // EventManager, CommandManager or PluginManager fails to build, unlike Velocity, which
        // binds those as well.
        Object plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(pluginsDir.resolve(id));
        }).getInstance(pluginClass);
        register(plugin, plugin);
        return plugin;
    }

    // ==================== console lines ====================

    /** Runs one console line: join, send, quit, as, tab, or else a command from the console. */
    public void line(String line) {
        String text = line.stripLeading();
        String[] words = text.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> { }
                case "join" -> join(words[1], server(words[2]), Arrays.copyOfRange(words, 3, words.length));
                case "send" -> connect(player(words[1]), server(words[2]));
                case "quit" -> quit(player(words[1]));
                case "as" -> run(player(words[1]), text.trim().split("\\s+", 3)[2]);
                case "tab" -> tab(text.substring(4));
                default -> run(console, text.trim());
            }
        } catch (IllegalArgumentException e) {
            print(e.getMessage());
        } catch (IndexOutOfBoundsException e) {
            print("Missing arguments: " + line);
        }
    }

    private void join(String name, RegisteredServer server, String... permissions) {
        ConsolePlayer player = new ConsolePlayer(name, Set.copyOf(Arrays.asList(permissions)));
        players.put(player.getUniqueId(), player);
        PlayerChooseInitialServerEvent event = fire(new PlayerChooseInitialServerEvent(player, server));
        // A listener may have disconnected the player.
        if (!players.containsKey(player.getUniqueId())) return;
        event.getInitialServer().ifPresentOrElse(initial -> connect(player, initial),
                () -> print(name + " is on the proxy with no server"));
    }

    private void connect(ConsolePlayer player, RegisteredServer server) {
        String name = server.getServerInfo().getName();
        if (fire(new ServerPreConnectEvent(player, server)).getResult().isAllowed()) {
            player.current = server;
            print(player.getUsername() + " connected to " + name);
        } else {
            print(player.getUsername() + " was denied a connection to " + name);
        }
    }

    private void quit(ConsolePlayer player) {
        if (players.remove(player.getUniqueId()) != null) {
            fire(new DisconnectEvent(player));
            print(player.getUsername() + " left the proxy");
        }
    }

    private void run(CommandSource source, String commandLine) {
        String[] words = commandLine.split("\\s+");
        SimpleCommand command = commands.get(words[0].toLowerCase());
        Invocation invocation = new Invocation(source, Arrays.copyOfRange(words, 1, words.length));
        if (command == null) {
            source.sendMessage(Component.text("Unknown command: " + words[0]));
        } else if (!command.hasPermission(invocation)) {
            source.sendMessage(Component.text("You do not have permission to run this command."));
        } else {
            command.execute(invocation);
        }
    }

    /** Prints the console's suggestions; a trailing space starts a new, empty argument. */
    private void tab(String commandLine) {
        int space = commandLine.indexOf(' ');
        String alias = space < 0 ? commandLine : commandLine.substring(0, space);
        SimpleCommand command = commands.get(alias.toLowerCase());
        if (command == null) throw new IllegalArgumentException("Unknown command: " + alias);
        String[] args = space < 0 ? new String[0] : commandLine.substring(space + 1).split(" ", -1);
        print("Suggestions: " + String.join(" ", command.suggestAsync(new Invocation(console, args)).join()));
    }

    private ConsolePlayer player(String name) {
        return players.values().stream().filter(p -> p.getUsername().equalsIgnoreCase(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No player " + name));
    }

    private RegisteredServer server(String name) {
        return getServer(name).orElseThrow(() -> new IllegalArgumentException("No server " + name));
    }

    private static void print(String text) {
        System.out.println(text);
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    // ==================== ProxyServer ====================

    @Override public EventManager getEventManager() { return this; }
    @Override public CommandManager getCommandManager() { return this; }
    @Override public Optional<RegisteredServer> getServer(String name) { return Optional.ofNullable(servers.get(name)); }
    @Override public Optional<Player> getPlayer(UUID uuid) { return Optional.ofNullable(players.get(uuid)); }
    @Override public Collection<RegisteredServer> getAllServers() { return List.copyOf(servers.values()); }
    @Override public Collection<Player> getAllPlayers() { return List.copyOf(players.values()); }

    // ==================== EventManager ====================

    @Override
    public void register(Object plugin, Object listener) {
        // The plugin argument is ignored here, unlike Velocity, which files the listener under
        // that plug-in.
        listeners.add(listener);
    }

    /** Calls each @Subscribe method that takes the event, in the order registered, on the caller's thread. */
    public <E> E fire(E event) {
        // Handlers run at once and the event itself comes back, unlike Velocity, whose fire
        // returns a CompletableFuture, runs handlers on its own executor and orders them by each
        // @Subscribe order rather than by registration.
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (InvocationTargetException e) {
                        e.getCause().printStackTrace();
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return event;
    }

    // ==================== CommandManager ====================

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        List<String> aliases = new ArrayList<>(List.of(alias));
        return new CommandMeta.Builder() {
            @Override public CommandMeta.Builder aliases(String... more) { aliases.addAll(List.of(more)); return this; }
            // The owning plug-in is dropped here, unlike Velocity, which keeps it with the
            // command's meta.
            @Override public CommandMeta.Builder plugin(Object plugin) { return this; }
            @Override public CommandMeta build() { return () -> aliases; }
        };
    }

    @Override
    public void register(CommandMeta meta, Command command) {
        // Each command must be a SimpleCommand, so a BrigadierCommand or RawCommand throws
        // ClassCastException here, unlike Velocity, which accepts either.
        for (String alias : meta.getAliases()) commands.put(alias.toLowerCase(), (SimpleCommand) command);
    }

    private record Invocation(CommandSource source, String[] arguments) implements SimpleCommand.Invocation { }

    private final class ConsolePlayer implements Player {
        private final String name;
        private final UUID uuid;
        private final Set<String> permissions;
        private volatile RegisteredServer current;

        ConsolePlayer(String name, Set<String> permissions) {
            this.name = name;
            // Offline-mode style: the UUID follows from the name alone.
            this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            this.permissions = permissions;
        }

        @Override public UUID getUniqueId() { return uuid; }
        @Override public String getUsername() { return name; }
        @Override public boolean hasPermission(String permission) { return permissions.contains(permission); }
        @Override public void sendMessage(Component message) { print("[" + name + "] " + plain(message)); }
        @Override public void sendActionBar(Component message) { print("[" + name + " action bar] " + plain(message)); }

        @Override
        public Optional<ServerConnection> getCurrentServer() {
            return Optional.ofNullable(current).map(server -> server::getServerInfo);
        }

        @Override
        public void disconnect(Component reason) {
            print(name + " was disconnected: " + plain(reason));
            quit(this);
        }

        @Override
        public ConnectionRequestBuilder createConnectionRequest(RegisteredServer server) {
            return () -> connect(this, server);
        }
    }
}
