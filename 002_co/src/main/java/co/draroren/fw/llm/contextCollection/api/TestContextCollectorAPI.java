/*
 * Static helpers for reading, exporting and stashing test context models. getCurrentContext reads
 * the model kept under ai.context.model in the LOCAL_THREAD store, while store and retrieve use
 * ai.context. plus the caller's key, so store(ctx, "model") writes the same slot getCurrentContext
 * reads. Exporting and JSON rendering go through one shared JsonExporter.
 */
package co.draroren.fw.llm.contextCollection.api;

import co.draroren.fw.llm.contextCollection.exporter.JsonExporter;
import co.draroren.fw.llm.contextCollection.model.TestContextModel;
import co.draroren.fw.store.StoreManager;
import co.draroren.fw.store.StoreType;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

/**
 * <p>TestContextCollectorAPI - Public API for accessing collected test context.</p>
 */
@Slf4j
public class TestContextCollectorAPI {

    private static final JsonExporter exporter = new JsonExporter();

    public static Optional<TestContextModel> getCurrentContext() {
        try {
            TestContextModel context = StoreManager.getStore(StoreType.LOCAL_THREAD)
                .getValueFromStore("ai.context.model");
            return Optional.ofNullable(context);
        } catch (Exception e) {
            log.warn("Failed to get current context: {}", e.getMessage());
            return Optional.empty();
        }
    }

    public static Path export(TestContextModel context) throws IOException {
        return exporter.export(context);
    }

    public static Path export(TestContextModel context, String fileName) throws IOException {
        // The suffix check is case-sensitive, so report.JSON becomes report.JSON.json; a null
        // fileName throws NullPointerException here.
        if (!fileName.endsWith(".json")) {
            fileName += ".json";
        }
        return exporter.export(context, fileName);
    }

    public static String toJson(TestContextModel context) {
        return exporter.toJson(context);
    }

    public static void store(TestContextModel context, String key) {
        // Unlike retrieve, failures here are not caught and reach the caller.
        StoreManager.getStore(StoreType.LOCAL_THREAD)
            .putValueInStore("ai.context." + key, context);
        log.debug("Stored context with key: {}", key);
    }

    public static Optional<TestContextModel> retrieve(String key) {
        try {
            TestContextModel context = StoreManager.getStore(StoreType.LOCAL_THREAD)
                .getValueFromStore("ai.context." + key);
            return Optional.ofNullable(context);
        } catch (Exception e) {
            log.warn("Failed to retrieve context with key {}: {}", key, e.getMessage());
            return Optional.empty();
        }
    }
}
