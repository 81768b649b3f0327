/*
 * Drives the app end to end under Robolectric against a GameServerStandIn HTTP server started
 * fresh for each test, whose URL is put in the server URL system property before the app starts.
 * Tests advance the main looper and poll with waitFor until background work settles. They then
 * read the shared managers, the views and the notifications that observe() collects into posted.
 * Tests that need the server unreachable either set the property to a URL they expect to fail or
 * stop the server. tearDown stops whichever server is current and clears both the property and
 * PRICED's billing answer.
 */
package com.valvodex.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;
import com.valvodex.stubs.BillingStandIn;
import com.valvodex.stubs.GameServerStandIn;
import com.valvodex.symapix.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The shop, purchases, downloads, weekly bonus and server info, from the app's start with a
 * server stand-in of the test's own on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    /**
     * Ids of a free and a priced volume that the server's catalog is expected to list. The common
     * prefix is 25 characters long, so substring(25) of PRICED gives "3020".
     */
    private static final String FREE = "com.valvodex.symapix.vol.3010";
    private static final String PRICED = "com.valvodex.symapix.vol.3020";
    private HttpServer server;
    /**
     * Filled by observe(). JUnit builds a new test instance for each test, so every test starts
     * with an empty list.
     */
    private final List<GenNotificationCenter.Notification> posted = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Port 0 lets the server take a free port, and GameServerStandIn.url builds the matching
        // URL before any test starts the app.
        server = GameServerStandIn.start(0, new File(GameServerStandIn.ROOT));
        System.setProperty(GenAppUtils.SERVER_URL_PROPERTY, GameServerStandIn.url(server));
    }

    @After
    public void tearDown() {
        // stop(0) closes the server without waiting for open exchanges. Because some tests
        // reassign server, this stops the replacement rather than the first one.
        server.stop(0);
        System.clearProperty(GenAppUtils.SERVER_URL_PROPERTY);
        // A null answer clears any PENDING or PAID answer a test set for PRICED, so it does not
        // carry into the next test.
        BillingStandIn.answerForTest(PRICED, null);
    }

    private GenTabbarActivity startApp() {
        return TestSupport.startApp().get();
    }

    /**
     * Polls up to 500 times. Each round runs the main-looper tasks due within 20 ms, then sleeps
     * 10 ms of real time so background work can progress; that is up to 10 s of looper time. The
     * final assert fails the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static GenInAppPurchaseManager shop() {
        return GenInAppPurchaseManager.getSharedManager();
    }

    /**
     * Returns null until the catalog has created the volume, which is why startAppSynced checks
     * for null.
     */
    private static GenVolumesManager.Volume volume(String id) {
        return GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(id);
    }

    /**
     * Registers posted::add for each name with no sender given, so posted keeps every matching
     * notification in posting order.
     */
    private void observe(String... names) {
        for (String name : names) GenNotificationCenter.getSharedCenter().addObserver(name, null, posted::add);
    }

    /**
     * Gives the start 600 ms of looper time, then waits until the start's catalog sync has created
     * PRICED and the shop manager is idle.
     */
    private GenTabbarActivity startAppSynced() throws InterruptedException {
        GenTabbarActivity tabs = startApp();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        waitFor(() -> volume(PRICED) != null && !shop().isWorking());
        return tabs;
    }

    /** The shop tab's list, reached from the tab bar. */
    private RecyclerView openShop(GenTabbarActivity tabs) {
        tabs.findViewById(R.id.navigation_shop).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return tabs.findViewById(R.id.listview);
    }

    private static View row(RecyclerView list, String id) {
        // Relies on shop rows using the hashCode of the volume id as their stable item id. The row
        // must already be laid out, or findViewHolderForItemId returns null and the call throws.
        return list.findViewHolderForItemId(id.hashCode()).itemView;
    }

    /** A shop row tapped, once the list has fetched its metadata: the volume's info screen. */
    private View openInfo(GenTabbarActivity tabs, String id) throws InterruptedException {
        RecyclerView list = openShop(tabs);
        // The row is tapped only after the volume's puzzle data is present and no metadata
        // download for the id is running.
        waitFor(() -> !volume(id).getPuzzlesData().isEmpty() && !shop().isDownloadingProductMetadata(id));
        row(list, id).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The info screen's root view, reached through its buy button.
        return tabs.findViewById(R.id.buyButton).getRootView();
    }

    /** The start's catalog sync fails with the server down, so the shop is empty; then the Shop tab is tapped. */
    private Dialog tapShopWithAnEmptyShop(GenTabbarActivity tabs) throws InterruptedException {
        // Lets the start's failed sync finish. That failure shows no alert, so the assert proves
        // any later dialog comes from the Shop tap.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        waitFor(() -> !shop().isWorking());
        assertTrue(ShadowAlertDialog.getShownDialogs().isEmpty());
        tabs.findViewById(R.id.navigation_shop).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // With no shop volumes, tapping the Shop tab starts a catalog sync shown by a progress
        // dialog instead of opening the shop.
        assertTrue(progress instanceof GenProgressDialog && progress.isShowing());
        assertTrue(shop().isWorking());
        return progress;
    }

    private static int tab(GenTabbarActivity tabs) {
        // Reads the selected tab as the start destination of the graph in the fragment container.
        return Navigation.findNavController(tabs, R.id.fragment_container).getGraph().getStartDestinationId();
    }

    @Test
    public void shopTabWithEmptyCatalogShowsProgressWhileSyncingThenOpensTheShop() throws Exception {
        // The start's sync goes to a URL expected to fail, so the shop is still empty when the tab
        // is tapped.
        System.setProperty(GenAppUtils.SERVER_URL_PROPERTY, "http://127.0.0.1:1/");
        GenTabbarActivity tabs = startApp();
        System.setProperty(GenAppUtils.SERVER_URL_PROPERTY, GameServerStandIn.url(server)); // the server is back
        Dialog progress = tapShopWithAnEmptyShop(tabs);

        waitFor(() -> !shop().isWorking());
        // A finished sync reports its progress as 100.
        assertEquals(100f, shop().getCatalogUpdateProgress(), 0f);
        // Newest first; the built-in volumes' entries create no shop volume.
        List<String> prices = new ArrayList<>();
        for (GenVolumesManager.Volume volume : GenVolumesManager.getSharedManager().getFamily().getShopVolumes()) {
            // Priced volumes are flagged new; free ones are not.
            assertEquals(!volume.getIsFree(), volume.getIsNew());
            // Each entry joins the number after the id prefix, the price and the tablet-only flag,
            // for example "3020" + "$1.99" + "false". The free volume's price adds nothing, as
            // "3010false" shows.
            prices.add(volume.getVolumeId().substring(25) + volume.getPrice() + volume.getTabletOnly());
        }
        assertEquals(Arrays.asList("3030$2.99true", "3020$1.99false", "3010false"), prices);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The progress dialog closes, and the shop opens, only after the main looper runs again.
        assertFalse(progress.isShowing());
        assertEquals(R.id.navigation_shop, tab(tabs));
        RecyclerView list = tabs.findViewById(R.id.listview);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("$1.99", ((TextView) row(list, PRICED).findViewById(R.id.priceLabel)).getText().toString());
        // Once the shop has been opened, its tab's badge is hidden.
        assertEquals(View.INVISIBLE, tabs.findViewById(R.id.navigation_shop).findViewById(R.id.buttonBadge).getVisibility());
    }

    @Test
    public void shopTabWithEmptyCatalogAndTheServerStillDownAlertsTheErrorOnTheLibrary() throws Exception {
        System.setProperty(GenAppUtils.SERVER_URL_PROPERTY, "http://127.0.0.1:1/");
        GenTabbarActivity tabs = startApp();
        // Here the property keeps the failing URL, so the sync started by the tap fails as well.
        Dialog progress = tapShopWithAnEmptyShop(tabs);

        waitFor(() -> !shop().isWorking());
        ShadowLooper.idleMainLooper();
        assertFalse(progress.isShowing());
        // The failure closes the progress dialog, alerts the server error and leaves the tab bar
        // on the library.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(alert).getTitle().toString());
        assertEquals(tabs.getString(R.string.GenCatalogUpdateErrorServer), shadowOf(alert).getMessage().toString());
        assertEquals(R.id.navigation_library, tab(tabs));
    }

    @Test
    public void shopVolumeInfoShowsThumbnailTextsContentsAndPriceButton() throws Exception {
        GenTabbarActivity tabs = startAppSynced();
        // After the start's sync, and before the shop is visited, the Shop tab shows its badge.
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.navigation_shop).findViewById(R.id.buttonBadge).getVisibility());
        View info = openInfo(tabs, PRICED);
        assertEquals("Challenge Pack 1", ((TextView) info.findViewById(R.id.titleLabel)).getText().toString());
        assertEquals("Three puzzles for players who know the rules.", ((TextView) info.findViewById(R.id.volumeDescriptionTextView)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.volumeContentTextView)).getText().toString().startsWith("1.  2x2 "));
        assertNotNull(volume(PRICED).getLargeThumbnail());
        Button buy = info.findViewById(R.id.buyButton);
        assertEquals("$1.99", buy.getText().toString());
        assertTrue(buy.isEnabled());
    }

    @Test
    public void buyingAPricedVolumeBillingAnswersUnpaidAndItStaysInTheShop() throws Exception {
        GenTabbarActivity tabs = startAppSynced();
        Button buy = openInfo(tabs, PRICED).findViewById(R.id.buyButton);
        buy.performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        ShadowLooper.idleMainLooper();
        assertFalse(wait.isShowing());
        assertFalse(volume(PRICED).getIsPurchased());
        assertTrue(GenVolumesManager.getSharedManager().getFamily().getShopVolumes().contains(volume(PRICED)));
        assertEquals("$1.99", buy.getText().toString());
    }

    @Test
    public void aTestsOwnPendingThenPaidPurchaseDownloadsTheVolume() throws Exception {
        GenTabbarActivity tabs = startAppSynced();
        Button buy = openInfo(tabs, PRICED).findViewById(R.id.buyButton);
        // Set after the info screen is open; it answers the next purchase of PRICED.
        BillingStandIn.answerForTest(PRICED, BillingStandIn.State.PENDING);
        buy.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A pending purchase downloads nothing and the button reads Pending.
        assertEquals("Pending", buy.getText().toString());

        BillingStandIn.answerForTest(PRICED, BillingStandIn.State.PAID);
        buy.performClick();
        // The paid answer downloads the volume; three puzzle ids mark the end of the download.
        waitFor(() -> volume(PRICED).getPuzzleIds().size() == 3);
        assertTrue(volume(PRICED).getIsPurchased());
        assertFalse(volume(PRICED).getIsPending());
        assertEquals("Open", buy.getText().toString());
        assertTrue(GenVolumesManager.getSharedManager().getFamily().getLibraryVolumes().contains(volume(PRICED)));
    }

    @Test
    public void catalogSyncRestoresABoughtVolumeWhichIsNotCountedAsNew() throws Exception {
        // Set before the start, so the start's catalog sync finds PRICED already paid.
        BillingStandIn.answerForTest(PRICED, BillingStandIn.State.PAID);
        startAppSynced();
        assertTrue(volume(PRICED).getIsPurchased());
        // Bought but not yet downloaded, the volume is marked missing.
        assertTrue(volume(PRICED).getIsMissing());
        assertEquals(2, GenVolumesManager.getSharedManager().getFamily().getMoreVolumesCount());
    }

    @Test
    public void downloadingAFreeVolumeMovesItToTheLibraryWhereItOpens() throws Exception {
        GenTabbarActivity tabs = startAppSynced();
        // A free volume's button reads Download.
        Button button = openInfo(tabs, FREE).findViewById(R.id.buyButton);
        assertEquals("Download", button.getText().toString());
        button.performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        // The wait dialog stays up until the download ends.
        waitFor(() -> !wait.isShowing());
        assertEquals(3, volume(FREE).getPuzzles().size());
        assertTrue(GenVolumesManager.getSharedManager().getFamily().getLibraryVolumes().contains(volume(FREE)));
        assertEquals("Open", button.getText().toString());

        // With the volume now in the library, the same button opens its puzzle list on the library
        // tab and makes it the current volume.
        button.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        NavController nav = Navigation.findNavController(tabs, R.id.fragment_container);
        assertEquals(R.id.navigation_library, nav.getGraph().getStartDestinationId());
        assertEquals(R.id.navigation_library_puzzles, nav.getCurrentDestination().getId());
        assertEquals(FREE, GenVolumesManager.getSharedManager().getCurrentVolumeId());
    }

    @Test
    public void refreshingALibraryVolumeWithTheServerDownAlertsTheError() throws Exception {
        GenTabbarActivity tabs = startAppSynced();
        // A volume already in the library at the start. Its puzzle ids are kept to check that the
        // failed refresh leaves them unchanged.
        String builtin = "com.valvodex.symapix.vol.1020";
        NavHostFragment host = (NavHostFragment) tabs.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The library list fragment sits among the current page's child fragments under the tag
        // volumesListFragment.
        GenVolumesListFragment list = (GenVolumesListFragment) host.getChildFragmentManager().getPrimaryNavigationFragment()
                .getChildFragmentManager().findFragmentByTag("volumesListFragment");
        observe("systemProductDownloadFailure");
        List<String> puzzleIds = volume(builtin).getPuzzleIds();
        // The server is stopped only after the start's sync, so the refresh is the request that
        // fails.
        server.stop(0);
        list.refreshVolumeAction(builtin);
        // Refresh first asks for confirmation; the positive button starts the download.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> posted.size() == 1);
        // The failure notification names the volume in its productId entry.
        assertEquals(builtin, posted.get(0).getUserInfo().get("productId"));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(tabs.getString(R.string.GenProductDownloadError), shadowOf(alert).getMessage().toString());
        assertEquals(puzzleIds, volume(builtin).getPuzzleIds());
    }

    @Test
    public void weeklyBonusTabBadgesADueUpdateThenListsTheBonusPuzzles() throws Exception {
        // With the server unreachable at the start, the bonus update stays due and the Weekly
        // Bonus tab shows its badge.
        System.setProperty(GenAppUtils.SERVER_URL_PROPERTY, "http://127.0.0.1:1/");
        ActivityController<GenTabbarActivity> controller = TestSupport.startApp();
        GenTabbarActivity tabs = controller.get();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        waitFor(() -> !shop().isWorking());
        View bonusButton = tabs.findViewById(R.id.navigation_weeklybonus);
        assertEquals(View.VISIBLE, bonusButton.findViewById(R.id.buttonBadge).getVisibility());

        // Back to the app with the server up: the due bonus is fetched.
        System.setProperty(GenAppUtils.SERVER_URL_PROPERTY, GameServerStandIn.url(server));
        // Leaving the app and coming back makes it fetch the due bonus from the server URL that is
        // now set.
        controller.pause().stop().start().resume();
        GenVolumesManager.Volume bonus = GenVolumesManager.getSharedManager().getFamily().getBonusVolume();
        waitFor(() -> bonus.getPuzzles().size() == 4);
        assertEquals(View.INVISIBLE, bonusButton.findViewById(R.id.buttonBadge).getVisibility());
        GenVolumesManager.BonusPuzzle first = (GenVolumesManager.BonusPuzzle) bonus.getPuzzles().get(0);
        assertEquals(GenAppUtils.getDefaultDateFormatter().parse("2026-12-07 00:00:00"), first.getPublishStartDate());

        bonusButton.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        RecyclerView list = tabs.findViewById(R.id.listview);
        assertEquals(4, list.getAdapter().getItemCount());

        // Once the next update date has passed, the update is due again.
        bonus.setNextUpdateDate(new Date(System.currentTimeMillis() - GenVolumesManager.MILIS_PER_DAY));
        // The badge is rechecked as soon as systemVolumesUpdated is posted, before any looper run.
        GenNotificationCenter.getSharedCenter().postNotification("systemVolumesUpdated", null, null);
        assertEquals(View.VISIBLE, bonusButton.findViewById(R.id.buttonBadge).getVisibility());
    }

    @Test
    public void serverInfoIsStoredAndItsTimeOffsetUsed() throws Exception {
        startAppSynced();
        waitFor(() -> GenServerInfoManager.getSharedManager().isLoaded());
        // The offset is stored as text in the info preferences; "-60000" means the server runs 60
        // s behind the device clock.
        assertEquals("-60000", GenericApplication.getAppContext().getSharedPreferences("info", Context.MODE_PRIVATE).getString("Time offset", null));
        long offset = GenServerInfoManager.getSharedManager().getServerDate().getTime() - System.currentTimeMillis();
        // Allows 1000 ms either side of -60000 ms for the time between reading the server date and
        // reading the clock.
        assertTrue(offset <= -59000 && offset >= -61000);
    }

    @Test
    public void unreachableServerFailsTheCatalogThenItSyncsWhenTheNetworkReturns() throws Exception {
        // Keeps the first server's URL and starts a second server. Since the first is stopped, the
        // start's sync through the kept URL gets the server error.
        String url = GameServerStandIn.url(server);
        server.stop(0);
        server = GameServerStandIn.start(0, new File(GameServerStandIn.ROOT));
        System.setProperty(GenAppUtils.SERVER_URL_PROPERTY, url);
        observe("systemCatalogUpdateFailure", "systemCatalogUpdated");
        startApp();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // Waits for the first catalog notification and for the shop manager to finish its work.
        waitFor(() -> !posted.isEmpty() && !shop().isWorking());
        assertEquals("systemCatalogUpdateFailure", posted.get(0).getName());
        assertEquals(GenericApplication.getAppContext().getString(R.string.GenCatalogUpdateErrorServer), posted.get(0).getUserInfo().get("error"));
        assertTrue(GenVolumesManager.getSharedManager().getFamily().getShopVolumes().isEmpty());

        System.setProperty(GenAppUtils.SERVER_URL_PROPERTY, GameServerStandIn.url(server));
        ConnectivityManager connectivity = (ConnectivityManager) GenericApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Calls each registered network callback with onLost and then onAvailable, as when the
        // network drops and returns. The sync this starts uses the second server's URL set above.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(null);
            callback.onAvailable(null);
        }
        // Holds only once the latest posted notification is the catalog update.
        waitFor(() -> posted.get(posted.size() - 1).getName().equals("systemCatalogUpdated"));
        assertNotNull(volume(PRICED));
    }

    @Test
    public void malformedCatalogPostsTheFormatError() throws Exception {
        File root = Files.createTempDirectory("server").toFile();
        // A catalog whose volumes entry is a string; the app posts the format error rather than
        // the server error.
        Files.write(new File(root, "catalog.aspx").toPath(), "<plist><dict><key>volumes</key><string>x</string></dict></plist>".getBytes());
        server.stop(0);
        // Serves files from the temporary directory, which holds only the catalog written above.
        server = GameServerStandIn.start(0, root);
        System.setProperty(GenAppUtils.SERVER_URL_PROPERTY, GameServerStandIn.url(server));
        observe("systemCatalogUpdateFailure");
        startApp();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        waitFor(() -> !posted.isEmpty() && !shop().isWorking());
        assertEquals(GenericApplication.getAppContext().getString(R.string.GenCatalogUpdateErrorFormat), posted.get(0).getUserInfo().get("error"));
    }
}
