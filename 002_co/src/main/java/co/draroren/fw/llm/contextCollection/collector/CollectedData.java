/*
 * Holds one collector's result: its name, the payload the registry stores under that name, and an
 * optional note.
 */
package co.draroren.fw.llm.contextCollection.collector;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jetbrains.annotations.Nullable;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CollectedData {
    private String collectorName;
    private Object data;
    @Nullable
    private String metadata;
}
