/*
 * Maps one row of history.queries to a JPA entity with plain getters and setters and no behaviour
 * of its own. The query id is the primary key and is never generated, so whoever builds an
 * instance must set it before persisting. The UI fetch columns (status, attempt count, last
 * attempt time and uiJson) record the outcome of fetching the query's UI JSON from its
 * coordinator, while eventJson keeps the whole ingested event. The one-to-one link to the stats
 * row is the inverse side, so the foreign key is held by QueryStatsEntity.
 */
package io.trino.historyserver.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.time.Instant;

/**
 * One finished query. Writes go through JDBC upserts; JPA reads it for search, joined with its
 * stats. uiJson and eventJson hold JSON text stored as jsonb.
 */
@Entity
@Table(name = "queries", schema = "history")
public class QueryEntity
{
    /**
     * Assigned by the caller, not by the database; the ingest test expects the query id from the
     * posted event here.
     */
    @Id
    @Column(name = "query_id", nullable = false)
    private String queryId;

    /**
     * Search's from and to filters and its default newest-first order read this column, and the
     * last-inserted-create-time endpoint reports its largest value.
     */
    @Column(name = "created_time")
    private Instant createdTime;

    @Column(name = "completed_time")
    private Instant completedTime;

    @Column(name = "ingest_received_at")
    private Instant ingestReceivedAt;

    @Column(name = "updated_at")
    private Instant updatedAt;

    @Column(name = "coordinator_url")
    private String coordinatorUrl;

    /**
     * Free text, not an enum; the tests store FINISHED, FAILED and RUNNING, and search matches
     * these case-insensitively.
     */
    @Column(name = "state")
    private String state;

    /**
     * Boxed, so an unknown outcome stays NULL rather than turning into false.
     */
    @Column(name = "success")
    private Boolean success;

    @Column(name = "user_name")
    private String userName;

    @Column(name = "source")
    private String source;

    @Column(name = "catalog")
    private String catalog;

    @Column(name = "schema_name")
    private String schemaName;

    @Column(name = "query_text")
    private String queryText;

    @Column(name = "query_hash")
    private String queryHash;

    @Column(name = "error_code")
    private String errorCode;

    @Column(name = "error_message")
    private String errorMessage;

    /**
     * The search errorType filter is checked against this column, which is NULL for queries that
     * did not fail.
     */
    @Column(name = "error_type")
    private String errorType;

    @Column(name = "resource_group_id")
    private String resourceGroupId;

    /**
     * Mapped to a database text array. The getter returns the field itself, not a copy, so
     * changing its elements changes the entity; free-text search also matches these tags.
     */
    @Column(name = "client_tags")
    private String[] clientTags;

    /**
     * Outcome of the UI JSON fetch, such as ERROR or NOT_FOUND; when uiJson is NULL, the detail
     * endpoint reports this status in a 409 answer.
     */
    @Column(name = "ui_fetch_status")
    private String uiFetchStatus;

    /**
     * Counts every fetch attempt, the first one included: with ingest.workers.max-retries=2, an
     * unreachable coordinator leaves 3 here.
     */
    @Column(name = "ui_fetch_attempts")
    private Integer uiFetchAttempts;

    @Column(name = "ui_fetch_last_attempt_at")
    private Instant uiFetchLastAttemptAt;

    /**
     * NULL until a fetch succeeds; the detail endpoint returns this text as its response body.
     */
    @Column(name = "ui_json")
    private String uiJson;

    /**
     * Holds the full ingested event, so values not copied into columns can still be read with
     * jsonb operators such as event_json->'metadata'.
     */
    @Column(name = "event_json")
    private String eventJson;

    /**
     * Declared lazy and owned by QueryStatsEntity's query field, which holds the join column.
     */
    @OneToOne(mappedBy = "query", fetch = FetchType.LAZY)
    private QueryStatsEntity queryStats;

    public String getQueryId()
    {
        return queryId;
    }

    public void setQueryId(String queryId)
    {
        this.queryId = queryId;
    }

    public Instant getCreatedTime()
    {
        return createdTime;
    }

    public void setCreatedTime(Instant createdTime)
    {
        this.createdTime = createdTime;
    }

    public Instant getCompletedTime()
    {
        return completedTime;
    }

    public void setCompletedTime(Instant completedTime)
    {
        this.completedTime = completedTime;
    }

    public Instant getIngestReceivedAt()
    {
        return ingestReceivedAt;
    }

    public void setIngestReceivedAt(Instant ingestReceivedAt)
    {
        this.ingestReceivedAt = ingestReceivedAt;
    }

    public Instant getUpdatedAt()
    {
        return updatedAt;
    }

    public void setUpdatedAt(Instant updatedAt)
    {
        this.updatedAt = updatedAt;
    }

    public String getCoordinatorUrl()
    {
        return coordinatorUrl;
    }

    public void setCoordinatorUrl(String coordinatorUrl)
    {
        this.coordinatorUrl = coordinatorUrl;
    }

    public String getState()
    {
        return state;
    }

    public void setState(String state)
    {
        this.state = state;
    }

    public Boolean getSuccess()
    {
        return success;
    }

    public void setSuccess(Boolean success)
    {
        this.success = success;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public String getSource()
    {
        return source;
    }

    public void setSource(String source)
    {
        this.source = source;
    }

    public String getCatalog()
    {
        return catalog;
    }

    public void setCatalog(String catalog)
    {
        this.catalog = catalog;
    }

    public String getSchemaName()
    {
        return schemaName;
    }

    public void setSchemaName(String schemaName)
    {
        this.schemaName = schemaName;
    }

    public String getQueryText()
    {
        return queryText;
    }

    public void setQueryText(String queryText)
    {
        this.queryText = queryText;
    }

    public String getQueryHash()
    {
        return queryHash;
    }

    public void setQueryHash(String queryHash)
    {
        this.queryHash = queryHash;
    }

    public String getErrorCode()
    {
        return errorCode;
    }

    public void setErrorCode(String errorCode)
    {
        this.errorCode = errorCode;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    public String getErrorType()
    {
        return errorType;
    }

    public void setErrorType(String errorType)
    {
        this.errorType = errorType;
    }

    public String getResourceGroupId()
    {
        return resourceGroupId;
    }

    public void setResourceGroupId(String resourceGroupId)
    {
        this.resourceGroupId = resourceGroupId;
    }

    public String[] getClientTags()
    {
        return clientTags;
    }

    public void setClientTags(String[] clientTags)
    {
        this.clientTags = clientTags;
    }

    public String getUiFetchStatus()
    {
        return uiFetchStatus;
    }

    public void setUiFetchStatus(String uiFetchStatus)
    {
        this.uiFetchStatus = uiFetchStatus;
    }

    public Integer getUiFetchAttempts()
    {
        return uiFetchAttempts;
    }

    public void setUiFetchAttempts(Integer uiFetchAttempts)
    {
        this.uiFetchAttempts = uiFetchAttempts;
    }

    public Instant getUiFetchLastAttemptAt()
    {
        return uiFetchLastAttemptAt;
    }

    public void setUiFetchLastAttemptAt(Instant uiFetchLastAttemptAt)
    {
        this.uiFetchLastAttemptAt = uiFetchLastAttemptAt;
    }

    public String getUiJson()
    {
        return uiJson;
    }

    public void setUiJson(String uiJson)
    {
        this.uiJson = uiJson;
    }

    public String getEventJson()
    {
        return eventJson;
    }

    public void setEventJson(String eventJson)
    {
        this.eventJson = eventJson;
    }

    /**
     * Sets only this in-memory side; because the mapping is owned by QueryStatsEntity, only its
     * query field decides what is written to the database.
     */
    public void setQueryStats(QueryStatsEntity queryStats)
    {
        this.queryStats = queryStats;
    }
}
