/*
 * Stores app logs in SQLite: a session table, a normal_log table, primary tables created at
 * runtime with sid and logl columns, and secondary tables linked to a primary row by f_tbl_name
 * and f_tbl_id. The names of runtime tables come from shared preferences as JSON arrays under
 * TABLE_NAMES and SECONDARY_TABLE_NAMES, and the delete and export methods loop over those lists.
 * Most methods wrap their work in open() and close(). A few use db directly and rely on a caller
 * having opened it. Exports turn cursors into newline-joined JSON or comma text, with each row's
 * linked secondary rows nested inside it.
 */
package app.ram.testlibrary.DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import app.ram.testlibrary.AppContextProvider;
import app.ram.testlibrary.Constants;
import app.ram.testlibrary.LogFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBHelper extends DBUtils {

	public Context context;
	/**
	 * Each list-based insert compiles a new statement here and closes it before returning, so no
	 * statement is held between calls.
	 */
	SQLiteStatement insertStatement;

	public DBHelper(Context context) {
		super(context);
		this.context = context;
	}
	
	/**--------------------------------------------------------------
	 *    This function is for inserting the values to secondary table
	 *----------------------------------------------------------------
	 */
	public void insertSecondtableValues(String tablename, ContentValues contentvalues)
	{
		open();
		insert(tablename, null, contentvalues);
		close();
	}
	
	/**
	 * Deletes, from every listed secondary table, the rows linked to one primary row: f_tbl_id is
	 * that row's _id and f_tbl_name is its table. It uses db without opening it, so the caller
	 * must have called open(). A malformed preference string stops the loop, and the exception is
	 * only printed.
	 */
	private void eraseSecondarySessionDetail(String f_id,String table_name)
	{
		SharedPreferences settings = context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
		String jsonString = settings.getString(Constants.SECONDARY_TABLE_NAMES, "");
		if(jsonString!="")
		{
			try {
				JSONArray json = new JSONArray(jsonString);
				for (int i = 0; i < json.length(); i++) {
					delete(json.getString(i), "f_tbl_id=? AND f_tbl_name=?", new String[] { f_id,table_name });
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs the linked-row query on each secondary table, with tablename and session_id as the
	 * f_tbl_name and f_tbl_id arguments. Each cursor is closed at once, and the method returns an
	 * empty string in every case.
	 */
	public String convertJsonArrayFrromSecondary(String tablename,String session_id)
	{		
		JSONArray secondaryjsonArray = new JSONArray();
		String jsonString;
		SharedPreferences settings = context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
		jsonString = settings.getString(Constants.SECONDARY_TABLE_NAMES, "");
		if(jsonString!="")
		{
			try {
				JSONArray json = new JSONArray(jsonString);
				for (int i = 0; i < json.length(); i++) {
						String selectQuery="SELECT * FROM "+json.getString(i)+" WHERE f_tbl_name = ? AND f_tbl_id = ?";
						open();
						db.rawQuery(selectQuery, new String[] { tablename, session_id }).close();
						close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
		return "";
	}
	
	/**
	 * For every row of tbl_name whose sid matches id, erases that row's linked secondary rows. It
	 * needs an open db.
	 */
	public void getSecondaryTableDetails(String id,String tbl_name)
	{		
		String selectQuery="SELECT * FROM "+tbl_name+" where sid=?";
		Cursor cursor=db.rawQuery(selectQuery, new String[] { id });	
		if(cursor!=null)
		{
			while(cursor.moveToNext())
			{
				eraseSecondarySessionDetail(cursor.getString(cursor.getColumnIndex("_id")), tbl_name);
			}		
			cursor.close();
		}
	}

	/**
	 * Removes every row tagged with this session id from each registered primary table. The order
	 * inside each table matters: secondary rows go first, because they are found through the
	 * primary _id values, which can no longer be looked up once those rows are deleted.
	 */
	public void eraseSessionDetail(String id) {
		SharedPreferences settings = context.getSharedPreferences(
				Constants.PREF_NAME, Context.MODE_PRIVATE);
		String jsonString = settings.getString(Constants.TABLE_NAMES, "");
		if (jsonString != "") {
			try {
				JSONArray json = new JSONArray(jsonString);
				for (int i = 0; i < json.length(); i++) {
					getSecondaryTableDetails(id,json.getString(i));
					delete(json.getString(i), "sid=?", new String[] { id });
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Empties the two fixed tables and every registered primary and secondary table; the tables
	 * stay, only their rows go. It then starts a fresh session so that later inserts have a
	 * current last_session_id. The deletes run on db as a caller has already opened it.
	 */
	public void EraseAll()
	{
		SharedPreferences settings = context.getSharedPreferences(
				Constants.PREF_NAME, Context.MODE_PRIVATE);
		String jsonString = settings.getString(Constants.TABLE_NAMES, "");
		delete("session_primary_tbl", null, null);
		delete("normal_log", null, null);
		if (jsonString != "") {
			try {
				JSONArray json = new JSONArray(jsonString);
				for (int i = 0; i < json.length(); i++) {
					delete(json.getString(i), null, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String secondaryjsonString = settings.getString(Constants.SECONDARY_TABLE_NAMES, "");
		if (secondaryjsonString != "") {
			try {
				JSONArray json = new JSONArray(secondaryjsonString);
				for (int i = 0; i < json.length(); i++) {
					delete(json.getString(i), null, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The new session's sid is the current time in milliseconds as text. last_session_id then
		// takes that row's autoincrement _id, not the sid text.
		AppContextProvider.dbHelper.insertSessionId(System.currentTimeMillis()+"");
		AppContextProvider.last_session_id = AppContextProvider.dbHelper.getLastSessionId();
	}

	/**
	 * Maps a session row's _id to its stored sid text, or returns "" when no row has that _id.
	 * Exports use it to replace sid values with this text.
	 */
	public String getSessionId(String session_id) {
		String selectquery = "select * from session_primary_tbl where _id =?";
		String sess_id = "";
		open();
		Cursor cursor = db.rawQuery(selectquery, new String[] { session_id });
		if (cursor != null && cursor.moveToFirst()) {
			try {
				sess_id = cursor.getString(cursor.getColumnIndex("sid"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		cursor.close();
		close();
		return sess_id;
	}

	/**
	 * Returns the highest _id in session_primary_tbl as text, or "" when the table is empty. List
	 * inserts store this _id in each row's sid column.
	 */
	public String getLastSessionId() {
		String selectquery = "select * from session_primary_tbl ORDER BY _id DESC LIMIT 1";
		String id = "";
		open();
		Cursor cursor = execRawQuery(selectquery);
		if (cursor != null && cursor.moveToFirst()) {
			try {
				id = cursor.getString(cursor.getColumnIndex("_id"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		cursor.close();
		close();
		return id;
	}

	
	/**
	 * Returns the _id of the newest row in tablename whose mtype equals the second argument, or ""
	 * when no row matches.
	 */
	public String getLastSessionTableId(String tablename,String session_id,Context context)
	{
		String selectquery = "select * from "+tablename+" WHERE mtype = ? ORDER  BY _id DESC LIMIT 1";
		String id = "";
		open();
		Cursor cursor = db.rawQuery(selectquery, new String[] { session_id });
		if (cursor != null && cursor.moveToFirst()) {
			try {
				id = cursor.getString(cursor.getColumnIndex("_id"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		cursor.close();
		close();
		return id;
	}

	/**
	 * Returns the newest _id of any table, or "" when it has no rows.
	 */
	public String getLastSessionDetails(String tablename) {
		String selectquery = "select * from "+tablename+" ORDER BY _id DESC LIMIT 1";
		String id = "";
		open();
		Cursor cursor = execRawQuery(selectquery);
		if (cursor != null && cursor.moveToFirst()) {
			try {
				id = cursor.getString(cursor.getColumnIndex("_id"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		cursor.close();
		close();
		return id;
	}
	
	/**
	 * Builds a parameterised insert from the column names and adds logl and sid at the end.
	 * Example with columns [a,b,c]: the column list becomes a,b,c,logl,sid and the placeholders
	 * ?,?,?,?,?; strings bind to slots 1 to 3, logl to slot 4 and last_session_id to slot 5. With
	 * one column [a], neither the loop nor the tail check adds anything, giving a,logl,sid.
	 * columns must hold at least one name, and strings match columns by position. Returns the new
	 * row id from executeInsert.
	 */
	public long insert(ArrayList<String> strings,ArrayList<String> columns,String tablename,String logl) {
		String s = columns.get(0)+",";
		String s1 = "?,";
		int i = 1;
		for(;i<columns.size()-1;i++){
			s = s+columns.get(i);
			s1 = s1+"?";
			s =s+",";
			s1 = s1+",";
		}
		if(i<columns.size())
		{
			s = s+columns.get(i)+",";
			s1 = s1+"?"+",";
		}
		s = s+"logl,";
		s1 = s1+"?,";
		s = s+"sid";
		s1 = s1+"?";
		String SQL = "insert into "+tablename+"("+s+")"+"values"+"("+s1+")";
		open();
		insertStatement = db.compileStatement(SQL);
		int idx=1;
		for(int j=0;j<strings.size();j++){
			insertStatement.bindString(idx,strings.get(j));
			idx = idx+1;
		}
		// These slots are counted from the number of columns, not from the number of strings bound
		// above.
		insertStatement.bindString(columns.size()+1, logl);
		insertStatement.bindString(columns.size()+2,AppContextProvider.last_session_id);
		long nRet = insertStatement.executeInsert();
		insertStatement.close();
		close();
		return nRet;
	}

	/* Here we handle the normal logs and the messages */
	public void insertNormalLog(String logl,String tag,String msg) {
		ContentValues contentvalues = new ContentValues();
		contentvalues.put("logl", logl);
		contentvalues.put("tag", tag);
		contentvalues.put("msg",msg);
		open();
		insert("normal_log", null, contentvalues);
		close();
	}

	/**
	 * Each session row pairs the given sid text with the insert time in milliseconds. Its
	 * autoincrement _id is what identifies the session elsewhere.
	 */
	public void insertSessionId(String sessionvalues) {
		ContentValues contentvalues = new ContentValues();
		contentvalues.put("sid", sessionvalues);
		contentvalues.put("time",System.currentTimeMillis());
		open();
		insert("session_primary_tbl", null, contentvalues);
		close();
	}

	public void updteValues(String table_name, ContentValues contentvalues,String id) {
		open();
		update(table_name, contentvalues, "_id=?",
				new String[] { id });
		close();
	}

	/**
	 * Turns each row, from the first onward, into one JSON object and closes the cursor at the
	 * end. A sid value is swapped for the session's sid text through getSessionId. Non-null text
	 * values are copied as they are, except ver, which is parsed as an int. Integer columns are
	 * left out, and null, real or blob values become "". A column that throws is skipped.
	 */
	public String cursorToJson(Cursor cursor,String table) {
		String sqltable = "";
		JSONObject finalJson;
		cursor.moveToFirst();
		while (cursor.isAfterLast() == false) {
			int totalColumn = cursor.getColumnCount();
			finalJson = new JSONObject();
			for (int i = 0; i < totalColumn; i++) {
				if (cursor.getColumnName(i) != null) {
					try {
						if (cursor.getColumnName(i).equals("sid")) {
							finalJson.put(cursor.getColumnName(i), getSessionId(cursor.getString(i)));
						} else {
							if (cursor.getString(i) != null && cursor.getType(i) == Cursor.FIELD_TYPE_STRING) {
								if(cursor.getColumnName(i).equals("ver"))
								{
									finalJson.put(cursor.getColumnName(i), Integer.parseInt(cursor.getString(i)));
								}
								else
								{
									finalJson.put(cursor.getColumnName(i), cursor.getString(i));
								}
							}
							else if (cursor.getType(i) != Cursor.FIELD_TYPE_INTEGER) {
								finalJson.put(cursor.getColumnName(i), "");
							}
						}
					} catch (Exception e) {
						e.getMessage();
					}
				}
			}
			// When a table name is given, each secondary table's rows linked to this row
			// (f_tbl_name = table, f_tbl_id = row _id) are nested as a JSON array string under
			// that secondary table's name. The empty name passed for normal_log skips this step.
			if(table!="")
			{
				String jsonString="";
				JSONArray secondaryjsonArray = new JSONArray();
				SharedPreferences settings = context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
				jsonString = settings.getString(Constants.SECONDARY_TABLE_NAMES, "");
				if(jsonString!="")
				{
					try {
						JSONArray json = new JSONArray(jsonString);
						for (int i = 0; i < json.length(); i++) {
								String selectQuery="SELECT * FROM "+json.getString(i)+" WHERE f_tbl_name = ? AND f_tbl_id = ?";
								open();
								Cursor c=db.rawQuery(selectQuery, new String[] { table, cursor.getString(cursor.getColumnIndex("_id")) });
								if(c.getCount()>0)
								{
									secondaryjsonArray = getallSecondaryValue(c, json.getString(i));
									if(secondaryjsonArray.length()>0)
									{
										finalJson.put(json.getString(i), secondaryjsonArray.toString());
									}
								}
								c.close();
								close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}		
			}
			// Rows are separated by newlines, so two rows export as two JSON lines.
			if (sqltable.equals("")) {
				sqltable = finalJson.toString();
			} else {
				sqltable = sqltable + "\n" + finalJson;
			}
			cursor.moveToNext();
		}
		cursor.close();
		return sqltable;
	}

	/**
	 * Follows the same walk as cursorToJson but writes each row as name = value pairs. Only
	 * non-null text columns appear, with sid shown as its session text. Example: tag net and msg
	 * hi give "tag = net ,msg = hi ,", and cutting the last character leaves "tag = net ,msg = hi
	 * ".
	 */
	public String cursorToCommaSeperated(Cursor cursor,String table1) {
		String sqltable = "";
		cursor.moveToFirst();
		while (cursor.isAfterLast() == false) {
			int totalColumn = cursor.getColumnCount();
			String finalString = "";
			for (int i = 0; i < totalColumn; i++) {
				if (cursor.getColumnName(i) != null) {
					try {
						if (cursor.getColumnName(i).equals("sid")) {
							finalString = finalString
									+ cursor.getColumnName(i) + " = "
									+ getSessionId(cursor.getString(i)) + " ,";
						} else {
							if (cursor.getString(i) != null ) {
								if (cursor.getType(i)==Cursor.FIELD_TYPE_STRING) {
									if(cursor.getColumnName(i).equals("ver"))
									{
										finalString = finalString
												+ cursor.getColumnName(i) + " = "
												+ Integer.parseInt(cursor.getString(i)) + " ,";
									}
									else
									{
										finalString = finalString
												+ cursor.getColumnName(i) + " = "
												+ cursor.getString(i) + " ,";
									}
								}
							}
						}
					} catch (Exception e) {
						e.getMessage();
					}
				}
			}
			finalString = finalString.substring(0, finalString.length() - 1);
			if(table1!="")
			{
				String jsonString="";
				JSONArray secondaryjsonArray = new JSONArray();
				SharedPreferences settings = context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
				jsonString = settings.getString(Constants.SECONDARY_TABLE_NAMES, "");
				if(jsonString!="")
				{
					try {
						JSONArray json = new JSONArray(jsonString);
						for (int i = 0; i < json.length(); i++) {
								String selectQuery="SELECT * FROM "+json.getString(i)+" WHERE f_tbl_name = ? AND f_tbl_id = ?";
								open();
								Cursor c=db.rawQuery(selectQuery, new String[] { table1, cursor.getString(cursor.getColumnIndex("_id")) });
								if(c.getCount()>0)
								{
									secondaryjsonArray = getallSecondaryValue(c, json.getString(i));
									if(secondaryjsonArray.length()>0)
									{
										// Linked rows are appended as the table name, "= ", then
										// the JSON array text.
										finalString = finalString + "," + json.getString(i) + "= "+ secondaryjsonArray;
									}
								}
								c.close();
								close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}		
			}
			
			if (sqltable.equals("")) {
				sqltable = finalString;
			} else {
				sqltable = sqltable + "\n" + finalString;
			}
			cursor.moveToNext();
		}
		cursor.close();
		return sqltable;
	}
	
	/**
	 * Reads the column list for a secondary table from a string-array resource of the same name.
	 * For every remaining row of the cursor, it parses each listed column's value as a JSON object
	 * and appends it. A value that fails to parse ends that row's loop, and objects already added
	 * stay. Reading starts from the cursor's current position, which after rawQuery and getCount
	 * is before the first row.
	 */
	private JSONArray getallSecondaryValue(Cursor cursor,String table_name)
	{
		int i = 0;
		JSONArray jArray = new JSONArray();
		Resources elements = context.getResources();
		int resId = elements.getIdentifier(table_name, "array", context.getPackageName());
		String listValues[] = elements.getStringArray(resId);
		while (cursor.moveToNext()) {
			try {
				for (i = 0; i < listValues.length; i++) {					
					JSONObject subjson = new JSONObject(cursor.getString(cursor.getColumnIndex(listValues[i])));
					jArray.put(subjson);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return jArray;
	}

	/**
	 * Exports all rows of a primary table, with their nested secondary rows, as comma text when
	 * TYPE is TYPE_COMMA_SEPERATED and as JSON for any other value. An empty table gives "", and
	 * so does a conversion that throws.
	 */
	public String getAllPrimaryLogs(String primaryTableName,int TYPE) {
		String selectquery = "SELECT * FROM " + primaryTableName;
		String t = "";
		open();
		Cursor cursor = execRawQuery(selectquery);
		try {
			if (cursor.moveToFirst()) {
				if (TYPE == LogFactory.TYPE_COMMA_SEPERATED) {
					t = cursorToCommaSeperated(cursor,primaryTableName);
				} else {
					t = cursorToJson(cursor,primaryTableName);
				}
			}
			return t;
		} catch (Exception e) {
			return t;
		}
	}

	/**
	 * Runs the same export for normal_log and passes an empty table name, so no secondary lookup
	 * runs.
	 */
	public String getAllNormalLogs(int TYPE)
	{
		String selectquery = "SELECT * FROM normal_log";
		String t = "";
		open();
		Cursor cursor = execRawQuery(selectquery);
		try {
			if (cursor.moveToFirst()) {
				if (TYPE == LogFactory.TYPE_COMMA_SEPERATED) {
					t = cursorToCommaSeperated(cursor,"");
				} else {
					t = cursorToJson(cursor,"");
				}
			}
			return t;
		} catch (Exception e) {
			return t;
		}
	}

	/**
	 * Exports only rows whose logl is 'error' and whose _id is above publishedlogid; for example,
	 * publishedlogid 40 yields error rows from 41 onward.
	 */
	public String getAllErrorLogs(String primaryTableName, int TYPE,String publishedlogid) {
		String selectquery = "select * from " + primaryTableName + " where _id > ? and logl='error'";
		String errorLogs = "";
		open();
		Cursor cursor = db.rawQuery(selectquery, new String[] { publishedlogid });
		try {
			if (cursor.moveToFirst()) {
				if (TYPE == LogFactory.TYPE_COMMA_SEPERATED) {
					errorLogs = cursorToCommaSeperated(cursor,primaryTableName);
				} else {
					errorLogs = cursorToJson(cursor,primaryTableName);
				}
			}
			return errorLogs;
		} catch (Exception e) {
			return errorLogs;
		}
	}

	/**
	 * Trims every session by calling deleteTableOverLimitValues for each session _id. That method
	 * runs on the db opened here.
	 */
	public void resetTableValues(int maxnumberofdays) {
		open();
		Cursor cursor = execRawQuery("select * from session_primary_tbl");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				deleteTableOverLimitValues(cursor.getString(cursor
						.getColumnIndex("_id")), maxnumberofdays);
			}
			cursor.close();
		}
		close();
	}
	
	/**
	 * When the session table holds at least limit rows, removes the first row the query returns,
	 * together with all its detail rows. Only one session goes per call: with limit 5 and 7
	 * sessions, 6 remain.
	 */
	public void resetSessionTables(int limit)
	{
		String selectquery = "select * from session_primary_tbl";
		open();
		Cursor cursor = execRawQuery(selectquery);
		if (cursor != null && limit<=cursor.getCount()&&cursor.moveToFirst()) {
			String session_id = cursor.getString(cursor
					.getColumnIndex("_id"));
			delete("session_primary_tbl", "_id=?",
					new String[] { session_id });
			eraseSessionDetail(session_id);
		}
		cursor.close();
		close();
	}

	/**
	 * For each registered primary table, if the session has at least maxtrylimit rows, deletes the
	 * first row returned and its linked secondary rows. Only one row per table goes per call: with
	 * limit 100 and 100 rows, 99 remain. It needs an open db.
	 */
	public void deleteTableOverLimitValues(String sess_id, int maxtrylimit) {
		String jsonString = "";
		SharedPreferences settings = context.getSharedPreferences(
				Constants.PREF_NAME, Context.MODE_PRIVATE);
		jsonString = settings.getString(Constants.TABLE_NAMES, "");
		if (jsonString != "") {
			try {
				JSONArray json = new JSONArray(jsonString);
				for (int i = 0; i < json.length(); i++) {
					Cursor cursor = db.rawQuery("SELECT * FROM " + json.getString(i) + " where sid=?", new String[] { sess_id });
					if (cursor != null && cursor.getCount()>=maxtrylimit && cursor.moveToFirst()) {
						String session_id = cursor.getString(cursor.getColumnIndex("_id"));
						delete(json.getString(i), "_id=?",new String[] { session_id });
						eraseSecondarySessionDetail(session_id, json.getString(i));
					}
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Creates a runtime primary table with _id, sid, each given column as text, and then logl.
	 * Columns [a,b] give "_id integer primary key autoincrement ,sid integer,a text,b text,logl
	 * text". IF NOT EXISTS leaves a table that already exists with its old columns. At least one
	 * column is required.
	 */
	public void createDynamicTable(String name,ArrayList<String> columns)
	{
		String col;
		try {
			col = "_id " + "integer primary key autoincrement "+",";
			col = col+"sid integer,"+columns.get(0)+" text,";
			// defining columns
			int i = 1;
			for (; i < columns.size() - 1; i++) {

				col = col + columns.get(i);

				col = col + " text";

				col = col + ",";
			}
			if (i < columns.size()) {
				col = col + columns.get(i) + " text,";
			}
			col = col+"logl text";
			String sql = "CREATE TABLE IF NOT EXISTS " + name + "(" + col
					+ ");";
			open();
			execSQL(sql);
			close();
		} catch (SQLException sqle) {
			sqle.getMessage();
		}
	}
	
	/**
	 * Creates a secondary table that points back to a primary row through f_tbl_id and f_tbl_name.
	 * With two or more columns, the last one is added without a trailing comma. With the single
	 * column [a], the comma after "a text" is cut instead.
	 */
	public void createSecondTable(String name,ArrayList<String> columns)
	{
		String s;
		try {
			s = "_id " + "integer primary key autoincrement " + ",";
			s = s+"f_tbl_id integer" + " ,";
			s = s+ "f_tbl_name text" + " ,";
			s = s + columns.get(0) + " text,";
			//defining columns
			int i=1;
			for (; i < columns.size() - 1; i++) {

				s =s + columns.get(i);

				s = s + " text";

				s= s + ",";
			}
			if (i < columns.size()) {
				s = s + columns.get(i) + " text";
			}else
			{
				s = s.substring(0,s.length()-1);
			}
			String sql = "CREATE TABLE IF NOT EXISTS " + name + "(" + s
					+ ");";
			open();
			execSQL(sql);
			close();
		} catch (SQLException sqle) {
			sqle.getMessage();
		}
	}
}
