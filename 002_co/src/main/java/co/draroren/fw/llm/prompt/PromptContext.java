package co.draroren.fw.llm.prompt;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.Singular;
import lombok.ToString;

/**
 * Holds all information available about a failed test,
 * passed to a {@link PromptBuilderStrategy} to build the AI prompt.
 *
 * <p>Use the builder to populate only what you have:
 * <pre>
 *   PromptContext ctx = PromptContext.builder()
 *       .testName("loginTest")
 *       .scenario("User logs in with valid credentials")
 *       .error("Timeout waiting for element #submit")
 *       .testType(TestType.UI)
 *       .additionalDataEntry("url", "https://app.example/login")
 *       .additionalDataEntry("screenshot", "base64...")
 *       .build();
 * </pre>
 */
@Getter
@ToString
@Builder
public class PromptContext {

    /** Name / identifier of the failed test. */
    private final String testName;

    /** Human-readable scenario or user story description (optional). */
    private final String scenario;

    /** Error message or exception text from the failure. */
    private final String error;

    /**
     * Category of the test, used by {@link PromptBuilderSelector}
     * to pick the right {@link PromptBuilderStrategy}.
     * Defaults to {@link TestType#DEFAULT} if not specified.
     */
    @Builder.Default
    private final TestType testType = TestType.DEFAULT;
    

    /**
     * Arbitrary extra data that strategies can read to enrich the prompt.
     * Examples: page URL, HTTP status code, step output, execution logs.
     */
    @Singular("additionalDataEntry")
    private final Map<String, Object> additionalData;

   
}
