package co.draroren.fw.llm.contextCollection.model;

/**
 * Enumeration of possible test execution statuses.
 */
public enum TestStatus {
    /**
     * Test executed successfully.
     */
    PASSED,

    /**
     * Test failed with an assertion or error.
     */
    FAILED,

    /**
     * Test was skipped (not executed).
     */
    SKIPPED,

    /**
     * Test execution was aborted/cancelled.
     */
    ABORTED,

    /**
     * Test is currently in progress.
     */
    IN_PROGRESS
}
