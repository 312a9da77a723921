/*
 * Holds one test scenario's name plus optional description, xrayId and tags, with Lombok
 * generating accessors, equality, builder and constructors.
 */
package co.draroren.fw.llm.contextCollection.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jetbrains.annotations.Nullable;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TestScenarioInfo {
    /**
     * Only field without a nullable marker.
     */
    private String name;

    @Nullable
    private String description;

    @Nullable
    private String xrayId;

    @Nullable
    private List<String> tags;
}
