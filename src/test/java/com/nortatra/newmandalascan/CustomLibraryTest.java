/*
 * Robolectric tests that drive the custom-library screens: listing, creating, renaming, editing,
 * deleting and browsing libraries. They check both what the views show and the rows left in the
 * customlib and cusitem tables. The static helpers are shared with the other test classes. store
 * seeds rows through DBCustom, and rows and items read them back. started and open follow a screen
 * hand-off by taking the next started intent and building that activity from it. swipeLeft, menu
 * and fill stand in for gestures, row taps and dialog input, and each ends with
 * ScanningDevice.idle() so the next assertion sees the effect.
 */
package com.nortatra.newmandalascan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomLibraryTest {
    @Test
    public void homeListsCustomLibrariesAndCreatesOne() {
        // Clicking the custom-library tile must start CustomView and finish home; open checks
        // both.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.cuslibView).performClick();
        CustomView custom = open(home, CustomView.class);
        // With no rows in customlib, the list shows one placeholder row whose name text is the
        // no-library message.
        assertEquals("No Library Available!", rowText(custom, 0, R.id.prename));

        custom.findViewById(R.id.addnewbtn).performClick();
        CustomCreateView create = open(custom, CustomCreateView.class);
        // Saving before any item is added shows the presetempty snackbar instead of the name
        // dialog.
        create.findViewById(R.id.savebtn).performClick();
        ScanningDevice.idle();
        TextView snackbar = create.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(create.getString(R.string.presetempty), snackbar.getText().toString());

        // Library Colours -> list Warm colours -> tick Red and Pink -> add selected.
        create.findViewById(R.id.addnewbtn).performClick();
        // Each pick opens a new dialog, so getLatestAlertDialog is read again before every click.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog items = ShadowAlertDialog.getLatestAlertDialog();
        ListView itemList = (ListView) shadowOf(items).getView();
        // Row views from the adapter are clicked to tick entries 0 and 2. The positive button then
        // adds both to the library being built.
        itemList.getAdapter().getView(0, null, itemList).performClick();
        itemList.getAdapter().getView(2, null, itemList).performClick();
        items.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScanningDevice.idle();

        // addfreq opens a two-field dialog for a hand-made item; fill enters its name and
        // description.
        create.findViewById(R.id.addfreq).performClick();
        fill("Lucky charm", "My own item");
        ListView added = create.findViewById(R.id.listview);
        // Row 2 is the hand-made item, after Red and Pink. Its menu entry 0 shows the item in a
        // popup window.
        added.performItemClick(added.getAdapter().getView(2, null, added), 2, 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        View about = shadowOf(create.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("Lucky charm", ((TextView) about.findViewById(R.id.heading)).getText().toString());
        assertEquals("My own item", ((TextView) about.findViewById(R.id.descriptiontxt)).getText().toString());
        // Saving now asks for a name and description; a name of one space is stored as "My
        // library" and the typed description is kept.
        create.findViewById(R.id.savebtn).performClick();
        fill(" ", "Warm and mine");

        List<String[]> libs = rows("SELECT cus_id, cus_name, cus_des, cus_date FROM customlib");
        assertEquals(1, libs.size());
        assertEquals("My library", libs.get(0)[1]);
        assertEquals("Warm and mine", libs.get(0)[2]);
        // Items come back in item_id order, so the ticked list items precede the hand-made one.
        assertEquals(Arrays.asList("Red|The colour of ripe tomatoes.", "Pink|The colour of candy floss.",
                "Lucky charm|My own item"), items(libs.get(0)[0]));

        // After the save, CustomCreateView hands over to CustomView, whose row 0 shows the saved
        // name and the same date string as the table.
        CustomView listed = open(create, CustomView.class);
        assertEquals("My library", rowText(listed, 0, R.id.prename));
        assertEquals(libs.get(0)[3], rowText(listed, 0, R.id.predate));
        // The date has the form "May 01, 2024 10:00": a word, a two-digit day, a comma, a
        // four-digit year and hh:mm.
        assertTrue(libs.get(0)[3].matches("\\w+ \\d\\d, \\d{4} \\d\\d:\\d\\d"));
    }

    @Test
    public void menuRenamesEditsAndDeletesALibrary() {
        // Seeds one library with the items Blue and Green.
        long id = store("Evening set", "Calm colours", "Blue", "Deep sea", "Green", "Fresh grass");
        CustomView custom = Robolectric.buildActivity(CustomView.class).setup().get();

        // Menu entry 1 renames in place: a blank name becomes "My library" and an empty
        // description becomes "No description", on the same cus_id.
        menu(custom, 1);
        fill(" ", "");
        assertEquals(id + "|My library|No description",
                String.join("|", rows("SELECT cus_id, cus_name, cus_des FROM customlib").get(0)));
        assertEquals("My library", rowText(custom, 0, R.id.prename));

        // Edit: the items come back; remove Blue and save over the old row.
        menu(custom, 2);
        // Menu entry 2 opens the editor preloaded with the library's items; the adapter's items
        // are the item names.
        CustomCreateView edit = open(custom, CustomCreateView.class);
        ListView list = edit.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Blue", list.getAdapter().getItem(0));
        // Tapping row 0 opens the item menu, whose entry 1 removes Blue.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The save overwrites the existing row. There is still one library with the renamed
        // fields, and only Green is left, so the table holds exactly one cusitem row.
        edit.findViewById(R.id.savebtn).performClick();
        List<String[]> libs = rows("SELECT cus_id, cus_name, cus_des FROM customlib");
        assertEquals(1, libs.size());
        assertEquals("My library|No description", libs.get(0)[1] + "|" + libs.get(0)[2]);
        assertEquals(Arrays.asList("Green|Fresh grass"), items(libs.get(0)[0]));
        assertEquals(1, rows("SELECT * FROM cusitem").size());

        CustomView listed = open(edit, CustomView.class);
        // Menu entry 3 asks for confirmation; the positive button removes the library and its
        // items.
        menu(listed, 3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScanningDevice.idle();
        assertTrue(rows("SELECT * FROM customlib").isEmpty());
        assertTrue(rows("SELECT * FROM cusitem").isEmpty());
        assertEquals("No Library Available!", rowText(listed, 0, R.id.prename));

        // The placeholder row opens no menu, as on a fresh screen.
        AlertDialog deleted = ShadowAlertDialog.getLatestAlertDialog();
        ListView placeholder = listed.findViewById(R.id.listview);
        placeholder.performItemClick(placeholder.getAdapter().getView(0, null, placeholder), 0, 0);
        // assertSame proves that tapping the placeholder created no new dialog.
        assertSame(deleted, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void itemBrowserSwipesToTheLastItem() {
        long id = store("Evening set", "Calm colours", "Blue", "Deep sea", "Green", "Fresh grass");
        // CustomItemView takes the library id as a string extra "cusid" and its title from
        // "cusname".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomItemView.class)
                .putExtra("cusid", String.valueOf(id)).putExtra("cusname", "Evening set");
        CustomItemView browser = Robolectric.buildActivity(CustomItemView.class, intent).setup().get();
        assertEquals("Evening set", text(browser, R.id.libshow));
        assertEquals("Blue", text(browser, R.id.element));
        assertEquals("1/2", text(browser, R.id.libno));
        // Descriptions are shown after four non-breaking spaces.
        assertEquals("\u00A0\u00A0\u00A0\u00A0Deep sea", text(browser, R.id.textView));

        // One left swipe moves to the next item, and the position reads index/count.
        swipeLeft(browser);
        assertEquals("Green", text(browser, R.id.element));
        assertEquals("2/2", text(browser, R.id.libno));
        assertEquals("\u00A0\u00A0\u00A0\u00A0Fresh grass", text(browser, R.id.textView));

        // Swiping at the last item keeps Green and shows the lastone snackbar.
        swipeLeft(browser);
        assertEquals("Green", text(browser, R.id.element));
        assertEquals(browser.getString(R.string.lastone),
                text(browser, com.google.android.material.R.id.snackbar_text));

        // A library with no items closes its browser and says so.
        intent.putExtra("cusid", String.valueOf(store("Empty set", "Nothing yet")));
        // store without items gives a library with no cusitem rows, which the browser must refuse.
        assertTrue(Robolectric.buildActivity(CustomItemView.class, intent).setup().get().isFinishing());
        assertEquals(browser.getString(R.string.presetempty), ShadowToast.getTextOfLatestToast());
    }

    /** A right-to-left fling over the item text. */
    static void swipeLeft(Activity activity) {
        // The events are dispatched to sysScrollView, the view that carries the item text.
        View view = activity.findViewById(R.id.sysScrollView);
        // x falls from 400 to 100 in steps of 100 at y 200, a leftward move of 300 px.
        float[] xs = {400, 300, 200, 100};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < xs.length; i++) {
            // downTime stays 1000 for all four events so they form one gesture, while eventTime
            // rises by 20 ms per step, giving 60 ms from down to up.
            MotionEvent event = MotionEvent.obtain(1000, 1000 + i * 20L, actions[i], xs[i], 200, 0);
            view.dispatchTouchEvent(event);
            // The obtained event is returned to the pool once it has been dispatched.
            event.recycle();
        }
        ScanningDevice.idle();
    }

    /** Stores a custom library with (name, description) item pairs; returns its cus_id. */
    static long store(String name, String des, String... items) {
        // A new DBCustom helper opens the database each call, and try-with-resources closes it
        // after the inserts.
        try (SQLiteDatabase db = new DBCustom(RuntimeEnvironment.getApplication()).getWritableDatabase()) {
            ContentValues lib = new ContentValues();
            lib.put("cus_name", name);
            lib.put("cus_des", des);
            // A fixed date, so screens that show cus_date have a known value.
            lib.put("cus_date", "May 01, 2024 10:00");
            // insert returns the new row id, which becomes the cus_id of each item.
            long id = db.insert("customlib", null, lib);
            // items are read as name/description pairs; with an odd count, items[i + 1] throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < items.length; i += 2) {
                ContentValues item = new ContentValues();
                item.put("cus_id", id);
                item.put("item_name", items[i]);
                item.put("item_des", items[i + 1]);
                db.insert("cusitem", null, item);
            }
            return id;
        }
    }

    /** Taps the library in row 0 of CustomView and picks the menu entry. */
    static void menu(CustomView custom, int entry) {
        ListView list = custom.findViewById(R.id.listview);
        // getView builds a fresh view for row 0, and performItemClick passes it with position and
        // id both 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // entry indexes the menu dialog the row tap opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        ScanningDevice.idle();
    }

    /** The screen that activity started last; it must be screen. */
    static Intent started(Activity activity, Class<?> screen) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so a second call
        // returns the next one. If nothing was started, intent is null and getComponent throws
        // NullPointerException.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Asserts that the hand-off finished the source activity, then builds and sets up the target
     * from the same intent so its extras reach the new screen.
     */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Activity from, Class<T> screen) {
        Intent next = started(from, screen);
        assertTrue(from.isFinishing());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /**
     * Reads one TextView from a newly built view of the given row in the activity's listview, not
     * from the rows on screen.
     */
    private static String rowText(Activity activity, int row, int id) {
        ListView list = activity.findViewById(R.id.listview);
        TextView text = list.getAdapter().getView(row, null, list).findViewById(id);
        return text.getText().toString();
    }

    static String text(Activity activity, int id) {
        // The cast requires id to name a TextView; an id missing from the layout gives null and a
        // NullPointerException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Types into the two text fields of the latest dialog and confirms it. */
    private static void fill(String first, String second) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's content view is a ViewGroup whose first two children are TextInputLayouts,
        // the name field and then the description field.
        ViewGroup fields = (ViewGroup) shadowOf(dialog).getView();
        ((TextInputLayout) fields.getChildAt(0)).getEditText().setText(first);
        ((TextInputLayout) fields.getChildAt(1)).getEditText().setText(second);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScanningDevice.idle();
    }

    /**
     * Returns "name|description" strings for one library, in item_id order.
     */
    private static List<String> items(String cusid) {
        List<String> names = new ArrayList<>();
        for (String[] row : rows("SELECT item_name, item_des FROM cusitem WHERE cus_id = ? ORDER BY item_id", cusid)) {
            names.add(row[0] + "|" + row[1]);
        }
        return names;
    }

    /**
     * Every column is read with getString, so numbers come back as text; args bind to the ?
     * placeholders, and both the cursor and the database close on exit.
     */
    static List<String[]> rows(String sql, String... args) {
        List<String[]> rows = new ArrayList<>();
        try (SQLiteDatabase db = new DBCustom(RuntimeEnvironment.getApplication()).getReadableDatabase();
             Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                String[] row = new String[cursor.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = cursor.getString(i);
                }
                rows.add(row);
            }
        }
        return rows;
    }
}
