/*
 * Carries UI evidence for a test: a screenshot flag, optional screenshot paths and a page source
 * preview, with Lombok-generated accessors and builder.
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
public class UiContext {
    /**
     * Primitive, so it defaults to false and is not tied to screenshotPath.
     */
    private boolean hasScreenshot;

    @Nullable
    private List<String> screenshotPath;

    @Nullable
    private String pageSourcePreview;
}
