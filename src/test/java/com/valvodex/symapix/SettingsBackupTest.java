/*
 * Robolectric tests of the settings screen and of cloud backup, restore and automatic backup.
 * Tests start the app at its tab bar and use follow() to turn each recorded start into a built
 * activity. Settings rows are read straight from the list adapter, so rows below the fold can be
 * checked. Backup tests change saves through TestSupport.play and settings through the game
 * preferences, back up via the screen or GenCloudBackupManager, and after a restore read progress
 * from a new shared GenVolumesManager. Backups are counted with GenCloudDrive.list, and timed
 * backups are driven through LastBackupTime, stored in seconds.
 */
package com.valvodex.symapix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvodex.generic.GenCloudBackupManager;
import com.valvodex.generic.GenCloudDrive;
import com.valvodex.generic.GenPuzzleInfo;
import com.valvodex.generic.GenSettingsActivity;
import com.valvodex.generic.GenSettingsAutoBackupActivity;
import com.valvodex.generic.GenSettingsBackupActivity;
import com.valvodex.generic.GenSettingsRestoreActivity;
import com.valvodex.generic.GenSplashActivity;
import com.valvodex.generic.GenTabbarActivity;
import com.valvodex.generic.GenVolumesManager;
import com.valvodex.generic.GenericApplication;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsBackupTest {
    /**
     * Puzzle id of the one-puzzle volume built by storePuzzle and written by writeSave.
     */
    private static final String PUZZLE = "SAP010001";
    /**
     * save.xml template with only the total time filled in, in seconds; the solved flag stays
     * false.
     */
    private static final String SAVE = "<save><header><time total=\"%d\" lastSave=\"2026-12-13 10:00:00\"/>"
            + "<flags solved=\"false\"/></header><data><puzzleProgress>40</puzzleProgress></data></save>";

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /** Starts the app to its tab bar and taps a tab; returns the tab bar. */
    static Activity startAndTap(int tabId) {
        Activity tabs = TestSupport.startApp().get();
        // A tabId of 0 taps nothing and leaves the tab bar as it started.
        if (tabId != 0) tabs.findViewById(tabId).performClick();
        return tabs;
    }

    /** Builds and shows the activity that {@code from} started last. */
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // The recorded intent must name the expected class. It is then built and set up, and the
        // main looper drained so work posted during creation has run.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, next).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static SapSettingsActivity openSettings() {
        return follow(startAndTap(R.id.navigation_settings), SapSettingsActivity.class);
    }

    private static SharedPreferences gameSettings() {
        // The same file the settings screen writes, named by GenSettingsActivity.FILE_ID.
        return RuntimeEnvironment.getApplication().getSharedPreferences(GenSettingsActivity.FILE_ID, Context.MODE_PRIVATE);
    }

    private static String latestAlert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert was shown; the first-run test relies on that.
        return alert == null ? null : shadowOf(alert).getMessage().toString();
    }

    private static void tapAlert(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        // Draining after the click lets its follow-up, such as the next alert or a started
        // activity, be in place.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void settingsTabOpensTheGameSettingsWithTheirValues() {
        // Auto-Solve and Show Errors are set true beforehand. With the defaults, the five toggle
        // rows then expect true, false, true, false, true.
        gameSettings().edit().putBoolean("Settings-AutoSolve", true).putBoolean("Settings-ShowErrors", true).commit();
        SapSettingsActivity settings = openSettings();

        String[] names = {"Auto-Solve Starting Points", "Auto-Complete Symmetrical Walls", "Show Errors",
                "Precision Cursor", "Show Time", "Backup", "Restore"};
        boolean[] values = {true, false, true, false, true};
        assertEquals(names.length, ((ListView) settings.findViewById(R.id.listview)).getCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) row(settings, i).findViewById(R.id.headerLabel)).getText().toString());
            CompoundButton toggle = row(settings, i).findViewById(R.id.enabledSwitch);
            // Rows 0 to 4 are toggles compared with values. The Backup and Restore rows, 5 and 6,
            // have no switch.
            if (i < values.length) assertEquals(names[i], values[i], toggle.isChecked());
            else assertNull(toggle);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void doneStoresAToggledSettingAndHandsItBackWhileBackDoesNot() {
        SapSettingsActivity settings = openSettings();
        // Row 1 is Auto-Complete Symmetrical Walls; flipping it from off makes it true.
        row(settings, 1).findViewById(R.id.enabledSwitch).performClick();
        // Done stores the setting and finishes with RESULT_OK. The whole settings list goes back
        // as the serializable extra "settings", in row order.
        shadowOf(settings).clickMenuItem(R.id.button_done);

        assertTrue(gameSettings().getBoolean("Settings-AutoComplete", false));
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        List<GenSettingsActivity.SettingsObject> result = (List<GenSettingsActivity.SettingsObject>)
                shadowOf(settings).getResultIntent().getSerializableExtra("settings");
        assertEquals("Settings-AutoComplete", result.get(1).id);
        assertTrue(result.get(1).value);

        // A second screen, started without an intent, toggles Show Time (row 4) and leaves by
        // Back. Back finishes without storing, so the stored value still reads true.
        SapSettingsActivity again = Robolectric.buildActivity(SapSettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        row(again, 4).findViewById(R.id.enabledSwitch).performClick();
        again.onBackPressed();
        assertTrue(again.isFinishing());
        assertTrue(gameSettings().getBoolean("Settings-ShowTime", true));
    }

    /** A volume holding one puzzle, with the given time in the puzzle's save. */
    private static void storePuzzle(int time) throws Exception {
        GenVolumesManager manager = GenVolumesManager.getSharedManager();
        // One puzzle with id PUZZLE and size 4x3 from minimal puzzle XML, in a volume registered
        // with the family so storedSave can find it by id.
        GenPuzzleInfo info = new GenPuzzleInfo();
        info.puzzleId = PUZZLE;
        info.puzzleSize = "4x3";
        GenVolumesManager.Volume volume = manager.newVolume("com.valvodex.symapix.vol.9");
        volume.setPuzzles(Collections.singletonList(manager.newPuzzle("<puzzle/>", info)));
        manager.getFamily().updateVolume(volume);
        writeSave(time);
    }

    private static void writeSave(int time) throws Exception {
        File dir = new File(GenVolumesManager.getSharedManager().getPuzzlePersistPath(PUZZLE));
        // mkdirs creates the puzzle's persist directory first, so the write does not fail on a
        // missing directory.
        dir.mkdirs();
        Files.write(new File(dir, "save.xml").toPath(), String.format(SAVE, time).getBytes(StandardCharsets.UTF_8));
    }

    private static String storedSave() {
        // The first puzzle's save in the test volume; the damaged-backup test uses it to show a
        // failed restore left the data alone.
        return GenVolumesManager.getSharedManager().getFamily().getVolumeWithId("com.valvodex.symapix.vol.9").getPuzzleAtIndex(0).getSave();
    }

    /** A settings row as the list shows it (rows below the screen's fold too). */
    private static View row(Activity settings, int index) {
        ListView list = settings.findViewById(R.id.listview);
        // getView with a null convertView builds a fresh row for any index, with no scrolling
        // needed.
        return list.getAdapter().getView(index, null, list);
    }

    /** Restore in Settings, the backup at that place in the list (0: the newest) picked and confirmed; the screen it returns to. */
    private static GenTabbarActivity restore(Activity settings, int backup) {
        // Row 6 is Restore.
        row(settings, 6).performClick();
        GenSettingsRestoreActivity restore = follow(settings, GenSettingsRestoreActivity.class);
        ListView backups = restore.findViewById(R.id.backupsListView);
        // The list's first row is not a backup, so index 0 (the newest) sits at position 1, and
        // index 1 at position 2.
        backups.performItemClick(backups.getChildAt(backup + 1), backup + 1, 0);
        // The first positive tap confirms the restore; the second dismisses the success message,
        // after which the restore screen starts the tab bar.
        tapAlert(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Your progress and settings have been restored.", latestAlert());
        tapAlert(AlertDialog.BUTTON_POSITIVE);
        Intent back = shadowOf(restore).peekNextStartedActivity();
        // FLAG_ACTIVITY_CLEAR_TOP means an existing tab bar is brought back with the screens above
        // it cleared, rather than stacked again.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        return follow(restore, GenTabbarActivity.class);
    }

    /** The list on the tab bar's page. */
    private static RecyclerView list(GenTabbarActivity tabs) {
        Fragment host = tabs.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The page's list sits in the primary navigation fragment of the fragment in
        // fragment_container, so it changes as the page navigates.
        return host.getChildFragmentManager().getPrimaryNavigationFragment().requireView().findViewById(R.id.listview);
    }

    /** The volume opened from the Library: its puzzles list. */
    private static RecyclerView puzzlesList(GenTabbarActivity tabs, String volumeId) {
        String name = GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeId).getName();
        RecyclerView library = list(tabs);
        for (int i = 0; i < library.getChildCount(); i++) {
            TextView title = library.getChildAt(i).findViewById(R.id.titleLabel);
            // Clicks the library row whose title equals the volume's name. Rows without a title
            // label are skipped.
            if (title != null && name.equals(title.getText().toString())) library.getChildAt(i).performClick();
        }
        // 400 ms of looper time lets the move to the volume's puzzles finish before the list is
        // read again from the new primary fragment.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        return list(tabs);
    }

    private static String progress(RecyclerView list, int row) {
        // findViewHolderForAdapterPosition gives null for rows not laid out, so only laid-out rows
        // can be read.
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.progressLabel)).getText().toString();
    }

    private static int thumbnailResource(RecyclerView list, int row) {
        ImageView thumbnail = list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.thumbnailImage);
        // Thumbnails are compared by the drawable resource they were created from.
        return shadowOf(thumbnail.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void backupNowThenRestoreBringsBackTheSavesWithTheirProgressAndTheSettings() throws Exception {
        GenTabbarActivity tabs = TestSupport.startApp().get();
        // The library's second volume is used, with its first two puzzles played.
        String volume = GenVolumesManager.getSharedManager().getFamily().getLibraryVolumes().get(1).getVolumeId();
        TestSupport.play(volume, 0, 20);
        // Puzzle 0 at 20% is backed up first; this older backup is restored at the end.
        GenCloudBackupManager.getSharedManager().backup(); // an older backup
        // Puzzle 0 moves to 40%, puzzle 1 to 100%, and Show Errors turns on; Backup Now below
        // captures all of this.
        TestSupport.play(volume, 0, 40);
        TestSupport.play(volume, 1, 100);
        gameSettings().edit().putBoolean("Settings-ShowErrors", true).commit();
        tabs.findViewById(R.id.navigation_settings).performClick();
        SapSettingsActivity settings = follow(tabs, SapSettingsActivity.class);
        row(settings, 5).performClick();
        GenSettingsBackupActivity backup = follow(settings, GenSettingsBackupActivity.class);
        backup.findViewById(R.id.backupNowButton).performClick();
        assertEquals("Your progress and settings have been backed up.", latestAlert());
        // Two backups now exist: the direct one and the one from Backup Now.
        assertEquals(2, GenCloudDrive.list().size());

        // Changes the restore must undo: 70%, a restart to 10%, and Show Errors off.
        TestSupport.play(volume, 0, 70);
        TestSupport.play(volume, 1, 10); // restarted
        gameSettings().edit().putBoolean("Settings-ShowErrors", false).commit();
        GenVolumesManager before = GenVolumesManager.getSharedManager();

        tabs = restore(settings, 0);
        // Restore replaces the shared manager, so the reference taken before must differ from the
        // current one.
        assertNotSame(before, GenVolumesManager.getSharedManager());
        assertTrue(gameSettings().getBoolean("Settings-ShowErrors", false));
        RecyclerView list = puzzlesList(tabs, volume);
        // The newest backup brings back 40% and 100%, and the solved puzzle no longer shows the
        // default thumbnail.
        assertEquals("40% done", progress(list, 0));
        assertEquals("100% done", progress(list, 1));
        assertNotEquals(R.drawable.thumbnail_puzzles, thumbnailResource(list, 1));

        tabs.findViewById(R.id.navigation_settings).performClick();
        // Restoring index 1, the older backup, gives 20% and 0%, and the second puzzle's thumbnail
        // is the default again.
        list = puzzlesList(restore(follow(tabs, SapSettingsActivity.class), 1), volume);
        assertEquals("20% done", progress(list, 0));
        assertEquals("0% done", progress(list, 1));
        assertEquals(R.drawable.thumbnail_puzzles, thumbnailResource(list, 1));
    }

    @Test
    public void restoringAMissingOrDamagedBackupFailsAndKeepsTheData() throws Exception {
        // The splash screen is set up first; the test then works with the managers directly.
        Robolectric.buildActivity(GenSplashActivity.class).setup();
        storePuzzle(95);
        GenCloudBackupManager manager = GenCloudBackupManager.getSharedManager();
        // The good backup holds time 95. The save then changes to 300, the value each failed
        // restore must leave in place.
        String name = manager.backup();
        writeSave(300);
        // Broken cases: a name never uploaded, a file that is not a zip, and the real backup cut
        // to half its bytes.
        GenCloudDrive.upload("symapix-20260101-000000000.zip", "not a zip".getBytes(StandardCharsets.UTF_8));
        byte[] whole = GenCloudDrive.download(name);
        GenCloudDrive.upload(name, java.util.Arrays.copyOf(whole, whole.length / 2));

        // Each restore must throw IOException and leave the 300-second save as it was.
        for (String broken : new String[]{"symapix-20250101-000000000.zip", "symapix-20260101-000000000.zip", name}) {
            try {
                manager.restore(broken);
                fail(broken);
            } catch (java.io.IOException expected) {
                assertTrue(storedSave().contains("total=\"300\""));
            }
        }
    }

    private static boolean checked(Activity screen, int button) {
        // getCompoundDrawables returns left, top, right, bottom, so index 2 is the right-hand
        // drawable, where a checkmark shows.
        return ((Button) screen.findViewById(button)).getCompoundDrawables()[2] != null;
    }

    @Test
    public void automaticBackupHasOneCheckmarkIsKeptAndMakesTimedBackups() throws Exception {
        SapSettingsActivity settings = openSettings();
        row(settings, 5).performClick();
        GenSettingsBackupActivity backup = follow(settings, GenSettingsBackupActivity.class);
        backup.findViewById(R.id.autoBackupButton).performClick();
        // The backup screen starts the automatic backup screen for a result. That screen is built
        // from the same intent, and its result is handed back with receiveResult.
        Intent forResult = shadowOf(backup).getNextStartedActivityForResult().intent;
        GenSettingsAutoBackupActivity auto = Robolectric.buildActivity(GenSettingsAutoBackupActivity.class, forResult).setup().get();
        auto.findViewById(R.id.intervalWeeklyButton).performClick();
        int[] buttons = {R.id.intervalOffButton, R.id.intervalDailyButton, R.id.intervalWeeklyButton, R.id.intervalMonthlyButton};
        // Exactly one interval button, Weekly, shows a checkmark.
        for (int button : buttons) assertEquals(button == R.id.intervalWeeklyButton, checked(auto, button));
        // Going up finishes the screen with the result the backup screen reads to update its
        // button label.
        auto.onUpPressed(null);
        shadowOf(backup).receiveResult(forResult, shadowOf(auto).getResultCode(), shadowOf(auto).getResultIntent());
        assertEquals("Automatic Backup: Weekly", ((Button) backup.findViewById(R.id.autoBackupButton)).getText().toString());

        TestSupport.reset();
        GenSettingsAutoBackupActivity reopened = Robolectric.buildActivity(GenSettingsAutoBackupActivity.class).setup().get();
        // Reopened after TestSupport.reset, the screen still checks Weekly, so the choice was
        // stored.
        for (int button : buttons) assertEquals(button == R.id.intervalWeeklyButton, checked(reopened, button));

        int count = GenCloudDrive.list().size();
        // Times are in seconds, and a week is 604800. A last backup 600 s short of a week ago
        // makes no new backup; one second past a week (604801 s) makes one.
        long now = System.currentTimeMillis() / 1000;
        GenericApplication.getUserDefaults().edit().putLong("LastBackupTime", now - 604800 + 600).commit();
        GenCloudBackupManager.getSharedManager().performTimedActions();
        assertEquals(count, GenCloudDrive.list().size());
        GenericApplication.getUserDefaults().edit().putLong("LastBackupTime", now - 604801).commit();
        GenCloudBackupManager.getSharedManager().performTimedActions();
        assertEquals(count + 1, GenCloudDrive.list().size());
    }

    @Test
    public void theAutomaticBackupChoiceReachesTheBackupScreenRecreatedMeanwhile() {
        SapSettingsActivity settings = openSettings();
        row(settings, 5).performClick();
        // The backup screen is kept as a controller so recreate can replace its activity.
        // backup.get() then returns the new instance, which must take the result.
        ActivityController<GenSettingsBackupActivity> backup = Robolectric.buildActivity(GenSettingsBackupActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        backup.get().findViewById(R.id.autoBackupButton).performClick();
        Intent forResult = shadowOf(backup.get()).getNextStartedActivityForResult().intent;
        backup.recreate(); // as a turn of a tablet does, while the automatic backup screen is open
        GenSettingsAutoBackupActivity auto = Robolectric.buildActivity(GenSettingsAutoBackupActivity.class, forResult).setup().get();
        auto.findViewById(R.id.intervalDailyButton).performClick();
        auto.onUpPressed(null);
        shadowOf(backup.get()).receiveResult(forResult, shadowOf(auto).getResultCode(), shadowOf(auto).getResultIntent());
        assertEquals("Automatic Backup: Daily", ((Button) backup.get().findViewById(R.id.autoBackupButton)).getText().toString());
    }

    @Test
    public void firstRunPutsTheAutoBackupSuggestionAWeekAhead() {
        startAndTap(0);
        // The suggest time is in seconds. It must lie from 60 s short of a week (604800 s) ahead
        // up to exactly a week ahead.
        long ahead = GenCloudBackupManager.getSharedManager().getAutoBackupSuggestTime() - System.currentTimeMillis() / 1000;
        assertTrue(String.valueOf(ahead), ahead > 604800 - 60 && ahead <= 604800);
        // The first run shows no alert.
        assertNull(latestAlert());
    }

    @Test
    public void laterWithAutoBackupOffAPassedSuggestionOpensAutomaticBackupSettings() {
        // A run already recorded and a suggestion one second in the past make this start show the
        // automatic backup suggestion.
        GenericApplication.getUserDefaults().edit().putBoolean("AppWasRun", true).commit();
        GenCloudBackupManager.getSharedManager().setAutoBackupSuggestTime(System.currentTimeMillis() / 1000 - 1);
        Activity tabs = startAndTap(0);
        assertEquals("Turn on automatic backup to keep your progress safe.", latestAlert());
        // Accepting the suggestion must start GenSettingsAutoBackupActivity from the tab bar.
        tapAlert(AlertDialog.BUTTON_POSITIVE);
        follow(tabs, GenSettingsAutoBackupActivity.class);
    }
}
