/*
 * Drives LibraryView's scroll view with synthetic drags and checks which library it shows, then
 * drives the colour check-box adapter through its rows. drag builds a gesture of five events,
 * down, three moves and up, placed evenly along a straight line. It keeps one shared clock so
 * every gesture has later timestamps than the one before.
 */
package com.nortatra.newmandalascan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The shared helpers' rules: swipe detection and the check-box adapter. */
@RunWith(RobolectricTestRunner.class)
public class SysFuncTest {
    /**
     * Event time in milliseconds; it moves 15 ms per event and a further second after each drag,
     * so separate gestures never overlap in time.
     */
    private long clock = 1000;

    /** A finger moving from (x1, y1) to (x2, y2) in four steps of 15 ms. */
    private void drag(View view, float x1, float y1, float x2, float y2) {
        long down = clock;
        for (int i = 0; i <= 4; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Linear interpolation: for x from 150 to 30 at step 2, 150 + (-120) * 2 / 4 = 90.
            MotionEvent e = MotionEvent.obtain(down, clock, action, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
            clock += 15;
        }
        clock += 1000;
    }

    private static String shown(LibraryView library) {
        return ((TextView) library.findViewById(R.id.libno)).getText() + " "
                + ((TextView) library.findViewById(R.id.libTextView)).getText();
    }

    @Test
    public void swipeLeftAndRightMoveLibrariesVerticalScrollDoesNot() {
        LibraryView library = Robolectric.buildActivity(LibraryView.class).setup().get();
        SysScrollView scroll = library.findViewById(R.id.sysScrollView);
        // Mostly vertical, 120 left against 400 down, so the first library stays.
        drag(scroll, 150, 50, 30, 450);
        assertEquals("1/2 Colours", shown(library));
        // Mostly horizontal leftward, 280 across against 10 down, which moves on to the second
        // library.
        drag(scroll, 300, 200, 20, 210);
        assertEquals("2/2 Weather", shown(library));
        // A vertical drag upward leaves the second library showing.
        drag(scroll, 130, 450, 250, 50);
        assertEquals("2/2 Weather", shown(library));
        // A rightward swipe goes back to the first library.
        drag(scroll, 20, 200, 300, 190);
        assertEquals("1/2 Colours", shown(library));
    }

    @Test
    public void checkBoxAdapterRecordsTickedTrueUntickedFalse() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView parent = new ListView(activity);
        SysFunc.PopupDialogCustomAdapterColor adapter =
                new SysFunc.PopupDialogCustomAdapterColor(activity, new CharSequence[]{"Red", "Yellow", "Pink"});
        View row0 = adapter.getView(0, null, parent);
        assertEquals("Red", ((TextView) row0.findViewById(R.id.item_text)).getText().toString());
        // Ticking the box itself records position 0 as true.
        row0.findViewById(R.id.item_checkbox).performClick();
        View row1 = adapter.getView(1, null, parent);
        // Two clicks on the whole row tick and then untick it, which leaves an entry of false
        // rather than none.
        row1.performClick();
        row1.performClick();
        // a recycled row showing another position records nothing for either
        adapter.getView(2, row0, parent);

        SparseBooleanArray checked = adapter.getCheckedItems();
        // Positions 0 and 1 only; position 2 was shown but never touched.
        assertEquals(2, checked.size());
        assertTrue(checked.get(0));
        assertTrue(checked.indexOfKey(1) >= 0);
        // The default of true is not used, because the stored value for 1 is false.
        assertFalse(checked.get(1, true));
    }
}
