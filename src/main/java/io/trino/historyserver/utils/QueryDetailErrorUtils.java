package io.trino.historyserver.utils;

/**
 * Pure helpers for building error/reason messages for query detail responses.
 */
public final class QueryDetailErrorUtils {

    private QueryDetailErrorUtils() {}

    /**
     * Builds a human-readable reason string for the current status of UI-json fetch.
     *
     * @param uiFetchStatus the UI fetch status, or {@code null} if no fetch was attempted
     * @return reason sentence
     */
    public static String buildReason(String uiFetchStatus) {
        // Only null means no attempt; an empty string falls to the default branch.
        if (uiFetchStatus == null) {
            return "UI JSON fetch has not been attempted yet";
        }
        // Matching is exact and case-sensitive. Any other status, including lowercase variants, is
        // echoed in the default message.
        return switch (uiFetchStatus) {
            case "NOT_FOUND"      -> "UI JSON was not found on the coordinator";
            case "ERROR"          -> "UI JSON fetch failed due to an error";
            case "TIMEOUT"        -> "UI JSON fetch timed out";
            default               -> "UI JSON is not available (status: " + uiFetchStatus + ")";
        };
    }
}
