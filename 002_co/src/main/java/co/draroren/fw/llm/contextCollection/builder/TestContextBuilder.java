package co.draroren.fw.llm.contextCollection.builder;

import co.draroren.fw.extentreport.Description;
import co.draroren.fw.llm.contextCollection.collector.CollectorRegistry;
import co.draroren.fw.llm.contextCollection.model.CollectionTrigger;
import co.draroren.fw.llm.contextCollection.model.FailureCategory;
import co.draroren.fw.llm.contextCollection.model.TestContextModel;
import co.draroren.fw.llm.contextCollection.model.TestExecutionInfo;
import co.draroren.fw.llm.contextCollection.model.TestFailureSummary;
import co.draroren.fw.llm.contextCollection.model.TestPhase;
import co.draroren.fw.llm.contextCollection.model.TestScenarioInfo;
import co.draroren.fw.llm.contextCollection.model.TestStatus;
import co.draroren.fw.llm.contextCollection.model.UiContext;
import co.draroren.fw.llm.contextCollection.processor.ErrorMessageProcessor;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Builder for constructing TestContextModel from ExtensionContext.
 * <p>
 * This is the core logic that transforms raw JUnit ExtensionContext data into
 * structured TestContextModel snapshots using registered collectors.
 * </p>
 * <p>
 * Usage example:
 * <pre>{@code
 * TestContextModel context = TestContextBuilder.create()
 *     .withContext(extensionContext)
 *     .withPhase(TestPhase.AFTER_FAILURE)
 *     .withTiming(startTime, endTime)
 *     .withCause(throwable)
 *     .build();
 * }</pre>
 */
@Slf4j
public class TestContextBuilder {

    /**
     * Shared singleton, so collectors registered or removed elsewhere affect every builder.
     */
    private final CollectorRegistry collectorRegistry = CollectorRegistry.getInstance();
    private final ErrorMessageProcessor errorProcessor = new ErrorMessageProcessor();

    /**
     * Mutable builder state; build() reads all of these fields, so one instance serves one build
     * at a time.
     */
    private ExtensionContext context;
    private TestPhase testPhase;
    private CollectionTrigger trigger;
    private Instant startTime;
    private Instant endTime;
    private Throwable cause;

    /**
     * Collected data from all collectors.
     */
    private Map<String, Object> collectedData;

    /**
     * Create a new builder instance.
     *
     * @return New TestContextBuilder
     */
    public static TestContextBuilder create() {
        return new TestContextBuilder();
    }

    /**
     * Set the JUnit ExtensionContext.
     *
     * @param context JUnit test context
     * @return This builder
     */
    public TestContextBuilder withContext(ExtensionContext context) {
        this.context = context;
        return this;
    }

    /**
     * Set the test execution phase.
     *
     * @param testPhase Execution phase
     * @return This builder
     */
    public TestContextBuilder withPhase(TestPhase testPhase) {
        this.testPhase = testPhase;
        return this;
    }

    /**
     * Set the collection trigger.
     *
     * @param trigger Collection trigger
     * @return This builder
     */
    public TestContextBuilder withTrigger(CollectionTrigger trigger) {
        this.trigger = trigger;
        return this;
    }

    /**
     * Set the execution timing.
     *
     * @param startTime Test start time
     * @param endTime   Test end time
     * @return This builder
     */
    public TestContextBuilder withTiming(Instant startTime, Instant endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
        return this;
    }

    /**
     * Set the failure cause.
     *
     * @param cause Throwable that caused the failure
     * @return This builder
     */
    public TestContextBuilder withCause(Throwable cause) {
        this.cause = cause;
        return this;
    }

    /**
     * Build the TestContextModel by collecting data from all collectors.
     *
     * @return Constructed TestContextModel
     */
    public TestContextModel build() {
        // Both are needed because every helper below reads context or testPhase; the other fields
        // may stay null.
        if (context == null || testPhase == null) {
            throw new IllegalStateException("Context and testPhase are required");
        }

        // Collect all data from registered collectors
        collectedData = collectorRegistry.collectAll(context, testPhase);

        // Build the context model from collected data
        return TestContextModel.builder()
                .timestamp(Instant.now())
                .testPhase(testPhase)
                .collectionTrigger(trigger != null ? trigger : inferTrigger())
                .scenario(buildScenarioInfo())
                .execution(buildExecutionInfo())
                .failureSummary(buildFailureSummary())
                .uiContext(buildUiContext())
                .dataContext(null)
                .customData(buildCustomData())
                .build();
    }

    /**
     * Build scenario information from collected data.
     *
     * @return TestScenarioInfo
     */
    private TestScenarioInfo buildScenarioInfo() {
        // The cast assumes the "xray" collector stores a Map; any other type throws
        // ClassCastException out of build().
        Map<String, Object> xrayData = (Map<String, Object>) collectedData.get("xray");

        // Extract test name from context
        String testName = context.getDisplayName();

        // Extract Xray ID if available
        String xrayId = xrayData != null ? (String) xrayData.get("xrayId") : null;

        // Extract description from @Description annotation if present
        String description = extractDescription();

        // Extract tags (JUnit 5 built-in tags)
        List<String> tags = extractTags();

        // Every field except name may be null, since description and xrayId are optional and tags
        // may be empty.
        return TestScenarioInfo.builder()
                .name(testName)
                .description(description)
                .xrayId(xrayId)
                .tags(tags)
                .build();
    }

    /**
     * Build execution information.
     *
     * @return TestExecutionInfo
     */
    private TestExecutionInfo buildExecutionInfo() {
        // Status comes from the phase alone, not from cause or the context's exception.
        TestStatus status = determineTestStatus();
        Long durationMs = calculateDuration();

        // startTime and endTime are passed through unchanged even when one is null; durationMs is
        // then null.
        return TestExecutionInfo.builder()
                .status(status)
                .durationMs(durationMs)
                .startTime(startTime)
                .endTime(endTime)
                .build();
    }

    /**
     * Build failure summary if applicable.
     *
     * @return TestFailureSummary or null
     */
    @Nullable
    private TestFailureSummary buildFailureSummary() {
        // Failure summaries exist only for AFTER_FAILURE; every other phase yields null even when
        // a cause was set.
        if (testPhase != TestPhase.AFTER_FAILURE) {
            return null;
        }

        // Get the exception
        Throwable throwable = cause;
        // An explicit cause takes precedence; the context's execution exception is only a
        // fallback, and with neither there is no summary.
        if (throwable == null) {
            Optional<Throwable> exception = context.getExecutionException();
            if (exception.isEmpty()) {
                return null;
            }
            throwable = exception.get();
        }

        // Extract error message
        String errorMessage = errorProcessor.extractErrorMessage(throwable);

        // If primary extraction failed, try to extract from logs
        if (errorMessage == null || errorMessage.isBlank()) {
            // When the throwable yields a null or blank message, the collected logs entry is
            // consulted; without logs data the message stays as extracted.
            Map<String, Object> logsData = (Map<String, Object>) collectedData.get("logs");
            if (logsData != null) {
                List<String> errors = (List<String>) logsData.get("errors");
                errorMessage = errorProcessor.extractPrimaryErrorMessage(errors);
            }
        }

        // Categorize failure
        FailureCategory category = errorProcessor.categorizeFailure(errorMessage);

        // Extract expected vs actual
        String[] expectedActual = errorProcessor.extractExpectedVsActual(errorMessage);

        // Extract failed element locator
        String locator = errorProcessor.extractFailedElementLocator(errorMessage);

        // A null expected/actual array leaves both fields null; otherwise index 0 is expected and
        // index 1 is actual.
        return TestFailureSummary.builder()
                .category(category)
                .errorMessage(errorMessage)
                .expected(expectedActual != null ? expectedActual[0] : null)
                .actual(expectedActual != null ? expectedActual[1] : null)
                .failedElementLocator(locator)
                .build();
    }

    /**
     * Build UI context information.
     *
     * @return UiContext
     */
    @Nullable
    private UiContext buildUiContext() {
        Map<String, Object> screenshotData = (Map<String, Object>) collectedData.get("screenshot");
        Map<String, Object> pageSourceData = (Map<String, Object>) collectedData.get("pageSource");

        // Boolean.TRUE.equals treats a missing, null or non-Boolean "exists" value as no
        // screenshot.
        boolean hasScreenshot = screenshotData != null && Boolean.TRUE.equals(screenshotData.get("exists"));
        List<String> screenshotPath = screenshotData != null ? (List<String>) screenshotData.get("paths") : null;
        String pageSourcePreview = pageSourceData != null ? (String) pageSourceData.get("preview") : null;

        // No UI data available: return a context without a screenshot
        if (!hasScreenshot && pageSourcePreview == null) {
            // Both branches return a non-null UiContext; this one carries only
            // hasScreenshot=false.
            return UiContext.builder()
                    .hasScreenshot(false)
                    .build();
        }

        // Screenshot paths may still be null here when only the page source preview is present.
        return UiContext.builder()
                .hasScreenshot(hasScreenshot)
                .screenshotPath(screenshotPath)
                .pageSourcePreview(pageSourcePreview)
                .build();
    }

    /**
     * Extract test description from @Description annotation if present.
     *
     * @return Description or null
     */
    @Nullable
    private String extractDescription() {
        // Only a method-level Description counts; class-level contexts have no test method and
        // give null.
        return context.getTestMethod()
                .map(method -> method.getAnnotation(Description.class))
                .map(Description::value)
                .orElse(null);
    }

    /**
     * Extract test tags.
     *
     * @return List of tags
     */
    private List<String> extractTags() {
        // Copied into a new list so the model does not hold the context's set; the order follows
        // the set's iteration order.
        return new ArrayList<>(context.getTags());
    }

    /**
     * Determine test status based on current phase.
     *
     * @return TestStatus
     */
    private TestStatus determineTestStatus() {
        // Only the three AFTER_ phases map to final statuses; BEFORE_TEST, DURING_TEST and any
        // other phase report IN_PROGRESS.
        return switch (testPhase) {
            case AFTER_SUCCESS -> TestStatus.PASSED;
            case AFTER_FAILURE -> TestStatus.FAILED;
            case AFTER_SKIP -> TestStatus.SKIPPED;
            case BEFORE_TEST, DURING_TEST -> TestStatus.IN_PROGRESS;
            default -> TestStatus.IN_PROGRESS;
        };
    }

    /**
     * Calculate test execution duration in milliseconds.
     *
     * @return Duration in ms or null
     */
    @Nullable
    private Long calculateDuration() {
        // Null unless both instants are set. Start at 2.000 s and end at 3.250 s gives 1250; an
        // end before the start gives a negative value.
        if (startTime != null && endTime != null) {
            return Duration.between(startTime, endTime).toMillis();
        }
        return null;
    }

    /**
     * Infer collection trigger based on test phase.
     *
     * @return CollectionTrigger
     */
    private CollectionTrigger inferTrigger() {
        // Used only when no trigger was set explicitly; phases without a mapping fall back to
        // AUTOMATIC.
        return switch (testPhase) {
            case AFTER_SUCCESS -> CollectionTrigger.ON_SUCCESS;
            case AFTER_FAILURE -> CollectionTrigger.ON_FAILURE;
            case AFTER_SKIP -> CollectionTrigger.ON_SKIP;
            default -> CollectionTrigger.AUTOMATIC;
        };
    }

    /**
     * Build custom data map with remaining collected data.
     *
     * @return Custom data map or null
     */
    private Map<String, Object> buildCustomData() {
        // Includes logs and every unknown collector key, but excludes xray, screenshot and
        // pageSource, which already feed dedicated model fields.
        Map<String, Object> customData = new HashMap<>();

        // Add logs to custom data
        if (collectedData.containsKey("logs")) {
            customData.put("logs", collectedData.get("logs"));
        }

        // Add any other collected data not already processed
        for (Map.Entry<String, Object> entry : collectedData.entrySet()) {
            String key = entry.getKey();
            if (!key.equals("xray") && !key.equals("screenshot") &&
                !key.equals("logs") && !key.equals("pageSource")) {
                customData.put(key, entry.getValue());
            }
        }

        // An empty map becomes null, so the model never carries an empty customData.
        return customData.isEmpty() ? null : customData;
    }
}
