/*
 * Tests that drive LibraryScanView with a ScanningDevice for the list Warm colours, whose item ids
 * are in WARM. A loading dialog shows until the device connects. 'G' starts a counting worker, and
 * 'R' or a later run of 'G' ends the scan with LibraryScanResultView. The asserted result carries
 * a total count, distinct item ids and percentages. Bluetooth switched off or a lost link closes
 * the scan with the failtoconnectdevice toast. LibraryScanResultView is also tested alone: its
 * ranking text and mail intent.
 */
package com.nortatra.newmandalascan;

import static com.nortatra.newmandalascan.CustomLibraryTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryScanTest {
    /**
     * The item ids of Warm colours, as strings.
     */
    private static final List<String> WARM = Arrays.asList("111", "112", "113");

    @Test
    public void scanRanksTheListItems() throws Exception {
        ScanningDevice device = new ScanningDevice();
        LibraryScanView scan = startScan();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        device.connect();
        // Connecting must dismiss the loading dialog.
        assertFalse(loading.isShowing());

        device.send('G');
        // After 'G' the status label shows the scanning text.
        assertEquals(scan.getString(R.string.scanning), text(scan, R.id.intepurt));
        Thread.sleep(300); // the counting worker runs until 'R'
        device.send('R');
        Intent result = awaitStarted(scan);
        assertEquals(LibraryScanResultView.class.getName(), result.getComponent().getClassName());
        assertTrue(scan.isFinishing());
        assertEquals("Warm colours", result.getStringExtra("listname"));
        assertEquals("1", result.getStringExtra("libid"));
        assertTrue(result.getLongExtra("totalsc", 0) > 0);
        ArrayList<String> ids = result.getStringArrayListExtra("resultele");
        long[] percents = result.getLongArrayExtra("indexkey");
        // Between one and nine results, none repeated, all from the scanned list.
        assertTrue(ids.size() >= 1 && ids.size() <= 9);
        assertEquals(ids.size(), percents.length);
        assertEquals(ids.size(), new HashSet<>(ids).size());
        assertTrue(WARM.containsAll(ids));
        // The asserted ranking starts at 100 and never rises, and every entry is at least 70.
        assertEquals(100, percents[0]);
        for (int i = 1; i < percents.length; i++) {
            assertTrue(percents[i] >= 70 && percents[i] <= percents[i - 1]);
        }
    }

    @Test
    public void aRunOfGreenEndsTheScanOnlyFromTheEighthOn() throws Exception {
        ScanningDevice device = new ScanningDevice();
        LibraryScanView scan = startScan();
        device.connect();
        device.send('G');
        Thread.sleep(300); // the counting worker runs until the scan ends
        // Six more 'G's make seven in all; the scan must still be running afterwards.
        for (int i = 2; i < 8; i++) {
            device.send('G');
        }
        Thread.sleep(100);
        // Lets any queued end of the scan run before isFinishing is checked.
        ScanningDevice.idle();
        assertFalse(scan.isFinishing());
        // from the eighth 'G' on, each ends the scan with chance 2/3: 40 of them leave 3^-40 to chance
        for (int i = 0; i < 40; i++) {
            device.send('G');
        }
        assertEquals(LibraryScanResultView.class.getName(), awaitStarted(scan).getComponent().getClassName());
    }

    @Test
    public void scanClosesWithAMessageWhenBluetoothIsOffOrTheLinkIsLost() {
        ScanningDevice device = new ScanningDevice();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Bluetooth off: the scan closes at start with one toast.
        assertClosedWithMessage(startScan(), 1);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LibraryScanView scan = startScan();
        device.connect();
        assertFalse(scan.isFinishing());
        // Toasts accumulate within a test, so the lost link makes the count 2.
        device.loseLink();
        assertClosedWithMessage(scan, 2);
    }

    @Test
    public void resultShowsTheRankingAndMailsIt() {
        // totalsc 1234 must be shown with a grouping separator as "1,234".
        Intent intent = new Intent().putExtra("libid", "1").putExtra("listname", "Warm colours")
                .putExtra("totalsc", 1234L).putExtra("indexkey", new long[]{100, 85})
                .putStringArrayListExtra("resultele", new ArrayList<>(Arrays.asList("111", "113")));
        LibraryScanResultView result = Robolectric.buildActivity(LibraryScanResultView.class, intent).setup().get();
        assertEquals("Colours", text(result, R.id.libnamess));
        assertEquals("Warm colours", text(result, R.id.listnameshow));
        assertEquals("1,234", text(result, R.id.totalnumber));
        // Each entry is "n. Name (p%)", a newline, the description and a blank line; ids 111 and
        // 113 are expected as Red and Pink.
        String ranking = "1. Red (100%)\nThe colour of ripe tomatoes.\n\n"
                + "2. Pink (85%)\nThe colour of candy floss.\n\n";
        assertEquals(ranking, text(result, R.id.textView));

        result.findViewById(R.id.emailbtn).performClick();
        Intent chooser = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        String subject = mail.getStringExtra(Intent.EXTRA_SUBJECT);
        // The subject is the assertion message, so a failure prints it.
        assertTrue(subject, subject.contains("Colours") && subject.contains("Warm colours"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(ranking));
    }

    /** The scan that LibraryListView's "upload" starts for the list "Warm colours". */
    private static LibraryScanView startScan() {
        // The same extras LibraryListView sends: libid, listname and the item ids in "listscan".
        Intent intent = new Intent().putExtra("libid", "1").putExtra("listname", "Warm colours")
                .putStringArrayListExtra("listscan", new ArrayList<>(WARM));
        LibraryScanView scan = Robolectric.buildActivity(LibraryScanView.class, intent).setup().get();
        ScanningDevice.idle();
        return scan;
    }

    /** The result is posted once the counting worker has stopped. */
    static Intent awaitStarted(Activity scan) throws InterruptedException {
        Intent next = null;
        // Polls up to 200 times at 10 ms, about 2 s in all. Each pass idles and then checks for a
        // started activity.
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(10);
            ScanningDevice.idle();
            next = shadowOf(scan).getNextStartedActivity();
        }
        // Fails when nothing was started within the polling limit.
        assertNotNull(next);
        return next;
    }

    private static void assertClosedWithMessage(Activity scan, int toasts) {
        // shownToastCount counts every toast in the test so far, so callers pass the running
        // total.
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(scan.getString(R.string.failtoconnectdevice), ShadowToast.getTextOfLatestToast());
        assertTrue(scan.isFinishing());
    }
}
