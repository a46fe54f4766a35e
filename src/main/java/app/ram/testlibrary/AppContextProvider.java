/*
 * Runs as a content provider, so Android creates it and calls its onCreate before the app's
 * activities start. That makes the static context, database helper and session id ready before the
 * log library calls for them. The provider serves no data: query, insert, update, delete and
 * getType give fixed empty answers.
 */
package app.ram.testlibrary;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.ram.testlibrary.DataBase.DBHelper;

/**
 * Created before the first activity, it hands the log library its context and database, and opens
 * a new log session for this run of the process.
 */
public class AppContextProvider extends ContentProvider {

	public static Context appContext;
	public static DBHelper dbHelper;
	public static String last_session_id;

	@Override
	public boolean onCreate() {
		// The application context lives as long as the process, so keeping it in a static field
		// ties it to no single screen.
		appContext = getContext().getApplicationContext();
		dbHelper = new DBHelper(appContext);
		// The session id is the clock's millisecond count as decimal text. It is inserted before
		// the read below so that the last session id can be this run's.
		dbHelper.insertSessionId(System.currentTimeMillis() + "");
		last_session_id = dbHelper.getLastSessionId();
		// Returning true tells Android the provider loaded.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
