/*
 * Outcome kinds shared by every coordinator fetch result.
 */
package io.trino.historyserver.client;

public enum UiFetchStatus
{
    OK,
    NOT_FOUND,
    TIMEOUT,
    ERROR
}
