/*
 * Loads the resource once, in the constructor, through the current thread's context class loader,
 * then answers lookups from memory. An absent key gives null.
 */
package co.draroren.fw.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * A properties file read from the classpath; a missing file has no keys.
 */
public class Property {
    private final Properties properties = new Properties();

    public Property(String resourceName) {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceName)) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            // Reached only when an existing resource cannot be read; try-with-resources closes the
            // stream either way.
            throw new UncheckedIOException("Cannot read " + resourceName, e);
        }
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }
}
