/*
 * Exercises the tab bar's lists under Robolectric. Each test resets shared state, starts the app
 * through TestSupport and lets 600 ms of main-looper time pass, then drives the current page's
 * RecyclerView and the latest dialogs. Helpers find the current page as the nav host's primary
 * navigation fragment and scroll each row into view before reading it. They also idle the looper
 * after every click, swipe, menu choice or confirmation, so navigation and dialogs settle. Results
 * are checked against GenVolumesManager's shared family, the navigation destinations and the state
 * of the views. Only refreshFetchesTheVolumeAgainFromTheServer starts an HTTP server, and it stops
 * that server itself.
 */
package com.valvodex.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.valvodex.generic.GenVolumesManager.Puzzle;
import com.valvodex.generic.GenVolumesManager.Volume;
import com.sun.net.httpserver.HttpServer;
import com.valvodex.stubs.GameServerStandIn;
import com.valvodex.symapix.SapPuzzleActivity;
import com.valvodex.symapix.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The tab bar's library, archives, puzzles and shop lists, each run from the app's start
 * (splash, then the tab bar on the built-in volumes).
 */
@RunWith(RobolectricTestRunner.class)
public class TabsAndListsTest {
    /**
     * Set by startApp; tests use the controller to drive the tab bar through its lifecycle.
     */
    private ActivityController<GenTabbarActivity> controller;
    private GenTabbarActivity tabs;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    private void startApp() {
        controller = TestSupport.startApp();
        tabs = controller.get();
        idle(600);
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private static GenVolumesManager manager() {
        return GenVolumesManager.getSharedManager();
    }

    /**
     * Changes with each navigation, so callers fetch it again rather than keeping it.
     */
    private Fragment page() {
        Fragment host = tabs.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private int destination() {
        return NavHostFragment.findNavController(page()).getCurrentDestination().getId();
    }

    private RecyclerView list() {
        return page().requireView().findViewById(R.id.listview);
    }

    /**
     * Scrolls first because the RecyclerView binds only rows near the screen.
     * findViewHolderForAdapterPosition returns null for an unbound row, and the call would then
     * throw.
     */
    private View row(int position) {
        list().scrollToPosition(position);
        idle(10);
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private View header(int id) {
        return page().requireView().findViewById(id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * 400 ms of looper time lets the click's navigation or dialog finish before the test reads the
     * screen.
     */
    private void click(View view) {
        view.performClick();
        idle(400);
    }

    /** Drags a finger across a row of the list, from x to x + dx. */
    private void swipe(int position, int fromX, int dx, int dy) {
        View row = row(position);
        float y = row.getTop() + row.getHeight() / 2f;
        RecyclerView list = list();
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, MotionEvent.ACTION_MOVE, fromX + dx * i / 10f, y + dy * i / 10f, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(0, 110, MotionEvent.ACTION_UP, fromX + dx, y + dy, 0));
        idle(400);
    }

    /** Opens the row's volume menu (its right button) and picks the item with that title. */
    private void menu(int position, String item) {
        click(row(position).findViewById(R.id.rightButton));
        chooseItem(item);
    }

    /**
     * The item titles of the latest alert dialog's list, in order.
     */
    private static List<String> dialogItems() {
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) titles.add(items.getAdapter().getItem(i).toString());
        return titles;
    }

    /**
     * If the title is missing, the assert message lists the items that were offered.
     */
    private static void chooseItem(String title) {
        int index = dialogItems().indexOf(title);
        assertTrue(title + " in " + dialogItems(), index >= 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle(400);
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(400);
    }

    /**
     * Goes through row(), so each row is scrolled into view before its title is read.
     */
    private List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) titles.add(text(row(i), R.id.titleLabel));
        return titles;
    }

    private static List<String> names(List<Volume> volumes) {
        List<String> names = new ArrayList<>();
        for (Volume volume : volumes) names.add(volume.getName());
        return names;
    }

    // Job 1
    @Test
    public void libraryListsThePurchasedVolumesWithThumbnailsAndSolvedCounts() {
        // On a fresh start the library has four volumes. Each row shows the volume's name, no
        // puzzle solved yet, and the very Bitmap of the volume's small thumbnail.
        startApp();
        List<Volume> volumes = manager().getFamily().getLibraryVolumes();
        assertEquals(4, volumes.size());
        assertEquals(R.id.navigation_library_root, destination());
        assertEquals("4 volumes", text(page().requireView(), R.id.counterLabel));
        for (int i = 0; i < volumes.size(); i++) {
            Volume volume = volumes.get(i);
            View row = row(i);
            assertEquals(volume.getName(), text(row, R.id.titleLabel));
            assertEquals(String.format("0 of %d solved", volume.getPuzzlesCount()), text(row, R.id.countLabel));
            assertSame(volume.getSmallThumbnail(), ((BitmapDrawable) ((ImageView) row.findViewById(R.id.thumbnailImage)).getDrawable()).getBitmap());
        }
    }

    // Job 2
    @Test
    public void sortAndFilterChangeTheListAndAreStored() throws Exception {
        startApp();
        List<String> before = rowTitles();
        // Choosing Size orders the rows by volume size, smallest first.
        click(header(R.id.sortButton));
        chooseItem("Size");
        List<Volume> bySize = new ArrayList<>(manager().getFamily().getLibraryVolumes());
        bySize.sort(Comparator.comparingDouble(Volume::getSize));
        assertEquals(names(bySize), rowTitles());
        assertNotEquals(before, rowTitles());

        click(header(R.id.filterButton));
        // The first filter item is the easiest difficulty, which is stored as the value "1" under
        // "Difficulty".
        String choice = dialogItems().get(0);
        assertEquals("Difficulty: Very Easy", choice);
        chooseItem(choice);
        // The pick is confirmed with the positive button before the filter is checked.
        confirm();
        Map<String, Set<String>> active = manager().getFamily().getLibraryActiveFilters();
        assertEquals(Collections.singletonMap("Difficulty", Collections.singleton("1")), active);
        // The list shows exactly the filtered library volumes, and fewer than the four shown
        // unfiltered.
        assertEquals(names(manager().getFamily().getLibraryVolumes()), rowTitles());
        assertNotEquals(4, rowTitles().size());
        assertEquals(View.VISIBLE, header(R.id.filter_badge).getVisibility());
        // An active filter shows the badge and the filter-on icon.
        assertEquals(R.drawable.icon_filter_on, shadowOf(((ImageView) header(R.id.filterButton)).getDrawable()).getCreatedFromResId());

        TestSupport.reset(); // the manager reads the family from its file again
        // Both the sort key and the filters come back after the reload.
        assertEquals(GenVolumesManager.SORT_SIZE_KEY, manager().getFamily().getLibrarySortKey());
        assertEquals(active, manager().getFamily().getLibraryActiveFilters());
    }

    /** A solved save for the puzzle, as the puzzle screen writes it (format: DESIGN.md). */
    private static void solve(Volume volume, Puzzle puzzle) throws Exception {
        // Writes the save into the puzzle's persist directory. updateSave then reads it into the
        // puzzle, and calculateProgress updates the volume's progress.
        File save = new File(manager().getPuzzlePersistPath(puzzle.getPuzzleId()), "save.xml");
        save.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(save)) {
            out.write("<save><header><time total=\"95\" lastSave=\"2026-12-13 10:00:00\"/><flags solved=\"true\"/></header>"
                + "<data><puzzleProgress>100</puzzleProgress></data></save>");
        }
        puzzle.updateSave();
        volume.calculateProgress();
    }

    // Job 3
    @Test
    public void archivedVolumeMovesToArchivesAndBackAndRestartClearsItsProgress() throws Exception {
        startApp();
        Volume volume = manager().getFamily().getLibraryVolumes().get(0);
        // No volume is archived yet, so the archives button is hidden.
        assertEquals(View.INVISIBLE, header(R.id.customButton).getVisibility());
        // A 200 px swipe to the left opens the row's menu; its archive button moves the volume out
        // of the library list.
        swipe(0, 300, -200, 0);
        click(row(0).findViewById(R.id.archiveButton));
        assertTrue(volume.getIsArchived());
        assertEquals("3 volumes", text(page().requireView(), R.id.counterLabel));
        assertFalse(rowTitles().contains(volume.getName()));

        click(header(R.id.customButton));
        assertEquals(R.id.navigation_library_archives, destination());
        assertEquals(Collections.singletonList(volume.getName()), rowTitles());

        Puzzle puzzle = volume.getPuzzles().get(0);
        // A puzzle is solved while the volume is archived, so the solved count can be checked
        // after unarchiving.
        solve(volume, puzzle);
        menu(0, "Unarchive");
        assertFalse(volume.getIsArchived());
        assertEquals(R.id.navigation_library_root, destination()); // the emptied archives close
        // The volume's row may sit anywhere in the sorted library, so its position is looked up by
        // title.
        int position = rowTitles().indexOf(volume.getName());
        assertEquals(String.format("1 of %d solved", volume.getPuzzlesCount()), text(row(position), R.id.countLabel));

        menu(position, "Restart");
        assertEquals("Restart all puzzles in this volume? Your progress will be lost.",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Confirming deletes the solved puzzle's save and clears its solved flag, and the row's
        // count drops back to zero.
        confirm();
        assertFalse(puzzle.getIsSolved());
        assertFalse(new File(manager().getPuzzlePersistPath(puzzle.getPuzzleId()), "save.xml").exists());
        assertEquals(String.format("0 of %d solved", volume.getPuzzlesCount()), text(row(position), R.id.countLabel));
    }

    // Job 4
    @Test
    public void openingAVolumeListsItsPuzzlesAndATapStartsThePuzzleScreen() throws Exception {
        startApp();
        // The second library volume; its first puzzle is solved before the list is opened.
        Volume volume = manager().getFamily().getLibraryVolumes().get(1);
        solve(volume, volume.getPuzzles().get(0));
        click(row(1));
        assertEquals(R.id.navigation_library_puzzles, destination());
        List<Puzzle> puzzles = volume.getPuzzles();
        assertEquals(puzzles.size(), list().getAdapter().getItemCount());
        Puzzle puzzle = puzzles.get(2);
        View row = row(2);
        assertEquals(puzzle.getName(), text(row, R.id.titleLabel));
        assertEquals(puzzle.getSize() + ", " + puzzle.getDifficulty(), text(row, R.id.infoLabel));
        // An unplayed puzzle shows 0% and the default thumbnail resource, while the solved one
        // shows 100% and its own thumbnail Bitmap.
        assertEquals("0% done", text(row, R.id.progressLabel));
        assertEquals(R.drawable.thumbnail_puzzles, shadowOf(((ImageView) row.findViewById(R.id.thumbnailImage)).getDrawable()).getCreatedFromResId());
        assertEquals("100% done", text(row(0), R.id.progressLabel));
        assertSame(puzzles.get(0).getSmallThumbnail(), ((BitmapDrawable) ((ImageView) row(0).findViewById(R.id.thumbnailImage)).getDrawable()).getBitmap());

        click(row);
        // Robolectric records the intent without starting the activity, so the test builds the
        // activity from the intent and then checks the playing and current ids.
        Intent started = shadowOf(tabs).getNextStartedActivity();
        assertEquals(SapPuzzleActivity.class.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(SapPuzzleActivity.class, started).setup();
        assertEquals(puzzle.getPuzzleId(), manager().getPlayingPuzzleId());
        assertEquals(puzzle.getPuzzleId(), manager().getCurrentPuzzleId());
        assertEquals(volume.getVolumeId(), manager().getPlayingVolumeId());
    }

    private View nowSolving() {
        return tabs.getActionBar().getCustomView().findViewById(R.id.nowSolvingButtonWrap);
    }

    // Job 5
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void nowSolvingReopensThePlayingPuzzleAndLeavesTheTabsOnItsVolume() {
        startApp();
        // Nothing has been played yet, so Now solving is hidden.
        assertEquals(View.INVISIBLE, nowSolving().getVisibility());
        Volume volume = manager().getFamily().getLibraryVolumes().get(1);
        click(row(1));
        Puzzle puzzle = volume.getPuzzles().get(2);
        click(row(2));
        // Runs the puzzle screen through its whole life, then resumes the tab bar as on returning
        // from it.
        Robolectric.buildActivity(SapPuzzleActivity.class, shadowOf(tabs).getNextStartedActivity()).setup().pause().stop().destroy();
        controller.pause().resume(); // back from the puzzle screen
        idle(600);

        // From another tab, Now solving starts the puzzle screen for the puzzle played last.
        click(tabs.findViewById(R.id.navigation_weeklybonus));
        assertEquals(R.id.navigation_weeklybonus_root, destination());
        assertEquals(View.VISIBLE, nowSolving().getVisibility());
        click(nowSolving().findViewById(R.id.nowSolvingButton));
        Intent started = shadowOf(tabs).getNextStartedActivity();
        assertEquals(SapPuzzleActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(puzzle.getPuzzleId(), manager().getCurrentPuzzleId());

        // Coming back from that screen leaves the tab bar on the library's puzzle list for that
        // volume, with the puzzle's row selected; Back then returns to the library root.
        controller.pause().resume();
        idle(600);
        assertEquals(R.id.navigation_library_puzzles, destination());
        View bar = tabs.getActionBar().getCustomView(); // the title lies between Back and Now solving
        assertTrue(bar.findViewById(R.id.backButtonWrap).getRight() <= bar.findViewById(R.id.titleImage).getLeft());
        assertTrue(bar.findViewById(R.id.titleImage).getRight() <= nowSolving().getLeft());
        assertEquals(volume.getVolumeId(), manager().getCurrentVolumeId());
        assertEquals(volume.getPuzzles().size(), list().getAdapter().getItemCount());
        assertTrue(row(2).isSelected());
        tabs.onBackPressed();
        idle(600);
        assertEquals(R.id.navigation_library_root, destination());
    }

    // Job 6
    @Test
    public void backPopsWithinATabAndOnItsRootAsksOnceBeforeLeaving() {
        startApp();
        click(row(0));
        assertEquals(R.id.navigation_library_puzzles, destination());
        // Back pops within the tab without any toast.
        tabs.onBackPressed();
        idle(600);
        assertEquals(R.id.navigation_library_root, destination());
        assertEquals(0, ShadowToast.shownToastCount());

        // On the tab's root, the first press only shows a toast.
        tabs.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(tabs.isFinishing());
        idle(1600); // too late for a second press
        tabs.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(tabs.isFinishing());
        idle(1000);
        // This press comes 1000 ms after the second toast, soon enough to finish the activity,
        // whereas the earlier 1600 ms gap only showed the toast again.
        tabs.onBackPressed();
        assertTrue(tabs.isFinishing());
    }

    /**
     * An open row's content view has a ColorDrawable background covering its menu; the tests
     * expect none while the row is closed.
     */
    private static boolean coversTheMenu(View row) {
        View content = ((SwipeMenuLayout) row).getContentView();
        return content.getBackground() instanceof ColorDrawable;
    }

    @Test
    public void aRowOpensWhenSwipedPastHalfItsMenuAndOnlyOneStaysOpen() {
        startApp();
        SwipeMenuLayout first = (SwipeMenuLayout) row(0);
        swipe(0, 300, -60, 0); // less than half of the menu
        assertFalse(first.isOpen());
        assertFalse(first.isScrolled());
        assertFalse(coversTheMenu(first));
        swipe(0, 300, -150, -30); // mostly sideways
        assertTrue(first.isOpen());
        // Fully open, the row is scrolled by exactly the width of its menu.
        assertEquals(first.getMenuView().getWidth(), first.getScrollX());
        assertTrue(coversTheMenu(first));
        click(first.findViewById(R.id.rightButton)); // the open row's menu leaves archiving to the row
        assertFalse(dialogItems().contains("Archive"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        swipe(1, 300, 0, -60); // a vertical drag on another row closes the open one, opens nothing
        assertFalse(first.isOpen());
        assertFalse(first.isScrolled());
        // The vertical drag leaves the second row unscrolled too.
        assertFalse(((SwipeMenuLayout) row(1)).isScrolled());
        swipe(0, 100, 150, 0); // swiping right opens nothing
        assertFalse(first.isScrolled());
    }

    @Test
    public void theShopListSortsByItsOwnKeyWishesVolumesAndOpensTheirInfo() {
        startApp();
        Volume offer = manager().newVolume("com.valvodex.symapix.vol.3"); // not bought: a shop volume
        offer.setName("Offer");
        // updateVolume adds the volume to the family, so it is the only row of the shop list.
        manager().getFamily().updateVolume(offer);
        click(tabs.findViewById(R.id.navigation_shop));
        assertEquals(R.id.navigation_shop_root, destination());
        assertEquals(Collections.singletonList("Offer"), rowTitles());

        click(header(R.id.sortButton));
        chooseItem("Price");
        // The shop keeps its own sort key; the library's stays at SORT_CHANGE_KEY.
        assertEquals(GenVolumesManager.SORT_PRICE_KEY, manager().getFamily().getShopSortKey());
        assertEquals(GenVolumesManager.SORT_CHANGE_KEY, manager().getFamily().getLibrarySortKey());

        swipe(0, 300, -200, 0); // shop rows have no swipe menu
        assertFalse(((SwipeMenuLayout) row(0)).isScrolled());
        assertEquals(View.INVISIBLE, header(R.id.customButton).getVisibility());
        // In the shop, the right button puts the volume on the wishlist, and the wishlist button
        // then appears.
        click(row(0).findViewById(R.id.rightButton));
        assertTrue(offer.getIsWish());
        assertEquals(View.VISIBLE, header(R.id.customButton).getVisibility());
        click(header(R.id.customButton));
        assertEquals(R.id.navigation_shop_wishlist, destination());
        assertEquals(Collections.singletonList("Offer"), rowTitles());
        // Tapping a wishlist row opens the volume's info page and makes it the current volume.
        click(row(0));
        assertEquals(R.id.navigation_shop_info, destination());
        assertEquals(offer.getVolumeId(), manager().getCurrentVolumeId());

        // the closed tab bar no longer takes volume updates: it would clear the shop's new-volume count
        controller.pause().stop().destroy();
        manager().getFamily().setMoreVolumesCount(2, 0);
        GenNotificationCenter.getSharedCenter().postNotification("systemVolumesUpdated", this, null);
        // The count set above is still 2 after the post.
        assertEquals(2, manager().getFamily().getMoreVolumesCount());
    }

    @Test
    public void refreshFetchesTheVolumeAgainFromTheServer() throws Exception {
        // This test starts its own server and, since the class has no tearDown, stops it and
        // clears the URL property in finally.
        HttpServer server = GameServerStandIn.start(0, new File(GameServerStandIn.ROOT));
        System.setProperty(GenAppUtils.SERVER_URL_PROPERTY, GameServerStandIn.url(server));
        try {
            startApp();
            String volumeId = manager().getFamily().getLibraryVolumes().get(0).getVolumeId();
            waitFor(() -> manager().getFamily().getVolumeWithId(volumeId).getVolumeUrl() != null); // the start's catalog sync
            List<Object> downloaded = new ArrayList<>();
            GenNotificationCenter.getSharedCenter().addObserver("systemProductDownloadSuccess", null,
                n -> downloaded.add(n.getUserInfo().get("productId")));
            menu(0, "Refresh");
            assertTrue(downloaded.isEmpty()); // only once the warning is confirmed
            confirm();
            // The success notification carries the refreshed volume's id as productId.
            waitFor(() -> downloaded.contains(volumeId));
        } finally {
            server.stop(0);
            System.clearProperty(GenAppUtils.SERVER_URL_PROPERTY);
        }
    }

    /**
     * Runs up to 300 rounds of 20 ms looper time, each followed by a 10 ms real sleep, which is
     * about 6 s of looper time; the final assert then fails the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle(20);
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
