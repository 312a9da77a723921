package co.draroren.fw.llm.contextCollection.model;

/**
 * Declaration order follows the test lifecycle; ordinal() and compareTo depend on it.
 */
public enum TestPhase {
    BEFORE_TEST,    // Before the test runs
    DURING_TEST,    // While the test is running
    AFTER_SUCCESS,  // After the test passed
    AFTER_FAILURE,  // After the test failed
    AFTER_SKIP,     // After the test was skipped
    AFTER_ALL       // After all tests completed
}
