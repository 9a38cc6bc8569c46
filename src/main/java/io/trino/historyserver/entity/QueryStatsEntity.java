/*
 * Maps per-query execution metrics to the history.query_stats table, one row per query. The row
 * shares its primary key with the query row: query_id is both the id column and the join column of
 * a lazy one-to-one link to QueryEntity, and @MapsId makes the persistence provider take the key
 * from that linked query. Every metric is a boxed, nullable value, reached through plain getters
 * and setters that do no checks.
 */
package io.trino.historyserver.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.MapsId;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

@Entity
@Table(name = "query_stats", schema = "history")
public class QueryStatsEntity
{
    @Id
    @Column(name = "query_id", nullable = false)
    private String queryId;

    @OneToOne(fetch = FetchType.LAZY)
    @MapsId
    @JoinColumn(name = "query_id")
    private QueryEntity query;

    /**
     * Metrics are Long rather than long, so a missing value is stored as SQL NULL instead of 0;
     * every metric column below follows this rule.
     */
    @Column(name = "queued_time_ms")
    private Long queuedTimeMs;

    @Column(name = "planning_time_ms")
    private Long planningTimeMs;

    @Column(name = "execution_time_ms")
    private Long executionTimeMs;

    @Column(name = "wall_time_ms")
    private Long wallTimeMs;

    @Column(name = "cpu_time_ms")
    private Long cpuTimeMs;

    @Column(name = "peak_memory_bytes")
    private Long peakMemoryBytes;

    @Column(name = "written_bytes")
    private Long writtenBytes;

    @Column(name = "processed_rows")
    private Long processedRows;

    @Column(name = "processed_bytes")
    private Long processedBytes;

    @Column(name = "output_rows")
    private Long outputRows;

    @Column(name = "output_bytes")
    private Long outputBytes;

    /**
     * This is the only floating-point metric; all the other metrics hold whole numbers.
     */
    @Column(name = "cumulative_memory")
    private Double cumulativeMemory;

    public String getQueryId()
    {
        return queryId;
    }

    public void setQueryId(String queryId)
    {
        this.queryId = queryId;
    }

    public QueryEntity getQuery()
    {
        return query;
    }

    public void setQuery(QueryEntity query)
    {
        this.query = query;
    }

    public Long getQueuedTimeMs()
    {
        return queuedTimeMs;
    }

    public void setQueuedTimeMs(Long queuedTimeMs)
    {
        this.queuedTimeMs = queuedTimeMs;
    }

    public Long getPlanningTimeMs()
    {
        return planningTimeMs;
    }

    public void setPlanningTimeMs(Long planningTimeMs)
    {
        this.planningTimeMs = planningTimeMs;
    }

    public Long getExecutionTimeMs()
    {
        return executionTimeMs;
    }

    public void setExecutionTimeMs(Long executionTimeMs)
    {
        this.executionTimeMs = executionTimeMs;
    }

    public Long getWallTimeMs()
    {
        return wallTimeMs;
    }

    public void setWallTimeMs(Long wallTimeMs)
    {
        this.wallTimeMs = wallTimeMs;
    }

    public Long getCpuTimeMs()
    {
        return cpuTimeMs;
    }

    public void setCpuTimeMs(Long cpuTimeMs)
    {
        this.cpuTimeMs = cpuTimeMs;
    }

    public Long getPeakMemoryBytes()
    {
        return peakMemoryBytes;
    }

    public void setPeakMemoryBytes(Long peakMemoryBytes)
    {
        this.peakMemoryBytes = peakMemoryBytes;
    }

    public Long getWrittenBytes()
    {
        return writtenBytes;
    }

    public void setWrittenBytes(Long writtenBytes)
    {
        this.writtenBytes = writtenBytes;
    }

    public Long getProcessedRows()
    {
        return processedRows;
    }

    public void setProcessedRows(Long processedRows)
    {
        this.processedRows = processedRows;
    }

    public Long getProcessedBytes()
    {
        return processedBytes;
    }

    public void setProcessedBytes(Long processedBytes)
    {
        this.processedBytes = processedBytes;
    }

    public Long getOutputRows()
    {
        return outputRows;
    }

    public void setOutputRows(Long outputRows)
    {
        this.outputRows = outputRows;
    }

    public Long getOutputBytes()
    {
        return outputBytes;
    }

    public void setOutputBytes(Long outputBytes)
    {
        this.outputBytes = outputBytes;
    }

    public Double getCumulativeMemory()
    {
        return cumulativeMemory;
    }

    public void setCumulativeMemory(Double cumulativeMemory)
    {
        this.cumulativeMemory = cumulativeMemory;
    }
}
