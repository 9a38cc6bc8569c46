/*
 * Holds the SQL text and JDBC binders used to store query history in PostgreSQL. setQueryParams,
 * setStatsParams and setFailureParams fill the positional parameters of UPSERT_QUERY_SQL,
 * UPSERT_STATS_SQL and INSERT_FAILURE_SQL in column order, so any change to a column list must
 * change its binder in the same way. The query upsert keeps a ui_fetch_status of 'OK' and keeps an
 * existing ui_json when the new one is null. Failure inserts are skipped when the (query_id,
 * attempt_no) pair already exists. SEARCH_WHERE is written against entity property names and is
 * bound by setSearchParams.
 */
package io.trino.historyserver.utils;

import io.trino.historyserver.entity.QueryEntity;
import io.trino.historyserver.entity.QueryStatsEntity;
import io.trino.historyserver.entity.QueryUiFetchFailureEntity;

import jakarta.persistence.TypedQuery;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;

/**
 * Shared JDBC helpers: SQL constants, {@code PreparedStatement} param setters,
 * and a {@code Timestamp} adapter. Pure functions — no Spring DI.
 */
public final class QueryJdbcUtils {

    /**
     * Not meant to be instantiated; every member is static.
     */
    private QueryJdbcUtils() {}

    // ── SQL constants ────────────────────────────────────────────────────────

    /** INSERT … ON CONFLICT (query_id) DO UPDATE for {@link QueryEntity}. */
    public static final String UPSERT_QUERY_SQL = """
            INSERT INTO history.queries (
                query_id, created_time, completed_time, ingest_received_at, updated_at,
                coordinator_url, state, success, user_name, source, catalog, schema_name,
                query_text, query_hash, error_code, error_message, error_type, resource_group_id, client_tags,
                ui_fetch_status, ui_fetch_attempts, ui_fetch_last_attempt_at,
                ui_json, event_json
            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?::text[], ?, ?, ?, ?::jsonb, ?::jsonb)
            ON CONFLICT (query_id) DO UPDATE SET
                created_time             = EXCLUDED.created_time,
                completed_time           = EXCLUDED.completed_time,
                ingest_received_at       = EXCLUDED.ingest_received_at,
                updated_at               = EXCLUDED.updated_at,
                coordinator_url          = EXCLUDED.coordinator_url,
                state                    = EXCLUDED.state,
                success                  = EXCLUDED.success,
                user_name                = EXCLUDED.user_name,
                source                   = EXCLUDED.source,
                catalog                  = EXCLUDED.catalog,
                schema_name              = EXCLUDED.schema_name,
                query_text               = EXCLUDED.query_text,
                query_hash               = EXCLUDED.query_hash,
                error_code               = EXCLUDED.error_code,
                error_message            = EXCLUDED.error_message,
                error_type               = EXCLUDED.error_type,
                resource_group_id        = EXCLUDED.resource_group_id,
                client_tags              = EXCLUDED.client_tags,
                ui_fetch_status          = CASE
                                             WHEN history.queries.ui_fetch_status = 'OK'
                                             THEN 'OK'
                                             ELSE EXCLUDED.ui_fetch_status
                                           END,
                ui_fetch_attempts        = EXCLUDED.ui_fetch_attempts,
                ui_fetch_last_attempt_at = EXCLUDED.ui_fetch_last_attempt_at,
                ui_json                  = COALESCE(EXCLUDED.ui_json, history.queries.ui_json),
                event_json               = EXCLUDED.event_json
            """;

    /** INSERT … ON CONFLICT (query_id) DO UPDATE for {@link QueryStatsEntity}. */
    public static final String UPSERT_STATS_SQL = """
            INSERT INTO history.query_stats (
                query_id, queued_time_ms, planning_time_ms, execution_time_ms,
                wall_time_ms, cpu_time_ms, peak_memory_bytes, written_bytes,
                processed_rows, processed_bytes, output_rows, output_bytes, cumulative_memory
            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            ON CONFLICT (query_id) DO UPDATE SET
                queued_time_ms    = EXCLUDED.queued_time_ms,
                planning_time_ms  = EXCLUDED.planning_time_ms,
                execution_time_ms = EXCLUDED.execution_time_ms,
                wall_time_ms      = EXCLUDED.wall_time_ms,
                cpu_time_ms       = EXCLUDED.cpu_time_ms,
                peak_memory_bytes = EXCLUDED.peak_memory_bytes,
                written_bytes     = EXCLUDED.written_bytes,
                processed_rows    = EXCLUDED.processed_rows,
                processed_bytes   = EXCLUDED.processed_bytes,
                output_rows       = EXCLUDED.output_rows,
                output_bytes      = EXCLUDED.output_bytes,
                cumulative_memory = EXCLUDED.cumulative_memory
            """;

    /** SELECT * … WHERE query_id = ? on {@code history.queries}. */
    public static final String SELECT_QUERY_BY_ID_SQL =
            "SELECT * FROM history.queries WHERE query_id = ?\n";

    /** INSERT … ON CONFLICT (query_id, attempt_no) DO NOTHING for {@link QueryUiFetchFailureEntity}. */
    public static final String INSERT_FAILURE_SQL = """
            INSERT INTO history.query_ui_fetch_failures (
                query_id, attempt_no, started_at, finished_at, latency_ms,
                coordinator_url, status, http_status, error_message
            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
            ON CONFLICT (query_id, attempt_no) DO NOTHING
            """;

    /**
     * WHERE clause fragment for query search.
     * Uses named parameters (:name), bound by {@link #setSearchParams}.
     */
    public static final String SEARCH_WHERE = """
            WHERE (:from IS NULL OR q.createdTime >= :from)
              AND (:to IS NULL OR q.createdTime <= :to)
              AND (:user IS NULL OR q.userName = :user)
              AND (:state IS NULL OR q.state = :state)
              AND (:source IS NULL OR q.source = :source)
              AND (:q IS NULL OR q.queryId = :q OR LOWER(q.queryText) LIKE :qPattern)""";

    // ── Query-filter param binder ──────────────────────────────────────────

    public static <T> TypedQuery<T> setSearchParams(TypedQuery<T> query,
                                                     Instant from, Instant to,
                                                     String user, String state,
                                                     String source, String q,
                                                     String qPattern) {
        // Each named parameter in SEARCH_WHERE must be bound even when it is null. Every clause
        // tests ":x IS NULL", so passing null turns that filter off. qPattern is compared against
        // LOWER(queryText) with LIKE and is used as given, so the caller supplies the lowercase
        // form and any % wildcards. The same query is returned so calls can be chained.
        return query
                .setParameter("from", from)
                .setParameter("to", to)
                .setParameter("user", user)
                .setParameter("state", state)
                .setParameter("source", source)
                .setParameter("q", q)
                .setParameter("qPattern", qPattern);
    }

    // ── PreparedStatement param setters ──────────────────────────────────────

    /**
     * Binds all 24 upsert parameters for {@link QueryEntity} onto the prepared statement.
     * Uses {@code setObject} with an explicit SQL type for nullable columns.
     */
    public static void setQueryParams(PreparedStatement ps, QueryEntity q) throws SQLException {
        // Order must match UPSERT_QUERY_SQL VALUES exactly — 24 parameters, ?::text[] cast on client_tags.
        ps.setString(1,  q.getQueryId());
        // Timestamps go through setTimestamp, so a null Instant is bound as a typed null.
        setTimestamp(ps, 2,  q.getCreatedTime());
        setTimestamp(ps, 3,  q.getCompletedTime());
        setTimestamp(ps, 4,  q.getIngestReceivedAt());
        setTimestamp(ps, 5,  q.getUpdatedAt());
        ps.setString(6,  q.getCoordinatorUrl());
        ps.setString(7,  q.getState());
        // setObject is used because getSuccess may return a null wrapper. setBoolean takes a
        // primitive and would need unboxing.
        ps.setObject(8,  q.getSuccess(), Types.BOOLEAN);
        ps.setString(9,  q.getUserName());
        ps.setString(10, q.getSource());
        ps.setString(11, q.getCatalog());
        ps.setString(12, q.getSchemaName());
        ps.setString(13, q.getQueryText());
        // toQueryEntity does not set queryHash, so this binds whatever the caller assigned.
        ps.setString(14, q.getQueryHash());
        ps.setString(15, q.getErrorCode());
        ps.setString(16, q.getErrorMessage());
        ps.setString(17, q.getErrorType());
        ps.setString(18, q.getResourceGroupId());
        // A null tag array is bound as a typed ARRAY null. toQueryEntity leaves tags unset when
        // the event has none. Otherwise the connection builds a text array that matches the
        // ?::text[] cast.
        if (q.getClientTags() == null) {
            ps.setNull(19, Types.ARRAY);
        } else {
            ps.setArray(19, ps.getConnection().createArrayOf("text", q.getClientTags()));
        }
        ps.setString(20, q.getUiFetchStatus());
        // Attempts may be null, and setObject with INTEGER allows that.
        ps.setObject(21, q.getUiFetchAttempts(), Types.INTEGER);
        setTimestamp(ps, 22, q.getUiFetchLastAttemptAt());
        // Types.OTHER sends the JSON string so the ?::jsonb cast can apply. A null here keeps the
        // stored ui_json through COALESCE in the upsert.
        ps.setObject(23, q.getUiJson(), Types.OTHER);
        // event_json has no COALESCE, so a null here replaces the stored value.
        ps.setObject(24, q.getEventJson(), Types.OTHER);
    }

    /** Binds all 13 upsert parameters for {@link QueryStatsEntity} onto the prepared statement. */
    public static void setStatsParams(PreparedStatement ps, QueryStatsEntity s) throws SQLException {
        // Every stats value is bound with setObject so that null wrappers are allowed. Planning
        // and execution times are null when the event lacks them.
        ps.setString(1,  s.getQueryId());
        ps.setObject(2,  s.getQueuedTimeMs(),      Types.BIGINT);
        ps.setObject(3,  s.getPlanningTimeMs(),    Types.BIGINT);
        ps.setObject(4,  s.getExecutionTimeMs(),   Types.BIGINT);
        ps.setObject(5,  s.getWallTimeMs(),        Types.BIGINT);
        ps.setObject(6,  s.getCpuTimeMs(),         Types.BIGINT);
        ps.setObject(7,  s.getPeakMemoryBytes(),   Types.BIGINT);
        ps.setObject(8,  s.getWrittenBytes(),      Types.BIGINT);
        ps.setObject(9,  s.getProcessedRows(),     Types.BIGINT);
        ps.setObject(10, s.getProcessedBytes(),    Types.BIGINT);
        ps.setObject(11, s.getOutputRows(),        Types.BIGINT);
        ps.setObject(12, s.getOutputBytes(),       Types.BIGINT);
        // Cumulative memory is a double, so it is bound as DOUBLE and not BIGINT.
        ps.setObject(13, s.getCumulativeMemory(),  Types.DOUBLE);
    }

    /** Binds all 9 insert parameters for {@link QueryUiFetchFailureEntity} onto the prepared statement. */
    public static void setFailureParams(PreparedStatement ps, QueryUiFetchFailureEntity f) throws SQLException {
        // The query id comes from the linked query entity, so a failure record without one fails
        // here with a NullPointerException.
        ps.setString(1, f.getQuery().getQueryId());
        ps.setObject(2, f.getAttemptNo(),        Types.INTEGER);
        setTimestamp(ps, 3, f.getStartedAt());
        setTimestamp(ps, 4, f.getFinishedAt());
        ps.setObject(5, f.getLatencyMs(),        Types.BIGINT);
        ps.setString(6, f.getCoordinatorUrl());
        ps.setString(7, f.getStatus());
        // toFetchFailureEntity sets httpStatus to null for non-positive codes, and that null is
        // bound here.
        ps.setObject(8, f.getHttpStatus(),       Types.INTEGER);
        ps.setString(9, f.getErrorMessage());
    }

    /**
     * Sets a timestamp parameter from an {@link Instant}; {@code null} is bound as
     * TIMESTAMP WITH TIME ZONE null.
     */
    public static void setTimestamp(PreparedStatement ps, int index, Instant instant) throws SQLException {
        // A null Instant is bound as a TIMESTAMP WITH TIME ZONE null. Otherwise Timestamp.from
        // converts it, which throws IllegalArgumentException for instants outside the range
        // Timestamp can hold.
        if (instant == null) {
            ps.setNull(index, Types.TIMESTAMP_WITH_TIMEZONE);
        } else {
            ps.setTimestamp(index, Timestamp.from(instant));
        }
    }

}
