/*
 * Drives the main dialer screen of a SIP calling client: it binds to SipService, registers the
 * stored account once the binding connects, and reacts to status broadcasts from the service.
 * Keypad, delete, contact-pick and call-history handlers edit the number field, and the call
 * button passes the number to CallLandingActivity through the static
 * SettingsActivity.callingNumber. Several statics (mainActivity, mContext, prefs) are set in
 * onCreate and read later by static or callback code, so onCreate has to run before getBalance,
 * setStatusMsg or the receiver can work. Registration failures, timeouts and expiry go through
 * registrationErrorCheck and reset, and reset restarts the flow at StartActivity.
 */
package com.prirara.zeo.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.prirara.zeo.R;
import com.prirara.zeo.db.CallLogHelper;
import com.prirara.zeo.media.AudioControl;
import com.prirara.zeo.service.ISipServiceInterface;
import com.prirara.zeo.service.SipService;
import com.prirara.zeo.ui.Fragment.CallHistoryFragment;
import com.prirara.zeo.ui.generic.BaseActivity;
import com.prirara.zeo.ui.generic.PhoneNumberText;
import com.prirara.zeo.ui.generic.SettingsActivity;
import com.prirara.zeo.utils.Helper;
import com.prirara.zeo.utils.SessionLogUtils;
import com.prirara.zeo.utils.Utils;
import com.prirara.zeo.utils.ZeoAppContext;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseActivity. The public handlers that take a View, such as numberOnClick,
 * settingsscreen and onContactClick, have the signature needed for layout onClick attributes.
 */
public class MainActivity extends BaseActivity {

    /**
     * Static handle to the most recently created instance. setStatusMsg, reset and getBalance
     * reach views through it, so they act on whichever instance ran onCreate last.
     */
    public static MainActivity mainActivity;
    ImageButton backDeleteButton;
    PhoneNumberText dialedNumber;
    TextView statusMsg;
    ImageButton zeroButton;
    /**
     * displayText, cursorStart and cursorEnd are captured by the delete button's listener just
     * before backPressed runs, and backPressed reads them instead of querying the field again.
     * displayKey also advances cursorStart.
     */
    String displayText;
    int cursorStart;
    int cursorEnd;
    /**
     * Request codes compared in onActivityResult to tell a picked contact apart from a history or
     * number result.
     */
    int contactRequestCode = 1;
    int numberRequestCode = 5;
    int callHistoryRequestCode = 4;
    CallLogHelper callLogHelper;
    boolean initialized = false;

    /**
     * Matches an optional sign, optional integer digits, an optional decimal point, required
     * digits and an optional exponent. For example, -1.5e3 and +42 both match.
     */
    static String NUMERIC_PATTERN = "[-+]?[0-9]*\\.?[0-9]+(?:[eE][-+]?[0-9]+)?";

    /**
     * Holds the application context rather than the activity, so it can be kept in a static field
     * and used by the service callback and by Helper calls.
     */
    public static Context mContext;
    /**
     * Set in onCreate. It is static so the static getBalance can read the credentials and the
     * balance setup entry. onPause and the exit dialog skip logging while it is still null.
     */
    static SharedPreferences prefs;
    String headerData = null;
    String balanceUrl = null;
    String footerData = null;
    private Toolbar toolbar;
    TextView footerText;
    boolean pendingReset = false;
    Intent sipServiceIntent;
    /**
     * Id returned when the registration request is logged in onServiceConnected. The receiver
     * passes it to updateRegRequestDetails so that register results attach to that entry. It stays
     * empty until the service connects.
     */
    String sessionId = "";
    /**
     * Balance text from the last register broadcast, which may be empty. getBalance treats an
     * empty value as the cue to fetch the balance over HTTP.
     */
    public static String balanceFromSipREG = "";
    JSONObject regJson;

    /**
     * Receives status broadcasts from the SIP service. sig_status carries the code, sig_reason its
     * text and Signal_type the category, and missing integer extras read as -1. The handling is
     * posted with runOnUiThread so that view updates and flag changes happen on the UI thread.
     */
    private final BroadcastReceiver homeActivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int sigCode = intent.getIntExtra("sig_status", -1);
                    String sig_Reason = intent.getStringExtra("sig_reason");
                    int signalType = intent.getIntExtra("Signal_type", -1);

                    // For call signaling the reason text is shown first and specific codes may
                    // then overwrite it. Trying, ringing, timeout and disconnect keep just that
                    // reason, and success only clears the error flag.
                    if (signalType == ZeoAppContext.SIG_TYPE_INVITE) {
                        setStatusMsg(sig_Reason);
                        if (sigCode == ZeoAppContext.SIG_INV_SUCCESS) {
                            SettingsActivity.registrationError = false;
                        } else if (sigCode == ZeoAppContext.SIG_REG_TIMEOUT || sigCode == ZeoAppContext.SIG_INV_TRYING || sigCode == ZeoAppContext.SIG_INV_RINGING) {
                        } else if (sigCode == ZeoAppContext.SIG_INV_DISCONNECT) {
                        } else if (sigCode == 520) {
                            setStatusMsg("Expired");
                            // Expiry code 520 also sends the user back to StartActivity through
                            // registrationErrorCheck, but only when no call is active.
                            registrationErrorCheck(520, "Signal Expired");
                        } else if (sigCode == ZeoAppContext.SIG_SERVER_RESET) {
                            setStatusMsg("Server Reset");
                            registrationErrorCheck(ZeoAppContext.SIG_SERVER_RESET, "Server Reset");
                        } else if (sigCode == ZeoAppContext.SIG_LIMIT_EXCEED) {
                            setStatusMsg("Limit Exceed");
                            registrationErrorCheck(ZeoAppContext.SIG_LIMIT_EXCEED, "Limit Exceed");
                        }
                    } else if (signalType == ZeoAppContext.SIG_TYPE_BALANCE) {
                        // Only a success code with non-empty text updates the balance view and the
                        // shared local_balance.
                        String sBal = intent.getStringExtra("Signal_sip_bal");
                        if (sigCode == ZeoAppContext.SIG_BALANCE_SUCCESS && !sBal.equals("")) {
                            TextView statusMsg = findViewById(R.id.balanceTxt);
                            statusMsg.setText(sBal.trim());
                            ZeoAppContext.local_balance = sBal.trim();
                        }
                    } else if (signalType == ZeoAppContext.SIG_TYPE_REGISTER) {

                        // Stores the register-time balance statically before branching so
                        // getBalance can use it. The NAT and outbound IPs go to the shared user
                        // profile, where ipInfo later compares against the stored NAT IP.
                        balanceFromSipREG = intent.getStringExtra("Signal_sip_bal");
                        String natIp = intent.getStringExtra("nat_or_recv_ip");
                        String outBoundIp = intent.getStringExtra("out_bound_ip");
                        ZeoAppContext.user_profile.setNatIp(natIp);
                        ZeoAppContext.user_profile.setOutboundIp(outBoundIp);

                        try {
                            // Success, expiry (520), server reset and forbidden are logged at
                            // logLvl[0], and every other code at logLvl[1]. Any exception while
                            // building the log entry is swallowed, including one from a null
                            // reason, so the status handling below still runs.
                            if (ZeoAppContext.SIG_REG_SUCCESS == sigCode || 520 == sigCode || ZeoAppContext.SIG_SERVER_RESET == sigCode || ZeoAppContext.SIG_REG_FORBIDDEN == sigCode) {
                                regJson = new JSONObject();
                                regJson.put("code", String.valueOf(sigCode));
                                regJson.put("reason", sig_Reason.trim());
                                SessionLogUtils.updateRegRequestDetails(regJson, SessionLogUtils.logLvl[0], sessionId);
                            } else {
                                String statusCode = String.valueOf(sigCode);
                                // Report timeout and server errors with their SIP status codes
                                if (sigCode == ZeoAppContext.SIG_REG_TIMEOUT) {
                                    statusCode = "408";
                                } else if (sigCode == ZeoAppContext.SIG_REG_SERVER_ERROR) {
                                    statusCode = "500";
                                }
                                regJson = new JSONObject();
                                regJson.put("code", statusCode);
                                regJson.put("reason", sig_Reason.trim());
                                SessionLogUtils.updateRegRequestDetails(regJson, SessionLogUtils.logLvl[1], sessionId);
                            }
                        } catch (Exception e) {
                        }

                        // On success the error flag is cleared and the register balance goes to
                        // getBalance, which shows it or, when it is empty, requests it. A timeout
                        // resets straight away, without the active-call check that
                        // registrationErrorCheck makes.
                        if (ZeoAppContext.SIG_REG_SUCCESS == sigCode) {
                            SettingsActivity.registrationError = false;
                            setStatusMsg("Registered");
                            getBalance(balanceFromSipREG);

                        } else if (ZeoAppContext.SIG_REG_FORBIDDEN == sigCode) {
                            setStatusMsg("Password Wrong");
                            registrationErrorCheck(ZeoAppContext.SIG_REG_FORBIDDEN, "Password Wrong");
                        } else if (ZeoAppContext.SIG_REG_UNKNOWN == sigCode) {
                            setStatusMsg("Unknown Error");
                            registrationErrorCheck(ZeoAppContext.SIG_REG_UNKNOWN, "Unknown Error");
                        } else if (ZeoAppContext.SIG_REG_TIMEOUT == sigCode) {
                            setStatusMsg("Timeout");
                            reset(null);
                        } else if (ZeoAppContext.SIG_REG_SERVER_ERROR == sigCode) {
                            setStatusMsg("Server Error");
                            registrationErrorCheck(ZeoAppContext.SIG_REG_SERVER_ERROR, "Server Error");
                        } else if (520 == sigCode) {
                            setStatusMsg("Expired");
                            registrationErrorCheck(520, "Signal Expired");
                        } else if (ZeoAppContext.SIG_SERVER_RESET == sigCode) {
                            // A server reset during registration keeps the Registered label and
                            // raises no error, unlike the same code in the call-signaling branch.
                            setStatusMsg("Registered");
                        } else if (ZeoAppContext.SIG_LIMIT_EXCEED == sigCode) {
                            setStatusMsg("Limit Exceed");
                            registrationErrorCheck(ZeoAppContext.SIG_LIMIT_EXCEED, "Limit Exceed");
                        }

                    } else if (signalType == ZeoAppContext.SIG_TYPE_FTECH) {

                        // Fetch signals set no label directly. Failures, timeouts and 520 only go
                        // through registrationErrorCheck, which updates the label when no call is
                        // active.
                        if (ZeoAppContext.SIG_FETCH_SUCCESS == sigCode) {
                            SettingsActivity.registrationError = false;
                        } else if (ZeoAppContext.SIG_FETCH_FAIL == sigCode) {
                            registrationErrorCheck(ZeoAppContext.SIG_FETCH_FAIL, "UTP Fetch Fail");
                        } else if (ZeoAppContext.SIG_FETCH_TIMEOUT == sigCode) {
                            registrationErrorCheck(ZeoAppContext.SIG_FETCH_TIMEOUT, "UTP Fetch Timeout");
                        } else if (520 == sigCode) {
                            registrationErrorCheck(520, "Signal Expired");
                        }
                    }
                }
            });
        }
    };
    boolean serviceBound = false;
    /**
     * Connection callback for SipService. serviceBound gates unRegister, shutdown and the
     * active-call check on the back key.
     */
    ServiceConnection sipConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder proxy is stored statically on SettingsActivity, so getBalance,
            // registrationErrorCheck and other screens share this one proxy. It is cleared again
            // when the service disconnects.
            SettingsActivity.mainISipService = ISipServiceInterface.Stub.asInterface(service);

            try {
                // init and checkActiveCall run on the service before any account data is read or
                // registration is sent.
                SettingsActivity.mainISipService.init();
                SettingsActivity.mainISipService.checkActiveCall();
                Helper.omsSetup();
                // Account values come from user_acc_pref, with fallback defaults when a key is
                // absent. The SIP host is run through Utils.textR in decrypt mode here, while the
                // outbound host is transformed later, after the bearer has decided which key to
                // read.
                SharedPreferences prefs = mContext.getSharedPreferences("user_acc_pref", MODE_PRIVATE);
                String userName = prefs.getString("PREF_USER_NAME", "testacc");
                String userPassword = prefs.getString("PREF_USER_PASSWORD", "password@1");
                String opcode = prefs.getString("PREF_OPCODE", "31050971");
                String outboundHost = prefs.getString("PREF_OUTBOUND_HOST", "203.0.113.11");
                String sipHost = prefs.getString("PREF_SIP_HOST", "203.0.113.11");
                sipHost = Utils.textR(sipHost, "decrypt");
                SettingsActivity.OPCODE_VALUE = opcode;

                String operator = Helper.simOperatorNo(mContext);
                String bearer = AudioControl.checkNetworkStatus(mContext);
                String signaling = "";
                // Pick the outbound host and signaling profile by bearer and SIM operator
                if (bearer.equals(ZeoAppContext.CONNECTED_TO_DATA) && !operator.equals(ZeoAppContext.ETHISLATDATA) && !operator.equals(ZeoAppContext.ETHISLATDATAA)) {

                    // On mobile data with a SIM operator other than the two listed,
                    // PREF_DUDATA_HOST is used when stored, otherwise the normal outbound host,
                    // with dudata signaling. On any non-wifi bearer with one of the listed
                    // operators, the normal outbound host is kept with etdata signaling. Every
                    // other combination, including a bearer that is neither data nor wifi with
                    // another operator, uses wifi signaling.
                    outboundHost = prefs.getString("PREF_DUDATA_HOST", null);
                    if (outboundHost == null)
                        outboundHost = prefs.getString("PREF_OUTBOUND_HOST", "203.0.113.11");
                    ZeoAppContext.REGISTER_FROM = "mobileData";
                    signaling = Helper.signaling("dudata");
                } else if (!(bearer.equals("wifi")) && (operator.equals(ZeoAppContext.ETHISLATDATA) || operator.equals(ZeoAppContext.ETHISLATDATAA))) {
                    ZeoAppContext.REGISTER_FROM = "mobileData";
                    signaling = Helper.signaling("etdata");
                } else {
                    ZeoAppContext.REGISTER_FROM = "REG_WIFI";
                    signaling = Helper.signaling("wifi");
                }

                // The chosen outbound host passes through Utils.getByteArray and then Utils.byteD
                // before it is handed to the service.
                String[] outbond = Utils.getByteArray(outboundHost);
                outboundHost = Utils.byteD(outbond, mContext);

                // The registration request is logged before register is called, so its session id
                // is set when result broadcasts arrive. A failure here is swallowed and leaves
                // sessionId unchanged.
                try {
                    regJson = new JSONObject();
                    regJson.put("op", opcode);
                    regJson.put("un", userName);
                    regJson.put("bd", 29);
                    regJson.put("si", sipHost);
                    regJson.put("b", "29");
                    regJson.put("sig", signaling);
                    regJson.put("dbv", ZeoAppContext.user_profile.getDbv());
                    sessionId = SessionLogUtils.insertSessionRequestDetails(SessionLogUtils.mType[2], regJson.toString());
                } catch (Exception e) {
                }

                // The registration suffix is CallLandingActivity.registerSuffix with ",_REG"
                // removed. A RemoteException from any service call above skips registration, but
                // serviceBound still becomes true afterwards.
                SettingsActivity.mainISipService.register(userName, userPassword, opcode, CallLandingActivity.registerSuffix.replace(",_REG", ""), outboundHost, sipHost, "29", signaling, bearer);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After this, calls guarded by serviceBound no longer reach the service.
            SettingsActivity.mainISipService = null;
            serviceBound = false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // BIND_AUTO_CREATE creates the service if needed. Registration does not happen here; it
        // waits for onServiceConnected.
        sipServiceIntent = new Intent(this, SipService.class);
        bindService(sipServiceIntent, sipConnection, Context.BIND_AUTO_CREATE);

        // Registered as not exported, so broadcasts from other apps are not delivered to it. It is
        // unregistered in onDestroy.
        ContextCompat.registerReceiver(this, homeActivityReceiver, new IntentFilter("com.massarc2.ua.homereceiver"), ContextCompat.RECEIVER_NOT_EXPORTED);

        mainActivity = this;
        mContext = getApplicationContext();

        // Sets a thread policy that permits every operation, so blocking work on the UI thread is
        // not flagged by StrictMode.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        callLogHelper = new CallLogHelper(this);
        // The same preferences are kept in the static prefs field. The header, balance URL and
        // footer text are cached from it, and the header and footer feed the toolbar and footer
        // views below.
        prefs = getSharedPreferences("user_acc_pref", MODE_PRIVATE);
        headerData = prefs.getString("PREF_HEADER_DATA", null);
        balanceUrl = prefs.getString("PREF_BALANCE_URL", null);
        footerData = prefs.getString("PREF_FOOTER_DATA", null);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        initialized = true;

        SettingsActivity.am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        toolbar = findViewById(R.id.tool_bar);
        footerText = findViewById(R.id.footer_txt);
        statusMsg = findViewById(R.id.statusMsg);
        dialedNumber = findViewById(R.id.dailedNumber);
        // Raw input type 1 is InputType.TYPE_CLASS_TEXT. setRawInputType changes the content type
        // without touching other state of the view.
        dialedNumber.setRawInputType(1);

        callLogHelper = new CallLogHelper(this);
        backDeleteButton = findViewById(R.id.backDelete);
        zeroButton = findViewById(R.id.num_zero);

        footerText.setText(footerData);
        toolbar.setTitle(headerData);
        setSupportActionBar(toolbar);

        ImageButton phone_dial = (ImageButton) findViewById(R.id.phone_dial);
        phone_dial.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onCallClick();
            }
        });

        // The click listener saves the selection and text before backPressed runs, because
        // backPressed works only from these saved fields. A long press clears the whole number.
        backDeleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cursorStart = dialedNumber.getSelectionStart();
                cursorEnd = dialedNumber.getSelectionEnd();
                displayText = dialedNumber.getText().toString();
                backPressed();
            }
        });
        backDeleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                clearDisplay();
                return true;
            }
        });

        // Requests the permissions at start-up and starts the background IP lookup.
        Helper.checkAndRequestPermissions(mContext, mainActivity);
        ipInfo();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Refreshes the ASN info in the shared user profile on a background thread. With no stored NAT
     * IP it fetches directly; otherwise it reads the current NAT through Utils.getNat and fetches
     * only when that differs from the stored value. Any exception is ignored.
     */
    public void ipInfo() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    String beforeNatIp = "127.0.0.1";
                    if (ZeoAppContext.user_profile.getNatIp() != null)
                        beforeNatIp = Utils.getNat().trim();
                    if (ZeoAppContext.user_profile.getNatIp() == null || !beforeNatIp.equals(ZeoAppContext.user_profile.getNatIp().trim())) {
                        ZeoAppContext.user_profile.setAsnInfo(Utils.getIpInfo());
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * Opens settings only when Helper reports that the permissions are granted.
     */
    public void settingsscreen(View view) {
        if (Helper.checkAndRequestPermissions(mContext, mainActivity)) {
            startActivity(new Intent(this, SettingsappActivity.class));
        }
    }

    private void clearDisplay() {
        dialedNumber.setText("");
    }

    /**
     * Static so the receiver can call it. It relies on prefs and mainActivity from onCreate and on
     * the shared service proxy. An empty balance triggers a fetch, and any other value is shown
     * directly.
     */
    public static void getBalance(String sip_bal) {

        JSONObject balanceJSON;

        if (sip_bal != null && "".equals(sip_bal)) {
            try {
                String URL = Utils.textR(prefs.getString("PREF_OMS_BALANCE_SETUP", "na"), "decrypt");
                String USER = prefs.getString("PREF_USER_NAME", "test");
                String PASS = prefs.getString("PREF_USER_PASSWORD", "test");

                // The setup entry is used only when it parses as JSON. Its swu value is the URL
                // template: spaces are removed, $u and $p take the user name and password, and &o=
                // plus OPCODE_VALUE, set in onServiceConnected, is appended. For example, a
                // template ending in ?u=$u with user abc becomes ...?u=abc&o= followed by the
                // opcode.
                if (Helper.isJSONValid(URL)) {
                    balanceJSON = new JSONObject(URL);

                    String method = balanceJSON.getString("m").trim().replace(" ", "");
                    String stringUrl = balanceJSON.getString("swu").trim().replace(" ", "");
                    stringUrl = stringUrl.replace("$u", USER).replace("$p", PASS);
                    stringUrl = stringUrl.replace(" ", "");

                    stringUrl = stringUrl + "&o=" + SettingsActivity.OPCODE_VALUE;

                    SettingsActivity.mainISipService.fetchBalance(stringUrl);
                }
            } catch (RemoteException re) {
                re.printStackTrace();
            } catch (JSONException je) {
                je.printStackTrace();
            }
        } else {
            // A non-empty value is shown in the balance view and kept in local_balance. A null
            // value also lands here, and the exception from trim is caught and printed.
            try {
                TextView statusMsg = mainActivity.findViewById(R.id.balanceTxt);
                statusMsg.setText(sip_bal.trim());
                ZeoAppContext.local_balance = sip_bal.trim();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Marks registration as failed and stores a reason that other screens can read. The label is
     * updated, and a 520 resets to StartActivity, only when the service reports no active call, so
     * a live call is left alone here. A RemoteException skips both steps.
     */
    private void registrationErrorCheck(int errCode, String errMsg) {
        SettingsActivity.registrationError = true;
        SettingsActivity.registrationErrorReason = errMsg;
        try {
            if (!SettingsActivity.mainISipService.isActiveCall()) {
                setStatusMsg(SettingsActivity.registrationErrorReason);
                if (520 == errCode) {
                    reset(null);
                }
            }
        } catch (RemoteException re) {
        }
    }

    @Override
    public void onResume() {
        // Clears the reset-or-call flag so that a later onPause sends its session log again.
        SettingsActivity.RESET_OR_CALL_CLICKED = false;
        try {
            Helper.checkAndRequestPermissions(mContext, mainActivity);
            // When the microphone probe fails, CheckMicAccecc runs in the background. A status
            // label still reading Timeout sends the user back through reset.
            if (!validateMicAvailability())
                new CheckMicAccecc().execute();
        } catch (Exception e) {
        }
        try {
            if ((mainActivity != null) && ((TextView) mainActivity.findViewById(R.id.statusMsg)).getText().toString().equals("Timeout")) {
                reset(null);
            }
        } catch (Exception e) {
        }
        super.onResume();
    }

    /**
     * Probes the microphone with a 44100 Hz mono recorder and a 44100-byte buffer. The mic counts
     * as unavailable if the recorder is not stopped before starting, does not reach the recording
     * state after startRecording, or throws IllegalStateException. The recorder is released in the
     * finally block.
     */
    private boolean validateMicAvailability() {
        Boolean available = true;
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_DEFAULT, 44100);
        try {

            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
                available = false;
            }

            recorder.startRecording();

            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                recorder.stop();
                available = false;
            }

            recorder.stop();
        } catch (IllegalStateException e) {
            available = false;
        } finally {
            recorder.release();
        }
        return available;
    }

    /**
     * Background task started by onResume when the microphone probe fails. It runs
     * Helper.iterateInstalledApps off the UI thread, prints any exception, and always returns an
     * empty string, which onPostExecute ignores.
     */
    class CheckMicAccecc extends AsyncTask {

        private CheckMicAccecc() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return iterateApps();
        }

        private String iterateApps() {
            try {
                Helper.iterateInstalledApps();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        private void onFinished() {

        }

        @Override
        protected void onPostExecute(Object o) {

        }
    }

    /**
     * Keypad handler for the digit, star and hash buttons, matched by view id. Input stops at 40
     * characters before the blink animation, but displayKey applies a tighter 16-character cap, so
     * presses at lengths 16 to 39 still blink but add nothing.
     */
    public void numberOnClick(View nButton) {
        dialedNumber = findViewById(R.id.dailedNumber);

        if (dialedNumber.getText().toString().length() >= 40) {
            return;
        }
        // Fades the pressed key to transparent over 100 ms and back once, using repeat count 1 in
        // reverse mode, as press feedback.
        final Animation animationAlpha = new AlphaAnimation(1.0f, 0.0f);
        animationAlpha.setDuration(100);
        animationAlpha.setInterpolator(new LinearInterpolator());
        animationAlpha.setBackgroundColor(android.R.color.white);
        animationAlpha.setRepeatCount(1);
        animationAlpha.setRepeatMode(Animation.REVERSE);
        nButton.startAnimation(animationAlpha);

        String key = null;
        switch (nButton.getId()) {
            case R.id.num_one:
                key = "1";
                displayKey(key);
                break;

            case R.id.num_two:
                key = "2";
                displayKey(key);
                break;

            case R.id.num_three:
                key = "3";
                displayKey(key);
                break;

            case R.id.num_four:
                key = "4";
                displayKey(key);
                break;

            case R.id.num_five:
                key = "5";
                displayKey(key);
                break;

            case R.id.num_six:
                key = "6";
                displayKey(key);
                break;

            case R.id.num_seven:
                key = "7";
                displayKey(key);
                break;

            case R.id.num_eight:
                key = "8";
                displayKey(key);
                break;

            case R.id.num_nine:
                key = "9";
                displayKey(key);
                break;

            case R.id.num_zero:
                key = "0";
                displayKey(key);
                break;

            case R.id.num_star:
                key = "*";
                displayKey(key);
                break;

            case R.id.num_hash:
                key = "#";
                displayKey(key);
                break;
        }
    }

    /**
     * Inserts the key at the cursor instead of appending it. For example, text 12 with the cursor
     * after the 1 and input 5 gives 152, and the cursor moves to position 2 so the next key
     * follows the 5.
     */
    private void displayKey(String input) {
        if (dialedNumber.getText().length() < 16) {
            String oldKey = dialedNumber.getText().toString();
            cursorStart = dialedNumber.getSelectionStart();
            String newKey = oldKey.substring(0, cursorStart) + input + oldKey.substring(cursorStart, oldKey.getBytes().length);
            cursorStart++;
            dialedNumber.setText(newKey);
            dialedNumber.setSelection(cursorStart);
        }
    }


    /**
     * Asks the service to unregister only when it is bound. The exit dialog calls this before it
     * kills the process.
     */
    public void onUnRegisterClick(View view) {
        try {
            if (serviceBound) {
                SettingsActivity.mainISipService.unRegister();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the field with whatever CallLogHelper.getfirst_Contact returns; it does not place a
     * call.
     */
    public void redial() {
        String lastCall = callLogHelper.getfirst_Contact();
        dialedNumber.setText(lastCall);
    }

    /**
     * Shuts the service down when bound, stops it and finishes the activity. A RemoteException
     * from shutdown skips stopService, but finish still runs.
     */
    public void onShutdown(View view) {

        try {
            if (serviceBound) {
                SettingsActivity.mainISipService.shutdown();
            }
            stopService(sipServiceIntent);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Setting the flag keeps onPause from sending a session log while moving to the call screen.
     * With no connected network only a toast appears. Whitespace is stripped, so 12 34 becomes
     * 1234. An empty result loads the redial value instead of calling; otherwise, once permissions
     * are granted, CallLandingActivity starts and reads SettingsActivity.callingNumber.
     */
    public void onCallClick() {
        SettingsActivity.RESET_OR_CALL_CLICKED = true;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) {
            SettingsActivity.callingNumber = dialedNumber.getText().toString().replaceAll("\\s", "");
            try {
                Helper.omsSetup();
            } catch (Exception e) {
            }
            if ((SettingsActivity.callingNumber).equals("")) {
                redial();
            } else if (Helper.checkAndRequestPermissions(mContext, mainActivity) && !(SettingsActivity.callingNumber).equals("") && SettingsActivity.callingNumber.length() > 0) {
                SettingsActivity.callingNumber = SettingsActivity.callingNumber.replaceAll("\\s", "");
                Intent intent = new Intent(this, CallLandingActivity.class);
                startActivity(intent);
            }
        } else {
            Toast.makeText(getApplicationContext(), "Please Check your Internet Connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Empty override, so activity title changes made through this method are ignored. The header
     * text is set on the toolbar in onCreate instead.
     */
    @Override
    public void setTitle(CharSequence title) {

    }

    /**
     * Uses one listener for both buttons, and the listener tells them apart by its which argument.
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
     * Returns true so that a menu is displayed. Nothing is inflated here beyond what the
     * superclass adds.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Looks up the label through the static mainActivity rather than this, so it writes to the
     * most recently created instance.
     */
    public void setStatusMsg(String message) {
        TextView statusMsg = mainActivity.findViewById(R.id.statusMsg);
        statusMsg.setText(message);
    }

    /**
     * Opens the contact picker filtered to phone entries. The result arrives in onActivityResult
     * under contactRequestCode.
     */
    public void onContactClick(View view) {
        if (Helper.checkAndRequestPermissions(mContext, mainActivity)) {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            startActivityForResult(intent, contactRequestCode);
        }
    }

    /**
     * CallHistoryFragment is started as an activity, and the chosen number comes back in the
     * result extra.
     */
    public void onCallHistoryClick(View view) {
        if (Helper.checkAndRequestPermissions(mContext, mainActivity)) {
            Intent num = new Intent(this, CallHistoryFragment.class);
            startActivityForResult(num, callHistoryRequestCode);
        }
    }

    /**
     * History and number results copy the result extra into the field. A contact result clears the
     * field and reads the row's _ID and HAS_PHONE_NUMBER. When the flag is 1, it queries phone
     * rows whose Phone._ID equals that id.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == callHistoryRequestCode && resultCode == Activity.RESULT_OK) {
            String result = data.getStringExtra("result");
            dialedNumber.setText(result);
        }
        if (requestCode == numberRequestCode && resultCode == Activity.RESULT_OK) {
            String result = data.getStringExtra("result");
            dialedNumber.setText(result);
        }
        if (requestCode == contactRequestCode && data != null) {
            Uri result = data.getData();
            if (resultCode == Activity.RESULT_OK) {
                clearDisplay();
                Cursor cur = null;
                Uri something = data.getData();
                cur = getContentResolver().query(something, null, null, null, null);
                if (cur != null && cur.moveToFirst()) {
                    String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                    String has_Phone = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    boolean hasPhone = Boolean.parseBoolean(has_Phone.equalsIgnoreCase("1") ? "true" : "false");
                    if (hasPhone) {
                        Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone._ID + " = ?", new String[]{id}, null);
                        while (phones.moveToNext()) {
                            String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            // Keeps only letters and digits, so (12) 34-5 becomes 12345. Each row
                            // overwrites the field, so the last matching row wins.
                            phoneNumber = phoneNumber.replaceAll("[^a-zA-Z0-9]+", "");
                            dialedNumber.setText(phoneNumber);
                        }
                        phones.close();
                    }
                }
                if (cur != null)
                    cur.close();
            }
        }
    }

    /**
     * Deletes using the selection saved by the delete listener. With 1234 and the cursor at 2, it
     * gives 134 and the cursor moves to 1. With 1 to 3 selected it gives 14 and the cursor stays
     * at 1. With the cursor at 0 and no selection the text is unchanged.
     */
    private String backPressed() {
        String oldNumber = displayText;
        String newNumber = oldNumber;
        if (cursorStart == cursorEnd && cursorStart > 0) {
            newNumber = oldNumber.substring(0, cursorStart);
            String displayText2 = displayText.substring(cursorStart, displayText.getBytes().length);
            newNumber = newNumber.substring(0, newNumber.getBytes().length - 1) + displayText2;
            cursorStart = cursorStart - 1;
        } else if (cursorStart == cursorEnd) {
        } else {
            newNumber = displayText.substring(0, cursorStart) + displayText.substring(cursorEnd, displayText.getBytes().length);
        }
        dialedNumber.setText(newNumber);
        dialedNumber.setSelection(cursorStart);
        return newNumber;
    }

    /**
     * Used by the reset button and by the timeout and 520 handling. It turns auto-login off,
     * writing synchronously with commit before apply, then finishes the main instance and opens
     * StartActivity so registration starts over. Setting the flag first keeps onPause from sending
     * a session log.
     */
    public void reset(View view) {
        SettingsActivity.RESET_OR_CALL_CLICKED = true;
        SharedPreferences prefs = getSharedPreferences("user_acc_pref", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(ZeoAppContext.PREF_AUTO_LOGIN, false);
        prefsEditor.commit();
        prefsEditor.apply();
        mainActivity.finish();
        Intent intent = new Intent(mainActivity, StartActivity.class);
        mainActivity.startActivity(intent);
    }

    /**
     * Does not call super. While a call is active on a bound service the key is ignored; otherwise
     * the exit dialog appears.
     */
    public void onBackPressed() {
        try {
            if (!serviceBound || !SettingsActivity.mainISipService.isActiveCall()) {
                onExitClick();
            }
        } catch (RemoteException re) {
            re.printStackTrace();
        }
    }

    /**
     * Asks for confirmation before exiting. On yes it sends the session log unless a reset or call
     * click is pending, at debug level when the preference is true and at error level otherwise.
     * It waits on get so the task finishes first, then unregisters, finishes every activity in the
     * task and kills the process.
     */
    public void onExitClick() {
        new AlertDialog.Builder(this)
                .setTitle("Exit")
                .setMessage("Do you want to Exit ?")
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface arg0, int arg1) {
                        if (prefs != null) {
                            try {
                                String sendLogToKebana = prefs.getString("PREF_SEND_SESSIONL0G_TO_KEBANA", "false");
                                if (sendLogToKebana.equals("true") && !SettingsActivity.RESET_OR_CALL_CLICKED) {
                                    SessionLogUtils.sendSessionLog sslTask = new SessionLogUtils.sendSessionLog(getApplicationContext());
                                    sslTask.execute("debug", "onpause").get();

                                } else if (!SettingsActivity.RESET_OR_CALL_CLICKED) {
                                    SessionLogUtils.sendSessionLog sslTask = new SessionLogUtils.sendSessionLog(getApplicationContext());
                                    sslTask.execute("error", "onpause").get();
                                }
                            } catch (Exception e) {
                            }
                        }
                        onUnRegisterClick(null);
                        finishAffinity();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }).create().show();
    }

    /**
     * Only the privacy policy item opens a screen. True is returned for every item, marking it as
     * handled.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.privacypolicy) {
            startActivity(new Intent(this, privacyPolicy.class));
        }
        return true;
    }

    /**
     * Handles only request code 106. The three required permissions start as granted in the map,
     * so any not included in this result count as granted, and the real results then overwrite
     * them. If any is denied, a dialog whose OK re-requests the permissions appears when a
     * rationale should be shown; otherwise a toast points to settings.
     */
    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        if (permsRequestCode == 106) {
            Map<String, Integer> perms = new HashMap<>();
            perms.put(Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
            if (grantResults.length > 0) {
                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }
                if (perms.get(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED || perms.get(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED || perms.get(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                        showDialogOK("Contacts,Audio,PhoneState Permission required for this app",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                Helper.checkAndRequestPermissions(mContext, mainActivity);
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
        }
    }

    /**
     * Unbinds the service and unregisters the receiver. An exception from unbind also skips
     * unregister and the flag reset, and it is ignored.
     */
    @Override
    public void onDestroy() {
        try {
            unbindService(sipConnection);
            unregisterReceiver(homeActivityReceiver);
            serviceBound = false;
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

    }

    @Override
    public void onPause() {
        // Sends the session log in the background. The level follows the same rule as on exit,
        // and a reset or call click skips it.
        if (prefs != null) {
            try {
                String sendLogToKebana = prefs.getString("PREF_SEND_SESSIONL0G_TO_KEBANA", "false");
                if (sendLogToKebana.equals("true") && !SettingsActivity.RESET_OR_CALL_CLICKED) {
                    SessionLogUtils.sendSessionLog sslTask = new SessionLogUtils.sendSessionLog(getApplicationContext());
                    // Unlike the exit dialog, this does not wait on the task, so pausing is not
                    // blocked while the log is sent.
                    sslTask.execute("debug", "onpause");

                } else if (!SettingsActivity.RESET_OR_CALL_CLICKED) {
                    SessionLogUtils.sendSessionLog sslTask = new SessionLogUtils.sendSessionLog(getApplicationContext());
                    sslTask.execute("error", "onpause");
                }
            } catch (Exception e) {
            }
        }
        super.onPause();
    }
}
