/*
 * Checks the rules beneath the jobs, with one nested group each for config loading, the queue, the
 * join and switch listener, the commands and the update check. Each test starts its own harness
 * through start, which keeps it in h so the shared teardown shuts it down; h stays null if a test
 * fails before starting. Most queue tests use the PULL_ONLY template, where both queued servers
 * wait for pulls so nothing moves on its own, and the count placeholder sets connect-per-second.
 */
package dev.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.queue.config.ConfigManager;
import dev.queue.manager.QueueManager;
import dev.queue.model.ServerMode;
import dev.queue.util.UpdateChecker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules that the jobs rest on, grouped by the part that holds them. */
class RulesTest {

    static final String PULL_ONLY = """
            servers:
              survival: {mode: PULL_ONLY}
              event: {mode: PULL_ONLY}
            pull: {connect-per-second: %d}
            """;

    @TempDir
    Path dir;
    ProxyHarness h;

    ProxyHarness start(String config) throws Exception {
        return h = new ProxyHarness(dir, config);
    }

    @AfterEach
    void stop() {
        if (h != null) h.close();
    }

    @Nested
    class Config {

        @Test
        void modesIgnoreCaseAndUnknownOnesGiveNormal() throws Exception {
            // The YAML is in flow style; the lower-case mode is accepted, and the unknown one
            // still makes survival a queued server, only as NORMAL, with a warning.
            ConfigManager config = start("servers: {event: {mode: pull_only}, survival: {mode: fast}}").plugin.getConfig();
            assertEquals(ServerMode.PULL_ONLY, config.getServerMode("event"));
            assertEquals(ServerMode.NORMAL, config.getServerMode("survival"));
            assertTrue(config.isQueuedServer("survival"));
            h.await("Unknown mode 'fast' for server 'survival', defaulting to NORMAL");
        }

        @Test
        void missingMessagesAndPlaceholderPairs() throws Exception {
            // This messages section lacks queue-joined, and the missing key is reported in place
            // of the text; getMessage pairs each placeholder with the value after it.
            ConfigManager config = start(PULL_ONLY.formatted(5) + "messages: {m: '%a% and %b%'}").plugin.getConfig();
            assertTrue(h.run("join alice event queue.use").contains("[alice] Missing message: queue-joined"));
            // A trailing key without a value is left alone.
            assertEquals("1 and %b%", config.getMessage("m", "%a%", "1", "%b%"));
        }

        @Test
        void existingFileIsKeptAndReloadDropsRemovedServers() throws Exception {
            String edited = PULL_ONLY.formatted(3);
            start(edited);
            // A config already present at start is kept as it is, not replaced by the bundled one.
            assertEquals(edited, Files.readString(h.configFile));
            Files.writeString(h.configFile, "servers: {survival: {mode: NORMAL}}");
            h.run("queue reload");
            assertEquals(Set.of("survival"), h.plugin.getConfig().getQueuedServers());
            // After the reload drops event, bob, with no permission at all, connects straight to
            // it.
            assertTrue(h.run("join bob event").contains("bob connected to event"));
        }
    }

    @Nested
    class Queue {

        @Test
        void joiningRules() throws Exception {
            QueueManager queue = start(PULL_ONLY.formatted(5)).plugin.getQueueManager();
            // The last line sends a, already waiting for event, to event again.
            h.run("join a event queue.use", "join b event queue.use", "send a event");
            // Rejoining the same queue goes to the back.
            assertEquals(1, queue.getPosition(h.uuid("b")));
            assertEquals(2, queue.getPosition(h.uuid("a")));
            // One queue a player: joining another leaves the first.
            h.run("send a survival");
            assertEquals("survival", queue.getQueueServer(h.uuid("a")));
            assertEquals(1, queue.getQueueSize("event"));
            // A server the proxy does not know is not queued.
            assertFalse(queue.joinQueue(h.proxy.getPlayer(h.uuid("b")).orElseThrow(), "nowhere"));
            assertEquals("event", queue.getQueueServer(h.uuid("b")));
        }

        @Test
        void pulledPlayerGoesFirstAndPositionsCountWaitingOnly() throws Exception {
            QueueManager queue = start(PULL_ONLY.formatted(5)).plugin.getQueueManager();
            h.run("join a event queue.use", "join b event queue.use", "join c event queue.use", "join d event queue.use");
            h.run("pull 2 event", "pull c");
            // Pulled players leave the waiting count, so a reads -1, and d, behind only the pulled
            // c, is #1.
            assertEquals(-1, queue.getPosition(h.uuid("a")));
            assertEquals(1, queue.getPosition(h.uuid("d")));
            // The player pulled by name connects before the two pulled earlier by count.
            h.await("c connected to event");
            h.await("a connected to event");
            h.await("b connected to event");
        }

        @Test
        void connectPerSecondLimitsEachTick() throws Exception {
            start(PULL_ONLY.formatted(1));
            // With a limit of one per tick, a and b, pulled together, must connect in separate
            // ticks, so more than half a second apart.
            h.run("join a event queue.use", "join b event queue.use", "pull 2 event");
            h.await("a connected to event");
            long first = System.nanoTime();
            h.await("b connected to event");
            assertTrue(System.nanoTime() - first > 500_000_000L, "b connected in the same tick as a");
        }

        @Test
        void joinsWhileTheTickWalksTheQueueLoseNoOne() throws Exception {
            start(PULL_ONLY.formatted(5));
            int joined = 0;
            // For two and a half seconds, bursts of 100 joins every 50 ms overlap the ticks that
            // walk the queue.
            for (long end = System.nanoTime() + 2_500_000_000L; System.nanoTime() < end; Thread.sleep(50)) {
                for (int i = 0; i < 100; i++) h.run("join p" + joined++ + " event queue.use");
            }
            h.await("[p0 action bar]");
            assertTrue(h.run("pull list event").contains("Queue for event: " + joined + " players waiting."));
            // Every join must be counted, and no tick may have failed.
            assertFalse(h.output().contains("Error during tick"));
        }
    }

    @Nested
    class Listener {

        @Test
        void initialServerChecks() throws Exception {
            // Either queue.bypass, or queue.use together with queue.priority, connects straight to
            // survival; lobby is not queued, and queue.priority alone gets c disconnected.
            String out = start(null).run("join a survival queue.bypass", "join b lobby",
                    "join c survival queue.priority", "join d survival queue.use queue.priority");
            assertTrue(out.contains("a connected to survival"), out);
            assertTrue(out.contains("b connected to lobby"), out);
            assertTrue(out.contains("c was disconnected: You do not have permission to do that."), out);
            assertTrue(out.contains("d connected to survival"), out);
        }

        @Test
        void switchChecks() throws Exception {
            start(null).run("join e lobby queue.bypass", "join f lobby", "join g lobby queue.use queue.priority");
            // The same rules hold on a switch: f, lacking queue.use, gets the refusal, stays off
            // event and is not queued.
            String out = h.run("send e event", "send f event", "send g event");
            assertTrue(out.contains("e connected to event"), out);
            assertTrue(out.contains("[f] You do not have permission to do that.\nf was denied a connection to event"), out);
            assertTrue(out.contains("g connected to event"), out);
            assertFalse(h.plugin.getQueueManager().isInQueue(h.uuid("f")));
        }
    }

    @Nested
    class Commands {

        @Test
        void pullCountErrors() throws Exception {
            start(null);
            assertTrue(h.run("pull 0 event").contains("Count must be a positive number."));
            assertTrue(h.run("pull 2").contains("Usage: /pull <count> <server>"));
            assertTrue(h.run("pull 1 nowhere").contains("Server nowhere does not exist."));
            assertTrue(h.run("pull 1 event").contains("The queue for event is empty."));
            // Out of int range: taken as a player name.
            assertTrue(h.run("pull 3000000000").contains("Player 3000000000 is not waiting in any queue."));
        }

        @Test
        void pullCountWithoutServerUsesThePlayersOwn() throws Exception {
            // Admin, holding queue.bypass, connects to event, while x and y wait for it.
            start(null).run("join admin event queue.bypass queue.admin", "join x event queue.use",
                    "join y event queue.use queue.admin");
            assertTrue(h.run("as admin pull 1").contains("[admin] Pulled 1 player(s) from the queue for event."));
            // The server comes from where the sender is connected: y waits for event but is on no
            // server, so no target is found.
            assertTrue(h.run("as y pull 1").contains("[y] Could not determine target server."));
        }

        @Test
        void permissionChecks() throws Exception {
            start(null).run("join p lobby");
            // The command's own permission check gives a different refusal than the reload check
            // inside it, and version needs no permission.
            assertTrue(h.run("as p pull list").contains("[p] You do not have permission to run this command."));
            assertTrue(h.run("as p queue reload").contains("[p] You do not have permission to do that."));
            assertTrue(h.run("as p queue version").contains("[p] VelocityQueue v1.1.1"));
        }
    }

    @Nested
    class Updates {

        @Test
        void newerCurrentAndFailedAnswers() throws Exception {
            start(null);
            // 1.1.10 beats 1.1.9 because the parts compare as numbers.
            check(200, "1.1.10", "1.1.9", "A newer version of VelocityQueue is available: 1.1.10 (running 1.1.9)");
            // The trailing newline is trimmed, so equal versions count as up to date.
            check(200, "1.1.1\n", "1.1.1", "VelocityQueue is up to date (1.1.1).");
            // 1.1 reads as 1.1.0, which is newer than 1.0.9.
            check(200, "1.0.9", "1.1", "VelocityQueue is up to date (1.1).");
            // A bad status or a non-numeric body throws inside the chain, and the warning text
            // starts with the class of that exception.
            check(404, "1.2.0", "1.1.1", "Could not check for updates: java.lang.IllegalStateException: HTTP status 404");
            check(200, "latest", "1.1.1", "Could not check for updates: java.lang.NumberFormatException");
            new UpdateChecker(h.plugin, "1.1.1").checkAsync();
            // This check finds no server answering and logs the connection failure.
            h.await("Could not check for updates: java.net.ConnectException");
        }

        void check(int status, String body, String current, String logged) throws Exception {
            // Closing stops the server before the next check starts its own.
            try (AutoCloseable server = ProxyHarness.serveVersion(status, body)) {
                new UpdateChecker(h.plugin, current).checkAsync();
                h.await(logged);
            }
        }
    }
}
