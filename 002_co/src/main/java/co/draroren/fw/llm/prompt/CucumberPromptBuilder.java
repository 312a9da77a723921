/*
 * Builds the body of the prompt for failed Cucumber scenarios, used through DefaultPromptBuilder's
 * final buildPrompt, which supplies the role line from systemRoleLine and the configured preamble.
 * The test name is shown as the scenario. It is followed by the feature file and failing step, the
 * error, the step output and every additional entry except logs, ending with a four-point answer
 * request.
 */
package co.draroren.fw.llm.prompt;

/**
 * Prompt builder for <b>Cucumber BDD</b> scenario failures.
 *
 * <p>Additional context fields available via {@link PromptContext#getAdditionalData()}:
 * <ul>
 *   <li>{@code featureFile} – path or name of the .feature file</li>
 *   <li>{@code failingStep} – the step that triggered the failure</li>
 *   <li>{@code stepOutput}  – captured output of the failing step</li>
 * </ul>
 */
public class CucumberPromptBuilder extends DefaultPromptBuilder {

    @Override
    public TestType getSupportedTestType() {
        return TestType.CUCUMBER;
    }

    @Override
    protected String systemRoleLine() {
        return "You are a Cucumber BDD test automation expert. A Cucumber scenario has failed.\n";
    }

    @Override
    protected void buildBody(StringBuilder sb, PromptContext context) {
        if (context.getTestName() != null && !context.getTestName().isBlank()) {
            sb.append("Scenario: ").append(context.getTestName()).append("\n");
        }
        if (context.getScenario() != null && !context.getScenario().isBlank()) {
            sb.append("Scenario description: ").append(context.getScenario()).append("\n");
        }

        // ── Cucumber-specific fields ───────────────────────────────────────
        Object featureFile = context.getAdditionalData() != null
                ? context.getAdditionalData().get("featureFile") : null;
        // Each lookup repeats the null check on the map. A context built without entries therefore
        // yields three nulls, and only the name, description, error and closing request are
        // written.
        Object failingStep = context.getAdditionalData() != null
                ? context.getAdditionalData().get("failingStep") : null;
        Object stepOutput  = context.getAdditionalData() != null
                ? context.getAdditionalData().get("stepOutput")  : null;

        if (featureFile != null) sb.append("Feature file: ").append(featureFile).append("\n");
        if (failingStep != null) sb.append("Failing step: ").append(failingStep).append("\n");

        if (context.getError() != null && !context.getError().isBlank()) {
            sb.append("\nError / Exception:\n").append(context.getError()).append("\n");
        }
        // Unlike the feature file and failing step rows, the step output is placed after the error
        // block, under its own header.
        if (stepOutput != null) {
            sb.append("\nStep output:\n").append(stepOutput).append("\n");
        }

        // featureFile, failingStep and stepOutput appear again in this section, since only the
        // logs key is excluded.
        appendAdditionalData(sb, context);

        sb.append("\nAnalyse the Cucumber failure and provide:\n")
          .append("1. Root cause (step definition issue, selector issue, data issue, or env issue)\n")
          .append("2. Recommended fix for the step definition or feature file\n")
          .append("3. Whether the Gherkin step description matches the implementation intent\n")
          .append("4. Confidence level: HIGH / MEDIUM / LOW");
    }
}
