/*
 * Keeps a FIFO waiting list and a pending-connection list per server and moves players through
 * them on a one-second scheduler tick. Callers add players with joinQueue and remove them with
 * leaveQueue; for servers in NORMAL mode each tick moves one head player to pending, while other
 * modes' waiting lists are drained only by pullPlayers or pullPlayer. Each tick then connects up
 * to connect-per-second pending players per server, marks them in beingConnected for three seconds
 * so the pre-connect listener lets them through, and shows waiting players their position on the
 * action bar. playerQueueMap links every waiting or pending player to their server, and start()
 * must run before any tick or connection happens.
 */
package dev.queue.manager;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import dev.queue.VelocityQueuePlugin;
import dev.queue.model.QueuedPlayer;
import dev.queue.model.ServerMode;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * 核心排队管理器 - 处理排队、拉取和连接逻辑
 */
public class QueueManager {

    private final VelocityQueuePlugin plugin;
    private final ProxyServer proxy;

    // Events, commands and the tick run on different threads, so the LinkedLists below are only
    // touched in synchronized methods.
    // 每个服务器一个排队列表
    private final Map<String, LinkedList<QueuedPlayer>> waitingQueues = new ConcurrentHashMap<>();
    // 每个服务器一个等待连接列表（已拉取但未执行实际连接的玩家）
    private final Map<String, LinkedList<QueuedPlayer>> pendingConnections = new ConcurrentHashMap<>();
    // UUID -> 排队服务器名 映射
    private final Map<UUID, String> playerQueueMap = new ConcurrentHashMap<>();
    // beingConnected 保护期（3秒）：封锁 ServerPreConnectEvent 误判
    private final Set<UUID> beingConnected = ConcurrentHashMap.newKeySet();

    /**
     * Null until start(); stop() tolerates that, and processPendingConnections also uses this
     * executor to schedule the beingConnected cleanup.
     */
    private ScheduledExecutorService scheduler;

    public QueueManager(VelocityQueuePlugin plugin) {
        this.plugin = plugin;
        this.proxy = plugin.getProxy();
    }

    public void start() {
        // A single daemon thread means ticks never overlap and the thread does not keep the JVM
        // alive.
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "VelocityQueue-Scheduler");
            t.setDaemon(true);
            return t;
        });
        // 每秒执行一次
        scheduler.scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.SECONDS);
    }

    public void stop() {
        if (scheduler != null) {
            // shutdown() stops further ticks; under the executor's default policy, already
            // scheduled three-second beingConnected removals still run.
            scheduler.shutdown();
        }
    }

    // ==================== 玩家操作 ====================

    public synchronized boolean joinQueue(Player player, String serverName) {
        // Unknown server: nothing changes, no message is sent and false is returned.
        Optional<RegisteredServer> serverOpt = proxy.getServer(serverName);
        if (serverOpt.isEmpty()) {
            return false;
        }

        // 如果已经在队列中，先移除
        leaveQueue(player.getUniqueId());

        // Appended at the tail, so the reported position equals the list length, e.g. a third
        // entrant sees position 3.
        QueuedPlayer queued = new QueuedPlayer(player.getUniqueId(), player.getUsername());
        waitingQueues.computeIfAbsent(serverName, k -> new LinkedList<>()).add(queued);
        playerQueueMap.put(player.getUniqueId(), serverName);

        int position = getPosition(player.getUniqueId());
        sendMessage(player, plugin.getConfig().getMessage("queue-joined",
                "%server%", serverName,
                "%position%", String.valueOf(position)));

        plugin.getLogger().info("[Queue] {} joined queue for {} (position #{})",
                player.getUsername(), serverName, position);
        return true;
    }

    public synchronized void leaveQueue(UUID uuid) {
        // Removing the map entry first also tells us whether the player is in any list; without an
        // entry there is nothing to clean.
        String serverName = playerQueueMap.remove(uuid);
        if (serverName == null) return;

        // 从等待列表移除
        LinkedList<QueuedPlayer> queue = waitingQueues.get(serverName);
        if (queue != null) {
            // Both lists are checked because a player may already have been moved to pending for
            // that server.
            queue.removeIf(p -> p.getUuid().equals(uuid));
        }

        // 从待连接列表移除
        LinkedList<QueuedPlayer> pending = pendingConnections.get(serverName);
        if (pending != null) {
            pending.removeIf(p -> p.getUuid().equals(uuid));
        }
    }

    // ==================== 拉取操作 ====================

    /**
     * 从指定服务器队列头部拉取N个玩家，放入pendingConnections
     */
    public synchronized int pullPlayers(String serverName, int count) {
        LinkedList<QueuedPlayer> queue = waitingQueues.get(serverName);
        // Returns 0 and logs nothing for a missing or empty queue.
        if (queue == null || queue.isEmpty()) return 0;

        int pulled = 0;
        LinkedList<QueuedPlayer> pending = pendingConnections.computeIfAbsent(serverName, k -> new LinkedList<>());

        // Stops early when the queue runs out, e.g. count 10 with 4 waiting pulls 4; pulled
        // players keep their playerQueueMap entry, so getPosition now returns -1 for them while
        // leaveQueue can still remove them.
        for (int i = 0; i < count && !queue.isEmpty(); i++) {
            QueuedPlayer qp = queue.poll();
            pending.add(qp);
            pulled++;
        }

        plugin.getLogger().info("[Queue] Pulled {} players to server {}", pulled, serverName);
        return pulled;
    }

    /**
     * 拉取特定玩家
     */
    public synchronized String pullPlayer(String playerName) {
        String targetServer = null;
        QueuedPlayer target = null;

        // Names are compared ignoring case, and the search stops at the first match found.
        for (Map.Entry<String, LinkedList<QueuedPlayer>> entry : waitingQueues.entrySet()) {
            String serverName = entry.getKey();
            LinkedList<QueuedPlayer> queue = entry.getValue();

            for (QueuedPlayer qp : queue) {
                if (qp.getName().equalsIgnoreCase(playerName)) {
                    target = qp;
                    targetServer = serverName;
                    break;
                }
            }
            if (target != null) break;
        }

        if (target == null) return null;

        // 从队列中移除并放入pending
        waitingQueues.get(targetServer).remove(target);
        // Placed at the head of pending, so this player is the first connected on the next tick,
        // ahead of earlier pulls.
        pendingConnections.computeIfAbsent(targetServer, k -> new LinkedList<>())
                .addFirst(target); // 插队放到前面

        plugin.getLogger().info("[Queue] Pulled player {} to server {}", playerName, targetServer);
        return targetServer;
    }

    // ==================== 每秒定时任务 ====================

    private synchronized void tick() {
        // The whole tick holds the lock shared with join, leave and pull, so no list changes
        // mid-iteration; catching here matters because scheduleAtFixedRate cancels all further
        // runs once a run throws.
        try {
            // 1. 对NORMAL模式服务器：每秒从队列头部拉取1人到等待连接
            processNormalQueues();

            // 2. 对所有服务器：处理pendingConnections的实际连接
            processPendingConnections();

            // 3. 对排队中的玩家发送位置信息
            broadcastPositions();

        } catch (Exception e) {
            plugin.getLogger().error("[Queue] Error during tick", e);
        }
    }

    private void processNormalQueues() {
        for (Map.Entry<String, LinkedList<QueuedPlayer>> entry : waitingQueues.entrySet()) {
            String serverName = entry.getKey();
            // getServerMode returns NORMAL for unlisted servers, so their lists also drain one per
            // second.
            ServerMode mode = plugin.getConfig().getServerMode(serverName);

            if (mode != ServerMode.NORMAL) continue;

            LinkedList<QueuedPlayer> queue = entry.getValue();
            if (queue.isEmpty()) continue;

            Optional<RegisteredServer> serverOpt = proxy.getServer(serverName);
            // While the server is unregistered its players stay waiting.
            if (serverOpt.isEmpty()) continue;

            // 每秒从队列头部拉取1人
            QueuedPlayer head = queue.poll();
            if (head != null) {
                pendingConnections.computeIfAbsent(serverName, k -> new LinkedList<>()).add(head);
            }
        }
    }

    private void processPendingConnections() {
        // Read every tick, so a config reload takes effect without restarting the scheduler.
        int connectPerSecond = plugin.getConfig().getConnectPerSecond();

        for (Map.Entry<String, LinkedList<QueuedPlayer>> entry : pendingConnections.entrySet()) {
            String serverName = entry.getKey();
            LinkedList<QueuedPlayer> pending = entry.getValue();

            Optional<RegisteredServer> serverOpt = proxy.getServer(serverName);
            // If the server is no longer registered, its pending players stay pending until it
            // returns.
            if (serverOpt.isEmpty()) continue;
            RegisteredServer server = serverOpt.get();

            int connected = 0;
            while (connected < connectPerSecond && !pending.isEmpty()) {
                QueuedPlayer qp = pending.poll();
                if (qp == null) break;

                // 从排队映射移除
                playerQueueMap.remove(qp.getUuid());

                // 查找玩家
                Optional<Player> playerOpt = proxy.getPlayer(qp.getUuid());
                // Offline players are dropped without counting toward the limit, e.g. with a limit
                // of 5 and 2 offline entries, up to 7 are polled.
                if (playerOpt.isEmpty()) continue; // 玩家已离线

                // beingConnected is filled before the request fires so the ServerPreConnectEvent
                // it triggers passes the listener; the removal three seconds later runs on the
                // scheduler thread.
                Player player = playerOpt.get();
                sendMessage(player, plugin.getConfig().getMessage("pull-success",
                        "%server%", serverName));

                // 标记为正在进入目标服务器（保护期3秒，封锁ServerPreConnectEvent）
                beingConnected.add(qp.getUuid());

                // 发起实际连接 — 使用 fireAndForget
                player.createConnectionRequest(server).fireAndForget();

                // 3秒后自动从保护期移除
                scheduler.schedule(() -> beingConnected.remove(qp.getUuid()), 3, TimeUnit.SECONDS);

                connected++;

                plugin.getLogger().info("[Queue] Connected {} to {}", qp.getName(), serverName);
            }
        }
    }

    private void broadcastPositions() {
        for (Map.Entry<String, LinkedList<QueuedPlayer>> entry : waitingQueues.entrySet()) {
            String serverName = entry.getKey();
            List<QueuedPlayer> queue = entry.getValue();

            // Only waiting players are shown; each position is found by rescanning the list from
            // the head, counting from 1.
            for (QueuedPlayer qp : queue) {
                Optional<Player> playerOpt = proxy.getPlayer(qp.getUuid());
                if (playerOpt.isEmpty()) continue;

                Player player = playerOpt.get();
                int pos = getPosition(player.getUniqueId());
                // Skips players whose mapping no longer points at a list containing them.
                if (pos < 0) continue;

                // 发送动作栏消息
                player.sendActionBar(LegacyComponentSerializer.legacySection()
                        .deserialize(plugin.getConfig()
                        .getMessage("queue-position", "%position%", String.valueOf(pos), "%server%", serverName)));
            }
        }
    }

    // ==================== 工具方法 ====================

    /**
     * 获取玩家在队列中的位置
     */
    public synchronized int getPosition(UUID uuid) {
        String serverName = playerQueueMap.get(uuid);
        if (serverName == null) return -1;

        LinkedList<QueuedPlayer> queue = waitingQueues.get(serverName);
        if (queue == null) return -1;

        // Positions are 1-based; -1 means not queued, list missing, or already moved to pending.
        int pos = 1;
        for (QueuedPlayer qp : queue) {
            if (qp.getUuid().equals(uuid)) return pos;
            pos++;
        }
        return -1;
    }

    /**
     * Not synchronized; it relies on the concurrent map and is true for waiting and pending
     * players alike.
     */
    public boolean isInQueue(UUID uuid) {
        return playerQueueMap.containsKey(uuid);
    }

    /**
     * True only during the three seconds after the queue opens a connection for this player.
     */
    public boolean isBeingConnected(UUID uuid) {
        return beingConnected.contains(uuid);
    }

    public String getQueueServer(UUID uuid) {
        // Null when the player is neither waiting nor pending.
        return playerQueueMap.get(uuid);
    }

    public synchronized int getQueueSize(String serverName) {
        LinkedList<QueuedPlayer> queue = waitingQueues.get(serverName);
        return queue == null ? 0 : queue.size();
    }

    private void sendMessage(Player player, String message) {
        // Messages carry '§' codes from ConfigManager, so they are parsed with the legacy section
        // serializer.
        player.sendMessage(LegacyComponentSerializer.legacySection().deserialize(message));
    }
}
