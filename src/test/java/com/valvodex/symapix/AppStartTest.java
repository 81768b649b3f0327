/*
 * Checks with Robolectric that the launcher splash screen, once the main looper has run for 600
 * ms, starts the tab-bar screen. It then checks that this screen, built from the intent the splash
 * fired, fills its tab bar with five buttons labelled in a fixed order. Each test starts after
 * TestSupport.reset().
 */
package com.valvodex.symapix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvodex.generic.GenSplashActivity;
import com.valvodex.generic.GenTabbarActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void launcherOpensTheTabBarWithItsFiveTabs() {
        GenSplashActivity splash = Robolectric.buildActivity(GenSplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS); // the splash opens the tab bar after the app's start
        // Robolectric records the intent the splash fired instead of opening it; if nothing was
        // started this is null and the next line fails.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(GenTabbarActivity.class.getName(), next.getComponent().getClassName());

        // Built from that recorded intent, so the tab screen gets whatever extras the splash put
        // in it.
        GenTabbarActivity tabs = Robolectric.buildActivity(GenTabbarActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);

        ViewGroup tabbar = tabs.findViewById(R.id.tabbar);
        String[] titles = {"Library", "Shop", "Weekly Bonus", "Settings", "Help"};
        // The count is checked first, so an extra or missing tab fails here rather than at a
        // label.
        assertEquals(titles.length, tabbar.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            // Each label is looked up by buttonLabel inside its own child, in the child order of
            // the bar.
            TextView label = tabbar.getChildAt(i).findViewById(R.id.buttonLabel);
            assertEquals(titles[i], label.getText().toString());
        }
    }
}
