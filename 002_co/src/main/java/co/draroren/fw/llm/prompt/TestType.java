package co.draroren.fw.llm.prompt;

/**
 * Represents the type of test that failed.
 * Used by {@link PromptBuilderSelector} to choose the appropriate prompt strategy.
 */
public enum TestType {
    /** UI / browser-based test (Selenium, Playwright, Appium …) */
    UI,
    /** Cucumber BDD feature scenario */
    CUCUMBER,
    /** REST / HTTP API test */
    API,
    /** Fallback – no specific type detected */
    DEFAULT
}
