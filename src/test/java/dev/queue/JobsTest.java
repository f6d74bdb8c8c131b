/*
 * Runs the plug-in end to end in the in-process console proxy with the bundled config.yml, where
 * survival is a normal queue, event a pull-only queue and lobby is not queued. Each test gets a
 * fresh harness in a temporary plugins folder, closed afterwards. run returns only what its
 * console lines printed. await waits for what later ticks print and searches past the previous
 * match, so a chain of awaits also fixes the order.
 */
package dev.queue;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test for each job of the plug-in, run with the default config.yml. */
class JobsTest {

    @TempDir
    Path dir;
    ProxyHarness h;

    @BeforeEach
    void start() throws Exception {
        // Passing no config leaves the data folder empty, so the plug-in must write its bundled
        // config.yml on start.
        h = new ProxyHarness(dir, null);
    }

    @AfterEach
    void stop() {
        h.close();
    }

    @Test
    void startCopiesConfigAndRegistersEverything() throws Exception {
        try (InputStream bundled = getClass().getResourceAsStream("/config.yml")) {
            assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(h.configFile));
        }
        h.await("VelocityQueue is ready! Throttle: 5/s | Servers: [");
        assertTrue(h.run("qpull list").contains("--- Queue Status ---"));
        assertTrue(h.run("vqueue version").contains("VelocityQueue v1.1.1"));
        assertTrue(h.run("vq").contains("/queue reload"));
        // A join line names the player, the first server and the permissions granted.
        assertTrue(h.run("join alice survival queue.use").contains("You joined the queue"));
    }

    @Test
    void updateCheckAtStartLogsNewerVersion() throws Exception {
        // The update check runs at start, so a new harness is made only once the answer server is
        // up and the update address points at it.
        h.close();
        try (AutoCloseable server = ProxyHarness.serveVersion(200, "1.2.0\n")) {
            h = new ProxyHarness(dir, null);
            h.await("A newer version of VelocityQueue is available: 1.2.0 (running 1.1.1)");
        }
    }

    @Test
    void firstJoinToQueuedServerIsHeldAndQueued() {
        String out = h.run("join alice survival queue.use", "join bob survival queue.use");
        assertTrue(out.contains("[alice] You joined the queue for survival. Position: #1"), out);
        assertTrue(out.contains("[bob] You joined the queue for survival. Position: #2"), out);
        // A queued first server is cleared, leaving alice on the proxy with no server until her
        // turn.
        assertTrue(out.contains("alice is on the proxy with no server"), out);
        assertFalse(out.contains("alice connected"), out);

        out = h.run("join carol survival");
        assertTrue(out.contains("carol was disconnected: You do not have permission to do that."), out);
    }

    @Test
    void switchToQueuedServerIsDeniedAndQueued() {
        h.run("join alice lobby queue.use");
        String out = h.run("send alice event");
        // A switch to the pull-only event is denied and turned into a queue entry instead.
        assertTrue(out.contains("alice was denied a connection to event"), out);
        assertTrue(out.contains("[alice] You joined the queue for event. Position: #1"), out);
    }

    @Test
    void normalQueueAdvancesOneASecondAndPullOnlyWaits() throws Exception {
        h.run("join alice survival queue.use", "join bob survival queue.use", "join erin event queue.use");
        // The awaits fix the order: alice connects, then bob reaches #1 and connects, while erin
        // in the pull-only event stays at #1.
        h.await("[alice] Connecting you to survival...");
        h.await("alice connected to survival");
        h.await("[bob action bar] Queue position #1 for survival");
        h.await("bob connected to survival");
        h.await("[erin action bar] Queue position #1 for event");
        assertFalse(h.output().contains("erin connected"));
    }

    @Test
    void disconnectLeavesTheQueue() {
        h.run("join alice event queue.use", "join bob event queue.use", "quit alice");
        assertEquals(1, h.plugin.getQueueManager().getPosition(h.uuid("bob")));
        assertTrue(h.run("pull alice").contains("Player alice is not waiting in any queue."));
    }

    @Test
    void pullCountTakesPlayersFromTheHead() throws Exception {
        h.run("join a event queue.use", "join b event queue.use", "join c event queue.use");
        // Event is pull-only, so only the pull moves anyone, taking a and b from the head.
        assertTrue(h.run("pull 2 event").contains("Pulled 2 player(s) from the queue for event."));
        h.await("a connected to event");
        h.await("b connected to event");
        assertEquals(1, h.plugin.getQueueManager().getPosition(h.uuid("c")));
    }

    @Test
    void pullPlayerByName() throws Exception {
        h.run("join a event queue.use", "join b event queue.use");
        // The name is matched regardless of case, and the reply echoes it as typed.
        assertTrue(h.run("qpull B").contains("Pulled B to the front for event."));
        h.await("b connected to event");
        assertEquals(1, h.plugin.getQueueManager().getPosition(h.uuid("a")));
        assertTrue(h.run("pull zed").contains("Player zed is not waiting in any queue."));
    }

    @Test
    void pullListAndHelp() {
        // A waiting player named list cannot be pulled by name: "list" lists.
        h.run("join list event queue.use");
        String out = h.run("pull list");
        assertTrue(out.contains("event [PULL_ONLY]: 1 waiting"), out);
        // Survival, with nobody waiting, is left out of the bare list, but the list for a single
        // server reports zero.
        assertFalse(out.contains("survival"), out);
        assertTrue(h.run("pull list survival").contains("Queue for survival: 0 players waiting."));
        assertTrue(h.run("pull").contains("/pull list [server] - Show queue status"));
    }

    @Test
    void queueListShowsEveryConfiguredServer() {
        h.run("join alice event queue.use");
        String out = h.run("vq list");
        // Unlike pull list, every queued server shows here, even with nobody waiting.
        assertTrue(out.contains("» survival [NORMAL] — 0 players waiting"), out);
        assertTrue(out.contains("» event [PULL_ONLY] — 1 player waiting"), out);
        assertTrue(h.run("as alice vq list").contains("[alice] You do not have permission to do that."));
    }

    @Test
    void reloadAppliesTheEditedConfig() throws Exception {
        h.run("join bob event queue.use");
        // The new file drops survival, makes event normal in lower case, lowers the throttle to 2
        // and replaces one message.
        Files.writeString(h.configFile, """
                servers:
                  event: {mode: normal}
                pull: {connect-per-second: 2}
                messages: {queue-joined: "&bIn line for %server%"}
                """);
        assertTrue(h.run("queue reload").contains("Configuration reloaded successfully!"));
        assertEquals(2, h.plugin.getConfig().getConnectPerSecond());
        // Bob stays queued over the reload and is now moved by the normal ticks.
        h.await("bob connected to event");
        assertTrue(h.run("join carol event queue.use").contains("[carol] In line for event"));
        // Survival is no longer queued, so dave connects without any permission.
        assertTrue(h.run("join dave survival").contains("dave connected to survival"));
    }

    @Test
    void versionAndHelp() {
        assertTrue(h.run("queue version").contains("VelocityQueue v1.1.1 — by ExampleAuthor"));
        assertTrue(h.run("queue nonsense").contains("--- VelocityQueue v1.1.1 ---"));
    }

    @Test
    void tabCompletion() {
        h.run("join alice lobby");
        // After pull the suggestions are list, three preset counts and online player names, alice
        // included though she waits in no queue.
        assertTrue(h.run("tab pull ").contains("Suggestions: list 10 50 100 alice"));
        // Server names are filtered by the typed prefix, and the newline shows survival is the
        // only one.
        assertTrue(h.run("tab pull 5 su").contains("Suggestions: survival\n"));
        assertTrue(h.run("tab vq RE").contains("Suggestions: reload\n"));
        assertTrue(h.run("tab vq list ").contains("Suggestions: \n"));
    }

    @Test
    void shutdownStopsTheQueueAndSaysGoodbye() throws Exception {
        h.run("join alice event queue.use");
        h.await("[alice action bar]");
        h.proxy.fire(new ProxyShutdownEvent());
        h.await("VelocityQueue disabled. Goodbye!");
        // Waiting longer than a second gives any tick still scheduled time to print, and none may
        // print after the goodbye.
        Thread.sleep(1500);
        assertFalse(h.output().substring(h.output().indexOf("Goodbye!")).contains("[alice action bar]"));
    }
}
