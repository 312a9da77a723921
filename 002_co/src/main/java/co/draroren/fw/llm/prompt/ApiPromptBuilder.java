/*
 * Builds the body of the prompt for failed REST API tests. DefaultPromptBuilder's final
 * buildPrompt writes the role line from systemRoleLine, the configured language and audience lines
 * and a blank line, then calls buildBody and truncates the whole text. The body reads six known
 * keys from the context's additional data through the get helper, which tolerates a null map, and
 * prints each value that is present with a label. It then adds the error, every entry except logs,
 * and a fixed four-point answer request.
 */
package co.draroren.fw.llm.prompt;

/**
 * Prompt builder for <b>API / REST</b> test failures.
 *
 * <p>Additional context fields available via {@link PromptContext#getAdditionalData()}:
 * <ul>
 *   <li>{@code httpMethod} – GET / POST / PUT / DELETE …</li>
 *   <li>{@code endpoint} – the URL that was called</li>
 *   <li>{@code requestBody} – outgoing JSON / XML payload</li>
 *   <li>{@code responseStatus} – HTTP status code received</li>
 *   <li>{@code responseBody} – raw response body</li>
 *   <li>{@code latencyMs} – round-trip time in ms</li>
 * </ul>
 */
public class ApiPromptBuilder extends DefaultPromptBuilder {

    @Override
    public TestType getSupportedTestType() {
        return TestType.API;
    }

    @Override
    protected String systemRoleLine() {
        return "You are a REST API test automation expert. An API test has failed.\n";
    }

    @Override
    protected void buildBody(StringBuilder sb, PromptContext context) {
        // A null or blank name or description is left out entirely rather than printed as an empty
        // label.
        if (context.getTestName() != null && !context.getTestName().isBlank()) {
            sb.append("Test name: ").append(context.getTestName()).append("\n");
        }
        if (context.getScenario() != null && !context.getScenario().isBlank()) {
            sb.append("Test description: ").append(context.getScenario()).append("\n");
        }

        // ── API-specific fields ────────────────────────────────────────────
        Object method         = get(context, "httpMethod");
        Object endpoint       = get(context, "endpoint");
        Object requestBody    = get(context, "requestBody");
        Object responseStatus = get(context, "responseStatus");
        Object responseBody   = get(context, "responseBody");
        Object latencyMs      = get(context, "latencyMs");

        // Only a null check guards these rows, so an entry holding an empty string still prints
        // its label. The short values come first as aligned rows; the two bodies follow, each
        // after a blank line under its own header, because they may span many lines.
        if (method         != null) sb.append("HTTP method    : ").append(method).append("\n");
        if (endpoint       != null) sb.append("Endpoint       : ").append(endpoint).append("\n");
        if (responseStatus != null) sb.append("Response status: ").append(responseStatus).append("\n");
        if (latencyMs      != null) sb.append("Latency (ms)   : ").append(latencyMs).append("\n");
        if (requestBody    != null) sb.append("\nRequest body:\n").append(requestBody).append("\n");
        if (responseBody   != null) sb.append("\nResponse body:\n").append(responseBody).append("\n");

        if (context.getError() != null && !context.getError().isBlank()) {
            sb.append("\nAssertion failure / Error:\n").append(context.getError()).append("\n");
        }

        // The six keys above are printed again here, because appendAdditionalData skips only the
        // logs key.
        appendAdditionalData(sb, context);

        sb.append("\nAnalyse the API test failure and provide:\n")
          .append("1. Root cause (contract violation, auth issue, timeout, data issue, or infra issue)\n")
          .append("2. Recommended fix (test assertion, request payload, or service-side)\n")
          .append("3. Whether this is a client-side or server-side problem\n")
          .append("4. Confidence level: HIGH / MEDIUM / LOW");
    }

    private Object get(PromptContext ctx, String key) {
        return ctx.getAdditionalData() == null ? null : ctx.getAdditionalData().get(key);
    }
}
