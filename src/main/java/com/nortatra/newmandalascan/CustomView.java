/*
 * Lists the custom presets stored in the customlib table and offers actions on each one: scan,
 * rename, edit and delete. onCreate reads the language and the stored "bles" value from the
 * "setting" preferences, then listviewcre loads rows into four index-aligned lists that back the
 * ListView. Tapping a row opens settingpreset, which sends the chosen option to a scan popup, a
 * rename dialog, CustomCreateView with the preset's fields, or a delete confirmation. Rename and
 * delete write to the database and then call listviewcre again so the list shows the change.
 * Leaving through the return button or back press starts MainActivity and finishes this activity.
 */
package com.nortatra.newmandalascan;

import static java.util.Objects.requireNonNull;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

public class CustomView extends AppCompatActivity {
    /**
     * Index-aligned with prename, predes and predate: position n in each list describes the same
     * preset row and the same ListView row, so every handler looks values up by the clicked
     * position.
     */
    private final ArrayList<String> preid = new ArrayList<>();
    private final ArrayList<String> prename = new ArrayList<>();
    private final ArrayList<String> predes = new ArrayList<>();
    private final ArrayList<String> predate = new ArrayList<>();
    /**
     * Item ids of the preset chosen for scanning, filled by getdata and passed as the scan list to
     * CustomScanView.
     */
    private final ArrayList<String> itemid = new ArrayList<>();
    private ListView list_viewcate;
    /**
     * Stored "bles" preference, or "None" when the key is absent; "None" routes scans to
     * BluetoothSearchView instead of CustomScanView.
     */
    private String blescn;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        int language = prefs.getInt("lang", 0);
        blescn = prefs.getString("bles", "None");
        // Called before setContentView, so whatever SysFunc.setLang changes is already in place
        // when the layout is inflated.
        SysFunc.setLang(this,language);

        setContentView(R.layout.activity_custom);
        FloatingActionButton returnbtn = findViewById(R.id.returnbtn);
        // Returns by starting MainActivity explicitly and finishing, the same path the back-press
        // callback takes.
        returnbtn.setOnClickListener(view -> {
            Intent intent = new Intent(CustomView.this, MainActivity.class);
            startActivity(intent);
            finish();
        });
        ImageButton addnewbtn = findViewById(R.id.addnewbtn);
        list_viewcate = findViewById(R.id.listview);
        // Opens CustomCreateView with no extras, unlike the edit option, which passes the preset's
        // fields; this activity finishes rather than staying on the stack.
        addnewbtn.setOnClickListener(view -> {
            Intent intent = new Intent(CustomView.this, CustomCreateView.class);
            startActivity(intent);
            finish();
        });
        listviewcre(); // Initialize the ListView
        // Handle back button press using OnBackPressedDispatcher
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Intent intent = new Intent(CustomView.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Rebuilds the four parallel lists from customlib and rebinds the adapter; it runs at startup
     * and after each rename or delete. Columns are read by position: 0 id, 1 name, 2 description,
     * 3 date.
     */
    private void listviewcre() {
        // Clearing first keeps the lists from doubling up when this runs again after a change.
        preid.clear();
        prename.clear();
        predes.clear();
        predate.clear();

        try (DBCustom customdb = new DBCustom(this);
             SQLiteDatabase db = customdb.getWritableDatabase()) {
            Cursor cursor = db.rawQuery("SELECT * FROM customlib", null);
            if (cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(0);
                    String name = cursor.getString(1);
                    String des = cursor.getString(2);
                    String date = cursor.getString(3);

                    preid.add(id);
                    prename.add(name);
                    predes.add(des);
                    predate.add(date);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("ListViewCreation", "Error fetching library data", e);
        }

        if (!preid.isEmpty()) {
            // The adapter shows only names and dates; ids and descriptions are kept for the menu
            // actions.
            SysFunc.CustomAdapterPreset adapter = new SysFunc.CustomAdapterPreset(this, prename, predate);
            list_viewcate.setAdapter(adapter);
            list_viewcate.invalidate();

            list_viewcate.setOnItemClickListener((adapterView, view, position, id) -> {
                String setname = prename.get(position);
                settingpreset(setname, position);
            });
        } else {
            // With no presets, one placeholder row keeps the lists aligned and non-empty, and the
            // click listener is cleared so the placeholder's "0" id never reaches the menu.
            preid.add("0");
            prename.add("No Library Available!");
            predes.add("-");
            predate.add("-");
            SysFunc.CustomAdapterPreset adapter = new SysFunc.CustomAdapterPreset(this, prename, predate);
            list_viewcate.setAdapter(adapter);
            list_viewcate.setOnItemClickListener(null);
            list_viewcate.invalidate();
        }
    }

    /**
     * Shows the per-preset menu. The option index i follows the order of applist, so 0 scans, 1
     * renames, 2 edits and 3 deletes; reordering applist requires reordering the branches to
     * match.
     */
    private void settingpreset(String name, final int position) {
        String btn_upload = this.getResources().getString(R.string.uploadbtn);
        String btn_change = this.getResources().getString(R.string.changename);
        String btn_editpre = this.getResources().getString(R.string.editpreset);
        String btn_del = this.getResources().getString(R.string.delete);

        final CharSequence[] applist = new CharSequence[]{btn_upload,btn_change,btn_editpre,btn_del};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(SysFunc.popupheading(this,name));
        ListAdapter arrayAdapter = new SysFunc.PopupDialogCustomAdapter(this, R.layout.itemlist_menu, applist);
        builder.setAdapter(arrayAdapter, (dialogInterface, i) -> {
            dialogInterface.dismiss();
            if (i == 0) {
                showScanNotification(position);
            } else if (i == 1) {
                changePresetName(preid.get(position), prename.get(position),predes.get(position));
            } else if (i == 2) {
                // Editing reuses CustomCreateView, passing the preset's id, name and description
                // as extras, unlike addnewbtn, which opens it with none.
                Intent intent = new Intent(CustomView.this, CustomCreateView.class);
                intent.putExtra("presetid", preid.get(position));
                intent.putExtra("presetname", prename.get(position));
                intent.putExtra("presetdes", predes.get(position));
                startActivity(intent);
                finish();
            }else if (i == 3) {
                confirmdel(preid.get(position),prename.get(position));
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Shows a centered, focusable popup that confirms the scan of the preset at position. When no
     * "bles" value is stored, Upload sends the user to BluetoothSearchView and finishes this
     * activity. Otherwise it loads that preset's item ids and starts CustomScanView. Either way
     * the popup is dismissed.
     */
    private void showScanNotification(int position) {
        try {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View popupSS = layoutInflater.inflate(R.layout.item_scannotice, findViewById(R.id.popup_scannotice));
            final PopupWindow dialog = new PopupWindow(popupSS, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            dialog.showAtLocation(popupSS, Gravity.CENTER, 0, 0);
            Button btnUpload = popupSS.findViewById(R.id.btn_upload_popup);
            btnUpload.setOnClickListener(view -> {
                if (blescn.equals("None")){
                    Intent intent = new Intent(CustomView.this, BluetoothSearchView.class);
                    intent.putExtra("kill",true);
                    startActivity(intent);
                    finish();
                }else{
                    // getdata must run before the intent is built, so that itemid holds this
                    // preset's items rather than those of a previous selection.
                    getdata(preid.get(position));
                    Intent intent = new Intent(CustomView.this, CustomScanView.class);
                    intent.putExtra("cusname", prename.get(position));
                    intent.putStringArrayListExtra("listscan",itemid);
                    startActivity(intent);
                }
                dialog.dismiss();
            });
            Button btnClose = popupSS.findViewById(R.id.btn_close_popup);
            btnClose.setOnClickListener(view -> dialog.dismiss());
        } catch (InflateException e) {
            Log.e("PopupError", "Failed to inflate layout for popup", e);
        } catch (Exception e) {
            Log.e("PopupError", "Failed to show popup", e);
        }
    }

    /**
     * Fills itemid with column 0 of every cusitem row whose cus_id equals cusid; with no matches
     * itemid stays empty and an empty scan list is passed on.
     */
    private void getdata(String cusid) {
        itemid.clear();

        try (DBCustom customdb = new DBCustom(this);
             SQLiteDatabase db = customdb.getWritableDatabase()) {
            Cursor cursor = db.rawQuery("SELECT * FROM cusitem WHERE cus_id = ?", new String[]{cusid});
            if (cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(0);
                    itemid.add(id);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("Custom Library Data", "Error fetching data", e);
        }
    }

    /**
     * Asks before deleting; only the positive button calls deletefun, and cancel leaves the
     * database untouched.
     */
    private void confirmdel(String id,String name){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        TextView tv_tit = SysFunc.popupheading(this,name);
        dialogBuilder.setCustomTitle(tv_tit);
        dialogBuilder.setMessage(this.getResources().getString(R.string.deletepreset));
        // Add delete and cancel buttons
        dialogBuilder.setPositiveButton(this.getResources().getString(R.string.delete), (dialog, whichButton) -> deletefun(id));
        dialogBuilder.setNegativeButton(this.getResources().getString(R.string.canc), (dialog, whichButton) -> dialog.cancel());

        // Create and show the dialog
        dialogBuilder.show();
    }

    /**
     * Removes the preset from customlib and its items from cusitem, both matched on cus_id, then
     * rebuilds the list so the removed row disappears, or the placeholder shows if none remain.
     */
    private void deletefun(String id) {
        try (DBCustom customdb = new DBCustom(this);
             SQLiteDatabase db = customdb.getWritableDatabase()) {
            db.delete("customlib", "cus_id LIKE ?", new String[]{id});
            db.delete("cusitem", "cus_id LIKE ?", new String[]{id});
        } catch (Exception ignored) {
            // Failures are ignored; the list is refreshed either way
        }
        listviewcre();
    }

    /**
     * Edits name and description in a dialog prefilled with the current values. On confirm, blank
     * fields fall back to localized defaults before updateprename writes them.
     */
    private void changePresetName(String id,String name,String des) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setCustomTitle(SysFunc.popupheading(this,this.getResources().getString(R.string.editpreset)));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // setPadding takes raw pixels, not density-independent units, so the visible padding
        // varies with screen density.
        int paddingInPx = 20;
        layout.setPadding(paddingInPx, paddingInPx, paddingInPx, paddingInPx);

        TextInputLayout nameInputLayout = new TextInputLayout(this);
        TextInputEditText nameInputText = new TextInputEditText(this);
        nameInputText.setText(name);
        nameInputText.setInputType(InputType.TYPE_CLASS_TEXT);
        nameInputLayout.addView(nameInputText);

        TextInputLayout desInputLayout = new TextInputLayout(this);
        TextInputEditText desInputText = new TextInputEditText(this);
        desInputText.setText(des);
        // The multi-line flag lets the description field take line breaks, unlike the single-line
        // name field.
        desInputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        desInputLayout.addView(desInputText);

        layout.addView(nameInputLayout);
        layout.addView(desInputLayout);
        dialogBuilder.setView(layout);
        dialogBuilder.setPositiveButton(this.getResources().getString(R.string.conf), (dialog, whichButton) -> {
            dialog.dismiss();
            // Input that is empty after trimming, such as "   ", becomes the createpre string
            // instead of an empty name.
            String str_nameSet = requireNonNull(nameInputText.getText()).toString().trim();
            if (str_nameSet.isEmpty()) {
                str_nameSet = this.getResources().getString(R.string.createpre);
            }
            String str_nameSet_Des = requireNonNull(desInputText.getText()).toString().trim();
            if (str_nameSet_Des.isEmpty()) {
                str_nameSet_Des = this.getResources().getString(R.string.nodes);
            }
            updateprename(id, str_nameSet, str_nameSet_Des);
        });

        dialogBuilder.setNegativeButton(this.getResources().getString(R.string.canc), (dialog, whichButton) -> dialog.dismiss());

        dialogBuilder.show();
    }

    /**
     * Writes the new name and description to the customlib row whose cus_id equals presetid, then
     * rebuilds the list to show the change.
     */
    private void updateprename(String presetid, String str_Name, String str_Des) {
        DBCustom customdb = new DBCustom(this);
        SQLiteDatabase customDB = customdb.getWritableDatabase();

        ContentValues c = new ContentValues();
        c.put("cus_name", str_Name);
        c.put("cus_des", str_Des);
        customDB.update("customlib", c, "cus_id = ?", new String[]{presetid});
        customDB.close();
        listviewcre();
    }
}
