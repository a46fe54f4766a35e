/*
 * Stores the dialer's calls in one SQLite table and reads them back in reverse insertion order.
 * Rows are ordered by the autoincrement _id rather than by time, so "newest first" means "_id
 * DESC". insertCallLog and both readers open the database through this helper on each call.
 */
package com.prirara.zeo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The dialer's own call history: one row per call, newest last.
 */
public class CallLogHelper extends SQLiteOpenHelper {

    static final String TABLE = "calllog";

    public CallLogHelper(Context context) {
        // Version 1 of "calllog.db"; onCreate builds the table the first time the file is opened.
        super(context, "calllog.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table " + TABLE + "(_id integer primary key autoincrement, number text, name text, type integer, duration text, time integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * type 1 is an outgoing call; duration is the call timer's "mm:ss".
     */
    public void insertCallLog(String number, String name, int type, String duration) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("name", name);
        values.put("type", type);
        values.put("duration", duration);
        // Milliseconds from the system clock; neither reader sorts or filters by it.
        values.put("time", System.currentTimeMillis());
        getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * The number of the last call, or "" when there is none.
     */
    public String getfirst_Contact() {
        // Sorting by _id DESC with limit "1" fetches only the newest row, and try-with-resources
        // closes the cursor on both return paths.
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"number"}, null, null, null, null, "_id DESC", "1")) {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    /**
     * Every call, newest first, each as {number, name, duration}.
     */
    public List<String[]> getCallLogs() {
        List<String[]> calls = new ArrayList<>();
        // Each row becomes {number, name, duration} in that column order, which
        // CallHistoryFragment reads as indexes 0, 1 and 2.
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"number", "name", "duration"}, null, null, null, null, "_id DESC")) {
            while (cursor.moveToNext()) {
                calls.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)});
            }
        }
        return calls;
    }
}
