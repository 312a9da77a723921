package co.draroren.fw.llm.contextCollection.model;

import java.time.Instant;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jetbrains.annotations.Nullable;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class TestContextModel {

    // --- Metadata / Triggers ---
    private Instant timestamp;
    private TestPhase testPhase;
    private CollectionTrigger collectionTrigger;

    // --- Scenario & Execution ---
    private TestScenarioInfo scenario;
    private TestExecutionInfo execution;

    // --- Failure summary ---
    private @Nullable TestFailureSummary failureSummary;

    // --- UI context ---
    private @Nullable UiContext uiContext;

    // --- Data-driven context ---
    private @Nullable DataContext dataContext;

    // --- Open map for any data that does not fit into the Models ---
    private @Nullable Map<String, Object> customData;
}
