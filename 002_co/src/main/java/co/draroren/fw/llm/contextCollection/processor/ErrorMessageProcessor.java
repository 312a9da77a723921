package co.draroren.fw.llm.contextCollection.processor;

import co.draroren.fw.llm.contextCollection.model.FailureCategory;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.Nullable;

/**
 * Processes and categorizes error messages to enhance LLM context.
 * Extracts meaningful information from errors for better AI analysis.
 */
@Slf4j
public class ErrorMessageProcessor {

    // Maximum length for error messages before truncation
    private static final int MAX_MESSAGE_LENGTH = 500;

    // Patterns for extracting specific error information
    private static final Pattern EXPECTED_ACTUAL_PATTERN =
        Pattern.compile("expected:?\\s*<?([^>]+)>?.*actual:?\\s*<?([^>]+)>?", Pattern.CASE_INSENSITIVE);

    /**
     * The value ends at the first whitespace or "]": "By.id: login_button]" gives "login_button".
     * An XPath is cut at its first space or "]".
     */
    private static final Pattern LOCATOR_PATTERN =
        Pattern.compile("By\\.([a-zA-Z]+):\\s*([^\\s\\]]+)");

    /**
     * Extracts a clean, meaningful error message from logged error lines.
     *
     * @param errorLogs List of error log lines
     * @return Cleaned error message (first error, truncated if needed)
     */
    @Nullable
    public String extractPrimaryErrorMessage(List<String> errorLogs) {
        if (errorLogs == null || errorLogs.isEmpty()) {
            return null;
        }

        // Only the first line is used. The second pattern drops everything through the first "--"
        // and its trailing whitespace, even in lines without a timestamp and level prefix.
        String firstError = errorLogs.get(0);

        // Remove log prefixes (timestamps, levels, thread info)
        String cleaned = firstError
            .replaceFirst("^\\d+\\s+\\[.*?]\\s+(ERROR|FATAL)\\s+", "")
            .replaceFirst("^.*?--\\s+", "");

        // Truncate if too long
        if (cleaned.length() > MAX_MESSAGE_LENGTH) {
            // The result can reach 503 characters: 500 kept plus the ellipsis.
            cleaned = cleaned.substring(0, MAX_MESSAGE_LENGTH) + "...";
        }

        // Trimming runs after truncation, so leading spaces count toward the 500 limit.
        return cleaned.trim();
    }

    /**
     * Extracts error message from an exception/throwable.
     *
     * @param throwable The error/exception
     * @return Clean error message
     */
    @Nullable
    public String extractErrorMessage(Throwable throwable) {
        if (throwable == null) {
            return null;
        }

        // Get root cause message
        Throwable rootCause = throwable;
        // Only the innermost cause is reported; messages of wrapping exceptions are dropped.
        while (rootCause.getCause() != null) {
            rootCause = rootCause.getCause();
        }

        String message = rootCause.getMessage();
        if (message == null) {
            // Falls back to the simple class name, so a non-null throwable never yields null.
            message = rootCause.getClass().getSimpleName();
        }

        // Truncate if needed
        if (message.length() > MAX_MESSAGE_LENGTH) {
            // Same 500-character cap as above, but no trim follows.
            message = message.substring(0, MAX_MESSAGE_LENGTH) + "...";
        }

        return message;
    }

    /**
     * Extracts expected and actual values from assertion errors.
     *
     * @param errorMessage The error message
     * @return Array with [expected, actual] or null if not found
     */
    @Nullable
    public String[] extractExpectedVsActual(String errorMessage) {
        if (errorMessage == null) {
            return null;
        }

        // Without angle brackets the expected group runs up to "actual": "expected: 5 but actual:
        // 3" gives ["5 but", "3"]. A message with no "actual", such as "expected:<5> but was:<3>",
        // returns null.
        Matcher matcher = EXPECTED_ACTUAL_PATTERN.matcher(errorMessage);
        if (matcher.find()) {
            String expected = matcher.group(1).trim();
            String actual = matcher.group(2).trim();
            return new String[]{expected, actual};
        }

        return null;
    }

    /**
     * Categorizes a failure based on error message patterns.
     *
     * @param errorMessage The error message
     * @return Failure category
     */
    public FailureCategory categorizeFailure(String errorMessage) {
        if (errorMessage == null) {
            return FailureCategory.UNKNOWN;
        }

        // Checks run in order and the first hit wins, so a message with both "timeout" and "500"
        // is TIMEOUT.
        String lowerMsg = errorMessage.toLowerCase();

        // Element not found
        if (lowerMsg.contains("no such element")
            || lowerMsg.contains("element not found")
            || lowerMsg.contains("nosuchelementexception")) {
            return FailureCategory.ELEMENT_NOT_FOUND;
        }

        // Timeout
        if (lowerMsg.contains("timeout")
            || lowerMsg.contains("timed out")
            || lowerMsg.contains("timeoutexception")) {
            return FailureCategory.TIMEOUT;
        }

        // Server errors (5xx)
        if (lowerMsg.contains("500")
            || lowerMsg.contains("internal server error")
            || lowerMsg.contains("502")
            || lowerMsg.contains("503")) {
            // Codes are plain substring tests, so any number containing 500, such as 15000, lands
            // here.
            return FailureCategory.SERVER_ERROR;
        }

        // Authentication/Authorization (401, 403)
        if (lowerMsg.contains("401")
            || lowerMsg.contains("403")
            || lowerMsg.contains("unauthorized")
            || lowerMsg.contains("forbidden")) {
            return FailureCategory.AUTH_ERROR;
        }

        // Network errors
        if (lowerMsg.contains("connection")
            || lowerMsg.contains("network")
            || lowerMsg.contains("unreachable")) {
            return FailureCategory.NETWORK_ERROR;
        }

        // Validation errors
        if (lowerMsg.contains("assert")
            || lowerMsg.contains("expected")
            || lowerMsg.contains("validation")) {
            // Runs before the null check, so "expected not null" is VALIDATION_ERROR, not
            // DATA_ERROR.
            return FailureCategory.VALIDATION_ERROR;
        }

        // Data errors (null, invalid)
        if (lowerMsg.contains("null")
            || lowerMsg.contains("nullpointer")
            || lowerMsg.contains("invalid")) {
            return FailureCategory.DATA_ERROR;
        }

        return FailureCategory.UNKNOWN;
    }

    /**
     * Extracts the failed element locator from error message if present.
     *
     * @param errorMessage The error message
     * @return Locator string or null
     */
    @Nullable
    public String extractFailedElementLocator(String errorMessage) {
        if (errorMessage == null) {
            return null;
        }

        Matcher matcher = LOCATOR_PATTERN.matcher(errorMessage);
        if (matcher.find()) {
            String strategy = matcher.group(1); // e.g., "id", "xpath"
            String value = matcher.group(2);     // e.g., "login_button"
            return "By." + strategy + ": " + value;
        }

        return null;
    }
}
