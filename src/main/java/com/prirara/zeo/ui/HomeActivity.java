/*
 * Main call screen. It binds to SipService through its AIDL interface, receives status broadcasts,
 * and shows them in a single status TextView. onCreate requests microphone permission, binds the
 * service, registers the receiver and writes default account preferences. When the binding
 * completes, the service is initialised and asked to check for an active call. Call, hang-up and
 * shutdown handlers reach the service only while serviceBound is true, and onDestroy undoes the
 * binding and receiver registration.
 */
package com.prirara.zeo.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.prirara.zeo.R;
import com.prirara.zeo.logger.Logger;
import com.prirara.zeo.logger.LoggerFactory;
import com.prirara.zeo.service.ISipServiceInterface;
import com.prirara.zeo.service.SipService;
import com.prirara.zeo.utils.ZeoAppContext;

public class HomeActivity extends AppCompatActivity {

    Logger logger = LoggerFactory.getLogger(HomeActivity.class);
    /**
     * Null until onServiceConnected runs and again after the service disconnects. Every remote
     * call is guarded by serviceBound rather than a null check.
     */
    ISipServiceInterface sipService;
    boolean serviceBound = false;
    Intent serviceIntent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The permission request is asynchronous, so onCreate carries on and binds the service
        // before the user has answered the system dialog.
        checkPermissions();
        setContentView(R.layout.activity_home_arun);

        /** Defining Service Intent **/
        serviceIntent = new Intent(this, SipService.class);

        /** Binding service to activity **/
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        /** Registering BroadCaster Receiver*/
        registerReceiver(homeActivityReceiver, new IntentFilter("com.massarc2.ua.homereceiver"));

        // Runs on every creation and overwrites the stored username, password, opcode and audio
        // mode. Any values saved earlier to "user_acc_pref" are replaced each time this activity
        // is created.
        setDefaults();
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            }
        }
    }

    /**
     * Tells the bound service to shut down, then stops it. If shutdown throws RemoteException,
     * stopService is skipped, but finish still runs, which leads to onDestroy unbinding.
     */
    public void onShutdown(View view) {
        try {
            if (serviceBound) {
                sipService.shutdown();
            }
            stopService(serviceIntent);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        finish();
    }

    private void setDefaults() {
        SharedPreferences.Editor editor = getSharedPreferences("user_acc_pref", MODE_PRIVATE).edit();
        editor.putString("PREF_USER_NAME", "YOUR_USER_NAME");
        editor.putString("PREF_USER_PASSWORD", "YOUR_PASSWORD");
        editor.putString("PREF_OPCODE", "2011001");
        editor.putInt("AUDIO_MODE", 1);
        // commit writes synchronously on the UI thread, so the defaults are stored before
        // setDefaults returns.
        editor.commit();
    }

    private void updateUIStatus(String status) {
        TextView statusView = (TextView) this.findViewById(R.id.callStatusView);
        statusView.setText(status);
    }

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder iBinder) {
            logger.i("Sip service for home activity connected");
            sipService = ISipServiceInterface.Stub.asInterface(iBinder);
            try {
                sipService.init();
                sipService.checkActiveCall();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            logger.i("Sip service for home activity disconnected");
            sipService = null;
            serviceBound = false;
        }
    };

    private final BroadcastReceiver homeActivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            logger.v("BroadcastReceiver .......");
            // The status view is first set to "BroadCast" and then overwritten by any branch below
            // that matches. Missing extras default to -1, which matches no case, so such an intent
            // leaves "BroadCast" showing.
            HomeActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    HomeActivity.this.updateUIStatus("BroadCast");
                    int sig_status = intent.getIntExtra("sig_status", -1);
                    String sig_reason = intent.getStringExtra("sig_reason");
                    int sig_type = intent.getIntExtra("Signal_type", -1);

                    if (sig_type == ZeoAppContext.SIG_TYPE_INVITE) {
                        // For invite signals the status view shows the sender's reason text. Of
                        // the invite statuses, only limit-exceed replaces it with a fixed label.
                        HomeActivity.this.updateUIStatus(sig_reason);
                        switch (sig_status) {
                            case ZeoAppContext.SIG_INV_TRYING:
                                break;
                            case ZeoAppContext.SIG_INV_RINGING:
                                break;
                            case ZeoAppContext.SIG_INV_SUCCESS:
                                break;
                            case ZeoAppContext.SIG_INV_TIMEOUT:
                                break;
                            case ZeoAppContext.SIG_INV_DISCONNECT:
                                break;
                            case 520:
                            case ZeoAppContext.SIG_SERVER_RESET:
                                break;
                            case ZeoAppContext.SIG_LIMIT_EXCEED:
                                HomeActivity.this.updateUIStatus("Limit Exceed");
                                break;
                            default:
                        }
                    } else if (sig_type == ZeoAppContext.SIG_TYPE_REGISTER) {

                        // Each registration status maps to a fixed label. An unlisted status
                        // leaves "BroadCast" on screen because the default branch does nothing.
                        switch (sig_status) {
                            case ZeoAppContext.SIG_LIMIT_EXCEED:
                                HomeActivity.this.updateUIStatus("Limit Exceed");
                                break;
                            case ZeoAppContext.SIG_REG_SUCCESS:
                                HomeActivity.this.updateUIStatus("Registered");
                                break;
                            case ZeoAppContext.SIG_REG_FORBIDDEN:
                                HomeActivity.this.updateUIStatus("Password Wrong");
                                break;
                            case ZeoAppContext.SIG_REG_TIMEOUT:
                                HomeActivity.this.updateUIStatus("Timeout");
                                break;
                            case ZeoAppContext.SIG_REG_SERVER_ERROR:
                                HomeActivity.this.updateUIStatus("Server Error");
                                break;
                            case ZeoAppContext.SIG_REG_UNKNOWN:
                                HomeActivity.this.updateUIStatus("Unknown Error");
                                break;
                            default:
                        }
                    } else if (sig_type == ZeoAppContext.SIG_TYPE_FTECH) {

                        // Fetch results map to three fixed labels. Any other status leaves
                        // "BroadCast" showing.
                        switch (sig_status) {
                            case ZeoAppContext.SIG_FETCH_SUCCESS:
                                HomeActivity.this.updateUIStatus("UTP Fetch Success");
                                break;
                            case ZeoAppContext.SIG_FETCH_FAIL:
                                HomeActivity.this.updateUIStatus("UTP Fetch Fail");
                                break;
                            case ZeoAppContext.SIG_FETCH_TIMEOUT:
                                HomeActivity.this.updateUIStatus("UTP Fetch Timeout");
                                break;
                            default:
                        }
                    }
                }
            });
        }
    };

    /**
     * Dials a fixed number. If the service has not bound yet, the tap does nothing and gives no
     * feedback.
     */
    public void onMakeCallClick(View view) {
        try {
            if (serviceBound) {
                sipService.makeCall("910000000000");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void onHangupClick(View view) {
        try {
            if (serviceBound) {
                sipService.hangUp();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unbinding and unregistering share one try block. If unbindService throws, the receiver stays
     * registered and serviceBound is left unchanged, while super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {
        try {
            unbindService(serviceConnection);
            unregisterReceiver(homeActivityReceiver);
            serviceBound = false;
        } catch (Exception ex) {
        }
        super.onDestroy();
    }
}
