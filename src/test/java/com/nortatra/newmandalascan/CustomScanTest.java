/*
 * A test that runs a custom library's scan from CustomView through to the mailed result. It seeds
 * three items and first checks that, with no ScanningDevice, the scan opens BluetoothSearchView
 * with "kill" set. With a device, CustomScanView must receive the library name and the item ids in
 * item_id order. The test connects, sends 'G' and then 'R', and waits for CustomScanResultView,
 * whose ranking text it parses. Finally it checks that the email button wraps that text in a send
 * intent inside a chooser.
 */
package com.nortatra.newmandalascan;

import static com.nortatra.newmandalascan.CustomLibraryTest.started;
import static com.nortatra.newmandalascan.CustomLibraryTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class CustomScanTest {
    @Test
    public void scanOfACustomLibraryRanksItsItemsAndMailsThem() throws Exception {
        CustomLibraryTest.store("Evening set", "Calm colours",
                "Blue", "Deep sea", "Green", "Fresh grass", "Purple", "Royal robes");
        List<String> ids = new ArrayList<>();
        // item_id order is the order expected in the "listscan" extra.
        for (String[] row : CustomLibraryTest.rows("SELECT item_id FROM cusitem ORDER BY item_id")) {
            ids.add(row[0]);
        }

        // Without a device the scan goes to the device search, which is to close itself after.
        CustomView custom = Robolectric.buildActivity(CustomView.class).setup().get();
        upload(custom);
        Intent search = started(custom, BluetoothSearchView.class);
        assertTrue(search.getBooleanExtra("kill", false));

        // The second attempt differs from the first only in that a ScanningDevice exists.
        ScanningDevice device = new ScanningDevice();
        custom = Robolectric.buildActivity(CustomView.class).setup().get();
        upload(custom);
        Intent start = started(custom, CustomScanView.class);
        assertEquals("Evening set", start.getStringExtra("cusname"));
        assertEquals(ids, start.getStringArrayListExtra("listscan"));

        CustomScanView scan = Robolectric.buildActivity(CustomScanView.class, start).setup().get();
        ScanningDevice.idle();
        device.connect();
        device.send('G');
        Thread.sleep(300); // the counting worker runs until 'R'
        device.send('R');
        // awaitStarted polls because the result is posted only after the counting worker stops.
        Intent result = LibraryScanTest.awaitStarted(scan);
        assertEquals(CustomScanResultView.class.getName(), result.getComponent().getClassName());
        assertTrue(scan.isFinishing());

        CustomScanResultView view = Robolectric.buildActivity(CustomScanResultView.class, result).setup().get();
        assertEquals("Evening set", text(view, R.id.listnameshow));
        String text = text(view, R.id.textView);
        // Each ranking entry is "n. Name (p%)", a newline, then the description and a newline, for
        // example "1. Blue (100%)\nDeep sea\n".
        Matcher line = Pattern.compile("(\\d+)\\. (\\w+) \\((\\d+)%\\)\\n(.+)\\n").matcher(text);
        List<String> names = Arrays.asList("Blue", "Green", "Purple");
        List<String> descriptions = Arrays.asList("Deep sea", "Fresh grass", "Royal robes");
        int n = 0;
        while (line.find()) {
            n++;
            assertEquals(String.valueOf(n), line.group(1));
            // The description is checked against the matched name, so the ranking order is left
            // open.
            assertEquals(descriptions.get(names.indexOf(line.group(2))), line.group(4));
            assertTrue(Integer.parseInt(line.group(3)) >= 70);
        }
        // At least one entry must be found, the text must start with entry 1, and some entry must
        // read 100%.
        assertTrue(n >= 1 && text.startsWith("1. ") && text.contains("(100%)"));

        view.findViewById(R.id.emailbtn).performClick();
        Intent chooser = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The mail subject ends with the library name, and the body includes the whole ranking.
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("Evening set"));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(text));
    }

    /** Menu entry 0 (scan) on the first library, then "upload" in the notice popup. */
    private static void upload(CustomView custom) {
        // Menu entry 0 opens a notice popup, and its upload button starts the scan or the device
        // search.
        CustomLibraryTest.menu(custom, 0);
        PopupWindow notice = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        notice.getContentView().findViewById(R.id.btn_upload_popup).performClick();
    }
}
