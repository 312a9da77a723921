/*
 * Checks how the shared resolver merges a runtime override over the properties-file defaults:
 * fields that are set win and unset ones fall back. The override is cleared after each test,
 * because the singleton outlives the test.
 */
package co.draroren.fw.llm.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AiExplanationConfigResolverTest {
    private final AiExplanationConfigResolver resolver = AiExplanationConfigResolver.getInstance();

    @AfterEach
    void clearOverride() {
        resolver.clearRuntimeOverride();
    }

    @Test
    void propertiesFileGivesTheDefaults() {
        // With no override, these values come from the properties file on the test classpath.
        AiExplanationConfig config = resolver.resolve();

        assertEquals(Provider.OPENAI, config.getProvider());
        assertEquals(30000, config.getTimeoutMs());
        assertEquals(3, config.getMaxRetries());
        assertEquals("target/ai-context", config.getOutputDirectory());
        assertTrue(config.isCollectOnFailure());
        assertFalse(config.isCollectOnSuccess());
    }

    @Test
    void runtimeOverrideWinsFieldByFieldAndUnsetFieldsFallBack() {
        // withRuntimeOverride returns the resolver, so resolve can be chained. Each field uses its
        // own unset marker: a blank string, timeout 0, or maxRetries -1.
        AiExplanationConfig config = resolver.withRuntimeOverride(AiExplanationConfig.builder()
                .provider(Provider.BEDROCK)
                .model("  ")
                .maxRetries(0)
                .collectOnSuccess(true)
                .collectOnFailure(false)
                .build()).resolve();

        assertEquals(Provider.BEDROCK, config.getProvider());
        assertEquals("gpt-4o-mini", config.getModel(), "a blank model is unset");
        assertEquals(0, config.getMaxRetries(), "0 is a set value, only -1 is unset");
        assertEquals(30000, config.getTimeoutMs(), "timeout 0 is unset");
        assertTrue(config.isCollectOnSuccess(), "any layer may switch a trigger on");
        assertFalse(config.isCollectOnFailure(), "any layer may switch collection on failure off");

        // After clearing, the provider falls back to the file's OPENAI.
        resolver.clearRuntimeOverride();
        assertEquals(Provider.OPENAI, resolver.resolve().getProvider());
    }
}
