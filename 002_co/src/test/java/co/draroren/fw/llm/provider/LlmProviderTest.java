/*
 * Tests providers made by the default factory. Each test starts a fresh local server whose handler
 * counts calls and answers with the next queued status. Once the queue is empty it answers 200
 * with a one-choice completion. A test scripts failures by filling the queue before calling
 * generate.
 */
package co.draroren.fw.llm.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.draroren.fw.llm.config.AiExplanationConfig;
import co.draroren.fw.llm.config.Provider;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Providers as LlmProviderFactory.defaultFactory() makes them, the OpenAI one against a loopback
 * server that answers with a scripted series of statuses.
 */
class LlmProviderTest {
    /**
     * Consumed on the server's handler thread and filled by the test before any request.
     */
    private final Deque<Integer> statuses = new ArrayDeque<>();
    /**
     * Atomic because the handler thread increments it while the test thread reads it.
     */
    private final AtomicInteger calls = new AtomicInteger();
    private HttpServer server;

    @BeforeEach
    void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/chat/completions", exchange -> {
            calls.incrementAndGet();
            int status = statuses.isEmpty() ? 200 : statuses.poll();
            byte[] body = (status == 200 ? "{\"choices\":[{\"message\":{\"content\":\"explained\"}}]}" : "{\"error\":\"no\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    @Test
    void openAiRetriesRateLimitsAndServerErrors() {
        // With maxRetries 3, the sequence 429, then 503, then the default 200 takes three calls,
        // and the third call supplies the content.
        statuses.addAll(List.of(429, 503));

        assertEquals("explained", openAi(server.getAddress().getPort(), 3).generate("why?"));
        assertEquals(3, calls.get());
    }

    @Test
    void openAiDoesNotRetryOtherClientErrors() {
        // A 401 is not retried, so the queued default 200 is never reached, and the status appears
        // in the cause's message.
        statuses.add(401);

        LlmException e = assertThrows(LlmException.class, () -> openAi(server.getAddress().getPort(), 3).generate("why?"));

        assertEquals(1, calls.get());
        assertTrue(e.getCause().getMessage().contains("HTTP 401"), e.getCause().getMessage());
    }

    @Test
    void openAiWithNoRetriesCallsTheApiOnce() {
        // Even a retryable 503 gets a single call when maxRetries is 0.
        statuses.add(503);

        LlmException e = assertThrows(LlmException.class, () -> openAi(server.getAddress().getPort(), 0).generate("why?"));

        assertEquals(1, calls.get());
        assertTrue(e.getCause().getMessage().contains("HTTP 503"), e.getMessage());
    }

    @Test
    void openAiGivesUpAfterItsAttemptsOnIoErrors() throws IOException {
        // Binding port 0 and closing the socket leaves a port with nothing listening on it, so the
        // connection fails with an I/O error.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }

        LlmException e = assertThrows(LlmException.class, () -> openAi(closedPort, 2).generate("why?"));

        // maxRetries 2 gives two attempts; the message states the count and the cause carries the
        // I/O error.
        assertTrue(e.getMessage().endsWith("All 2 attempts failed."), e.getMessage());
        assertTrue(e.getCause().getMessage().contains("I/O error"), e.getCause().getMessage());
    }

    @Test
    void bedrockReportsThatItNeedsTheAwsSdk() {
        // Needs no URL or key: generate is expected to fail with a cause saying the AWS SDK is
        // required.
        LlmProvider bedrock = LlmProviderFactory.defaultFactory().create(AiExplanationConfig.builder()
                .provider(Provider.BEDROCK).model("anthropic.claude-3-haiku").maxRetries(0).build());

        LlmException e = assertThrows(LlmException.class, () -> bedrock.generate("why?"));

        assertTrue(e.getCause().getMessage().contains("requires the AWS SDK"), e.getCause().getMessage());
    }

    /**
     * A 5000 ms timeout keeps a hung call from blocking the test for long.
     */
    private static LlmProvider openAi(int port, int maxRetries) {
        return LlmProviderFactory.defaultFactory().create(AiExplanationConfig.builder()
                .provider(Provider.OPENAI)
                .model("gpt-test")
                .apiKey("key")
                .baseUrl("http://localhost:" + port + "/v1/chat/completions")
                .timeoutMs(5000)
                .maxRetries(maxRetries)
                .build());
    }
}
