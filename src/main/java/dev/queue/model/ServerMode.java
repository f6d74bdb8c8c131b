package dev.queue.model;

/**
 * How a queued server lets players in. NORMAL queues advance by themselves, one player a second.
 * PULL_ONLY queues move only when an admin pulls players with /pull.
 */
public enum ServerMode {
    NORMAL,
    PULL_ONLY
}
