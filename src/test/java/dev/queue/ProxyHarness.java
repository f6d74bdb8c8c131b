package dev.queue;

import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpServer;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import standin.ConsoleProxy;

/**
 * Starts the plug-in in the console proxy of stubs/velocity, in-process, with the servers lobby,
 * survival and event, and reads what the proxy and the plug-in's log print.
 */
final class ProxyHarness implements AutoCloseable {

    static final String URL_PROPERTY = "velocityqueue.update-url";
    private static final PrintStream STDOUT = System.out;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private int seen;
    final ConsoleProxy proxy;
    final VelocityQueuePlugin plugin;
    final Path configFile;

    /** config: written as plugins/velocityqueue/config.yml before the start, or null for none. */
    ProxyHarness(Path pluginsDir, String config) throws IOException {
        configFile = pluginsDir.resolve("velocityqueue").resolve("config.yml");
        if (config != null) {
            Files.createDirectories(configFile.getParent());
            Files.writeString(configFile, config);
        }
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        proxy = new ConsoleProxy(pluginsDir, "lobby", "survival", "event");
        plugin = (VelocityQueuePlugin) proxy.load(VelocityQueuePlugin.class);
        proxy.fire(new ProxyInitializeEvent());
    }

    /** Runs console lines and returns what was printed meanwhile. */
    String run(String... lines) {
        int from = output().length();
        for (String line : lines) proxy.line(line);
        return output().substring(from);
    }

    /** Waits at most five seconds for text printed after the last text awaited. */
    void await(String text) throws InterruptedException {
        for (long end = System.nanoTime() + 5_000_000_000L; ; Thread.sleep(20)) {
            int at = output().indexOf(text, seen);
            if (at >= 0) {
                seen = at + text.length();
                return;
            }
            if (System.nanoTime() > end) fail("Not printed: " + text + "\n" + output());
        }
    }

    String output() {
        return out.toString(StandardCharsets.UTF_8);
    }

    UUID uuid(String name) {
        return proxy.getAllPlayers().stream().filter(p -> p.getUsername().equals(name)).findFirst()
                .orElseThrow().getUniqueId();
    }

    @Override
    public void close() {
        proxy.fire(new ProxyShutdownEvent());
        System.setOut(STDOUT);
    }

    /** Answers every request with status and body on a loopback port, where the update check then asks. */
    static AutoCloseable serveVersion(int status, String body) throws IOException {
        String before = System.getProperty(URL_PROPERTY);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.setProperty(URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/version");
        return () -> {
            server.stop(0);
            System.setProperty(URL_PROPERTY, before);
        };
    }
}
