/*
 * Marks the Spring context that Cucumber builds for glue code, loading CucumberSpringConfig's
 * beans.
 */
package co.draroren.fw.cucumber;

import io.cucumber.spring.CucumberContextConfiguration;

import org.springframework.test.context.ContextConfiguration;

@CucumberContextConfiguration
@ContextConfiguration(classes = {CucumberSpringConfig.class})
public class CucumberSpringConfiguration {
}
