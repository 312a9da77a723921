package co.draroren.fw.llm.prompt;

import co.draroren.fw.llm.config.AiExplanationConfigResolver;

import lombok.extern.slf4j.Slf4j;

/**
 * Default prompt builder used when no specialised builder matches the test type.
 *
 * <p>Produces a generic failure prompt that works for every test type.
 * Subclasses override individual sections to add type-specific context.
 *
 * <p>Extension hooks available to subclasses:
 * <ul>
 *   <li>{@link #systemRoleLine()} – first line (the role / context sentence)</li>
 *   <li>{@link #buildBody(StringBuilder, PromptContext)} – the core failure body</li>
 *   <li>{@link #appendAdditionalData(StringBuilder, PromptContext)} – extra key-value pairs</li>
 * </ul>
 */
@Slf4j
public class DefaultPromptBuilder implements PromptBuilderStrategy {

    /**
     * Maximum total prompt length in characters.
     * Override at startup: {@code -Dllm.prompt.max.chars=32000}
     */
    private static final int MAX_PROMPT_CHARS =
            Integer.getInteger("llm.prompt.max.chars", 24_000);

    /**
     * defaultSelector() registers this builder under DEFAULT and also uses it as the fallback.
     */
    @Override
    public TestType getSupportedTestType() {
        return TestType.DEFAULT;
    }

    /**
     * Builds the full prompt: system preamble + language line + role line + body.
     * The total output is capped at {@code MAX_PROMPT_CHARS} characters
     * to prevent context-window overflow.
     */
    @Override
    public final String buildPrompt(PromptContext context) {
        StringBuilder sb = new StringBuilder();

        // Line 1 – system/role sentence
        sb.append(systemRoleLine());
        // Line 1b – responseLanguage (from config)
        appendLanguageLine(sb);
        // Line 1c – responseRole (from config)
        appendRoleLine(sb);
        // This blank line separates the role, language and audience header from the body.
        sb.append("\n");

        // Body – test-type-specific details (error is included here, user-customisable)
        buildBody(sb, context);

        // The cap is checked after the body is built, so subclasses cannot skip it. The limit is
        // read once at class load, and a non-integer property falls back to 24,000. For example, a
        // 30,000-char prompt keeps its first 24,000 chars plus the marker, so the result is
        // slightly over the cap.
        String prompt = sb.toString();
        if (prompt.length() > MAX_PROMPT_CHARS) {
            log.warn("DefaultPromptBuilder: prompt exceeded {} chars ({}), truncating to protect model context window.",
                    MAX_PROMPT_CHARS, prompt.length());
            prompt = prompt.substring(0, MAX_PROMPT_CHARS)
                    + "\n... [prompt truncated to fit model context window]";
        }

        return prompt;
    }

    /**
     * One-sentence role description that opens the prompt.
     * Override to give the model a better identity for the test type.
     *
     * @return role preamble line (must end with newline char '\n')
     */
    protected String systemRoleLine() {
        // The trailing '\n' is required because the language and audience lines are appended
        // directly after this one.
        return "You are a test automation expert. A test has failed.\n";
    }

    /**
     * Main body of the prompt – test name, scenario, failure data and the
     * closing instructions. Subclasses override it to replace the whole body.
     */
    protected void buildBody(StringBuilder sb, PromptContext context) {
        if (context.getTestName() != null && !context.getTestName().isBlank()) {
            sb.append("Test: ").append(context.getTestName()).append("\n");
        }
        if (context.getScenario() != null && !context.getScenario().isBlank()) {
            sb.append("Scenario: ").append(context.getScenario()).append("\n");
        }
        if (context.getError() != null && !context.getError().isBlank()) {
            sb.append("Error:\n").append(context.getError()).append("\n");
        }

        // logs gets its own heading here. appendAdditionalData skips that key, so it is printed
        // only once.
        Object logs = context.getAdditionalData() != null
                ? context.getAdditionalData().get("logs") : null;
        if (logs != null) {
            sb.append("\nLogs:\n").append(logs).append("\n");
        }

        appendAdditionalData(sb, context);

        // The instructions always come last, after all failure data. Other builders replace this
        // whole block.
        sb.append("\nProvide a concise and structured explanation of the test failure.\n")
          .append("\nUse exactly this structure:\n")
          .append("1. Failure – what failed\n")
          .append("2. Root Cause – most likely reason (based on available data)\n")
          .append("3. Impact – consequence of the failure (technical or business)\n")
          .append("\nLimit:\n")
          .append("- Max 1 sentence per section\n")
          .append("- Total response: up to 5 sentences\n")
          .append("- No bullet points or extra sections.");
    }

    private void appendLanguageLine(StringBuilder sb) {
        // The config is resolved on every build. A null or blank language adds no line.
        String lang = AiExplanationConfigResolver.getInstance().resolve().getResponseLanguage();
        if (lang != null && !lang.isBlank()) {
            sb.append("IMPORTANT: Respond entirely in ").append(lang.trim()).append(".\n");
        }
    }

    private void appendRoleLine(StringBuilder sb) {
        String role = AiExplanationConfigResolver.getInstance().resolve().getResponseRole();
        if (role == null || role.isBlank()) return;

        // Matching trims and ignores case, so " qa " selects QA.
        switch (role.trim().toUpperCase()) {
            case "QA" -> sb.append("Audience: QA Engineer. ")
                    .append("Focus on reproduction steps, test data issues, selector problems, ")
                    .append("and how to fix the test or the application under test.\n");

            case "DEVELOPER" -> sb.append("Audience: Developer. ")
                    .append("Focus on root cause in code, stack trace analysis, ")
                    .append("and provide a concrete code fix.\n");

            case "PRODUCT_MANAGER" -> sb.append("Audience: Product Manager. ")
                    .append("Focus on what user-facing functionality is broken, ")
                    .append("the business impact, and risk/priority level. ")
                    .append("Do NOT include automation code details, stack traces, ")
                    .append("or technical implementation specifics.\n");

            case "TEAM_LEAD" -> sb.append("Audience: Team Lead. ")
                    .append("Provide a concise executive summary: what broke, ")
                    .append("risk level, estimated effort to fix, and recommended team action.\n");

            // An unknown role is echoed with its original case. For example, " Architect " becomes
            // "Audience: Architect."
            default -> sb.append("Audience: ").append(role.trim())
                    .append(". Tailor your response accordingly.\n");
        }
    }

    /**
     * Appends every key-value pair from {@link PromptContext#getAdditionalData()}
     * except {@code logs}. Called from {@link #buildBody} here and in the subclasses.
     */
    protected void appendAdditionalData(StringBuilder sb, PromptContext context) {
        // A null or empty map adds nothing, not even the heading.
        if (context.getAdditionalData() == null || context.getAdditionalData().isEmpty()) {
            return;
        }

        // A map holding only logs gets no "Additional context" heading.
        boolean hasExtra = context.getAdditionalData().keySet().stream()
                .anyMatch(k -> !k.equals("logs"));

        if (hasExtra) {
            sb.append("\nAdditional context:\n");
            // Entries follow the map's iteration order. Values are printed via toString.
            context.getAdditionalData().forEach((k, v) -> {
                if (!k.equals("logs")) {
                    sb.append("  [").append(k).append("]: ").append(v).append("\n");
                }
            });
        }
    }
}
