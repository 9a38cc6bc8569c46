/*
 * Chooses what a full BoundedQueue does: reject the new element or evict the oldest.
 */
package io.trino.historyserver.queue;

public enum OverflowPolicy {
    DROP,
    OVERWRITE
}
