package co.draroren.fw.cucumber;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
public class CucumberSpringConfig {

	/**
	 * Registered only while the "UI" profile is active; otherwise this method adds no
	 * BaseDictionary bean.
	 */
	@Bean
    @Profile("UI")
    public BaseDictionary baseDictionaryImpl() {
        return new BaseDictionaryImpl();
    }
	
}
