/*
 * Shows the lists of one library, one at a time, with swipes or a picker to move between them and
 * a button to scan the list on screen. onCreate reads the language and "bles" preferences, takes
 * libid and libname from the starting intent, and calls getdata to load that library's list ids
 * and names into two index-aligned lists. currentIndex selects the list on screen: the swipe
 * handlers and libpopup change it, the scan popup reads it, and updateContent redraws the name,
 * description and counter from it. Scanning loads the selected list's item ids into itemid and
 * passes them to LibraryScanView.
 */
package com.nortatra.newmandalascan;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

public class LibraryListView extends AppCompatActivity  {
    /**
     * Parallel to listname: position n in both refers to the same list row, and currentIndex
     * indexes into both.
     */
    private final ArrayList<String> listid = new ArrayList<>();
    private final ArrayList<String> listname = new ArrayList<>();
    private String libname;
    private String libid;
    private TextView libTextView;
    /**
     * Position of the list on screen, kept within 0 to listid.size() - 1 by the swipe bounds
     * checks and by the picker.
     */
    private int currentIndex = 0;
    private TextView countlib;
    private TextView textView;
    /**
     * Language index from preferences; it selects the name column in getdata and is passed to
     * SysFunc.getListDescription for the description.
     */
    private int lang;

    private final ArrayList<String> itemid = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = prefs.getInt("lang", 0);
        String blescn = prefs.getString("bles", "None");

        SysFunc.setLang(this,lang);

        Intent in = getIntent();
        libid = in.getStringExtra("libid");
        libname = in.getStringExtra("libname");

        setContentView(R.layout.activity_librarylist);

        ImageButton selectlistbtn = findViewById(R.id.selectlistbtn);
        selectlistbtn.setOnClickListener(view -> libpopup());

        FloatingActionButton returnbtn = findViewById(R.id.returnbtn);
        returnbtn.setOnClickListener(view->finish());

        // getdata must fill listid and listname before the views below read entry currentIndex
        // from them.
        getdata();
        TextView tv_libname = findViewById(R.id.listnameshow);
        tv_libname.setText(libname);

        libTextView = findViewById(R.id.libTextView);
        libTextView.setText(listname.get(currentIndex));
        countlib =  findViewById(R.id.libno);
        // Addition runs left to right, so currentIndex + 1 is summed before the string join: index
        // 0 of 5 lists shows "1/5".
        countlib.setText(currentIndex + 1 +"/"+ listid.size());

        // Initialize TextView for description
        textView = findViewById(R.id.textView);
        String listdesvalue = SysFunc.getListDescription(this,lang,listid.get(currentIndex));
        // Four non-breaking spaces act as a first-line indent for the description.
        String fordes = "\u00A0\u00A0\u00A0\u00A0"+listdesvalue;
        textView.setText(fordes);

        SysScrollView scrollView = findViewById(R.id.sysScrollView);
        scrollView.setOnSwipeListener(new SysScrollView.OnSwipeListener() {
            @Override
            public void onSwipeLeft() {
                if (currentIndex < listid.size() - 1) {
                    currentIndex++;
                    updateContent();
                }
            }
            @Override
            public void onSwipeRight() {
                if (currentIndex > 0) {
                    currentIndex--;
                    updateContent();
                }
            }
        });

        FloatingActionButton scanbtn = findViewById(R.id.scanbtn);
        // A different icon is shown when no "bles" value is stored, matching the click handler,
        // which then redirects to BluetoothSearchView.
        if (blescn.equals("None")){
            scanbtn.setImageResource(R.drawable.iconscang);
        }else {
            scanbtn.setImageResource(R.drawable.iconscan);
        }
        scanbtn.setOnClickListener(view -> {
            if (blescn.equals("None")){
                Intent intent = new Intent(LibraryListView.this, BluetoothSearchView.class);
                intent.putExtra("kill",true);
                startActivity(intent);
                finish();
            }else{
                showScanNotification();
            }
        });

        // Handle back button press using OnBackPressedDispatcher
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });

    }

    /**
     * Confirms the scan of the current list. Upload loads its item ids, then starts
     * LibraryScanView with the list name, the library id and those ids. Unlike the redirect
     * branch, this activity stays open.
     */
    private void showScanNotification() {
        try {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View popupSS = layoutInflater.inflate(R.layout.item_scannotice, findViewById(R.id.popup_scannotice));
            final PopupWindow dialog = new PopupWindow(popupSS, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            dialog.showAtLocation(popupSS, Gravity.CENTER, 0, 0);
            Button btnUpload = popupSS.findViewById(R.id.btn_upload_popup);
            btnUpload.setOnClickListener(view -> {
                getitems(listid.get(currentIndex));
                Intent intent = new Intent(LibraryListView.this, LibraryScanView.class);
                intent.putExtra("listname", listname.get(currentIndex));
                intent.putExtra("libid", libid);
                intent.putStringArrayListExtra("listscan",itemid);
                startActivity(intent);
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
     * Redraws the name, description and counter for currentIndex; callers change currentIndex
     * first and then call this.
     */
    private void updateContent() {
        libTextView.setText(listname.get(currentIndex));

        String listdesvalue = SysFunc.getListDescription(this,lang,listid.get(currentIndex));
        String fordes = "\u00A0\u00A0\u00A0\u00A0"+listdesvalue;
        textView.setText(fordes);

        countlib.setText(currentIndex + 1 +"/"+ listid.size());
    }

    /**
     * Loads this library's lists by lib_id. Column 0 is the id and the name column is 2 + lang, so
     * lang 0 reads column 2 and lang 1 reads column 3.
     */
    private void getdata( ) {
        listid.clear();
        listname.clear();

        try (DBLibrary librarydb = new DBLibrary(this);
             SQLiteDatabase db = librarydb.getWritableDatabase()) {
            Cursor cursor = db.rawQuery("SELECT * FROM list WHERE lib_id = ?", new String[]{libid});
            if (cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(0);
                    String name = cursor.getString(2 + lang);

                    listid.add(id);
                    listname.add(name);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("ListPulling", "Error fetching data", e);
        }
    }

    /**
     * Fills itemid with column 0 of every item row whose list_id is id; it is cleared first so
     * that repeated scans do not pile up items.
     */
    private void getitems( String id ) {
        itemid.clear();

        try (DBLibrary librarydb = new DBLibrary(this);
             SQLiteDatabase db = librarydb.getWritableDatabase()) {
            Cursor cursor = db.rawQuery("SELECT * FROM item WHERE list_id = ?", new String[]{id});
            if (cursor.moveToFirst()) {
                do {
                    String liid = cursor.getString(0);
                    itemid.add(liid);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("ListPulling", "Error fetching data", e);
        }
    }

    /**
     * Lists every list name in a picker. Because applist is built from listname in order, the
     * chosen index i is assigned straight to currentIndex.
     */
    private void libpopup() {
        final CharSequence[] applist = listname.toArray(new CharSequence[0]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(SysFunc.popupheading(this,libname));
        ListAdapter arrayAdapter = new SysFunc.PopupDialogCustomAdapter(this, R.layout.itemlist_menu, applist);
        builder.setAdapter(arrayAdapter, (dialogInterface, i) -> {
            dialogInterface.dismiss();
            currentIndex = i;
            updateContent();
        });
        builder.create();
        builder.show();
    }
}
