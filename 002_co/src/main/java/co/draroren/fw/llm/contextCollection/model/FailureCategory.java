/*
 * Fixed set of failure kinds stored in TestFailureSummary's category field.
 */
package co.draroren.fw.llm.contextCollection.model;

public enum FailureCategory {
    ELEMENT_NOT_FOUND,
    VALIDATION_ERROR,
    SERVER_ERROR,
    TIMEOUT,
    NETWORK_ERROR,
    AUTH_ERROR,
    DATA_ERROR,
    UNKNOWN
}
