package com.valvodex.generic;

/**
 * Watches the network and tells when it can be reached.
 */
public class GenNetworkManager {
    private static GenNetworkManager sharedManager;

    public static synchronized GenNetworkManager getSharedManager() {
        if (sharedManager == null) sharedManager = new GenNetworkManager();
        return sharedManager;
    }

    public void startMonitoring() {
    }

    public boolean isReachable() {
        return true;
    }

    public boolean isMonitoring() {
        return false;
    }
}
