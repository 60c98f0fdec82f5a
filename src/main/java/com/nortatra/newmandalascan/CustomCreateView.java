/*
 * An Android screen for building a custom item list, kept as two index-aligned lists of names and
 * descriptions. The list starts empty, or is loaded from cusitem rows when a presetid extra is
 * passed. Items are added by typing them in, or through three chained dialogs that walk the
 * library, list and item tables of DBLibrary. Tapping an item offers its description or its
 * removal. Saving, from the save button or the back gesture, needs a non-empty list. It writes a
 * customlib row plus one cusitem row per item, then returns to CustomView.
 */
package com.nortatra.newmandalascan;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

public class CustomCreateView extends AppCompatActivity {

    //set setting values
    private int lang;

    /**
     * presetid being null means a new preset is being built. A non-null value means an existing
     * preset is being edited: its items are loaded on start, and on save its old rows are deleted
     * before the list is written again.
     */
    private String presetid;
    private String presetnames;
    private String presetdes;

    //set ListView name
    private ListView list_viewcate;

    /**
     * These three lists are index-aligned and hold only the rows shown by the most recent
     * item-picker dialog. itemlisting clears and refills them, so a dialog's checked positions
     * index straight into them.
     */
    private final ArrayList<String> itemidlist = new ArrayList<>();
    private final ArrayList<String> itemnamelist = new ArrayList<>();
    private final ArrayList<String> itemdeslist = new ArrayList<>();

    /**
     * These are index-aligned pairs for the library and list dialogs. Position `which` in a dialog
     * picks the id at the same index.
     */
    private final ArrayList<String> libidlist = new ArrayList<>();
    private final ArrayList<String> libnamelist = new ArrayList<>();
    private final ArrayList<String> listidlist = new ArrayList<>();
    private final ArrayList<String> listnamelist = new ArrayList<>();
    /**
     * itemname and itemdes form the preset being edited. Every add and remove touches both at the
     * same index, because saving, the description popup and removal all read them by one shared
     * position.
     */
    private final ArrayList<String> itemname = new ArrayList<>();
    private final ArrayList<String> itemdes = new ArrayList<>();

    @SuppressLint({"NonConstantResourceId", "StringFormatInvalid"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //get data from setting
        SharedPreferences settings = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        // The lang value picks the language passed to SysFunc.setLang. Later it is added to 2 to
        // choose the localized name column in DBLibrary queries.
        lang = settings.getInt("lang",0);
        //set language
        SysFunc.setLang(CustomCreateView.this, lang);

        //get data from intent
        Intent intent = getIntent();
        presetid = intent.getStringExtra("presetid");
        presetnames = intent.getStringExtra("presetname");
        presetdes = intent.getStringExtra("presetdes");

        //set view to main_layout page
        setContentView(R.layout.activity_customcreate);

        FloatingActionButton returnBTN = findViewById(R.id.returnbtn);
        returnBTN.setOnClickListener(v -> {
            Intent returnIntent = new Intent(CustomCreateView.this, CustomView.class);
            startActivity(returnIntent);
            finish();
        });

        FloatingActionButton saveBTN = findViewById(R.id.savebtn);
        // An empty list is never saved; a snackbar appears instead. For an edit, the intent's
        // original name and description are reused without asking the user again.
        saveBTN.setOnClickListener(v -> {
            //insert into database
            if (!itemname.isEmpty()){
                if (presetid != null){
                    deletefun(presetid);
                    listsavetodb(presetnames, presetdes);
                }else{
                    insertPresetName();
                }
            }else{
                SysFunc.showSnackbar(findViewById(android.R.id.content),getResources().getString(R.string.presetempty));
            }
        });
        //set list view
        list_viewcate = findViewById(R.id.listview);

        //add new library
        ImageButton addnew = findViewById(R.id.addnewbtn);
        addnew.setOnClickListener(view -> popupLibrary());

        //add new item
        ImageButton addfreq = findViewById(R.id.addfreq);
        addfreq.setOnClickListener(view -> insertNewItem());

        //load existing preset
        if (presetid != null){
            TextView presetnameshow = findViewById(R.id.presetnameshow);
            presetnameshow.setText(presetnames);
            // getpresetinfo must fill the lists before listviewcre builds the adapter, or the
            // edited preset would show as empty.
            getpresetinfo();
            listviewcre();
        }

        // Back runs the same save logic as the save button. With an empty list it only shows the
        // snackbar, so the screen stays open. For a new preset the name dialog appears, and
        // cancelling it also leaves the screen open.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (!itemname.isEmpty()){
                    if (presetid != null){
                        deletefun(presetid);
                        listsavetodb(presetnames, presetdes);
                    }else{
                        insertPresetName();
                    }
                }else{
                    SysFunc.showSnackbar(findViewById(android.R.id.content),getResources().getString(R.string.presetempty));
                }
            }
        });
    }

    private void getpresetinfo(){
        try (DBCustom dbCustom = new DBCustom(this);
             SQLiteDatabase db = dbCustom.getWritableDatabase()) {
            // Columns are read by position: index 2 is taken as the item name and index 3 as its
            // description, in the row order the query returns.
            Cursor cursor = db.rawQuery("SELECT * FROM cusitem WHERE cus_id = ?", new String[]{presetid});
            if (cursor.moveToFirst()) {
                do {
                    @SuppressLint("Range") String name = cursor.getString(2);
                    @SuppressLint("Range") String des = cursor.getString(3);

                    itemname.add(name);
                    itemdes.add(des);

                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception exception) {
            Log.e("Custom Library Data", "Error fetching data", exception);
        }
    }

    private void listviewcre(){
        // A new adapter is built over the shared itemname list on each call. Every change to the
        // list calls this method again to redraw it, and the click listener maps the tapped
        // position back to the same index.
        SysFunc.CustomAdapterIconLibrary customAdapterLibrary = new SysFunc.CustomAdapterIconLibrary(this, itemname);
        list_viewcate.setAdapter(customAdapterLibrary);
        list_viewcate.invalidate();
        // Set up item click listener
        list_viewcate.setOnItemClickListener((parent, view, position, id) ->
            itemoption(itemname.get(position), position)
        );
    }

    private void popupLibrary(){
        // The lists are cleared so that a reopened dialog's positions match only the freshly read
        // rows.
        libidlist.clear();
        libnamelist.clear();

        try (DBLibrary dbLibrary = new DBLibrary(this);
             SQLiteDatabase db = dbLibrary.getWritableDatabase()) {
            Cursor cursor = db.rawQuery("SELECT * FROM library", null);
            if (cursor.moveToFirst()) {
                do {
                    @SuppressLint("Range") String libid = cursor.getString(0);
                    // The name column is chosen as 2 + lang, so lang 0 reads column 2 and lang 1
                    // reads column 3. The id always comes from column 0.
                    @SuppressLint("Range") String libname = cursor.getString(2 + lang);

                    libidlist.add(libid);
                    libnamelist.add(libname);

                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception exception) {
            Log.e("Lib Pulling Data", "Error fetching data", exception);
        }

        // The array keeps libnamelist's order, so the position the dialog reports indexes
        // libidlist for the matching id.
        final CharSequence[] namelist = libnamelist.toArray(new CharSequence[0]);

        AlertDialog.Builder builder = new AlertDialog.Builder(CustomCreateView.this);
        builder.setCustomTitle(SysFunc.popupheading(CustomCreateView.this,getResources().getString(R.string.library)));
        SysFunc.PopupDialogCustomAdapter adapter = new SysFunc.PopupDialogCustomAdapter(CustomCreateView.this, R.layout.itemlist_menu, namelist);
        builder.setAdapter(adapter, (dialog, which) -> {
            dialog.dismiss();
            // Picking a library opens the next level, passing the library's display name as the
            // dialog heading.
            listing(libnamelist.get(which), libidlist.get(which));
        });
        builder.create();
        builder.show();
    }

    public void listing(String heading, String libid) {
        listidlist.clear();
        listnamelist.clear();

        try (DBLibrary dbLibrary = new DBLibrary(this);
             SQLiteDatabase db = dbLibrary.getWritableDatabase()) {
            // Only lists belonging to the chosen library id are shown, and their names use the
            // same 2 + lang column rule.
            Cursor cursor = db.rawQuery("SELECT * FROM list WHERE lib_id = ?", new String[]{libid});
            if (cursor.moveToFirst()) {
                do {
                    @SuppressLint("Range") String listid = cursor.getString(0);
                    @SuppressLint("Range") String listname = cursor.getString(2 + lang);

                    listidlist.add(listid);
                    listnamelist.add(listname);

                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception exception) {
            Log.e("List Data", "Error fetching data", exception);
        }

        final CharSequence[] namelist = listnamelist.toArray(new CharSequence[0]);

        AlertDialog.Builder builder = new AlertDialog.Builder(CustomCreateView.this);
        builder.setCustomTitle(SysFunc.popupheading(CustomCreateView.this,heading));
        SysFunc.PopupDialogCustomAdapter adapter = new SysFunc.PopupDialogCustomAdapter(CustomCreateView.this, R.layout.itemlist_menu, namelist);
        builder.setAdapter(adapter, (dialog, which) -> {
            dialog.dismiss();
            // Picking a list opens the item picker for that list id.
            itemlisting(listnamelist.get(which), listidlist.get(which));
        });
        builder.create();
        builder.show();
    }

    public void  itemlisting(String heading, String listid) {
        itemidlist.clear();
        itemnamelist.clear();
        itemdeslist.clear();

        try (DBLibrary dbLibrary = new DBLibrary(this);
             SQLiteDatabase db = dbLibrary.getWritableDatabase()) {
            // Items are filtered by list id. Ids and localized names fill the aligned item lists.
            Cursor cursor = db.rawQuery("SELECT * FROM item WHERE list_id = ?", new String[]{listid});
            if (cursor.moveToFirst()) {
                do {
                    @SuppressLint("Range") String itemid = cursor.getString(0);
                    @SuppressLint("Range") String itemname = cursor.getString(2 + lang);

                    itemidlist.add(itemid);
                    itemnamelist.add(itemname);

                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception exception) {
            Log.e("Item Data", "Error fetching data", exception);
        }

        // Descriptions are fetched one per id, in id order, so itemdeslist lines up with
        // itemnamelist by index.
        for (String itemid: itemidlist){
            //get description for each item
            String description = SysFunc.getItemDescription(CustomCreateView.this, lang, itemid);
            itemdeslist.add(description);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(CustomCreateView.this);
        builder.setCustomTitle(SysFunc.popupheading(CustomCreateView.this,heading));
        ListView listView = new ListView(this);
        //get name in to charrsequnce
        final CharSequence[] listdata = itemnamelist.toArray(new CharSequence[0]);

        // The adapter tracks check states, which the positive button reads back as positions in
        // listdata.
        SysFunc.PopupDialogCustomAdapterColor adapter = new SysFunc.PopupDialogCustomAdapterColor(this, listdata);
        listView.setAdapter(adapter);
        builder.setView(listView);
        // Set up the buttons
        builder.setPositiveButton(getResources().getString(R.string.addselected), (dialog, which) -> {

            // The keys are checked positions, and entries whose value is false are skipped. For
            // example, checking rows 0 and 2 appends itemnamelist[0] and [2] with their
            // descriptions. Nothing stops an item already in the preset from being appended a
            // second time.
            SparseBooleanArray checkedItems = adapter.getCheckedItems();
            // Handle the selected items here
            for (int i = 0; i < checkedItems.size(); i++) {
                int itemIndex = checkedItems.keyAt(i);
                if (checkedItems.valueAt(i)) {
                    itemname.add(itemnamelist.get(itemIndex));
                    itemdes.add(itemdeslist.get(itemIndex));
                }
            }
            // The main list is redrawn only after all selected items have been appended.
            listviewcre();
        });
        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> dialog.dismiss());
        builder.create();
        builder.show();
    }

    private void insertPresetName(){
        // A new preset is named through this dialog. Saving happens only on confirm, and
        // cancelling leaves the item list untouched.
        AlertDialog.Builder builder = new AlertDialog.Builder(CustomCreateView.this);
        builder.setCustomTitle(SysFunc.popupheading(CustomCreateView.this, getResources().getString(R.string.cuslibrary)));
        // Create a layout to hold the TextInputLayout
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(20, 20, 20, 20);

        TextInputLayout inputLayout = new TextInputLayout(this);
        TextInputEditText presetname= new TextInputEditText(this);
        presetname.setHint(getResources().getString(R.string.createpre));
        presetname.setInputType(InputType.TYPE_CLASS_TEXT);
        inputLayout.addView(presetname);

        TextInputLayout inputLayoutdes = new TextInputLayout(this);
        TextInputEditText presetnamedes= new TextInputEditText(this);
        presetnamedes.setHint(getResources().getString(R.string.libdes));
        presetnamedes.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        inputLayoutdes.addView(presetnamedes);

        layout.addView(inputLayout);
        layout.addView(inputLayoutdes);

        builder.setView(layout);
        // Set up the buttons
        builder.setPositiveButton(getResources().getString(R.string.conf), (dialog, which) -> {
            dialog.dismiss();
            // A blank name falls back to the createpre hint text, and a blank description to the
            // nodes string, so the row never gets empty text.
            String preName = Objects.requireNonNull(presetname.getText()).toString().trim();
            if (preName.isEmpty()){
                preName = getResources().getString(R.string.createpre);
            }
            String preDes = Objects.requireNonNull(presetnamedes.getText()).toString().trim();
            if (preDes.isEmpty()){
                preDes = getResources().getString(R.string.nodes);
            }

            listsavetodb(preName, preDes);
        });
        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> dialog.dismiss());
        builder.show();
    }
    private void listsavetodb(String preset, String preDes){
        //get date
        SimpleDateFormat dt = new SimpleDateFormat("MMMM dd, yyyy HH:mm");
        Date date = new Date();
        String currentTime = dt.format(date);

        DBCustom dbCustom = new DBCustom(CustomCreateView.this);
        SQLiteDatabase db = dbCustom.getWritableDatabase();
        ContentValues insertValues = new ContentValues();
        insertValues.put("cus_name",preset);
        insertValues.put("cus_des",preDes);
        insertValues.put("cus_date",currentTime);
        // The customlib row is inserted first so that its id can be found for the item rows.
        db.insert("customlib",null,insertValues);

        //get last id
        int lastIndex = 0;
        // This scans every customlib row and keeps column 0 of the last one the cursor returns,
        // which is taken as the id of the row just inserted. If the read throws, lastIndex keeps 0
        // or the last value read.
        try{

            Cursor cursor = db.rawQuery("SELECT * FROM customlib", null);

            if (cursor.moveToFirst()) {
                do {
                    lastIndex = cursor.getInt(0);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception exception) {
            // keep the last id read so far
        }
        // Each item becomes one cusitem row tied to lastIndex, pairing itemname and itemdes at the
        // same index.
        for (int i = 0; i < itemname.size(); i++){
            ContentValues insertItem = new ContentValues();
            insertItem.put("cus_id",lastIndex);
            insertItem.put("item_name",itemname.get(i));
            insertItem.put("item_des",itemdes.get(i));
            db.insert("cusitem",null,insertItem);
        }
        // The database is closed before leaving. The screen then starts CustomView and finishes
        // itself, so it is not left on the back stack.
        db.close();

        Intent returnIntent = new Intent(CustomCreateView.this, CustomView.class);
        startActivity(returnIntent);
        finish();
    }

    private void insertNewItem(){
        // An item is added by hand through this dialog, without touching DBLibrary.
        AlertDialog.Builder builder = new AlertDialog.Builder(CustomCreateView.this);
        builder.setCustomTitle(SysFunc.popupheading(CustomCreateView.this,getResources().getString(R.string.newitemhead)));
        // Create a layout to hold the TextInputLayout
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(20, 20, 20, 20);

        TextInputLayout inputLayout = new TextInputLayout(this);
        TextInputEditText nameInputText= new TextInputEditText(this);
        nameInputText.setHint(getResources().getString(R.string.newitem));
        nameInputText.setInputType(InputType.TYPE_CLASS_TEXT);
        inputLayout.addView(nameInputText);

        TextInputLayout inputLayoutdes = new TextInputLayout(this);
        TextInputEditText desInputText= new TextInputEditText(this);
        desInputText.setHint(getResources().getString(R.string.newitemdes));
        desInputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        inputLayoutdes.addView(desInputText);

        layout.addView(inputLayout);
        layout.addView(inputLayoutdes);

        builder.setView(layout);
        // Set up the buttons
        builder.setPositiveButton(getResources().getString(R.string.conf), (dialog, which) -> {
            dialog.dismiss();
            String newName = Objects.requireNonNull(nameInputText.getText()).toString().trim();
            // A blank name falls back to the newitemhead text and a blank description to nodes, so
            // both lists grow by exactly one entry.
            if (newName.isEmpty()){
                newName = getResources().getString(R.string.newitemhead);
            }
            String newDes = Objects.requireNonNull(desInputText.getText()).toString().trim();
            if (newDes.isEmpty()){
                newDes = getResources().getString(R.string.nodes);
            }
            itemname.add(newName);
            itemdes.add(newDes);
            listviewcre();
        });
        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * Here i is the item's position in itemname. Option 0 shows its description and option 1
     * removes it.
     */
    private void itemoption(String name, int i){
        final CharSequence[] items = {
                getResources().getString(R.string.des),
                getResources().getString(R.string.removeop)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(CustomCreateView.this);
        builder.setCustomTitle(SysFunc.popupheading(CustomCreateView.this, name));
        SysFunc.PopupDialogCustomAdapter adapter = new SysFunc.PopupDialogCustomAdapter(CustomCreateView.this, R.layout.itemlist_menu, items);
        builder.setAdapter(adapter, (dialog, which) -> {
            dialog.dismiss();
            switch (which) {
                case 0:
                    //item description popup
                    showdescription(i);
                    break;
                case 1:
                    // Removing from both lists at the same index keeps names and descriptions
                    // paired, and the redraw keeps list positions in step.
                    itemname.remove(i);
                    itemdes.remove(i);
                    listviewcre();
                    break;
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * This removes the preset's customlib row and all of its cusitem rows by cus_id. Failures are
     * swallowed, so the caller goes on to write the new rows either way.
     */
    private void deletefun(String cusid){
        try (DBCustom dbCustom = new DBCustom(CustomCreateView.this);
             SQLiteDatabase db = dbCustom.getWritableDatabase()) {
            // LIKE with the id as a pattern that has no wildcards matches rows whose cus_id text
            // equals it.
            String whereClause = "cus_id" + " LIKE ?";
            db.delete("customlib", whereClause, new String[]{cusid});
            db.delete("cusitem", whereClause, new String[]{cusid});
        } catch (Exception exception) {
            // deletion failures are ignored
        }
        // The list is redrawn from the in-memory items, which are unaffected by the database
        // delete.
        listviewcre();
    }

    /**
     * The popup shows the name and description at position i in a centered, focusable window that
     * the close button dismisses. Any exception while inflating or showing it is swallowed.
     */
    private void showdescription(int i){
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View customView = inflater.inflate(R.layout.item_dialogfreqdescription, findViewById(R.id.popup_desitem));

            // Create the popup window
            final PopupWindow popupWindow = new PopupWindow(customView, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, true);

            // Display the popup window
            popupWindow.showAtLocation(customView, Gravity.CENTER, 0, 0);

            // Find the heading and description TextViews in the custom view
            TextView headingTextView = customView.findViewById(R.id.heading);
            // The heading and body come from the same index in the two aligned lists.
            headingTextView.setText(itemname.get(i));

            TextView  desTextView = customView.findViewById(R.id.descriptiontxt);
            desTextView.setText(itemdes.get(i));

            Button btnClosePopup = customView.findViewById(R.id.btn_close_popup);
            btnClosePopup.setOnClickListener(v -> popupWindow.dismiss());
        } catch (Exception e) {
            // popup failures are ignored
        }
    }
}
