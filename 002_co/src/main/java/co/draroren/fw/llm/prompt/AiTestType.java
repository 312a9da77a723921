package co.draroren.fw.llm.prompt;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the {@link TestType} for a test method or class, so that the
 * failure can be routed to the matching {@link PromptBuilderStrategy}.
 *
 * <h3>Usage — method level</h3>
 * <pre>
 * {@literal @}AiTestType(TestType.API)
 * {@literal @}Test
 * void shouldReturn404ForUnknownUser() { ... }
 * </pre>
 *
 * <h3>Usage — class level (applies to all test methods in the class)</h3>
 * <pre>
 * {@literal @}AiTestType(TestType.UI)
 * class MyPageTest extends BasePlaywrightTest { ... }
 * </pre>
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface AiTestType {

    // No default is declared, so every use must name a type. @Inherited passes a class-level value
    // to subclasses only; annotations on methods are never inherited this way.
    TestType value();
}
