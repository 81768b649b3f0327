package com.valvodex.generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import java.util.Date;

/**
 * The rating prompt: counts launches and significant events and asks the player to rate the app.
 * The counts live in the package-named preferences beside the delegate's own keys. Once every
 * threshold is met (days since first use, uses, significant events, and no reminder pending) the
 * rating alert (rate / remind later / no thanks) shows on the current activity, if the delegate
 * allows it.
 */
public class Appirater {
    private static final String PREF_FIRST_USE_DATE = "cpAppiraterFirstUseDate";
    private static final String PREF_USE_COUNT = "cpAppiraterUseCount";
    private static final String PREF_SIG_EVENT_COUNT = "cpAppiraterSignificantEventCount";
    private static final String PREF_REMINDER_REQUEST_DATE = "cpAppiraterReminderRequestDate";

    /**
     * The only instance; it exists just to be handed to the delegate's callbacks.
     */
    private static final Appirater shared = new Appirater();
    private static int usesUntilPrompt = 20;
    private static int daysUntilPrompt = 30;
    /**
     * Counts start at 0, so the default -1 never holds the prompt back.
     */
    private static int sigEventsUntilPrompt = -1;
    private static int timeBeforeReminding = 1;
    private static AppiraterDelegate delegate;

    private Appirater() {
    }

    public static void setUsesUntilPrompt(int uses) {
        usesUntilPrompt = uses;
    }

    public static void setDaysUntilPrompt(int days) {
        daysUntilPrompt = days;
    }

    /**
     * A negative count leaves significant events out of the conditions.
     */
    public static void setSigEventsUntilPrompt(int events) {
        sigEventsUntilPrompt = events;
    }

    /**
     * Days the alert waits after the player chose "remind me later".
     */
    public static void setTimeBeforeReminding(int days) {
        timeBeforeReminding = days;
    }

    public static void setDelegate(AppiraterDelegate appiraterDelegate) {
        delegate = appiraterDelegate;
    }

    public static void appLaunched(boolean canPromptForRating) {
        incrementAndRate(PREF_USE_COUNT, canPromptForRating);
    }

    public static void userDidSignificantEvent(boolean canPromptForRating) {
        incrementAndRate(PREF_SIG_EVENT_COUNT, canPromptForRating);
    }

    private static SharedPreferences getPreferences() {
        Context context = GenericApplication.getAppContext();
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Counts the launch or event, then checks the conditions once the caller's work on the main
     * thread is done. Without canPromptForRating the delegate decides, so the check runs only when
     * there is one (GenericApplication grants its permission right after a significant event).
     */
    private static void incrementAndRate(String countKey, boolean canPromptForRating) {
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        // The first use date is written once, on the first counted launch or event, and never
        // moved later.
        if (!prefs.contains(PREF_FIRST_USE_DATE)) {
            editor.putLong(PREF_FIRST_USE_DATE, new Date().getTime());
        }
        editor.putInt(countKey, prefs.getInt(countKey, 0) + 1);
        // commit writes at once, so the posted check below reads the new count.
        editor.commit();

        if (canPromptForRating || delegate != null) {
            // Posting to the main looper runs the check after the caller's current main-thread
            // work and builds the dialog on the main thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (ratingConditionsHaveBeenMet()) {
                    showRatingAlert();
                }
            });
        }
    }

    private static boolean ratingConditionsHaveBeenMet() {
        SharedPreferences prefs = getPreferences();
        long now = new Date().getTime();
        // A missing first use date reads as now, giving 0 elapsed. The int times long product is a
        // long: 30 days is 2,592,000,000 ms.
        if (now - prefs.getLong(PREF_FIRST_USE_DATE, now) < daysUntilPrompt * DateUtils.DAY_IN_MILLIS) return false;
        if (prefs.getInt(PREF_USE_COUNT, 0) < usesUntilPrompt) return false;
        if (prefs.getInt(PREF_SIG_EVENT_COUNT, 0) < sigEventsUntilPrompt) return false;
        // With no reminder request the date reads as 0, so this last test passes until "remind me
        // later" is chosen.
        long reminderRequestDate = prefs.getLong(PREF_REMINDER_REQUEST_DATE, 0);
        return now - reminderRequestDate >= timeBeforeReminding * DateUtils.DAY_IN_MILLIS;
    }

    private static void showRatingAlert() {
        final Activity activity = GenericApplication.getCurrentActivity();
        // Without a live activity nothing is shown; the next counted launch or event checks again.
        if (activity == null || activity.isFinishing()) return;
        if (delegate != null && !delegate.appiraterShouldDisplayAlert(shared)) return;

        String appName = activity.getString(R.string.app_name);
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.AppiraterTitle, appName))
                .setMessage(activity.getString(R.string.AppiraterMessage, appName))
                .setPositiveButton(activity.getString(R.string.AppiraterRateButton, appName), (dialog, which) -> {
                    if (delegate != null) delegate.appiraterDidOptToRate(shared);
                    try {
                        // The market: link needs a store app; without one only a warning is
                        // logged.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        Log.w("Appirater: no store app to rate %s", activity.getPackageName());
                    }
                })
                .setNeutralButton(R.string.AppiraterRateLater, (dialog, which) -> {
                    // Only the reminder date is stored; the counts stay met, so the alert returns
                    // timeBeforeReminding days later.
                    getPreferences().edit().putLong(PREF_REMINDER_REQUEST_DATE, new Date().getTime()).commit();
                })
                .setNegativeButton(R.string.AppiraterCancelButton, (dialog, which) -> {
                    // Neither declining nor rating is stored here; later alerts are held back only
                    // through appiraterShouldDisplayAlert.
                    if (delegate != null) delegate.appiraterDidDeclineToRate(shared);
                })
                .show();
    }
}
