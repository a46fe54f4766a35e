/*
 * Runs the in-call screen of a SIP dialer: it places the call, shows its progress and timer, and
 * handles speaker, mute, Bluetooth, keypad and volume-boost controls, with every telephony action
 * going through SettingsActivity.mainISipService. onCreate checks that the network still matches
 * the one the account registered on; if it does, startCall logs the request and calls makeCall,
 * otherwise networkChange re-registers and closes the screen. Call progress arrives as broadcasts
 * to inCallActivityReceiver, which updates the status text, starts the timer on "Connected", and
 * closes the screen when the call ends. A server reset starts a chain that finds a new outbound
 * address (serverreset, then delay or callSmFetch, then onUDPFetchClick), stores the fetched
 * settings on success and registers again. The static callLandingActivity reference, the shared
 * "user_acc_pref" preferences and static fields on SettingsActivity and ZeoAppContext hold the
 * state these steps share.
 */
package com.prirara.zeo.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.prirara.zeo.R;
import com.prirara.zeo.db.CallLogHelper;
import com.prirara.zeo.media.AudioControl;
import com.prirara.zeo.ui.Fragment.CallHistoryFragment;
import com.prirara.zeo.ui.generic.SettingsActivity;
import com.prirara.zeo.utils.Helper;
import com.prirara.zeo.utils.ProximityServiceHelper;
import com.prirara.zeo.utils.SessionLogUtils;
import com.prirara.zeo.utils.Utils;
import com.prirara.zeo.utils.ZeoAppContext;
import com.prirara.zeo.utils.keyguard.CallProximityManager;
import com.prirara.zeo.utils.keyguard.KeyguardWrapper;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallLandingActivity extends AppCompatActivity implements SensorEventListener, CallProximityManager.ProximityDirector {
    /**
     * Set to the newest instance in onCreate; receiver callbacks, background threads and helpers
     * use it to reach the screen's views and its progressDialog.
     */
    public static CallLandingActivity callLandingActivity;
    /**
     * Holds the id returned by SessionLogUtils for the most recently logged request (fetch,
     * register or call); each of those steps overwrites it.
     */
    public static String requestId;
    /**
     * Passed to the service's register call after ",_REG" is removed from it; with the initial
     * empty value that argument is an empty string.
     */
    static String registerSuffix = "";
    static SharedPreferences sharedPrefs;
    private final BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getAction();
        }
    };
    SharedPreferences userAccPrefs;
    /**
     * Wall-clock time taken in onCreate, when this screen opened.
     */
    long startTime;
    /**
     * Tick count of the manual timer; each tick shows this value as mm:ss and then adds one.
     */
    int elapsedSeconds;
    Chronometer callTimer;
    TextView callerNumberView;
    TableLayout numberLayout;
    EditText dialedNumberField;
    BluetoothAdapter bluetoothAdapter;
    ProgressDialog progressDialog;
    public String userName;
    public String DialNumber = "";
    public String DialName = "";
    public SharedPreferences.Editor userAccEditor = null;
    CallLogHelper callLogHelper;
    boolean speakerOn = false;
    boolean muted = false;
    boolean bluetoothOn = false;
    /**
     * Whether the in-call number pad is on screen; onKeyPad and onHideKeyPad flip it and swap the
     * button icon to match.
     */
    boolean keypadVisible = false;
    ToneGenerator toneGenerator = null;
    Dialog settingsDialog = null;
    String lastNumber = "";
    /**
     * Caret position in dialedNumberField; displayKey reads it before inserting a key and moves it
     * one place after the inserted key.
     */
    int cursorPos;
    CallProximityManager proximityManager = null;
    private KeyguardWrapper keyguardManager;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private PowerManager.WakeLock wakeLock;
    /**
     * Flags for the wake lock created in onCreate; a full wake lock keeps both the screen and the
     * CPU on.
     */
    int wakeLockFlags = PowerManager.FULL_WAKE_LOCK;
    /**
     * Last "sig_status" code from a broadcast; endCall writes it to the session log as the call's
     * closing code.
     */
    int sigStatus = 0;
    String sigReason = "user cancelled";
    /**
     * Shadow-billing JSON; getOverHeadMinutes reloads it from preferences, with the current value
     * as the fallback.
     */
    String billingJson = null;
    /**
     * Delay in milliseconds between manual timer ticks; it stays at 1000 for a normal clock and is
     * shortened in startTimer when a per-minute overhead applies.
     */
    int timerInterval = 1000;
    /**
     * Minutes from the billing JSON's "d" key for which the manual timer runs at the real
     * one-second rate before the shorter interval takes over.
     */
    int overheadDelay = 0;
    /**
     * Seconds-per-displayed-minute value from getOverHeadMinutes; startTimer uses the manual timer
     * only when it lies between 30 and 59.
     */
    int overHeadMinutes = 0;
    /**
     * Handler that owns the self-reposting timer runnable; onDestroy clears its queue so ticks
     * stop once the screen is gone.
     */
    Handler timerHandler = null;
     /**
      * Tests whether the whole string is made only of Base64 quads, with at most one padded quad
      * at the end.
      */
     public static boolean isBase64(String string) {
        // The second group must match, so the string needs at least one quad: "QUJD" and "QUI="
        // match, while "", "QUJ" and "QU=A" do not.
        Pattern pattern = Pattern.compile("([A-Za-z0-9+/]{4})*" + "([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)");
        Matcher matcher = pattern.matcher(string);
        if (matcher.matches()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Inserts a pressed key at the caret of dialedNumberField and plays its DTMF tone, so keys can
     * be typed in the middle of what is already there.
     */
    private void displayKey(String key) {
        String currentText = this.dialedNumberField.getText().toString();
        this.cursorPos = this.dialedNumberField.getSelectionStart();
        // Tone ids 11 and 10 are the ToneGenerator DTMF tones for # and *, and digits 0 to 9 map
        // directly to DTMF tones 0 to 9; "+" has no tone and is only inserted.
        if (key.equals("#"))
            this.toneGenerator.startTone(11, 100);
        else if (key.equals("*"))
            this.toneGenerator.startTone(10, 100);
        else if (!key.equals("+"))
            this.toneGenerator.startTone(Integer.parseInt(key), 100);
        // The text is split at the caret and the key placed between the halves; for example, "123"
        // with the caret at 1 and key "9" becomes "1923".
        this.dialedNumberField.setText(currentText.substring(0, this.cursorPos) + key + currentText.substring(this.cursorPos, currentText.getBytes().length));
        // The caret moves past the new key (from 1 to 2 in the example), so the next key lands
        // after it.
        this.cursorPos++;
        this.dialedNumberField.setSelection(this.cursorPos);
    }

    /**
     * Shows a call status line; the "Connected" status is also the trigger that starts the call
     * timer.
     */
    private void setStatusMsg(String msg) {
        // On "Connected" the timer starts, a Wi-Fi lock is taken and the keyguard is locked; a
        // failure in the lock calls does not stop the status text below from updating.
        if (msg != null && msg.trim().equals("Connected")) {
            startTimer();
            try {
                Helper.wifiLock(MainActivity.mContext);
                keyguardManager.lock();
            } catch (Exception e) {
                new StringBuilder(" --- > ").append(e.toString());
            }
        }
        // Null or blank messages leave the current status text as it is.
        if (msg != null && !msg.trim().equals("")) {
            ((TextView) callLandingActivity.findViewById(R.id.statusMsg)).setText(msg);
        }
    }

    /**
     * Receives call, invite and fetch status broadcasts from the SIP service and turns them into
     * screen updates, recovery steps or closing the screen; all handling runs on the UI thread.
     */
    private final BroadcastReceiver inCallActivityReceiver = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            // The work touches views, dialogs and toasts, so it is moved onto the UI thread.
            CallLandingActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    // Placeholder text; a non-blank sig_reason below replaces it in the same pass.
                    CallLandingActivity.this.setStatusMsg("Loading...");

                    // "Signal_type" chooses the branch: outbound-address results, invite results
                    // or fetch results; any other type only updates the status and stored
                    // addresses.
                    int sigType = intent.getIntExtra("Signal_type", -1);
                    // The outbound result puts either a new address or an error text in
                    // sig_reason; a valid address starts the opcode fetch at once.
                    if (sigType == ZeoAppContext.SIG_TYPE_SMOUTBOUND) {
                        final String reason = intent.getStringExtra("sig_reason");
                        // The address is stored in the static ZeoAppContext.PREF_DOH_OUTBOUND,
                        // which onUDPFetchClick reads for the fetch request.
                        if (Helper.validateIpAddress.matcher(reason.trim()).matches()) {
                            ZeoAppContext.PREF_DOH_OUTBOUND = reason.trim();
                            onUDPFetchClick();
                        } else
                            callLandingActivity.runOnUiThread(new Runnable() {
                                public void run() {

                                    // The error path acts only when serverreset has created a
                                    // progress dialog; without one the broadcast is dropped.
                                    if (CallLandingActivity.callLandingActivity.progressDialog != null) {
                                        CallLandingActivity.callLandingActivity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                // Only this exact reason text also calls
                                                // Helper.getfetchip before the dialog is dismissed.
                                                if (reason.equals("service not reachable !"))
                                                    Helper.getfetchip(CallLandingActivity.callLandingActivity);
                                                CallLandingActivity.callLandingActivity.progressDialog.dismiss();
                                                // Auto-login is turned off, so a later start does
                                                // not log in again with the settings that failed.
                                                SharedPreferences.Editor editor = CallLandingActivity.this.getSharedPreferences("user_acc_pref", MODE_PRIVATE).edit();
                                                editor.putBoolean(ZeoAppContext.PREF_AUTO_LOGIN, false);
                                                editor.commit();
                                            }
                                        });
                                    }
                                }
                            });
                        // Outbound results end here and never reach the call-status handling
                        // below.
                        return;
                    }

                    // Call state, separate from "Signal_type"; SIG_CALL_CLOSED is the only value
                    // acted on in this method.
                    int signalType = intent.getIntExtra("SIG_CALL_STATUS", -1);
                    ZeoAppContext.user_profile.setOutboundIp(intent.getStringExtra("out_bound_ip"));

                    // Read from the intent but not used further in this method.
                    int statusCodeError = intent.getIntExtra("status_code_error", -1);
                    CallLandingActivity.this.sigStatus = intent.getIntExtra("sig_status", -1);
                    CallLandingActivity.this.sigReason = intent.getStringExtra("sig_reason");
                    if (SettingsActivity.enableLogger) {
                        new StringBuilder("call_state_reason  : ").append(CallLandingActivity.this.sigReason);
                        new StringBuilder("code  : ").append(CallLandingActivity.this.sigStatus);
                        new StringBuilder("callStatus  : ").append(intent.getStringExtra("media_ip"));
                    }

                    try {
                        // A closed-call broadcast never replaces the stored media IP; other
                        // broadcasts store it only when one is present.
                        if (signalType != ZeoAppContext.SIG_CALL_CLOSED && intent.getStringExtra("media_ip") != null) {
                            ZeoAppContext.user_profile.setMediaIp(intent.getStringExtra("media_ip"));
                        }
                    } catch (Exception e) {
                    }

                    // On call close the reason is shown as a toast and the proximity service is
                    // stopped.
                    if (signalType == ZeoAppContext.SIG_CALL_CLOSED) {
                        Toast.makeText(CallLandingActivity.this.getApplicationContext(),
                                CallLandingActivity.this.sigReason, Toast.LENGTH_SHORT).show();
                        ProximityServiceHelper.stopService(callLandingActivity.getApplicationContext());

                        // Server-reset and DB-version statuses keep the screen open, because the
                        // invite branch below opens the progress dialog on this activity to reload
                        // settings.
                        if (CallLandingActivity.this.sigStatus != ZeoAppContext.SIG_SERVER_RESET && CallLandingActivity.this.sigStatus != ZeoAppContext.SIG_DB_VERSION) {
                            CallLandingActivity.this.finish();
                        }

                        // Clears the service's notification for the ended call; a null service is
                        // skipped.
                        try {
                            if (SettingsActivity.mainISipService != null) {
                                SettingsActivity.mainISipService.clearnotify();
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    // The reason is shown after the close handling, so a closing screen still
                    // displays it until it goes away.
                    CallLandingActivity.this.setStatusMsg(CallLandingActivity.this.sigReason);

                    // Invite results: every path in this branch returns, so nothing after it runs
                    // for invites.
                    if (sigType == ZeoAppContext.SIG_TYPE_INVITE) {
                        int status = CallLandingActivity.this.sigStatus;
                        // A server reset skips this block and goes straight to the serverreset
                        // call below it.
                        if (status != ZeoAppContext.SIG_SERVER_RESET) {
                            // A limit-exceeded result shows the message on the main activity and
                            // closes this screen.
                            if (status == ZeoAppContext.SIG_LIMIT_EXCEED) {
                                Helper.LimitExceeds(MainActivity.mainActivity, " Call Limit Exceeds , pls try after sometimes !");
                                CallLandingActivity.this.finish();

                            } else if (status == ZeoAppContext.SIG_UPDTE_DIALER) {
                                // An update-dialer result shows the message and returns without
                                // closing the screen.
                                Helper.updatedialer(MainActivity.mainActivity, " Update Dialer , New Version Available !");
                                return;
                            } else if (status == ZeoAppContext.SIG_DB_VERSION) {
                                // A DB-version result reloads settings the same way as a server
                                // reset, then falls through to the switch below, which returns.
                                CallLandingActivity.this.serverreset("Please wait loading...");
                            }
                            // Trying, ringing, success and disconnect need no further work here;
                            // every status, listed or not, returns.
                            switch (status) {
                                case ZeoAppContext.SIG_INV_TRYING:
                                case ZeoAppContext.SIG_INV_RINGING:
                                case ZeoAppContext.SIG_INV_SUCCESS:
                                case ZeoAppContext.SIG_INV_DISCONNECT:
                                    return;
                                default:
                                    return;
                            }
                        }
                        // Reached only for SIG_SERVER_RESET: it shows the progress dialog and
                        // starts the address lookup.
                        CallLandingActivity.this.serverreset("Please wait loading...");
                        return;
                    } else if (sigType == ZeoAppContext.SIG_TYPE_FTECH) {
                        // Fetch results: status 520 is only written to the session log as an
                        // expired signal, with no change on screen.
                        int status = CallLandingActivity.this.sigStatus;
                        if (status != 520) {
                            switch (status) {
                                // A successful fetch carries the server's settings as JSON in
                                // "udpresponse"; they are stored and then used to register again.
                                case ZeoAppContext.SIG_FETCH_SUCCESS:
                                    SettingsActivity.registrationError = false;
                                    String udpResponse = intent.getStringExtra("udpresponse");

                                    // Without a response body the settings are not stored and
                                    // Register is not called, but the dialog is still dismissed
                                    // below.
                                    if (udpResponse != null) {
                                        try {
                                            JSONObject responseJson = new JSONObject(udpResponse);
                                            // These five keys are required; if any is missing,
                                            // getString throws, the catch below skips storing and
                                            // Register, and the dialog dismissal further down
                                            // still runs.
                                            final String strSip = responseJson.getString("sip").trim();
                                            final String strHeader = responseJson.getString("header").trim();
                                            final String strFooter = responseJson.getString("footer").trim();
                                            final String strDBV = responseJson.getString("dbver").trim();
                                            final String strbalSetup = responseJson.getString("balSetup").trim();
                                            // The outbound address from the address step is passed
                                            // through Utils.dataE and then stored as both the
                                            // outbound and the "dudata" host.
                                            final String outboundHost = Utils.dataE(ZeoAppContext.PREF_DOH_OUTBOUND);
                                            final SharedPreferences.Editor editor = CallLandingActivity.this.getSharedPreferences("user_acc_pref", MODE_PRIVATE).edit();

                                            // Register reads these keys back, so they must be
                                            // committed before it runs.
                                            editor.putString("PREF_OUTBOUND_HOST", outboundHost);
                                            editor.putString("PREF_OMS_BALANCE_SETUP", Utils.textR(strbalSetup, "encrypt"));
                                            editor.putString("PREF_DUDATA_HOST", outboundHost);
                                            editor.putString(ZeoAppContext.PREF_OMS_DB_VERSION, strDBV);
                                            editor.putString("PREF_SIP_HOST", Utils.textR(strSip.trim().replace(" ", ""), "encrypt"));
                                            editor.putString("PREF_HEADER_DATA", strHeader);
                                            editor.putString("PREF_FOOTER_DATA", strFooter);
                                            editor.putBoolean(ZeoAppContext.PREF_AUTO_LOGIN, true);
                                            // The first commit saves host and account data before
                                            // omsSettings is parsed, so a fault in the optional
                                            // block below cannot lose them.
                                            editor.commit();

                                            // Optional tuning from "omsSettings"; a missing key
                                            // leaves an empty object, so every optional key falls
                                            // back to its default or leaves its preference
                                            // unchanged.
                                            try {
                                                JSONObject jsonObject = new JSONObject();
                                                // "omsSettings" is itself a JSON string inside the
                                                // response and is parsed a second time.
                                                if (responseJson.has("omsSettings")) {
                                                    String strOms = responseJson.getString("omsSettings").trim();
                                                    jsonObject = new JSONObject(strOms);
                                                }

                                                // Only the exact string "true" enables this flag;
                                                // any other value, a null or a missing key stores
                                                // false.
                                                if (jsonObject.has("altdp") && !jsonObject.isNull("altdp")) {
                                                    if (jsonObject.getString("altdp").equals("true")) {
                                                        editor.putBoolean(ZeoAppContext.PREF_ENABLE_ALTDP_FOR_DUAL_AUDIO_, true);
                                                    } else {
                                                        editor.putBoolean(ZeoAppContext.PREF_ENABLE_ALTDP_FOR_DUAL_AUDIO_, false);
                                                    }
                                                } else
                                                    editor.putBoolean(ZeoAppContext.PREF_ENABLE_ALTDP_FOR_DUAL_AUDIO_, false);

                                                // Network modes fall back to the ZeoAppContext
                                                // default parameters when the key is missing or
                                                // null.
                                                if (jsonObject.has("wifi") && !jsonObject.isNull("wifi")) {
                                                    editor.putString(ZeoAppContext.PREF_NETWORK_MODE_WIFI, jsonObject.getString("wifi"));
                                                } else
                                                    editor.putString(ZeoAppContext.PREF_NETWORK_MODE_WIFI, ZeoAppContext.NETWORK_MODE_WIFI_MPARAM);

                                                if (jsonObject.has("data") && !jsonObject.isNull("data")) {
                                                    editor.putString(ZeoAppContext.PREF_NETWORK_MODE_DATA, jsonObject.getString("data"));
                                                } else
                                                    editor.putString(ZeoAppContext.PREF_NETWORK_MODE_DATA, ZeoAppContext.NETWORK_MODE_DATA_MPARAM);


                                                // "values" is split on commas and its first two
                                                // items are stored; for example, "20,40" is stored
                                                // as "20,40".
                                                if (jsonObject.has("values") && !jsonObject.isNull("values")) {
                                                    String[] mTime = jsonObject.getString("values").split(",");
                                                    editor.putString(ZeoAppContext.PREF_PTIME_FROM_OMS, mTime[0] + "," + mTime[1]);
                                                }

                                                // "tcpptime" is stored as two integers, the first as
                                                // the SSL value and the second as the TCP value;
                                                // "40,60" gives 40 and 60.
                                                if (jsonObject.has("tcpptime") && !jsonObject.isNull("tcpptime")) {
                                                    String[] mTime = jsonObject.getString("tcpptime").split(",");
                                                    editor.putInt(ZeoAppContext.PREF_SSL_PTIME_FROM_OMS, Integer.parseInt(mTime[0]));
                                                    editor.putInt(ZeoAppContext.PREF_TCP_PTIME_FROM_OMS, Integer.parseInt(mTime[1]));
                                                }

                                                if (jsonObject.has("isvad") && !jsonObject.isNull("isvad")) {
                                                    if (jsonObject.getString("isvad").equals("true")) {
                                                        editor.putBoolean(ZeoAppContext.isVAD, true);
                                                    } else
                                                        editor.putBoolean(ZeoAppContext.isVAD, false);
                                                }

                                                if (jsonObject.has("isstun") && !jsonObject.isNull("isstun")) {
                                                    if (jsonObject.getString("isstun").equals("true")) {
                                                        editor.putBoolean(ZeoAppContext.isSTUN, true);
                                                    } else
                                                        editor.putBoolean(ZeoAppContext.isSTUN, false);
                                                }

                                                // Keys without a fallback default keep whatever
                                                // value was stored before when they are missing.
                                                if (jsonObject.has("sig") && !jsonObject.isNull("sig")) {
                                                    editor.putString(ZeoAppContext.PREF_SIGNALING, jsonObject.getString("sig"));
                                                } else
                                                    editor.putString(ZeoAppContext.PREF_SIGNALING, ZeoAppContext.PREF_SIGNALING);

                                                if (jsonObject.has("tcpSockInc") && !jsonObject.isNull("tcpSockInc")) {
                                                    String opSslIncrement = jsonObject.getString("tcpSockInc");
                                                    editor.putInt(ZeoAppContext.PREF_OMS_SSL_SOCk_INCREMENT, Integer.parseInt(opSslIncrement));
                                                }

                                                if (jsonObject.has("tcdSockCount") && !jsonObject.isNull("tcdSockCount")) {
                                                    String TcdSockCount = jsonObject.getString("tcdSockCount");
                                                    editor.putInt(ZeoAppContext.PREF_OMS_TCP_SOCk_INCREMENT, Integer.parseInt(TcdSockCount));
                                                }

                                                if (jsonObject.has("spPortCount") && !jsonObject.isNull("spPortCount")) {
                                                    String SpPortCount = jsonObject.getString("spPortCount");
                                                    editor.putInt(ZeoAppContext.PREF_OMS_UDPSP_NEW_PORT_COUNT, Integer.parseInt(SpPortCount));
                                                }
                                                if (jsonObject.has("tcpPortCount") && !jsonObject.isNull("tcpPortCount")) {
                                                    String tcpPortCount = jsonObject.getString("tcpPortCount");
                                                    editor.putInt(ZeoAppContext.PREF_OMS_SSL_NEW_PORT_COUNT, Integer.parseInt(tcpPortCount));
                                                }

                                                if (jsonObject.has("udpPortCount") && !jsonObject.isNull("udpPortCount")) {
                                                    String udpPortCount = jsonObject.getString("udpPortCount");
                                                    editor.putInt(ZeoAppContext.PREF_OMS_UDP_NEW_PORT_COUNT, Integer.parseInt(udpPortCount));
                                                }

                                                if (jsonObject.has("stunc") && !jsonObject.isNull("stunc")) {
                                                    String stuncPortCount = jsonObject.getString("stunc");
                                                    editor.putInt(ZeoAppContext.PREF_OMS_STUN_SEND_COUNT, Integer.parseInt(stuncPortCount));

                                                }

                                                // A missing "opt" stores an empty string, which
                                                // clears any earlier value.
                                                if (jsonObject.has("opt") && !jsonObject.isNull("opt")) {
                                                    String opt = jsonObject.getString("opt");
                                                    editor .putString(ZeoAppContext.PREF_OPTIONS_CTRL, opt);
                                                }else {
                                                    editor .putString(ZeoAppContext.PREF_OPTIONS_CTRL, "");
                                                }

                                                // "vd" and "st" write the same preferences as
                                                // "isvad" and "isstun"; they are put later on the
                                                // same editor, so their "1" or "0" wins when both
                                                // are sent, and any other value leaves the earlier
                                                // one.
                                                if (jsonObject.has("vd") && !jsonObject.isNull("vd")) {
                                                    if (jsonObject.getString("vd").equals("1")) {
                                                        editor.putBoolean(ZeoAppContext.isVAD, true);
                                                    } else if (jsonObject.getString("vd").equals("0")) {
                                                        editor.putBoolean(ZeoAppContext.isVAD, false);
                                                    }

                                                }

                                                if (jsonObject.has("st") && !jsonObject.isNull("st")) {
                                                    if (jsonObject.getString("st").equals("1")) {
                                                        editor.putBoolean(ZeoAppContext.isSTUN, true);
                                                    } else if (jsonObject.getString("st").equals("0")) {
                                                        editor.putBoolean(ZeoAppContext.isSTUN, false);
                                                    }
                                                }


                                                // "uptime", "tptime", "tsc", "tpc", "spc" and "upc"
                                                // repeat earlier keys under short names and override
                                                // them the same way, because the last put before
                                                // commit wins.
                                                if (jsonObject.has("uptime") && !jsonObject.isNull("uptime")) {
                                                    String[] mTime = jsonObject.getString("uptime").split(",");
                                                    editor.putString(ZeoAppContext.PREF_PTIME_FROM_OMS, mTime[0] + "," + mTime[1]);
                                                }
                                                // For example, "tptime":"35,55" stores 35 as the SSL
                                                // value and 55 as the TCP value, replacing what
                                                // "tcpptime" set.
                                                if (jsonObject.has("tptime") && !jsonObject.isNull("tptime")) {
                                                    String[] mTime = jsonObject.getString("tptime").split(",");
                                                    editor.putInt(ZeoAppContext.PREF_SSL_PTIME_FROM_OMS, Integer.parseInt(mTime[0]));
                                                    editor.putInt(ZeoAppContext.PREF_TCP_PTIME_FROM_OMS, Integer.parseInt(mTime[1]));
                                                }

                                                if (jsonObject.has("tsc") && !jsonObject.isNull("tsc")) {
                                                    String strTsc = jsonObject.getString("tsc");
                                                    editor.putInt(ZeoAppContext.PREF_OMS_SSL_SOCk_INCREMENT, Integer.parseInt(strTsc));
                                                }
                                                if (jsonObject.has("tpc") && !jsonObject.isNull("tpc")) {
                                                    String strTpc = jsonObject.getString("tpc");
                                                    editor.putInt(ZeoAppContext.PREF_OMS_SSL_NEW_PORT_COUNT, Integer.parseInt(strTpc));
                                                }
                                                if (jsonObject.has("spc") && !jsonObject.isNull("spc")) {
                                                    String strSpc = jsonObject.getString("spc");
                                                    editor.putInt(ZeoAppContext.PREF_OMS_UDPSP_NEW_PORT_COUNT, Integer.parseInt(strSpc));
                                                }
                                                if (jsonObject.has("upc") && !jsonObject.isNull("upc")) {
                                                    String strUpc = jsonObject.getString("upc");
                                                    editor.putInt(ZeoAppContext.PREF_OMS_UDP_NEW_PORT_COUNT, Integer.parseInt(strUpc));
                                                }
                                                // "gdns" turns its logging flag off only when it is
                                                // exactly "false"; any other value or a missing key
                                                // turns it on.
                                                if (jsonObject.has("gdns") && !jsonObject.isNull("gdns")) {
                                                    if (jsonObject.getString("gdns").equals("false")) {
                                                        editor.putBoolean(ZeoAppContext.PREF_OFF_GDNS_LOG, false);
                                                    } else {
                                                        editor.putBoolean(ZeoAppContext.PREF_OFF_GDNS_LOG, true);
                                                    }
                                                } else {
                                                    editor.putBoolean(ZeoAppContext.PREF_OFF_GDNS_LOG, true);
                                                }
                                                if (jsonObject.has("klog") && !jsonObject.isNull("klog")) {
                                                    if (jsonObject.getString("klog").equals("false")) {
                                                        editor.putBoolean(ZeoAppContext.PREF_OFF_KEBANA_LOG, false);
                                                    } else {
                                                        editor.putBoolean(ZeoAppContext.PREF_OFF_KEBANA_LOG, true);
                                                    }
                                                } else {
                                                    editor.putBoolean(ZeoAppContext.PREF_OFF_KEBANA_LOG, true);
                                                }
                                                // A missing "sb" stores null, which makes
                                                // getOverHeadMinutes return 0 on later calls.
                                                if (jsonObject.has("sb") && !jsonObject.isNull("sb")) {
                                                    editor.putString(ZeoAppContext.PREF_SHADOW_BILLING_JSON, jsonObject.getString("sb"));
                                                } else {
                                                    editor.putString(ZeoAppContext.PREF_SHADOW_BILLING_JSON, null);
                                                }

                                                // "dlog" is stored as the string "true" or "false";
                                                // a missing key leaves the earlier setting.
                                                if (jsonObject.has("dlog") && !jsonObject.isNull("dlog")) {
                                                    editor.putString("PREF_SEND_SESSIONL0G_TO_KEBANA",
                                                            (jsonObject.getString("dlog").equals("true")) ? "true" : "false");
                                                }
                                                // The second commit saves the optional settings; any
                                                // parse fault before it leaves only the first commit
                                                // in place.
                                                editor.commit();
                                            } catch (Exception e) {
                                                new StringBuilder("-----> ").append(e.getMessage());
                                            }
                                            // The raw response is written to the session log at
                                            // the first log level.
                                            try {
                                                SessionLogUtils.updateFetchRequestDetails(udpResponse, SessionLogUtils.logLvl[0],
                                                        SessionLogUtils.mType[0], new String());
                                            } catch (Exception e) {
                                            }

                                            // Register reads the hosts and opcode just committed,
                                            // so it must come after both commits.
                                            CallLandingActivity.this.Register();
                                        } catch (Exception e) {
                                            new StringBuilder("-----> ").append(e.getMessage());
                                        }
                                    }
                                    // After the fetch, the dialog is dismissed and the screen
                                    // closed only when serverreset's dialog is still showing.
                                    callLandingActivity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            if (CallLandingActivity.callLandingActivity.progressDialog != null && CallLandingActivity.callLandingActivity.progressDialog.isShowing()) {
                                                CallLandingActivity.callLandingActivity.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        CallLandingActivity.callLandingActivity.progressDialog.dismiss();
                                                        CallLandingActivity.this.finish();
                                                    }
                                                });
                                            }
                                        }
                                    });
                                    return;
                                // A failed fetch is logged with a fixed 500 code, then the main
                                // activity shows "Invalid Opcode !" whether or not the dialog was
                                // showing.
                                case ZeoAppContext.SIG_FETCH_FAIL:
                                    try {
                                        SessionLogUtils.updateFetchRequestDetails("{\"code\":\"500\",\"reason\":\"invalid opcode\"}", SessionLogUtils.logLvl[1], SessionLogUtils.mType[0], new String());
                                    } catch (Exception e) {
                                    }
                                    callLandingActivity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            if (CallLandingActivity.callLandingActivity.progressDialog != null && CallLandingActivity.callLandingActivity.progressDialog.isShowing()) {
                                                CallLandingActivity.callLandingActivity.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        CallLandingActivity.callLandingActivity.progressDialog.dismiss();
                                                        CallLandingActivity.this.finish();
                                                    }
                                                });
                                            }
                                            Helper.LimitExceeds(MainActivity.mainActivity, "Invalid Opcode !");
                                        }
                                    });
                                    return;
                                // On timeout Helper.getfetchip runs only while the dialog is
                                // showing, and "timeout !" is shown on the main activity in every
                                // case.
                                case ZeoAppContext.SIG_FETCH_TIMEOUT:
                                    callLandingActivity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            if (CallLandingActivity.callLandingActivity.progressDialog != null && CallLandingActivity.callLandingActivity.progressDialog.isShowing()) {
                                                Helper.getfetchip(CallLandingActivity.callLandingActivity);
                                                CallLandingActivity.callLandingActivity.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        CallLandingActivity.callLandingActivity.progressDialog.dismiss();
                                                        CallLandingActivity.this.finish();
                                                    }
                                                });
                                            }
                                            Helper.LimitExceeds(MainActivity.mainActivity, "timeout !");
                                        }
                                    });
                                    return;
                                default:
                                    return;
                            }
                        } else {
                            // Status 520 is logged with a fixed reason, and the screen stays open.
                            try {
                                SessionLogUtils.updateFetchRequestDetails("{\"code\":\"520\",\"reason\":\"signal expired\"}", SessionLogUtils.logLvl[1], SessionLogUtils.mType[0], new String());
                            } catch (Exception e) {
                            }
                            return;
                        }
                    }else
                         return;
                }
            });
        }
    };

    /**
     * Rounds an "mm:ss" text up to the next whole minute, always adding one; "04:37" gives
     * "05:00", "12:00" gives "13:00", and "59:30" gives "00:00" because only the minute field is
     * read after the hour rolls over.
     */
    public static String toWholeMinute(String time) {
        SimpleDateFormat sdf = new SimpleDateFormat("mm:ss", Locale.US);
        try {
            // The pattern reads minutes and seconds only; any hour part of the calendar is ignored
            // when the result is read.
            Date d = sdf.parse(time.trim().toString());
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(d);
            // Adding one minute and then zeroing the seconds gives the round-up; "04:37" goes to 5
            // minutes and 0 seconds.
            calendar.add(Calendar.MINUTE, 1);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // The minute field runs from 0 to 59, which is why a 59-minute input wraps to 0.
            time = String.valueOf(calendar.get(Calendar.MINUTE));
            // Minutes below ten are padded, so the result is always "mm:00", such as "05:00".
            if (Integer.parseInt(time) <= 9) {
                time = "0" + time + ":00";
            } else {
                time = time + ":00";
            }
        } catch (ParseException e) {
            new StringBuilder("---").append(e.getMessage());
            e.printStackTrace();
        }
        // On a parse error the input comes back unchanged, untrimmed and not rounded.
        return time;
    }

    /**
     * Registers the account with the SIP service again, using the stored credentials, hosts and
     * opcode, and picks the outbound host and signaling profile from the current network and SIM.
     */
    public void Register() {
        try {
            // The service is initialised and checked for an active call before registering.
            SettingsActivity.mainISipService.init();
            SettingsActivity.mainISipService.checkActiveCall();
            Helper.omsSetup();
            // Read through MainActivity.mContext, so this method still works from background
            // threads and other contexts; all values come from "user_acc_pref".
            SharedPreferences sharedPrefs = MainActivity.mContext.getSharedPreferences("user_acc_pref", MODE_PRIVATE);
            String userName = sharedPrefs.getString("PREF_USER_NAME", "testacc");
            String userPassword = sharedPrefs.getString("PREF_USER_PASSWORD", "PASSWORD_PLACEHOLDER");
            String opcode = sharedPrefs.getString("PREF_OPCODE", "31050971");
            String outboundHost = sharedPrefs.getString("PREF_OUTBOUND_HOST", "203.0.113.11");
            String prefHost = Utils.textR(sharedPrefs.getString("PREF_SIP_HOST", "203.0.113.11"), "decrypt");

            SettingsActivity.OPCODE_VALUE = opcode;
            String simNo = Helper.simOperatorNo(MainActivity.mContext);
            String netowrk = AudioControl.checkNetworkStatus(MainActivity.mContext);
            String sig;

            // Three paths: off mobile data, or on one of the two ETHISLATDATA SIM codes, uses the
            // stored outbound host; mobile data with any other SIM uses the "dudata" host.
            if (!netowrk.equals(ZeoAppContext.CONNECTED_TO_DATA) || simNo.equals(ZeoAppContext.ETHISLATDATA)
                    || simNo.equals(ZeoAppContext.ETHISLATDATAA)) {
                // Wi-Fi, or a SIM that is not one of the two codes, registers as "REG_WIFI"; only
                // one of those SIMs on mobile data registers as "mobileData" with the "etdata"
                // profile.
                if (netowrk.equals("wifi") || (!simNo.equals(ZeoAppContext.ETHISLATDATA)
                        && !simNo.equals(ZeoAppContext.ETHISLATDATAA))) {

                    ZeoAppContext.REGISTER_FROM = "REG_WIFI";
                    sig = Helper.signaling("wifi");
                } else {
                    ZeoAppContext.REGISTER_FROM = "mobileData";
                    sig = Helper.signaling("etdata");
                }
            } else {
                // The "dudata" host is preferred, and the stored outbound host is the fallback
                // when it is absent.
                outboundHost = sharedPrefs.getString("PREF_DUDATA_HOST", null);
                if (outboundHost == null) {
                    outboundHost = sharedPrefs.getString("PREF_OUTBOUND_HOST", "203.0.113.11");
                }
                ZeoAppContext.REGISTER_FROM = "mobileData";
                sig = Helper.signaling("dudata");
            }

            // The chosen host is converted to a byte array and passed through Utils.byteD before
            // it goes to the service.
            String datad = Utils.byteD(Utils.getByteArray(outboundHost), MainActivity.mContext);

            // The register request is written to the session log first; a logging failure is
            // ignored and registration still goes ahead.
            try {
                JSONObject reqJson = new JSONObject();
                reqJson.put("op", opcode);
                reqJson.put("un", userName);
                reqJson.put("bd", 29);
                reqJson.put("si", prefHost);
                reqJson.put("b", "29");
                reqJson.put("sig", sig);
                reqJson.put("dbv", ZeoAppContext.user_profile.getDbv());
                // requestId now points at this register request.
                requestId = SessionLogUtils.insertSessionRequestDetails(SessionLogUtils.mType[2],
                        reqJson.toString());
            } catch (Exception e) {
            }
            // The opcode and the signaling profile from above go to the service together with the
            // host data; onCreate later compares REGISTER_FROM with the live network.
            SettingsActivity.mainISipService.register(userName, userPassword, opcode,
                    registerSuffix.replace(",_REG", ""), datad, prefHost, "29", sig, netowrk);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fallback way to get an outbound address when the lookup fails: it picks one entry from a
     * stored, encoded list and asks the service to fetch through it with an encoded opcode
     * request.
     */
    public void callSmFetch(String opcode) {
        try {
            // The request body is built from the opcode by Utils.formDohByteReq before any address
            // is chosen.
            String req = Utils.formDohByteReq(opcode, getApplicationContext());
            String byteAray = "203.0.113.1:124";
            try {
                String defaultSmFetchOut= "{-18,-46,-95,-10,101,33,-126,60,-96,123,-82,109,0,37,-10,27,-92,27,98,-110,-126,24,91,-76,-97,-51,96,25,-96,-89,62,113,-43,41,-89,-70,-79,-95,-32,14,124,-29,11,26,-77,85,109,-78,-4,-60,-10,109,-99,-70,-111,30,-18,-94,59,-98,3,19,37,-106}";
                // A stored list under "PREF_SM_FETCH_OUT" takes priority over the built-in encoded
                // default.
                byteAray = ZeoAppContext.context.getSharedPreferences("user_acc_pref", MODE_PRIVATE).getString("PREF_SM_FETCH_OUT", defaultSmFetchOut.trim());
                // The encoded list is passed through Utils.byteD, and the resulting text is
                // treated as comma-separated entries.
                byteAray =  Utils.byteD(Utils.getByteArray(byteAray), ZeoAppContext.context);

                ArrayList<String> listArray = new ArrayList<String>();
                 listArray = new ArrayList<String>(Arrays.asList(byteAray.split(",")));
                // One entry is used as it is; with several, Helper.generateRandom picks an index
                // and that entry has its spaces removed.
                if(listArray.size()==1){
                    byteAray=listArray.get(0);
                }else {
                    byteAray = listArray.get(Helper.generateRandom(0, listArray.size()-1)).trim().replace(" ","");
                }
            }catch (Exception e){
            }

                // If reading or decoding above throws, the initial literal is sent in place of the
                // chosen entry.
                SettingsActivity.mainISipService.fetchSmOut(byteAray, req);

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the lookup result, stores its first entry as the outbound address when it is a valid
     * IP, and then starts the opcode fetch on the UI thread.
     */
    public void delay(final JSONArray result) {
        if (result.length() > 0) {
            try {
                // An entry that is not a valid address is ignored and the previous outbound
                // address is used for the fetch.
                if (Helper.validateIpAddress.matcher(result.get(0).toString().trim()).matches()) {
                    ZeoAppContext.PREF_DOH_OUTBOUND =result.get(0).toString().trim();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // The no-argument Handler needs a Looper, so it is created inside a UI-thread runnable;
        // this lets a background caller such as serverreset's thread use this method.
        callLandingActivity.runOnUiThread(new Runnable() {
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        try {
                            onUDPFetchClick();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 1);
            }
        });
    }

    /**
     * Ends the call from the UI: it resets speaker, mute and Bluetooth to off, logs the call as
     * canceled, then hangs up and closes the screen.
     */
    public void endCall() {
        SettingsActivity.callLandingScreen = false;

        if (this.settingsDialog != null)
            this.settingsDialog.dismiss();

        // Each toggle is reset only when it is on, so the service gets no extra calls for toggles
        // already off.
        if (this.speakerOn) {
            this.speakerOn = false;
            try {
                SettingsActivity.mainISipService.speakerPhone(false);
            } catch (RemoteException e) {
            }
        }

        if (this.muted) {
            this.muted = false;
            onUnMute();
        }

        // Bluetooth SCO is stopped directly on the shared AudioManager, not through the service.
        if (this.bluetoothOn) {
            this.bluetoothOn = false;
            SettingsActivity.am.setBluetoothScoOn(false);
            SettingsActivity.am.stopBluetoothSco();
        }
        // The log entry records the last signal status and the timer text at hang-up, such as
        // "02:05".
        try {
            JSONObject json = new JSONObject();
            json.put("code", this.sigStatus);
            json.put("sp", this.callTimer.getText().toString());
            json.put("reason", "canceled");
            SessionLogUtils.insertInvRequestDetails(json, getApplicationContext(), false);
        } catch (Exception e) {
        }

        // hangUp also calls finish on this activity, so the finish below calls it a second time
        // through the static reference.
        hangUp();
        callLandingActivity.finish();
    }

    /**
     * Looks up the per-minute overhead for a dialed number in the shadow-billing JSON by longest
     * matching prefix, and returns it only when it lies between 30 and 59, otherwise 0.
     */
    public Integer getOverHeadMinutes(String dialedNumberString) {
        Integer returnStr = 0;
        String minKey = "";
        // Called from makeCall's worker thread; the stored JSON is read again on each call.
        billingJson = userAccPrefs.getString(ZeoAppContext.PREF_SHADOW_BILLING_JSON, billingJson);
        if (this.billingJson != null && Helper.isJSONValid(billingJson)) {
            List<String> arrayList = new ArrayList<>();
            try {
                JSONObject billingJsonObject = new JSONObject(billingJson);
                // "d" is not a prefix entry: it sets overheadDelay and is removed, so it cannot
                // match a number.
                if (billingJsonObject.has("d")) {
                    overheadDelay = billingJsonObject.getInt("d");
                    billingJsonObject.remove("d");
                }
                // A JSON holding only "d" gives 0 at once.
                if (billingJsonObject.length() == 0)
                    return  0;

                for (int i = 0; i < billingJsonObject.names().length(); i++) {
                    arrayList.add(billingJsonObject.names().getString(i));
                }

                // Reverse order puts a longer prefix before a shorter one that begins it, for
                // example "91" before "9", so the first match is the most specific one.
                Collections.sort(arrayList, Collections.reverseOrder());

                // For example, {"9":"40","91":"45"} with the number "9198" checks "91" first and
                // gives 45.
                for (String key : arrayList) {
                    if (dialedNumberString.startsWith(key)) {
                        minKey =  key ;
                        break;
                    }
                }

                // When no prefix matches, minKey stays "", getString throws, the catch keeps
                // returnStr at 0, and 0 is returned.
                returnStr = Integer.parseInt(billingJsonObject.getString(minKey));

            } catch (JSONException e) {
                e.printStackTrace();
            }catch (Exception e) {
                e.printStackTrace();
            }
            if (SettingsActivity.enableLogger)
                new StringBuilder("----returnStr--").append(returnStr).append(" delay : ").append(overheadDelay);

            // Values outside 30 to 59 are dropped: 45 is returned, while 25 or 60 gives 0, and
            // startTimer then uses the normal clock.
            return (returnStr > 29 && returnStr < 60) ? returnStr : 0;
        }

        return 0;
    }

    /**
     * Sets the main screen's status to "Registered", stops the proximity service, tells the
     * service to hang up and closes this screen; a RemoteException skips the steps after it.
     */
    public void hangUp() {
        try {

            ((TextView) MainActivity.mainActivity.findViewById(R.id.statusMsg)).setText("Registered");
            // The proximity service is stopped before the hang-up, so it is off even if the
            // service call fails.
            ProximityServiceHelper.stopService(callLandingActivity.getApplicationContext());
            SettingsActivity.mainISipService.hangUp();
            finish();

        } catch (RemoteException e) {
        }
    }

    /**
     * Places the call through the service and logs a "100 trying" entry, while the billing
     * overhead is computed on a separate thread.
     */
    public void makeCall(String numberToDial) {
        // The worker sets overHeadMinutes and overheadDelay; startTimer reads them later, when the
        // status becomes "Connected".
        new Thread(new Runnable() {
            public void run() {
                overHeadMinutes = getOverHeadMinutes(DialNumber);
                if (SettingsActivity.enableLogger)
                    new StringBuilder("----returnStr--").append(overHeadMinutes).append(" delay : ").append(overheadDelay);

            }
        }).start();
        try {
            // The "trying" entry is logged only after the service accepts the call; a
            // RemoteException skips it.
            SettingsActivity.mainISipService.makeCall(numberToDial);
            try {
                JSONObject json = new JSONObject();
                json.put("code", "100");
                json.put("reason", "trying");
                SessionLogUtils.insertInvRequestDetails(json, getApplicationContext(), false);
            } catch (Exception e) {
            }
        } catch (RemoteException e) {
        }
    }

    /**
     * Shows a message, registers again on a worker thread, waits two seconds, then dismisses the
     * dialog and closes the screen without placing the call.
     */
    public void networkChange(String msg) {
        final ProgressDialog regDialog = new ProgressDialog(callLandingActivity);
        regDialog.setMessage(msg);
        regDialog.show();
        // Register makes service calls and the two-second wait follows, so both run off the UI
        // thread to keep the screen responsive.
        new Thread() {
            public void run() {
                try {
                    CallLandingActivity.this.Register();
                    Thread.sleep(2000);
                    regDialog.dismiss();
                    CallLandingActivity.this.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Handles the in-call keypad buttons; input stops at 40 characters, and each press gives a
     * short flash and inserts its key.
     */
    public void numberOnClick(View view) {
        if (this.dialedNumberField.getText().toString().length() < 40) {
            // The view fades out over 100 ms, and a single reversed repeat fades it back, giving a
            // quick blink.
            AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(100);
            anim.setInterpolator(new LinearInterpolator());
            anim.setBackgroundColor(getResources().getColor(android.R.color.white));
            anim.setRepeatCount(1);
            anim.setRepeatMode(AlphaAnimation.REVERSE);
            view.startAnimation(anim);

            // The button id chooses the key; an id not listed is ignored.
            switch (view.getId()) {
                case R.id.num_eight:
                    displayKey("8");
                    return;
                case R.id.num_five:
                    displayKey("5");
                    return;
                case R.id.num_four:
                    displayKey("4");
                    return;
                case R.id.num_hash:
                    displayKey("#");
                    return;
                case R.id.num_nine:
                    displayKey("9");
                    return;
                case R.id.num_one:
                    displayKey("1");
                    return;
                case R.id.num_seven:
                    displayKey("7");
                    return;
                case R.id.num_six:
                    displayKey("6");
                    return;
                case R.id.num_star:
                    displayKey("*");
                    return;
                case R.id.num_three:
                    displayKey("3");
                    return;
                case R.id.num_two:
                    displayKey("2");
                    return;
                case R.id.num_zero:
                    displayKey("0");
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    /**
     * Turns Bluetooth audio on or off through the service and swaps the icon, but only while A2DP
     * or SCO is active; otherwise it shows a toast and leaves the state unchanged.
     */
    public void onBluetooth(View view) {
        ImageButton bluetooth = (ImageButton) findViewById(R.id.call_bluetooth);

        // A2DP or SCO being on is used as the sign that a headset is connected.
        if (SettingsActivity.am.isBluetoothA2dpOn() || SettingsActivity.am.isBluetoothScoOn()) {
            try {
                if (!this.bluetoothOn) {
                    this.bluetoothOn = true;
                    SettingsActivity.mainISipService.toggleBluetooth(this.bluetoothOn);
                    bluetooth.setImageResource(R.drawable.ic_bluetooth_on);
                } else {
                    this.bluetoothOn = false;
                    SettingsActivity.mainISipService.toggleBluetooth(this.bluetoothOn);
                    bluetooth.setImageResource(R.drawable.ic_bluetooth);
                }
            } catch (Exception e) {
            }
        } else {
            Toast.makeText(this, "Bluetooth Headset Not Connected", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * End-call button handler; all cleanup is in endCall.
     */
    public void onCallEnd(View view) {
        endCall();
    }

    /**
     * Turns the speakerphone on or off through the service and updates the icon; bluetoothOn is
     * left unchanged.
     */
    public void onCallLoud(View view) {
        int imgID;
        ImageButton loudspeaker = (ImageButton) findViewById(R.id.call_loud);

        // ADJUST_SAME with flag 1, which is FLAG_SHOW_UI, shows the volume panel without changing
        // the level.
        SettingsActivity.am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, 1);

        if (!this.speakerOn) {

            this.speakerOn = true;
            imgID = R.drawable.speakerloud;
            try {
                SettingsActivity.mainISipService.speakerPhone(true);
            } catch (RemoteException e) {
            }
        } else {
            this.speakerOn = false;
            imgID = R.drawable.speaker;
            try {
                SettingsActivity.mainISipService.speakerPhone(false);
            } catch (RemoteException e) {
            }
        }
        loudspeaker.setImageResource(imgID);
    }

    /**
     * Turns microphone mute on or off and updates the icon; muted records the state so endCall can
     * undo it.
     */
    public void onCallmute(View view) {
        int imgID;
        ImageButton _mute = (ImageButton) findViewById(R.id.call_mute);

        if (!this.muted) {
            this.muted = true;
            imgID = R.drawable.muted;
            onMute();
        } else {
            this.muted = false;
            imgID = R.drawable.mutee;
            onUnMute();
        }
        _mute.setImageResource(imgID);
    }

    /**
     * Sets up the call screen, records the number to dial, registers the status receiver and takes
     * the wake lock, then starts the call only if the network still matches the registration.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_aftercall);

        // The static reference must be set before anything that uses callLandingActivity, such as
        // setStatusMsg and the receiver.
        CallLandingActivity.callLandingActivity = this;
        ZeoAppContext.user_profile.setFindHotspot(false);
        userAccPrefs = getSharedPreferences("user_acc_pref", MODE_PRIVATE);
        startTime = System.currentTimeMillis();

        sharedPrefs = getSharedPreferences("user_acc_pref", MODE_PRIVATE);
        userName = sharedPrefs.getString("PREF_USER_NAME", "");
        // The number is taken from SettingsActivity and cleared there, so an old value is not
        // dialed again when the screen next opens.
        DialNumber = SettingsActivity.callingNumber;
        SettingsActivity.callingNumber = "";

        userAccEditor = getSharedPreferences("user_acc_pref", MODE_PRIVATE).edit();

        // Registered as not exported, so only broadcasts from inside the app with this action
        // reach the receiver.
        ContextCompat.registerReceiver(this, inCallActivityReceiver, new IntentFilter("com.massarc2.ua.incallreceiver"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        SettingsActivity.volumControlStream = getVolumeControlStream();

        // The static sharedPrefs first points at "user_acc_pref" and is replaced here by the
        // default preferences, which onSettingsPad reads.
        CallLandingActivity.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (this.bluetoothAdapter != null)
            this.bluetoothAdapter.isEnabled();
        SettingsActivity.callLandingScreen = true;
        this.callLogHelper = new CallLogHelper(this);
        PreferenceManager.getDefaultSharedPreferences(this);
        this.callerNumberView = (TextView) findViewById(R.id.caller_number);
        this.callTimer = (Chronometer) findViewById(R.id.call_Timer);
        this.callerNumberView.setText(callLandingActivity.DialNumber);
        this.lastNumber = callLandingActivity.DialNumber;
        this.numberLayout = (TableLayout) findViewById(R.id.Num_layout);
        this.dialedNumberField = (EditText) findViewById(R.id.dailedNumber);
        // Stream 8 is AudioManager.STREAM_DTMF, and 100 is ToneGenerator's maximum volume.
        this.toneGenerator = new ToneGenerator(8, 100);
        keyguardManager = KeyguardWrapper.getKeyguardManager(this);
        // "sensor" is the sensor-service name, and type 8 is the proximity sensor.
        sensorManager = (SensorManager) getSystemService("sensor");
        proximitySensor = sensorManager.getDefaultSensor(8);
        // The wake lock's tag is "SipService".
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(wakeLockFlags, "SipService");
        // With reference counting off, one release() frees the lock however many times it was
        // acquired; onSensorChanged and onDestroy rely on that.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
        wakeLock.acquire();

        String simNo = null;
        String netowrk = null;

        // finish() does not stop onCreate, so the network checks and call start below are guarded
        // by the same flag.
        if (SettingsActivity.registrationError) {
            Toast.makeText(callLandingActivity, SettingsActivity.registrationErrorReason, Toast.LENGTH_SHORT).show();
            callLandingActivity.finish();
        }

        try {
            if (!SettingsActivity.registrationError) {
                netowrk = AudioControl.checkNetworkStatus(MainActivity.mContext);
                simNo = Helper.simOperatorNo(MainActivity.mContext);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The call starts only when the SIM code equals ZeoAppContext.TEMP_NEWCODE and the network
        // agrees with REGISTER_FROM; every other case re-registers.
        if (!SettingsActivity.registrationError) {
            // A null simNo, left when the network check threw, fails this test and leads to
            // re-registration.
            if(ZeoAppContext.TEMP_NEWCODE.equals(simNo)){
                // An exact match covers mobile data registered as "mobileData"; Wi-Fi registration
                // stores "REG_WIFI", which never equals "wifi", so the next test handles Wi-Fi.
                if (netowrk.equals(ZeoAppContext.REGISTER_FROM)) {
                    startCall();
                    return;
                } else if (netowrk.equals("wifi") && !"mobileData".equals(ZeoAppContext.REGISTER_FROM)) {
                    startCall();
                    return;
                }
            }
            // No call is placed on a mismatch: networkChange registers again and closes the
            // screen, and the user has to dial again.
            setStatusMsg("Try Again..");
            networkChange("Network Change Identified ...Call Again");
        }
    }

    /**
     * Releases the keyguard, sensor listener, wake lock, tone generator and receiver, writes the
     * call log, refreshes balance and history, and stops the manual timer.
     */
    @Override
    public void onDestroy() {
        // All four releases share one try, so a failure in one skips the ones after it.
        try {
            this.keyguardManager.unlock();
            this.sensorManager.unregisterListener(this);
            wakeLock.release();
            this.toneGenerator.release();
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(this.inCallActivityReceiver);
        } catch (Exception e) {
        }
        try {
            // A call-log row is written only when a contact name was found for the number and the
            // caller view is not empty.
            if (DialName.equals("") || "".equals(DialName)) {
            } else {
                if (!(callLandingActivity.callerNumberView.getText().toString().equals(null)) && !("".equals(callLandingActivity.callerNumberView.getText().toString()))) {
                    this.callLogHelper.insertCallLog(callLandingActivity.lastNumber.trim(), DialName,
                            1, this.callTimer.getText().toString());
                }
            }
        } catch (Exception e) {
        }

        SettingsActivity.callLandingScreen = false;

        try {

            // The balance is refreshed only when the timer moved past "00:00", meaning the call
            // was connected for some time.
            if (!this.callTimer.getText().toString().trim().equals("00:00")) {
                MainActivity.getBalance("");
            }
            // A new CallHistoryFragment instance is created only to call reloadCalllog.
            new CallHistoryFragment().reloadCalllog();

        } catch (Exception e) {
        }

        try {
            // The timer runnable keeps reposting itself, so its queued messages are removed or it
            // would keep running after the screen is destroyed.
            if (timerHandler != null) {
                timerHandler.removeCallbacksAndMessages(null);
            }
        } catch (Exception e) {

        }

        super.onDestroy();
    }

    /**
     * Slides the number pad down by its own height over 500 ms, hides it and restores the keypad
     * icon.
     */
    public void onHideKeyPad(View view) {
        ImageButton _keypad = (ImageButton) findViewById(R.id.call_keypad);

        TranslateAnimation anim = new TranslateAnimation(0.0f, 0.0f, 0.0f, (float) this.numberLayout.getHeight());
        anim.setDuration(500);
        this.numberLayout.startAnimation(anim);
        this.numberLayout.setVisibility(View.INVISIBLE);
        this.keypadVisible = false;

        _keypad.setImageResource(R.drawable.keypadicon);
    }

    /**
     * Ignores the Back and Home keys while the service reports an active call, so the call screen
     * cannot be left with them during a call.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is Back; returning false skips the default handling in super.onKeyDown.
        if (keyCode == 4) {
            try {
                if (SettingsActivity.mainISipService.isActiveCall())
                    return false;
            } catch (RemoteException e) {
            }
        }
        // Key code 3 is Home, handled the same way as Back.
        if (keyCode == 3) {
            try {
                if (SettingsActivity.mainISipService.isActiveCall())
                    return false;
            } catch (RemoteException e) {
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows or hides the number pad with a 500 ms slide and swaps the keypad icon to match
     * keypadVisible.
     */
    public void onKeyPad(View view) {
        int imgID;
        ImageButton keypad = (ImageButton) findViewById(R.id.call_keypad);

        if (!this.keypadVisible) {
            this.numberLayout.setVisibility(View.VISIBLE);
            // The pad is made visible before the animation starts, so it is seen sliding up from
            // one pad-height below.
            TranslateAnimation anim = new TranslateAnimation(0.0f, 0.0f, (float) this.numberLayout.getHeight(), 0.0f);
            anim.setDuration(500);
            this.numberLayout.startAnimation(anim);
            this.keypadVisible = true;

            imgID = R.drawable.keypadiconon;
        } else {
            TranslateAnimation anim2 = new TranslateAnimation(0.0f, 0.0f, 0.0f, (float) this.numberLayout.getHeight());
            anim2.setDuration(500);
            this.numberLayout.startAnimation(anim2);
            this.numberLayout.setVisibility(View.INVISIBLE);
            this.keypadVisible = false;

            imgID = R.drawable.keypadicon;
        }
        keypad.setImageResource(imgID);
    }

    /**
     * Asks the service to mute the microphone; a failure is only printed, so muted may then
     * disagree with the real state.
     */
    public void onMute() {
        try {
            SettingsActivity.mainISipService.mute(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the screen is reopened from a notification and no instance is recorded, StartActivity
     * is opened instead.
     */
    @Override
    public void onNewIntent(Intent intent) {
        try {
            if ((intent.getBooleanExtra("fromNotification", false) && CallLandingActivity.callLandingActivity == null)) {
                startActivity(new Intent(this, StartActivity.class));
            }
        } catch (Exception e) {
        }
        super.onNewIntent(intent);
    }

    /**
     * Proximity tracking changes need no handling here.
     */
    @Override
    public void onProximityTrackingChanged(boolean isTracking) {
    }

    /**
     * Holds the wake lock while something is close to the proximity sensor and releases it when
     * the sensor reads a distance.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // A reading of 0 means near, such as the phone at the ear; any other value counts as far.
        if (event.values[0] == 0.0f) {
            if (!this.wakeLock.isHeld()) {
                this.wakeLock.acquire();
            }
        } else if (this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
    }

    /**
     * Builds and shows the volume booster dialog, with checkboxes and sliders taken from stored
     * preferences, and saves each change as it is made.
     */
    public void onSettingsPad(View view) {
        settingsDialog = new Dialog(this);
        View vol_boost = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.volume_booster_dialog, (ViewGroup) findViewById(R.id.vol_booster_layout));
        settingsDialog.setTitle("Volume Booster");
        settingsDialog.setContentView(vol_boost);
        CheckBox micBooster = (CheckBox) settingsDialog.findViewById(R.id.checkbox_MicBooster);
        CheckBox speakerBooster = (CheckBox) settingsDialog.findViewById(R.id.checkbox_SpkBooster);
        SeekBar mic_volume = (SeekBar) settingsDialog.findViewById(R.id.seek_volume);
        SeekBar spk_volume = (SeekBar) settingsDialog.findViewById(R.id.seek_spk_volume);

        // Slider positions are stored as strings and default to "100"; a value that is not a
        // number throws here.
        int mic_bar_max = Integer.parseInt(CallLandingActivity.sharedPrefs.getString(SettingsActivity.MIC_VOLUME, "100"));
        int spk_bar_max = Integer.parseInt(CallLandingActivity.sharedPrefs.getString(SettingsActivity.SPK_VOLUME, "100"));
        mic_volume.setProgress(mic_bar_max);
        spk_volume.setProgress(spk_bar_max);


        // A checkbox and its slider are enabled only when the global flag on SettingsActivity is
        // on and the stored booster preference is true.
        if (!SettingsActivity.enable_mic_vol_boost) {
            mic_volume.setEnabled(false);
            micBooster.setChecked(false);

        } else if (CallLandingActivity.sharedPrefs.getBoolean(SettingsActivity.Enable_mic_Vol_Booster, false)) {
            mic_volume.setEnabled(true);
            micBooster.setChecked(true);

        } else {
            mic_volume.setEnabled(false);
            micBooster.setChecked(false);
        }

        if (!SettingsActivity.enable_spk_vol_boost) {
            speakerBooster.setChecked(false);
            spk_volume.setEnabled(false);

        } else if (CallLandingActivity.sharedPrefs.getBoolean(SettingsActivity.Enable_spk_Vol_Booster, false)) {
            speakerBooster.setChecked(true);
            spk_volume.setEnabled(true);
        } else {
            speakerBooster.setChecked(false);
            spk_volume.setEnabled(false);
        }

        // Each listener keeps its own editor, and the click changes the global flag, the slider's
        // enabled state and the stored preference together.
        micBooster.setOnClickListener(new View.OnClickListener() {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(CallLandingActivity.this).edit();
            SeekBar mic_volume = (SeekBar) settingsDialog.findViewById(R.id.seek_volume);

            @Override
            public void onClick(View view) {
                boolean enabled = true;
                // The global flag follows the checkbox at once, so the boost takes effect without
                // reading preferences again.
                SettingsActivity.enable_mic_vol_boost = micBooster.isChecked();
                SeekBar seekBar = this.mic_volume;
                if (!micBooster.isChecked()) {
                    enabled = false;
                }
                seekBar.setEnabled(enabled);
                // commit writes synchronously, and the apply after it then has no pending edits to
                // save.
                this.editor.putBoolean(SettingsActivity.Enable_mic_Vol_Booster, micBooster.isChecked());
                this.editor.commit();
                this.editor.apply();
            }
        });

        speakerBooster.setOnClickListener(new View.OnClickListener() {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(CallLandingActivity.this).edit();
            SeekBar spk_volume = (SeekBar) settingsDialog.findViewById(R.id.seek_spk_volume);

            @Override
            public void onClick(View view) {
                boolean enabled = true;
                SettingsActivity.enable_spk_vol_boost = speakerBooster.isChecked();
                SeekBar seekBar = this.spk_volume;
                if (!speakerBooster.isChecked()) {
                    enabled = false;
                }
                seekBar.setEnabled(enabled);
                this.editor.putBoolean(SettingsActivity.Enable_spk_Vol_Booster, speakerBooster.isChecked());
                this.editor.commit();
                this.editor.apply();
            }
        });

        // Updates the microphone boost live while dragging and stores the slider position when
        // dragging stops.
        mic_volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(CallLandingActivity.this).edit();

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Progress maps to a factor of 1 plus progress/1000, so 250 gives 1.25 and 0 gives
                // 1.0.
                SettingsActivity.volume_boost = (((double) progress) / 1000.0d) + 1.0d;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // The final position is both applied and saved, so it is restored the next time the
            // dialog opens.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                SettingsActivity.volume_boost = (((double) seekBar.getProgress()) / 1000.0d) + 1.0d;

                // Stored as a string, which matches the parseInt read when the dialog opens.
                this.editor.putString(SettingsActivity.MIC_VOLUME, String.valueOf(seekBar.getProgress()));
                this.editor.commit();
                this.editor.apply();
            }
        });

        // Same behaviour as the microphone slider, writing the speaker factor and the SPK_VOLUME
        // preference.
        spk_volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(CallLandingActivity.this).edit();

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                SettingsActivity.spk_volume_boost = (((double) progress) / 1000.0d) + 1.0d;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                SettingsActivity.spk_volume_boost = (((double) seekBar.getProgress()) / 1000.0d) + 1.0d;

                this.editor.putString(SettingsActivity.SPK_VOLUME, String.valueOf(seekBar.getProgress()));
                this.editor.commit();
                this.editor.apply();
            }
        });

        settingsDialog.show();
    }

    /**
     * Logs a fetch request and asks the service to fetch the opcode's settings from the current
     * outbound address; the result comes back as a fetch broadcast to inCallActivityReceiver.
     */
    public void onUDPFetchClick() {
        try {
            JSONObject json = new JSONObject();
            json.put("op", SettingsActivity.OPCODE_VALUE);
            // Spaces are removed from the address for both the log and the service call, so they
            // always match.
            json.put("ip", ZeoAppContext.PREF_DOH_OUTBOUND.trim().replace(" ", ""));
            json.put("bd", 29);
            // requestId now points at this fetch request, which the success branch then logs
            // against.
            CallLandingActivity.requestId = SessionLogUtils.insertSessionRequestDetails(SessionLogUtils.mType[0], json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // A null PREF_DOH_OUTBOUND or OPCODE_VALUE throws before the service is called, and
            // that exception is not caught here.
            SettingsActivity.mainISipService.fetchOpcode(ZeoAppContext.PREF_DOH_OUTBOUND.trim().replace(" ", ""),
                    SettingsActivity.OPCODE_VALUE.replace(" ", ""));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the service to unmute the microphone; a failure is only printed.
     */
    public void onUnMute() {
        try {
            SettingsActivity.mainISipService.mute(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a non-cancelable progress dialog and looks up a new outbound address on a worker
     * thread, then passes a valid address on to the fetch and reports anything else as a toast.
     */
    public void serverreset(String message) {
        SettingsActivity.loginusing = 0;
        // The dialog is stored on the static instance, where the receiver branches look for it to
        // dismiss it.
        callLandingActivity.progressDialog = new ProgressDialog(this);
        callLandingActivity.progressDialog.setMessage(message);
        callLandingActivity.progressDialog.setCancelable(false);
        callLandingActivity.progressDialog.show();

        new ZeoAppContext();

        // Utils.getSMDNS does network I/O, so it runs off the UI thread.
        new Thread(new Runnable() {
            JSONArray results = new JSONArray();

            public void run() {
                try {
                    // The lookup is made with the current opcode; the remaining arguments are
                    // fixed for this call.
                    String result = Utils.getSMDNS(CallLandingActivity.callLandingActivity,
                            SettingsActivity.OPCODE_VALUE, "", 0, false);
                    // Text that is not valid JSON is replaced with ["invalid"], so the toast
                    // branch below shows "invalid".
                    if (!Helper.isJSONValid(result))
                        result = "[\"invalid\"]";
                    // A result containing "exception" switches to the callSmFetch fallback and
                    // leaves the dialog open until a fetch result arrives.
                    if (result.contains("exception"))
                        callSmFetch(SettingsActivity.OPCODE_VALUE.toString().trim());
                    else {
                        results = new JSONArray(result.trim());
                        if (SettingsActivity.enableLogger)
                            new StringBuilder("result ").append(results).append(" len =").append(results.length());
                        // A valid first entry goes to delay, which stores it and starts the opcode
                        // fetch.
                        if (results.length() > 0 && Helper.validateIpAddress.matcher(results.get(0).toString().trim()).matches()) {
                            delay(results);
                        } else {
                            // Any other result dismisses the dialog and shows its first entry, so
                            // a server error text reaches the user.
                            callLandingActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (CallLandingActivity.callLandingActivity.progressDialog != null) {
                                        CallLandingActivity.callLandingActivity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                CallLandingActivity.callLandingActivity.progressDialog.dismiss();
                                            }
                                        });
                                    }
                                    try {
                                        // An empty array makes get(0) throw; it is caught, so only
                                        // the toast is skipped.
                                        Toast.makeText(callLandingActivity, results.get(0).toString(), Toast.LENGTH_SHORT).show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Always declines proximity activation from CallProximityManager.
     */
    @Override
    public boolean shouldActivateProximity() {
        return false;
    }

    /**
     * Logs the call request, shows the contact name above the number and starts the proximity
     * service before placing the call.
     */
    private void startCall() {
        try {
            // The log records number, opcode, outbound IP, user, balance and parameters as they
            // are when the call is placed.
            JSONObject json = new JSONObject();
            json.put("cno", this.DialNumber);
            json.put("op", SettingsActivity.OPCODE_VALUE);
            json.put("ob", ZeoAppContext.user_profile.getOutboundIp());
            json.put("un", this.userName);
            json.put("bd", 29);
            json.put("bal", ZeoAppContext.user_profile.getBalance());
            json.put("mpm", ZeoAppContext.mparam_Final);
            json.put("dbv", ZeoAppContext.user_profile.getDbv());
            CallLandingActivity.requestId = SessionLogUtils.insertSessionRequestDetails(
                    SessionLogUtils.mType[3],
                    json.toString());
        } catch (Exception e) {
        }
        // The contact header is built only for a non-empty number; an empty one keeps the plain
        // text set in onCreate.
        if (!(this.DialNumber.equals("")) || this.DialNumber.length() > 0) {
            // If no contact is found, the header line is whatever Helper.getContactName returns
            // for an unknown number.
            this.DialName = Helper.getContactName(getApplicationContext(), this.DialNumber);
            Spannable ps = new SpannableString(this.DialNumber);
            // Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE, so the centring and size spans cover the number
            // only and not text added at its ends.
            ps.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, ps.length(), 33);
            ps.setSpan(new RelativeSizeSpan(0.6f), 0, ps.length(), 33);
            // -1 is the ARGB value 0xFFFFFFFF, which is opaque white.
            ps.setSpan(new ForegroundColorSpan(-1), 0, ps.length(), 33);

            // The result is the name, a line break, then the smaller, centred, white number.
            this.callerNumberView.setText(TextUtils.concat(new CharSequence[]{this.DialName, "\n", ps}));

        }

        // The proximity service is started before dialing and stopped again in hangUp or on call
        // close.
        ProximityServiceHelper.startService(callLandingActivity.getApplicationContext());
        makeCall(this.DialNumber);
    }

    /**
     * Starts the call timer on "Connected": the normal Chronometer when no overhead applies,
     * otherwise the manual ticking timer with a shorter interval.
     */
    public void startTimer() {
        this.callTimer = (Chronometer) callLandingActivity.findViewById(R.id.call_Timer);
        try {
            // The range matches getOverHeadMinutes, which returns 0 outside 30 to 59, so 0 always
            // selects the normal clock.
            if (this.overHeadMinutes <= 29 || this.overHeadMinutes >= 60) {
                this.callTimer.setBase(SystemClock.elapsedRealtime());
                this.callTimer.start();
            } else {
                // shorten the tick so the displayed minute lasts overHeadMinutes real seconds
                timerInterval = (int) (1000 / ((double) 60 / (double) overHeadMinutes));

                // For example, 45 gives 1000 / (60/45) = 750 ms per tick, so one displayed minute
                // lasts 45 real seconds; with a delay set, ticks stay at 1000 ms for overheadDelay
                // minutes first.
                if (overheadDelay > 0) {
                    final int tmpTimer = timerInterval;
                    timerInterval = 1000;
                    timer();
                    // After overheadDelay minutes the short interval is restored, and the running
                    // timer uses it from its next repost.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            timerInterval = tmpTimer;
                        }
                    }, overheadDelay * 60 * 1000);
                } else {
                    timer();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs a clock that shows elapsedSeconds as mm:ss and reposts itself every timerInterval ms,
     * so a change to the interval takes effect on the next tick.
     */
    public void timer() {

        // A new Handler on the calling thread; startTimer is reached from setStatusMsg on the UI
        // thread, so ticks update the view there.
        this.timerHandler = new Handler();
        this.timerHandler.post(new Runnable() {
            public void run() {
                // Minutes wrap each hour; for example, 125 ticks show "02:05" and 3725 ticks show
                // "02:05" as well.
                int minutes = (elapsedSeconds % 3600) / 60;
                int seconds = elapsedSeconds % 60;
                String passedTime = String.format("%02d:%02d", new Object[]{Integer.valueOf(minutes), Integer.valueOf(seconds)});
                callTimer.setText(passedTime);
                if (SettingsActivity.enableLogger)
                    new StringBuilder("----returnStr--").append(passedTime).append(" ").append(timerInterval);
                elapsedSeconds++;

                // Each tick posts the next one; removeCallbacksAndMessages in onDestroy is the
                // only stop.
                timerHandler.postDelayed(this, timerInterval);
            }
        });
    }
}
