package co.draroren.fw.llm.provider.openai;

import lombok.Getter;
import lombok.ToString;

/**
 * Typed request body for the OpenAI Chat Completions API.
 */
@Getter
@ToString
public class OpenAiRequest {

    /**
     * Jackson serialises this through the Lombok getters as {"model":...,
     * "messages":[{"role":"user","content":...}]}. No other request fields are sent.
     */
    private final String model;
    private final Message[] messages;

    /**
     * Creates a request with a single {@code user}-role message.
     *
     * @param model      OpenAI model name (e.g. {@code gpt-4o-mini})
     * @param userPrompt prompt text
     */
    public OpenAiRequest(String model, String userPrompt) {
        this.model    = model;
        // Always exactly one user-role message; no system message is included.
        this.messages = new Message[]{ new Message("user", userPrompt) };
    }

    /**
     * Immutable value object representing a single chat message.
     */
    @Getter
    public static class Message {
        private final String role;
        private final String content;

        /**
         * Creates a message.
         *
         * @param role    message role ({@code user}, {@code assistant}, or {@code system})
         * @param content message text
         */
        public Message(String role, String content) {
            this.role    = role;
            this.content = content;
        }
    }
}
