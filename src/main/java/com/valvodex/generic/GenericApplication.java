/*
 * Sets up process-wide state for a puzzle app. Crash reporting is configured as the base context
 * attaches. onCreate seeds the rating-prompt date, then registers a process lifecycle observer and
 * a one-shot activity callback. The first created activity schedules appInitialize on the main
 * looper, which runs the managers' timed actions, starts network monitoring and builds the
 * subclass's built-in volumes. Static accessors read the context stored in onCreate, and the class
 * is Appirater's delegate, gating each rating prompt on a foreground flag and a stored last-prompt
 * time.
 */
package com.valvodex.generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.DialogConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.config.ToastConfigurationBuilder;
import org.acra.data.StringFormat;
import org.xml.sax.SAXException;

/**
 * Subclasses supply builtinVolumes and may override firstTimeActions and register replacement
 * classes in concreteClasses.
 */
public abstract class GenericApplication extends Application implements IPuzzleProgressCalculator, AppiraterDelegate {
    /**
     * Application context captured in onCreate; every static getter dereferences it, so it is null
     * until then.
     */
    private static Context context;

    /**
     * Maps a base class's fully qualified name to the class to use instead; read by
     * getConcreteClass.
     */
    protected static HashMap<String, Class<?>> concreteClasses = new HashMap<>();

    /**
     * TRUE until the first consumeActiveFlag call, FALSE for the rest of the process afterwards.
     */
    private static Boolean appActiveFlag = Boolean.TRUE;

    /**
     * Cached resource value; the checked flag below tells whether the cache has been filled yet.
     */
    private static Boolean isBackupAndRestoreSupported = false;
    private static Boolean isBackupAndRestoreSupportedChecked = false;

    /**
     * One-shot rating permission: set by setCanPromptForRating, cleared on process pause and by
     * each appiraterShouldDisplayAlert that finds it true.
     */
    private static boolean canPromptForRating = false;
    /**
     * Updated by the ProcessLifecycleOwner observer registered in onCreate.
     */
    private static boolean isAppInForeground = true;

    /**
     * Written through setCurrentActivity and read statically through getCurrentActivity; null
     * until some caller sets it.
     */
    private Activity currentActivity = null;

    /**
     * Main-thread handler that defers initialization and the first-run and auto-backup prompts
     * until after the current lifecycle callback returns.
     */
    private final Handler initHandler = new Handler(Looper.getMainLooper());

    protected static int builtinVolumesCount = 0;
    /**
     * Tri-state cache: -1 means not read yet, then 1 or 0 from the boolean resource.
     */
    private static int isMultiSudokuFlag = -1;
    private static int isDotAPixFlag = -1;

    /**
     * Reads the resource once and answers from the cache afterwards; a true resource turns the
     * flag from -1 to 1.
     */
    public static boolean isMultiSudoku() {
        if (isMultiSudokuFlag == -1) {
            isMultiSudokuFlag = getAppContext().getResources().getBoolean(R.bool.isMultiSudoku) ? 1 : 0;
        }
        return isMultiSudokuFlag == 1;
    }

    public static boolean isDotAPix() {
        if (isDotAPixFlag == -1) {
            isDotAPixFlag = getAppContext().getResources().getBoolean(R.bool.isDot_a_Pix) ? 1 : 0;
        }
        return isDotAPixFlag == 1;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so crashes in onCreate and later are covered;
        // the send address comes from a system property with a built-in fallback, and reports are
        // key-value lists limited to the listed fields.
        ACRA.init(this, new CoreConfigurationBuilder()
            .withBuildConfigClass(BuildConfig.class)
            .withReportFormat(StringFormat.KEY_VALUE_LIST)
            .withPluginConfigurations(
                    new ToastConfigurationBuilder()
                            .withText(getString(R.string.AcraCrashToastText))
                            .build(),

                    new DialogConfigurationBuilder()
                            .withTitle("")
                            .withText(getString(R.string.AcraCrashDialogText))
                            .withCommentPrompt(getString(R.string.AcraCrashCommentPrompt))
                            .build(),

                    new HttpSenderConfigurationBuilder()
                            .withUri(System.getProperty(GenAppUtils.CRASH_URL_PROPERTY, "https://crash-reports.example/acra_report.aspx"))
                            .build()
            )
            .withReportContent(
                    ReportField.REPORT_ID, ReportField.PACKAGE_NAME, ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME,
                    ReportField.ANDROID_VERSION, ReportField.BRAND, ReportField.PHONE_MODEL, ReportField.USER_COMMENT,
                    ReportField.STACK_TRACE, ReportField.DISPLAY, ReportField.CRASH_CONFIGURATION,
                    ReportField.AVAILABLE_MEM_SIZE, ReportField.TOTAL_MEM_SIZE, ReportField.PRODUCT,
                    ReportField.USER_APP_START_DATE, ReportField.USER_CRASH_DATE
            ), false);

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be stored before anything below calls a static accessor such as getAppContext or
        // getUserDefaults.
        context = getApplicationContext();

        // Store time when app user first opened app
        SharedPreferences prefs = context.getSharedPreferences (context.getPackageName(), MODE_PRIVATE);
        // Written only when absent, so it holds the first launch time until the rate or decline
        // callbacks overwrite it; appiraterShouldDisplayAlert measures elapsed time from it.
        if (!prefs.contains("cpAppiraterLastPromptDate")) {
            SharedPreferences.Editor edits = prefs.edit();
            edits.putLong("cpAppiraterLastPromptDate", new Date().getTime());
            edits.commit();
        }

        // Configures the rating library with this object as delegate, so its decision to show an
        // alert passes through appiraterShouldDisplayAlert.
        Appirater.setUsesUntilPrompt(0);
        Appirater.setDaysUntilPrompt(0);
        Appirater.setSigEventsUntilPrompt(3);
        Appirater.setTimeBeforeReminding(5);
        Appirater.setDelegate(this);
        Appirater.appLaunched(false);

        // A process-level pause drops any pending rating permission, so a prompt granted before
        // backgrounding is not shown after returning.
        ProcessLifecycleOwner.get().getLifecycle().addObserver((LifecycleEventObserver) (lifecycleOwner, event) -> {
            if (event == Lifecycle.Event.ON_PAUSE) {
                canPromptForRating = false;
                isAppInForeground = false;
            } else if (event == Lifecycle.Event.ON_RESUME) {
                isAppInForeground = true;
            }
        });

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            // Keeps appInitialize from being scheduled more than once while this callback stays
            // registered.
            boolean initializing = false;

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                if (!initializing) {
                    // Set before initialization is scheduled, so volume code run by appInitialize
                    // already has the calculator.
                    GenVolumesManager.getSharedManager().setPuzzleProgressCalculator(GenericApplication.this);
                    // Deferred 500 ms on the main looper, so initialization runs after the first
                    // activity's onCreate returns rather than inside it.
                    initHandler.postDelayed(() -> {
                        appInitialize();
                    }, 500);
                    initializing = true;
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Read on every resume until the callback unregisters; a splash resume leaves
                // AppWasRun unset, so the next resume also counts as first run.
                final boolean firstRun = !getUserDefaults().getBoolean("AppWasRun", false);

                if (firstRun) {
                    if (getIsBackupAndRestoreSupported()) {
                        // Times here are seconds since the epoch; the first backup suggestion
                        // becomes due 604800 seconds (7 days) after first run.
                        GenCloudBackupManager.getSharedManager().setAutoBackupSuggestTime(new Date().getTime() / 1000 + 604800);
                    }
                }

                // Splash resumes are passed over; the first other resume does the first-run or
                // backup check and then unregisters this callback, so the check happens at most
                // once per process.
                if (! (activity instanceof GenSplashActivity)) {
                    if (firstRun) {
                        initHandler.postDelayed(() -> {
                            firstTimeActions(activity);
                        }, 0);
                        // Marked before firstTimeActions runs, since the posted task only executes
                        // after this callback returns.
                        SharedPreferences.Editor editor = getUserDefaults().edit();
                        editor.putBoolean("AppWasRun", true);
                        editor.apply();
                    } else if (getIsBackupAndRestoreSupported()) {
                        //Suggest auto backup
                        long currentDate = new Date().getTime() / 1000;
                        long autoBackupSuggestDate = GenCloudBackupManager.getSharedManager().getAutoBackupSuggestTime();
                        // Suggests only when the interval equals Long.MAX_VALUE and the due time
                        // has passed; a due time of 1000 and a current time of 1001 triggers it.
                        if (GenCloudBackupManager.getSharedManager().getAutoBackupInterval() == Long.MAX_VALUE && currentDate > autoBackupSuggestDate) {
                            initHandler.postDelayed(() -> {
                                suggestAutoBackup(activity);
                            }, 0);
                            // Pushes the next suggestion 7776000 seconds (90 days) ahead, so it
                            // does not reappear on the next launch.
                            GenCloudBackupManager.getSharedManager().setAutoBackupSuggestTime(currentDate + (3600 * 24 * 90));
                        }
                    }

                    // Life cycle handled
                    unregisterActivityLifecycleCallbacks(this);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    /**
     * Runs on the main thread through initHandler; configuration, purchase and server-info timed
     * actions run first, backup ones only when the resource enables backup.
     */
    protected void appInitialize() {
        Log.d("Generic Application: initial create started");

        GenConfigurationManager.getSharedManager().performTimedActions();

        GenInAppPurchaseManager.getSharedManager().performTimedActions();

        GenServerInfoManager.getSharedManager().performTimedActions();

        if (getIsBackupAndRestoreSupported()) {
            GenCloudBackupManager.getSharedManager().performTimedActions();
        }

        /* Network changes notification */
        GenNetworkManager.getSharedManager().startMonitoring();
        // Reruns configuration and purchase timed actions whenever reachability changes to
        // reachable, except while a puzzle activity is current.
        GenNotificationCenter.getSharedCenter().addObserver("systemReachabilityChanged", null, notification -> {
            if (GenNetworkManager.getSharedManager().isReachable() && !(getCurrentActivity() instanceof GenPuzzleActivity)) {
                GenConfigurationManager.getSharedManager().performTimedActions();
                GenInAppPurchaseManager.getSharedManager().performTimedActions();
            }
        });

        GenVolumesManager volumesManager = GenVolumesManager.getSharedManager();

        // Build internal volumes
        try {
            builtinVolumes();

            // Without a saved current puzzle, selects the first puzzle of the family's first
            // volume; an empty volume list throws and lands in the catch below, leaving no
            // selection.
            if (volumesManager.getCurrentPuzzle() == null) {
                GenVolumesManager.Volume openVolume = volumesManager.getFamily().getVolumes().get(0);
                volumesManager.setCurrentVolumeId(openVolume.getVolumeId());
                volumesManager.setCurrentPuzzleId(openVolume.getPuzzleAtIndex(0).getPuzzleId());
            }
        } catch (Exception e) {
            Log.e("Generic Application: Failed to build internal volumes. Error: %s", e.getMessage());
        }

        Log.d("Generic Application: initial create and load completed");

    }

    /**
     * Non-cancelable alert; the positive button opens whatever class is registered for
     * GenSettingsAutoBackupActivity, sliding it in from the top.
     */
    protected void suggestAutoBackup(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.GenAutoBackupAlertTitle)
                .setMessage(R.string.GenAutoBackupAlertMessage)
                .setCancelable(false)
                .setNegativeButton(R.string.GenButtonTitleCancel, null)
                .setPositiveButton(R.string.GenButtonTitleOpenSettings, (dialog, which) -> {
                    Class<?> concreteClass = getConcreteClass(GenSettingsAutoBackupActivity.class);
                    Intent autoBackupIntent = new Intent(activity, concreteClass);
                    activity.startActivity(autoBackupIntent);
                    activity.overridePendingTransition(R.anim.slide_in_down, R.anim.slide_none);
                });
        Log.d("suggestAutoBackup activity=%s", activity.toString());
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Logs a path and recurses depth-first into directories; listFiles returns null for unreadable
     * entries, which ends that branch.
     */
    private void printDir(File dir) {
        Log.d(dir.getAbsolutePath());
        if (dir.isFile()) return;
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            printDir(file);
        }
    }

    /**
     * Builds the bundled volumes; any declared exception is caught and logged by appInitialize.
     */
    protected abstract void builtinVolumes() throws ParserConfigurationException, IOException, SAXException, XPathExpressionException;

    /**
     * Hook posted once on the first non-splash resume while AppWasRun is unset; empty by default.
     */
    protected void firstTimeActions(Activity activity) {

    }

    /**
     * Preferences named after the family, separate from the package-named file that holds the
     * rating dates.
     */
    public static SharedPreferences getUserDefaults() {
        return context.getSharedPreferences(GenAppUtils.getFamilyName(), MODE_PRIVATE);
    }

    public static Boolean getIsBackupAndRestoreSupported() {
        if (isBackupAndRestoreSupportedChecked)
            return isBackupAndRestoreSupported;
        isBackupAndRestoreSupported = context.getResources().getBoolean(R.bool.isBackupAndRestoreSupported);
        isBackupAndRestoreSupportedChecked = true;
        return isBackupAndRestoreSupported;
    }

    public static Resources getAppResources() {
        return context.getResources();
    }

    /**
     * Relies on the application context being this GenericApplication instance.
     */
    public static Activity getCurrentActivity() {
        return ((GenericApplication)context).currentActivity;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    /**
     * Looks up by class name and falls back to the class itself when no replacement is registered.
     */
    public static Class<?> getConcreteClass(Class<?> klass) {
        final String className = klass.getName();
        return concreteClasses.containsKey(className) ? concreteClasses.get(className) : klass;
    }

    /**
     * With null arguments uses the public no-arg constructor; otherwise parameter types must match
     * each argument's runtime class exactly, so an Integer argument needs an Integer parameter,
     * not int. Any failure, including a null element, is logged and yields null.
     */
    public static Object createConcreteObject(Class<?> klass, Object[] initArgs) {
        Class<?> concreteClass = getConcreteClass(klass);
        try {
            if(initArgs == null) {
                return concreteClass.getConstructor().newInstance();
            }
            Class[] types = new Class[initArgs.length];
            for(int i=0;i<initArgs.length;i++) {
                types[i] = initArgs[i].getClass();
            }
            return concreteClass.getConstructor(types).newInstance(initArgs);
        }
        catch(Exception e) {
            Log.e("Concrete object creation failed for %s (%s)", klass.getName(), initArgs != null ? Arrays.toString(initArgs) : "");
        }
        return null;
    }

    /**
     * Returns TRUE on the first call in the process and FALSE on every later call.
     */
    public static Boolean consumeActiveFlag() {
        Boolean flag = appActiveFlag;
        appActiveFlag = Boolean.FALSE;
        return flag;
    }

    /**
     * Keeps the orders only when they strictly decrease down the list; otherwise renumbers them
     * -1, -2, ... by position. Orders 3, 5, 1 fail at 3 and 5 and become -1, -2, -3; orders 5, 3,
     * 1 stay; lists of zero or one item stay.
     */
    protected void orderBuiltinVolumes(List<GenVolumesManager.Volume> builtinVolumes) {
        boolean isBuiltInVolumeOrderSane = true;
        for (int i = 0; i < builtinVolumes.size() - 1 && isBuiltInVolumeOrderSane; i++) {
            int currOrder = builtinVolumes.get(i).getOrder();
            int nextOrder = builtinVolumes.get(i + 1).getOrder();
            if (currOrder > nextOrder) continue;
            isBuiltInVolumeOrderSane = false;
        }
        if (!isBuiltInVolumeOrderSane) {
            for (int i = 0; i < builtinVolumes.size(); i++) {
                builtinVolumes.get(i).setOrder(-i - 1);
            }
        }
    }

    /**
     * Consumes the one-shot permission, then allows the alert when enough time has passed since
     * the stored date: at once if never prompted, otherwise after 90 days. A decline 30 days ago
     * gives a diff under 90 days, so false.
     */
    @Override
    public boolean appiraterShouldDisplayAlert(Appirater appirater) {
        boolean result = false;
        if (!canPromptForRating) return false;
        canPromptForRating = false;

        Context context = GenericApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), MODE_PRIVATE);

        long launchDate = prefs.getLong("cpAppiraterLastPromptDate", 0);
        boolean alreadyPrompt = prefs.getBoolean("cpAppiraterAlreadyPrompt", false);
        long retryPeriodInDays = alreadyPrompt ? 90 : 0;
        long now = new Date().getTime();
        long diff = now - launchDate;
        long millisValueOfDays = retryPeriodInDays * DateUtils.DAY_IN_MILLIS;
        if (diff >= millisValueOfDays) result = true;
        return result;
    }

    /**
     * Declining and opting to rate (below) write the same two values, so either outcome starts the
     * 90-day wait.
     */
    @Override
    public void appiraterDidDeclineToRate(Appirater appirater) {
        Context context = GenericApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences (context.getPackageName(), MODE_PRIVATE);
        SharedPreferences.Editor edits = prefs.edit();

        // Record last prompted
        edits.putLong("cpAppiraterLastPromptDate", new Date().getTime());

        // Record already prompted
        edits.putBoolean("cpAppiraterAlreadyPrompt", true);
        edits.commit();
    }

    @Override
    public void appiraterDidOptToRate(Appirater appirater) {
        Context context = GenericApplication.getAppContext();
        SharedPreferences prefs = context.getSharedPreferences (context.getPackageName(), MODE_PRIVATE);
        SharedPreferences.Editor edits = prefs.edit();

        // Record last prompted
        edits.putLong("cpAppiraterLastPromptDate", new Date().getTime());

        // Record already prompted
        edits.putBoolean("cpAppiraterAlreadyPrompt", true);
        edits.commit();
    }

    public static Context getAppContext() {
        return context;
    }
    public static int getBuiltinVolumesCount() {
        return builtinVolumesCount;
    }

    /**
     * Ignored while the process is in the background, since the request is ANDed with the
     * foreground flag.
     */
    public static void setCanPromptForRating(boolean canPrompt) {
        canPromptForRating = canPrompt && isAppInForeground;
    }
}
