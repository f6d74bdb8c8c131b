package dev.queue.util;

import dev.queue.VelocityQueuePlugin;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

/**
 * 更新检查 - Fetches the latest version number once and logs whether this version is behind.
 */
public class UpdateChecker {

    // Plain text holding the latest version, e.g. "1.2.0". The system property
    // velocityqueue.update-url points the check elsewhere.
    private static final String UPDATE_URL = "https://example.com/velocityqueue/latest-version.txt";

    private final VelocityQueuePlugin plugin;
    private final String currentVersion;

    public UpdateChecker(VelocityQueuePlugin plugin, String currentVersion) {
        this.plugin = plugin;
        this.currentVersion = currentVersion;
    }

    public void checkAsync() {
        // Returns at once. The request runs on other threads, and every failure (bad address, no
        // answer, bad status, text that is no version) ends in the warning below, never in the proxy.
        String url = System.getProperty("velocityqueue.update-url", UPDATE_URL);
        CompletableFuture.supplyAsync(() -> HttpRequest.newBuilder(URI.create(url))
                        .timeout(Duration.ofSeconds(10)).build())
                .thenCompose(request -> HttpClient.newHttpClient()
                        .sendAsync(request, HttpResponse.BodyHandlers.ofString()))
                .thenAccept(this::report)
                .exceptionally(e -> {
                    plugin.getLogger().warn("Could not check for updates: {}", e.getMessage());
                    return null;
                });
    }

    private void report(HttpResponse<String> response) {
        if (response.statusCode() != 200) {
            throw new IllegalStateException("HTTP status " + response.statusCode());
        }
        String latest = response.body().trim();
        if (compare(latest, currentVersion) > 0) {
            plugin.getLogger().warn("A newer version of VelocityQueue is available: {} (running {})",
                    latest, currentVersion);
        } else {
            plugin.getLogger().info("VelocityQueue is up to date ({}).", currentVersion);
        }
    }

    // Compares by numeric parts, so 1.1.10 is newer than 1.1.9. A missing part counts as 0, and a
    // part that is no number throws.
    private static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0,
                    i < y.length ? Integer.parseInt(y[i]) : 0);
            if (diff != 0) return diff;
        }
        return 0;
    }
}
