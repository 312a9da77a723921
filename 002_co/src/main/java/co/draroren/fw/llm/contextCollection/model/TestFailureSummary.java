package co.draroren.fw.llm.contextCollection.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jetbrains.annotations.Nullable;

/**
 * Summary of a test failure.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class TestFailureSummary {
    private FailureCategory category;
    private @Nullable String errorMessage;             // error message of the failure
    private @Nullable String expected;                 // expected value
    private @Nullable String actual;                   // actual value
    private @Nullable String failedElementLocator;     // locator of the failed element, if known
}
