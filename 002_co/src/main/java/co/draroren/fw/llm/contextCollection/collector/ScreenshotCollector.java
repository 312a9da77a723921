package co.draroren.fw.llm.contextCollection.collector;

import co.draroren.fw.llm.contextCollection.model.TestPhase;
import co.draroren.fw.store.StoreManager;
import co.draroren.fw.store.StoreType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Collector for capturing screenshot information.
 * <p>
 * Collects metadata about screenshots taken during test execution.
 * The actual screenshot file is expected to be saved by the test framework.
 * </p>
 */
@Slf4j
public class ScreenshotCollector implements TestDataCollector {


    @Override
    public Optional<CollectedData> collect(ExtensionContext context, TestPhase testPhase) {
        // Nothing here is caught; a null store map or store failure propagates to the registry,
        // which logs and drops this collector.
        Map<String, List<String>> screenshotsStore = StoreManager.getStore(StoreType.LOCAL_THREAD)
                .getValueFromStore("screenshots");

        Map<String, Object> screenshotData = new HashMap<>();
        // Set true whenever collection returns, whether or not a path list was found.
        screenshotData.put("exists", true);
        // Paths are looked up by display name and may be null.
        screenshotData.put("paths", screenshotsStore.get(context.getDisplayName()));

        return Optional.of(CollectedData.builder()
                .collectorName(getCollectorName())
                .data(screenshotData)
                .metadata("Collected screenshot for test: " + context.getTestMethod().get().getName())
                .build());
    }

    @Override
    public String getCollectorName() {
        return "screenshot";
    }

    /**
     * Not collected for BEFORE_TEST or AFTER_SKIP.
     */
    @Override
    public boolean supportsPhase(TestPhase testPhase) {
        // Supports all phases where screenshots can be taken
        return testPhase == TestPhase.AFTER_FAILURE ||
                testPhase == TestPhase.AFTER_SUCCESS ||
                testPhase == TestPhase.DURING_TEST;
    }
}
