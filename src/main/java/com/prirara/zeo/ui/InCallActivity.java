/*
 * Screen shown during a call. It binds to SipService, listens for in-call broadcasts, and drives
 * the screen from the proximity sensor. A proximity screen-off wake lock is taken in onCreate and
 * released in onDestroy. Between onStart and onStop, sensor readings toggle that lock and the
 * window brightness by near or far. A call-closed broadcast shows a toast and finishes the screen,
 * and Back is ignored, so the screen is left only through the end button or that broadcast.
 */
package com.prirara.zeo.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.prirara.zeo.R;
import com.prirara.zeo.logger.Logger;
import com.prirara.zeo.logger.LoggerFactory;
import com.prirara.zeo.service.ISipServiceInterface;
import com.prirara.zeo.service.SipService;
import com.prirara.zeo.utils.keyguard.KeyguardWrapper;
import com.prirara.zeo.utils.ZeoAppContext;

public class InCallActivity extends AppCompatActivity implements SensorEventListener {

    Logger logger = LoggerFactory.getLogger(InCallActivity.class);
    ISipServiceInterface sipService;
    boolean serviceBound = false;
    TextView timerView;
    private PowerManager.WakeLock wakeLock;
    private KeyguardWrapper keyguardManager;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    /**
     * screenBrightness runs from 0 to 1 for this window only. A negative value such as -1 drops
     * the override and returns to the system brightness.
     */
    private void setScreenBacklight(float value) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = value;
        getWindow().setAttributes(params);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_call_arun);
        /** Binding service to activity **/
        Intent serviceIntent = new Intent(this, SipService.class);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        registerReceiver(inCallActivityReceiver, new IntentFilter("com.massarc2.ua.incallreceiver"));
        timerView = (TextView)this.findViewById(R.id.timerView);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "SipService");
        // Not reference-counted, so however many times onSensorChanged acquires the lock, a single
        // release frees it.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
        logger.d("Wakelock acquire....");

        keyguardManager = KeyguardWrapper.getKeyguardManager(this);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Looked up once here and registered in onStart. The same sensor object is reused across
        // every start and stop cycle.
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    @Override
    public void onBackPressed(){}


    /**
     * Only ever turns the speakerphone on. Nothing on this screen turns it back off.
     */
    public void onSpeakerPhone(View view) {
        try {
            if (serviceBound)
                sipService.speakerPhone(true);
        } catch (RemoteException e) {
            logger.e(e);
        }
    }

    private void updateUIStatus(String status) {
        TextView statusView = (TextView) this.findViewById(R.id.callStatusView);
        statusView.setText(status);
    }

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder iBinder) {
            logger.i("Sip service for incall activity connected");
            sipService = ISipServiceInterface.Stub.asInterface(iBinder);
            try {
                // Unlike the home screen, only init is called on connect. serviceBound becomes
                // true even if init throws.
                sipService.init();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            logger.i("Sip service for incall activity disconnected");
            sipService = null;
            serviceBound = false;
        }
    };

    private final BroadcastReceiver inCallActivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            InCallActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    InCallActivity.this.updateUIStatus("BroadCast");

                    int sig_status = intent.getIntExtra("sig_status", -1);
                    String sig_reason = intent.getStringExtra("sig_reason");
                    int sig_type = intent.getIntExtra("Signal_type", -1);
                    int pakage_status = intent.getIntExtra("SIG_CALL_STATUS", -1);
	                // The call-closed check runs before the signal type is examined. Because there
	                // is no return after finish, the invite branch below still updates the status
	                // for the same intent.
	                if(pakage_status == ZeoAppContext.SIG_CALL_CLOSED){
		                Toast.makeText(getApplicationContext(), sig_reason, Toast.LENGTH_SHORT).show();
		                finish();
	                }
                    if (sig_type == ZeoAppContext.SIG_TYPE_INVITE) {
                        // The status view shows the sender's reason text. Only limit-exceed
                        // replaces it with a fixed label, and every other listed status keeps the
                        // reason shown.
                        InCallActivity.this.updateUIStatus(sig_reason);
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
                                InCallActivity.this.updateUIStatus("Limit Exceed");
                                break;
                            default:
                        }
                    }
                }
            });
        }
    };

    /**
     * If hangUp throws RemoteException, finish is skipped and the screen stays open. If the
     * service is not bound, the screen just finishes without hanging up.
     */
    public void onEndBtnClick(View view) {
        try {
            if (serviceBound)
                sipService.hangUp();
            finish();
        } catch (RemoteException e) {
            logger.e(e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            // The wake lock is released first. If any later step throws, the remaining ones in the
            // try are skipped.
            wakeLock.release();
            logger.d("Wakelock released");
            unbindService(serviceConnection);
            unregisterReceiver(inCallActivityReceiver);
            serviceBound = false;
        } catch (Exception ex) {
        }
        super.onDestroy();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onStart() {
        // Set before registering, so the reading delivered right after registration is ignored by
        // onSensorChanged.
        skipSensorEvent = true;
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        super.onStart();
    }

    // Set on start so the first proximity reading after registering is ignored
    boolean skipSensorEvent;

    @Override
    public void onStop() {
        sensorManager.unregisterListener(this);
        super.onStop();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (skipSensorEvent) {
            skipSensorEvent = false;
            return;
        }
        float distance = event.values[0];
        // The reading counts as near only when it is non-negative, under 5 and under the sensor's
        // maximum range. For a sensor with a range of 5, a reading of 0 is near and 5.0 is far.
        // For a sensor with a range of 1, a reading of 3 is far even though it is under 5.
        boolean near = distance >= 0.0 && distance < 5.0 && distance < event.sensor.getMaximumRange();
        if (near) {
            wakeLock.acquire();
        } else {
            wakeLock.release();
        }
        // When near, the window is dimmed to 0.1 on top of the wake lock blanking the screen. When
        // far, -1 hands brightness back to the system.
        float value = near ? 0.1f : -1;
        setScreenBacklight(value);
    }
}
