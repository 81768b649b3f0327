/*
 * Drives the Help tab through Robolectric, opening it from the tab bar with the helpers in
 * SettingsBackupTest. It checks which bundled HTML page each button loads into the web view and
 * what rows the "more" list shows. It also checks that the tutorial row opens a tutorial screen
 * whose done action and up action lead back to Help. Every page check goes through page(), which
 * also proves that the named asset exists.
 */
package com.valvodex.symapix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvodex.generic.GenHelpActivity;
import com.valvodex.generic.GenTutorialActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /**
     * Takes the last URL Robolectric saw loaded into the given web view and cuts off the
     * android_asset prefix, giving a path such as help/html/howto.html. It then opens that asset
     * through the app's AssetManager and closes it again, so a missing file throws and fails the
     * test. If nothing was loaded the URL is null and this throws too.
     */
    private static String page(Activity screen, int webViewId) throws Exception {
        String url = shadowOf((WebView) screen.findViewById(webViewId)).getLastLoadedUrl();
        String asset = url.substring("file:///android_asset/".length());
        RuntimeEnvironment.getApplication().getAssets().open(asset).close();
        return asset;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * startAndTap starts the app and taps the help item; follow turns the activity it started into
     * a GenHelpActivity.
     */
    private static GenHelpActivity openHelp() {
        return SettingsBackupTest.follow(SettingsBackupTest.startAndTap(R.id.navigation_help), GenHelpActivity.class);
    }

    @Test
    public void helpTabShowsHowToThenTechniquesThenTheMoreList() throws Exception {
        GenHelpActivity help = openHelp();
        assertEquals("help/html/howto.html", page(help, R.id.helpWebView));

        help.findViewById(R.id.techniquesButton).performClick();
        assertEquals("help/html/techniques.html", page(help, R.id.helpWebView));

        help.findViewById(R.id.moreButton).performClick();
        // Runs the pending main-looper tasks before the list is read, so its rows are present when
        // they are counted.
        ShadowLooper.idleMainLooper();
        ListView more = help.findViewById(R.id.helpMoreListView);
        assertEquals(View.VISIBLE, more.getVisibility());
        assertEquals(View.GONE, help.findViewById(R.id.helpWebView).getVisibility());
        // The three rows are of different kinds (section header, item, app info), so each check
        // below looks up the text view id of its own row type.
        assertEquals(3, more.getChildCount());
        assertEquals("Learn to Play", text(more.getChildAt(0), R.id.helpMoreSectionTextView));
        assertEquals("Tutorial", text(more.getChildAt(1), R.id.moreHelpItemTextView));
        assertEquals("Symmetry Puzzles", text(more.getChildAt(2), R.id.helpMoreNameTextView));
        assertEquals("Version 1.0", text(more.getChildAt(2), R.id.helpMoreVersionTextView));
        ImageView logo = more.getChildAt(2).findViewById(R.id.helpMoreLogoImageView);
        // The drawable has no id of its own, so the logo is matched by the resource it was created
        // from.
        assertEquals(R.drawable.ic_launcher, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tutorialRowOpensTheTutorialWhoseCloseReturnsToHelp() throws Exception {
        GenHelpActivity help = openHelp();
        help.findViewById(R.id.moreButton).performClick();
        ShadowLooper.idleMainLooper();
        ListView more = help.findViewById(R.id.helpMoreListView);
        // Position 1 is the Tutorial row checked in the test above.
        more.performItemClick(more.getChildAt(1), 1, 1);

        GenTutorialActivity tutorial = SettingsBackupTest.follow(help, GenTutorialActivity.class);
        assertEquals("help/html/tutorial.html", page(tutorial, R.id.tutorialWebView));

        shadowOf(tutorial).clickMenuItem(R.id.button_done);
        // Done does not just finish; it starts Help again, and CLEAR_TOP brings back the Help
        // screen already in the stack instead of adding a new one.
        Intent close = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(GenHelpActivity.class.getName(), close.getComponent().getClassName());
        assertTrue((close.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // Up, unlike done, only finishes the tutorial and leaves the Help screen below it running.
        tutorial.onUpPressed(null);
        assertTrue(tutorial.isFinishing());
        assertTrue(!help.isFinishing());
    }
}
