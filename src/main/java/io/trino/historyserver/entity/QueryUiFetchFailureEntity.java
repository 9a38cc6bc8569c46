/*
 * Maps one row of history.query_ui_fetch_failures, recording the timing, target and outcome of a
 * single UI fetch attempt. Each row points to its QueryEntity through the query_id foreign key, so
 * one query can own many rows, one per attempt number starting at 1. An ingest with two retries
 * against an unreachable coordinator leaves attempts 1, 2 and 3, all with status ERROR.
 */
package io.trino.historyserver.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.Instant;

/**
 * One failed UI fetch attempt of a query. A query has at most one row per attempt number.
 */
@Entity
@Table(name = "query_ui_fetch_failures", schema = "history")
public class QueryUiFetchFailureEntity
{
    /**
     * Filled by the database identity column on insert, so it stays null until the row is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Owning side of the link: this field's query_id join column is what gets written, and it must
     * not be null.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "query_id", nullable = false)
    private QueryEntity query;

    @Column(name = "attempt_no")
    private Integer attemptNo;

    @Column(name = "started_at")
    private Instant startedAt;

    @Column(name = "finished_at")
    private Instant finishedAt;

    @Column(name = "latency_ms")
    private Long latencyMs;

    @Column(name = "coordinator_url")
    private String coordinatorUrl;

    @Column(name = "status")
    private String status;

    /**
     * Boxed, so an attempt that got no HTTP response can leave it NULL.
     */
    @Column(name = "http_status")
    private Integer httpStatus;

    @Column(name = "error_message")
    private String errorMessage;

    public QueryEntity getQuery()
    {
        return query;
    }

    public void setQuery(QueryEntity query)
    {
        this.query = query;
    }

    public Integer getAttemptNo()
    {
        return attemptNo;
    }

    public void setAttemptNo(Integer attemptNo)
    {
        this.attemptNo = attemptNo;
    }

    public Instant getStartedAt()
    {
        return startedAt;
    }

    public void setStartedAt(Instant startedAt)
    {
        this.startedAt = startedAt;
    }

    public Instant getFinishedAt()
    {
        return finishedAt;
    }

    public void setFinishedAt(Instant finishedAt)
    {
        this.finishedAt = finishedAt;
    }

    public Long getLatencyMs()
    {
        return latencyMs;
    }

    public void setLatencyMs(Long latencyMs)
    {
        this.latencyMs = latencyMs;
    }

    public String getCoordinatorUrl()
    {
        return coordinatorUrl;
    }

    public void setCoordinatorUrl(String coordinatorUrl)
    {
        this.coordinatorUrl = coordinatorUrl;
    }

    public String getStatus()
    {
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public Integer getHttpStatus()
    {
        return httpStatus;
    }

    public void setHttpStatus(Integer httpStatus)
    {
        this.httpStatus = httpStatus;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }
}
