/*
 * Method-only annotation kept at runtime, so a test's description can be read by reflection.
 */
package co.draroren.fw.extentreport;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Human-readable purpose of a test method.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Description {
    String value();
}
