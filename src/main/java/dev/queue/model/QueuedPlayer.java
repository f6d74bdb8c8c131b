/*
 * Holds a waiting player's UUID and name, both set once in the constructor and only read
 * afterwards.
 */
package dev.queue.model;

import java.util.UUID;

/**
 * 排队中的玩家
 */
public class QueuedPlayer {

    private final UUID uuid;
    private final String name;

    public QueuedPlayer(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }
}
