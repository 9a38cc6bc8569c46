package io.trino.historyserver.utils;

import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Validates query search parameters and returns a rejection message for invalid input.
 */
public final class QuerySearchValidationUtils {

    /** Maximum number of rows that may be requested in a single page. */
    private static final int MAX_LIMIT = 100;

    /** Valid {@code QueryState} enum names. */
    static final Set<String> VALID_STATES = Set.of(
            "QUEUED", "WAITING_FOR_RESOURCES", "DISPATCHING", "PLANNING",
            "STARTING", "RUNNING", "FINISHING", "FINISHED", "FAILED");

    /** Valid {@code ErrorType} enum names. */
    static final Set<String> VALID_ERROR_TYPES = Set.of(
            "USER_ERROR", "INTERNAL_ERROR", "INSUFFICIENT_RESOURCES", "EXTERNAL");

    /** Valid {@code sortBy} field names. */
    static final Set<String> VALID_SORT_FIELDS = Set.of(
            "CREATED", "ELAPSED", "EXECUTION", "CPU", "CUMULATIVE_MEMORY");

    /** Valid {@code sortOrder} values. */
    static final Set<String> VALID_SORT_ORDERS = Set.of("ASC", "DESC");

    /**
     * Maps human-readable aliases for {@code ErrorType} enum values to their canonical
     * SCREAMING_SNAKE_CASE names (e.g. {@code "insufficient resources"} →
     * {@code "INSUFFICIENT_RESOURCES"}).
     *
     * <p>Keys are lowercase; the caller normalises the term before lookup.
     */
    private static final Map<String, String> SEARCH_TERM_ALIASES = Map.of(
            "user error",            "USER_ERROR",
            "internal error",        "INTERNAL_ERROR",
            "insufficient resources","INSUFFICIENT_RESOURCES",
            "resources error",       "INSUFFICIENT_RESOURCES",
            "external error",        "EXTERNAL");

    private QuerySearchValidationUtils() {}

    /**
     * Validates all search parameters together.
     *
     * <p>Rejects invalid {@code offset} / {@code limit} combinations, any filter value that
     * maps to an unknown enum constant (after uppercasing), blank filters, and a bad date range.
     *
     * @return an {@link java.util.Optional} containing the rejection message, or empty if valid
     */
    public static Optional<String> validate(Instant from, Instant to, String user, String state,
                                            String source, String errorType, String q,
                                            String sortBy, String sortOrder,
                                            int offset, int limit) {
        // Checks run in a fixed order and only the first failure is reported, so reordering them
        // changes which message a caller sees.
        if (offset < 0) {
            return Optional.of("offset must be >= 0");
        }
        // The bounds are inclusive: 1 and 100 pass, 0 and 101 fail.
        if (limit < 1 || limit > MAX_LIMIT) {
            return Optional.of("limit must be between 1 and " + MAX_LIMIT);
        }
        // Equal bounds are accepted, and either bound may be null.
        if (from != null && to != null && from.isAfter(to)) {
            return Optional.of("'from' must not be after 'to'");
        }
        if (user != null && user.isBlank()) {
            return Optional.of("'user' must not be blank");
        }
        if (state != null) {
            if (state.isBlank()) {
                return Optional.of("'state' must not be blank");
            }
            // Tokens are trimmed and uppercased first, so "running, Finished" passes. A value made
            // only of commas, such as ",", is not blank, yields no tokens and is accepted.
            for (String token : splitCsvValues(state)) {
                if (!VALID_STATES.contains(token)) {
                    return Optional.of("invalid 'state': " + token + "; valid values: " + VALID_STATES);
                }
            }
        }
        if (source != null && source.isBlank()) {
            return Optional.of("'source' must not be blank");
        }
        if (errorType != null) {
            if (errorType.isBlank()) {
                return Optional.of("'errorType' must not be blank");
            }
            for (String token : splitCsvValues(errorType)) {
                if (!VALID_ERROR_TYPES.contains(token)) {
                    return Optional.of("invalid 'errorType': " + token + "; valid values: " + VALID_ERROR_TYPES);
                }
            }
        }
        if (q != null && q.isBlank()) {
            return Optional.of("'q' must not be blank");
        }
        if (sortBy != null) {
            if (sortBy.isBlank()) {
                return Optional.of("'sortBy' must not be blank");
            }
            // The check is case-insensitive, but the message echoes the raw input.
            if (!VALID_SORT_FIELDS.contains(sortBy.toUpperCase(Locale.ENGLISH))) {
                return Optional.of("invalid 'sortBy': " + sortBy + "; valid values: " + VALID_SORT_FIELDS);
            }
        }
        if (sortOrder != null) {
            if (sortOrder.isBlank()) {
                return Optional.of("'sortOrder' must not be blank");
            }
            if (!VALID_SORT_ORDERS.contains(sortOrder.toUpperCase(Locale.ENGLISH))) {
                return Optional.of("invalid 'sortOrder': " + sortOrder + "; valid values: " + VALID_SORT_ORDERS);
            }
        }
        return Optional.empty();
    }

    /**
     * Splits comma-separated filter input into trimmed uppercase tokens.
     */
    public static List<String> splitCsvValues(String rawValue) {
        // Null yields an empty list and empty tokens are dropped, so "a,,b " gives ["A", "B"].
        return rawValue == null ? List.of() : List.of(rawValue.split(",")).stream()
            .map(String::trim)
            .filter(token -> !token.isEmpty())
            .map(token -> token.toUpperCase(Locale.ENGLISH))
            .collect(Collectors.toList());
    }

    /**
     * Normalizes a free-text search term by mapping known human-readable aliases for
     * {@code ErrorType} enum values to their canonical SCREAMING_SNAKE_CASE forms.
     *
     * <p>The trimmed value is returned when no alias is found, so normal
     * search terms (query IDs, partial SQL text) are not otherwise affected.
     *
     * <p>Matching rules (case-insensitive, ignoring surrounding whitespace):
     * <ul>
     *   <li>{@code "user error"}            → {@code "USER_ERROR"}</li>
     *   <li>{@code "internal error"}        → {@code "INTERNAL_ERROR"}</li>
     *   <li>{@code "insufficient resources"} → {@code "INSUFFICIENT_RESOURCES"}</li>
     *   <li>{@code "resources error"}        → {@code "INSUFFICIENT_RESOURCES"}</li>
     *   <li>{@code "external error"}         → {@code "EXTERNAL"}</li>
     * </ul>
     *
     * <p>Canonical enum notation such as {@code "Insufficient_Resources"} is also
     * covered because underscores are treated as spaces after lowercasing — the
     * normalised key {@code "insufficient resources"} matches the alias above.
     *
     * @param rawTerm the raw search term from the query parameter (may be {@code null})
     * @return the canonical enum name if there is an alias match, otherwise the trimmed term
     */
    public static String normalizeSearchTerm(String rawTerm) {
        if (rawTerm == null) {
            return null;
        }
        String trimmed = rawTerm.trim();
        // A whitespace-only term returns the empty string, not null.
        if (trimmed.isEmpty()) {
            return trimmed;
        }
        // Normalise: lowercase + replace Java enum underscore/hyphen separators with spaces
        // + collapse repeated whitespace.  This means:
        //   "Insufficient_Resources"  → "insufficient resources"  (matches alias)
        //   "insufficient-resources"  → "insufficient resources"  (matches alias)
        //   "INSUFFICIENT_RESOURCES"  → "insufficient resources"  (matches alias)
        //   "user_error"              → "user error"              (matches alias)
        String aliasKey = trimmed
                .toLowerCase(Locale.ENGLISH)
                .replace('_', ' ')
                .replace('-', ' ')
                .replaceAll("\\s+", " ")
                .trim();
        // Only a whole-term match is replaced. "user error in join" and "external" come back
        // unchanged apart from trimming.
        return SEARCH_TERM_ALIASES.getOrDefault(aliasKey, trimmed);
    }
}
