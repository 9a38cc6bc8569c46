/*
 * Thin service layer that passes query lookup by id, filtered search and the latest inserted
 * create time straight through to the JDBC repository, with every argument unchanged.
 */
package io.trino.historyserver.service;

import io.trino.historyserver.entity.QueryEntity;
import io.trino.historyserver.model.LastInsertedCreateTime;
import io.trino.historyserver.model.QuerySearchResult;
import io.trino.historyserver.repository.QueryJdbcRepository;

import java.time.Instant;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class QueryService {
    private final QueryJdbcRepository queryJdbcRepository;

    public Optional<QueryEntity> findById(String queryId) {
        return queryJdbcRepository.findById(queryId);
    }

    /**
     * Filtering, sorting and paging are left to the repository; nothing is checked or defaulted
     * here, so offset and limit reach it exactly as given.
     */
    public QuerySearchResult search(Instant from, Instant to, String user, String state,
                             String source, String errorType, String q,
                             String sortBy, String sortOrder, int offset, int limit) {
        return queryJdbcRepository.search(from, to, user, state, source, errorType, q, sortBy, sortOrder, offset, limit);
    }

    public LastInsertedCreateTime getLastInsertedCreateTime() {
        return queryJdbcRepository.findLastInsertedQueryTime();
    }
}
