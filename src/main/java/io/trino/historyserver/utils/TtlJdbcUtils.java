package io.trino.historyserver.utils;

/**
 * JDBC SQL constants for TTL cleanup.
 */
public final class TtlJdbcUtils {

    private TtlJdbcUtils() {}

    /**
     * Deletes up to {@code ?} rows from {@code history.queries} whose {@code created_time}
     * is older than the given cutoff, using a {@code LIMIT} subquery for batch deletion.
     *
     * DELETE_EXPIRED_SQL binds the cutoff first and the batch size second. With no ORDER BY, which
     * expired rows fall into a batch is unspecified.
     */
    public static final String DELETE_EXPIRED_SQL = """
            DELETE FROM history.queries
            WHERE query_id IN (
                SELECT query_id FROM history.queries
                WHERE created_time < ?
                LIMIT ?
            )""";
}
