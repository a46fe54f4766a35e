/*
 * Builds log tables from resource string-arrays through the DBHelper that AppContextProvider
 * created. getLogger and init therefore work only after that provider's onCreate has run.
 * getLogger returns a fresh wrapper around the context on every call, and each init call
 * overwrites both saved table lists.
 */
package app.ram.testlibrary;

import android.content.Context;
import android.content.res.Resources;

import app.ram.testlibrary.DataBase.DBHelper;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;

public class LogFactory {

	public static final int TYPE_COMMA_SEPERATED = 1;
	public static final int TYPE_JSON = 2;
	/** Marks an entry of the table list as a secondary table. */
	public static final String SECONDARY = "secondary:";

	private final Context context;

	private LogFactory(Context context) {
		this.context = context;
	}

	public static LogFactory getLogger(Context context) {
		return new LogFactory(context);
	}

	/**
	 * Creates the tables that the string-array tablesRes lists and records their names in the
	 * preferences. Each table's columns are the string-array named after it. An entry written
	 * "secondary:name" is a secondary table, whose rows point at primary rows.
	 */
	public void init(int tablesRes) {
		Resources res = context.getResources();
		DBHelper dbHelper = AppContextProvider.dbHelper;
		JSONArray primary = new JSONArray();
		JSONArray secondary = new JSONArray();
		// Holding the helper's lock keeps these table creations from interleaving with other code
		// that locks the same helper.
		synchronized (dbHelper) {
			for (String entry : res.getStringArray(tablesRes)) {
				// The marker is removed wherever it appears, so "secondary:calls" becomes table
				// "calls", whose columns are the string-array named "calls". An array that does
				// not exist resolves to id 0, and getStringArray then throws.
				String name = entry.replace(SECONDARY, "");
				ArrayList<String> columns = new ArrayList<String>(Arrays.asList(res.getStringArray(
						res.getIdentifier(name, "array", context.getPackageName()))));
				if (entry.startsWith(SECONDARY)) {
					dbHelper.createSecondTable(name, columns);
					secondary.put(name);
				} else {
					dbHelper.createDynamicTable(name, columns);
					primary.put(name);
				}
			}
		}
		// Both lists are written in one synchronous commit, and only after every table in the loop
		// was created.
		context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE).edit()
				.putString(Constants.TABLE_NAMES, primary.toString())
				.putString(Constants.SECONDARY_TABLE_NAMES, secondary.toString()).commit();
	}
}
