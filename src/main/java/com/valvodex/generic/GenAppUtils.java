package com.valvodex.generic;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

/**
 * Device, storage and server helpers shared by the managers and screens.
 */
public final class GenAppUtils {
    /**
     * System property that, when set, replaces the server address of R.string.GenServerBaseURL.
     */
    public static final String SERVER_URL_PROPERTY = "generic.server.url";

    /**
     * System property that, when set, replaces the crash report server's address (ACRA's HTTP sender).
     */
    public static final String CRASH_URL_PROPERTY = "generic.crash.url";

    private GenAppUtils() {
    }

    /**
     * The last part of the package name; it names the user defaults and the data folder.
     */
    public static String getFamilyName() {
        String packageName = GenericApplication.getAppContext().getPackageName();
        // A name without a dot is returned whole (lastIndexOf gives -1); "com.valvodex.symapix"
        // gives "symapix".
        return packageName.substring(packageName.lastIndexOf('.') + 1);
    }

    /**
     * The address of a server page: the configured base address followed by the page.
     */
    public static String getFullServerURL(String page) {
        String base = System.getProperty(SERVER_URL_PROPERTY,
                GenericApplication.getAppContext().getString(R.string.GenServerBaseURL));
        // The slash is added only when the base lacks one: base "x/app" and page "catalog.aspx"
        // give "x/app/catalog.aspx".
        return base.endsWith("/") ? base + page : base + "/" + page;
    }

    public static boolean isDeviceTablet() {
        Configuration configuration = GenericApplication.getAppContext().getResources().getConfiguration();
        // A smallest width of 600 dp or more counts as a tablet, whatever the orientation.
        return configuration.smallestScreenWidthDp >= 600;
    }

    public static boolean isDevicePhone() {
        return !isDeviceTablet();
    }

    /**
     * 1 for a tablet, which may use tablet-only volumes, 0 for a phone.
     */
    public static int getDeviceType() {
        return isDeviceTablet() ? 1 : 0;
    }

    public static float getDeviceDensity() {
        return getDisplayMetrics().density;
    }

    public static DisplayMetrics getDisplayMetrics() {
        return GenericApplication.getAppContext().getResources().getDisplayMetrics();
    }

    /**
     * Creates (if needed) and returns a folder under the app's files folder.
     */
    public static File makeDataDir(String relativePath) {
        File dir = new File(GenericApplication.getAppContext().getFilesDir(), relativePath);
        dir.mkdirs();
        return dir;
    }

    /**
     * Removes a folder under the app's files folder: with force, with all it holds; otherwise only
     * when it is empty. Returns whether the folder is gone.
     */
    public static boolean removeDataDir(String relativePath, boolean force) {
        File dir = new File(GenericApplication.getAppContext().getFilesDir(), relativePath);
        if (!dir.isDirectory()) return false;
        if (force) deleteContents(dir);
        // Without force, delete fails on a folder that still holds files, and the folder stays.
        return dir.delete();
    }

    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            // Children go first, since a folder is only deleted once it is empty.
            if (file.isDirectory()) deleteContents(file);
            file.delete();
        }
    }

    /**
     * The date format of save files, e.g. "2026-12-13 10:00:00".
     */
    public static SimpleDateFormat getDefaultDateFormatter() {
        // A new formatter on each call, as SimpleDateFormat is not thread-safe; Locale.ROOT keeps
        // the digits independent of the device language.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
    }

    /**
     * The asset path in the device language's folder ("help/html/de/x.html") when the assets hold
     * one, otherwise the path itself.
     */
    public static String getLocalizedAssetPath(String path) {
        Context context = GenericApplication.getAppContext();
        int slash = path.lastIndexOf('/');
        // The path must contain a '/', or substring(-1) throws. "help/html/howto.html" in German
        // gives "help/html/de/howto.html".
        String localized = path.substring(0, slash + 1) + Locale.getDefault().getLanguage() + path.substring(slash);
        try {
            // A missing language folder or a failing read falls back to the given path.
            String[] names = context.getAssets().list(localized.substring(0, localized.lastIndexOf('/')));
            if (names != null && Arrays.asList(names).contains(localized.substring(localized.lastIndexOf('/') + 1)))
                return localized;
        } catch (IOException ignored) {
        }
        return path;
    }
}
