/*
 * Shows one active library at a time, with its name, its description and an "n/total" counter,
 * drawn from library rows loaded once in onCreate. getdata fills two parallel lists of ids and
 * names, and currentIndex points into both. Swipes, the picker dialog and updateContent all move
 * or read that one index. The enter row and the enter button pass the current id and name to
 * LibraryListView. Back and the return button go to MainActivity and close this screen.
 */
package com.nortatra.newmandalascan;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

public class LibraryView extends AppCompatActivity {
    /**
     * Language index read from the "setting" preferences; getdata uses it to pick the name column
     * and SysFunc to pick the description text.
     */
    private int lang;
    /**
     * Ids of active libraries, in query order; entry i belongs to the same row as libname entry i.
     */
    private final ArrayList<String> libid = new ArrayList<>();
    private final ArrayList<String> libname = new ArrayList<>();
    private TextView textView;
    private TextView countlib;
    private TextView libTextView;
    /**
     * Position in libid and libname that is on screen, starting at the first loaded library.
     */
    private int currentIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = this.getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = prefs.getInt("lang", 0);
        // The language is applied before setContentView so the inflated layout uses it.
        SysFunc.setLang(LibraryView.this, lang);

        setContentView(R.layout.activity_library);
        ImageButton selectlistbtn = findViewById(R.id.selectlistbtn);
        selectlistbtn.setOnClickListener(v -> libpopup());
        // Must run before the first libname.get and libid.get below, which read index 0 of the
        // lists it fills.
        getdata();
        libTextView = findViewById(R.id.libTextView);
        libTextView.setText(libname.get(currentIndex));
        countlib = findViewById(R.id.libno);
        countlib.setText((currentIndex+1) + "/" + libid.size());
        textView = findViewById(R.id.textView);
        String des = SysFunc.getLibraryDes(LibraryView.this, lang, libid.get(currentIndex));
        // Four non-breaking spaces indent the first line of the description.
        textView.setText("\u00a0\u00a0\u00a0\u00a0" + des);
        RelativeLayout enterlist = findViewById(R.id.enterlist);
        enterlist.setOnClickListener(view -> {
            Intent intent = new Intent(LibraryView.this, LibraryListView.class);
            intent.putExtra("libid", libid.get(currentIndex));
            intent.putExtra("libname", libname.get(currentIndex));
            startActivity(intent);
        });

        SysFunc.showSnackbar(findViewById(android.R.id.content), getResources().getString(R.string.swipenotice));
        SysScrollView scrollView = findViewById(R.id.sysScrollView);
        scrollView.setOnSwipeListener(new SysScrollView.OnSwipeListener() {
            @Override
            public void onSwipeLeft() {
                // Stops at the last entry; with 3 libraries, a swipe at index 2 leaves the counter
                // at "3/3".
                if (currentIndex < libid.size() - 1) {
                    currentIndex++;
                    updateContent();
                }
            }
            @Override
            public void onSwipeRight() {
                // Stops at index 0, so the counter never goes below "1/total".
                if (currentIndex > 0) {
                    currentIndex--;
                    updateContent();
                }
            }
        });
        FloatingActionButton toenterbtn = findViewById(R.id.toenterbtn);
        toenterbtn.setOnClickListener(view -> {
            Intent intent = new Intent(LibraryView.this, LibraryListView.class);
            intent.putExtra("libid", libid.get(currentIndex));
            intent.putExtra("libname", libname.get(currentIndex));
            startActivity(intent);
        });
        FloatingActionButton returnbtn = findViewById(R.id.returnbtn);
        returnbtn.setOnClickListener(view -> {
            startActivity(new Intent(LibraryView.this, MainActivity.class));
            finish();
        });
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                startActivity(new Intent(LibraryView.this, MainActivity.class));
                finish();
            }
        });
    }
    /**
     * Redraws name, description and counter from currentIndex; every change of the index goes
     * through here.
     */
    private void updateContent() {
        libTextView.setText(libname.get(currentIndex));
        String des = SysFunc.getLibraryDes(LibraryView.this, lang, libid.get(currentIndex));
        textView.setText("\u00a0\u00a0\u00a0\u00a0" + des);
        countlib.setText((currentIndex+1) + "/" + libid.size());
    }
    private void getdata() {
        // Clearing first means a second call replaces the lists instead of adding duplicates.
        libid.clear();
        libname.clear();
        try (DBLibrary dataBase = new DBLibrary(this);
             SQLiteDatabase db = dataBase.getWritableDatabase()) {
            Cursor cursor = db.rawQuery("SELECT * FROM library", null);
            if (cursor.moveToFirst()) {
                do {
                    String sta = cursor.getString(1);
                    // Only rows whose second column is "1" are listed, and the others are skipped.
                    if ("1".equals(sta)) {
                        String id = cursor.getString(0);
                        // name columns start at index 2, one per language
                        String name = cursor.getString(lang+2);
                        libid.add(id);
                        libname.add(name);
                    }
                } while (cursor.moveToNext());
            }
            // The cursor is closed here; the try-with-resources block closes the helper and the
            // database.
            cursor.close();
        } catch (Exception e) {
            // On failure the lists keep whatever rows were added before the error.
            Log.e("LibraryPulling", "Error fetching data", e);
        }
    }

    private void libpopup() {
        int listfont = R.layout.itemlist_menu;
        String heading = getResources().getString(R.string.library);
        // Items follow libname order, so the clicked position "which" is a valid index into both
        // lists.
        CharSequence[] items = libname.toArray(new CharSequence[0]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView title = SysFunc.popupheading(this, heading);
        builder.setCustomTitle(title);
        builder.setAdapter(new SysFunc.PopupDialogCustomAdapter(this, listfont, items), (dialog, which) -> {
            dialog.dismiss();
            currentIndex = which;
            updateContent();
        });
        builder.create();
        builder.show();
    }
}
