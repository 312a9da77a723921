package co.draroren.fw.llm.contextCollection.collector;

import co.draroren.fw.llm.contextCollection.model.TestPhase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Registry for managing and discovering test data collectors.
 * <p>
 * This singleton registry maintains a collection of all available data collectors
 * and provides methods for registering, retrieving, and executing collectors
 * during test execution.
 * </p>
 * <p>
 * Default collectors are automatically registered on first access.
 * </p>
 */
@Slf4j
public class CollectorRegistry {

    /**
     * Created eagerly at class initialisation, so the default collectors exist before the first
     * getInstance() call.
     */
    private static final CollectorRegistry INSTANCE = new CollectorRegistry();

    /**
     * Keyed by collector name; ConcurrentHashMap rejects null names and gives no iteration order,
     * so collectors run in no fixed sequence.
     */
    private final Map<String, TestDataCollector> collectors = new ConcurrentHashMap<>();

    /**
     * Private constructor for singleton pattern.
     */
    private CollectorRegistry() {
        // Defaults are registered once here; reset() repeats this after clear().
        registerDefaultCollectors();
    }

    /**
     * Get the singleton instance.
     *
     * @return CollectorRegistry instance
     */
    public static CollectorRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Register default collectors.
     * <p>
     * This method is called during initialization to register all
     * built-in collectors provided by the framework.
     * </p>
     */
    private void registerDefaultCollectors() {
        // Register all default collectors
        register(new XrayDataCollector());
        register(new LogsCollector());
        register(new ScreenshotCollector());
        register(new PageSourceCollector());

        log.debug("Registered {} default collectors", collectors.size());
    }

    /**
     * Register a custom collector.
     * <p>
     * This method allows users to add their own custom collectors
     * beyond the built-in ones.
     * </p>
     *
     * @param collector The collector to register
     */
    public void register(TestDataCollector collector) {
        // A second collector with the same name replaces the first, so a custom collector can
        // override a default by reusing its name.
        String name = collector.getCollectorName();
        collectors.put(name, collector);
        log.debug("Registered collector: {}", name);
    }

    /**
     * Unregister a collector by name.
     *
     * @param collectorName The name of the collector to remove
     * @return true if the collector was removed, false if it didn't exist
     */
    public boolean unregister(String collectorName) {
        // Returns false for an unknown name; a null name throws, since ConcurrentHashMap rejects
        // null keys.
        TestDataCollector removed = collectors.remove(collectorName);
        if (removed != null) {
            log.debug("Unregistered collector: {}", collectorName);
            return true;
        }
        return false;
    }

    /**
     * Get a collector by name.
     *
     * @param collectorName The name of the collector
     * @return Optional containing the collector if found
     */
    public Optional<TestDataCollector> getCollector(String collectorName) {
        return Optional.ofNullable(collectors.get(collectorName));
    }

    /**
     * Collect data from all applicable collectors.
     * <p>
     * This method iterates through all registered collectors and executes
     * those that support the current test phase. The results are aggregated
     * into a single map.
     * </p>
     * <p>
     * The map will contain:
     * <ul>
     *   <li>Key: Collector name (e.g., "xray", "logs", "screenshot")</li>
     *   <li>Value: Collected data object</li>
     * </ul>
     * </p>
     *
     * @param context Test context
     * @param phase Current test phase
     * @return Map of all collected data
     */
    public Map<String, Object> collectAll(ExtensionContext context, TestPhase phase) {
        // A fresh map per call, so results from concurrent calls never mix.
        Map<String, Object> allData = new HashMap<>();

        collectors.values().forEach(collector -> {
            try {
                // Skipped collectors leave no key, and builders read their absence as null.
                if (!collector.supportsPhase(phase)) {
                    log.debug("Collector {} does not support phase {}",
                            collector.getCollectorName(), phase);
                    return;
                }

                Optional<CollectedData> result = collector.collect(context, phase);
                result.ifPresent(data -> {
                    // Only the payload is kept; collector name comes from getCollectorName() and
                    // metadata is dropped. A null payload still creates the key.
                    allData.put(collector.getCollectorName(), data.getData());
                    log.debug("Collected data from: {}", collector.getCollectorName());
                });

            } catch (Exception e) {
                // Any Exception from one collector is logged and swallowed so the others still
                // run; Errors still propagate.
                log.warn("Collector {} failed: {}",
                        collector.getCollectorName(),
                        e.getMessage());
                // Don't fail the entire collection process if one collector fails
            }
        });

        log.debug("Collected data from {} collectors", allData.size());
        return allData;
    }

    /**
     * Get all registered collector names.
     *
     * @return Set of collector names
     */
    public Set<String> getRegisteredCollectorNames() {
        // A snapshot copy; later registrations do not change the returned set.
        return new HashSet<>(collectors.keySet());
    }

    /**
     * Clear all registered collectors.
     * <p>
     * This is primarily useful for testing scenarios where you want
     * to start with a clean slate.
     * </p>
     */
    public void clear() {
        collectors.clear();
        log.debug("Cleared all collectors");
    }

    /**
     * Reset to default collectors.
     * <p>
     * This clears all collectors and re-registers the defaults.
     * </p>
     */
    public void reset() {
        // Between clear() and re-registration a concurrent collectAll() sees no collectors.
        clear();
        registerDefaultCollectors();
    }
}
