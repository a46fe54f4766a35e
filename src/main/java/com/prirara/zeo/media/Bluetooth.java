/*
 * Static helper that starts or stops Bluetooth SCO audio and reports whether a paired audio device
 * exists and whether SCO can be used outside a call. init must run before any other method,
 * because enable, isAvailable and isSupported dereference the static adapter and audioManager that
 * it sets. This state is shared by the whole class and set once: later init calls are ignored,
 * even when they pass another context.
 */
package com.prirara.zeo.media;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.AudioManager;

import com.prirara.zeo.logger.Logger;
import com.prirara.zeo.logger.LoggerFactory;

import java.util.Set;

public class Bluetooth {

    static AudioManager audioManager;
    static BluetoothAdapter adapter;
    static Logger logger = LoggerFactory.getLogger(Bluetooth.class);

    /**
     * Starts or stops SCO on the stored audio manager; if init has not run, audioManager is null
     * and the call throws NullPointerException.
     */
    public static void enable(boolean enable) {
        logger.v("Bluetooth toggle " + enable + "   " + audioManager);
        if (enable)
            audioManager.startBluetoothSco();
        else
            audioManager.stopBluetoothSco();
    }

    public static void init(Context context) {
        logger.v("Bluetooth init");
        // Guarded on adapter, so both fields are set only once; if getDefaultAdapter returns null,
        // as on hardware without Bluetooth, the next init call tries again.
        if (adapter == null) {
            adapter = BluetoothAdapter.getDefaultAdapter();
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            logger.v("Bluetooth init success");
        }

    }

    /**
     * Returns true when Bluetooth is on and a paired device looks like an audio headset, hands-free or car kit.
     */
    public static boolean isAvailable() {
        // A null adapter makes this throw; the callers in AudioControl wrap their calls in
        // try/catch.
        if (adapter.isEnabled()) {
            Set<BluetoothDevice> devices = adapter.getBondedDevices();
            for (BluetoothDevice device : devices) {
                BluetoothClass bluetoothClass = device.getBluetoothClass();
                // Bonded devices that report no class information are skipped rather than treated
                // as audio devices.
                if (bluetoothClass == null) continue;
                if (bluetoothClass.hasService(BluetoothClass.Service.RENDER) ||
                        bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE ||
                        bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO ||
                        bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isSupported() {
        logger.v("Bluetooth isSupported " + audioManager);
        // True when the platform allows SCO audio while no call is in progress.
        return audioManager.isBluetoothScoAvailableOffCall();

    }
}
