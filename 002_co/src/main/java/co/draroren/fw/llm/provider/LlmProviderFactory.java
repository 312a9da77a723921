package co.draroren.fw.llm.provider;

import co.draroren.fw.llm.config.AiExplanationConfig;
import co.draroren.fw.llm.provider.bedrock.BedrockProvider;
import co.draroren.fw.llm.provider.openai.OpenAiProvider;

import lombok.extern.slf4j.Slf4j;

/**
 * Factory for creating {@link LlmProvider} instances based on {@link AiExplanationConfig}.
 *
 * <p>The default implementation creates either an OpenAI or a Bedrock provider.
 * To override provider creation behavior, implement this interface.</p>
 */
@FunctionalInterface
public interface LlmProviderFactory {

    /**
     * Creates an {@link LlmProvider} for the given configuration.
     *
     * @param config resolved configuration (not {@code null})
     * @return a ready-to-use provider instance (never {@code null})
     * @throws IllegalArgumentException if required config fields are missing
     * @throws UnsupportedOperationException if the provider type is not supported
     */
    LlmProvider create(AiExplanationConfig config);

    /**
     * Returns the default factory implementation that handles all built-in provider types.
     *
     * <p>The returned {@link Default} handles:
     * <ul>
     *   <li>{@code OPENAI} - OpenAI Chat Completions API</li>
     *   <li>{@code BEDROCK} - AWS Bedrock Runtime</li>
     * </ul>
     * </p>
     *
     * @return default {@link LlmProviderFactory} instance
     */
    static LlmProviderFactory defaultFactory() { return new Default(); }

    /**
     * Default {@link LlmProviderFactory} that supports the built-in provider types.
     */
    @Slf4j
    class Default implements LlmProviderFactory {

        /**
         * Creates a provider based on the configured provider type.
         */
        @Override
        public LlmProvider create(AiExplanationConfig config) {
            log.debug("LlmProviderFactory.Default: creating provider for '{}'", config.getProvider());
            // getProvider() is switched on directly, so a null provider fails here with
            // NullPointerException before any case is tried.
            switch (config.getProvider()) {
                case OPENAI:
                    // Only OpenAI gets the API key and base URL. Its constructor rejects a null or
                    // blank key with IllegalArgumentException, which is how missing config
                    // surfaces from this method.
                    return new OpenAiProvider(
                            config.getApiKey(),
                            config.getModel(),
                            config.getTimeoutMs(),
                            config.getMaxRetries(),
                            config.getBaseUrl());
                case BEDROCK:
                    // Bedrock takes a region instead of a key, and a null region becomes
                    // us-east-1. No token ceiling is passed, so it uses DEFAULT_MAX_OUTPUT_TOKENS
                    // (200).
                    return new BedrockProvider(
                            config.getRegion(),
                            config.getModel(),
                            config.getTimeoutMs(),
                            config.getMaxRetries());
                // Reached by any provider value without a case above. Other providers need their
                // own LlmProviderFactory implementation.
                default:
                    throw new UnsupportedOperationException(
                            "LLM provider not supported: " + config.getProvider()
                            + ". Implement LlmProvider and register it in LlmProviderFactory.Default.");
            }
        }
    }
}
