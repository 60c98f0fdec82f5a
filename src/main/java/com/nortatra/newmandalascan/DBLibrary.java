/*
 * Opens library.db at version 1. The tables are built on the first open that finds no database,
 * not in the constructor. onCreate runs the whole script in one transaction: an unreadable asset
 * or a failing statement throws, and the transaction ends without being marked successful, so no
 * half-built tables remain. onUpgrade drops all three tables and runs onCreate again.
 */
package com.nortatra.newmandalascan;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The shipped library: tables library, list and item, created from the asset library.sql.
 */
public class DBLibrary extends SQLiteOpenHelper {
    /**
     * Kept so onCreate, which runs later at the first open, can reach the assets.
     */
    private final Context context;

    public DBLibrary(Context context) {
        super(context, "library.db", null, 1);
        this.context = context;
    }

    /**
     * Runs library.sql one statement at a time; a statement ends at a ';' closing a line.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.beginTransaction();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("library.sql"), StandardCharsets.UTF_8))) {
            StringBuilder statement = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // The newline is kept so that a "--" comment ends at its own line and does not
                // swallow the next one.
                statement.append(line).append('\n');
                // A ';' inside a line does not end a statement, and text after the last closing
                // ';' is never run.
                if (line.trim().endsWith(";")) {
                    db.execSQL(statement.toString());
                    statement.setLength(0);
                }
            }
            db.setTransactionSuccessful();
        } catch (IOException e) {
            // Wrapped so the failure propagates, and the finally block ends the transaction
            // without committing.
            throw new RuntimeException(e);
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS library");
        db.execSQL("DROP TABLE IF EXISTS list");
        db.execSQL("DROP TABLE IF EXISTS item");
        onCreate(db);
    }
}
