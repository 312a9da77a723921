/*
 * Registers the step delegates as Spring beans: a UI dictionary only under the UI profile, and an
 * API dictionary per scenario.
 */
package co.draroren.fw.cucumber;

import co.draroren.fw.cucumber.dictionary.api.generic.DictionaryAPI;
import co.draroren.fw.cucumber.dictionary.api.generic.DictionaryAPIImpl;

import io.cucumber.spring.ScenarioScope;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
public class CucumberSpringConfig {

	/**
	 * If the UI profile is inactive, no BaseDictionary bean exists, so injecting one fails.
	 */
	@Bean
    @Profile("UI")
    public BaseDictionary baseDictionaryImpl() {
        return new BaseDictionaryImpl();
    }

    /**
     * The API steps' delegate; scenario scope gives each scenario a fresh request.
     */
    @Bean
    @ScenarioScope
    public DictionaryAPI dictionaryAPI() {
        return new DictionaryAPIImpl();
    }
	
}
