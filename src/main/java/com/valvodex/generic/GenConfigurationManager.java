package com.valvodex.generic;

/**
 * Timed configuration actions of the app.
 */
public class GenConfigurationManager {
    private static GenConfigurationManager sharedManager;

    public static synchronized GenConfigurationManager getSharedManager() {
        if (sharedManager == null) sharedManager = new GenConfigurationManager();
        return sharedManager;
    }

    public void performTimedActions() {
    }
}
