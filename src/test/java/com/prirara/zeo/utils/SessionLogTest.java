/*
 * Drives SessionLogUtils and the shared DBHelper against Robolectric's SQLite and a local HTTP
 * collector to pin down how the session log behaves. Each test records request rows, their answers
 * and linked call events, then posts them through sendSessionLog, exports them as text or trims
 * them with the reset methods. It then checks the posted body, the table contents or the cursor
 * close-guard. start runs before every test and sets up AppContextProvider, whose last_session_id
 * holds the _id of the current session row, and stop shuts the collector down afterwards.
 */
package com.prirara.zeo.utils;

import static com.prirara.zeo.utils.SessionLogUtils.insertInvRequestDetails;
import static com.prirara.zeo.utils.SessionLogUtils.insertSessionRequestDetails;
import static com.prirara.zeo.utils.SessionLogUtils.logLvl;
import static com.prirara.zeo.utils.SessionLogUtils.mType;
import static com.prirara.zeo.utils.SessionLogUtils.updateFetchRequestDetails;
import static com.prirara.zeo.utils.SessionLogUtils.updateRegRequestDetails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import app.ram.testlibrary.AppContextProvider;
import app.ram.testlibrary.DataBase.DBHelper;
import app.ram.testlibrary.LogFactory;

import com.prirara.zeo.R;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

import zeo.provider.HttpSide;

/** The session log as sign-in, registration and a call fill it, sent to the stand-in's collector. */
@RunWith(RobolectricTestRunner.class)
public class SessionLogTest {

    /**
     * A local HTTP server; its logs list keeps every posted body in arrival order, so tests can
     * count posts as well as read them.
     */
    HttpSide collector;
    Context context;

    /**
     * The provider is set up before AppContextProvider.appContext is read by LogFactory, and the
     * collector is started before its port goes into the log URL; commit() stores the URL
     * synchronously, so it is in place before any send.
     */
    @Before
    public void start() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(AppContextProvider.class);
        LogFactory.getLogger(AppContextProvider.appContext).init(R.array.test);
        collector = new HttpSide(null);
        collector.start();
        context.getSharedPreferences(ZeoAppContext.USER_ACC_PREF, Context.MODE_PRIVATE).edit()
                .putString(SessionLogUtils.PREF_SESSION_LOG_URL, "http://127.0.0.1:" + collector.port() + "/log").commit();
    }

    @After
    public void stop() {
        collector.stop();
    }

    /**
     * Runs the send task with the given level and waits up to 30 seconds for the body it sent; on
     * a timeout get throws and the test fails.
     */
    String send(String level) throws Exception {
        String sent = new SessionLogUtils.sendSessionLog(context).execute(level, "onpause").get(30, TimeUnit.SECONDS);
        // Robolectric holds work posted to the main looper until it is idled, so this runs
        // whatever the task posted there before the caller reads the tables.
        shadowOf(Looper.getMainLooper()).idle();
        return sent;
    }

    /**
     * Opens the shared helper on every call, so each query runs on an open database.
     */
    static SQLiteDatabase db() {
        AppContextProvider.dbHelper.open();
        return AppContextProvider.dbHelper.getSQLiteDatabase();
    }

    /**
     * The sid text of the current session row; the test below expects every exported row to carry
     * this text.
     */
    static String sidText() {
        return DatabaseUtils.stringForQuery(db(), "select sid from session_primary_tbl where _id=?", new String[]{AppContextProvider.last_session_id});
    }

    /**
     * Posted bodies hold one JSON object per line; i counts from 0.
     */
    static JSONObject line(String body, int i) throws Exception {
        return new JSONObject(body.split("\n")[i]);
    }

    @Test
    public void requestsAndAnswersReachCollectorThenLogStartsAfresh() throws Exception {
        String sid = sidText();
        // By the expected rows below, mType[0], mType[2] and mType[3] export as fetch, reg and
        // inv, and logLvl[0] and logLvl[1] as debug and error.
        String fetch = insertSessionRequestDetails(mType[0], "{\"op\":\"5550101\"}");
        updateFetchRequestDetails("{\"code\":\"200\"}", logLvl[0], mType[0], fetch);
        String reg = insertSessionRequestDetails(mType[2], "{\"user\":\"alice\"}");
        updateRegRequestDetails(new JSONObject("{\"code\":\"200\"}"), logLvl[0], reg);
        insertSessionRequestDetails(mType[3], "{\"to\":\"100\"}");
        // Both events attach to the inv row inserted just before them, so they are exported under
        // that row in insertion order.
        insertInvRequestDetails(new JSONObject("{\"status\":\"Connected\"}"), context, false);
        insertInvRequestDetails(new JSONObject("{\"status\":\"BYE\"}"), context, false);
        // an empty id answers the last row of that type
        updateFetchRequestDetails("{\"code\":\"408\"}", logLvl[1], mType[0], "");
        // A normal_log row is not part of the posted body (three lines, not four), yet the send
        // empties its table.
        AppContextProvider.dbHelper.insertNormalLog(logLvl[1], "mic", "{}");

        String sent = send("debug");
        assertEquals(1, collector.logs.size());
        assertEquals(sent, collector.logs.get(0));
        // One line each for fetch, reg and inv, in insertion order.
        assertEquals(3, sent.split("\n").length);
        // The fetch row shows the later 408 answer at error level, not the first 200; the inv row
        // has an empty res because it was never answered.
        String[][] rows = {{"fetch", "{\"op\":\"5550101\"}", "{\"code\":\"408\"}", "error"},
                {"reg", "{\"user\":\"alice\"}", "{\"code\":\"200\"}", "debug"}, {"inv", "{\"to\":\"100\"}", "", "debug"}};
        for (int i = 0; i < 3; i++) {
            JSONObject row = line(sent, i);
            assertEquals(sid, row.getString("sid"));
            assertEquals(rows[i][0], row.getString("mtype"));
            assertEquals(rows[i][1], row.getString("req"));
            assertEquals(rows[i][2], row.getString("res"));
            assertEquals(rows[i][3], row.getString("logl"));
            // Only the row with linked events (the inv row, i == 2) gets a session_invite_tbl key.
            assertEquals(i == 2, row.has("session_invite_tbl"));
        }
        JSONArray events = new JSONArray(line(sent, 2).getString("session_invite_tbl"));
        assertEquals("[{\"status\":\"Connected\"},{\"status\":\"BYE\"}]", events.toString());

        // after a debug send the log starts afresh: every table empty, one new session row
        for (String table : new String[]{"session_details_tbl", "session_invite_tbl", "normal_log"}) {
            assertEquals(table, 0, DatabaseUtils.queryNumEntries(db(), table));
        }
        assertEquals(1, DatabaseUtils.queryNumEntries(db(), "session_primary_tbl"));
        String fresh = DatabaseUtils.stringForQuery(db(), "select _id from session_primary_tbl", null);
        // The session row that replaced the old one is the current session.
        assertEquals(fresh, AppContextProvider.last_session_id);
        insertSessionRequestDetails(mType[0], "{}");
        // Detail rows store the session row's _id as sid, while the export above shows that row's
        // sid text, so the export looks the sid text up by _id.
        assertEquals(fresh, DatabaseUtils.stringForQuery(db(), "select sid from session_details_tbl", null));
    }

    @Test
    public void errorSendsOnlyErrorRowsNotSentBefore() throws Exception {
        insertSessionRequestDetails(mType[0], "{\"n\":1}");
        String reg = insertSessionRequestDetails(mType[2], "{\"n\":2}");
        updateRegRequestDetails(new JSONObject("{\"code\":\"403\"}"), logLvl[1], reg);
        insertSessionRequestDetails(mType[3], "{\"n\":3}");
        // an event flagged as an error marks the call's row as an error
        insertInvRequestDetails(new JSONObject("{\"status\":\"486\"}"), context, true);

        // Only two rows are error rows: reg, set to error by its 403 answer, and inv, set to error
        // by the flagged event; the fetch row keeps its default level and is not sent.
        String first = send("error");
        assertEquals(2, first.split("\n").length);
        assertEquals("{\"n\":2}", line(first, 0).getString("req"));
        assertEquals("{\"n\":3}", line(first, 1).getString("req"));
        // Rows already sent at error level are not sent again, and an empty result posts nothing,
        // as the collector check below shows.
        assertEquals("", send("error"));

        insertSessionRequestDetails(mType[1], "{\"n\":4}");
        // An empty id updates the last mType[1] row, n4, which becomes the only new error row.
        updateFetchRequestDetails("exception", logLvl[1], mType[1], "");
        String second = send("error");
        assertEquals(1, second.split("\n").length);
        assertEquals("{\"n\":4}", line(second, 0).getString("req"));
        assertEquals(java.util.Arrays.asList(first, second), collector.logs);

        // the operator's switch turns the log off
        insertSessionRequestDetails(mType[1], "{\"n\":5}");
        updateFetchRequestDetails("exception", logLvl[1], mType[1], "");
        // Storing false under PREF_OFF_KEBANA_LOG stops sending, even for a debug send.
        context.getSharedPreferences(ZeoAppContext.USER_ACC_PREF, Context.MODE_PRIVATE).edit()
                .putBoolean(ZeoAppContext.PREF_OFF_KEBANA_LOG, false).commit();
        assertEquals("", send("debug"));
        assertEquals(2, collector.logs.size());
        // The disabled send neither posted nor emptied the detail table.
        assertTrue(DatabaseUtils.queryNumEntries(db(), "session_details_tbl") > 0);
    }

    @Test
    public void exportAsTextShowsSidTextAndLinkedEvents() throws Exception {
        String sid = sidText();
        String reg = insertSessionRequestDetails(mType[2], "{\"u\":\"a\"}");
        updateRegRequestDetails(new JSONObject("{\"c\":200}"), logLvl[0], reg);
        insertSessionRequestDetails(mType[3], "{\"to\":\"1\"}");
        insertInvRequestDetails(new JSONObject("{\"s\":\"Connected\"}"), context, false);
        insertInvRequestDetails(new JSONObject("{\"s\":\"BYE\"}"), context, true);
        // Comma format: one line per detail row, joined by "\n" with no newline after the last; a
        // row with no answer omits res, and one with events ends with " ,session_invite_tbl= " and
        // the events as a JSON array.
        assertEquals("sid = " + sid + " ,mtype = reg ,req = {\"u\":\"a\"} ,res = {\"c\":200} ,logl = debug \n"
                        + "sid = " + sid + " ,mtype = inv ,req = {\"to\":\"1\"} ,logl = error ,session_invite_tbl= [{\"s\":\"Connected\"},{\"s\":\"BYE\"}]",
                AppContextProvider.dbHelper.getAllPrimaryLogs(SessionLogUtils.TABLE, LogFactory.TYPE_COMMA_SEPERATED));
    }

    /**
     * Joins the first column of every row with commas, giving "" for no rows, and closes the
     * cursor.
     */
    static String list(String sql) {
        Cursor c = db().rawQuery(sql, null);
        StringBuilder b = new StringBuilder();
        while (c.moveToNext()) {
            b.append(b.length() == 0 ? "" : ",").append(c.getString(0));
        }
        c.close();
        return b.toString();
    }

    @Test
    public void resetsTrimPerLimitTakingLinkedEventsAlong() throws Exception {
        // The first session ends with three detail rows (a1, a2, a3) and two events (a1, a2); the
        // second session has one of each (b1).
        for (String row : new String[]{"a1", "a2"}) {
            insertSessionRequestDetails(mType[3], row);
            insertInvRequestDetails(new JSONObject().put("e", row), context, false);
        }
        insertSessionRequestDetails(mType[0], "a3");
        Robolectric.setupContentProvider(AppContextProvider.class); // the next start: a second session
        insertSessionRequestDetails(mType[3], "b1");
        insertInvRequestDetails(new JSONObject().put("e", "b1"), context, false);

        // per session, a table at the limit loses its first row
        AppContextProvider.dbHelper.resetTableValues(3);
        // Session one had 3 rows, at the limit of 3, so it lost a1; session two had 1 row and kept
        // it.
        assertEquals("a2,a3,b1", list("select req from session_details_tbl order by _id"));
        // The a1 event went with its a1 row, although the event table itself held only 2 rows for
        // that session.
        assertEquals("{\"e\":\"a2\"},{\"e\":\"b1\"}", list("select inv from session_invite_tbl order by _id"));

        // at the limit of sessions the first session goes, with its rows
        AppContextProvider.dbHelper.resetSessionTables(3);
        // With 2 sessions and a limit of 3, none is removed.
        assertEquals(2, DatabaseUtils.queryNumEntries(db(), "session_primary_tbl"));
        // With 2 sessions and a limit of 2, the older session goes, along with its details a2, a3
        // and event a2.
        AppContextProvider.dbHelper.resetSessionTables(2);
        assertEquals(AppContextProvider.last_session_id, list("select _id from session_primary_tbl"));
        assertEquals("b1", list("select req from session_details_tbl"));
        assertEquals("{\"e\":\"b1\"}", list("select inv from session_invite_tbl"));
    }

    @Test
    public void exportAndTrimCloseTheirCursors() throws Exception {
        // With no linked events, the export's event lookup returns an empty result, and that
        // cursor must be closed as well.
        insertSessionRequestDetails(mType[0], "{}"); // a row with no linked events
        // Clears close-guard reports left over from setup, so only the three calls below are
        // checked.
        ShadowCloseGuard.reset();
        AppContextProvider.dbHelper.getAllPrimaryLogs(SessionLogUtils.TABLE, LogFactory.TYPE_JSON);
        AppContextProvider.dbHelper.getAllPrimaryLogs(SessionLogUtils.TABLE, LogFactory.TYPE_COMMA_SEPERATED);
        AppContextProvider.dbHelper.resetTableValues(3);
        // Any cursor left open by the export or trim calls would show up as a close-guard error
        // here.
        assertEquals("[]", ShadowCloseGuard.getErrors().toString());
    }

    @Test
    public void closingAnotherHelperLeavesThisOneOpen() {
        db();
        // A second helper over the same context opens and closes its own connection.
        DBHelper other = new DBHelper(context);
        other.open();
        other.close();
        // The shared helper's database still answers after the other helper is closed, and it
        // still holds the one session row.
        assertEquals(1, DatabaseUtils.queryNumEntries(AppContextProvider.dbHelper.getSQLiteDatabase(), "session_primary_tbl"));
    }
}
