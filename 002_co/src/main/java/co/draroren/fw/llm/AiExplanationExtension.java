/*
 * Tracks each JUnit test in three stages. beforeEach tags it with an execution id and records its
 * start time. One of the four TestWatcher callbacks then maps the outcome to a phase and calls
 * afterTest. afterTest counts the outcome, may build and export a context model and, for enabled
 * failures, asks an LLM provider for an explanation. Config is resolved in both beforeEach and
 * afterTest. The finally block always clears the id from both the store and the MDC, so nothing
 * leaks into the next test on the thread.
 */
package co.draroren.fw.llm;

import co.draroren.fw.llm.config.AiExplanationConfig;
import co.draroren.fw.llm.config.AiExplanationConfigResolver;
import co.draroren.fw.llm.contextCollection.api.TestContextCollectorAPI;
import co.draroren.fw.llm.contextCollection.assembler.TestContextAssembler;
import co.draroren.fw.llm.contextCollection.builder.TestContextBuilder;
import co.draroren.fw.llm.contextCollection.model.CollectionTrigger;
import co.draroren.fw.llm.contextCollection.model.TestContextModel;
import co.draroren.fw.llm.contextCollection.model.TestPhase;
import co.draroren.fw.llm.prompt.PromptBuilderSelector;
import co.draroren.fw.llm.prompt.PromptContext;
import co.draroren.fw.llm.provider.LlmException;
import co.draroren.fw.llm.provider.LlmProviderFactory;
import co.draroren.fw.report.observer.Report;
import co.draroren.fw.store.Store;
import co.draroren.fw.store.StoreManager;
import co.draroren.fw.store.StoreType;

import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.TestWatcher;
import org.slf4j.MDC;

/**
 * JUnit 5 extension that starts the AI failure explanation; register it with
 * {@code @ExtendWith(AiExplanationExtension.class)}.
 *
 * <p>Before each test it puts a new execution id in the store and the logging MDC, so the test's
 * log lines can be told apart. After the test it counts the outcome into the
 * {@code "STATUS " + StoreType.LOCAL_THREAD} store, collects and exports the context as the
 * resolved config says, and on a failure, when enabled, asks the LLM for an explanation and writes
 * it to the report. Nothing here changes a test's result.
 */
@Slf4j
public class AiExplanationExtension implements BeforeEachCallback, TestWatcher {
    /**
     * Store key holding the current test's id; it is cleared to null once the test ends.
     */
    public static final String EXECUTION_ID_KEY = "ai.context.execution.id";
    /** MDC key whose value logback writes as the [exec:&lt;id&gt;] tag. */
    public static final String MDC_KEY = "executionId";
    /**
     * Name of the store that keeps the passed, failed and skipped counters across tests.
     */
    public static final String STATUS_STORE = "STATUS " + StoreType.LOCAL_THREAD;
    /**
     * A namespace of this class, so START_TIME cannot clash with keys of other extensions.
     */
    private static final ExtensionContext.Namespace NAMESPACE = ExtensionContext.Namespace.create(AiExplanationExtension.class);
    private static final String START_TIME = "startTime";

    private final AiExplanationConfigResolver resolver = AiExplanationConfigResolver.getInstance();

    @Override
    public void beforeEach(ExtensionContext context) throws IOException {
        String executionId = UUID.randomUUID().toString();
        StoreManager.getStore(StoreType.LOCAL_THREAD).putValueInStore(EXECUTION_ID_KEY, executionId);
        MDC.put(MDC_KEY, executionId);
        Instant start = Instant.now();
        // Kept in JUnit's store so afterTest can compute timing. A disabled test never reaches
        // beforeEach, so its start reads back as null.
        context.getStore(NAMESPACE).put(START_TIME, start);

        AiExplanationConfig config = resolver.resolve();
        if (config.isCollectBefore()) {
            TestContextModel model = TestContextBuilder.create()
                    .withContext(context)
                    .withPhase(TestPhase.BEFORE_TEST)
                    .withTiming(start, null)
                    .build();
            // The before-test model is stored under "model" and exported only when export-before
            // is also on.
            TestContextCollectorAPI.store(model, "model");
            if (config.isExportBefore()) {
                TestContextCollectorAPI.export(model);
            }
        }
    }

    @Override
    public void testSuccessful(ExtensionContext context) {
        afterTest(context, TestPhase.AFTER_SUCCESS, null, "passed");
    }

    @Override
    public void testFailed(ExtensionContext context, Throwable cause) {
        afterTest(context, TestPhase.AFTER_FAILURE, cause, "failed");
    }

    @Override
    public void testAborted(ExtensionContext context, Throwable cause) {
        // Aborted and disabled tests are both counted as skipped and share the AFTER_SKIP phase;
        // only the aborted one has a cause.
        afterTest(context, TestPhase.AFTER_SKIP, cause, "skipped");
    }

    @Override
    public void testDisabled(ExtensionContext context, Optional<String> reason) {
        afterTest(context, TestPhase.AFTER_SKIP, null, "skipped");
    }

    private void afterTest(ExtensionContext context, TestPhase phase, Throwable cause, String outcome) {
        // Counting comes first, so an outcome is counted even when collection or explanation then
        // fails.
        try {
            count(outcome);
            AiExplanationConfig config = resolver.resolve();
            if (shouldCollect(config, phase)) {
                TestContextModel model = TestContextBuilder.create()
                        .withContext(context)
                        .withPhase(phase)
                        .withTiming(context.getStore(NAMESPACE).get(START_TIME, Instant.class), Instant.now())
                        .withCause(cause)
                        .build();
                TestContextCollectorAPI.store(model, "model");
                // The value export returns is logged as where the context went.
                log.info("AI context of {} exported to {}", context.getDisplayName(), TestContextCollectorAPI.export(model));
            }
            // The explanation depends on the resolver being enabled, not on the collection flags,
            // so it can run when no context was exported.
            if (phase == TestPhase.AFTER_FAILURE && resolver.isEnabled()) {
                explain(context, cause, config);
            }
        } catch (IOException e) {
            // An export failure is only logged, so the test keeps its own result.
            log.warn("Could not export the AI context of {}: {}", context.getDisplayName(), e.getMessage());
        } finally {
            // A disabled test gets no id of its own, so none may be left over from the one before.
            StoreManager.getStore(StoreType.LOCAL_THREAD).putValueInStore(EXECUTION_ID_KEY, null);
            MDC.remove(MDC_KEY);
        }
    }

    private void explain(ExtensionContext context, Throwable cause, AiExplanationConfig config) {
        // The assembler collects the context on its own for the prompt, separately from any model
        // built above.
        PromptContext promptContext = new TestContextAssembler()
                .collectAndMap(context, TestPhase.AFTER_FAILURE, CollectionTrigger.ON_FAILURE, cause);
        String prompt = PromptBuilderSelector.defaultSelector().buildPrompt(promptContext);
        try {
            String explanation = LlmProviderFactory.defaultFactory().create(config).generate(prompt);
            Report.info("AI explanation of " + context.getDisplayName() + ":\n" + explanation);
        } catch (LlmException e) {
            log.warn("No AI explanation of {}: {}", context.getDisplayName(), e.getMessage());
        }
    }

    private static boolean shouldCollect(AiExplanationConfig config, TestPhase phase) {
        // default covers AFTER_SKIP and any other phase.
        return switch (phase) {
            case AFTER_SUCCESS -> config.isCollectOnSuccess();
            case AFTER_FAILURE -> config.isCollectOnFailure();
            default -> config.isCollectOnSkip();
        };
    }

    private static void count(String outcome) {
        Store status = StoreManager.getStore(STATUS_STORE);
        // All three counters start at 0 on first use, so a summary shows zeros; for example, the
        // first failure leaves passed 0, failed 1, skipped 0.
        for (String key : List.of("passed", "failed", "skipped")) {
            if (status.getValueFromStore(key) == null) {
                status.putValueInStore(key, 0);
            }
        }
        // The stored Integer is unboxed, which works because every counter was set to a number
        // just above.
        int current = status.getValueFromStore(outcome);
        status.putValueInStore(outcome, current + 1);
    }
}
