/*
 * Hands out one lazily created shared instance; getInstance checks for null again under the class
 * lock, so racing first calls build a single object.
 */
package com.zenrorel.adapters.config;

public class ABOTConfigurationInitializer {
    private static ABOTConfigurationInitializer INSTANCE;

    public static ABOTConfigurationInitializer getInstance() {
        if (INSTANCE == null) {
            synchronized (ABOTConfigurationInitializer.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ABOTConfigurationInitializer();
                }
            }
        }
        return INSTANCE;
    }
}
