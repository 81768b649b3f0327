package com.valvodex.generic;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Backups of the player's data and the automatic backup schedule. A backup is one zip file on the
 * cloud drive (GenCloudDrive), named "<family>-<date>.zip": the family's data folder under the
 * files folder (stored volumes, puzzles, saves) and an entry holding the game settings
 * (GenSettingsActivity.FILE_ID). The schedule is kept in the user defaults.
 */
public class GenCloudBackupManager {
    private static final String AUTO_BACKUP_INTERVAL = "AutoBackupInterval";
    private static final String AUTO_BACKUP_SUGGEST_TIME = "AutoBackupSuggestTime";
    private static final String LAST_BACKUP_TIME = "LastBackupTime";
    /**
     * Fixed-width fields, most significant first, down to milliseconds, so names sort by date as
     * plain strings.
     */
    private static final String NAME_DATE_FORMAT = "yyyyMMdd-HHmmssSSS";

    private static GenCloudBackupManager sharedManager;

    public static synchronized GenCloudBackupManager getSharedManager() {
        if (sharedManager == null) sharedManager = new GenCloudBackupManager();
        return sharedManager;
    }

    /**
     * Makes a backup when automatic backup is on and its interval has passed since the last backup.
     */
    public void performTimedActions() {
        long interval = getAutoBackupInterval();
        // Seconds, like the interval and the stored last backup time.
        long now = new Date().getTime() / 1000;
        // Long.MAX_VALUE, the default, means automatic backup is off. With no backup yet the last
        // time reads 0, so the first check backs up at once.
        if (interval != Long.MAX_VALUE && now - GenericApplication.getUserDefaults().getLong(LAST_BACKUP_TIME, 0) >= interval) {
            try {
                backup();
            } catch (IOException e) {
                // The last backup time is left as it was, so the next timed action tries again.
                Log.w("Automatic backup failed: %s", e.getMessage());
            }
        }
    }

    public long getAutoBackupInterval() {
        return GenericApplication.getUserDefaults().getLong(AUTO_BACKUP_INTERVAL, Long.MAX_VALUE);
    }

    public void setAutoBackupInterval(long seconds) {
        GenericApplication.getUserDefaults().edit().putLong(AUTO_BACKUP_INTERVAL, seconds).apply();
    }

    public long getAutoBackupSuggestTime() {
        return GenericApplication.getUserDefaults().getLong(AUTO_BACKUP_SUGGEST_TIME, 0);
    }

    public void setAutoBackupSuggestTime(long epochSeconds) {
        GenericApplication.getUserDefaults().edit().putLong(AUTO_BACKUP_SUGGEST_TIME, epochSeconds).apply();
    }

    /**
     * The names of this family's backups on the drive, newest first.
     */
    public List<String> getBackups() throws IOException {
        List<String> names = GenCloudDrive.list();
        // Drops other families' files and any name without the backup date pattern.
        names.removeIf(name -> getBackupDate(name) == null);
        // Reverse string order is newest first because of the name's date layout.
        names.sort(Collections.reverseOrder());
        return names;
    }

    /**
     * The date a backup was made, read from its name; null for a name that is not a backup's.
     */
    public static Date getBackupDate(String name) {
        String prefix = GenAppUtils.getFamilyName() + "-";
        if (!name.startsWith(prefix) || !name.endsWith(".zip")) return null;
        try {
            return new SimpleDateFormat(NAME_DATE_FORMAT, Locale.ROOT).parse(name.substring(prefix.length(), name.length() - 4));
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Backs up the family's data folder and the game settings; returns the backup's name.
     */
    public String backup() throws IOException {
        Date now = new Date();
        File filesDir = GenericApplication.getAppContext().getFilesDir();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Entry names start below the files folder, e.g. "<family>/saves/x"; restore accepts
            // only names under "<family>/".
            addFiles(zip, filesDir.toPath().toString().length() + 1, new File(filesDir, GenAppUtils.getFamilyName()));
            zip.putNextEntry(new ZipEntry(GenSettingsActivity.FILE_ID));
            ObjectOutputStream settings = new ObjectOutputStream(zip);
            settings.writeObject(new HashMap<String, Object>(getSettings().getAll()));
            // flush, not close: closing would also close the zip stream before the try block
            // finishes it.
            settings.flush();
        }
        String name = GenAppUtils.getFamilyName() + "-" + new SimpleDateFormat(NAME_DATE_FORMAT, Locale.ROOT).format(now) + ".zip";
        // The archive is complete here, since the zip closed with the try block.
        GenCloudDrive.upload(name, bytes.toByteArray());
        // Stored only after a successful upload; an exception skips it.
        GenericApplication.getUserDefaults().edit().putLong(LAST_BACKUP_TIME, now.getTime() / 1000).apply();
        return name;
    }

    private void addFiles(ZipOutputStream zip, int rootLength, File file) throws IOException {
        File[] files = file.listFiles();
        if (files == null) return;
        for (File child : files) {
            if (child.isDirectory()) {
                addFiles(zip, rootLength, child);
            } else {
                // Only files get entries, so empty folders are not restored.
                zip.putNextEntry(new ZipEntry(child.getPath().substring(rootLength)));
                Files.copy(child.toPath(), zip);
            }
        }
    }

    /**
     * Replaces the family's data folder and the game settings with a backup's. The backup is read
     * whole before anything is replaced: a missing or damaged one throws and changes nothing. The
     * volumes manager is dropped, so it reads the restored data.
     */
    @SuppressWarnings("unchecked")
    public void restore(String name) throws IOException {
        String family = GenAppUtils.getFamilyName();
        String restoreDir = family + "-restore";
        // Clears a restore folder left by an earlier run.
        GenAppUtils.removeDataDir(restoreDir, true);
        File restoreRoot = GenAppUtils.makeDataDir(restoreDir);
        Map<String, Object> settings = null;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(GenCloudDrive.download(name)))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.getName().equals(GenSettingsActivity.FILE_ID)) {
                    // The zip stream ends at this entry's end, so the object stream reads only the
                    // settings.
                    settings = (Map<String, Object>) new ObjectInputStream(zip).readObject();
                } else if (entry.getName().startsWith(family + "/") && !entry.getName().contains("..")) {
                    File file = new File(restoreRoot, entry.getName());
                    file.getParentFile().mkdirs();
                    // Files.copy fails on an existing target, so a duplicated entry aborts the
                    // restore.
                    Files.copy(zip, file.toPath());
                } else {
                    throw new IOException("Unexpected entry " + entry.getName());
                }
            }
            if (settings == null) throw new IOException("Not a backup: " + name);
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            // Only the restore folder is removed; the current data and settings are untouched.
            GenAppUtils.removeDataDir(restoreDir, true);
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }

        // From here the current data is replaced. If the rename fails, the family folder is
        // already gone and the restored files stay in the restore folder.
        GenAppUtils.removeDataDir(family, true);
        File familyDir = new File(GenericApplication.getAppContext().getFilesDir(), family);
        // A backup without family files leaves no folder to move, and the family folder stays
        // absent.
        if (new File(restoreRoot, family).exists() && !new File(restoreRoot, family).renameTo(familyDir))
            throw new IOException("Cannot move the restored data to " + familyDir);
        GenAppUtils.removeDataDir(restoreDir, true);

        // clear() drops keys the backup lacks; commit applies it before the puts.
        SharedPreferences.Editor editor = getSettings().edit().clear();
        for (Map.Entry<String, Object> entry : settings.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Boolean) editor.putBoolean(entry.getKey(), (Boolean) value);
            else if (value instanceof Integer) editor.putInt(entry.getKey(), (Integer) value);
            else if (value instanceof Long) editor.putLong(entry.getKey(), (Long) value);
            else if (value instanceof Float) editor.putFloat(entry.getKey(), (Float) value);
            else if (value instanceof String) editor.putString(entry.getKey(), (String) value);
            else if (value instanceof Set) editor.putStringSet(entry.getKey(), (Set<String>) value);
        }
        editor.commit();

        // The next getSharedManager call reads the restored files; the notification lets screens
        // reload.
        GenVolumesManager.dropSharedManager();
        GenNotificationCenter.getSharedCenter().postNotification("systemVolumesUpdated", this, null);
    }

    private static SharedPreferences getSettings() {
        return GenericApplication.getAppContext().getSharedPreferences(GenSettingsActivity.FILE_ID, Context.MODE_PRIVATE);
    }
}
