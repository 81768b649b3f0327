/*
 * Robolectric tests of app-wide behaviour set up at start: crash reporting through ACRA, the
 * rating prompt driven by solved puzzles, the rating permission being dropped in the background,
 * and first-run preference changes. A local HTTP server is started once for the class. Its URL
 * goes into a system property before any test builds the app, so the configured report sender
 * posts there and the crash test can read what arrived. Rating state is read from the preferences
 * file named after the package, and puzzles are solved through TestSupport.play.
 */
package com.valvodex.symapix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.sun.net.httpserver.HttpServer;
import com.valvodex.generic.GenAppUtils;
import com.valvodex.generic.GenTabbarActivity;
import com.valvodex.generic.GenericApplication;
import com.valvodex.stubs.GameServerStandIn;

import org.acra.ACRA;
import org.acra.config.Configuration;
import org.acra.config.CoreConfiguration;
import org.acra.config.DialogConfiguration;
import org.acra.config.HttpSenderConfiguration;
import org.acra.config.ToastConfiguration;
import org.acra.config.ToastConfigurationBuilder;
import org.acra.dialog.CrashReportDialog;
import org.acra.sender.JobSenderService;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RatingAndCrashReportTest {
    /**
     * app is refreshed in setUp. tabs holds the started tab bar so tests can check what it started
     * or drive its lifecycle.
     */
    private Sym_a_PixApplication app;
    private ActivityController<GenTabbarActivity> tabs;
    /**
     * One server for all tests in the class, started in startReportServer and stopped in
     * stopReportServer.
     */
    private static HttpServer server;

    /** The crash report server's stand-in; ACRA takes its address when the app starts. */
    @BeforeClass
    public static void startReportServer() throws Exception {
        server = GameServerStandIn.start(0, new File(GameServerStandIn.ROOT));
        // The report path is appended to the address read back from the started server, so the URL
        // matches whatever port it got.
        System.setProperty(GenAppUtils.CRASH_URL_PROPERTY, GameServerStandIn.url(server) + "acra_report.aspx");
    }

    @AfterClass
    public static void stopReportServer() {
        // Cleared so later test classes do not inherit the report URL.
        System.clearProperty(GenAppUtils.CRASH_URL_PROPERTY);
        server.stop(0);
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Cast to the concrete application class, whose rating methods the tests call.
        app = (Sym_a_PixApplication) RuntimeEnvironment.getApplication();
    }

    private SharedPreferences ratingPrefs() {
        // The rating counters, flags and dates checked below live in the preferences file named
        // after the package.
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    private SharedPreferences settings() {
        // The game settings file, holding the precision cursor and tablet-only volumes keys
        // checked by the start-up tests.
        return app.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
    }

    @Test
    public void crashReportsUseTheProjectsToastBuilderAndTheAppsTexts() throws Exception {
        // With only a text given, the toast defaults to enabled and Toast.LENGTH_LONG. Both can be
        // overridden, as the next build shows.
        ToastConfiguration toast = new ToastConfigurationBuilder().withText("Oops").build();
        assertEquals("Oops", toast.getText());
        assertTrue(toast.getEnabled());
        assertEquals(Toast.LENGTH_LONG, toast.getLength());
        toast = new ToastConfigurationBuilder().withText("Oops").withEnabled(false).withLength(Toast.LENGTH_SHORT).build();
        assertFalse(toast.getEnabled());
        assertEquals(Toast.LENGTH_SHORT, toast.getLength());
        // Building without a text throws IllegalStateException. The top stack frame's file name
        // ties the failure to ToastConfigurationBuilder.kt's own check.
        try {
            new ToastConfigurationBuilder().withLength(Toast.LENGTH_SHORT).build();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("ToastConfigurationBuilder.kt", e.getStackTrace()[0].getFileName());
        }

        // what attachBaseContext gave ACRA
        assertTrue(ACRA.INSTANCE.isInitialised());
        // The error reporter keeps its CoreConfiguration in the private fields reportExecutor and
        // config, so both are read by reflection. A renamed field makes getDeclaredField throw.
        Field executor = ACRA.getErrorReporter().getClass().getDeclaredField("reportExecutor");
        executor.setAccessible(true);
        Object reportExecutor = executor.get(ACRA.getErrorReporter());
        Field config = reportExecutor.getClass().getDeclaredField("config");
        config.setAccessible(true);
        int found = 0;
        // Only toast, dialog and HTTP sender configurations are checked. Other plugin types skip
        // the count via continue, so found counts just those matched.
        for (Configuration plugin : ((CoreConfiguration) config.get(reportExecutor)).getPluginConfigurations()) {
            if (plugin instanceof ToastConfiguration) {
                assertEquals(app.getString(R.string.AcraCrashToastText), ((ToastConfiguration) plugin).getText());
            } else if (plugin instanceof DialogConfiguration) {
                assertEquals(app.getString(R.string.AcraCrashDialogText), ((DialogConfiguration) plugin).getText());
                assertEquals(app.getString(R.string.AcraCrashCommentPrompt), ((DialogConfiguration) plugin).getCommentPrompt());
            } else if (plugin instanceof HttpSenderConfiguration) {
                // The sender's URI is the one the system property gave before the app started.
                assertEquals(GameServerStandIn.url(server) + "acra_report.aspx", ((HttpSenderConfiguration) plugin).getUri());
            } else {
                continue;
            }
            found++;
        }
        assertEquals(3, found);
    }

    @Test
    public void aCrashShowsTheToastThenTheDialogWhoseSendDeliversTheCommentAndTheStackTrace() throws Exception {
        tabs = TestSupport.startApp();
        Path reports = Path.of(GameServerStandIn.CRASH_REPORTS);
        // Deleted first so the report read at the end can only come from this test's send.
        Files.deleteIfExists(reports);
        // ACRA holds the reporting thread while its toast shows (3.5 s), so the crash comes from another thread
        Thread crash = new Thread(() -> ACRA.getErrorReporter().handleException(new IllegalStateException("board lost")));
        crash.start();
        // Up to 100 rounds, each advancing the main looper by 100 ms and then waiting 10 ms for
        // the thread. That is up to 10 s of looper time, enough to outlast the 3.5 s toast.
        for (int i = 0; i < 100 && crash.isAlive(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            crash.join(10);
        }
        assertEquals(app.getString(R.string.AcraCrashToastText), ShadowToast.getTextOfLatestToast());

        Intent started = shadowOf(app).getNextStartedActivity();
        // The started intent must resolve, so the dialog activity is declared in the manifest.
        assertNotNull(app.getPackageManager().resolveActivity(started, 0));
        Robolectric.buildActivity(CrashReportDialog.class, started).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, app.getString(R.string.AcraCrashDialogText), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        found.clear();
        dialog.getWindow().getDecorView().findViewsWithText(found, app.getString(R.string.AcraCrashCommentPrompt), View.FIND_VIEWS_WITH_TEXT);
        // The comment field is taken as the view right after the prompt label in the same parent.
        ViewGroup form = (ViewGroup) found.get(0).getParent();
        ((EditText) form.getChildAt(form.indexOfChild(found.get(0)) + 1)).setText("Tapped Refresh");
        // The positive button sends the report with the typed comment.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // the send schedules ACRA's sender job; Android then runs it in the job's service
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // Waits up to about 5 s (500 × 10 ms) for the sender job to be scheduled.
        for (int i = 0; i < 500 && scheduler.getAllPendingJobs().isEmpty(); i++) Thread.sleep(10);
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        // The test runs the job itself: it builds the sender service from the job's component and
        // starts it with parameters carrying the job's id and extras.
        JobSenderService service = Robolectric.buildService(JobSenderService.class, new Intent().setComponent(job.getService())).create().get();
        service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
        // Waits up to about 5 s for the service to report the job finished before the file is
        // read.
        for (int i = 0; i < 500 && !shadowOf(service).getIsJobFinished(); i++) Thread.sleep(10);
        // The received body is URL-decoded before the fields are searched for.
        String report = URLDecoder.decode(Files.readString(reports), StandardCharsets.UTF_8);
        assertTrue(report.contains("USER_COMMENT=Tapped Refresh"));
        assertTrue(report.contains("java.lang.IllegalStateException: board lost"));
        // The stack trace must include a frame in this test class, where the exception was
        // created.
        assertTrue(report.contains("at " + getClass().getName()));
    }

    @Test
    public void theThirdSolvedPuzzleAsksForARatingOnceAndADeclineWaitsNinetyDays() throws Exception {
        tabs = TestSupport.startApp();
        String volume = "com.valvodex.symapix.vol.1020";
        // The third argument is the progress in percent, so each call solves one puzzle. Two
        // solves give no dialog, and the third gives one.
        TestSupport.play(volume, 0, 100);
        TestSupport.play(volume, 1, 100);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        TestSupport.play(volume, 2, 100);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Rate Symmetry Puzzles", shadowOf(alert).getTitle().toString());

        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ratingPrefs().getBoolean("cpAppiraterAlreadyPrompt", false));
        long declined = ratingPrefs().getLong("cpAppiraterLastPromptDate", 0);
        // The decline is stamped with the current time, checked to within a minute.
        assertTrue(new Date().getTime() - declined < 60_000);
        // Declining starts nothing.
        assertNull(shadowOf(tabs.get()).getNextStartedActivity());

        // A further solve within the wait shows no new dialog, so the count stays at 1.
        TestSupport.play("com.valvodex.symapix.vol.1040", 0, 100);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // 90 days later the next solved puzzle asks again
        ratingPrefs().edit().putLong("cpAppiraterLastPromptDate", declined - 91 * DateUtils.DAY_IN_MILLIS).commit();
        TestSupport.play("com.valvodex.symapix.vol.1040", 1, 100);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void ratingOpensTheStorePageAndRemindLaterWaits() throws Exception {
        tabs = TestSupport.startApp();
        // Starting the event count at 2 makes the next solve the third, which prompts.
        ratingPrefs().edit().putInt("cpAppiraterSignificantEventCount", 2).commit();
        TestSupport.play("com.valvodex.symapix.vol.1020", 0, 100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(ratingPrefs().getBoolean("cpAppiraterAlreadyPrompt", false));
        TestSupport.play("com.valvodex.symapix.vol.1020", 1, 100);
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Backdating the reminder request by 6 days is enough for the next solve to prompt again.
        ratingPrefs().edit().putLong("cpAppiraterReminderRequestDate", new Date().getTime() - 6 * DateUtils.DAY_IN_MILLIS).commit();
        TestSupport.play("com.valvodex.symapix.vol.1020", 2, 100);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ratingPrefs().getBoolean("cpAppiraterAlreadyPrompt", false));
        assertEquals("market://details?id=com.valvodex.symapix",
                shadowOf(tabs.get()).getNextStartedActivity().getDataString());
    }

    @Test
    public void goingToTheBackgroundCancelsAPendingPermissionToPrompt() {
        tabs = TestSupport.startApp();
        GenericApplication.setCanPromptForRating(true);
        // Stopping the only activity and advancing 700 ms lets ProcessLifecycleOwner's delayed
        // stop take the process to CREATED.
        tabs.pause().stop();
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        assertEquals(Lifecycle.State.CREATED, ProcessLifecycleOwner.get().getLifecycle().getCurrentState());
        // Going to the background withdrew the permission granted before it.
        assertFalse(app.appiraterShouldDisplayAlert(null));
        GenericApplication.setCanPromptForRating(true);   // ignored in the background
        assertFalse(app.appiraterShouldDisplayAlert(null));

        tabs.start().resume();
        assertEquals(Lifecycle.State.RESUMED, ProcessLifecycleOwner.get().getLifecycle().getCurrentState());
        // Back in the foreground, a new grant takes effect.
        GenericApplication.setCanPromptForRating(true);
        assertTrue(app.appiraterShouldDisplayAlert(null));
    }

    @Test
    public void theFirstRunTurnsThePrecisionCursorOffAndEveryStartDropsTheTabletVolumesSetting() {
        // Stored before start, to show that every start removes the tablet-only volumes key.
        settings().edit().putBoolean("Settings-ShowTabletOnlyVolumes", true).commit();
        tabs = TestSupport.startApp();
        // The first run records AppWasRun. Checking contains as well matters: getBoolean with
        // default true can only read false if the key was written as false.
        assertTrue(GenericApplication.getUserDefaults().getBoolean("AppWasRun", false));
        assertTrue(settings().contains("Settings-PrecisionCursor"));
        assertFalse(settings().getBoolean("Settings-PrecisionCursor", true));
        assertFalse(settings().contains("Settings-ShowTabletOnlyVolumes"));
    }

    @Test
    public void aLaterStartKeepsThePrecisionCursorSetting() {
        // AppWasRun already true marks a later start, so a stored true precision cursor survives
        // while the tablet key is still removed.
        GenericApplication.getUserDefaults().edit().putBoolean("AppWasRun", true).commit();
        settings().edit().putBoolean("Settings-PrecisionCursor", true).putBoolean("Settings-ShowTabletOnlyVolumes", true).commit();
        tabs = TestSupport.startApp();
        assertTrue(settings().getBoolean("Settings-PrecisionCursor", false));
        assertFalse(settings().contains("Settings-ShowTabletOnlyVolumes"));
    }
}
