/*
 * Writes request rows to session_details_tbl through the shared dbHelper, and each method holds
 * its lock while it does. The insert method returns the row id, the update methods fill in the
 * response and level, and a call's events go to session_invite_tbl, linked to the call's row by
 * invId. sendSessionLog later reads the rows as JSON lines, posts them and records how far it got,
 * so error sends don't repeat rows.
 */
package com.prirara.zeo.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import app.ram.testlibrary.AppContextProvider;
import app.ram.testlibrary.Constants;
import app.ram.testlibrary.DataBase.DBHelper;
import app.ram.testlibrary.LogFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * The session log: one row per request (fetch, DNS lookup, registration, call) in
 * session_details_tbl, each call's events in session_invite_tbl, sent to the log collector by
 * sendSessionLog. The tables are made by LogFactory.init from res/values/arrays.xml.
 */
public class SessionLogUtils {

    /**
     * Callers pick types by index (0 fetch, 1 dns, 2 reg, 3 inv), so reordering changes what gets
     * logged where.
     */
    public static final String[] mType = {"fetch", "dns", "reg", "inv"};
    /**
     * Index 0 is the level of new rows and also selects the full send; index 1 marks errors.
     */
    public static final String[] logLvl = {"debug", "error"};
    /**
     * Key in user_acc_pref of the log collector's URL. Nothing is sent while it is unset.
     */
    public static final String PREF_SESSION_LOG_URL = "PREF_SESSION_LOG_URL";

    static final String TABLE = "session_details_tbl";
    static final String INV_TABLE = "session_invite_tbl";
    /**
     * Key in Constants.PREF_NAME that holds the newest row id at the last successful post; error
     * sends start after it, and from "0" before the first post.
     */
    static final String PUBLISHED_ID = "published_error_log_id";
    static final ArrayList<String> COLUMNS = new ArrayList<>(Arrays.asList("mtype", "req", "res"));

    /**
     * The row of the last call, which insertInvRequestDetails links the call's events to.
     */
    static String invId = "";

    /**
     * Returns the new row's id, which the update methods take.
     */
    public static String insertSessionRequestDetails(String type, String request) {
        DBHelper dbHelper = AppContextProvider.dbHelper;
        synchronized (dbHelper) {
            // A new row starts at the debug level until an update or an error event changes it.
            String id = String.valueOf(dbHelper.insert(new ArrayList<>(Arrays.asList(type, request)), COLUMNS, TABLE, logLvl[0]));
            // Only a call row moves invId; for example, an "inv" insert that returns 42 makes
            // later events link to row 42.
            if (type.equals(mType[3])) {
                invId = id;
            }
            return id;
        }
    }

    /**
     * An empty id stands for the last row of the given type.
     */
    public static void updateFetchRequestDetails(String response, String level, String type, String id) {
        DBHelper dbHelper = AppContextProvider.dbHelper;
        synchronized (dbHelper) {
            if (id == null || id.equals("")) {
                // A null or empty id picks the newest row of the given type, so a caller that
                // didn't keep the id still updates the latest request.
                id = dbHelper.getLastSessionTableId(TABLE, type, AppContextProvider.appContext);
            }
            ContentValues values = new ContentValues();
            values.put("res", response);
            values.put("logl", level);
            // Only res and logl change; the type and request stay as they were inserted.
            dbHelper.updteValues(TABLE, values, id);
        }
    }

    public static void updateRegRequestDetails(JSONObject response, String level, String id) {
        // Stores the JSON's text form under the reg type; a null response throws before any lock
        // is taken.
        updateFetchRequestDetails(response.toString(), level, mType[2], id);
    }

    /**
     * Adds one event to the last call; error also marks the call's row as an error.
     */
    public static void insertInvRequestDetails(JSONObject event, Context context, boolean error) {
        DBHelper dbHelper = AppContextProvider.dbHelper;
        synchronized (dbHelper) {
            ContentValues values = new ContentValues();
            // invId stays "" until a call row has been inserted in this process.
            values.put("f_tbl_id", invId);
            values.put("f_tbl_name", TABLE);
            values.put("inv", event.toString());
            dbHelper.insertSecondtableValues(INV_TABLE, values);
            // An error event also moves the call's row to the error level, so the error send picks
            // that row up.
            if (error) {
                ContentValues level = new ContentValues();
                level.put("logl", logLvl[1]);
                dbHelper.updteValues(TABLE, level, invId);
            }
        }
    }

    /**
     * execute(level, from): "debug" posts every row and then clears the tables, "error" posts the
     * error rows not posted before. The rows go as JSON lines to the URL under
     * PREF_SESSION_LOG_URL, unless the operator turned the log off (PREF_OFF_KEBANA_LOG false).
     * Returns what was posted, or "".
     */
    public static class sendSessionLog extends AsyncTask<String, Void, String> {

        Context context;

        public sendSessionLog(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... params) {
            SharedPreferences prefs = context.getSharedPreferences(ZeoAppContext.USER_ACC_PREF, Context.MODE_PRIVATE);
            String url = prefs.getString(PREF_SESSION_LOG_URL, "");
            // Sending is on by default; only a stored false under PREF_OFF_KEBANA_LOG turns it
            // off.
            if (url.equals("") || !prefs.getBoolean(ZeoAppContext.PREF_OFF_KEBANA_LOG, true)) {
                return "";
            }
            SharedPreferences logPrefs = context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
            DBHelper dbHelper = AppContextProvider.dbHelper;
            synchronized (dbHelper) {
                // params[0] is required: "debug" selects all rows, and any other value takes the
                // error path.
                boolean all = params[0].equals(logLvl[0]);
                String rows = all ? dbHelper.getAllPrimaryLogs(TABLE, LogFactory.TYPE_JSON)
                        : dbHelper.getAllErrorLogs(TABLE, LogFactory.TYPE_JSON, logPrefs.getString(PUBLISHED_ID, "0"));
                if (rows.equals("")) {
                    return "";
                }
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Connect and read each wait at most 5 seconds, and all rows go out in one
                    // UTF-8 POST.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-ndjson");
                    connection.setRequestProperty("X-Log-Level", params[0]);
                    connection.setRequestProperty("X-Log-From", params.length > 1 ? params[1] : "");
                    OutputStream out = connection.getOutputStream();
                    out.write(rows.getBytes("UTF-8"));
                    out.close();
                    // Reading the status code completes the request. Any non-2xx status (for
                    // example 404 / 100 = 4) returns "" and leaves the published id alone, so the
                    // same rows are sent again next time.
                    int code = connection.getResponseCode();
                    connection.disconnect();
                    if (code / 100 != 2) {
                        return "";
                    }
                } catch (IOException e) {
                    return "";
                }
                // Set only after a 2xx answer; the debug path then erases the tables, so no row is
                // sent twice.
                logPrefs.edit().putString(PUBLISHED_ID, dbHelper.getLastSessionDetails(TABLE)).commit();
                if (all) {
                    dbHelper.open();
                    dbHelper.EraseAll();
                }
                return rows;
            }
        }
    }
}
