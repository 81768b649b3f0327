package com.valvodex.generic;

import android.app.ActionBar;
import android.app.Activity;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.FragmentActivity;

import kotlin.jvm.functions.Function3;

// Base activity class
public class GenericActivity extends FragmentActivity {

    // Application object
    protected GenericApplication application;
    private boolean touchEnabled;
    private GenProgressDialog waitDialog;
    private GenericActivityResultLauncher launcher;

    // Function to be called when the activity is created
    @Override
    protected void onCreate(Bundle inBundle) {
        super.onCreate(inBundle);

        // Set the application object
        application = (GenericApplication)getApplicationContext();

        // Register for activity results
        launcher = new GenericActivityResultLauncher(getActivityResultRegistry(), getLifecycle());

        try {
            // Set portrait on mobile devices
            if (GenAppUtils.isDevicePhone()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        } catch (IllegalStateException e) {
            // Orientation requests can throw for translucent activities; the activity then keeps
            // the orientation the system chooses.
            Log.w("Activity %s setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT) failed. This is expected for translucent activities", getLocalClassName());
        }

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Show Up button by default in the action bar
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Touch stays off until onResume() enables it after a delay.
        touchEnabled = false;
    }

    // Set a custom Action Bar layout
    protected void setCustomActionBar(int actionBarResId) {
        ActionBar actionBar = getActionBar();
        // Assumes an action bar exists; unlike onCreate() there is no null check, so calling this
        // without one throws.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(actionBarResId);
    }

    // Restart the current activity without transition animations
    protected void reload() {
        // finish() runs first and the same intent is restarted with a "reload" flag, so the new
        // instance can tell it was reloaded.
        finish();
        // Zero resource ids suppress both the closing and the opening animation.
        overridePendingTransition(0, 0);
        getIntent().putExtra("reload", true);
        startActivity(getIntent());
        overridePendingTransition(0, 0);
    }

    // Called when activity starts
    @Override
    protected void onStart() {
        super.onStart();

        Activity activity = GenericApplication.getCurrentActivity();
        // Timed actions run only when no other activity is current or this one already is, so
        // switching between activities does not repeat them; puzzle activities never run them.
        if (!(this instanceof GenPuzzleActivity) && ((activity == null || equals(activity)))) {
            GenConfigurationManager.getSharedManager().performTimedActions();
            GenInAppPurchaseManager.getSharedManager().performTimedActions();
            if (GenericApplication.getIsBackupAndRestoreSupported()) {
                GenCloudBackupManager.getSharedManager().performTimedActions();
            }
        }
        // Registered in onStart() as well as onResume() so the current activity is set before the
        // activity resumes.
        application.setCurrentActivity(this);
    }

    // Called when activity resumes
    @Override
    protected void onResume() {
        invalidateOptionsMenu();
        super.onResume();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Ignores touches for 500 ms after resuming, dropping taps that were meant for the
        // previous screen.
        mainHandler.postDelayed(()-> touchEnabled = true, 500);
        application.setCurrentActivity(this);
    }

    // Called when activity pauses
    @Override
    protected void onPause() {
        // Cleared first so no touch reaches the activity while it is leaving the foreground.
        touchEnabled = false;

        if (waitDialog != null) {
            waitDialog.dismiss();
            // The dialog is dropped so the next showWaitDialog() creates a fresh one for the
            // resumed activity.
            waitDialog = null;
        }

        super.onPause();
    }

    // Called when activity stops
    @Override
    protected void onStop() {
        // Only clears the current activity if no other activity has claimed it meanwhile;
        // otherwise the newer activity would lose its registration.
        if (equals(GenericApplication.getCurrentActivity())) {
            application.setCurrentActivity(null);
        }
        super.onStop();
    }

    // Default back button behaviour for all activities
    @Override
    public void onBackPressed() {
        // Back behaves like Up, so the parent activity is shown even when it is not below this one
        // in the back stack.
        navigateUpActivity();
    }

    // Function to be called when the UP button (in the toolbar) is pressed
    public void onUpPressed(View view) {
        navigateUpActivity();
    }

    // Handle the home (Up) item of the action bar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            navigateUpActivity();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Function to be called to navigate up to the parent activity
    protected void navigateUpActivity() {
        Intent intent = getParentActivityIntent();
        if (intent == null) {
            // Activities without a declared parent ignore Back and Up.
            return;
        }

        if (shouldUpRecreateTask(intent)) {
            // Need to recreate back task
            TaskStackBuilder builder = TaskStackBuilder.create(this);
            builder.addNextIntentWithParentStack(intent);
            builder.startActivities();
        } else {
            // This activity can maintain its back task
            navigateUpTo(intent);
        }
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        GenConfigurationManager.getSharedManager().performTimedActions();
        GenInAppPurchaseManager.getSharedManager().performTimedActions();
    }

    // Function to be called when a touch event is dispatched to the activity
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Handle touch event only if touch is enabled. Touch is disabled
        // for 500ms after the activity is resumed.
        if (touchEnabled) {
            return super.dispatchTouchEvent(ev);
        } else {
            return true;
        }
    }

    // Show wait dialog with the defined message
    public void showWaitDialog(int messageId) {
        if (waitDialog == null) {
            // One dialog per activity is reused; later calls only change the message.
            waitDialog = new GenProgressDialog(this);
        }
        waitDialog.setMessage(getString(messageId));
        if (!waitDialog.isShowing()) {
            waitDialog.show();
        }
    }

    // Hide the current wait dialog
    public void hideWaitDialog() {
        if (waitDialog != null) {
            // Hides without clearing the field, so the same dialog is shown again by the next
            // showWaitDialog().
            waitDialog.hide();
        }
    }

    // Check if the wait dialog is showing
    public boolean isShowingWaitDialog() {
        return waitDialog != null && waitDialog.isShowing();
    }

    // Parent activity to call child activity and wait for the response. Touch is disabled until
    // the response is received from the child activity.
    public void launchActivityForResult(Intent intent, int requestCode) {
        launchActivityForResult(intent, requestCode, null, this::onLauncherResult);
        // Touch is disabled after launching and stays off until onLauncherResult() or the resume
        // delay enables it again.
        touchEnabled = false;
    }

    public void launchActivityForResult(Intent intent, int requestCode, ActivityOptionsCompat options) {
        launchActivityForResult(intent, requestCode, options, this::onLauncherResult);
        touchEnabled = false;
    }

    /**
     * Unlike the other overloads this one leaves touch enabled; a custom onResult is responsible
     * for any touch handling.
     */
    public void launchActivityForResult(Intent intent, int requestCode, ActivityOptionsCompat options,
                                        Function3<Integer, Integer, Intent, Boolean> onResult) {
        Log.e("GenericActivity launchActivityForResult");
        GenericActivityResultLauncher.Launcher launcher = this.launcher.newLauncher(requestCode, onResult);
        launcher.launch(intent, options);
    }

    public GenericActivityResultLauncher.Launcher getActivityResultLauncher(int requestCode) {
        Log.e("GenericActivity launchActivityForResult");
        return getActivityResultLauncher(requestCode, this::onLauncherResult);
    }

    public GenericActivityResultLauncher.Launcher getActivityResultLauncher(int requestCode,
                                                                            Function3<Integer, Integer, Intent, Boolean> onResult) {
        Log.e("GenericActivity launchActivityForResult");
        return launcher.newLauncher(requestCode, onResult);
    }

    public boolean isTouchEnabled() {
        return touchEnabled;
    }

    // Derived class can override this function to handle response
    // from a child activity. The default re-enables touch.
    protected boolean onLauncherResult(int requestCode, int resultCode, Intent data) {
        // Re-enables touch that was disabled when the child activity was launched; overrides
        // should call this or restore touch themselves.
        touchEnabled = true;
        return true;
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }
}
