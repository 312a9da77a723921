/*
 * Builds the body of the prompt for failed UI tests through DefaultPromptBuilder's final
 * buildPrompt. It lists the test method, purpose, stack trace, execution logs and the other
 * additional entries, then asks for root cause, fix, a flakiness verdict and confidence.
 */
package co.draroren.fw.llm.prompt;

/**
 * Prompt builder for <b>UI / browser-based</b> test failures.
 *
 * <p>Additional context fields available via {@link PromptContext#getAdditionalData()}:
 * <ul>
 *   <li>{@code logs} – test execution logs</li>
 * </ul>
 * Any other entries are appended as additional context.
 */
public class UiPromptBuilder extends DefaultPromptBuilder {

    @Override
    public TestType getSupportedTestType() {
        return TestType.UI;
    }

    @Override
    protected String systemRoleLine() {
        return "You are a JUnit 5 test automation expert. A UI test has failed.\n";
    }

    @Override
    protected void buildBody(StringBuilder sb, PromptContext context) {
    	if (context.getTestName() != null && !context.getTestName().isBlank()) {
            sb.append("Test method : ").append(context.getTestName()).append("\n");
        }
    	  if (context.getScenario() != null && !context.getScenario().isBlank()) {
              sb.append("Test purpose: ").append(context.getScenario()).append("\n");
          }
        // The stack trace is set off by a blank line and a header because it may span many lines.
        if (context.getError() != null && !context.getError().isBlank()) {
            sb.append("\nFailure / Stack trace:\n").append(context.getError()).append("\n");
        }

        // The logs entry gets its own section here. appendAdditionalData below skips the logs key,
        // so the logs are printed once and kept out of the Additional context list.
        Object logs = context.getAdditionalData() != null
                ? context.getAdditionalData().get("logs") : null;
        if (logs != null) {
            sb.append("\nTest execution logs:\n").append(logs).append("\n");
        }

        appendAdditionalData(sb, context);

        sb.append("\nAnalyse the failure and provide:\n")
          .append("1. Root cause (be specific about assertion vs. infrastructure failure)\n")
          .append("2. Recommended fix with code example if applicable\n")
          .append("3. Whether this looks like a flaky test or a real regression\n")
          .append("4. Confidence level: HIGH / MEDIUM / LOW");
    }
}
