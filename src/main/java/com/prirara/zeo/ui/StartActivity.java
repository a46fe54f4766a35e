/*
 * Runs the opcode-and-credentials login screen: submit validates the form, saves the entries to
 * the "user_acc_pref" preferences, resolves an outbound address (Utils.getSMDNS first, with
 * callSmFetch through the bound SIP service as fallback) and then asks the service to fetch the
 * opcode settings. Results come back as broadcasts to startActivityReceiver, which stores the
 * returned settings and opens MainActivity on success, or dismisses the progress dialog and shows
 * a toast on failure. Worker threads, the receiver and helpers reach the screen through the static
 * thisStartActivity and startActivity fields, so onCreate must set them before any fetch starts. A
 * saved auto-login flag skips the form entirely.
 */
package com.prirara.zeo.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.ram.testlibrary.AppContextProvider;
import app.ram.testlibrary.LogFactory;

import com.prirara.zeo.BuildConfig;
import com.prirara.zeo.R;
import com.prirara.zeo.logger.Logger;
import com.prirara.zeo.logger.LoggerFactory;
import com.prirara.zeo.media.AudioControl;
import com.prirara.zeo.service.ISipServiceInterface;
import com.prirara.zeo.service.SipService;
import com.prirara.zeo.ui.generic.SettingsActivity;
import com.prirara.zeo.ui.generic.UserProfile;
import com.prirara.zeo.utils.Helper;
import com.prirara.zeo.utils.SessionLogUtils;
import com.prirara.zeo.utils.Utils;
import com.prirara.zeo.utils.ZeoAppContext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login entry screen; it binds SipService for the whole lifetime of the activity and unbinds in
 * onDestroy.
 */
public class StartActivity extends Activity {
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; null until the binding
     * completes, so calls through it are only made once serviceBound is true or a fetch is already
     * under way.
     */
    ISipServiceInterface sipService;
    /**
     * Created in submit and shown while a fetch runs; every result path (receiver, delay timer,
     * connectivity check) dismisses it, and onPause and onDestroy dismiss it too.
     */
    ProgressDialog progressDialog;
    /**
     * The application context, not the activity, so toasts shown from the receiver and worker
     * threads stay valid even after the activity finishes.
     */
    public static Context startActivity;
    /**
     * Static reference to the live instance, used by the worker thread in submit and by the
     * receiver to reach runOnUiThread, the progress dialog and finish.
     */
    public static StartActivity thisStartActivity;
    /**
     * Stored opcode read from preferences in onCreate, including its prefix; null when none was
     * saved, which controls whether the opcode field is pre-filled.
     */
    public static String opcodeVal;
    Intent serviceIntent;
    EditText opcodeInput;
    EditText usernameInput;
    EditText passwordInput;
    EditText displayNameInput;
    String updateVersion;
    String networkStatus = "";
    /**
     * Username, password and phone number loaded from preferences in onCreate; submit overwrites
     * user and pass with the raw field text, and onRequestPermissionsResult uses them to decide
     * between opening MainActivity directly and retrying submit.
     */
    public static String user;
    public static String pass;
    public static String phNo;

    Logger logger = LoggerFactory.getLogger(StartActivity.class);
    /**
     * Copied from the saved auto-login flag in onCreate, then forced to false when the stored
     * update marker is 21 or lower; when it stays true, the activity jumps straight to
     * MainActivity.
     */
    boolean autoLogin = false;
    boolean alreadyLogged = false;
    /**
     * Gate for onUDPFetchClick: the opcode fetch is sent only after onServiceConnected has set
     * this, and it is cleared on disconnect and in onDestroy.
     */
    boolean serviceBound = false;
    SharedPreferences prefs = null;
    /**
     * Id returned by SessionLogUtils.insertSessionRequestDetails when a fetch starts; every later
     * result (408, 500, 520 or the success payload) updates that same log entry through this id.
     */
    String sessionId="";

    /**
     * Before Android M, permissions are granted at install time, so the runtime check applies only
     * from M on; RECORD_AUDIO is requested with request code 1.
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        }
    }

    /**
     * The one listener is attached to both buttons, so the caller must tell OK and Cancel apart by
     * the which argument, as onRequestPermissionsResult does.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", okListener)
                .create()
                .show();
    }
    /**
     * Rounds a "minutes.seconds" text up to the next whole minute and returns only the minute
     * field, e.g. "03.45" parses to 3 min 45 s, adding a minute and zeroing seconds gives 4, so
     * "4" is returned; "59.30" rolls past the hour and returns "0".
     */
    public static String toWholeMinute(String minuteAndSecond) {
        // Locale.ENGLISH fixes the parsing rules, so the '.' separator and the digits do not
        // change with the device locale.
        SimpleDateFormat formatter = new SimpleDateFormat("mm.ss", Locale.ENGLISH);
        Date d = null;
        try {
            d = formatter.parse(minuteAndSecond);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Adding one minute and then clearing seconds and milliseconds always moves up, even for
        // an exact minute such as "05.00", which returns "6".
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(d);
        calendar.add(GregorianCalendar.MINUTE, 1);
        calendar.set(GregorianCalendar.SECOND, 0);
        calendar.set(GregorianCalendar.MILLISECOND, 0);

        return String.valueOf(calendar.get(GregorianCalendar.MINUTE));
    }

    /**
     * Fallback way to find the outbound host, used when Utils.getSMDNS returns JSON containing
     * "exception": it builds a request for the opcode and sends it through the SIP service, and
     * the answer comes back as a SIG_TYPE_SMOUTBOUND broadcast to startActivityReceiver.
     */
    public void callSmFetch(String opCode) {
        try {
            String req = null;
            req = Utils.formDohByteReq(opCode, getApplicationContext());
            // Default host, kept whenever reading, converting or splitting the stored host list
            // throws, because the inner catch leaves this value in place.
            String smoutHost = "203.0.113.1:124";

            try {
                // The stored PREF_SM_FETCH_OUT text, or the built-in byte list when it is missing,
                // is turned by Utils.getByteArray and Utils.byteD into a comma-separated host
                // list.
                smoutHost = ZeoAppContext.context.getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE).getString("PREF_SM_FETCH_OUT", "{-18,-46,-95,-10,101,33,-126,60,-96,123,-82,109,0,37,-10,27,-92,27,98,-110,-126,24,91,-76,-97,-51,96,25,-96,-89,62,113,-43,41,-89,-70,-79,-95,-32,14,124,-29,11,26,-77,85,109,-78,-4,-60,-10,109,-99,-70,-111,30,-18,-94,59,-98,3,19,37,-106}".trim());
                smoutHost = Utils.byteD(Utils.getByteArray(smoutHost), ZeoAppContext.context);
                List<String> fullfetchHostList = new ArrayList<>();
                fullfetchHostList = new ArrayList<>(Arrays.asList(smoutHost.split(",")));
                // With one entry it is used as is; with several, one index between 0 and size-1 is
                // drawn by Helper.generateRandom and that entry has its spaces stripped, e.g. "a,
                // b, c" may yield "b" from " b".
                smoutHost = fullfetchHostList.size() == 1 ? fullfetchHostList.get(0) : fullfetchHostList.get(Helper.generateRandom(0, fullfetchHostList.size() - 1)).trim().replace(" ", "");
            } catch (Exception ex) {
            }

            // Needs the bound service; a RemoteException is only printed, and the progress dialog
            // then waits for another path to dismiss it.
            sipService.fetchSmOut(smoutHost, req);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from submit's worker thread with the resolved address list: a first entry that passes
     * Helper.validateIpAddress becomes ZeoAppContext.PREF_DOH_OUTBOUND, and the opcode fetch is
     * then started on the UI thread.
     */
    public void delay(JSONArray s) {
        if (s.length() > 0) {
            try {
                String ip = s.get(0).toString().trim();
                // Only the first entry is considered; if it fails the IP check, PREF_DOH_OUTBOUND
                // keeps its previous value, which submit has already cleared to "".
                if (Helper.validateIpAddress.matcher(ip).matches()) {
                    ZeoAppContext.PREF_DOH_OUTBOUND = s.get(0).toString().trim();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The Handler is created inside the UI-thread runnable, so it posts to the main looper;
        // onUDPFetchClick runs there because it touches the progress dialog and the bound service.
        thisStartActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onUDPFetchClick();
                    }
                }, 1);
            }
        });
    }


    /**
     * Refreshes the ASN information in the user profile on a background thread, but only when the
     * NAT address has changed; all failures are swallowed. ZeoAppContext.user_profile must already
     * exist, which onCreate ensures before calling this.
     */
    public void ipInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String nat = "127.0.0.1";
                    // The current NAT address is looked up only when the profile holds one to
                    // compare against; otherwise the placeholder stays and the null check below
                    // decides on its own.
                    if (ZeoAppContext.user_profile.getNatIp() != null) {
                        nat = Utils.getNat().trim();
                    }
                    if (ZeoAppContext.user_profile.getNatIp() == null || !nat.equals(ZeoAppContext.user_profile.getNatIp().trim())) {
                        ZeoAppContext.user_profile.setAsnInfo(Utils.getIpInfo());
                    }

                } catch (Exception e) {

                }
            }
        }).start();
    }


    /**
     * Back closes this activity and every activity below it in the same task, so the app is not
     * left on an earlier screen.
     */
    @Override
    public void onBackPressed() {
        finish();
        finishAffinity();
        super.onBackPressed();
    }

    /**
     * Handles the two result broadcasts of the login flow, both run on the UI thread:
     * SIG_TYPE_SMOUTBOUND answers callSmFetch with an outbound address, and SIG_TYPE_FTECH answers
     * the opcode fetch with a status in "sig_status". Other signal types are ignored.
     */
    private final BroadcastReceiver startActivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // The broadcast may arrive while the service is still working, so all handling is
            // moved onto the UI thread before dialogs, toasts or activity changes are touched.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    int status = intent.getIntExtra("sig_status", -1);
                    int SignalType = intent.getIntExtra("Signal_type", -1);
                    // An address that passes the IP check becomes PREF_DOH_OUTBOUND and the opcode
                    // fetch follows at once; any other text is treated as an error message and
                    // shown to the user.
                    if (SignalType == ZeoAppContext.SIG_TYPE_SMOUTBOUND) {
                        String fullFetchResponse = intent.getStringExtra("udpresponse");
                        Matcher matcher = Helper.validateIpAddress.matcher(fullFetchResponse.trim());
                        if (matcher.matches()) {
                            ZeoAppContext.PREF_DOH_OUTBOUND = fullFetchResponse.trim();
                            onUDPFetchClick();
                        } else {
                            thisStartActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // The dialog check guards against a failure broadcast arriving
                                    // before submit has created the dialog.
                                    if (thisStartActivity.progressDialog != null) {
                                        thisStartActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                thisStartActivity.progressDialog.dismiss();
                                                SharedPreferences sharedPreferences = getSharedPreferences("user_acc_pref", Activity.MODE_PRIVATE);
                                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                                // Auto-login is turned off after a failure so the
                                                // next launch shows the form instead of jumping to
                                                // MainActivity.
                                                editor.putBoolean(ZeoAppContext.PREF_AUTO_LOGIN, false);
                                                editor.commit();
                                            }
                                        });
                                    }
                                    // Only this exact text triggers Helper.getfetchip; other error
                                    // texts are just shown in a toast.
                                    if (fullFetchResponse.equals("service not reachable !")) {
                                        Helper.getfetchip(thisStartActivity);
                                    }
                                    Toast.makeText(startActivity, fullFetchResponse.trim(), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        return;
                    }
                    // Opcode fetch results: timeout, success, failure and 520 are handled, and any
                    // other status is dropped without a log entry.
                    if (SignalType == ZeoAppContext.SIG_TYPE_FTECH) {
                        switch (status) {
                            // Logs the timeout as code 408 against the current sessionId, then,
                            // when a dialog exists, calls Helper.getfetchip, dismisses the dialog
                            // and clears auto-login, and finally shows a toast.
                            case ZeoAppContext.SIG_FETCH_TIMEOUT:
                                    try
                                    {
                                        SessionLogUtils.updateFetchRequestDetails("{\"code\":\"408\",\"reason\":\"timeout\"}", SessionLogUtils.logLvl[1], SessionLogUtils.mType[0], sessionId);
                                    }
                                    catch (Exception e)
                                    {
                                    }
                                    thisStartActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (thisStartActivity.progressDialog != null) {
                                                    Helper.getfetchip(thisStartActivity);
                                                    thisStartActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                    thisStartActivity.progressDialog.dismiss();
                                                    SharedPreferences sharedPreferences = getSharedPreferences("user_acc_pref", Activity.MODE_PRIVATE);
                                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                                    editor.putBoolean(ZeoAppContext.PREF_AUTO_LOGIN, false);
                                                    editor.commit();
                                                        }
                                                    });
                                            }
                                            Toast.makeText(startActivity, "Timeout !", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                break;
                            // On success, the JSON in "udpresponse" is stored in preferences and
                            // MainActivity is opened; the activity switch happens even when
                            // parsing fails, because it sits after the catch.
                            case ZeoAppContext.SIG_FETCH_SUCCESS:
                                String fetchCont = intent.getStringExtra("udpresponse");
                                         JSONObject fullJson = new JSONObject();
                                        // Settings come from the nested "omsSettings" string when
                                        // present; otherwise the empty fullJson is used, so every
                                        // optional setting below takes its default branch.
                                        JSONObject omsSettings = null;
                                        try {
                                            if (fetchCont != null) {
                                                // The five getString calls throw when a key is
                                                // missing; the outer catch then swallows the error,
                                                // so nothing from this response is committed or
                                                // logged, but the dialog is still dismissed and
                                                // MainActivity still opens.
                                                JSONObject jsonObject = new JSONObject(fetchCont);
                                                String sip = jsonObject.getString("sip").trim();
                                                String header = jsonObject.getString("header").trim();
                                                String footer = jsonObject.getString("footer").trim();
                                                String dbver = jsonObject.getString("dbver").trim();
                                                String balSetup = jsonObject.getString("balSetup").trim();
                                                String outBound = ZeoAppContext.PREF_DOH_OUTBOUND;

                                                // The outbound address is stored in the form
                                                // returned by Utils.dataE, under both the outbound
                                                // and the data host keys.
                                                outBound = Utils.dataE(outBound);

                                                SharedPreferences sharedPreferences = getSharedPreferences("user_acc_pref", Activity.MODE_PRIVATE);
                                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                                editor.putString("PREF_OUTBOUND_HOST", outBound);
                                                // The balance setup and, below, the SIP host (spaces
                                                // removed) are stored after passing through
                                                // Utils.textR with "encrypt"; readers must reverse
                                                // that.
                                                editor.putString("PREF_OMS_BALANCE_SETUP", Utils.textR(balSetup,"encrypt"));
                                                editor.putString("PREF_DUDATA_HOST", outBound);
                                                editor.putString(ZeoAppContext.PREF_OMS_DB_VERSION, dbver);
                                                sip = sip.trim().replace(" ", "");
                                                editor.putString("PREF_SIP_HOST", Utils.textR(sip,"encrypt"));
                                                editor.putString("PREF_HEADER_DATA", header);
                                                // Setting auto-login to true means the next onCreate
                                                // goes straight to MainActivity without showing the
                                                // form.
                                                editor.putBoolean(ZeoAppContext.PREF_AUTO_LOGIN, true);
                                                editor.putString("PREF_FOOTER_DATA", footer);
                                                // Writing "29" lifts the update marker above 21, so
                                                // the onCreate check no longer forces auto-login off
                                                // on later launches.
                                                editor.putString(ZeoAppContext.DO_SOMETHING_IN_UPDATE, "29");

                                                if (jsonObject.has("omsSettings")) {
                                                    omsSettings = new JSONObject(jsonObject.getString("omsSettings"));
                                                }
                                                else {
                                                    omsSettings = fullJson;
                                                }

                                                //Alternate DP/DP Support
                                                if(omsSettings.has("altdp")&&!omsSettings.isNull("altdp")) {
                                                    // Only the exact text "true" turns the option on;
                                                    // any other value, a null or a missing key stores
                                                    // false.
                                                    if (omsSettings.getString("altdp").equals("true")) {
                                                        editor.putBoolean(ZeoAppContext.PREF_ENABLE_ALTDP_FOR_DUAL_AUDIO_, true);
                                                    } else {
                                                        editor.putBoolean(ZeoAppContext.PREF_ENABLE_ALTDP_FOR_DUAL_AUDIO_, false);
                                                    }
                                                }
                                                else
                                                {
                                                    editor.putBoolean(ZeoAppContext.PREF_ENABLE_ALTDP_FOR_DUAL_AUDIO_, false);
                                                }

                                                // Missing or null network modes fall back to the
                                                // NETWORK_MODE_WIFI_MPARAM and
                                                // NETWORK_MODE_DATA_MPARAM constants, so both
                                                // preferences always receive a value.
                                                if(omsSettings.has("wifi")&&!omsSettings.isNull("wifi"))
                                                {
                                                    editor.putString(ZeoAppContext.PREF_NETWORK_MODE_WIFI,omsSettings.getString("wifi"));
                                                }
                                                else
                                                {
                                                    editor.putString(ZeoAppContext.PREF_NETWORK_MODE_WIFI,ZeoAppContext.NETWORK_MODE_WIFI_MPARAM);
                                                }
                                                if(omsSettings.has("data")&&!omsSettings.isNull("data"))
                                                {
                                                    editor.putString(ZeoAppContext.PREF_NETWORK_MODE_DATA,omsSettings.getString("data"));
                                                }
                                                else
                                                {
                                                    editor.putString(ZeoAppContext.PREF_NETWORK_MODE_DATA,ZeoAppContext.NETWORK_MODE_DATA_MPARAM);
                                                }
                                                // Only the first two comma parts are kept, e.g.
                                                // "20,40,60" stores "20,40"; a value with one part
                                                // throws on p[1] and sends the whole response to the
                                                // outer catch.
                                                if (omsSettings.has("values") && !omsSettings.isNull("values")) {
                                                    String[] p = omsSettings.getString("values").split(",");
                                                    editor.putString(ZeoAppContext.PREF_PTIME_FROM_OMS, p[0] + "," + p[1]);
                                                }

                                                // The first part goes to the SSL ptime and the
                                                // second to the TCP ptime, e.g. "30,60" stores 30
                                                // and 60; non-numeric parts throw and abort the
                                                // commit.
                                                if (omsSettings.has("tcpptime") && !omsSettings.isNull("tcpptime")) {
                                                    String[] p = omsSettings.getString("tcpptime").split(",");
                                                    editor.putInt(ZeoAppContext.PREF_SSL_PTIME_FROM_OMS, Integer.parseInt(p[0]));
                                                    editor.putInt(ZeoAppContext.PREF_TCP_PTIME_FROM_OMS, Integer.parseInt(p[1]));
                                                }

                                                // Long-form VAD and STUN flags, where "true" gives
                                                // true and any other text false; the short "vd" and
                                                // "st" keys further down write the same preferences
                                                // and therefore win when both are present.
                                                if (omsSettings.has("isvad") && !omsSettings.isNull("isvad")) {
                                                    if (omsSettings.getString("isvad").equals("true")) {
                                                        editor.putBoolean(ZeoAppContext.isVAD, true);
                                                    } else {
                                                        editor.putBoolean(ZeoAppContext.isVAD, false);
                                                    }
                                                }
                                                if (omsSettings.has("isstun") && !omsSettings.isNull("isstun")) {
                                                    if (omsSettings.getString("isstun").equals("true")) {
                                                        editor.putBoolean(ZeoAppContext.isSTUN, true);
                                                    } else {
                                                        editor.putBoolean(ZeoAppContext.isSTUN, false);
                                                    }
                                                }
                                                // Stored as the strings "true" or "false", not as a
                                                // boolean; a missing key leaves the previous value
                                                // in place.
                                                if (omsSettings.has("dlog") && !omsSettings.isNull("dlog")) {
                                                    if (omsSettings.getString("dlog").equals("true")) {
                                                        editor.putString("PREF_SEND_SESSIONL0G_TO_KEBANA", "true");
                                                    } else {
                                                        editor.putString("PREF_SEND_SESSIONL0G_TO_KEBANA", "false");

                                                    }
                                                }
                                                if (omsSettings.has("sig") && !omsSettings.isNull("sig")) {
                                                    editor.putString(ZeoAppContext.PREF_SIGNALING, omsSettings.getString("sig"));
                                                }
                                                else
                                                {
                                                    editor.putString(ZeoAppContext.PREF_SIGNALING, ZeoAppContext.PREF_SIGNALING);
                                                }
                                                // Socket and port counts are parsed with
                                                // Integer.parseInt; a non-numeric value throws and
                                                // aborts the whole commit. The short keys tsc, tpc,
                                                // spc and upc below overwrite these same
                                                // preferences.
                                                if (omsSettings.has("tcdSockCount") && !omsSettings.isNull("tcdSockCount")) {
                                                    editor.putInt(ZeoAppContext.PREF_OMS_TCP_SOCk_INCREMENT, Integer.parseInt(omsSettings.getString("tcdSockCount")));
                                                }
                                                if (omsSettings.has("tcpSockInc") && !omsSettings.isNull("tcpSockInc")) {
                                                    editor.putInt(ZeoAppContext.PREF_OMS_SSL_SOCk_INCREMENT, Integer.parseInt(omsSettings.getString("tcpSockInc")));
                                                }
                                                if (omsSettings.has("spPortCount") && !omsSettings.isNull("spPortCount")) {
                                                    editor.putInt(ZeoAppContext.PREF_OMS_UDPSP_NEW_PORT_COUNT, Integer.parseInt(omsSettings.getString("spPortCount")));
                                                }
                                                if (omsSettings.has("tcpPortCount") && !omsSettings.isNull("tcpPortCount")) {
                                                    editor.putInt(ZeoAppContext.PREF_OMS_SSL_NEW_PORT_COUNT, Integer.parseInt(omsSettings.getString("tcpPortCount")));
                                                }
                                                if (omsSettings.has("udpPortCount") && !omsSettings.isNull("udpPortCount")) {
                                                    editor.putInt(ZeoAppContext.PREF_OMS_UDP_NEW_PORT_COUNT, Integer.parseInt(omsSettings.getString("udpPortCount")));
                                                }
                                                if (omsSettings.has("stunc") && !omsSettings.isNull("stunc")) {
                                                    editor.putInt(ZeoAppContext.PREF_OMS_STUN_SEND_COUNT, Integer.parseInt(omsSettings.getString("stunc")));
                                                }

                                                // Missing options are stored as an empty string, so
                                                // an older value never survives a fetch.
                                                if (omsSettings.has("opt") && !omsSettings.isNull("opt")) {
                                                    editor.putString(ZeoAppContext.PREF_OPTIONS_CTRL, omsSettings.getString("opt"));
                                                }
                                                else
                                                {
                                                    editor.putString(ZeoAppContext.PREF_OPTIONS_CTRL,"");
                                                }

                                                // Only the exact text "false" stores false; any
                                                // other value and a missing key store true.
                                                if (omsSettings.has("gdns") && !omsSettings.isNull("gdns")) {
                                                    if (omsSettings.getString("gdns").equals("false")) {
                                                        editor.putBoolean(ZeoAppContext.PREF_OFF_GDNS_LOG,false);
                                                    } else
                                                        editor.putBoolean(ZeoAppContext.PREF_OFF_GDNS_LOG,true);
                                                } else
                                                    editor.putBoolean(ZeoAppContext.PREF_OFF_GDNS_LOG,true);


                                                //VAD
                                                if (omsSettings.has("vd") && !omsSettings.isNull("vd")) {
                                                    // Short VAD flag: "1" or "0" overrides whatever
                                                    // "isvad" wrote, while any other text leaves the
                                                    // earlier value unchanged.
                                                    if (omsSettings.getString("vd").equals("1")) {
                                                        editor.putBoolean(ZeoAppContext.isVAD, true);
                                                    } else if (omsSettings.getString("vd").equals("0"))
                                                        editor.putBoolean(ZeoAppContext.isVAD, false);
                                                }

                                                //STUN
                                                if (omsSettings.has("st") && !omsSettings.isNull("st")) {
                                                    if (omsSettings.getString("st").equals("1")) {
                                                        editor.putBoolean(ZeoAppContext.isSTUN, true);
                                                    } else if (omsSettings.getString("st").equals("0"))
                                                        editor.putBoolean(ZeoAppContext.isSTUN, false);
                                                }

                                                // Short forms of "values" and "tcpptime" that write
                                                // the same preferences; since they run later, they
                                                // win when both forms are present, e.g. values
                                                // "20,40" with uptime "10,30" stores "10,30".
                                                if (omsSettings.has("uptime") && !omsSettings.isNull("uptime")) {
                                                    String[] p = omsSettings.getString("uptime").split(",");
                                                    editor.putString(ZeoAppContext.PREF_PTIME_FROM_OMS, p[0] + "," + p[1]);
                                                }
                                                if (omsSettings.has("tptime") && !omsSettings.isNull("tptime")) {
                                                    String[] p = omsSettings.getString("tptime").split(",");
                                                    editor.putInt(ZeoAppContext.PREF_SSL_PTIME_FROM_OMS, Integer.parseInt(p[0]));
                                                    editor.putInt(ZeoAppContext.PREF_TCP_PTIME_FROM_OMS, Integer.parseInt(p[1]));
                                                }
                                                if (omsSettings.has("tsc") && !omsSettings.isNull("tsc")) {
                                                    editor.putInt(ZeoAppContext.PREF_OMS_SSL_SOCk_INCREMENT, Integer.parseInt(omsSettings.getString("tsc")));
                                                }
                                                if (omsSettings.has("tpc") && !omsSettings.isNull("tpc")) {
                                                    editor.putInt(ZeoAppContext.PREF_OMS_SSL_NEW_PORT_COUNT, Integer.parseInt(omsSettings.getString("tpc")));
                                                }
                                                if (omsSettings.has("spc") && !omsSettings.isNull("spc")) {
                                                    editor.putInt(ZeoAppContext.PREF_OMS_UDPSP_NEW_PORT_COUNT, Integer.parseInt(omsSettings.getString("spc")));
                                                }
                                                if (omsSettings.has("upc") && !omsSettings.isNull("upc")) {
                                                    editor.putInt(ZeoAppContext.PREF_OMS_UDP_NEW_PORT_COUNT, Integer.parseInt(omsSettings.getString("upc")));
                                                }
                                                // Without "sb", putString with null removes the
                                                // stored shadow billing JSON, so stale data from an
                                                // older fetch is not kept.
                                                if (omsSettings.has("sb") && !omsSettings.isNull("sb")) {
                                                    editor.putString(ZeoAppContext.PREF_SHADOW_BILLING_JSON, omsSettings.getString("sb"));
                                                } else {
                                                    editor.putString(ZeoAppContext.PREF_SHADOW_BILLING_JSON, null);
                                                }
                                                // Same rule as "gdns": only "false" stores false,
                                                // and anything else or a missing key stores true.
                                                if (omsSettings.has("klog") && !omsSettings.isNull("klog")) {
                                                    if (omsSettings.getString("klog").equals("false")) {
                                                        editor.putBoolean(ZeoAppContext.PREF_OFF_KEBANA_LOG, false);
                                                    } else {
                                                        editor.putBoolean(ZeoAppContext.PREF_OFF_KEBANA_LOG, true);
                                                    }
                                                } else
                                                    editor.putBoolean(ZeoAppContext.PREF_OFF_KEBANA_LOG, true);
                                                // commit writes synchronously, so MainActivity,
                                                // started just below, already reads the new
                                                // settings.
                                                editor.commit();
                                                // Only logged when the settings were stored
                                                try
                                                {
                                                    // The full response is logged as a success against
                                                    // the sessionId opened in onUDPFetchClick; a logging
                                                    // failure is ignored.
                                                    SessionLogUtils.updateFetchRequestDetails(fetchCont, SessionLogUtils.logLvl[0], SessionLogUtils.mType[0], sessionId);
                                                }
                                                catch (Exception e)
                                                {
                                                }
                                            }
                                        } catch (Exception e) {
                                        }
                                        // Reached after success and after a parse failure alike,
                                        // so the login screen always closes once the fetch reports
                                        // success.
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                        thisStartActivity.finish();
                                        thisStartActivity.startActivity(new Intent(thisStartActivity, MainActivity.class));
                                        break;
                             // Logs code 500 against the current sessionId, dismisses the dialog
                             // and shows "Invalid Opcode !"; auto-login is not changed here.
                             case ZeoAppContext.SIG_FETCH_FAIL:
                                    try
                                    {
                                        SessionLogUtils.updateFetchRequestDetails("{\"code\":\"500\",\"reason\":\"invalid opcode\"}", SessionLogUtils.logLvl[1], SessionLogUtils.mType[0], sessionId);
                                    }
                                    catch (Exception e)
                                    {
                                    }
                                    thisStartActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (thisStartActivity.progressDialog != null) {
                                                thisStartActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        thisStartActivity.progressDialog.dismiss();
                                                    }
                                                });
                                            }
                                    Toast.makeText(startActivity, "Invalid Opcode !", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                break;
                            // Status 520 is only written to the session log, with no dialog or
                            // toast handling.
                            case 520:
                                try {
                                    SessionLogUtils.updateFetchRequestDetails("{\"code\":\"520\",\"reason\":\"signal expired\"}", SessionLogUtils.logLvl[1], SessionLogUtils.mType[0], sessionId);
                                } catch (Exception e) {
                                }
                                break;
                        }
                        return;
                    }
                }
            });
        }
    };

    /**
     * Binding lifecycle for SipService; onServiceConnected prepares the service and opens the gate
     * that onUDPFetchClick checks.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            sipService = ISipServiceInterface.Stub.asInterface(service);
            try {
                // init and checkActiveCall run before serviceBound is set, so no opcode fetch can
                // overlap their start; a RemoteException is printed and binding still counts as
                // done.
                sipService.init();
                sipService.checkActiveCall();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            logger.i("Sip service for home activity disconnected");
            sipService = null;
            serviceBound = false;
        }
    };

    private CheckBox showpassword = null;

    /**
     * Sets the static contexts first, because the receiver, the helpers and the worker threads
     * depend on them; then binds the service, registers the receiver, restores the saved form
     * values and, when auto-login holds, opens MainActivity at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.startactivity);
        startActivity = getApplicationContext();
        thisStartActivity = this;
        ZeoAppContext.context = getApplicationContext();
        SettingsActivity.enableLogger = BuildConfig.log;

        // The profile is created only once per process, so a relaunch keeps the existing instance;
        // ipInfo at the end of this method needs it.
        if (ZeoAppContext.user_profile == null) {
            ZeoAppContext.user_profile = UserProfile.getDataObjectInstance();
        }
        serviceIntent = new Intent(this, SipService.class);
        // BIND_AUTO_CREATE starts SipService if needed; the connection result arrives later in
        // serviceConnection, so sipService is still null when this method returns.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Registered as not exported, so only broadcasts sent by this app on that action reach
        // startActivityReceiver; onDestroy unregisters it.
        ContextCompat.registerReceiver(this, startActivityReceiver, new IntentFilter("com.massarc2.ua.startreceiver"), ContextCompat.RECEIVER_NOT_EXPORTED);
        opcodeInput = findViewById(R.id.opTxt);
        usernameInput = findViewById(R.id.username);
        passwordInput = findViewById(R.id.password);
        displayNameInput = findViewById(R.id.dispName);
        showpassword = findViewById(R.id.showpassword);
        prefs = getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE);
        alreadyLogged = prefs.getBoolean(ZeoAppContext.PREF_ALREADY_LOGGED, false);
        autoLogin = prefs.getBoolean(ZeoAppContext.PREF_AUTO_LOGIN, false);
        user = prefs.getString("PREF_USER_NAME", "");
        pass = prefs.getString("PREF_USER_PASSWORD", "");
        // Null when no opcode was saved, which the pre-fill check below relies on.
        opcodeVal = prefs.getString("PREF_OPCODE", null);
        phNo = prefs.getString(ZeoAppContext.PREF_phNo, "");

        try {
            // Logger setup failures are ignored so the login screen still opens.
            LogFactory.getLogger(AppContextProvider.appContext).init(R.array.test);
        } catch (Exception e) {

        }
        TextView textViewVersion = findViewById(R.id.version);
        textViewVersion.setText("1.58");
        showpassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                if (isChecked) {
                    passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }

            }
        });

        // A missing marker defaults to "21", which counts as an old install; e.g. "21" forces
        // auto-login off, while "29", written after a successful fetch, keeps it.
        updateVersion = prefs.getString(ZeoAppContext.DO_SOMETHING_IN_UPDATE, "21");
        try {
            int version = Integer.parseInt(updateVersion);
            // A non-numeric marker throws and is ignored, leaving autoLogin as read from
            // preferences.
            if (version <= 21) {
                autoLogin = false;
            }
        } catch (Exception ex) {

        }
        if (opcodeVal != null || !user.equals("")) {
            // The stored opcode loses its first three characters before display; submit saves it
            // with SettingsActivity.OPCODE_PREFIX in front.
            if (opcodeVal != null)
                opcodeInput.setText(opcodeVal.substring(3, opcodeVal.length()));
            // replace removes every occurrence of SettingsActivity.OTP_PREFIX, which submit
            // prepends when saving the username.
            user = user.replace(SettingsActivity.OTP_PREFIX, "");
            usernameInput.setText(user);
            passwordInput.setText(pass);
        }
        // Auto-login finishes this screen before starting MainActivity, so Back from there does
        // not return to the form.
        if (autoLogin) {
            thisStartActivity.finish();
            thisStartActivity.startActivity(new Intent(thisStartActivity, MainActivity.class));
        }
        // Runs even on the auto-login path, on its own thread.
        ipInfo();
    }

   /**
    * Dismisses the dialog to avoid leaking its window, then unbinds the service and unregisters
    * the receiver; both sit in one try, and any exception is ignored.
    */
   @Override
    public void onDestroy() {
        if (progressDialog != null)
            progressDialog.dismiss();
        try {
            unbindService(serviceConnection);
            unregisterReceiver(startActivityReceiver);
            serviceBound = false;
        } catch (Exception ex) {
        }
        super.onDestroy();
    }

    /**
     * Any dialog shown during a fetch is dismissed when the screen leaves the foreground; later
     * result handlers may call dismiss again on it.
     */
    @Override
    public void onPause() {
        if (progressDialog != null)
            progressDialog.dismiss();
        super.onPause();
    }

    /**
     * Only request code 106 is handled; other codes fall through the switch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 106:

                // Each entry starts at 0, which equals PERMISSION_GRANTED, so a permission missing
                // from this result counts as granted in the check below.
                Map<String, Integer> perms = new HashMap<>();
                perms.put(Manifest.permission.READ_CONTACTS, 0);
                perms.put(Manifest.permission.RECORD_AUDIO, 0);
                perms.put(Manifest.permission.READ_PHONE_STATE, 0);


                // When all three permissions are held, saved credentials open MainActivity
                // directly, otherwise the login is retried with the current field values through
                // submit(null).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ((checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) && (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) && (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED))) {
                    // All three must hold: a saved opcode plus a non-blank username and password;
                    // e.g. a password of "  " fails the trim check and leads to submit instead.
                    if (opcodeVal != null && user != null && pass != null && !user.trim().equals("") && !pass.trim().equals("")) {
                        finish();
                        startActivity(new Intent(this, MainActivity.class));
                    } else
                        submit(null);

                }

                // This check runs even after the granted branch above; it overlays the actual
                // results on the defaults so a denial of any of the three triggers the rationale
                // or settings message.
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);
                    if (perms.get(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED || perms.get(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED || perms.get(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        // If the system would show a rationale for any of the three, the dialog
                        // offers a new request; otherwise the user is sent to the settings screen
                        // by toast.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                            showDialogOK("Contacts,Audio,PhoneState Permission required for this app", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        // OK asks again through Helper.checkAndRequestPermissions;
                                        // Cancel does nothing and leaves the user on the form.
                                        case DialogInterface.BUTTON_POSITIVE:
                                            Helper.checkAndRequestPermissions(startActivity, thisStartActivity);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            break;
                                    }
                                }
                            });
                        } else {
                            Toast.makeText(this, "Go to settings and enable permissions", Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
        }
    }


    /**
     * Sends the opcode fetch to the outbound address now in PREF_DOH_OUTBOUND; it is reached from
     * delay and from the SIG_TYPE_SMOUTBOUND branch, and the result returns as a SIG_TYPE_FTECH
     * broadcast.
     */
    public void onUDPFetchClick() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();
        // Same connectivity test as in submit, repeated because the address lookup may have taken
        // a while.
        if (mWifi == null || !mWifi.isConnected() || !mWifi.isAvailable()) {
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), "Please Check your Internet Connection", Toast.LENGTH_SHORT).show();
        } else {
            try {
                String outbound = ZeoAppContext.PREF_DOH_OUTBOUND;
                // When the service is not bound, nothing is sent and no session log entry is made.
                if (serviceBound) {
                    try
                    {
                        // Logs the request (stored opcode, outbound address with spaces removed,
                        // and 29) and keeps the returned id in sessionId, so the receiver can
                        // attach the result to this entry; a logging failure only prints and the
                        // fetch still goes out.
                        JSONObject jsonObject=new JSONObject();
                        jsonObject.put("op", opcodeVal);
                        jsonObject.put("ip", outbound.trim().replace(" ", ""));
                        jsonObject.put("bd", 29);
                        sessionId=SessionLogUtils.insertSessionRequestDetails(SessionLogUtils.mType[0],jsonObject.toString());
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();

                    }
                    // The opcode sent is the field text with OPCODE_PREFIX in front, the same form
                    // submit saved to preferences.
                    sipService.fetchOpcode(outbound, SettingsActivity.OPCODE_PREFIX + opcodeInput.getText().toString().trim());

                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Login button handler, also called with null after permissions are granted. It validates the
     * fields, saves them, checks permissions and connectivity, then resolves the outbound address
     * on a worker thread before the opcode fetch starts.
     */
    public void submit(View v) {
        // validate
        if (opcodeInput.getText().toString().equals("")) {
            // The empty checks compare with "", so a field holding only spaces passes validation.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Info");
            builder.setMessage("Please enter opcode !")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else if ((usernameInput.getText().toString().equals("")) || (passwordInput.getText().toString().equals(""))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Info");
            builder.setMessage("Please enter credentials !")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // When permissions are still missing, Helper.checkAndRequestPermissions is expected to
            // return false and the else branch saves the entries so the permission callback can
            // continue the login.
            if (Helper.checkAndRequestPermissions(startActivity, thisStartActivity)) {
                // The dialog is created before any asynchronous work, because every result path
                // below and in the receiver dismisses it.
                progressDialog = new ProgressDialog(this);
                progressDialog.setTitle(getResources().getString(R.string.app_name));
                progressDialog.setMessage("Please wait loading...");
                progressDialog.show();

                // The form is saved before the fetch, so a restart pre-fills it even if the fetch
                // fails; the username is saved with OTP_PREFIX and spaces removed, and the
                // password with spaces removed.
                SettingsActivity.loginusing = 0;
                SharedPreferences sharedPreferences = getSharedPreferences("user_acc_pref", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("PREF_OPCODE", SettingsActivity.OPCODE_PREFIX + opcodeInput.getText().toString().trim());
                editor.putString("PREF_USER_NAME", SettingsActivity.OTP_PREFIX + usernameInput.getText().toString().replace(" ", ""));
                editor.putString("PREF_USER_PASSWORD", passwordInput.getText().toString().replace(" ", ""));
                // The phone number is the username trimmed, stripped of spaces and given
                // OTP_PREFIX.
                editor.putString(ZeoAppContext.PREF_phNo, SettingsActivity.OTP_PREFIX + usernameInput.getText().toString().trim().replace(" ", ""));
                editor.putString(ZeoAppContext.PREF_DISP_NAME, displayNameInput.getText().toString().replace(" ", ""));
                editor.commit();
                // The static copies keep the raw field text, spaces included, unlike the stored
                // values.
                user = usernameInput.getText().toString();
                pass = passwordInput.getText().toString();
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                networkStatus = AudioControl.checkNetworkStatus(startActivity);
                // An opcode of 7 or more characters is rejected without any network request: after
                // 5000 ms the dialog is dismissed and "Invalid Opcode !!" is shown; e.g. "1234567"
                // is rejected and "123456" goes on.
                if (opcodeInput.getText().toString().length() >= 7) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (thisStartActivity.progressDialog != null) {
                                thisStartActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        thisStartActivity.progressDialog.dismiss();
                                    }
                                });
                            }
                            Toast.makeText(startActivity, "Invalid Opcode !!", Toast.LENGTH_SHORT).show();
                        }
                    }, 5000);
                } else if (activeNetwork == null || !activeNetwork.isConnected() || !activeNetwork.isAvailable()) {
                    // No usable network means the dialog is closed at once and no lookup thread
                    // starts.
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Please Check your Internet Connection", Toast.LENGTH_SHORT).show();
                } else {
                    // Address resolution blocks, so it runs on its own thread; the outcome reaches
                    // the UI thread through delay, through callSmFetch and its broadcast, or
                    // through the toast runnable below.
                    new Thread(new Runnable() {
                        JSONArray resoleIps = new JSONArray();

                        @Override
                        public void run() {
                            try {
                                // Cleared first so an address from an earlier attempt is never
                                // reused if this lookup fails.
                                ZeoAppContext.PREF_DOH_OUTBOUND = "";
                                String ipsData = Utils.getSMDNS(thisStartActivity, SettingsActivity.OPCODE_PREFIX + opcodeInput.getText().toString().trim(), usernameInput.getText().toString().replace(" ", "").trim(), 0, false);
                                // Non-JSON replies become ["invalid"], which cannot contain
                                // "exception", so only a valid JSON reply that contains that word
                                // anywhere leads to the callSmFetch fallback.
                                if (!Helper.isJSONValid(ipsData)) {
                                    ipsData = "[\"invalid\"]";
                                }
                                if (ipsData.contains("exception")) {
                                    callSmFetch(SettingsActivity.OPCODE_PREFIX + opcodeInput.getText().toString().trim());
                                } else {
                                    // Only the first array element is checked against the IP
                                    // pattern; an empty array counts as invalid.
                                    resoleIps = new JSONArray(ipsData.trim());
                                    boolean validIp = false;
                                    if (resoleIps.length() > 0) {
                                        Matcher matcher = Helper.validateIpAddress.matcher(resoleIps.get(0).toString().trim());
                                        if (matcher.matches()) {
                                            validIp = true;
                                        } else {
                                            validIp = false;
                                        }
                                    } else
                                        validIp = false;
                                    // A valid IP goes on through delay to the opcode fetch;
                                    // otherwise the first element, e.g. "invalid", is shown as the
                                    // error message.
                                    if (validIp) {
                                        delay(resoleIps);
                                    } else {
                                        thisStartActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (thisStartActivity.progressDialog != null) {
                                                    thisStartActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            thisStartActivity.progressDialog.dismiss();
                                                        }
                                                    });
                                                }
                                                // For an empty array, get(0) throws a JSONException
                                                // that is printed, so the dialog closes with no
                                                // toast.
                                                try {
                                                    Toast.makeText(startActivity, resoleIps.get(0).toString(), Toast.LENGTH_SHORT).show();
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }).start();
                }
            } else {
                // Permissions still pending: keep the entered values for the retry after the result
                SharedPreferences.Editor editor = getSharedPreferences("user_acc_pref", Activity.MODE_PRIVATE).edit();
                // Same values and forms as the granted path, so onRequestPermissionsResult and the
                // next onCreate see the latest entries; no dialog or fetch is started here.
                editor.putString("PREF_OPCODE", SettingsActivity.OPCODE_PREFIX + opcodeInput.getText().toString().trim());
                editor.putString("PREF_USER_NAME", SettingsActivity.OTP_PREFIX + usernameInput.getText().toString().replace(" ", ""));
                editor.putString("PREF_USER_PASSWORD", passwordInput.getText().toString().replace(" ", ""));
                editor.putString(ZeoAppContext.PREF_phNo, SettingsActivity.OTP_PREFIX + usernameInput.getText().toString().trim().replace(" ", ""));
                editor.putString(ZeoAppContext.PREF_DISP_NAME, displayNameInput.getText().toString().replace(" ", ""));
                editor.commit();
            }
        }
    }
}
