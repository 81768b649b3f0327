package com.valvodex.symapix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.FileObserver;

import androidx.startup.InitializationProvider;

import com.valvodex.generic.GenSplashActivity;
import com.valvodex.generic.GenTabbarActivity;
import com.valvodex.generic.GenVolumesManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Robolectric keeps one class loader for all tests, so the app's singletons would carry one
 * test's state (and its files folder) into the next. reset() drops them; call it in @Before.
 */
public final class TestSupport {
    /**
     * For each class here, reset() nulls every static, non-final field whose type is the class
     * itself. A singleton kept in a final field, or in a field of another type, stays as it is.
     * AppInitializer is on the list so the next test's startup provider builds a fresh one.
     */
    private static final String[] SINGLETONS = {
            "com.valvodex.generic.GenVolumesManager",
            "com.valvodex.generic.GenInAppPurchaseManager",
            "com.valvodex.generic.GenCloudBackupManager",
            "com.valvodex.generic.GenNetworkManager",
            "com.valvodex.generic.GenConfigurationManager",
            "com.valvodex.generic.GenServerInfoManager",
            "androidx.startup.AppInitializer",
    };

    private TestSupport() {
    }

    public static void reset() throws Exception {
        for (String name : SINGLETONS) {
            Class<?> klass = Class.forName(name);
            for (Field field : klass.getDeclaredFields()) {
                // Constants and other statics are left untouched. Only self-typed instance holders
                // are cleared.
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && field.getType() == klass) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // The shared center itself stays. Only its registrations are emptied, so observers added
        // by earlier tests' objects are no longer called.
        Class<?> center = Class.forName("com.valvodex.generic.GenNotificationCenter");
        Field shared = center.getDeclaredField("sharedCenter");
        shared.setAccessible(true);
        Field registrations = center.getDeclaredField("registrations");
        registrations.setAccessible(true);
        ((List<?>) registrations.get(shared.get(null))).clear();
        // This field is set without setAccessible, so it must stay public and non-final.
        Field current = Class.forName("com.valvodex.generic.GenPuzzleActivity").getDeclaredField("currentPuzzleActivity");
        current.set(null, null);
        // ProcessLifecycleOwner is one object for all tests: forget the activities of earlier tests
        Object owner = androidx.lifecycle.ProcessLifecycleOwner.get();
        // These are the values a fresh owner starts with: no started or resumed activity, and
        // pause and stop already sent. The next test's first activity then brings the process to
        // started and resumed again.
        for (String name : new String[]{"startedCounter", "resumedCounter", "pauseSent", "stopSent"}) {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, name.endsWith("Sent") ? (Object) true : (Object) 0);
        }
    }

    /**
     * Starts the app as a user does: the manifest's androidx.startup provider (as Android creates
     * it at process start), the launcher, then the tab bar it opens once the app has started (500 ms).
     */
    public static ActivityController<GenTabbarActivity> startApp() {
        // The authority must match the manifest's provider. Creating the provider runs the startup
        // initializers, which is why reset() clears AppInitializer first.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.valvodex.symapix.androidx-startup");
        ActivityController<GenSplashActivity> splash = Robolectric.buildActivity(GenSplashActivity.class).setup();
        // 600 ms covers the launcher's 500 ms delay. With a shorter wait, next is null.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        // as on Android: the finished launcher pauses, the tab bar comes up, then the launcher goes
        splash.pause();
        ActivityController<GenTabbarActivity> tabs = Robolectric.buildActivity(GenTabbarActivity.class, next).setup();
        splash.stop().destroy();
        return tabs;
    }

    /**
     * Plays a puzzle of a volume to the given progress (100: solved): the engine writes the playing
     * puzzle's save and the save watch reports it.
     */
    public static void play(String volumeId, int index, int progress) throws Exception {
        GenVolumesManager manager = GenVolumesManager.getSharedManager();
        String puzzleId = manager.getFamily().getVolumeWithId(volumeId).getPuzzleAtIndex(index).getPuzzleId();
        manager.setPlayingVolumeId(volumeId);
        manager.setPlayingPuzzleId(puzzleId);
        // Files.write does not create folders, so the puzzle's persist folder must already exist.
        File save = new File(manager.getPuzzlePersistPath(puzzleId), "save.xml");
        // For example, progress 40 writes solved="false" and 40, while progress 100 writes
        // solved="true" and 100.
        Files.write(save.toPath(), String.format("<save><header><time total=\"60\" lastSave=\"2026-12-13 10:00:00\"/>"
                + "<flags solved=\"%b\"/></header><data><puzzleProgress>%d</puzzleProgress></data></save>",
                progress == 100, progress).getBytes(StandardCharsets.UTF_8));
        Field observer = GenVolumesManager.class.getDeclaredField("saveObserver");
        observer.setAccessible(true);
        ((FileObserver) observer.get(manager)).onEvent(FileObserver.CLOSE_WRITE, "save.xml");
        ShadowLooper.idleMainLooper();
    }
}
