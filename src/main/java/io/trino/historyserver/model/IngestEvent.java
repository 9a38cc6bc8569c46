/*
 * Pairs a completed Trino query event with the coordinator URL it came from and the time it was
 * received.
 */
package io.trino.historyserver.model;

import io.trino.spi.eventlistener.QueryCompletedEvent;

import java.time.Instant;

public record IngestEvent(QueryCompletedEvent event, String coordinatorUrl, Instant receivedAt)
{ }
