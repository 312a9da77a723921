package co.draroren.fw.llm.contextCollection.collector;

import co.draroren.fw.llm.contextCollection.model.TestPhase;
import co.draroren.fw.xray.XrayIdentifier;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Collector for extracting Xray test management data.
 * <p>
 * Extracts Xray-specific information from test annotations and context,
 * including the test name, test class name and Xray test ID.
 * </p>
 */
@Slf4j
public class XrayDataCollector implements TestDataCollector {

    /**
     * Runs in every phase, since supportsPhase is not overridden.
     */
    @Override
    public Optional<CollectedData> collect(ExtensionContext context, TestPhase testPhase) {
        try {
            Map<String, Object> xrayData = new HashMap<>();

            // Extract test name and basic info
            xrayData.put("testName", context.getDisplayName());
            // className is absent when the context has no test class.
            context.getTestClass().ifPresent(clazz -> xrayData.put("className", clazz.getSimpleName()));

            // Extract xrayId if present in test annotations
            String xrayId = extractXrayId(context);
            // Without an annotation the xrayId key is left out, so the builder reads null.
            if (xrayId != null) {
                xrayData.put("xrayId", xrayId);
            }

            return Optional.of(CollectedData.builder()
                    .collectorName(getCollectorName())
                    .data(xrayData)
                    .metadata("Collected from test annotations and context")
                    .build());

        } catch (Exception e) {
            // Failures produce no xray entry; the builder then uses a null Xray ID.
            log.warn("Failed to collect Xray data: {}", e.getMessage());
            return Optional.empty();
        }
    }

    @Override
    public String getCollectorName() {
        return "xray";
    }

    /**
     * Extract Xray test ID from test method annotations.
     * <p>
     * Looks for @XrayIdentifier annotation on the test method.
     * </p>
     *
     * @param context Test context
     * @return Xray ID or null if not found
     */
    @Nullable
    private String extractXrayId(ExtensionContext context) {
        // Only the method-level annotation is read. With values {first, second} the result is
        // first; an empty array or no test method gives null.
        return context.getTestMethod()
                .map(method -> {
                    // Check if method has XrayIdentifier annotation
                    if (method.isAnnotationPresent(XrayIdentifier.class)) {
                        XrayIdentifier annotation = method.getAnnotation(XrayIdentifier.class);
                        String[] values = annotation.value();
                        return values.length > 0 ? values[0] : null;
                    }
                    return null;
                })
                .orElse(null);
    }
}
