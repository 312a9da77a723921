package co.draroren.fw.llm.provider.openai;

import co.draroren.fw.llm.provider.LlmException;
import co.draroren.fw.llm.provider.LlmProvider;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * {@link LlmProvider} backed by the OpenAI Chat Completions API.
 *
 * <p>Uses OkHttp for HTTP transport and Jackson for JSON serialisation.</p>
 *
 * <p>Sends a single {@code user}-role message using the configured model.</p>
 *
 * <p><strong>Retry behaviour:</strong> Transient failures (connection I/O errors, HTTP 429,
 * HTTP 5.xx server errors) are retried with linear back-off: {@code 1 000 ms x attempt}.
 * The total attempt count is capped at the configured maximum number of retries.
 * HTTP 4xx responses other than 429 are treated as non-retriable and are not retried.</p>
 */
@Slf4j
public class OpenAiProvider implements LlmProvider {

    /** Default OpenAI Chat Completions endpoint. Used when no base URL is configured or as fallback. */
    static final String DEFAULT_ENDPOINT = "https://api.openai.com/v1/chat/completions";

    private static final MediaType JSON =
            MediaType.get("application/json; charset=utf-8");

    private final String         apiKey;
    private final String         model;
    private final int         maxRetries;
    private final String         endpointUrl;
    private final OkHttpClient   httpClient;
    private final ObjectMapper   objectMapper = new ObjectMapper();

    /**
     * Creates a new OpenAI provider using the default endpoint.
     *
     * @param apiKey     OpenAI API key (must not be blank)
     * @param model      model name (e.g. {@code gpt-4o-mini}, {@code gpt-4o})
     * @param timeoutMs  per-request timeout in milliseconds
     * @param maxRetries maximum number of retry attempts on retryable errors
     * @throws IllegalArgumentException if {@code apiKey} is null or blank
     */
    public OpenAiProvider(String apiKey, String model, long timeoutMs, int maxRetries) {
        this(apiKey, model, timeoutMs, maxRetries, DEFAULT_ENDPOINT);
    }

    /**
     * Creates a new OpenAI provider with a configurable base URL.
     *
     * <p>Any OpenAI-compatible endpoint can be targeted by pointing {@code baseUrl}
     * at its chat-completions path.</p>
     *
     * @param apiKey     OpenAI API key (must not be blank)
     * @param model      model name (e.g. {@code gpt-4o-mini}, {@code gpt-4o})
     * @param timeoutMs  per-request timeout in milliseconds
     * @param maxRetries maximum number of retry attempts on retryable errors
     * @param baseUrl    Chat Completions endpoint URL; {@code null} or blank falls back to
     *                   {@link #DEFAULT_ENDPOINT}
     * @throws IllegalArgumentException if {@code apiKey} is null or blank
     */
    public OpenAiProvider(String apiKey, String model, long timeoutMs, int maxRetries,
                          String baseUrl) {
        if (apiKey == null || apiKey.isBlank()) {
            throw new IllegalArgumentException(
                    "OpenAI API key must not be blank. Set env OPENAI_API_KEY"
                    + " or property llm.openai.api-key.");
        }
        this.apiKey = apiKey;
        this.model = model;
        this.maxRetries  = Math.max(1, maxRetries);
        // A null or blank base URL falls back to DEFAULT_ENDPOINT. Any other value is used
        // verbatim as the full request URL, so it must include the chat-completions path.
        this.endpointUrl = (baseUrl != null && !baseUrl.isBlank()) ? baseUrl : DEFAULT_ENDPOINT;
        // The same timeout is applied separately to connect, read and write, so one call can take
        // longer than timeoutMs overall.
        this.httpClient  = new OkHttpClient.Builder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();
        log.debug("OpenAiProvider: initialised for model='{}', timeoutMs={}, maxRetries={}",
                model, timeoutMs, maxRetries);
    }

    /** {@inheritDoc} */
    @Override
    public String getProviderInfo() {
        // Only the model is shown, not the endpoint, so calls to another compatible endpoint
        // report the same info.
        return "openai/" + model;
    }

    /** {@inheritDoc} */
    @Override
    public String generate(String prompt) {
        log.debug("OpenAiProvider: sending prompt ({} chars) to model='{}'", prompt.length(), model);
        long startMs = System.currentTimeMillis();

        LlmException lastException = null;
        // maxRetries counts total attempts: with 3, the API is called at most 3 times; with 0 or 1, once.
        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            try {
                String result = doGenerate(prompt);
                long latencyMs = System.currentTimeMillis() - startMs;
                log.info("OpenAiProvider: response received in {}ms (attempt {}/{})",
                        latencyMs, attempt, maxRetries);
                return result;
            } catch (LlmException e) {
                lastException = e;
                // Failures without the retryable marker stop the loop at once. Marked ones stop
                // after the last attempt.
                if (isRetryable(e) && attempt < maxRetries) {
                    // Waits 1000 ms before attempt 2 and 2000 ms before attempt 3, i.e. 1000 ms x
                    // the attempt just failed.
                    long backOffMs = 1_000L * attempt;
                    log.warn("OpenAiProvider: attempt {}/{} failed ({}), retrying in {}ms...",
                            attempt, maxRetries, e.getMessage(), backOffMs);
                    sleep(backOffMs);
                } else {
                    break;
                }
            }
        }
        // The last failure becomes the cause, keeping its HTTP status and body snippet.
        throw new LlmException(getProviderInfo(),
                "All " + maxRetries + " attempts failed.", lastException);
    }

    /**
     * Executes a single (non-retried) HTTP call to the OpenAI Chat Completions API.
     *
     * @param prompt user prompt text
     * @return the model's generated text
     * @throws LlmException on any HTTP or parsing failure
     */
    private String doGenerate(String prompt) {
        try {
            OpenAiRequest reqBody = new OpenAiRequest(model, prompt);

            String json = objectMapper.writeValueAsString(reqBody);

            Request request = new Request.Builder()
                    .url(endpointUrl)
                    .addHeader("Authorization", "Bearer " + apiKey)
                    .addHeader("Content-Type", "application/json")
                    .post(RequestBody.create(json, JSON))
                    .build();

            try (Response response = httpClient.newCall(request).execute()) {
                // The body is read before the status checks so error messages can quote it. A
                // missing body becomes "".
                String body = response.body() != null ? response.body().string() : "";

                // Rate limiting (429) is the only 4xx status marked retryable.
                if (response.code() == 429) {
                    LlmException ex = new LlmException(getProviderInfo(),
                            "HTTP 429 from OpenAI: " + truncate(body, 200));
                    markRetryable(ex);
                    throw ex;
                }
                // All statuses from 500 upward are marked retryable. This check runs before
                // isSuccessful() so these codes never reach the non-retryable branch.
                if (response.code() >= 500) {
                    LlmException ex = new LlmException(getProviderInfo(),
                            "HTTP " + response.code() + " from OpenAI: " + truncate(body, 200));
                    markRetryable(ex);
                    throw ex;
                }
                // Remaining non-2xx codes (e.g. 400, 401, 404) are not retried. They get a longer
                // 400-char body snippet than the retryable cases.
                if (!response.isSuccessful()) {
                    throw new LlmException(getProviderInfo(),
                            "HTTP " + response.code() + " from OpenAI: " + truncate(body, 400));
                }
                return extractText(body);
            }
        } catch (LlmException e) {
            // Rethrown unchanged so the generic handler below does not rewrap it and lose the
            // retryable marker.
            throw e;
        } catch (IOException e) {
            // Besides network failures and timeouts, this also catches Jackson's
            // JsonProcessingException, an IOException, from serialising the request or parsing the
            // response in extractText. Those are marked retryable too.
            LlmException ex = new LlmException(
                    getProviderInfo(), "I/O error: " + e.getMessage(), e);
            markRetryable(ex); // I/O errors are transient; retry
            throw ex;
        } catch (Exception e) {
            throw new LlmException(getProviderInfo(),
                    "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Extracts the assistant message text from a Chat Completions JSON response body.
     *
     * @param responseBody raw JSON response
     * @return text content of {@code choices[0].message.content}, or the raw body if that path is missing
     * @throws IOException if the body cannot be parsed as JSON
     */
    private String extractText(String responseBody) throws IOException {
        JsonNode root = objectMapper.readTree(responseBody);
        JsonNode choices = root.path("choices");
        // Only the first choice is read; any further choices are ignored.
        if (choices.isArray() && choices.size() > 0) {
            JsonNode content = choices.get(0).path("message").path("content");
            if (!content.isMissingNode()) {
                return content.asText();
            }
        }
        // fallback - return raw body
        log.warn("OpenAiProvider: could not locate 'choices[0].message.content' in response, returning raw body");
        // Returning the raw body instead of null keeps generate()'s never-null contract.
        return responseBody;
    }

    private void markRetryable(LlmException e) {
        e.addSuppressed(new RuntimeException(RETRYABLE_MARKER));
    }

    private boolean isRetryable(LlmException e) {
        for (Throwable s : e.getSuppressed()) {
            if (RETRYABLE_MARKER.equals(s.getMessage())) return true;
        }
        return false;
    }

    private static final String RETRYABLE_MARKER = "retryable";

    private static String truncate(String s, int max) {
        if (s == null) return "";
        // e.g. a 250-char body with max 200 yields the first 200 chars plus "...", 203 chars in
        // total.
        return s.length() <= max ? s : s.substring(0, max) + "...";
    }

    private static void sleep(long ms) {
        // The interrupt flag is restored. The retry loop still proceeds to its next attempt.
        try { Thread.sleep(ms); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
    }
}
