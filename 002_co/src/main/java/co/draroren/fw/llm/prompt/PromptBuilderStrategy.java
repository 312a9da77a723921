package co.draroren.fw.llm.prompt;

/**
 * Strategy interface that defines how an AI prompt is constructed
 * for a specific {@link TestType}.
 *
 * <p>Implementations are managed by {@link PromptBuilderSelector}.
 */
public interface PromptBuilderStrategy {

    /**
     * Builds the complete prompt string ready to send to the AI provider.
     *
     * @param context the failure context carrying all available information
     * @return the formatted prompt string
     */
    String buildPrompt(PromptContext context);

    /**
     * Returns the {@link TestType} this strategy handles.
     *
     * @return the supported test type (must not be null)
     */
    TestType getSupportedTestType();
}
