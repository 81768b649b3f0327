/*
 * Hosts a bottom tab bar over a navigation host: the library, shop and weekly-bonus buttons switch
 * tabs inside the host, while settings and help start separate activities. The nav graph's start
 * destination id serves as the current-tab marker. onSaveInstanceState saves it, onCreate restores
 * it, and updateTabButtons reads it to highlight the active button. navigateToTab pops the old
 * tab, opens the new one, then gives an optional list of further destinations to
 * NavDestinationChangedListener, which pushes them once the new tab's root appears. Observers on
 * the shared notification center close the shop's progress dialog; they are added in onCreate and
 * removed in onDestroy.
 */
package com.valvodex.generic;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

public class GenTabbarActivity extends GenericActivity {
    /**
     * Volume that was current when the user last left the library tab; it stays null until that
     * has happened once.
     */
    private @Nullable String libraryVolumeId;
    /**
     * Created lazily on the first shop click that finds an empty catalog, then reused. While it is
     * showing, it also marks a shop-started sync as pending for the two observers.
     */
    private GenProgressDialog updateProgressDialog = null;
    private NavController navController;
    private NavDestinationChangedListener navDestinationChangedListener;
    /**
     * True for 1500 ms after a back press that had nothing to pop; a second press within that
     * window exits.
     */
    private boolean doubleBackToExitPressedOnce;
    /**
     * Set by onNowSolving; run once and cleared by the next onResume.
     */
    private Runnable loadNavStack = null;
    private GenNotificationCenter.Observer onVolumesUpdated;
    private GenNotificationCenter.Observer onCatalogUpdateFailure;

    public final static NavOptions slideNavOptions = new NavOptions.Builder()
            .setEnterAnim(R.anim.slide_in_left)
            .setExitAnim(R.anim.slide_out_left)
            .setPopEnterAnim(R.anim.slide_in_right)
            .setPopExitAnim(R.anim.slide_out_right)
            .build();

    /**
     * Pushes with no visible animation, used when a stack is rebuilt in one go, while pops still
     * slide right.
     */
    public final static NavOptions noneNavOptions = new NavOptions.Builder()
            .setEnterAnim(R.anim.slide_none)
            .setExitAnim(R.anim.slide_none)
            .setPopEnterAnim(R.anim.slide_in_right)
            .setPopExitAnim(R.anim.slide_out_right)
            .build();

    /**
     * Pushes a queued list of destinations after a tab switch has landed on the new tab. A
     * newTabId of 0 means nothing is pending; navigateToStack resets it to 0.
     */
    private class NavDestinationChangedListener implements NavController.OnDestinationChangedListener {
        private int newTabId;
        private Bundle args;
        private List<Pair<Integer, NavOptions>> stack;

        /**
         * navigateToTab calls this only after navController.navigate, so the destination change
         * may already have been delivered while newTabId still held an older value. The parent
         * check catches that case and posts the push to the main looper 1 ms later instead of
         * running it inside the navigate call chain.
         */
        public void setParams(int newTabId, Bundle args, List<Pair<Integer, NavOptions>> stack) {
            this.args = args;
            this.stack = stack;
            this.newTabId = newTabId;

            // -1 when there is no current destination or it has no parent graph, so it never
            // matches a tab id.
            int parentId = (navController.getCurrentDestination() != null && navController.getCurrentDestination().getParent() != null ? navController.getCurrentDestination().getParent().getId() : -1);
            if (parentId == newTabId) { // Navigation has already been carried out
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(this::navigateToStack,1);
            }
        }

        @Override
        public void onDestinationChanged(NavController controller, NavDestination destination, Bundle arguments) {
            // Only destinations whose parent graph is the target tab count, e.g. the root page
            // nested in the library graph.
            if (destination.getParent()!= null && destination.getParent().getId() == newTabId) {
                navigateToStack();
            }
        }

        /**
         * newTabId is cleared before the loop because each navigate below fires
         * onDestinationChanged again with the same parent tab; without the reset the stack would
         * be pushed over and over. Every pushed page gets the same args bundle.
         */
        private void navigateToStack() {
            newTabId = 0;
            if (stack != null) {
                for (Pair<Integer, NavOptions> pair : stack) {
                    navController.navigate(pair.first, args, pair.second);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabbar);
        final ViewGroup tabbar = findViewById(R.id.tabbar);

        // The tab ids used throughout are destinations in this host's graph.
        navController = Navigation.findNavController(this, R.id.fragment_container);
        navDestinationChangedListener = new NavDestinationChangedListener();
        navController.addOnDestinationChangedListener(navDestinationChangedListener);

        // The tab is restored before the buttons exist and are colored, so updateTabButtons
        // highlights it. A missing key reads as 0, which the > 0 check skips.
        if (savedInstanceState != null) {
            int currentTab = savedInstanceState.getInt("currentTab");
            if (currentTab > 0) {
                navController.getGraph().setStartDestination(currentTab);
            }
        }

        // Call order sets the left-to-right button order. Later loops treat every tabbar child as
        // one of these buttons, with a buttonIcon and a buttonLabel.
        addTabButton(R.id.navigation_library, R.drawable.tabbar_library, R.string.GenTabbarButtonTitleLibrary, tabbar);
        addTabButton(R.id.navigation_shop, R.drawable.tabbar_shop, R.string.GenTabbarButtonTitleShop, tabbar);
        addTabButton(R.id.navigation_weeklybonus, R.drawable.tabbar_weeklybonus, R.string.GenTabbarButtonTitleWeeklyBonus, tabbar);
        addTabButton(R.id.navigation_settings, R.drawable.tabbar_settings, R.string.GenTabbarButtonTitleSettings, tabbar);
        addTabButton(R.id.navigation_help, R.drawable.tabbar_help, R.string.GenTabbarButtonTitleHelp, tabbar);

        updateTabButtons();

        // Do button labels auto size additional steps
        ViewTreeObserver vto = tabbar.getViewTreeObserver();
        // Label widths are 0 before the first layout pass, so fitting waits for it. The listener
        // removes itself so fitting runs only once.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = tabbar.getViewTreeObserver();
                obs.removeOnGlobalLayoutListener(this);

                fitTabButtonsText();
            }
        });

        // Register observer for system volume catalog synch
        onVolumesUpdated = (notification) -> {
            // This runs on every "systemVolumesUpdated" notification, so the badges refresh even
            // when no dialog is open.
            updateTabButtons();
            // The sync that the Shop tab started has ended: its dialog closes and the shop opens
            if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
                updateProgressDialog.dismiss();
                navigateToTab(R.id.navigation_shop);
            }
        };
        GenNotificationCenter.getSharedCenter().addObserver("systemVolumesUpdated", null, onVolumesUpdated);
        // The alert text comes from the "error" entry of the notification's user info. Failures
        // are reported only while the dialog is showing, so syncs not started from the shop tab
        // raise no alert.
        onCatalogUpdateFailure = (notification) -> {
            if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
                updateProgressDialog.dismiss();
                new AlertDialog.Builder(this)
                        .setTitle(R.string.GenErrorAlertTitle)
                        .setMessage((String) notification.getUserInfo().get("error"))
                        .setCancelable(false)
                        .setPositiveButton(R.string.GenButtonTitleOk, null)
                        .create().show();
            }
        };
        GenNotificationCenter.getSharedCenter().addObserver("systemCatalogUpdateFailure", null, onCatalogUpdateFailure);
    }

    @Override
    protected void onDestroy() {
        // Both lambdas are removed so the shared center stops calling into this destroyed
        // activity.
        GenNotificationCenter.getSharedCenter().removeObserver(onVolumesUpdated);
        GenNotificationCenter.getSharedCenter().removeObserver(onCatalogUpdateFailure);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // The start destination of the current tab is saved
        outState.putInt("currentTab", navController.getGraph().getStartDestinationId());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Call navigation after activity transitioning complete
        if (loadNavStack != null) loadNavStack.run();
        // Cleared after running so that later resumes don't rebuild the same stack again.
        loadNavStack = null;
    }

    /**
     * The button's view id is set to the tab's destination id; the click handler and
     * updateTabButtons read it back as the tab id. The layout is inflated with attachToRoot false
     * so the view can be re-identified before it is added.
     */
    private void addTabButton(int buttonId, int iconResId, int labelResId, final ViewGroup tabbar) {
        View button = LayoutInflater.from(this).inflate(R.layout.activity_tabbar_button, tabbar, false);
        button.setId(buttonId);

        ((ImageView)button.findViewById(R.id.buttonIcon)).setImageResource(iconResId);
        ((TextView)button.findViewById(R.id.buttonLabel)).setText(labelResId);
        button.setOnClickListener(onTabButtonClicked);

        tabbar.addView(button);
    }

    /**
     * The button whose id equals the graph's start destination gets its icon tinted with SRC_IN
     * and its label recolored; the others lose their tint and get black labels. The badges of the
     * bonus and shop buttons are recomputed on each call.
     */
    private void updateTabButtons() {
        final int activeTabColor = getColor(R.color.family_color);
        final int inactiveTabColor = Color.BLACK;

        final ViewGroup tabbar = findViewById(R.id.tabbar);
        int currentId = navController.getGraph().getStartDestinationId();

        for (int i =0; i<tabbar.getChildCount(); i++) {
            final View buttonView = tabbar.getChildAt(i);
            final ImageView icon = buttonView.findViewById(R.id.buttonIcon);
            final TextView label = buttonView.findViewById(R.id.buttonLabel);
            if (buttonView.getId() == currentId) {
                icon.setColorFilter(activeTabColor, PorterDuff.Mode.SRC_IN);
                label.setTextColor(activeTabColor);
            } else {
                icon.setColorFilter(null);
                label.setTextColor(inactiveTabColor);
            }

            // The badge shows once the bonus update time has come by the server's clock (the
            // local time plus the server time offset).
            if (buttonView.getId() == R.id.navigation_weeklybonus) {

                // Example: next update at server time 12:00:00 and server now 12:00:05 gives -5000
                // ms, so the badge shows; at 11:59:55 it gives +5000 and the badge stays hidden.
                long millisBeforeUpdate = GenVolumesManager.getSharedManager().getFamily().getBonusVolume().getNextUpdateDate().getTime() - GenServerInfoManager.getSharedManager().getServerDate().getTime();
                buttonView.findViewById(R.id.buttonBadge).setVisibility((millisBeforeUpdate<=0) ? View.VISIBLE : View.INVISIBLE);

            } else if (buttonView.getId() == R.id.navigation_shop) {
                // While the shop tab is current its badge is hidden, and the count is reset to
                // zero. After leaving the shop, the badge stays hidden until the count becomes
                // nonzero again.
                boolean buttonSelected = (currentId == R.id.navigation_shop);
                int moreVolumesCount = GenVolumesManager.getSharedManager().getFamily().getMoreVolumesCount();

                buttonView.findViewById(R.id.buttonBadge).setVisibility((!buttonSelected && moreVolumesCount != 0) ? View.VISIBLE: View.INVISIBLE);
                if (buttonSelected) GenVolumesManager.getSharedManager().getFamily().setMoreVolumesCount(0, 0);
            }
        }
    }

    private void fitTabButtonsText() {
        final ViewGroup tabbar = findViewById(R.id.tabbar);

        // Find a longest text view
        TextView maxView = null;
        for (int i =0; i<tabbar.getChildCount(); i++) {
            TextView textView = tabbar.getChildAt(i).findViewById(R.id.buttonLabel);
            if ((maxView == null) || (maxView.getText().length()< textView.getText().length())) maxView = textView;
        }

        // Calculate tabbar buttons text optimal font size
        if (maxView != null) {

            // Get the text width
            String text = maxView.getText().toString();

            // The text has to fit inside the padding, not the full view width.
            int availableWidth = maxView.getWidth() - maxView.getPaddingStart() - maxView.getPaddingEnd();

            // getTextSize is in pixels and is truncated to an int here, which is why the result is
            // applied with COMPLEX_UNIT_PX.
            int textSize = (int) maxView.getTextSize();
            Paint paint = new Paint();
            paint.setTypeface(maxView.getTypeface());
            paint.setTextSize(textSize);
            float textWidth = paint.measureText(text);

            // Calculate suitable font size
            while (textWidth>availableWidth) {
                paint.setTextSize(--textSize);
                textWidth = paint.measureText(text);
            }

            // Set the font size
            for (int i =0; i<tabbar.getChildCount(); i++) {
                ((TextView)tabbar.getChildAt(i).findViewById(R.id.buttonLabel)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        }
    }

    /**
     * The shorter overloads pass null for the missing args, stack and animations.
     */
    public void navigateToTab(int newTabId) {
        navigateToTab(newTabId, null, null, null);
    }

    public void navigateToTab(int newTabId,final Bundle args) {
        navigateToTab(newTabId, args, null, null);
    }

    public void navigateToTab(int newTabId,final Bundle args, List<Pair<Integer, NavOptions>> navStack) {
        navigateToTab(newTabId, args, navStack, null);
    }

    /**
     * To switch tabs, it navigates to the new tab with the caller's animations or fades, popping
     * the old tab inclusively so its back stack is dropped, then makes the new tab the graph's
     * start destination. Tapping the current tab returns to its root page instead. In both cases
     * the stack is handed to the listener, and a null stack only clears pending work.
     */
    public void navigateToTab(int newTabId, final Bundle args, List<Pair<Integer, NavOptions>> navStack, NavOptions navOptions) {
        // The start destination is read as the current tab, as set by the previous switch or by
        // onCreate.
        int currentTabId = navController.getGraph().getStartDestinationId();

        if (currentTabId != newTabId) {
            navController.navigate(newTabId, args,
                    new NavOptions.Builder()
                            .setEnterAnim(navOptions != null ? navOptions.getEnterAnim() : R.anim.fade_in)
                            .setExitAnim(navOptions != null ? navOptions.getExitAnim() : R.anim.fade_out)
                            .setPopEnterAnim(navOptions != null ? navOptions.getPopEnterAnim() : R.anim.fade_in)
                            .setPopExitAnim(navOptions != null ? navOptions.getPopExitAnim() : R.anim.fade_out)
                            .setPopUpTo(currentTabId, true)
                            .build());

            // Switch tab
            navController.getGraph().setStartDestination(newTabId);
            // Run after setStartDestination because the highlight is computed from it.
            updateTabButtons();

        } else {
            // Return to first page in current tab
            navController.navigate(R.id.navigation_current_root);
        }

        // Always runs after navigate; setParams handles the case where the destination change was
        // already delivered.
        navDestinationChangedListener.setParams(newTabId, args, navStack);
    }

    /**
     * Push navigation within a tab defaults to the sliding animations.
     */
    public void navigateTo(int destId) {
        navigateTo(destId, null, slideNavOptions);
    }

    public void navigateTo(int destId, final Bundle args) {
        navigateTo(destId, args, slideNavOptions);
    }

    public void navigateTo(int destId, final Bundle args, NavOptions navOptions) {
        navController.navigate(destId, args, navOptions);
    }

    @Override
    public void onUpPressed(View button) {
        navigateBack();
    }

    public void navigateBack() {
        navController.popBackStack();
    }

    /**
     * False before onCreate has set the controller, or when the current entry has nothing below
     * it.
     */
    public boolean canNavigateBack() {
        return (navController != null && navController.getPreviousBackStackEntry() != null);
    }

    /**
     * A press first pops a page if one exists. At a tab's bottom page, the first press only arms
     * the exit flag and shows the toast, and the system back behavior runs only on a second press
     * within 1500 ms.
     */
    @Override
    public void onBackPressed() {

        if (doubleBackToExitPressedOnce) {
            getOnBackPressedDispatcher().onBackPressed();
        } else {
            if (this.canNavigateBack()) {
                navigateBack();
            } else {
                this.doubleBackToExitPressedOnce = true;
                Toast.makeText(this, R.string.GenToastClickBackToExit, Toast.LENGTH_SHORT).show();
                new Handler(Looper.getMainLooper()).postDelayed(() -> {doubleBackToExitPressedOnce=false;}, 1500);
            }
        }
    }

    // Handlers
    private final View.OnClickListener onTabButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The clicked button's view id is its tab id, as set in addTabButton.
            int currentTabId = navController.getGraph().getStartDestinationId();
            int newTabId = view.getId();

            // Remembered on leaving the library, because the shop and bonus tabs may change the
            // current volume.
            if (currentTabId == R.id.navigation_library) {
                libraryVolumeId = GenVolumesManager.getSharedManager().getCurrentVolumeId();
            }

            if (newTabId == R.id.navigation_library) {
                // On return, the remembered library volume is restored if the current volume is
                // unpurchased or is the bonus volume (which the bonus tab sets). libraryVolumeId
                // may still be null here.
                GenVolumesManager.Volume currentVolume = GenVolumesManager.getSharedManager().getCurrentVolume();

                // Normally library tab displays only purchased volumes, but there are some exceptions
                if (!currentVolume.getIsPurchased() || currentVolume.getVolumeId().equals(GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId())) {
                    GenVolumesManager.getSharedManager().setCurrentVolumeId(libraryVolumeId);
                }

                navigateToTab(newTabId);
            } else if (newTabId == R.id.navigation_shop) {
                // With an empty shop list the tab does not open yet. The dialog shows the purchase
                // manager's current state and progress, a sync starts only if none is running, and
                // onVolumesUpdated opens the shop once it ends.
                if (GenVolumesManager.getSharedManager().getFamily().getShopVolumesWithFilters(null).size() == 0) { // IAP catalog is empty. Request shop catalog.
                    if (updateProgressDialog == null) {
                        updateProgressDialog = new GenProgressDialog(GenTabbarActivity.this);
                        updateProgressDialog.setMax(100);
                        updateProgressDialog.setCanceledOnTouchOutside(true);
                    }

                    updateProgressDialog.setMessage(GenInAppPurchaseManager.getSharedManager().getCatalogUpdateStateMessage());
                    updateProgressDialog.setProgress((int) GenInAppPurchaseManager.getSharedManager().getCatalogUpdateProgress());

                    // Repeated clicks only refresh the message and progress of a dialog that is
                    // already showing.
                    if (!updateProgressDialog.isShowing()) {
                        updateProgressDialog.show();
                    }

                    if (!GenInAppPurchaseManager.getSharedManager().isWorking())
                        GenInAppPurchaseManager.getSharedManager().synchronizeCatalog();
                } else { // navigate to shop page
                    navigateToTab(newTabId);
                }
            } else if (newTabId == R.id.navigation_weeklybonus) {
                // The bonus volume becomes current before the tab opens; the library click handler
                // checks for this case when returning.
                GenVolumesManager.getSharedManager().setCurrentVolumeId(GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId());
                navigateToTab(newTabId);

            } else if (newTabId == R.id.navigation_settings) {
                // Settings and help open as separate activities; the start destination is
                // unchanged, so the highlighted tab stays the same.
                Class<?> concreteClass = GenericApplication.getConcreteClass(GenSettingsActivity.class);
                Intent intent = new Intent(GenTabbarActivity.this, concreteClass);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_down, R.anim.slide_none);
            } else if (newTabId == R.id.navigation_help){
                Class<?> concreteClass = GenericApplication.getConcreteClass(GenHelpActivity.class);
                Intent intent = new Intent(GenTabbarActivity.this, concreteClass);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_down, R.anim.slide_none);
            }
        }
    };

    /**
     * Does nothing without a playing puzzle. Otherwise it makes that puzzle current, starts the
     * puzzle activity, and queues the tab navigation for this activity's next onResume, when the
     * user comes back from the puzzle. The queued run lands on the tab that holds the puzzle.
     */
    public void onNowSolving(View view) {
        GenVolumesManager volumesManager = GenVolumesManager.getSharedManager();
        if (!volumesManager.hasPlayingPuzzle()) return;

        volumesManager.setCurrentVolumeId(volumesManager.getPlayingVolumeId());
        volumesManager.setCurrentPuzzleId(volumesManager.getPlayingPuzzleId());

        final Bundle intentBundle = new Bundle();
        intentBundle.putString("selectedVolumeId", volumesManager.getPlayingVolumeId());
        intentBundle.putString("selectedPuzzleId", volumesManager.getPlayingPuzzleId());

        // Objects.equals tolerates a null id; archive status is only checked for non-bonus
        // volumes.
        boolean isBonusVolume = Objects.equals(volumesManager.getPlayingVolumeId(), GenVolumesManager.getSharedManager().getFamily().getBonusVolumeId());
        boolean isArchiveVolume = !isBonusVolume && volumesManager.getPlayingVolume().getIsArchived();
        loadNavStack = () -> {
            if (isBonusVolume) {
                // Redirect to WeeklyBonus tab
                navigateToTab(R.id.navigation_weeklybonus, intentBundle, null, noneNavOptions);
            } else {
                // Phones get library root, then archives if the volume is archived, then the
                // puzzle list; e.g. an archived volume opens three levels deep. Other devices push
                // only the archives page, or nothing beyond the library root.
                if (GenAppUtils.isDevicePhone()) {
                    // Redirect to Library tab and select corresponding volume
                    List<Pair<Integer, NavOptions>> navStack = isArchiveVolume ?
                        Lists.newArrayList(Pair.create(R.id.navigation_library_archives, noneNavOptions), Pair.create(R.id.navigation_library_puzzles, noneNavOptions)):
                        Lists.newArrayList(Pair.create(R.id.navigation_library_puzzles, noneNavOptions));
                    navigateToTab(R.id.navigation_library, intentBundle, navStack, noneNavOptions);
                } else {
                    // Redirect to Library tab and select corresponding volume
                    List<Pair<Integer, NavOptions>> navStack = isArchiveVolume ?
                        Lists.newArrayList(Pair.create(R.id.navigation_library_archives, noneNavOptions)):
                        null;
                    navigateToTab(R.id.navigation_library, intentBundle, navStack, noneNavOptions);
                }
            }
        };

        // Navigate to puzzle
        Class<?> concreteClass = GenericApplication.getConcreteClass(GenPuzzleActivity.class);
        Intent intent = new Intent(this, concreteClass);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }
}
