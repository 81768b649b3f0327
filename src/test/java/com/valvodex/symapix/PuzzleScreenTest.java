/*
 * Robolectric tests of the puzzle screen. Each test starts the tab bar, points the shared volumes
 * manager at a puzzle, and builds SapPuzzleActivity from the intent the tabs start. It then drives
 * the screen with taps and with engine change notices raised on the GL thread. After each step,
 * idle() drains the GL looper and then the main looper, so posted work has run before the
 * assertions. Engine saves are imitated by writing save.xml into the puzzle's persist directory
 * and handing the manager's private save watch its FileObserver event by reflection. That is the
 * path through which puzzle, volume, notification and rating state change.
 */
package com.valvodex.symapix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.FileObserver;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valvodex.engine.EngineView;
import com.valvodex.generic.GenHelpActivity;
import com.valvodex.generic.GenNotificationCenter;
import com.valvodex.generic.GenPuzzleActivity;
import com.valvodex.generic.GenSettingsActivity;
import com.valvodex.generic.GenTabbarActivity;
import com.valvodex.generic.GenVolumesManager;
import com.valvodex.generic.GenericApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PuzzleScreenTest {
    /**
     * Template for the engine's save.xml: %d is the total play time in seconds and %b the solved
     * flag, both filled in by String.format. For example, 95 fills in total="95", which the
     * actions panel later shows as 01:35.
     */
    private static final String SAVE = "<save><header><time total=\"%d\" lastSave=\"2026-12-13 10:00:00\"/>"
            + "<flags solved=\"%b\"/></header><data><puzzleProgress>40</puzzleProgress></data></save>";

    /**
     * Set by openPuzzle and read by the helpers: puzzle is the manager's current puzzle when the
     * screen opened, and controller drives the screen's lifecycle.
     */
    private GenTabbarActivity tabs;
    private GenVolumesManager manager;
    private GenVolumesManager.Puzzle puzzle;
    private ActivityController<SapPuzzleActivity> controller;
    private SapPuzzleActivity screen;

    @Before
    public void setUp() throws Exception {
        // Shared state is reached through static getters such as
        // GenVolumesManager.getSharedManager, so each test starts from TestSupport.reset.
        TestSupport.reset();
    }

    // The app starts to its tabs; the first volume's first puzzle is opened as its list does
    private void openPuzzle() {
        tabs = Robolectric.buildActivity(GenTabbarActivity.class).setup().get();
        // Advances the main looper by 600 ms so any delayed start-up work of the tab bar has run
        // before the shared manager is read.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        manager = GenVolumesManager.getSharedManager();
        openPuzzle(manager.getCurrentVolume(), 0);
    }

    private void openPuzzle(GenVolumesManager.Volume volume, int index) {
        // The intent started below carries no puzzle data, so the current volume and puzzle ids
        // set here are what the screen has to go on.
        manager.setCurrentVolumeId(volume.getVolumeId());
        manager.setCurrentPuzzleId(volume.getPuzzleAtIndex(index).getPuzzleId());
        puzzle = manager.getCurrentPuzzle();
        // Starts the concrete class registered for GenPuzzleActivity. Robolectric only records the
        // start, so the recorded intent is checked to name SapPuzzleActivity and then built into a
        // real activity with setup().
        tabs.startActivity(new Intent(tabs, GenericApplication.getConcreteClass(GenPuzzleActivity.class)));
        Intent next = shadowOf(tabs).getNextStartedActivity();
        assertEquals(SapPuzzleActivity.class.getName(), next.getComponent().getClassName());
        controller = Robolectric.buildActivity(SapPuzzleActivity.class, next).setup();
        screen = controller.get();
        idle();
    }

    // Runs what is queued on the engine's GL thread, then on the main thread
    private static void idle() {
        // Only a live thread named GLThread has its looper drained. A finished GL thread is
        // skipped, and runOnGLThread work is queued on this looper.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("GLThread") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        // The main looper is drained after the GL looper so anything the GL work posted back to
        // the main thread runs in the same call.
        ShadowLooper.idleMainLooper();
    }

    // The engine writes the puzzle's save.xml. Robolectric's FileObserver never reports
    // CLOSE_WRITE, so the save watch (GenVolumesManager.monitorSave) gets that event by hand.
    private void engineSaves(int time, boolean solved) throws Exception {
        // Same directory the engine is told to open, as the "open" command asserted in the first
        // test shows.
        File save = new File(manager.getPuzzlePersistPath(puzzle.getPuzzleId()), "save.xml");
        Files.write(save.toPath(), String.format(SAVE, time, solved).getBytes(StandardCharsets.UTF_8));
        saveWatchReports(FileObserver.CLOSE_WRITE, "save.xml");
    }

    private void saveWatchReports(int event, String file) throws Exception {
        // saveObserver is private in GenVolumesManager, so it is reached by reflection. If that
        // field is renamed, getDeclaredField throws NoSuchFieldException and every save-driven
        // test fails.
        Field watch = GenVolumesManager.class.getDeclaredField("saveObserver");
        watch.setAccessible(true);
        ((FileObserver) watch.get(manager)).onEvent(event, file);
        // Drains the main looper so any work the watch posted there has run before the caller
        // checks the puzzle, volume or notifications.
        ShadowLooper.idleMainLooper();
    }

    private MenuItem markItem() {
        // The mark mode button is an options-menu item, so its icon and enabled state are read
        // from the menu Robolectric recorded for the screen.
        return shadowOf(screen).getOptionsMenu().findItem(R.id.barbutton_mark_mode);
    }

    private void tap(int id) {
        // Searches the whole decor view, so action bar and menu views are found as well as content
        // views. The loopers are then drained so engine commands and UI updates have run.
        screen.getWindow().getDecorView().findViewById(id).performClick();
        idle();
    }

    private static boolean engineMarkMode() throws Exception {
        // nativeIsMarkMode is a private static method, invoked with a null receiver. The test asks
        // the engine side which mode it holds instead of trusting the icon.
        Method isMarkMode = SapPuzzleActivity.class.getDeclaredMethod("nativeIsMarkMode");
        isMarkMode.setAccessible(true);
        return (Boolean) isMarkMode.invoke(null);
    }

    private static int iconRes(MenuItem item) {
        // Icons are compared by the drawable resource they were created from, e.g.
        // barbutton_mark_on against barbutton_mark_off.
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    @Test
    public void openingAPuzzleMakesItThePlayingOneWithItsActionBarAndMarkModeOff() {
        openPuzzle();
        SharedPreferences defaults = GenericApplication.getUserDefaults();
        assertEquals(manager.getCurrentVolumeId(), defaults.getString("CurrentVolumeId", null));
        assertEquals(puzzle.getPuzzleId(), defaults.getString("CurrentPuzzleId", null));
        assertSame(puzzle, manager.getPlayingPuzzle());
        assertSame(screen, GenPuzzleActivity.currentPuzzleActivity);
        // The engine's last command must be "open" followed by the puzzle's persist path, the
        // directory its saves are written to.
        assertEquals("open " + manager.getPuzzlePersistPath(puzzle.getPuzzleId()), EngineView.nativeLastCommand());
        assertTrue(screen.getActionBar().getCustomView().findViewById(R.id.backButtonWrap).isShown());
        assertEquals(R.drawable.barbutton_mark_off, iconRes(markItem()));
        assertTrue(markItem().isEnabled());
    }

    @Test
    public void markModeButtonTogglesTheEngineAndIsDisabledOnceThePuzzleIsSolved() throws Exception {
        openPuzzle();
        tap(R.id.barbutton_mark_mode);
        assertEquals(R.drawable.barbutton_mark_on, iconRes(markItem()));
        assertTrue(engineMarkMode());
        tap(R.id.barbutton_mark_mode);
        assertEquals(R.drawable.barbutton_mark_off, iconRes(markItem()));
        assertFalse(engineMarkMode());

        // Mark mode is switched on again before the solved save. This shows that solving both
        // disables the button and resets its icon to off.
        tap(R.id.barbutton_mark_mode);
        engineSaves(95, true);
        // The change notice with argument 0 is raised on the GL thread, as the engine would raise
        // it. After that notice the screen reflects the solved save written just before.
        screen.runOnGLThread(() -> screen.onNativePuzzleChanged(0));
        idle();
        assertFalse(markItem().isEnabled());
        assertEquals(R.drawable.barbutton_mark_off, iconRes(markItem()));
        // The disabled item's icon is dimmed to alpha 130 of 255.
        assertEquals(130, markItem().getIcon().getAlpha());
    }

    @Test
    public void engineUpdateFlag3TurnsMarkModeOffInTheScreenAndTheEngine() throws Exception {
        openPuzzle();
        tap(R.id.barbutton_mark_mode);
        assertTrue(engineMarkMode());
        screen.runOnGLThread(() -> screen.onNativePuzzleChanged(3));
        idle();
        // A second drain runs whatever the first pass queued on either thread before the icon and
        // the engine's mode are checked.
        idle();
        assertEquals(R.drawable.barbutton_mark_off, iconRes(markItem()));
        assertFalse(engineMarkMode());
    }

    @Test
    public void actionsPanelOpensSettingsHelpInfoAndRestartsChecksAndShows() throws Exception {
        openPuzzle();
        // An unsolved save with 95 seconds: 95 s is 1 min 35 s, shown in the panel as 01:35.
        engineSaves(95, false);
        tap(R.id.barbutton_actions);
        TextView playTime = screen.findViewById(R.id.action_play_time);
        assertTrue(playTime.isShown());
        assertEquals("01:35", playTime.getText().toString());

        // Settings: backup and restore are refused while the puzzle is open
        tap(R.id.actionbutton_settings);
        Intent settingsIntent = shadowOf(screen).getNextStartedActivity();
        assertEquals(SapSettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
        SapSettingsActivity settings = Robolectric.buildActivity(SapSettingsActivity.class, settingsIntent).setup().get();
        ListView list = settings.findViewById(R.id.listview);
        // Only the backup and restore rows are clicked. Each must raise the disabled message, and
        // each alert is dismissed so the next row's alert becomes the latest one.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String id = ((GenSettingsActivity.SettingsObject) list.getAdapter().getItem(i)).id;
            if (id.equals(GenSettingsActivity.PUZZLE_BACKUP) || id.equals(GenSettingsActivity.PUZZLE_RESTORE)) {
                list.getAdapter().getView(i, null, list).performClick();
                assertEquals(settings.getString(R.string.GenBackupRestoreDisabledMessage),
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
                ShadowAlertDialog.getLatestAlertDialog().dismiss();
            }
        }

        // The actions button is tapped before each action, so every action is reached from the
        // open panel.
        tap(R.id.barbutton_actions);
        tap(R.id.actionbutton_help);
        assertEquals(GenHelpActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        tap(R.id.barbutton_actions);
        tap(R.id.actionbutton_info);
        String info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The message is passed as the failure text, so a failing run shows what the info alert
        // held.
        assertTrue(info, info.contains(puzzle.getName()) && info.contains(puzzle.getSize()) && info.contains(puzzle.getDifficulty()));

        tap(R.id.barbutton_actions);
        tap(R.id.actionbutton_check);
        assertEquals("check", EngineView.nativeLastCommand());
        tap(R.id.barbutton_actions);
        tap(R.id.actionbutton_show);
        assertEquals("show", EngineView.nativeLastCommand());

        tap(R.id.barbutton_actions);
        tap(R.id.actionbutton_restart);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the restart warning must delete save.xml, reset the puzzle's time to 0 and
        // send "restart" to the engine.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(manager.getPuzzlePersistPath(puzzle.getPuzzleId()), "save.xml").exists());
        assertEquals(0, puzzle.getTime());
        assertEquals("restart", EngineView.nativeLastCommand());
    }

    @Test
    public void engineSaveRefreshesThePuzzleAndItsVolumeAndCountsANewSolveOnce() throws Exception {
        openPuzzle();
        List<String> posted = new ArrayList<>();
        // Records every systemVolumesUpdated notification from here on. Each save that the watch
        // handles posts one.
        GenNotificationCenter.getSharedCenter().addObserver("systemVolumesUpdated", null, n -> posted.add(n.getName()));
        GenericApplication app = (GenericApplication) screen.getApplication();
        GenVolumesManager.Volume volume = manager.getPlayingVolume();

        engineSaves(95, true);
        assertTrue(puzzle.getIsSolved());
        assertEquals(95, puzzle.getTime());
        assertEquals(1, volume.getCompleted());
        // The first solve makes the app ready to show the rating prompt.
        assertTrue(app.appiraterShouldDisplayAlert(null));
        assertEquals(1, posted.size());

        // A second solved save of the same puzzle still posts an update, yet it does not make the
        // app ready to prompt again.
        engineSaves(100, true);
        assertFalse(app.appiraterShouldDisplayAlert(null));
        assertEquals(2, posted.size());
    }

    @Test
    public void theSaveWatchFollowsThePlayingPuzzleAndOnlyAWrittenSaveXml() throws Exception {
        openPuzzle();
        // The first screen is torn down before a puzzle in another volume is opened, so the watch
        // has to move to the new playing puzzle.
        controller.pause().stop().destroy();
        GenVolumesManager.Volume other = manager.getFamily().getVolumes().get(1);
        assertFalse(other.getVolumeId().equals(manager.getPlayingVolumeId()));
        openPuzzle(other, 1);
        List<String> posted = new ArrayList<>();
        GenNotificationCenter.getSharedCenter().addObserver("systemVolumesUpdated", null, n -> posted.add(n.getName()));

        File save = new File(manager.getPuzzlePersistPath(puzzle.getPuzzleId()), "save.xml");
        Files.write(save.toPath(), String.format(SAVE, 95, true).getBytes(StandardCharsets.UTF_8));
        // A MODIFY of save.xml and a CLOSE_WRITE of another file must both be ignored. Only the
        // CLOSE_WRITE of save.xml in the next step updates anything.
        saveWatchReports(FileObserver.MODIFY, "save.xml");
        saveWatchReports(FileObserver.CLOSE_WRITE, "gui.xml");
        assertTrue(posted.isEmpty());
        saveWatchReports(FileObserver.CLOSE_WRITE, "save.xml");
        assertEquals(1, posted.size());
        assertTrue(puzzle.getIsSolved());
        // The solve is credited to the other volume, so the watch followed the newly playing
        // puzzle's directory.
        assertEquals(1, other.getCompleted());
    }

    @Test
    public void backReturnsToTheTabsWhereNowSolvingShows() {
        openPuzzle();
        // Back and Up navigate up to the manifest parent (GenericActivity.navigateUpActivity);
        // Robolectric does not carry out navigateUpTo, so the tabs are started with that intent.
        Intent up = screen.getParentActivityIntent();
        assertEquals(GenTabbarActivity.class.getName(), up.getComponent().getClassName());
        controller.pause().stop().destroy();
        // Destroying the screen clears GenPuzzleActivity.currentPuzzleActivity.
        assertNull(GenPuzzleActivity.currentPuzzleActivity);
        GenTabbarActivity tabs = Robolectric.buildActivity(GenTabbarActivity.class, up).setup().get();
        idle();
        // The tab bar, started from the up intent after a puzzle was played, shows its now solving
        // button.
        View nowSolving = tabs.getActionBar().getCustomView().findViewById(R.id.nowSolvingButtonWrap);
        assertEquals(View.VISIBLE, nowSolving.getVisibility());
    }
}
