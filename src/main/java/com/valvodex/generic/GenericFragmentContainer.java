/*
 * Fragment base for screens hosted in GenTabbarActivity that maps activity-style helpers
 * (findViewById, getActionBar, getIntent, getSupportFragmentManager) onto the host or this
 * fragment's own view, so screen code reads as it would in an activity. It installs a custom
 * action bar whose back and now-solving buttons follow the navigation back stack and the volumes
 * manager. One reusable wait dialog is kept per fragment. Activities are launched through the
 * host, with touch disabled until the result arrives.
 */
package com.valvodex.generic;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.NavBackStackEntry;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

class GenericFragmentContainer extends Fragment {
    public static final String SELECTED_VOLUME_ID = "selectedVolumeId";
    public static final String SELECTED_PUZZLE_ID = "selectedPuzzleId";

    protected GenTabbarActivity activity;
    protected GenericApplication application;
    protected final Handler mainThread = new Handler(Looper.getMainLooper());

    private GenProgressDialog waitDialog;

    public GenericFragmentContainer() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a GenTabbarActivity; any other context throws ClassCastException here.
        activity = (GenTabbarActivity) context;
    }

    protected void setCustomActionBar(int actionBarResId, int drawable) {
        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(actionBarResId);

            ImageView titleImg = actionBar.getCustomView().findViewById(R.id.titleImage);
            // A drawable id of 0 or less leaves the layout's own image unchanged.
            if(titleImg != null && drawable > 0) {
                titleImg.setImageResource(drawable);
            }

            this.refreshCustomActionBar();
        }
    }

    /**
     * Requires a custom view already installed by setCustomActionBar; INVISIBLE keeps each
     * button's space so the title layout does not shift.
     */
    protected void refreshCustomActionBar() {
        View customNav = getActionBar().getCustomView();

        ViewGroup backButtonWrap = customNav.findViewById(R.id.backButtonWrap);
        if(backButtonWrap != null) {
            boolean canNavigateBack = this.canNavigateBack();
            backButtonWrap.setVisibility(canNavigateBack ? View.VISIBLE : View.INVISIBLE);
        }

        ViewGroup nowSolvingButtonWrap = customNav.findViewById(R.id.nowSolvingButtonWrap);
        if(nowSolvingButtonWrap != null) {
            Boolean hasPlayingPuzzle = GenVolumesManager.getSharedManager().hasPlayingPuzzle();
            nowSolvingButtonWrap.setVisibility(hasPlayingPuzzle ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * findNavController throws when this fragment is not inside a NavHostFragment; that case, like
     * an empty back stack, counts as no way back.
     */
    protected boolean canNavigateBack() {
        try {
            NavController navController = NavHostFragment.findNavController(this);
            NavBackStackEntry navBackStackEntry = navController.getPreviousBackStackEntry();
            return (navBackStackEntry != null);
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Only valid once the fragment has a view; requireView throws before then.
     */
    protected <T extends View> T findViewById(int id) {
        return requireView().findViewById(id);
    }

    protected ActionBar getActionBar() {
        return activity.getActionBar();
    }

    protected Intent getIntent() {
        return activity.getIntent();
    }

    /**
     * Returns the child manager, so fragments added through it nest inside this one rather than in
     * the activity.
     */
    protected FragmentManager getSupportFragmentManager() {
        return getChildFragmentManager();
    }

    /**
     * Creates the dialog on first use and reuses it afterwards; the message is updated even while
     * it is showing.
     */
    public void showWaitDialog(int textResId) {
        if(this.waitDialog == null) this.waitDialog = new GenProgressDialog(this.activity);
        this.waitDialog.setMessage(this.getString(textResId));
        if(!this.waitDialog.isShowing()) this.waitDialog.show();
    }

    /**
     * Only hides, keeping the dialog for reuse; onDestroy dismisses it.
     */
    public void hideWaitDialog() {
        if(this.waitDialog != null) this.waitDialog.hide();
    }

    public void updateWaitDialogProgress(int progress) {
        if(this.waitDialog != null) {
            this.waitDialog.setProgress(progress);
        }
    }

    public boolean isShowingWaitDialog() {
        return this.waitDialog != null && this.waitDialog.isShowing();
    }

    @Override
    public void onDestroy() {
        if(this.waitDialog != null) this.waitDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Touch stays disabled until onLauncherResult runs; an override that does not call super
     * leaves it disabled.
     */
    public void launchActivityForResult(Intent intent, int requestCode) {
        ((GenericActivity)this.requireActivity()).launchActivityForResult(intent, requestCode, null, this::onLauncherResult);
        ((GenericActivity)this.requireActivity()).setTouchEnabled(false);
    }

    protected boolean onLauncherResult(int requestCode, int resultCode, Intent data) {
        ((GenericActivity)this.requireActivity()).setTouchEnabled(true);
        return true;
    }

}
