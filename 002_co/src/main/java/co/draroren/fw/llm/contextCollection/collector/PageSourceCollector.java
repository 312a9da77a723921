/*
 * Reads a page source file whose path the current thread's store holds under "pageSource", and
 * returns its path, file name and a short preview. The context builder takes the preview into its
 * UI context. Any failure reading the store or the file is logged at debug level and yields an
 * empty Optional, so the registry leaves out the entry.
 */
package co.draroren.fw.llm.contextCollection.collector;

import co.draroren.fw.llm.contextCollection.model.TestPhase;
import co.draroren.fw.store.StoreManager;
import co.draroren.fw.store.StoreType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.junit.jupiter.api.extension.ExtensionContext;

@Slf4j
public class PageSourceCollector implements TestDataCollector {

    /**
     * Preview cap in characters: a 1,200-character page keeps its first 500, while a 300-character
     * page is kept whole.
     */
    private static final int MAX_PREVIEW_LENGTH = 500;

    @Override
    public Optional<CollectedData> collect(ExtensionContext context, TestPhase testPhase) {
        try {
            Optional<Path> pageSourceFile = Optional.of(StoreManager.getStore(StoreType.LOCAL_THREAD)
                    .getValueFromStore("pageSource"));

            String content = Files.readString(pageSourceFile.get());
            String preview = truncate(content);

            Map<String, Object> pageSourceData = new HashMap<>();
            pageSourceData.put("path", pageSourceFile.get().toString());
            pageSourceData.put("fileName", pageSourceFile.get().getFileName().toString());
            pageSourceData.put("preview", preview);

            return Optional.of(CollectedData.builder()
                    .collectorName(getCollectorName())
                    .data(pageSourceData)
                    .metadata("Collected page source from: " + pageSourceFile.get())
                    .build());
        } catch (Exception e) {
            log.debug("Failed to collect page source: {}", e.getMessage());
            return Optional.empty();
        }
    }

    @Override
    public String getCollectorName() {
        return "pageSource";
    }

    @Override
    public boolean supportsPhase(TestPhase testPhase) {
        // Returns false for other phases such as BEFORE_TEST and AFTER_SKIP, so the registry skips
        // this collector there.
        return testPhase == TestPhase.AFTER_FAILURE
                || testPhase == TestPhase.AFTER_SUCCESS
                || testPhase == TestPhase.DURING_TEST;
    }

    private String truncate(String value) {
        if (value == null) {
            return null;
        }

        return value.length() <= MAX_PREVIEW_LENGTH
                ? value
                : value.substring(0, MAX_PREVIEW_LENGTH);
    }
}
