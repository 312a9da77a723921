package co.draroren.fw.llm.provider;

/**
 * Provider SPI for LLM text generation.
 *
 * <p>To add a new provider, implement this interface and register it in a custom
 * {@link LlmProviderFactory}.</p>
 *
 * <p>Supported providers:</p>
 * <ul>
 *   <li>{@code openai} - {@link co.draroren.fw.llm.provider.openai.OpenAiProvider}</li>
 *   <li>{@code bedrock} - {@link co.draroren.fw.llm.provider.bedrock.BedrockProvider}</li>
 * </ul>
 */
public interface LlmProvider {

    /** Default token ceiling when none is explicitly configured. */
    int DEFAULT_MAX_OUTPUT_TOKENS = 200;

    /**
     * Returns a human-readable description of this provider for diagnostic messages.
     *
     * @return provider info string, e.g. {@code "bedrock/anthropic.claude-3-haiku@us-east-1"}
     *         or {@code "openai/gpt-4o-mini"}
     */
    String getProviderInfo();

    /**
     * Sends the prompt to the underlying model and returns the text response.
     *
     * <p>Retry and rate-limit back-off are the provider's responsibility. Callers should not
     * implement retry logic. If all retries are exhausted, implementations MUST throw
     * {@link LlmException} (no null return, no checked exception).</p>
     *
     * @param prompt the fully assembled prompt string (never {@code null})
     * @return model-generated text (never {@code null})
     * @throws LlmException if generation fails after all configured retries are exhausted
     */
    String generate(String prompt);
}
