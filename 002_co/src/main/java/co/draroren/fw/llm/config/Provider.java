/*
 * Lists the LLM backends that provider settings parse to, case-insensitively.
 */
package co.draroren.fw.llm.config;

public enum Provider {
    OPENAI,
    BEDROCK
}
