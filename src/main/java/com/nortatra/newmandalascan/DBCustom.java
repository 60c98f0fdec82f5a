package com.nortatra.newmandalascan;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The user's custom libraries (customlib) and their items (cusitem), empty at first.
 */
public class DBCustom extends SQLiteOpenHelper {

    public DBCustom(Context context) {
        super(context, "custom.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE customlib (cus_id INTEGER PRIMARY KEY AUTOINCREMENT, cus_name TEXT, cus_des TEXT, cus_date TEXT)");
        db.execSQL("CREATE TABLE cusitem (item_id INTEGER PRIMARY KEY AUTOINCREMENT, cus_id INTEGER, item_name TEXT, item_des TEXT)");
    }

    /**
     * Only version 1 exists, so there is nothing to upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
