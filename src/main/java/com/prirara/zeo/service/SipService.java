/*
 * Runs the SIP clients behind a binder interface and reports their results back to the app as
 * broadcasts limited to its own package. Clients call the stub's methods to create the fetch,
 * balance and outbound-message clients, register, place and end calls, and change audio routing;
 * most of the work is moved onto new threads. Every client reports through one shared SipCallBack,
 * which turns results into broadcasts on three actions and, during calls, into a foreground
 * notification. The client objects are static, while credentials live in instance fields loaded
 * from the DataObject singleton. When the outbound setting is JSON, registration picks one address
 * from its list, either by device id or by a stored position that moves on after a registration
 * timeout.
 */
package com.prirara.zeo.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.RequiresApi;

import com.prirara.zeo.BuildConfig;
import com.prirara.zeo.R;
import com.prirara.zeo.logger.Logger;
import com.prirara.zeo.logger.LoggerFactory;
import com.prirara.zeo.media.udp.UdpAudio;
import com.prirara.zeo.sip.SipBalance;
import com.prirara.zeo.sip.SipCallBack;
import com.prirara.zeo.sip.SipFetch;
import com.prirara.zeo.sip.SipInvite;
import com.prirara.zeo.sip.SipRegister;
import com.prirara.zeo.sip.SipSmOutFecth;
import com.prirara.zeo.ui.CallLandingActivity;
import com.prirara.zeo.ui.generic.SettingsActivity;
import com.prirara.zeo.utils.SessionLogUtils;
import com.prirara.zeo.utils.Utils;
import com.prirara.zeo.utils.ZeoAppContext;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SipService extends Service {

    static Logger logger = LoggerFactory.getLogger(SipService.class);
    /**
     * Static, so every instance of the service in the process shares these clients; shutdown sets
     * only fetch and balance back to null, while invite, register and smOutFetch keep their
     * references.
     */
    static SipInvite invite;
    static SipFetch fetch;
    static SipBalance balance;
    static SipRegister register;
    static SipSmOutFecth smOutFetch;
    /**
     * Built in onCreate from BuildConfig.shortK and passed to the native c; public and static so
     * it can be read without a service instance.
     */
    public static short[] shortKey;

    /**
     * Set by register from Utils.validateIpv6reachable; keeps its previous value when that check
     * throws.
     */
    public static int isIpv6Reachable = 0;

    /**
     * Copied from DataObject by reloadConfig and then overwritten by register's arguments;
     * replaceRegister and makeCall read them when they build new clients.
     */
    String userName;
    String password;
    String opcode;
    String sipHost;
    String targetNumber;
    /**
     * Holds register's natEnabled argument, which is passed on in the port position of SipRegister
     * and SipInvite.
     */
    String port;
    /**
     * Starts as null and is resolved by getOutBound; a registration timeout can move it to the
     * next list entry, and every home and in-call broadcast carries it as out_bound_ip.
     */
    String outBound = null;
    String transportMode = "udp";
    String natOrRecvIp;

    /**
     * getOutBound sets this to "fixed" only when the config's m field equals "f", and to "random"
     * for any other JSON; registration retries happen only in "random" mode.
     */
    public static String outIpMethod = "random";


    /**
     * Filled with the entries of the config's ip array; stays null until a JSON outbound config
     * has been parsed.
     */
    ArrayList outIpList = null;


    int outListSize = 0;
    /**
     * Index into outIpList; in random mode it mirrors PREF_OUTLIST_CURRENT_POSITION, so the chosen
     * address survives a restart of the service.
     */
    int outListPosition = 0;
    int ipVersion = 0;

    /**
     * Both point at the "user_acc_pref_service" preferences; register opens them, and getOutBound
     * needs them before it can read the stored position.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * appnotifyorio looks this up the first time it is null.
     */
    NotificationManager notificationManager = null;
    /**
     * The only callback handed to every SIP client, so each result, whatever client sends it, is
     * routed through these methods.
     */
    SipCallBack callBack = new SipCallBack() {

        // In random mode, a SIG_REG_TIMEOUT while outIpList still has an entry after the current
        // one moves the stored position forward by one and registers again with that entry; every
        // other outcome is broadcast to homereceiver. Example: with three addresses, a timeout at
        // position 0 moves to position 1 and re-registers; a timeout at position 2 fails the
        // size-1 test, so it is broadcast instead.
        @Override
        public void registrationCallback(int sigStatus, String sigReason, String sip_bal, String nat_ip) {
            try {
                if(outIpMethod.equals("random")) {
                    if (outIpList != null && outIpList != null && outListPosition < (outIpList.size() - 1)) {
                        if (sigStatus == ZeoAppContext.SIG_REG_TIMEOUT && outIpList.toString().startsWith("[") && outIpList.toString().endsWith("]")) {
                            // registration failed: move on to the next outbound address
                            if (outListPosition < outIpList.size()) {
                                prefsEditor.putInt("PREF_OUTLIST_CURRENT_POSITION", outListPosition + 1);
                                prefsEditor.commit();
                                prefsEditor.apply();
                            }
                            // The preferences are opened again and the position read back, so
                            // outListPosition now equals the value just committed.
                            prefs = getSharedPreferences("user_acc_pref_service", Context.MODE_PRIVATE);
                            prefsEditor = getApplicationContext().getSharedPreferences("user_acc_pref_service", Context.MODE_PRIVATE).edit();
                            outListSize = prefs.getInt("PREF_OUTLIST_SIZE", 0);
                            outListPosition = prefs.getInt("PREF_OUTLIST_CURRENT_POSITION", 0);
                            if (!outIpList.isEmpty()) {
                                if (outIpList.size() > outListPosition) {
                                    outBound = outIpList.get(outListPosition).toString();
                                }
                            }
                            prefsEditor.putInt("PREF_OUTLIST_SIZE", outIpList.size());
                            prefsEditor.commit();
                            prefsEditor.apply();
                            // Registration is started again on its own thread rather than inside
                            // this callback.
                            new Thread(new Runnable() {
                                public void run() {
                                    replaceRegister();
                                }
                            }).start();
                        } else {
                            sendMessageToMainActivity(sigStatus, sigReason, ZeoAppContext.SIG_TYPE_REGISTER, sip_bal, nat_ip);
                        }

                    } else {
                        sendMessageToMainActivity(sigStatus, sigReason, ZeoAppContext.SIG_TYPE_REGISTER, sip_bal, nat_ip);
                    }
                }
                else {
                    sendMessageToMainActivity(sigStatus, sigReason, ZeoAppContext.SIG_TYPE_REGISTER, sip_bal, nat_ip);
                }
            }
            catch (Exception e){
                sendMessageToMainActivity(sigStatus, sigReason, ZeoAppContext.SIG_TYPE_REGISTER, sip_bal, nat_ip);
            }

            ;
        }

        // Sets the shared call-closed flag when a call ends, logs the event through
        // SessionLogUtils, then forwards it with SIG_TYPE_INVITE as the type and sigType as
        // status_code_error. Example: mediaIp "m1,c7" gives mip "m1" and cid "c7"; "m1" alone
        // gives only mip.
        @Override
        public void callStatusCallback(int sigCallStatus, int sigStatus, String sigReason, int sigType, String mediaIp) {

            try {
                if (sigStatus == ZeoAppContext.SIG_CALL_CLOSED) {
                    com.prirara.zeo.media.GenericAudio.isCallClosed = true;
                }

                JSONObject jObject = new JSONObject();
                jObject.put("code", String.valueOf(sigType));
                jObject.put("reason", sigReason);

                // Own try block, so a null mediaIp leaves out mip and cid while the rest of the
                // record is still logged.
                try {
                    jObject.put("mip", mediaIp.split(",")[0]);
                    if (mediaIp.contains(",")) {
                        jObject.put("cid", mediaIp.split(",")[1]);
                    }
                } catch (Exception e) {

                }
                SessionLogUtils.insertInvRequestDetails(jObject, getApplicationContext(), false);
            } catch (Exception e) {

            }

            // Runs outside both try blocks, so the in-call broadcast is sent even when logging
            // fails.
            sendMessageToHInCall(sigCallStatus, sigStatus, sigReason, ZeoAppContext.SIG_TYPE_INVITE, sigType, mediaIp, outBound);
        }

        // The balance text arrives as sigReason and is sent in the Signal_sip_bal extra, with
        // "sipbalance" as the fixed reason and an empty NAT address.
        @Override
        public void udpBalanceCallback(int sigStatus, String sigReason) {
            sendMessageToMainActivity(sigStatus, "sipbalance", ZeoAppContext.SIG_TYPE_BALANCE, sigReason, "");
        }

        // Only a SIG_FETCH_SUCCESS result is packed into JSON with its fields trimmed; any other
        // status sends the text "emptyRes". The same payload goes to both the start and the
        // in-call receivers. Example: a balSetup of " a b " is stored as "ab", because every space
        // is removed.
        @Override
        public void udpFethCallback(int sigStatus, String sipfeth, String sipOmsHeader1, String sipOmsHeader2, String omsSettings, String dbver, String balSetup) {

            String sipRes = "emptyRes";
            if(sigStatus == ZeoAppContext.SIG_FETCH_SUCCESS) {
                JSONObject udpResopnse = new JSONObject();
                try {
                    udpResopnse.put("status", sigStatus);
                    udpResopnse.put("sip", sipfeth.trim());
                    udpResopnse.put("footer", sipOmsHeader2.trim());
                    udpResopnse.put("header", sipOmsHeader1.trim());
                    udpResopnse.put("dbver", dbver.trim());
                    udpResopnse.put("omsSettings", omsSettings.trim());
                    udpResopnse.put("balSetup", balSetup.trim().trim().replace(" ",""));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                sipRes = udpResopnse.toString();
            }

            //start tab receiver
            sendMessageToStart(sigStatus, "", ZeoAppContext.SIG_TYPE_FTECH, sipRes);
            //incallreceiver message to main activity
            sendMessageToMainudp(sigStatus, "", ZeoAppContext.SIG_TYPE_FTECH, sipRes);
        }

        @Override
        public void connectedTime(long sigCallStatus) {

        }

        // A missing reply, either null or the literal text "null", is replaced by a readable
        // message, which is then sent to startreceiver and, with sigStatus placed in
        // status_code_error, to the in-call receiver.
        @Override
        public void udpSmOutCallback(int sigStatus, String sigReason) {
            String sip_sms_out = sigReason;

            if(sigReason == null || sigReason.equals("null")) {
                sip_sms_out = "service not reachable !";
            }

            sendMessageToStart(sigStatus, "sipsmout", ZeoAppContext.SIG_TYPE_SMOUTBOUND, sip_sms_out);
            sendMessageToHInCall(0, 0, sip_sms_out, ZeoAppContext.SIG_TYPE_SMOUTBOUND, sigStatus, "mediaIp", "");
        }

    };


    /**
     * Shows a call notification with a running timer once a call connects, one without a timer
     * while it rings, and clears it when the call closes, then broadcasts the full state on
     * incallreceiver. sigReason must not be null, because equals is called on it directly.
     */
    private void sendMessageToHInCall(int sigCallStatus, int sigStatus, String sigReason, int sigType, int statusCodeError, String media_ip, String outBound) {

        //showing on notifications
        if (sigReason.equals("Connected") || sigCallStatus == ZeoAppContext.SIG_INV_SUCCESS) {
            // Android 8 and later need a notification channel, so appnotifyorio is used there and
            // appNotify on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appnotifyorio(sigReason, true);
            } else {
                appNotify(1, sigReason, true);
            }
        }

        if (sigReason.equals("Session in progress") || sigCallStatus == ZeoAppContext.SIG_INV_RINGING || sigCallStatus == ZeoAppContext.SIG_INV_RINGING) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appnotifyorio(sigReason, false);
            } else {
                appNotify(1, sigReason, false);
            }
        }

        if (sigCallStatus == ZeoAppContext.SIG_CALL_CLOSED || sigReason.equals("bye") || sigReason.equals("Request Terminated") || sigReason.equals("Call Closed")) {
            clearNotify();
        }

        Intent i = new Intent();
        i.setAction("com.massarc2.ua.incallreceiver");
        // setPackage limits delivery to receivers inside this app's own package.
        i.setPackage(getPackageName());

        i.putExtra("SIG_CALL_STATUS", sigCallStatus);
        i.putExtra("sig_status", sigStatus);
        i.putExtra("Signal_type", sigType);
        i.putExtra("status_code_error", statusCodeError);
        i.putExtra("out_bound_ip", outBound);
        i.putExtra("media_ip", media_ip);

        //last status
        i.putExtra("sig_reason", sigReason);

        sendBroadcast(i);
    }


    /**
     * Carries registration and balance results to the homereceiver action, together with the
     * current outbound address.
     */
    private void sendMessageToMainActivity(int sigStatus, String sigReason, int sigType, String bal, String nat_ip) {

        Intent i = new Intent();
        i.setAction("com.massarc2.ua.homereceiver");
        i.setPackage(getPackageName());
        i.putExtra("sig_status", sigStatus);
        i.putExtra("Signal_type", sigType);
        i.putExtra("Signal_sip_bal", bal);
        i.putExtra("sig_reason", sigReason);
        i.putExtra("out_bound_ip", outBound);
        i.putExtra("nat_or_recv_ip", nat_ip);

        sendBroadcast(i);

    }

    /**
     * Sends the packed fetch result to the in-call receiver under the udpresponse extra.
     */
    private void sendMessageToMainudp(int sigStatus, String sigReason, int sigType, String sig_rest) {
        Intent i = new Intent();
        i.setAction("com.massarc2.ua.incallreceiver");
        i.setPackage(getPackageName());
        i.putExtra("sig_status", sigStatus);
        i.putExtra("Signal_type", sigType);
        i.putExtra("udpresponse", sig_rest.toString());
        i.putExtra("sig_reason", sigReason);

        sendBroadcast(i);

    }

    /**
     * Same payload shape as sendMessageToMainudp, but on the startreceiver action.
     */
    private void sendMessageToStart(int sigStatus, String sigReason, int sigType, String sig_rest) {
        Intent i = new Intent();
        i.setAction("com.massarc2.ua.startreceiver");
        i.setPackage(getPackageName());
        i.putExtra("sig_status", sigStatus);
        i.putExtra("Signal_type", sigType);
        i.putExtra("udpresponse", sig_rest.toString());
        i.putExtra("sig_reason", sigReason);

        sendBroadcast(i);
    }


    /**
     * The previous registration is unregistered and shut down before its replacement starts, under
     * one lock, so only one SipRegister is active at a time.
     */
    private void replaceRegister() {
        synchronized (SipRegister.class) {
            if (register != null) {
                register.unregister();
                register.shutdown();
            }
            // Built from the fields as they are now, so register must assign them before starting
            // this thread; after a timeout retry, outBound is already the next list entry.
            register = new SipRegister(userName, password, sipHost, outBound, opcode, port, callBack, natOrRecvIp, getApplicationContext());
            register.start();
        }
    }


    /**
     * FLAG_ACTIVITY_NEW_TASK is required because a Service context has no activity task to start
     * the screen in.
     */
    private void startInCallActivity() {
        Intent ii = new Intent(SipService.this, CallLandingActivity.class);
        ii.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(ii);
    }


    //Notification for ongoing call
    public void appNotify(int id, String message, Boolean chronometerValue) {
        // Builds a pre-Android 8 ongoing notification that opens CallLandingActivity; with the
        // timer on, it counts from the moment the notification is shown.
        try {
            Intent callingIntent = new Intent(getApplicationContext(), CallLandingActivity.class);

            PendingIntent pending = PendingIntent.getActivity(this, 0, callingIntent, 0);
            Notification.Builder mBuilder;
            mBuilder = new Notification.Builder(this);
            mBuilder.setSmallIcon(R.drawable.ic_launcher);
            mBuilder.setOngoing(true);


            // setUsesChronometer exists only from API 16, hence the guard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (chronometerValue) {
                    mBuilder.setUsesChronometer(true);
                } else {
                    mBuilder.setUsesChronometer(false);
                }

            }


            mBuilder.setContentIntent(pending);
            mBuilder.setTicker(getResources().getText(R.string.app_name));
            mBuilder.setContentText(message);
            mBuilder.setContentTitle(getResources().getText(R.string.app_name));

            // Every notification here uses id 12345, so each new one replaces the last and
            // clearNotify can remove it by that id.
            startForeground(12345, mBuilder.getNotification());

            notificationManager.notify(12345, mBuilder.getNotification());
        } catch (Exception e) {

        }
    }

    /**
     * Creates a silent channel whose id and name are both the app name, then promotes the service
     * to the foreground with the notification. Creating a channel with an id that already exists
     * does not create a second channel. Exceptions are swallowed, so a failure simply leaves no
     * notification.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void appnotifyorio(String message, boolean chronometerValue) {


        try {

            Intent callingIntent = new Intent(getApplicationContext(), CallLandingActivity.class);
            NotificationChannel mChannel = null;


            PendingIntent pending = PendingIntent.getActivity(this, 0, callingIntent, 0);

            if (notificationManager == null) {
                notificationManager = (NotificationManager) getSystemService(getApplicationContext().NOTIFICATION_SERVICE);
            }
            String NOTIFICATION_CHANNEL_ID = getString(R.string.app_name);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
            }

            mChannel.setDescription(NOTIFICATION_CHANNEL_ID);
            mChannel.setSound(null, null);
            notificationManager.createNotificationChannel(mChannel);

            Notification.Builder notification = new Notification.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);
            notification.setContentTitle(getString(R.string.app_name));
            notification.setContentText(message);
            notification.setTicker(getResources().getText(R.string.app_name));
            notification.setContentIntent(pending);
            notification.setSmallIcon(R.drawable.ic_launcher);
            notification.setPriority(Notification.PRIORITY_DEFAULT);

            if (chronometerValue) {
                notification.setUsesChronometer(true);
            } else {
                notification.setUsesChronometer(false);
            }
            notification.build();

            startForeground(12345, notification.build());
        } catch (Exception e) {

        }
    }

    /**
     * stopForeground(true) takes the notification down with the foreground state. stopSelf(12345)
     * stops the service only if 12345 is its latest start id, and a bound service stays alive in
     * any case. The explicit cancel covers a notification posted through notify.
     */
    public void clearNotify() {
        try {
            stopForeground(true);
            stopForeground(false);
            stopSelf(12345);

            NotificationManager notificationManager = (NotificationManager) getSystemService(getApplicationContext().NOTIFICATION_SERVICE);
            notificationManager.cancel(12345);
        } catch (Exception ee) {

        }

    }

    /**
     * Returned by onBind to every client; calls that do network work start threads, so they return
     * before that work finishes.
     */
    private final ISipServiceInterface.Stub mBinder = new ISipServiceInterface.Stub() {

        @Override
        public void init() throws RemoteException {

            // Each client is created once until shutdown releases it, each on its own thread. init
            // returns before these fields are assigned.
            if (fetch == null) {
                new Thread(new Runnable() {
                    public void run() {
                        synchronized (SipFetch.class) { if (fetch == null) fetch = new SipFetch(callBack); }
                    }
                }).start();
            }

            // Unlike fetch, balance and smOutFetch have no lock and no fallback later, so
            // fetchBalance and fetchSmOut need init's threads to have finished first.
            if (balance == null) {
                new Thread(new Runnable() {
                    public void run() {
                        balance = new SipBalance(callBack);
                    }
                }).start();
            }

            if (smOutFetch == null) {
                new Thread(new Runnable() {
                    public void run() {
                        smOutFetch = new SipSmOutFecth(callBack, getApplicationContext());
                    }
                }).start();
            }
        }

        // Steps run in order: the preferences are opened because getOutBound reads them,
        // reloadConfig restores earlier values, any call notification is cleared, then the new
        // values go to DataObject and the fields. outBoundIn must not be null, since it is
        // trimmed. Registration then starts on a new thread, so this returns at once.
        @Override
        public void register(String username, String password, String opcodeVal, String natEnabled, String outBoundIn, String sip_host, String nat_ip, String transport_mode, String sid) throws RemoteException {

            try {
                if(prefs == null) {
                    prefs = getSharedPreferences("user_acc_pref_service", Context.MODE_PRIVATE);
                }
                if(prefsEditor == null) {
                    prefsEditor = getApplicationContext().getSharedPreferences("user_acc_pref_service", getApplicationContext().MODE_PRIVATE).edit();
                }
            }
            catch (Exception e){}
            reloadConfig();
            clearNotify();

            DataObject dataObject = DataObject.getDataObjectInstance();
            dataObject.setUserName(username);
            dataObject.setPassword(password);
            dataObject.setOpcode(opcodeVal);

            dataObject.setOutbound(outBoundIn);
            opcode = opcodeVal;

            // Besides resolving the address, getOutBound stores the opcode and may reset the
            // stored list position.
            outBound = getOutBound(outBoundIn.trim().replace(" ", ""), opcodeVal);

            if (SettingsActivity.enableLogger) logger.i("final_out :" + outBound);

            port = natEnabled;
            dataObject.setSipHost(sip_host);
            dataObject.setTransportMode(transport_mode);


            userName = username;
            // Qualified, because the parameter password hides the field.
            SipService.this.password = password;
            sipHost = sip_host;
            natOrRecvIp = nat_ip;
            transportMode = transport_mode;

            try {
                isIpv6Reachable = com.prirara.zeo.utils.Utils.validateIpv6reachable();
            }catch (Exception e){
            }

            new Thread(new Runnable() {
                public void run() {


                    replaceRegister();
                }
            }).start();

        }

        @Override
        public void unRegister() throws RemoteException {
            // The reference is kept, so the next register or shutdown also shuts it down once its
            // unregister is sent.
            if (register != null) {
                register.unregister();
            }
        }

        // The previous SipInvite is shut down before the new one is built, so only one call object
        // is live; the new one uses the current credentials and outBound.
        @Override
        public void makeCall(final String destination) throws RemoteException {


            // mute() stores its argument inverted, so true here matches a call to mute(false).
            UdpAudio.isMute = true;


            clearNotify();

            new Thread(new Runnable() {
                public void run() {


                    if (invite != null) {
                        invite.shutdown();
                    }
                    invite = new SipInvite(userName, password, sipHost, outBound, opcode, port, callBack, getApplicationContext());
                    invite.makeCall(destination);

                }
            }).start();

        }

        // Both DataObject and the field get the new opcode before the thread starts; the list is
        // also kept in targetNumber.
        @Override
        public void fetchOpcode(final String list, final String sipOpcode) throws RemoteException {

            DataObject.getDataObjectInstance().setOpcode(sipOpcode);

            opcode = sipOpcode;
            targetNumber = list;
            new Thread(new Runnable() {
                public void run() {
                    // Spaces are removed from the list. The opcode field read here was set to
                    // sipOpcode just above. A fetch asked for before init's thread made the client
                    // makes it here.
                    synchronized (SipFetch.class) { if (fetch == null) fetch = new SipFetch(callBack); }
                    fetch.send(list.replace(" ", ""), opcode);
                }
            }).start();

        }

        // Copies the current transportMode into DataObject before each send; smOutFetch must
        // already have been created by init.
        @Override
        public void fetchSmOut(String destination, String message) throws RemoteException {
            new Thread(new Runnable() {
                public void run() {
                    DataObject.getDataObjectInstance().setTransportMode(transportMode);
                    smOutFetch.send(destination, message);
                }
            }).start();

        }

        // The current opcode field and outBound go first, then the passed sipOpcode and
        // transportMode.
        @Override
        public void fetchBalance(final String sipOpcode) throws RemoteException {
            new Thread(new Runnable() {
                public void run() {
                    DataObject.getDataObjectInstance().setTransportMode(transportMode);
                    balance.send(opcode, outBound, sipOpcode, transportMode);
                }
            }).start();

        }

        // The notification is cleared even when there is no call; when there is one, the
        // call-closed flag is set before the hangup is sent.
        @Override
        public void hangUp() throws RemoteException {

            new Thread(new Runnable() {
                public void run() {
                    clearNotify();
                    if (invite != null) {
                        com.prirara.zeo.media.GenericAudio.isCallClosed = true;
                        invite.hangup();
                    }

                }
            }).start();
        }

        // Stored inverted: mute(true) sets isMute to false, and mute(false) sets it to true.
        @Override
        public void mute(boolean muteState) throws RemoteException {

            com.prirara.zeo.media.udp.UdpAudio.isMute = !muteState;
        }

        // The flag is passed to the current SipInvite unchanged; nothing happens when there is no
        // invite.
        @Override
        public void speakerPhone(boolean muteState) throws RemoteException {

            if (invite != null) {
                invite.toggleSpeakerMode(muteState);
            }
        }

        @Override
        public void toggleBluetooth(boolean muteState) throws RemoteException {

            if (invite != null) {
                invite.toggleBluetooth(muteState);
            }
        }

        // Stops the call and the registration, then shuts down fetch and balance and sets them to
        // null, so a later init builds them again; stopSelf runs after each step and once more at
        // the end.
        @Override
        public void shutdown() throws RemoteException {

            if (invite != null) {
                invite.shutdown();
            }

            if (register != null) {
                register.unregister();
                register.shutdown();
            }

            if (fetch != null) {
                fetch.shutdown();
                fetch = null;
                stopSelf();
            }

            if (balance != null) {
                balance.shutdown();
                balance = null;
                stopSelf();
            }

            stopSelf();


        }

        // Copies every setting into the DataObject singleton, where the SIP clients can read them.
        // udpPtimeRange is stored as both the range and the ptime. A TCPport of 0 is stored as 10,
        // and any other value is stored as given.
        @Override
        public void loadSettings(String mParam, String udpPtimeRange, int uLport, int suLport, int SSLport, int SSLsockinR, int SSLLport, int TCPport, int TCPsubport, int TCPLport, boolean isStunEnabled, String renewOpCode, String dbver, boolean vadEnabled, boolean altDpEnabled, int stunCount, String opt) throws RemoteException {

            DataObject dataObj = DataObject.getDataObjectInstance();

            dataObj.setMparam(mParam);
            dataObj.setUdpPtimeRange(udpPtimeRange);
            dataObj.setUdpPtime(udpPtimeRange);
            dataObj.setUdpNewPortCount(uLport);
            dataObj.setUdpSpNewPortCount(suLport);
            dataObj.setSsLPtime(SSLport);
            dataObj.setSslsockIncr(SSLsockinR);
            dataObj.setSslNewPortCount(SSLLport);
            dataObj.setOpt(opt);
            dataObj.setTcpPtime(TCPport == 0 ? 10 : TCPport);
            dataObj.setTcpSockIncre(TCPsubport);
            dataObj.setStunCount(stunCount);
            dataObj.setTcpNewportCount(TCPLport);
            dataObj.setIsstun(isStunEnabled);
            dataObj.setSimOpCode(renewOpCode);
            dataObj.setDbver(dbver);
            dataObj.setVad(vadEnabled);
            dataObj.setAltDp(altDpEnabled);

            new StringBuilder().append("tcpPtime").append(SSLport).append(" ").append(TCPport);

        }

        // Plain text is returned as it is. JSON with m equal to "f" picks the entry at the device
        // id's digit sum modulo the list size: id "1203" sums to 6, and with four addresses that
        // gives index 2. Any other JSON uses the stored position, which is reset to 0 when the
        // opcode or the v value differs from what was stored before.
        public String getOutBound(String workspaceAddress, String opCode) {

            outBound = workspaceAddress;

            try {

                // The previous opcode and IP version are read before the new ones are written;
                // otherwise the change test below could never succeed.
                String prevOp = prefs.getString("user_acc_pref_service_opcode", "");

                int prevFlag = prefs.getInt("user_acc_pref_service_ipversion", 0);

                if (prefsEditor != null) {
                    prefsEditor.putString("user_acc_pref_service_opcode", opCode.trim().replace(" ", ""));
                    prefsEditor.commit();
                    prefsEditor.apply();
                }

                if (com.prirara.zeo.utils.Helper.isJSONValid(outBound)) {
                    JSONObject obj = new JSONObject(outBound.trim().replace(" ", ""));
                    if (obj.has("m") && !obj.getString("m").contains("null") && !obj.getString("m").equals("") && obj.getString("m").equals("f")) {

                        outIpMethod = "fixed";

                        JSONArray workspase_array = obj.getJSONArray("ip");

                        outIpList = new ArrayList();
                        outIpList.clear();

                        if (SettingsActivity.enableLogger) logger.i("workspase_array :" + workspase_array);

                        for (int i = 0; i < workspase_array.length(); i++) {
                            outIpList.add(workspase_array.get(i));
                        }
                        if (SettingsActivity.enableLogger) logger.i("mOutArrayList :" + outIpList);
                        outListPosition = 0;
                        if (!outIpList.isEmpty()) {
                            if (outIpList.size() > outListPosition) {
                                try {
                                    // fixed mode: pick the address from the device id
                                    outListPosition = sumDigits(Utils.uniqueId(getApplicationContext())) % outIpList.size();
                                }
                                catch (Exception e){
                                }
                                outBound = outIpList.get(outListPosition).toString();
                                if (SettingsActivity.enableLogger) logger.i(" workspace out_bound :" + outBound + " , pos : " + outListPosition);
                            }
                        }
                    } else {
                        outIpMethod = "random";

                        if (obj.has("v")) {
                            ipVersion = obj.getInt("v");
                            prefsEditor.putInt("user_acc_pref_service_ipversion", ipVersion);
                        }

                        // When the JSON has no v field, ipVersion keeps its value from an earlier
                        // call, starting at 0.
                        if ((prefsEditor != null && !prevOp.equals(opCode) && com.prirara.zeo.utils.Helper.isJSONValid(outBound)) || ipVersion != prevFlag) {
                            prefsEditor.putInt("PREF_OUTLIST_SIZE", 0);
                            prefsEditor.putInt("PREF_OUTLIST_CURRENT_POSITION", 0);
                        }
                        prefsEditor.commit();
                        prefsEditor.apply();


                        // A config without an ip array throws here, and the catch returns the
                        // address as set before the throw.
                        JSONArray workspase_array = obj.getJSONArray("ip");

                        outIpList = new ArrayList();
                        outIpList.clear();

                        for (int i = 0; i < workspase_array.length(); i++) {
                            outIpList.add(workspase_array.get(i));
                        }
                        outListSize = prefs.getInt("PREF_OUTLIST_SIZE", 0);
                        outListPosition = prefs.getInt("PREF_OUTLIST_CURRENT_POSITION", 0);
                        if (!outIpList.isEmpty()) {
                            if (outIpList.size() > outListPosition) {
                                outBound = outIpList.get(outListPosition).toString();
                            }
                        }
                        prefsEditor.putInt("PREF_OUTLIST_SIZE", outIpList.size());
                        prefsEditor.commit();
                        prefsEditor.apply();
                    }
                }
            } catch (Exception e) {
            }
            return outBound;

        }


        // Adds each character's offset from '0', so a non-digit still counts: "a1" gives 49 + 1 =
        // 50. A null string throws, and getOutBound catches that.
        public int sumDigits(String z) {
            int sum = 0;
            for (int index = 0; index < z.length(); index++) {
                sum += (z.charAt(index) - '0');
            }
            return sum;
        }

        @Override
        public int getActiveTime() throws RemoteException {

            int time = 0;
            if (invite != null) {

            }
            return time;
        }

        // Brings the call screen forward only while the current invite reports an active call.
        @Override
        public void checkActiveCall() throws RemoteException {

            if (invite != null) {
                if (invite.isActiveCall()) {
                    startInCallActivity();
                }
            }
        }

        // Returns false when no invite exists.
        @Override
        public boolean isActiveCall() throws RemoteException {
            boolean activeCall = false;
            if (invite != null) {
                activeCall = invite.isActiveCall();
            }
            return activeCall;
        }

        @Override
        public void clearnotify() {
            clearNotify();
        }

    };

    public static native int c(Object context, short[] key);

    public static native int a(byte[] input, int inputLen, byte[] output, int outputLen);

    public native static int b(byte[] input, int inputLen, byte[] output, int outputLen);

    static {
        // Runs when the class is first loaded, so the library is present before onCreate calls c.
        System.loadLibrary("hello-jniV5");
    }

    /**
     * Every client that binds receives the same stub instance.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    /**
     * The logger flag is set before anything logs, and shortKey must exist before c is called with
     * it.
     */
    @Override
    public void onCreate() {

        SettingsActivity.enableLogger = BuildConfig.log;
        shortKey = com.prirara.zeo.utils.Utils.toShorts(BuildConfig.shortK);
        c(getApplicationContext(), shortKey);

        super.onCreate();

    }


    /**
     * START_STICKY asks the system to recreate the service after its process is killed, delivering
     * a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int mTerminationFlag, int startId) {

        return START_STICKY;

    }

    /**
     * Shuts the clients down in the same order as shutdown, then kills its own process, which also
     * discards every static client reference.
     */
    @Override
    public void onDestroy() {

        if (SettingsActivity.enableLogger) logger.i("SipService - Destroyed");

        if (invite != null) {
            invite.shutdown();
        }

        if (register != null) {
            register.unregister();
            register.shutdown();
        }

        if (fetch != null) {
            fetch.shutdown();
            stopSelf();
        }

        if (balance != null) {
            balance.shutdown();
            stopSelf();
        }

        clearNotify();
        stopSelf();


        int procssid = android.os.Process.myPid();
        android.os.Process.killProcess(procssid);
        stopForeground(false);
        super.onDestroy();
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {

        try {

            // Taking the call notification down when the user removes the app's task.
            clearNotify();

        } catch (Exception e) {}

        super.onTaskRemoved(rootIntent);

    }
    /**
     * Restores the fields from the DataObject singleton, so values from earlier register or
     * fetchOpcode calls survive a new service instance.
     */
    public void reloadConfig(){
        userName = DataObject.getDataObjectInstance().getUserName();
        password = DataObject.getDataObjectInstance().getPassword();
        opcode = DataObject.getDataObjectInstance().getOpcode();
        outBound = DataObject.getDataObjectInstance().getOutbound();
        sipHost = DataObject.getDataObjectInstance().getSipHost();
        transportMode =  DataObject.getDataObjectInstance().getTransportMode();
    }
}
