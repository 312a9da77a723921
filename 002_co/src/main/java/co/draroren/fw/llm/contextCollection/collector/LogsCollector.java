/*
 * Finds the log-file lines tagged with the current thread's execution id and returns them, with
 * derived fields, for the context builder. collect checks that the file exists, reads the id from
 * the thread-local store, then keeps lines containing the "[exec:<id>]" token, stopping at 50
 * matches. Every failure path ends in an empty Optional. With no supportsPhase override, it runs
 * in every phase.
 */
package co.draroren.fw.llm.contextCollection.collector;

import co.draroren.fw.llm.contextCollection.model.TestPhase;
import co.draroren.fw.store.StoreManager;
import co.draroren.fw.store.StoreType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Collector for extracting relevant test logs from the log file.
 * <p>
 * Extracts only the log lines that are relevant to the current test execution,
 * filtering by the execution id token stored for the current thread.
 * </p>
 */
@Slf4j
public class LogsCollector implements TestDataCollector {

    /**
     * Relative path, so it resolves against the JVM's working directory.
     */
    private static final String DEFAULT_LOG_PATH = "target/logs/logs-info.log";
    /**
     * Caps the lines kept; the earliest 50 matching lines win, because the scan stops at the cap
     * rather than keeping the latest.
     */
    private static final int MAX_LOG_LINES = 50;
    private static final String EXEC_TOKEN_PREFIX = "[exec:";

    @Override
    public Optional<CollectedData> collect(ExtensionContext context, TestPhase testPhase) {
        try {
            Path logPath = Paths.get(DEFAULT_LOG_PATH);

            if (!Files.exists(logPath)) {
                log.debug("Log file not found at: {}", logPath);
                return Optional.empty();
            }

            // Without an id no line can be tied to this test, so the collector returns nothing
            // rather than the whole file.
            String executionId = getExecutionId();
            if (executionId == null || executionId.isBlank()) {
                log.warn("LogsCollector: missing executionId in store, cannot isolate current test logs");
                return Optional.empty();
            }

            // Extract logs for this execution only.
            List<String> testLogs = extractTestLogsByExecutionId(logPath, executionId);

            if (testLogs.isEmpty()) {
                log.warn("No logs found for executionId={}", executionId);
                return Optional.empty();
            }

            Map<String, Object> logsData = new HashMap<>();
            logsData.put("totalLines", testLogs.size());
            // The "errors" list below is filtered from these capped lines only, so an error after
            // the 50th matching line is never seen.
            logsData.put("logs", testLogs);
            // TestContextBuilder falls back to these lines when the failure itself has no message.
            logsData.put("errors", testLogs.stream()
                    .filter(line -> line.contains(" ERROR ") || line.contains(" FATAL "))
                    .collect(Collectors.toList()));
            logsData.put("testName", context.getDisplayName());
            logsData.put("executionId", executionId);
            logsData.put("threadName", Thread.currentThread().getName());

            return Optional.of(CollectedData.builder()
                    .collectorName(getCollectorName())
                    .data(logsData)
                    .metadata(String.format("Collected %d log lines for executionId=%s", testLogs.size(), executionId))
                    .build());

        } catch (Exception e) {
            log.error("Failed to collect logs: {}", e.getMessage(), e);
            return Optional.empty();
        }
    }

    @Override
    public String getCollectorName() {
        return "logs";
    }

    /**
     * Extract log lines matching the current execution token.
     */
    private List<String> extractTestLogsByExecutionId(Path logPath, String executionId) throws IOException {
        // Reads the whole file into memory as UTF-8 on every call, whatever its size.
        List<String> allLines = Files.readAllLines(logPath);

        if (allLines.isEmpty()) {
            return Collections.emptyList();
        }

        // With id "42" the token is "[exec:42]"; a line tagged "[exec:420]" does not match,
        // because the closing bracket is part of the token.
        String token = EXEC_TOKEN_PREFIX + executionId + "]";
        List<String> relevantLogs = new ArrayList<>();

        for (String line : allLines) {
            if (line.contains(token)) {
                relevantLogs.add(line);
                if (relevantLogs.size() >= MAX_LOG_LINES) {
                    break;
                }
            }
        }

        return relevantLogs;
    }

    /**
     * Get the current executionId from STORE.
     *
     * @return executionId or null
     */
    private String getExecutionId() {
        try {
            // Any exception from the store becomes null, which collect treats the same as a
            // missing id.
            return StoreManager.getStore(StoreType.LOCAL_THREAD)
                    .getValueFromStore("ai.context.execution.id");
        } catch (Exception e) {
            log.debug("Could not retrieve executionId from store: {}", e.getMessage());
            return null;
        }
    }
}
