/*
 * Spring repository that writes query history in JDBC batches and reads it back through JDBC and
 * JPA. Upserts and fetch-failure inserts go through JdbcTemplate.batchUpdate, using the configured
 * batch size and the SQL and parameter setters from QueryJdbcUtils. findById maps rows with a
 * mapper that unwraps array columns. search turns optional filters into a JPQL WHERE clause with
 * named parameters, runs a count query and a paged projection query on the same conditions, and
 * returns both in a QuerySearchResult. findLastInsertedQueryTime reads the newest creation time,
 * falling back to the epoch.
 */
package io.trino.historyserver.repository;

import io.trino.historyserver.config.DbBatcherProperties;
import io.trino.historyserver.entity.QueryEntity;
import io.trino.historyserver.entity.QueryStatsEntity;
import io.trino.historyserver.entity.QueryUiFetchFailureEntity;
import io.trino.historyserver.model.LastInsertedCreateTime;
import io.trino.historyserver.model.QuerySearchResult;
import io.trino.historyserver.model.QuerySummary;
import io.trino.historyserver.utils.QueryJdbcUtils;
import io.trino.historyserver.utils.QuerySearchValidationUtils;

import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;

import java.beans.PropertyDescriptor;
import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
@Slf4j
public class QueryJdbcRepository {

    private final JdbcTemplate jdbcTemplate;
    /**
     * Supplies the batch size used by every batchUpdate call here.
     */
    private final DbBatcherProperties properties;
    private final EntityManager entityManager;

    public void upsertQueriesWithStats(Collection<QueryEntity> queries, Collection<QueryStatsEntity> stats) {
        // An empty queries collection returns before any database call, so stats are skipped too
        // even when stats is non-empty.
        if (queries.isEmpty()) {
            return;
        }

        int batchSize = properties.getBatchSize();

        // Query rows are written before stats rows; batchUpdate splits each collection into chunks
        // of batchSize statements.
        jdbcTemplate.batchUpdate(QueryJdbcUtils.UPSERT_QUERY_SQL, queries, batchSize, QueryJdbcUtils::setQueryParams);

        if (!stats.isEmpty()) {
            jdbcTemplate.batchUpdate(QueryJdbcUtils.UPSERT_STATS_SQL, stats, batchSize, QueryJdbcUtils::setStatsParams);
        }

        log.debug("Upserted {} queries and {} stats", queries.size(), stats.size());
    }

    public Optional<QueryEntity> findById(String queryId) {
        // Each row is mapped with QueryEntityRowMapper and the first is kept; no row gives an
        // empty Optional.
        List<QueryEntity> results = jdbcTemplate.query(
            QueryJdbcUtils.SELECT_QUERY_BY_ID_SQL,
            new QueryEntityRowMapper(),
            queryId);
        return results.stream().findFirst();
    }

    /**
     * BeanPropertyRowMapper cannot convert a SQL array to String[], so client_tags is read as an
     * array here.
     */
    private static final class QueryEntityRowMapper extends BeanPropertyRowMapper<QueryEntity> {
        QueryEntityRowMapper() {
            super(QueryEntity.class);
        }

        @Override
        protected Object getColumnValue(ResultSet rs, int index, PropertyDescriptor pd) throws SQLException {
            // Only String[] properties take this path: the SQL array is unwrapped with getArray
            // and a SQL NULL stays null. Every other column uses the default bean conversion.
            if (pd.getPropertyType() == String[].class) {
                Array array = rs.getArray(index);
                return array == null ? null : array.getArray();
            }
            return super.getColumnValue(rs, index, pd);
        }
    }

    public void batchInsertFetchFailures(Collection<QueryUiFetchFailureEntity> failures) {
        // Like the upsert, an empty collection returns without touching the database.
        if (failures.isEmpty()) {
            return;
        }

        jdbcTemplate.batchUpdate(QueryJdbcUtils.INSERT_FAILURE_SQL, failures, properties.getBatchSize(), QueryJdbcUtils::setFailureParams);

        log.debug("Inserted {} fetch failure records", failures.size());
    }

    public QuerySearchResult search(Instant from, Instant to, String user, String state, String source,
            String errorType, String q, String sortBy, String sortOrder, int offset, int limit) {
        // state and errorType may each hold several comma-separated values, split into lists
        // before the predicates are built.
        List<String> states = QuerySearchValidationUtils.splitCsvValues(state);
        List<String> errorTypes = QuerySearchValidationUtils.splitCsvValues(errorType);

        // Missing sort inputs default to CREATED and DESC, and both are uppercased, so the
        // caller's letter case does not matter.
        String normalizedSortBy = normalizeSortBy(sortBy);
        String normalizedSortOrder = normalizeSortOrder(sortOrder);

        SearchConditions conditions = buildSearchConditions(from, to, user, states, source, errorTypes, q);
        String orderByClause = buildOrderByClause(normalizedSortBy, normalizedSortOrder);

        // The count and the page query share one WHERE clause and one parameter map, so total
        // counts every match while items holds at most limit of them starting at offset.
        long total = applySearchParams(entityManager.createQuery(
                "SELECT COUNT(q) FROM QueryEntity q " + conditions.whereClause(),
                Long.class), conditions.params()).getSingleResult();

        // The LEFT JOIN keeps queries that have no stats row; their stats fields come back null,
        // and the stats sort keys treat them as 0.
        List<QuerySummary> items = applySearchParams(entityManager.createQuery("""
                SELECT new io.trino.historyserver.model.QuerySummary(
                    q.queryId, q.createdTime, q.completedTime, q.state, q.success,
                    q.userName, q.source, q.catalog, q.schemaName, q.queryText,
                    q.errorCode, q.errorType, q.errorMessage, q.resourceGroupId, q.clientTags,
                    s.executionTimeMs, s.wallTimeMs, s.cpuTimeMs, s.cumulativeMemory, s.peakMemoryBytes, s.processedRows, s.processedBytes)
                FROM QueryEntity q LEFT JOIN q.queryStats s
                """ + conditions.whereClause() + orderByClause, QuerySummary.class),
                conditions.params())
                .setFirstResult(offset)
                .setMaxResults(limit)
                .getResultList();

        return new QuerySearchResult(items, total, offset, limit);
    }

    /**
     * Pairs the WHERE text with its named parameters so that both search queries bind identical
     * values.
     */
    private record SearchConditions(String whereClause, Map<String, Object> params) {}

    private static SearchConditions buildSearchConditions(Instant from, Instant to, String user,
            List<String> states, String source, List<String> errorTypes, String q) {
        List<String> predicates = new ArrayList<>();
        // Each key put here matches a :name placeholder in the predicate added beside it.
        Map<String, Object> params = new LinkedHashMap<>();
        // A null filter adds no predicate; if every filter is absent, the WHERE clause is empty
        // and all rows match.
        if (from != null) {
            predicates.add("q.createdTime >= :from");
            params.put("from", from);
        }
        if (to != null) {
            predicates.add("q.createdTime <= :to");
            params.put("to", to);
        }
        if (user != null) {
            predicates.add("q.userName = :user");
            params.put("user", user);
        }
        addStateAndErrorTypePredicates(predicates, params, states, errorTypes);
        if (source != null) {
            predicates.add("q.source = :source");
            params.put("source", source);
        }
        if (q != null) {
            String normalizedSearchTerm = QuerySearchValidationUtils.normalizeSearchTerm(q);
            // The term matches either an exact queryId, using the trimmed raw input, or a
            // case-insensitive substring of the text fields joined with spaces, with clientTags
            // joined by commas. Example: if normalizeSearchTerm returns abc, qPattern becomes
            // %abc%.
            predicates.add("""
                    (q.queryId = :qExact
                     OR LOWER(FUNCTION('concat_ws', ' ',
                         COALESCE(q.queryId, ''),
                         COALESCE(q.userName, ''),
                         COALESCE(q.source, ''),
                         COALESCE(q.state, ''),
                         COALESCE(q.errorCode, ''),
                         COALESCE(q.errorType, ''),
                         COALESCE(q.errorMessage, ''),
                         COALESCE(q.queryText, ''),
                         COALESCE(q.resourceGroupId, ''),
                         COALESCE(FUNCTION('array_to_string', q.clientTags, ','), ''))) LIKE :qPattern)
                    """);
            params.put("qExact", q.trim());
            // Locale.ENGLISH keeps the lowercasing independent of the JVM's default locale.
            params.put("qPattern", "%" + normalizedSearchTerm.toLowerCase(Locale.ENGLISH) + "%");
        }

        // Predicates are joined with AND, and the leading space lets the clause be appended
        // straight after the FROM text.
        String whereClause = predicates.isEmpty() ? "" : " WHERE " + String.join(" AND ", predicates);
        return new SearchConditions(whereClause, params);
    }

    /**
     * Error types only narrow rows in state FAILED, so the predicate depends on whether the state
     * list holds FAILED, other states, both, or neither.
     */
    private static void addStateAndErrorTypePredicates(List<String> predicates,
            Map<String, Object> params, List<String> states, List<String> errorTypes) {
        if (states.isEmpty() && errorTypes.isEmpty()) {
            return;
        }
        // With no error types, the state list alone filters; it is non-empty here because of the
        // check above.
        if (errorTypes.isEmpty()) {
            predicates.add("q.state IN :states");
            params.put("states", states);
            return;
        }

        boolean includesFailed = states.contains("FAILED");
        List<String> nonFailedStates = states.stream().filter(s -> !s.equals("FAILED")).collect(Collectors.toList());
        // Example: states RUNNING,FAILED with errorTypes USER_ERROR match every RUNNING row plus
        // the FAILED rows whose errorType is USER_ERROR.
        if (includesFailed && !nonFailedStates.isEmpty()) {
            predicates.add("(q.state IN :statesWithoutFailed OR (q.state = :failedState AND q.errorType IN :errorTypes))");
            params.put("statesWithoutFailed", nonFailedStates);
            params.put("failedState", "FAILED");
            params.put("errorTypes", errorTypes);
        } else if (!includesFailed && !states.isEmpty()) {
            predicates.add("q.state IN :states");
            params.put("states", states);
        } else {
            predicates.add("q.state = :failedState");
            predicates.add("q.errorType IN :errorTypes");
            params.put("failedState", "FAILED");
            params.put("errorTypes", errorTypes);
        }
    }

    /**
     * Binds each collected parameter by name and returns the same query so calls can be chained.
     */
    private static <T> TypedQuery<T> applySearchParams(TypedQuery<T> query, Map<String, Object> params) {
        params.forEach(query::setParameter);
        return query;
    }

    private static String normalizeSortBy(String sortBy) {
        return sortBy == null ? "CREATED" : sortBy.toUpperCase(Locale.ENGLISH);
    }

    private static String normalizeSortOrder(String sortOrder) {
        return sortOrder == null ? "DESC" : sortOrder.toUpperCase(Locale.ENGLISH);
    }

    private static String buildOrderByClause(String sortBy, String sortOrder) {
        // Any order other than ASC, including unknown text, sorts descending, and an unknown
        // sortBy falls back to createdTime.
        String direction = "ASC".equals(sortOrder) ? "ASC" : "DESC";
        String keyExpression = switch (sortBy) {
            case "ELAPSED" -> "COALESCE(s.wallTimeMs, 0)";
            case "EXECUTION" -> "COALESCE(s.executionTimeMs, 0)";
            case "CPU" -> "COALESCE(s.cpuTimeMs, 0)";
            case "CUMULATIVE_MEMORY" -> "COALESCE(s.cumulativeMemory, 0)";
            default -> "q.createdTime";
        };
        // createdTime and then queryId break ties on the main key. Example: sortBy cpu with order
        // asc gives ORDER BY COALESCE(s.cpuTimeMs, 0) ASC, q.createdTime ASC, q.queryId ASC.
        return " ORDER BY " + keyExpression + " " + direction + ", q.createdTime " + direction + ", q.queryId " + direction;
    }

    public LastInsertedCreateTime findLastInsertedQueryTime() {
        // MAX without GROUP BY returns one row even on an empty table; its NULL maps to
        // Instant.EPOCH, so a value is always returned.
        return jdbcTemplate.queryForObject("SELECT MAX(created_time) FROM history.queries", (rs, rowNum) -> {
            Instant lastInserted = rs.getTimestamp(1) != null
                    ? rs.getTimestamp(1).toInstant()
                    : Instant.EPOCH;
            return new LastInsertedCreateTime(lastInserted);
        });
    }
}
