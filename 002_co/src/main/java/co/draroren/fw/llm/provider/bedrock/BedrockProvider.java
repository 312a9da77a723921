package co.draroren.fw.llm.provider.bedrock;

import co.draroren.fw.llm.provider.LlmException;
import co.draroren.fw.llm.provider.LlmProvider;

import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.extern.slf4j.Slf4j;

/**
 * {@link LlmProvider} intended to be backed by Amazon Bedrock Runtime.
 *
 * <p>The SDK invocation is not active: {@link #generate(String)} throws an
 * {@link LlmException} explaining that the AWS SDK v2 Bedrock Runtime dependency
 * ({@code software.amazon.awssdk:bedrockruntime}) is required.</p>
 */
@Slf4j
public class BedrockProvider implements LlmProvider {

    private final String region;
    private final String modelId;
    private final long   timeoutMs;
    private final int    maxRetries;
    private final int    maxOutputTokens;
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Creates a new Bedrock provider with the default token ceiling.
     *
     * @param region     AWS region (e.g. {@code us-east-1}); {@code null} falls back to {@code us-east-1}
     * @param modelId    Bedrock model ID (e.g. {@code anthropic.claude-3-haiku-20240307-v1:0})
     * @param timeoutMs  per-request timeout in milliseconds
     * @param maxRetries maximum number of retry attempts on retryable errors
     */
    public BedrockProvider(String region, String modelId, long timeoutMs, int maxRetries) {
        this(region, modelId, timeoutMs, maxRetries, DEFAULT_MAX_OUTPUT_TOKENS);
    }

    /**
     * Creates a new Bedrock provider with a configurable token ceiling.
     *
     * @param region          AWS region
     * @param modelId         Bedrock model ID
     * @param timeoutMs       per-request timeout in milliseconds
     * @param maxRetries      maximum number of retry attempts
     * @param maxOutputTokens token ceiling for the response
     */
    public BedrockProvider(String region, String modelId, long timeoutMs, int maxRetries,
                            int maxOutputTokens) {
        // A null region defaults here, so getProviderInfo() and the init log never show "null" for
        // it.
        this.region          = region != null ? region : "us-east-1";
        this.modelId         = modelId;
        this.timeoutMs       = timeoutMs;
        this.maxRetries      = Math.max(1, maxRetries);
        this.maxOutputTokens = maxOutputTokens;
        log.info("BedrockProvider: initialised - region='{}', modelId='{}', timeoutMs={}, maxRetries={}, maxOutputTokens={}",
                this.region, modelId, timeoutMs, maxRetries, maxOutputTokens);
    }

    /** {@inheritDoc} */
    @Override
    public String getProviderInfo() {
        // Format is "bedrock/<modelId>@<region>", e.g.
        // "bedrock/anthropic.claude-3-haiku@us-east-1". This becomes the bracketed prefix of every
        // LlmException message from this provider.
        return "bedrock/" + modelId + "@" + region;
    }

    /** {@inheritDoc} */
    @Override
    public String generate(String prompt) {
        log.debug("BedrockProvider: sending prompt ({} chars) to modelId='{}'", prompt.length(), modelId);
        long startMs = System.currentTimeMillis();
        LlmException lastException = null;
        // attempt runs from 1 to maxRetries, so maxRetries is the total number of calls, not extra
        // calls after the first; 0 is raised to 1 in the constructor.
        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            try {
                String result = doGenerate(prompt);
                log.info("BedrockProvider: response received in {}ms (attempt {}/{})",
                        System.currentTimeMillis() - startMs, attempt, maxRetries);
                return result;
            } catch (LlmException e) {
                lastException = e;
                // Only failures carrying the retryable marker are retried. A failure on the last
                // attempt goes straight to the wrapping throw below.
                if (isRetryable(e) && attempt < maxRetries) {
                    // Linear back-off: 1000 ms after attempt 1 and 2000 ms after attempt 2. With
                    // maxRetries = 3 that is at most 3000 ms of sleeping.
                    long backOffMs = 1_000L * attempt;
                    log.warn("BedrockProvider: attempt {}/{} failed ({}), retrying in {}ms...",
                            attempt, maxRetries, e.getMessage(), backOffMs);
                    sleep(backOffMs);
                } else break;
            }
        }
        // The last failure is attached as the cause, so its own message survives the wrap.
        throw new LlmException(getProviderInfo(), "All " + maxRetries + " attempts failed.", lastException);
    }

    private String doGenerate(String prompt) {
        notImplemented();
        return null;
    }

    private void notImplemented() {
        throw new LlmException(
                getProviderInfo(),
                "Bedrock provider requires the AWS SDK v2 dependency. " +
                "See BedrockProvider Javadoc for activation steps. " +
                "Add 'software.amazon.awssdk:bedrockruntime' to pom.xml and uncomment invokeWithSdk().");
    }

    private String invokeWithSdk(String prompt) {
        throw new UnsupportedOperationException("See Javadoc: uncomment after adding AWS SDK v2 dependency.");
    }

    private void markRetryable(LlmException e) {
        e.addSuppressed(new RuntimeException(RETRYABLE_MARKER));
    }

    private boolean isRetryable(LlmException e) {
        // A failure counts as retryable only if one of its suppressed exceptions has exactly the
        // message "retryable". The flag travels on the exception itself rather than through a
        // subclass.
        for (Throwable s : e.getSuppressed()) if (RETRYABLE_MARKER.equals(s.getMessage())) return true;
        return false;
    }

    private static final String RETRYABLE_MARKER = "retryable";

    private static void sleep(long ms) {
        // The interrupt flag is restored for callers. The sleep simply ends early and the retry
        // loop carries on.
        try { Thread.sleep(ms); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
    }
}
