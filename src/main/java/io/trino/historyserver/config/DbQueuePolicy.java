package io.trino.historyserver.config;

/**
 * Queue overflow policy used when the bounded DB event queue is full.
 */
public enum DbQueuePolicy {
    /** Drop events that do not fit into the queue. */
    DROP,
}
