package com.valvodex.generic;

/**
 * Backups of the player's data and the automatic backup schedule.
 */
public class GenCloudBackupManager {
    private static GenCloudBackupManager sharedManager;
    private long autoBackupInterval = Long.MAX_VALUE;
    private long autoBackupSuggestTime;

    public static synchronized GenCloudBackupManager getSharedManager() {
        if (sharedManager == null) sharedManager = new GenCloudBackupManager();
        return sharedManager;
    }

    public void performTimedActions() {
    }

    public long getAutoBackupInterval() {
        return autoBackupInterval;
    }

    public void setAutoBackupInterval(long seconds) {
        autoBackupInterval = seconds;
    }

    public long getAutoBackupSuggestTime() {
        return autoBackupSuggestTime;
    }

    public void setAutoBackupSuggestTime(long epochSeconds) {
        autoBackupSuggestTime = epochSeconds;
    }
}
