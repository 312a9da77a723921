/*
 * Drives the AI explanation extension end to end by running nested sample classes through the
 * Jupiter engine test kit. A local HTTP server answers chat-completion calls and records each
 * prompt and Authorization header. Before each test, a runtime config override points the
 * extension at that server, sets the output directory and turns on collection on success, and a
 * fixed custom collector is registered. Both are undone after each test. The assertions read the
 * engine results, the shared status store, the info log file and the JSON context files the
 * extension exported.
 */
package co.draroren.fw.llm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.platform.engine.discovery.DiscoverySelectors.selectClass;

import co.draroren.fw.extentreport.Description;
import co.draroren.fw.llm.config.AiExplanationConfig;
import co.draroren.fw.llm.config.AiExplanationConfigResolver;
import co.draroren.fw.llm.contextCollection.api.TestContextCollectorAPI;
import co.draroren.fw.llm.contextCollection.collector.CollectedData;
import co.draroren.fw.llm.contextCollection.collector.CollectorRegistry;
import co.draroren.fw.llm.contextCollection.collector.TestDataCollector;
import co.draroren.fw.llm.contextCollection.model.TestContextModel;
import co.draroren.fw.llm.contextCollection.model.TestPhase;
import co.draroren.fw.llm.prompt.AiTestType;
import co.draroren.fw.llm.prompt.TestType;
import co.draroren.fw.store.Store;
import co.draroren.fw.store.StoreManager;
import co.draroren.fw.store.StoreType;
import co.draroren.fw.xray.XrayIdentifier;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.testkit.engine.EngineExecutionResults;
import org.junit.platform.testkit.engine.EngineTestKit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs small test classes that use the extension through the Jupiter engine, against a loopback
 * OpenAI-compatible server. LLM_ENABLED=true is set for this module's tests by its pom.
 */
class AiExplanationExtensionTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Path OUTPUT = Paths.get("target/ai-context-test");
    private static final Path LOG = Paths.get("target/logs/logs-info.log");
    /**
     * Random per run, so the log check cannot match an answer left in the log file by an earlier
     * run.
     */
    private static final String ANSWER = "Root cause " + UUID.randomUUID();
    /**
     * Filled on the server's handler thread and read by the test after the engine run returns.
     * Cleared before each test.
     */
    private static final List<String> PROMPTS = new ArrayList<>();
    private static final List<String> KEYS = new ArrayList<>();
    private static HttpServer llm;
    /**
     * Volatile because tests set it while the server's threads read it. Status 200 sends a normal
     * completion; any other status sends the error body.
     */
    private static volatile int llmStatus;

    /**
     * Its map is expected to appear under customData.build in every exported context.
     */
    private final TestDataCollector buildCollector = new TestDataCollector() {
        @Override
        public Optional<CollectedData> collect(org.junit.jupiter.api.extension.ExtensionContext context, TestPhase phase) {
            return Optional.of(CollectedData.builder().collectorName("build").data(Map.of("version", "1.2.3")).build());
        }

        @Override
        public String getCollectorName() {
            return "build";
        }
    };

    @BeforeAll
    static void startLlm() throws IOException {
        // Port 0 lets the system pick a free port, which configure reads back to build the base
        // URL.
        llm = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        llm.createContext("/v1/chat/completions", exchange -> {
            JsonNode request = MAPPER.readTree(exchange.getRequestBody());
            // Only the first message's content is kept, which is where the tests look for the
            // whole prompt.
            PROMPTS.add(request.at("/messages/0/content").asText());
            KEYS.add(exchange.getRequestHeaders().getFirst("Authorization"));
            // The success body has the choices[0].message.content shape that an OpenAI-compatible
            // client reads.
            byte[] body = (llmStatus == 200
                    ? MAPPER.writeValueAsString(Map.of("choices", List.of(Map.of("message", Map.of("role", "assistant", "content", ANSWER)))))
                    : "{\"error\":\"down\"}").getBytes(StandardCharsets.UTF_8);
            // The exact body length must be sent before the body is written.
            exchange.sendResponseHeaders(llmStatus, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        llm.start();
    }

    @AfterAll
    static void stopLlm() {
        llm.stop(0);
    }

    @BeforeEach
    void configure() throws IOException {
        // Reset so an outage simulated by one test does not leak into the next.
        llmStatus = 200;
        PROMPTS.clear();
        KEYS.clear();
        // Old exports are deleted so export(phase) sees only the files of the current test.
        if (Files.exists(OUTPUT)) {
            try (Stream<Path> files = Files.list(OUTPUT)) {
                for (Path file : files.collect(Collectors.toList())) {
                    Files.delete(file);
                }
            }
        }
        // Fields left unset here fall back to the lower config layers, so the provider and model
        // come from the properties file.
        AiExplanationConfigResolver.getInstance().withRuntimeOverride(AiExplanationConfig.builder()
                .apiKey("test-key")
                .baseUrl("http://localhost:" + llm.getAddress().getPort() + "/v1/chat/completions")
                .maxRetries(1)
                .collectOnSuccess(true)
                .outputDirectory(OUTPUT.toString())
                .build());
        CollectorRegistry.getInstance().register(buildCollector);
    }

    @AfterEach
    void restore() {
        // The resolver is a shared singleton, so the override must be cleared for other test
        // classes.
        AiExplanationConfigResolver.getInstance().clearRuntimeOverride();
        CollectorRegistry.getInstance().unregister("build");
    }

    @Test
    void explainsAFailureAndExportsItsContext() throws IOException {
        // The status store is per thread and keeps its counts across runs, so the counts are read
        // before the run and checked as deltas. An absent key counts as zero.
        Store status = StoreManager.getStore(AiExplanationExtension.STATUS_STORE);
        int passed = status.getValueFromStore("passed") == null ? 0 : status.<Integer>getValueFromStore("passed");
        int failed = status.getValueFromStore("failed") == null ? 0 : status.<Integer>getValueFromStore("failed");

        // @Order runs passes() before fails(), giving one success and one failure.
        EngineExecutionResults results = run(SampleTests.class);

        assertEquals(1, results.testEvents().succeeded().count());
        assertEquals("price: expected <10 EUR> but actual <12 EUR>", failure(results).getMessage());
        assertEquals(passed + 1, status.<Integer>getValueFromStore("passed"));
        assertEquals(failed + 1, status.<Integer>getValueFromStore("failed"));

        // One LLM call, made for the failing test only, with the configured key sent as a bearer
        // token.
        assertEquals(List.of("Bearer test-key"), KEYS);
        String prompt = PROMPTS.get(0);
        // The API opening is chosen by @AiTestType(TestType.API) on the sample class.
        assertTrue(prompt.startsWith("You are a REST API test automation expert."), prompt);
        assertTrue(prompt.contains("price: expected <10 EUR> but actual <12 EUR>"), prompt);
        assertTrue(prompt.contains("Orders are priced in euros"), prompt);
        // The answer is expected in the info log under the test's display name, followed by a
        // newline.
        assertTrue(Files.readString(LOG).contains("AI explanation of fails():\n" + ANSWER));

        // Both phases are exported because the override enables collection on success and
        // collectOnFailure defaults to true.
        JsonNode context = export(TestPhase.AFTER_FAILURE);
        assertNotNull(export(TestPhase.AFTER_SUCCESS));
        // For the message "price: expected <10 EUR> but actual <12 EUR>", the category and the two
        // values come from the expected/actual pattern.
        assertEquals("VALIDATION_ERROR", context.at("/failureSummary/category").asText());
        assertEquals("10 EUR", context.at("/failureSummary/expected").asText());
        assertEquals("12 EUR", context.at("/failureSummary/actual").asText());
        // Of the two Xray ids on fails(), only the first is expected here.
        assertEquals("XR-42", context.at("/scenario/xrayId").asText());
        assertEquals("Orders are priced in euros", context.at("/scenario/description").asText());
        assertEquals("FAILED", context.at("/execution/status").asText());
        assertTrue(context.at("/execution/durationMs").isNumber());
        assertEquals("1.2.3", context.at("/customData/build/version").asText());
        // The screenshot list is found by the display name "fails()" in the map stored by the
        // test.
        assertEquals("[\"target/shot.png\"]", context.at("/uiContext/screenshotPath").toString());
        // The store holds a Path, so the preview is expected to be the file's content.
        assertEquals("<html>order page</html>", context.at("/uiContext/pageSourcePreview").asText());
        // Logs are expected per test: the line from fails() is present, and the earlier line from
        // passes(), on the same logger, is absent.
        String logs = context.at("/customData/logs/logs").toString();
        assertTrue(logs.contains("pricing the order"), logs);
        assertFalse(logs.contains("checking the basket"), "another test's lines: " + logs);

        // The last context stays current on this thread after the run, holding the failure phase
        // of fails().
        TestContextModel current = TestContextCollectorAPI.getCurrentContext().orElseThrow();
        assertEquals(TestPhase.AFTER_FAILURE, current.getTestPhase());
        assertEquals("fails()", current.getScenario().getName());
    }

    @Test
    void aFailingLlmLeavesTheTestResultAlone() throws IOException {
        // Every LLM call now gets an error body with status 500.
        llmStatus = 500;

        EngineExecutionResults results = run(SampleTests.class);

        Throwable failure = failure(results);
        assertEquals("price: expected <10 EUR> but actual <12 EUR>", failure.getMessage());
        // The LLM error must not be attached to the test's failure as a suppressed exception.
        assertEquals(0, failure.getSuppressed().length);
        // A single prompt reaches the server with maxRetries set to 1 in configure.
        assertEquals(1, PROMPTS.size());
        assertTrue(Files.readString(LOG).contains("No AI explanation of fails(): [openai/"));
    }

    @Test
    void aFailureWithoutMessageIsReadFromTheTestsErrorLines() throws IOException {
        // The sample throws an empty message, so the error text must come from the test's error
        // log line.
        run(SilentFailureTests.class);

        JsonNode summary = export(TestPhase.AFTER_FAILURE).get("failureSummary");
        assertEquals("Connection refused by the payment service", summary.get("errorMessage").asText());
        assertEquals("NETWORK_ERROR", summary.get("category").asText());
    }

    private static EngineExecutionResults run(Class<?> testClass) {
        // Runs in process with the extension, and the sample tests' failures land in the results
        // instead of failing this test.
        return EngineTestKit.engine("junit-jupiter").selectors(selectClass(testClass)).execute();
    }

    private static Throwable failure(EngineExecutionResults results) {
        // Exactly one failed event is required before its throwable is read.
        assertEquals(1, results.testEvents().failed().count());
        return results.testEvents().failed().list().get(0)
                .getPayload(TestExecutionResult.class).orElseThrow().getThrowable().orElseThrow();
    }

    /**
     * Scans the exported files in name order and returns the first whose testPhase matches. The
     * names carry random ids, so the sort only keeps the scan repeatable.
     */
    private static JsonNode export(TestPhase phase) throws IOException {
        try (Stream<Path> files = Files.list(OUTPUT)) {
            for (Path file : files.sorted(Comparator.naturalOrder()).collect(Collectors.toList())) {
                JsonNode json = MAPPER.readTree(file.toFile());
                if (phase.name().equals(json.get("testPhase").asText())) {
                    return json;
                }
            }
        }
        // Thrown as an AssertionError so a missing export fails the calling test.
        throw new AssertionError("No " + phase + " context in " + OUTPUT);
    }

    @ExtendWith(AiExplanationExtension.class)
    @AiTestType(TestType.API)
    @TestMethodOrder(MethodOrderer.OrderAnnotation.class)
    static class SampleTests {
        private static final Logger log = LoggerFactory.getLogger(SampleTests.class);

        @Test
        @Order(1)
        void passes() {
            log.info("checking the basket");
        }

        @Test
        @Order(2)
        @XrayIdentifier({"XR-42", "XR-43"})
        @Description("Orders are priced in euros")
        void fails() throws IOException {
            log.info("pricing the order");
            Store store = StoreManager.getStore(StoreType.LOCAL_THREAD);
            // Files.writeString returns the written Path, so the store holds the path, not the
            // HTML.
            store.putValueInStore("pageSource", Files.writeString(Paths.get("target/page-source.html"), "<html>order page</html>"));
            // Screenshots are keyed by the test's display name.
            store.putValueInStore("screenshots", Map.of("fails()", List.of("target/shot.png")));
            throw new AssertionError("price: expected <10 EUR> but actual <12 EUR>");
        }
    }

    @ExtendWith(AiExplanationExtension.class)
    static class SilentFailureTests {
        private static final Logger log = LoggerFactory.getLogger(SilentFailureTests.class);

        @Test
        void failsWithoutMessage() {
            log.info("paying");
            log.error("Connection refused by the payment service");
            // An empty message makes the extension look elsewhere for the error text.
            throw new AssertionError("");
        }
    }
}
