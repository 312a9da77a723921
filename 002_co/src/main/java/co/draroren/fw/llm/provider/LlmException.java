package co.draroren.fw.llm.provider;

/**
 * Unchecked exception thrown when an {@link LlmProvider} fails to produce a response
 * after all configured retry attempts have been exhausted.
 */
public class LlmException extends RuntimeException {

    /**
     * The provider info string (e.g. {@code "openai/gpt-4o-mini"}) at the time the
     * exception was thrown. Included in the message prefix for quick diagnosis.
     */
    private final String providerInfo;

    /**
     * Creates a new exception with a descriptive message.
     *
     * @param providerInfo the provider info string used in the diagnostic prefix
     * @param message      human-readable description of the failure
     */
    public LlmException(String providerInfo, String message) {
        // The provider info is folded into the message, so any log that prints only getMessage()
        // still shows the source, e.g. "[openai/gpt-4o-mini] HTTP 429 from OpenAI: ...".
        super("[" + providerInfo + "] " + message);
        this.providerInfo = providerInfo;
    }

    /**
     * Creates a new exception wrapping an underlying cause.
     *
     * @param providerInfo the provider info string used in the diagnostic prefix
     * @param message      human-readable description of the failure
     * @param cause        the underlying exception that triggered this failure
     */
    public LlmException(String providerInfo, String message, Throwable cause) {
        super("[" + providerInfo + "] " + message, cause);
        // Also kept as a field so callers can read the provider without parsing the bracketed
        // message prefix.
        this.providerInfo = providerInfo;
    }

    /**
     * Returns the provider info string associated with this exception.
     *
     * @return provider info (e.g. {@code "openai/gpt-4o-mini"})
     */
    public String getProviderInfo() {
        return providerInfo;
    }
}
