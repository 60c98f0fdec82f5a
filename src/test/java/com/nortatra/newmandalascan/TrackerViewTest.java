/*
 * Follows one session on the tracker screen, from the home screen to a lost link. With no saved
 * device, tapping coheView opens the search screen; once ScanningDevice has saved one, the same
 * tap opens TrackerView. The test then connects the fake scanner, sends three colour bytes between
 * steps of the looper clock, checks the time, the per-colour counts, the percentage and the stars,
 * and finally drops the link. advance moves the paused main looper forward so that delayed tasks
 * run as the seconds pass.
 */
package com.nortatra.newmandalascan;

import static com.nortatra.newmandalascan.CustomLibraryTest.started;
import static com.nortatra.newmandalascan.CustomLibraryTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TrackerViewTest {
    @Test
    public void trackerCountsTimePerColourUntilTheLinkIsLost() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.coheView).performClick();
        Intent search = started(home, BluetoothSearchView.class);

        // Must come before the home screen is built again, since that screen reads the saved
        // device from preferences.
        ScanningDevice device = new ScanningDevice();
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.coheView).performClick();
        Intent start = started(home, TrackerView.class);

        ActivityController<TrackerView> screen = Robolectric.buildActivity(TrackerView.class, start).setup();
        TrackerView tracker = screen.get();
        // Lets the screen bind the service and open its gatt, which connect needs.
        ScanningDevice.idle();
        Dialog loading = ShadowDialog.getLatestDialog();
        device.connect();
        // Right after the connect the loading dialog is still up; it closes only once time passes.
        assertTrue(loading.isShowing());
        advance(2);
        assertFalse(loading.isShowing());

        // Each byte sets the colour; the timer counts a second at once, then one per second.
        device.send('G');
        advance(2);
        device.send('R');
        advance(1);
        device.send('B');
        advance(1);
        assertEquals("00:05", text(tracker, R.id.timetrack));
        assertEquals("3", text(tracker, R.id.greenText));
        assertEquals("1", text(tracker, R.id.redText));
        assertEquals("1", text(tracker, R.id.blueText));
        // 3 green of 3 + 1 + 1 * 0.5 counted seconds: 66%, three stars.
        assertEquals("66%", text(tracker, R.id.aveper));
        int yellow = tracker.getColor(R.color.yellow);
        int gray = tracker.getColor(R.color.gray);
        assertEquals(new PorterDuffColorFilter(yellow, PorterDuff.Mode.SRC_ATOP),
                ((ImageView) tracker.findViewById(R.id.star3)).getColorFilter());
        assertEquals(new PorterDuffColorFilter(gray, PorterDuff.Mode.SRC_ATOP),
                ((ImageView) tracker.findViewById(R.id.star4)).getColorFilter());

        device.loseLink();
        // Losing the link shows the failure toast and closes the screen.
        assertEquals(tracker.getString(R.string.failtoconnectdevice), ShadowToast.getTextOfLatestToast());
        assertTrue(tracker.isFinishing());
        // Once the screen is gone its timer counts no more.
        String shown = text(tracker, R.id.timetrack);
        screen.destroy();
        advance(2);
        // Two more seconds pass after destroy, yet the text is unchanged, so nothing is left
        // ticking.
        assertEquals(shown, text(tracker, R.id.timetrack));
    }

    private static void advance(int seconds) {
        // idleFor moves the looper clock and runs each task that falls due, so a one-second repeat
        // fires once per second advanced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
