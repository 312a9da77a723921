package co.draroren.fw.llm.prompt;

import java.util.EnumMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Registry that maps {@link TestType} → {@link PromptBuilderStrategy}.
 *
 * <p>Registering a strategy for a {@link TestType} that already has one
 * replaces it — the last one registered wins.
 *
 * <p>Programmatic usage:
 * <pre>
 *   PromptBuilderSelector selector = new PromptBuilderSelector(new DefaultPromptBuilder())
 *       .register(new UiPromptBuilder())
 *       .register(new CucumberPromptBuilder());
 *   String prompt = selector.buildPrompt(context);
 * </pre>
 */
@Slf4j
public class PromptBuilderSelector {

    /** The resolved strategies indexed by their supported {@link TestType}. */
    private final Map<TestType, PromptBuilderStrategy> strategies = new EnumMap<>(TestType.class);

    /** Fallback used when no strategy is registered for the requested TestType. */
    private final PromptBuilderStrategy fallback;

    /**
     * Creates an empty selector with the given fallback strategy.
     *
     * @param fallback strategy used when no strategy matches the test type
     */
    public PromptBuilderSelector(PromptBuilderStrategy fallback) {
        // The fallback is not checked here. A null fallback fails in buildPrompt as soon as a type
        // has no registered strategy.
        this.fallback = fallback;
    }

    /**
     * Registers a strategy programmatically (useful in tests or Spring contexts).
     * If a strategy for the same {@link TestType} is already registered it is replaced.
     *
     * @param strategy the strategy to register
     * @return {@code this} for fluent chaining
     */
    public PromptBuilderSelector register(PromptBuilderStrategy strategy) {
        // EnumMap rejects a null key, so a strategy returning a null type throws here.
        strategies.put(strategy.getSupportedTestType(), strategy);
        log.debug("PromptBuilderSelector: registered strategy '{}' for type '{}'",
                strategy.getClass().getSimpleName(), strategy.getSupportedTestType());
        return this;
    }

    /**
     * Builds the prompt by delegating to the strategy registered for
     * {@code context.getTestType()}. Falls back to the fallback strategy
     * if no strategy is found.
     *
     * @param context the failure context (must not be null)
     * @return the formatted prompt string
     */
    public String buildPrompt(PromptContext context) {
        // The builder already defaults to DEFAULT, but an explicit testType(null) lands here and
        // is mapped to DEFAULT.
        TestType type = context.getTestType() != null
                ? context.getTestType()
                : TestType.DEFAULT;

        // A type with no registered entry uses the fallback field. Replacing the DEFAULT entry
        // later does not change that field.
        PromptBuilderStrategy strategy = strategies.getOrDefault(type, fallback);
        log.debug("PromptBuilderSelector: using '{}' for test type '{}'",
                strategy.getClass().getSimpleName(), type);
        // context must be non-null. It is dereferenced above and again inside every strategy.
        return strategy.buildPrompt(context);
    }

    /**
     * Factory method that pre-loads the selector with the built-in UI,
     * Cucumber and API strategies plus the default fallback.
     *
     * @return a new {@link PromptBuilderSelector} ready to use
     */
    public static PromptBuilderSelector defaultSelector() {
        DefaultPromptBuilder fallback = new DefaultPromptBuilder();

        PromptBuilderSelector selector = new PromptBuilderSelector(fallback);

        // Registering the fallback makes DEFAULT resolve through the map to the same instance. All
        // four enum constants get an entry.
        selector.register(new UiPromptBuilder())
                .register(new CucumberPromptBuilder())
                .register(new ApiPromptBuilder())
                .register(fallback);

        return selector;
    }

}
