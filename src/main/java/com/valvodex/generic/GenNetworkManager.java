/*
 * Tracks whether the device has a connected network, through one lazily created shared instance.
 * startMonitoring takes a one-time snapshot of the active network, then registers a
 * default-network callback whose available and lost events go through setReachable. setReachable
 * posts "systemReachabilityChanged" via GenNotificationCenter only when the stored value actually
 * flips. Until monitoring starts, isReachable answers true.
 */
package com.valvodex.generic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

/**
 * Watches the network and tells when it can be reached.
 */
public class GenNetworkManager {
    private static GenNetworkManager sharedManager;

    private boolean isMonitoring;
    private boolean isReachable;

    /**
     * Synchronized so that two threads making the first call still end up sharing a single
     * instance.
     */
    public static synchronized GenNetworkManager getSharedManager() {
        if (sharedManager == null) sharedManager = new GenNetworkManager();
        return sharedManager;
    }

    /**
     * From now on a change of reachability posts systemReachabilityChanged.
     */
    public void startMonitoring() {
        // Repeat calls return here, so only one network callback is ever registered.
        if (isMonitoring) {
            return;
        }
        ConnectivityManager connectivity = (ConnectivityManager) GenericApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = connectivity.getActiveNetworkInfo();
        // No active network info counts as unreachable.
        isReachable = active != null && active.isConnected();
        isMonitoring = true;
        connectivity.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                setReachable(true);
            }

            @Override
            public void onLost(Network network) {
                setReachable(false);
            }
        });
    }

    private void setReachable(boolean reachable) {
        // A repeated onAvailable or onLost with no change posts nothing.
        if (isReachable != reachable) {
            isReachable = reachable;
            GenNotificationCenter.getSharedCenter().postNotification("systemReachabilityChanged", this, null);
        }
    }

    /**
     * Before monitoring starts nothing is known, and the network counts as reachable.
     */
    public boolean isReachable() {
        return !isMonitoring || isReachable;
    }

    public boolean isMonitoring() {
        return isMonitoring;
    }
}
