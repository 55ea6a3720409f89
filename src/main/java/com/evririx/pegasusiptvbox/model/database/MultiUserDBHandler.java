/*
 * Keeps logged-in users in one SQLite table of text columns with an autoincrement id. addUser
 * inserts a row without checking for an equal one, so callers check userExists first to avoid
 * duplicates. getUserDetails finds a user only when all six values match exactly. addUser takes
 * serverUrl before type, while the lookups take type before serverUrl.
 */
package com.evririx.pegasusiptvbox.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The users that have logged in on this device.
 */
public class MultiUserDBHandler extends SQLiteOpenHelper {

    private static final String TABLE_USERS = "users";
    /**
     * The order of these placeholders fixes the order of the values bound in getUserDetails.
     */
    private static final String MATCH = "name = ? AND username = ? AND password = ? AND portal = ? AND type = ? AND serverurl = ?";

    public MultiUserDBHandler(Context context) {
        super(context, "multiuser.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT ids start at 1, so no row has the id -1, which is the lookup's not-found
        // value.
        db.execSQL("CREATE TABLE " + TABLE_USERS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, username TEXT, password TEXT, portal TEXT, type TEXT, serverurl TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addUser(String name, String username, String password, String portal, String serverUrl, String type) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("username", username);
        values.put("password", password);
        values.put("portal", portal);
        values.put("type", type);
        values.put("serverurl", serverUrl);
        getWritableDatabase().insert(TABLE_USERS, null, values);
    }

    public boolean userExists(String name, String username, String password, String portal, String type, String serverUrl) {
        return getUserDetails(name, username, password, portal, type, serverUrl) != -1;
    }

    // The id of the user that matches all six, or -1
    public int getUserDetails(String name, String username, String password, String portal, String type, String serverUrl) {
        try (Cursor cursor = getReadableDatabase().query(TABLE_USERS, new String[]{"id"}, MATCH,
                new String[]{name, username, password, portal, type, serverUrl}, null, null, null)) {
            // With several equal rows, the first row the cursor returns wins. An empty cursor
            // gives -1, and the try block closes the cursor either way.
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        }
    }
}
