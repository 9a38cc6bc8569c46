/*
 * Outcome of offering an event for ingestion: accepted, or the reason it was refused.
 */
package io.trino.historyserver.model;

public enum IngestAdmissionResult
{
    ACCEPTED,
    REJECTED_QUEUE_FULL,
    REJECTED_WORKERS_STOPPED
}
