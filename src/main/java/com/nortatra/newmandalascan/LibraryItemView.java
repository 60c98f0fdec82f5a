/*
 * Shows the items of one library list, one at a time: each item's name in the selected language,
 * its description and a position counter, loaded from the item table using the list_id taken from
 * the launching intent. getdata stores only ids and names. Each time the shown item changes, its
 * description is looked up again through SysFunc.getItemDescription, using the stored language.
 * Swipes and the popup list move currentIndex and then call updateContent. The scan button opens
 * either the Bluetooth search screen or the scan screen with all item ids.
 */
package com.nortatra.newmandalascan;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

public class LibraryItemView extends AppCompatActivity {

    /**
     * Filled together in getdata, so index i in both lists refers to the same row; itemid is also
     * passed to the scan screen.
     */
    private final ArrayList<String> itemid = new ArrayList<>();
    private final ArrayList<String> itemname = new ArrayList<>();

    private TextView libTextView, countlib, textView;
    /**
     * Index of the item on screen. The swipe bounds and the popup keep it between 0 and the list
     * size minus one.
     */
    private int currentIndex = 0;

    private String listid, listname;
    /**
     * Kept as a field because it picks the name column in getdata and is passed to the description
     * lookup on every item change.
     */
    private int lang;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences settings = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = settings.getInt("lang",0);
        String ble = settings.getString("bles","0");

        SysFunc.setLang(this, lang);

        Intent values = getIntent();
        listid = values.getStringExtra("listid");
        listname = values.getStringExtra("listname");
        final String libname = values.getStringExtra("libname");

        setContentView(R.layout.activity_libraryitem);

        @SuppressLint("IntentReset") final ImageButton libpopbtn = findViewById(R.id.selectlistbtn);
        libpopbtn.setOnClickListener(v -> libpopup());

        //Start Button to Return the Previous Page
        final FloatingActionButton cstm_returnbtn = findViewById(R.id.returnbtn);
        cstm_returnbtn.setOnClickListener(v -> LibraryItemView.this.finish());

        //Start Button to SCAN
        final FloatingActionButton cstm_scanbtn = findViewById(R.id.scanbtn);
        // ble is captured when onCreate runs, so changing the setting later does not affect this
        // screen until it is created again.
        cstm_scanbtn.setOnClickListener(v -> {
            if(ble.equals("0")){
                //Return to Previous
                LibraryItemView.this.finish();

                //Trigger BLE Activity
                Intent noBLEScan = new Intent(LibraryItemView.this,BluetoothSearchView.class);
                noBLEScan.putExtra("kill", true);
                startActivity(noBLEScan);
            }else {

                // The whole id list is passed in display order, together with the list name.
                final Intent libraryMC = new Intent(LibraryItemView.this, LibraryScanView.class);
                libraryMC.putExtra("listname", listname);
                libraryMC.putStringArrayListExtra("listscan", itemid);

                startActivity(libraryMC);
            }
        });

        getdata();
        // A list with no items, or a failed query, leaves nothing to show, so the screen closes.
        if (itemid.isEmpty()) {
            Toast.makeText(this, R.string.presetempty, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        //Configure Text Show on Top
        TextView libnameshow = findViewById(R.id.libnameshow);
        libnameshow.setText(libname);

        TextView listnameshow = findViewById(R.id.listnameshow);
        listnameshow.setText(listname);

        libTextView = findViewById(R.id.element);
        libTextView.setText(itemname.get(currentIndex));

        countlib = findViewById(R.id.libno);
        // For example, the third of 8 items shows "3/8".
        String numlib = (currentIndex+1) + "/" + itemid.size();
        countlib.setText(numlib);

        textView = findViewById(R.id.textView);
        // Descriptions are not loaded by getdata; each one is fetched here by item id and
        // language, and four no-break spaces indent its first line.
        String text = SysFunc.getItemDescription(this, lang, itemid.get(currentIndex));
        textView.setText("\u00A0\u00A0\u00A0\u00A0"+ text);

        SysScrollView scrollView = findViewById(R.id.sysScrollView);
        scrollView.setOnSwipeListener(new SysScrollView.OnSwipeListener() {
            @Override
            public void onSwipeLeft() {
                // Forward swipe; at the last item the index does not move and the lastone message
                // appears.
                if (currentIndex < itemid.size() - 1) {
                    currentIndex++;
                    updateContent();
                } else {
                    SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.lastone));
                }
            }

            @Override
            public void onSwipeRight() {
                // Backward swipe; at index 0 the index does not move and the firstone message
                // appears.
                if (currentIndex > 0) {
                    currentIndex--;
                    updateContent();
                } else {
                    SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.firstone));
                }
            }
        });
    }

    /**
     * Redraws from currentIndex and fetches the description again, so each move costs one lookup
     * through SysFunc.
     */
    private void updateContent() {
        //Set Element Name
        libTextView.setText(itemname.get(currentIndex));
        //Set Item Description
        String text = SysFunc.getItemDescription(this, lang, itemid.get(currentIndex));
        textView.setText("\u00A0\u00A0\u00A0\u00A0"+ text);
        //Set Element NO
        countlib.setText((currentIndex + 1) + "/" + itemid.size());
    }

    private void getdata() {
        itemid.clear();
        itemname.clear();

        // The helper and database are closed by try-with-resources; the id is read from column 0.
        try (DBLibrary dbLibrary = new DBLibrary(this);
             SQLiteDatabase db = dbLibrary.getWritableDatabase()) {
            Cursor cursor = db.rawQuery("SELECT * FROM item WHERE list_id = ?", new String[]{listid});

            if (cursor.moveToFirst()) {
                do {
                    // With lang 0 the name comes from column 2, and with lang 1 from column 3, so
                    // each language value needs a matching column in the item table.
                    @SuppressLint("Range")
                    String id = cursor.getString(0);
                    // Name column is chosen by the selected language
                    @SuppressLint("Range")
                    String name = cursor.getString(lang + 2);

                    itemid.add(id);
                    itemname.add(name);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            // The error is only logged. Whatever rows were read stay in the lists, and onCreate's
            // empty check closes the screen if there are none.
            Log.e("ListPulling", "Error fetching data", e);
        }
    }

    private void libpopup(){
        // The names keep the order of itemid, so the selected dialog position becomes currentIndex
        // without any mapping.
        final CharSequence[] items = itemname.toArray(new CharSequence[0]);
        final AlertDialog.Builder builder = new AlertDialog.Builder(LibraryItemView.this);
        builder.setCustomTitle(SysFunc.popupheading(this, listname));

        ListAdapter adapter = new SysFunc.PopupDialogCustomAdapter(LibraryItemView.this, android.R.layout.simple_list_item_1, items);

        builder.setAdapter(adapter, (dialog, pos) -> {
            dialog.dismiss();
            currentIndex = pos;
            updateContent();
        });

        builder.create();
        builder.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // The back key closes this screen, and the event is still passed to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LibraryItemView.this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
