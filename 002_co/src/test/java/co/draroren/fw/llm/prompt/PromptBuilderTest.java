/*
 * Builds prompts through the default selector and checks three things: the role line for each test
 * type, the language and audience read from the resolved config, and the length cap. The override
 * is cleared after each test.
 */
package co.draroren.fw.llm.prompt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.draroren.fw.llm.config.AiExplanationConfig;
import co.draroren.fw.llm.config.AiExplanationConfigResolver;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PromptBuilderTest {
    private static final String TRUNCATED = "\n... [prompt truncated to fit model context window]";
    private final PromptBuilderSelector selector = PromptBuilderSelector.defaultSelector();

    @AfterEach
    void clearOverride() {
        AiExplanationConfigResolver.getInstance().clearRuntimeOverride();
    }

    @Test
    void eachTestTypeGetsItsOwnBuilder() {
        // Each test type maps to the role sentence its builder is expected to place on its own
        // line after the "You are a" opening.
        Map<TestType, String> roles = Map.of(
                TestType.UI, "A UI test has failed.",
                TestType.API, "An API test has failed.",
                TestType.CUCUMBER, "A Cucumber scenario has failed.",
                TestType.DEFAULT, "A test has failed.");

        roles.forEach((type, role) -> {
            String prompt = selector.buildPrompt(PromptContext.builder().testName("t").error("boom").testType(type).build());
            assertTrue(prompt.startsWith("You are a") && prompt.contains(role + "\n"), type + ": " + prompt);
            assertTrue(prompt.contains("boom"), prompt);
        });
    }

    @Test
    void languageAndAudienceComeFromTheConfig() {
        // The role is given padded and in lower case, yet "QA Engineer" is expected, so it is
        // trimmed and mapped to a full title.
        AiExplanationConfigResolver.getInstance().withRuntimeOverride(AiExplanationConfig.builder()
                .responseLanguage("German").responseRole(" qa ").build());

        String prompt = selector.buildPrompt(PromptContext.builder().testName("t").build());

        assertTrue(prompt.contains("IMPORTANT: Respond entirely in German.\nAudience: QA Engineer."), prompt);
    }

    @Test
    void longPromptsAreCutToTheCap() {
        // 30,000 characters of error exceed the cap. The prompt is cut to 24,000 characters and
        // the note is appended after the cut, so the note is not counted toward the cap.
        String prompt = selector.buildPrompt(PromptContext.builder().error("x".repeat(30_000)).build());

        assertEquals(24_000 + TRUNCATED.length(), prompt.length());
        assertTrue(prompt.endsWith(TRUNCATED));
    }
}
