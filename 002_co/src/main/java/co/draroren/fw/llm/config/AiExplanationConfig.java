package co.draroren.fw.llm.config;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * One layer of AI explanation settings, or their merge. The builder defaults are the "unset"
 * values that {@link AiExplanationConfigResolver} merges over.
 */
@Getter
@Builder
@ToString(exclude = "apiKey")
public class AiExplanationConfig {
    private final Provider provider;
    private final String model;
    private final String apiKey;
    private final String region;
    /** Full chat-completions URL of an OpenAI-compatible endpoint. */
    private final String baseUrl;
    private final String responseLanguage;
    private final String responseRole;
    /** 0 means unset. */
    private final long timeoutMs;
    /** -1 means unset. */
    @Builder.Default
    private final int maxRetries = -1;
    private final boolean collectBefore;
    private final boolean collectOnSuccess;
    @Builder.Default
    private final boolean collectOnFailure = true;
    private final boolean collectOnSkip;
    private final boolean exportBefore;
    private final String outputDirectory;
}
