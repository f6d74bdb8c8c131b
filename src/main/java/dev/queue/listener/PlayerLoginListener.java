/*
 * Velocity event subscriber that decides, when a player joins the proxy or switches servers,
 * whether the connection goes through or the player is diverted into QueueManager's queue, and
 * drops them from the queue on disconnect. Both connect handlers apply the same checks in order:
 * bypass permission, connections started by the queue itself (switches only), whether the target
 * is listed in config, queue.use permission, then priority permission. A player is queued only
 * after passing every early exit.
 */
package dev.queue.listener;

import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.PlayerChooseInitialServerEvent;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import dev.queue.VelocityQueuePlugin;

import java.util.Optional;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * 玩家登录/断开监听器
 */
public class PlayerLoginListener {

    private final VelocityQueuePlugin plugin;

    public PlayerLoginListener(VelocityQueuePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * 玩家首次选择服务器
     * PlayerChooseInitialServerEvent 在玩家首次连接到子服务器时触发
     */
    @Subscribe(order = PostOrder.NORMAL)
    public void onChooseInitialServer(PlayerChooseInitialServerEvent event) {
        Player player = event.getPlayer();
        Optional<RegisteredServer> target = event.getInitialServer();
        // Nothing to queue when no initial server was chosen.
        if (target.isEmpty()) return;

        String serverName = target.get().getServerInfo().getName();

        // 权限绕过组检查
        if (player.hasPermission("queue.bypass")) {
            return;
        }

        // 检查服务器是否需要排队
        if (!isQueuedServer(serverName)) {
            return;
        }

        // 检查是否有权限使用队列
        if (!player.hasPermission("queue.use")) {
            // At login the player is disconnected with the no-permission message, whereas on a
            // server switch the connection is only denied and a chat message sent.
            player.disconnect(LegacyComponentSerializer.legacySection()
                    .deserialize(plugin.getConfig().getMessage("no-permission")));
            return;
        }

        // 拥有优先权限 - 直接放行
        if (player.hasPermission("queue.priority")) {
            return;
        }

        // 普通玩家 - 设置 initialServer 为 null 阻止自动连接，然后加入缓慢队列
        // PlayerChooseInitialServerEvent 不能用 setResult(denied())
        event.setInitialServer(null);
        // joinQueue returns false without queuing when the proxy has no server by that name.
        plugin.getQueueManager().joinQueue(player, serverName);
    }

    /**
     * 拦截服务器切换
     */
    @Subscribe(order = PostOrder.NORMAL)
    public void onServerPreConnect(ServerPreConnectEvent event) {
        Player player = event.getPlayer();

        // 权限绕过组检查
        if (player.hasPermission("queue.bypass")) {
            return;
        }

        // 排队系统触发的连接 — 直接放行，不重复拦截
        if (plugin.getQueueManager().isBeingConnected(player.getUniqueId())) {
            return;
        }

        RegisteredServer target = event.getOriginalServer();
        String serverName = target.getServerInfo().getName();

        // 检查服务器是否需要排队
        if (!isQueuedServer(serverName)) {
            return;
        }

        // 检查是否有权限使用队列
        if (!player.hasPermission("queue.use")) {
            event.setResult(ServerPreConnectEvent.ServerResult.denied());
            player.sendMessage(LegacyComponentSerializer.legacySection()
                    .deserialize(plugin.getConfig().getMessage("no-permission")));
            return;
        }

        // 拥有优先权限 - 直接放行
        if (player.hasPermission("queue.priority")) {
            return;
        }

        // 普通玩家 - 取消连接，加入缓慢队列
        event.setResult(ServerPreConnectEvent.ServerResult.denied());
        plugin.getQueueManager().joinQueue(player, serverName);
    }

    /**
     * 玩家断开连接 - 从队列中移除
     */
    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        // leaveQueue returns at once for players who are not queued.
        plugin.getQueueManager().leaveQueue(event.getPlayer().getUniqueId());
    }

    private boolean isQueuedServer(String serverName) {
        return plugin.getConfig().isQueuedServer(serverName);
    }
}
