package co.draroren.fw.llm.contextCollection.assembler;

import co.draroren.fw.llm.contextCollection.builder.TestContextBuilder;
import co.draroren.fw.llm.contextCollection.model.CollectionTrigger;
import co.draroren.fw.llm.contextCollection.model.TestContextModel;
import co.draroren.fw.llm.contextCollection.model.TestFailureSummary;
import co.draroren.fw.llm.contextCollection.model.TestPhase;
import co.draroren.fw.llm.contextCollection.model.UiContext;
import co.draroren.fw.llm.prompt.AiTestType;
import co.draroren.fw.llm.prompt.PromptContext;
import co.draroren.fw.llm.prompt.TestType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * <p>TestContextAssembler - Central assembler for building and mapping test context.</p>
 * 
 * <p>This is the main entry point for collecting test context and mapping it
 * to a PromptContext suitable for LLM consumption. It coordinates the
 * TestContextBuilder and maps the collected data to the expected structure.</p>
 */
@Slf4j
public class TestContextAssembler {

    /**
     * Collect all context data from an ExtensionContext and map to PromptContext.
     *
     * <p>The phase and trigger parameters are supplied by the caller.
     *
     * @param context     the JUnit extension context
     * @param phase       the test phase
     * @param trigger     what triggered the collection
     * @param failureCause the failure throwable (may be null for success cases)
     * @return a PromptContext ready for LLM payload generation
     */
    public PromptContext collectAndMap(ExtensionContext context, TestPhase phase,
                                       CollectionTrigger trigger, Throwable failureCause) {
        TestContextModel contextModel = TestContextBuilder.create()
                .withContext(context)
                .withPhase(phase)
                .withTrigger(trigger)
                .withCause(failureCause)
                .build();
        TestType testType = resolveTestType(context);
        return mapToPromptContext(contextModel, testType);
    }

    /**
     * Convenience overload for collections where no failure cause exists.
     */
    public PromptContext collectAndMap(ExtensionContext context, TestPhase phase,
                                       CollectionTrigger trigger) {
        return collectAndMap(context, phase, trigger, null);
    }

    /**
     * Resolves the {@link TestType} for a test by reading the {@link AiTestType} annotation
     * from the test method (checked first) or the test class (checked second, including superclasses).
     * Returns {@link TestType#DEFAULT} if no annotation is found.
     */
    private TestType resolveTestType(ExtensionContext context) {
        // A method annotation wins over any class-level one. The class walk follows superclasses
        // only, not interfaces, and stops before Object.
        if (context.getTestMethod().isPresent()) {
            AiTestType annotation = context.getTestMethod().get().getAnnotation(AiTestType.class);
            if (annotation != null) return annotation.value();
        }
        if (context.getTestClass().isPresent()) {
            Class<?> clazz = context.getTestClass().get();
            while (clazz != null && clazz != Object.class) {
                AiTestType annotation = clazz.getAnnotation(AiTestType.class);
                if (annotation != null) return annotation.value();
                clazz = clazz.getSuperclass();
            }
        }
        return TestType.DEFAULT;
    }

    /**
     * Map a TestContextModel to a PromptContext for LLM consumption.
     * 
     * @param model the collected context model
     * @param testType the resolved test type
     * @return a PromptContext built from the model
     */
    public PromptContext mapToPromptContext(TestContextModel model, TestType testType) {
        // LinkedHashMap keeps insertion order, so the keys appear as failureSummary, logs,
        // customData, xrayMetadata, uiContext, screenshots, pageSource when present.
        Map<String, Object> additionalData = new LinkedHashMap<>();

        // Set failure summary
        TestFailureSummary failureSummary = model.getFailureSummary();
        if (failureSummary != null) {
            additionalData.put("failureSummary", toFailureSummaryMap(failureSummary));
        }

        // Set logs and custom data if present
        if (model.getCustomData() != null && !model.getCustomData().isEmpty()) {
            // Logs are picked out of customData and the whole customData is added as well, so log
            // entries appear twice.
            additionalData.put("logs", extractLogs(model.getCustomData()));
            additionalData.put("customData", model.getCustomData());
            // Set xrayMetadata if present
            Object xrayMetadata = model.getCustomData().get("xray");
            if (xrayMetadata != null) {
                additionalData.put("xrayMetadata", xrayMetadata);
            }
        }

        // Set UI context (including screenshots)
        UiContext uiContext = model.getUiContext();
        if (uiContext != null) {
            additionalData.put("uiContext", uiContext);
            // This key is added even when no file could be read, holding an empty list.
            additionalData.put("screenshots", resolveImageAttachments(uiContext.getScreenshotPath()));
            if (uiContext.getPageSourcePreview() != null) {
                additionalData.put("pageSource", uiContext.getPageSourcePreview());
            }
        }
        // Build the PromptContext

        String testName = model.getScenario() != null ? model.getScenario().getName() : null;
        // Name and description stay null when no scenario was collected.
        String scenario = model.getScenario() != null ? model.getScenario().getDescription() : null;
        // The error text comes only from the failure summary. Without a summary it is null, even
        // if a failure cause was passed.
        String error = failureSummary != null ? failureSummary.getErrorMessage() : null;
        return PromptContext.builder()
                .testName(testName)
                .scenario(scenario)
                .error(error)
                .testType(testType)
                .additionalData(additionalData)
                .build();

    }

    /**
     * Reads each screenshot file and encodes it as a Base64 image attachment map.
     * Missing or unreadable files are skipped with a warning — they never abort the run.
     * Returns an empty list when {@code screenshotPaths} is null or empty.
     */
    public List<Map<String, Object>> resolveImageAttachments(List<String> screenshotPaths) {
        if (screenshotPaths == null || screenshotPaths.isEmpty()) return Collections.emptyList();

        List<Map<String, Object>> attachments = new ArrayList<>();
        for (String path : screenshotPaths) {
            // Null or blank entries are skipped without a warning, unlike missing files.
            if (path == null || path.isBlank()) continue;
            File file = new File(path);
            if (!file.exists() || !file.isFile()) {
                log.warn("TestContextAssembler: screenshot not found, skipping - '{}'", path);
                continue;
            }
            try {
                // The whole file is held in memory, and Base64 adds about a third: 30,000 bytes
                // become a 40,000-character string.
                byte[] bytes = Files.readAllBytes(file.toPath());
                String base64 = Base64.getEncoder().encodeToString(bytes);
                // The type is fixed regardless of the file's extension or content.
                String mimeType = "image/png";
                Map<String, Object> attachment = new LinkedHashMap<>();
                attachment.put("path", path);
                attachment.put("mimeType", mimeType);
                // This is the raw file size, not the encoded length.
                attachment.put("sizeBytes", bytes.length);
                attachment.put("base64", base64);
                attachments.add(attachment);
                log.debug("TestContextAssembler: encoded screenshot '{}' ({} bytes, {})", file.getName(), bytes.length, mimeType);
            } catch (IOException io) {
                // A read failure drops only this file; the loop continues with the next path.
                log.warn("TestContextAssembler: could not read screenshot '{}': {}", path, io.getMessage());
            }
        }
        return attachments;
    }

    // ===== Helper methods =====

    private Map<String, Object> toFailureSummaryMap(TestFailureSummary summary) {
        Map<String, Object> map = new LinkedHashMap<>();
        // The category is stored by enum name; a null category stays null.
        map.put("category", summary.getCategory() != null ? summary.getCategory().name() : null);
        map.put("errorMessage", summary.getErrorMessage());
        map.put("expected", summary.getExpected());
        map.put("actual", summary.getActual());
        map.put("failedElementLocator", summary.getFailedElementLocator());
        return map;
    }

    private Object extractLogs(Map<String, Object> customData) {
        // The first non-null of logs, logEntries and errors wins, so an empty list under logs
        // still beats the others.
        Object logs = customData.get("logs");
        if (logs != null) return logs;
        
        Object logEntries = customData.get("logEntries");
        if (logEntries != null) return logEntries;
        
        Object errors = customData.get("errors");
        if (errors != null) return errors;
        
        // Never null, so the logs key always holds a value.
        return Collections.emptyList();
    }
}
