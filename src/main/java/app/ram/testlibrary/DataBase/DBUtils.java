/*
 * Wraps an SQLiteOpenHelper for the log.db file and exposes its database through the db field and
 * thin methods that pass calls on to it. open() fetches the writable database into db, the other
 * methods run on it, and close() closes the helper. Subclasses call open() before each unit of
 * work and close() after it.
 */
package app.ram.testlibrary.DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBUtils {

	/**
	 * Schema version 8 is fixed. onCreate makes only the session and normal_log tables; all other
	 * tables are created at runtime.
	 */
	class DatabaseHelper extends SQLiteOpenHelper {	

		DatabaseHelper(Context context) {
			super(context, "log.db", null, 8);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table session_primary_tbl(_id integer primary key autoincrement, sid text,time long)");			
			db.execSQL("create table normal_log(_id integer primary key autoincrement, logl text,tag text,msg text)");
		}

		/**
		 * Both downgrade and upgrade drop the tables and rebuild them, so the fixed tables lose
		 * their rows. Upgrade drops a few more fixed names, and tables not named in either method
		 * survive both paths.
		 */
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS session_primary_tbl");
			db.execSQL("DROP TABLE IF EXISTS normal_log");
			onCreate(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS opcode");
			db.execSQL("DROP TABLE IF EXISTS session_primary_tbl");
			db.execSQL("DROP TABLE IF EXISTS session_details_tbl");
			db.execSQL("DROP TABLE IF EXISTS session_invite_tbl");
			db.execSQL("DROP TABLE IF EXISTS normal_log");
			onCreate(db);
		}
	}

	private final Context context;

	private final DatabaseHelper DBHelper;

	/**
	 * This instance's database. It is set only by open(), so every other method needs open() to
	 * have run first.
	 */
	public SQLiteDatabase db;

	public void execSQL(String sql) {
		db.execSQL(sql);
	}

    public void execSQL(String sql,Object[]value)
    {
        db.execSQL(sql,value);
    }

	public Cursor execRawQuery(String sql) {
		return db.rawQuery(sql, null);
	}

	public DBUtils(Context ctx) {
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);

	}

	/**
	 * Closes the helper's database. db still holds its reference, so the next operation needs
	 * another open().
	 */
	public void close() {
		DBHelper.close();
	}

	public int delete(String whereTable, String whereClause, String[] args) {
		return db.delete(whereTable, whereClause, args);
	}

	public SQLiteDatabase getSQLiteDatabase() {
		return db;
	}

	public void insert(String table, String nullColumnHack,
			ContentValues contentvalues) {
		db.insert(table, nullColumnHack, contentvalues);
	}

	/**
	 * Returns this so that calls can be chained.
	 */
	public DBUtils open() {
		db = DBHelper.getWritableDatabase();
		return this;
	}

	public Cursor query(String table, String[] columns) {
		return db.query(table, columns, null, null, null, null, null);
	}

	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy) {

		return db.query(table, columns, selection, selectionArgs, groupBy,
				having, orderBy);
	}

	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit) {

		return db.query(table, columns, selection, selectionArgs, groupBy,
				having, orderBy, limit);
	}

	public Cursor query(boolean distinct, String table, String[] columns,
			String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy, String limit) {

		return db.query(distinct, table, columns, selection, selectionArgs,
				groupBy, having, orderBy, limit);
	}

	public int update(String table, ContentValues initialValues, String whereClause,
			String[] whereArgs) {
		return db.update(table, initialValues, whereClause, whereArgs);
	}

}
