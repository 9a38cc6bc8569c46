/*
 * Lists the backfill readiness states; no transitions are defined here.
 */
package io.trino.historyserver.service;

public enum BackfillReadinessState {
    DISABLED,
    STARTING,
    READY,
    DEGRADED,
    FATAL
}
