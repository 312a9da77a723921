package co.draroren.fw.llm.contextCollection.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jetbrains.annotations.Nullable;

/**
 * Data-driven context payload.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class DataContext {
    /**
     * Parameter names and their values for the current row.
     */
    private @Nullable Map<String, Object> parameters;
    /**
     * Index of the current iteration.
     */
    private @Nullable Integer iteration;
    /**
     * Total number of iterations.
     */
    private @Nullable Integer totalIterations;
}
