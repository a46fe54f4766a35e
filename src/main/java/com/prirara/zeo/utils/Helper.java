/*
 * Static helpers that the dialer screens and the service share: random ports, JSON checks, a STUN
 * request, permission prompts, contact lookup and alert dialogs. omsSetup reads the media settings
 * from user_acc_pref, picks the Wi-Fi or mobile-data parameter for the current network and passes
 * them, with the SIM operator, to the bound service's loadSettings. getfetchip refreshes the
 * stored host list on a background thread. iterateInstalledApps writes to the session database
 * that SessionLogUtils uses, under the same lock.
 */
package com.prirara.zeo.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.ram.testlibrary.AppContextProvider;

import com.prirara.zeo.media.AudioControl;
import com.prirara.zeo.ui.generic.SettingsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Helper {

    /**
     * An IPv4 address, with or without ":port".
     */
    public static final Pattern validateIpAddress = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(:\\d{1,5})?");

    /**
     * A host name or address, with or without ":port".
     */
    public static final Pattern validateHost = Pattern.compile("[\\w.-]+(:\\d{1,5})?");

    /**
     * The three runtime permissions that checkAndRequestPermissions checks; adding one here adds
     * it to the prompt.
     */
    static final String[] PERMISSIONS = {Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE};

    /**
     * Created on the first wifiLock call and kept for the process; with reference counting off,
     * repeated acquire calls don't stack and a single release frees it.
     */
    static WifiManager.WifiLock wifiLock;

    public static int getRandomPortNumber() {
        return generateRandom(20000, 60000);
    }

    /**
     * A number from min to max, both included.
     */
    public static int generateRandom(int min, int max) {
        // nextInt's bound is exclusive, hence the +1: for 20000..60000 the bound is 40001, which
        // gives 0..40000, and adding min shifts that to 20000..60000. max must not be below min,
        // or the bound is not positive and nextInt throws.
        return new Random().nextInt(max - min + 1) + min;
    }

    public static boolean isJSONValid(String text) {
        // An object is tried first and an array only if that fails, so "{}" and "[]" both pass,
        // while a bare number or quoted string fails both parses and gives false.
        try {
            new JSONObject(text);
        } catch (Exception e) {
            try {
                new JSONArray(text);
            } catch (Exception e1) {
                return false;
            }
        }
        return true;
    }

    /**
     * A STUN binding request: message type 1, no attributes, the magic cookie and a random
     * 12-byte transaction id.
     */
    public static byte[] getStun() {
        byte[] request = new byte[20];
        // The random fill supplies the transaction id in bytes 8 to 19; the header copied next
        // overwrites bytes 0 to 7, so these two steps must stay in this order.
        new Random().nextBytes(request);
        byte[] header = {0, 1, 0, 0, 0x21, 0x12, (byte) 0xA4, 0x42};
        System.arraycopy(header, 0, request, 0, header.length);
        return request;
    }

    /**
     * Asks (request code 106) for the contacts, microphone and phone state permissions that are
     * not granted yet. True when all are granted.
     */
    public static boolean checkAndRequestPermissions(Context context, Activity activity) {
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        // The answer arrives later in the activity's onRequestPermissionsResult under code 106, so
        // false means a request was made, not that it was refused.
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 106);
        return false;
    }

    /**
     * Hands the media settings that the operator's OPCODE answer stored (StartActivity) to the
     * service. The SIM's operator is recorded in ZeoAppContext.TEMP_NEWCODE, so that a call can
     * tell whether the SIM changed since.
     */
    public static void omsSetup() throws RemoteException {
        Context context = ZeoAppContext.context;
        SharedPreferences prefs = context.getSharedPreferences(ZeoAppContext.USER_ACC_PREF, Context.MODE_PRIVATE);
        // A connected-to-Wi-Fi status reads the Wi-Fi parameter and any other status reads the
        // mobile-data one; each falls back to its default constant when the key is absent.
        String mparam = AudioControl.checkNetworkStatus(context).equals(ZeoAppContext.CONNECTED_TO_WIFI)
                ? prefs.getString(ZeoAppContext.PREF_NETWORK_MODE_WIFI, ZeoAppContext.NETWORK_MODE_WIFI_MPARAM)
                : prefs.getString(ZeoAppContext.PREF_NETWORK_MODE_DATA, ZeoAppContext.NETWORK_MODE_DATA_MPARAM);
        ZeoAppContext.TEMP_NEWCODE = simOperatorNo(context);
        // The argument order must match the service interface's loadSettings. The literal defaults
        // apply only where the operator answer stored no value, and a RemoteException from the
        // binder call goes to the caller.
        SettingsActivity.mainISipService.loadSettings(mparam,
                prefs.getString(ZeoAppContext.PREF_PTIME_FROM_OMS, "11"),
                prefs.getInt(ZeoAppContext.PREF_OMS_UDP_NEW_PORT_COUNT, 60),
                prefs.getInt(ZeoAppContext.PREF_OMS_UDPSP_NEW_PORT_COUNT, 50),
                prefs.getInt(ZeoAppContext.PREF_SSL_PTIME_FROM_OMS, 10),
                prefs.getInt(ZeoAppContext.PREF_OMS_SSL_SOCk_INCREMENT, 5),
                prefs.getInt(ZeoAppContext.PREF_OMS_SSL_NEW_PORT_COUNT, 100),
                prefs.getInt(ZeoAppContext.PREF_TCP_PTIME_FROM_OMS, 10),
                prefs.getInt(ZeoAppContext.PREF_OMS_TCP_SOCk_INCREMENT, 1),
                prefs.getInt(ZeoAppContext.PREF_OMS_TCP_NEW_PORT_COUNT, 50),
                prefs.getBoolean(ZeoAppContext.isSTUN, false),
                ZeoAppContext.TEMP_NEWCODE,
                prefs.getString(ZeoAppContext.PREF_OMS_DB_VERSION, ""),
                prefs.getBoolean(ZeoAppContext.isVAD, false),
                prefs.getBoolean(ZeoAppContext.PREF_ENABLE_ALTDP_FOR_DUAL_AUDIO_, false),
                prefs.getInt(ZeoAppContext.PREF_OMS_STUN_SEND_COUNT, 300),
                prefs.getString(ZeoAppContext.PREF_OPTIONS_CTRL, ""));
    }

    /**
     * The SIM's operator (MCC and MNC, such as "42402"), or "na" without one.
     */
    public static String simOperatorNo(Context context) {
        String operator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
        // getSimOperator returns an empty string when no SIM is ready, and that maps to "na".
        return operator == null || operator.equals("") ? "na" : operator;
    }

    /**
     * The transport that the operator's signaling JSON names for a network ("dudata", "etdata",
     * "wifi").
     */
    public static String signaling(String key) {
        String json = ZeoAppContext.context.getSharedPreferences(ZeoAppContext.USER_ACC_PREF, Context.MODE_PRIVATE)
                .getString(ZeoAppContext.PREF_SIGNALING, ZeoAppContext.PREF_SIGNALING);
        try {
            // A missing key and stored text that is not valid JSON both end in "udp".
            return new JSONObject(json).optString(key, "udp");
        } catch (Exception e) {
            return "udp";
        }
    }

    /**
     * Keeps Wi-Fi awake at full speed for the call.
     */
    public static void wifiLock(Context context) {
        if (wifiLock == null) {
            wifiLock = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "zeo:call");
            wifiLock.setReferenceCounted(false);
        }
        wifiLock.acquire();
    }

    public static void LimitExceeds(Activity activity, String message) {
        // Both wrappers show the same plain dialog under different titles; the activity must still
        // be alive and the call must be made on the main thread.
        alert(activity, "Info", message);
    }

    public static void updatedialer(Activity activity, String message) {
        alert(activity, "Update", message);
    }

    static void alert(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .create()
                .show();
    }

    /**
     * The name of the contact with this number, or "Unknown".
     */
    public static String getContactName(Context context, String number) {
        // The number is URI-encoded so that characters such as '+' or '#' stay inside the path
        // segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        // try-with-resources closes the cursor on every path. Any failure, such as a
        // SecurityException when the contacts permission is missing, falls through to "Unknown".
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
        }
        return "Unknown";
    }

    /**
     * Refreshes the SMOUT hosts (PREF_SM_FETCH_OUT) from the fetch-host list service, whose URL is
     * kept in byte form under PREF_BG_FETCH_IPS; nothing is fetched while it is unset. The list is
     * "ip:port" entries, comma-separated.
     */
    public static void getfetchip(final Context context) {
        // Network I/O can't run on the main thread, so the work goes to a new thread and nothing
        // is returned; callers read PREF_SM_FETCH_OUT later.
        new Thread(new Runnable() {
            public void run() {
                SharedPreferences prefs = context.getSharedPreferences(ZeoAppContext.USER_ACC_PREF, Context.MODE_PRIVATE);
                String stored = prefs.getString(ZeoAppContext.PREF_BG_FETCH_IPS, "");
                if (stored.equals("")) {
                    return;
                }
                try {
                    // The stored text is the "{b,b,...}" form, which getByteArray splits and byteD
                    // turns back into the URL.
                    String url = Utils.byteD(Utils.getByteArray(stored), context);
                    String hosts = Utils.httpGet(url).trim().replace(" ", "");
                    if (validateIpAddress.matcher(hosts.split(",")[0]).matches()) {
                        prefs.edit().putString(ZeoAppContext.PREF_SM_FETCH_OUT, Utils.dataE(hosts)).commit();
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * Run when the microphone is busy: records in the log which installed apps may record audio.
     */
    public static String iterateInstalledApps() {
        Context context = ZeoAppContext.context;
        StringBuilder apps = new StringBuilder();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
            // Packages that request no permissions have a null array and are skipped, and this app
            // itself is left out.
            if (info.requestedPermissions != null && !info.packageName.equals(context.getPackageName())
                    && Arrays.asList(info.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO)) {
                apps.append(apps.length() == 0 ? "" : ",").append(info.packageName);
            }
        }
        // This is the same dbHelper lock that SessionLogUtils takes, so this write can't
        // interleave with its writes. logLvl[1] gives the entry the error level.
        synchronized (AppContextProvider.dbHelper) {
            AppContextProvider.dbHelper.insertNormalLog(SessionLogUtils.logLvl[1], "mic", apps.toString());
        }
        return apps.toString();
    }
}
