package co.draroren.fw.llm.contextCollection.collector;

import co.draroren.fw.llm.contextCollection.model.TestPhase;

import java.util.Optional;

import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Interface for collecting test execution data.
 * <p>
 * This interface defines the contract for data collectors that extract
 * specific information from test context during execution.
 * </p>
 * <p>
 * Implementations should handle errors gracefully and provide meaningful
 * data even when partial information is unavailable.
 * </p>
 */
public interface TestDataCollector {

    /**
     * Collect data from the test context for the specified phase.
     * <p>
     * This method extracts relevant information from the JUnit ExtensionContext
     * during the specified test phase and returns it in a structured format.
     * </p>
     * <p>
     * If the collection fails or no relevant data is available, this method
     * should return Optional.empty() rather than throwing an exception.
     * </p>
     *
     * @param context   JUnit test context
     * @param testPhase Current test execution phase
     * @return Optional containing collected data, or empty if no data collected
     */
    Optional<CollectedData> collect(ExtensionContext context, TestPhase testPhase);

    /**
     * Get the unique name of this collector.
     * <p>
     * This name is used for registration and debugging purposes.
     * It should be a descriptive identifier like "xray", "logs", "screenshot".
     * </p>
     *
     * @return Collector name
     */
    String getCollectorName();

    /**
     * Check if this collector supports the given test phase.
     * <p>
     * Collectors may only be relevant in certain phases.
     * </p>
     * <p>
     * Default implementation returns true for all phases.
     * </p>
     *
     * @param testPhase Phase to check
     * @return true if collector can collect data in this phase
     */
    default boolean supportsPhase(TestPhase testPhase) {
        // Collectors that don't override this, like logs and xray, run in every phase, including
        // BEFORE_TEST and AFTER_SKIP. Exceptions thrown by collect() are caught by the registry,
        // so returning empty is a convention rather than a requirement.
        return true;
    }
}
