/*
 * Tests of app start and language choice. throughSplash builds SplashScreen from a launch intent
 * and advances the main looper 1500 ms. It then requires a MainActivity start and a finishing
 * splash, and deviceShown builds home from that intent and reads the device label. The language
 * test picks entry 6 from the fab's language list and expects it stored as "lang" in the "setting"
 * preferences. It also expects a restart through SplashScreen, after which the library screen
 * shows French text.
 */
package com.nortatra.newmandalascan;

import static com.nortatra.newmandalascan.CustomLibraryTest.started;
import static com.nortatra.newmandalascan.CustomLibraryTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Jobs 1 (start the app) and 3 (choose the language). */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the launcher intent's SplashScreen until it opens home, and returns the intent it started. */
    private Intent throughSplash(Intent launch) {
        Activity splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        // idleFor moves the main looper clock ahead 1.5 s so that delayed posts run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next = started(splash, MainActivity.class);
        assertTrue(splash.isFinishing());
        return next;
    }

    private String deviceShown(Intent home) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        return text(main, R.id.bledevices);
    }

    @Test
    public void launcherOpensHomeShowingSavedDevice() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashScreen.class.getName(), launch.getComponent().getClassName());
        Intent home = throughSplash(launch);
        // With no saved "bles" value, the label reads "None".
        assertEquals("None", deviceShown(home));

        // commit writes synchronously, so the next home screen already reads "Scanner-7".
        app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putString("bles", "Scanner-7").commit();
        assertEquals("Scanner-7", deviceShown(throughSplash(launch)));
    }

    @Test
    public void frenchRestartsThroughSplashAndNamesLibrariesInFrench() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.fab).performClick();
        // Item 1 of the fab menu opens the language list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog langs = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(langs).clickOnItem(6);
        SharedPreferences prefs = app.getSharedPreferences("setting", Context.MODE_PRIVATE);
        assertEquals(6, prefs.getInt("lang", 0));

        // The restart is posted later, so the looper is moved ahead 500 ms before the started
        // intent is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent restart = started(main, SplashScreen.class);
        assertTrue(main.isFinishing());

        MainActivity home = Robolectric.buildActivity(MainActivity.class, throughSplash(restart)).setup().get();
        home.findViewById(R.id.libraryView).performClick();
        Intent browse = started(home, LibraryView.class);
        LibraryView library = Robolectric.buildActivity(LibraryView.class, browse).setup().get();
        assertEquals("Couleurs", text(library, R.id.libTextView));
    }
}
