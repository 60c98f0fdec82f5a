/*
 * Tests of the built-in library screens: LibraryView, LibraryListView and LibraryItemView.
 * assertShows checks a name view, a description and an index/count position. The library browser
 * uses its select popup and opens a list with libid and libname extras. The list screen's scan
 * goes through a notice popup to LibraryScanView when a ScanningDevice exists, and to
 * BluetoothSearchView otherwise. The item browser stops at the last item and closes when a list
 * has no items.
 */
package com.nortatra.newmandalascan;

import static com.nortatra.newmandalascan.CustomLibraryTest.started;
import static com.nortatra.newmandalascan.CustomLibraryTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LibraryBrowseTest {
    @Test
    public void browsesTheActiveLibrariesAndEntersOne() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.libraryView).performClick();
        // The library screen is built from the intent home actually started.
        LibraryView libs = Robolectric.buildActivity(LibraryView.class, started(home, LibraryView.class))
                .setup().get();
        // "Garden plants" has status "0", so two libraries remain.
        assertShows(libs, R.id.libTextView, "Colours", "Colours seen every day.", "1/2");

        // Swiping in this screen is SysFuncTest's; here the popup moves to the second library.
        libs.findViewById(R.id.selectlistbtn).performClick();
        // Entry 1 of the select dialog moves to the second library, so the position reads 2/2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertShows(libs, R.id.libTextView, "Weather", "What the sky brings through the year.", "2/2");
        libs.findViewById(R.id.enterlist).performClick();
        Intent list = started(libs, LibraryListView.class);
        // libid travels as a string.
        assertEquals("2", list.getStringExtra("libid"));
        assertEquals("Weather", list.getStringExtra("libname"));

        // The return button starts MainActivity and finishes the library screen.
        libs.findViewById(R.id.returnbtn).performClick();
        started(libs, MainActivity.class);
        assertTrue(libs.isFinishing());
    }

    @Test
    public void scanOfAListOpensTheNoticeThenTheScan() {
        // Only the existence of a ScanningDevice separates this test from the next.
        new ScanningDevice();
        LibraryListView lists = Robolectric.buildActivity(LibraryListView.class, new Intent()
                .putExtra("libid", "1").putExtra("libname", "Colours")).setup().get();
        assertEquals("Colours", text(lists, R.id.listnameshow));
        assertShows(lists, R.id.libTextView, "Warm colours", "Colours of fire and sunlight.", "1/2");

        // The scan button shows a notice popup first; its upload button starts LibraryScanView.
        lists.findViewById(R.id.scanbtn).performClick();
        PopupWindow notice = shadowOf(lists.getApplication()).getLatestPopupWindow();
        assertTrue(notice.isShowing());
        notice.getContentView().findViewById(R.id.btn_upload_popup).performClick();
        Intent scan = started(lists, LibraryScanView.class);
        assertEquals("Warm colours", scan.getStringExtra("listname"));
        assertEquals("1", scan.getStringExtra("libid"));
        // The ids of the list's items are passed as strings; the popup is dismissed once the scan
        // starts.
        assertEquals(Arrays.asList("111", "112", "113"), scan.getStringArrayListExtra("listscan"));
        assertFalse(notice.isShowing());
    }

    @Test
    public void scanOfAListWithoutADeviceOpensTheDeviceSearch() {
        LibraryListView lists = Robolectric.buildActivity(LibraryListView.class, new Intent()
                .putExtra("libid", "1").putExtra("libname", "Colours")).setup().get();
        lists.findViewById(R.id.scanbtn).performClick();
        // Without a device, the screen opens the device search with "kill" set and finishes.
        assertTrue(started(lists, BluetoothSearchView.class).getBooleanExtra("kill", false));
        assertTrue(lists.isFinishing());
    }

    @Test
    public void itemBrowserTellsWhenTheLastItemIsReached() {
        // LibraryItemView gets the list id as the string "11", with both names for its headings.
        LibraryItemView items = Robolectric.buildActivity(LibraryItemView.class, new Intent()
                .putExtra("listid", "11").putExtra("listname", "Warm colours").putExtra("libname", "Colours"))
                .setup().get();
        assertEquals("Colours", text(items, R.id.libnameshow));
        assertEquals("Warm colours", text(items, R.id.listnameshow));
        assertShows(items, R.id.element, "Red", "The colour of ripe tomatoes.", "1/3");

        // Two swipes reach the third of three items.
        CustomLibraryTest.swipeLeft(items);
        CustomLibraryTest.swipeLeft(items);
        assertShows(items, R.id.element, "Pink", "The colour of candy floss.", "3/3");
        CustomLibraryTest.swipeLeft(items);
        // The snackbar text is found through the window's decor view.
        TextView snackbar = items.getWindow().getDecorView()
                .findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(items.getString(R.string.lastone), snackbar.getText().toString());
        assertEquals("3/3", text(items, R.id.libno));

        // A list with no items closes its browser and says so.
        items = Robolectric.buildActivity(LibraryItemView.class, new Intent().putExtra("listid", "99")).setup().get();
        // List "99" has no items, so the browser finishes at once and toasts presetempty.
        assertTrue(items.isFinishing());
        assertEquals(items.getString(R.string.presetempty), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The name view id depends on the screen. Every description has four non-breaking spaces in
     * front of it, and the position is "index/count".
     */
    private static void assertShows(Activity activity, int nameId, String name, String description, String position) {
        assertEquals(name, text(activity, nameId));
        assertEquals("\u00a0\u00a0\u00a0\u00a0" + description, text(activity, R.id.textView));
        assertEquals(position, text(activity, R.id.libno));
    }
}
