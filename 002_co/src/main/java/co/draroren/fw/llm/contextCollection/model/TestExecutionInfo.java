/*
 * Lombok bean with status and timing, fillable by builder, constructor or setters.
 */
package co.draroren.fw.llm.contextCollection.model;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jetbrains.annotations.Nullable;

/**
 * Status and timing of one test execution.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class TestExecutionInfo {
    private TestStatus status;
    /**
     * Null when unknown; the extension test expects a number here in a failure export.
     */
    private @Nullable Long durationMs;
    private @Nullable Instant startTime;
    private @Nullable Instant endTime;
}
