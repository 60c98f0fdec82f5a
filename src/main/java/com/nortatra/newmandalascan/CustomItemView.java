/*
 * Shows the items of one customer-defined list, one at a time: each item's name, its indented
 * description and a position counter, loaded from the cusitem table using the cus_id taken from
 * the launching intent. onCreate applies the stored language, wires the buttons and calls getdata,
 * which fills three parallel lists before any view is filled. The currentIndex field picks the
 * shown entry; swipes on the scroll view and picks in the popup list change it, and each change is
 * followed by updateContent. The scan button opens either the Bluetooth search screen or the scan
 * screen with every item id.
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

public class CustomItemView extends AppCompatActivity {

    /**
     * Each row in getdata adds to all three lists, so index i in each list refers to the same
     * database row; itemid is also what the scan screen receives.
     */
    private final ArrayList<String> itemid = new ArrayList<>();
    private final ArrayList<String> itemname = new ArrayList<>();
    private final ArrayList<String> itemdes = new ArrayList<>();

    private TextView libTextView, countlib;
    private TextView textView;

    /**
     * Index of the item on screen. The swipe checks and the popup keep it between 0 and the list
     * size minus one.
     */
    private int currentIndex = 0;

    /**
     * cusid filters the query in getdata; cusname becomes the heading, the popup title and an
     * extra for the scan screen.
     */
    private String cusid, cusname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If "bles" was never stored, it reads as "0", so scanning goes to the Bluetooth screen.
        SharedPreferences settings = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        int lang = settings.getInt("lang",0);
        String ble = settings.getString("bles","0");

        SysFunc.setLang(this, lang);

        Intent values = getIntent();
        cusid = values.getStringExtra("cusid");
        cusname = values.getStringExtra("cusname");

        setContentView(R.layout.activity_customitem);

        @SuppressLint("IntentReset") final ImageButton libpopbtn = findViewById(R.id.selectlistbtn);
        libpopbtn.setOnClickListener(v -> libpopup());

        //Start Button to Return the Previous Page
        final FloatingActionButton cstm_returnbtn = findViewById(R.id.returnbtn);
        cstm_returnbtn.setOnClickListener(v -> CustomItemView.this.finish());

        //Start Button to SCAN
        final FloatingActionButton cstm_scanbtn = findViewById(R.id.scanbtn);
        // ble was read once in onCreate, so this choice uses the setting stored when the screen
        // was created, not any later change.
        cstm_scanbtn.setOnClickListener(v -> {
            //Check Bluetooth connection
            if(ble.equals("0")){
                //Return to Previous
                CustomItemView.this.finish();

                //Trigger BLE Activity
                Intent noBLEScan = new Intent(CustomItemView.this,BluetoothSearchView.class);
                noBLEScan.putExtra("kill", true);
                startActivity(noBLEScan);

            }else {
                // The scan screen gets the whole id list in display order, not only the item now
                // shown.
                final Intent customMC = new Intent(CustomItemView.this, CustomScanView.class);
                customMC.putExtra("cusname", cusname);
                customMC.putStringArrayListExtra("listscan", itemid);

                startActivity(customMC);
            }
        });

        getdata();
        // A list with no items, or a failed query, leaves nothing to show, so the screen closes.
        if (itemid.isEmpty()) {
            Toast.makeText(this, R.string.presetempty, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        TextView libshow = findViewById(R.id.libshow);
        libshow.setText(cusname);

        libTextView = findViewById(R.id.element);
        libTextView.setText(itemname.get(currentIndex));

        countlib = findViewById(R.id.libno);
        // For example, the first of 5 items shows "1/5".
        String numlib = (currentIndex+1) + "/" + itemid.size();
        countlib.setText(numlib);

        textView = findViewById(R.id.textView);
        // Four no-break spaces indent the first line of the description.
        textView.setText("\u00A0\u00A0\u00A0\u00A0"+itemdes.get(currentIndex));

        SysScrollView scrollView = findViewById(R.id.sysScrollView);
        scrollView.setOnSwipeListener(new SysScrollView.OnSwipeListener() {
            @Override
            public void onSwipeLeft() {
                // A left swipe moves forward; at the last item the index stays as it is and the
                // lastone message is shown instead.
                if (currentIndex < itemid.size() - 1) {
                    currentIndex++;
                    updateContent();
                } else {
                    SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.lastone));
                }
            }

            @Override
            public void onSwipeRight() {
                // A right swipe moves back; at index 0 the index stays and the firstone message is
                // shown.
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
     * Refreshes name, description and counter from currentIndex. Callers change the index first
     * and must keep it in range, or the list reads throw.
     */
    private void updateContent() {
        //Set Element Name
        libTextView.setText(itemname.get(currentIndex));
        //Set Item Description
        textView.setText("\u00A0\u00A0\u00A0\u00A0"+itemdes.get(currentIndex));
        //Set Element NO
        countlib.setText((currentIndex + 1) + "/" + itemid.size());
    }

    private void getdata() {
        itemid.clear();
        itemname.clear();

        // Try-with-resources closes both the database and its helper. Columns are read by
        // position: 0 is the id, 2 the name and 3 the description.
        try (DBCustom dbCustom = new DBCustom(this);
             SQLiteDatabase db = dbCustom.getWritableDatabase()) {
            Cursor cursor = db.rawQuery("SELECT * FROM cusitem WHERE cus_id = ?", new String[]{cusid});

            if (cursor.moveToFirst()) {
                do {
                    @SuppressLint("Range") String id = cursor.getString(0);
                    @SuppressLint("Range") String name = cursor.getString(2);
                    @SuppressLint("Range") String des = cursor.getString(3);

                    itemid.add(id);
                    itemname.add(name);
                    itemdes.add(des);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            // The error is only logged. Rows added before it stay in the lists, and onCreate
            // closes the screen if none were added.
            Log.e("Custom Library Data", "Error fetching data",e);
        }
    }

    private void libpopup(){
        // The names are in the same order as itemid, so a dialog position can be used directly as
        // the new currentIndex.
        final CharSequence[] items = itemname.toArray(new CharSequence[0]);
        final AlertDialog.Builder builder = new AlertDialog.Builder(CustomItemView.this);
        builder.setCustomTitle(SysFunc.popupheading(this, cusname));

        ListAdapter adapter = new SysFunc.PopupDialogCustomAdapter(CustomItemView.this, android.R.layout.simple_list_item_1, items);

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
        // The back key closes this screen, and the event still goes on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            CustomItemView.this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
