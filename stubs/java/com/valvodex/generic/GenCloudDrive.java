// Stand-in: the cloud drive that backups go to (see the class comment).
package com.valvodex.generic;

import android.app.Activity;
import android.app.AlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the cloud drive (a sign-in storage service) that GenCloudBackupManager keeps the
 * backups on: a folder on this machine. The folder is the system property generic.cloud.dir, else
 * "cloud-drive" beside the app's files folder. Its one "account" is that folder.
 */
public final class GenCloudDrive {
    public static final String FOLDER_PROPERTY = "generic.cloud.dir";

    private GenCloudDrive() {
    }

    public static File getFolder() {
        String folder = System.getProperty(FOLDER_PROPERTY);
        return folder != null ? new File(folder)
                : new File(GenericApplication.getAppContext().getFilesDir().getParentFile(), "cloud-drive");
    }

    public static String getAccountName() {
        return getFolder().getAbsolutePath();
    }

    /** The names of the files on the drive. */
    public static List<String> list() throws IOException {
        String[] names = getFolder().list();
        if (names == null && getFolder().exists()) throw new IOException("Cannot read " + getFolder());
        return names == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(names));
    }

    public static void upload(String name, byte[] data) throws IOException {
        Files.createDirectories(getFolder().toPath());
        Files.write(new File(getFolder(), name).toPath(), data);
    }

    /** The file's bytes; a missing file throws (NoSuchFileException). */
    public static byte[] download(String name) throws IOException {
        return Files.readAllBytes(new File(getFolder(), name).toPath());
    }

    /** The drive's account screen: here, an alert naming the folder. */
    public static void manageAccounts(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.GenInfoAlertTitle)
                .setMessage(activity.getString(R.string.GenCloudDriveFolderMessageFmt, getAccountName(), FOLDER_PROPERTY))
                .setPositiveButton(R.string.GenButtonTitleOk, null)
                .create().show();
    }
}
