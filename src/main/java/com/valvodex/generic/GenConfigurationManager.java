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

    /**
     * The server's configuration (server info: its time offset) is fetched until it has loaded, so
     * a start without network gets it once the network is back.
     */
    public void performTimedActions() {
        // All timed configuration work is the server info manager's; when it fetches is decided
        // there.
        GenServerInfoManager.getSharedManager().performTimedActions();
    }
}
