/*
 * Keeps one shared Properties table behind a lazily created instance; initialize must run first to
 * fill it from the class-path resource, and until then getProperty answers null for every key.
 */
package com.zenrorel.adapters.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/*
* Loads the importer's settings from ABotConfiguration.properties
* on the class path and answers their keys
* */
public class ABotConfigurationPropertiesExtractor {
    /**
     * The leading slash makes getResourceAsStream look the name up from the class-path root rather
     * than from this class's package.
     */
    private static final String PROPERTIES_FILE = "/ABotConfiguration.properties";
    private static ABotConfigurationPropertiesExtractor INSTANCE;
    private final Properties properties = new Properties();

    public static ABotConfigurationPropertiesExtractor getInstance() {
        if (INSTANCE == null) {
            synchronized (ABotConfigurationPropertiesExtractor.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ABotConfigurationPropertiesExtractor();
                }
            }
        }
        return INSTANCE;
    }

    public void initialize() {
        try (InputStream inputStream = getClass().getResourceAsStream(PROPERTIES_FILE)) {
            properties.load(inputStream);
        } catch (IOException e) {
            // A read failure is only reported on stderr, so any key not loaded by then makes
            // getProperty return null.
            System.err.println("Unable to load " + PROPERTIES_FILE + ": " + e.getMessage());
        }
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }
}
